/*
 * Supplies the service names the inherited actor job uses to actuate the test tone and to return
 * control.
 */
package com.ixtatia.uds.audio906;

import com.ixtatia.common.AbstractActorJob;

public class JobActorTest_Tone extends AbstractActorJob {

  @Override
  public final String getActuationService() {
    return "Test_Tone_Control";
  }

  @Override
  public final String getReturnControlToEcuService() {
    return "Test_Tone_ReturnControl";
  }

}
