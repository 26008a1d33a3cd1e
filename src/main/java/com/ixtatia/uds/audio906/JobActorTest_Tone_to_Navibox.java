/*
 * Follows the same pattern as the test tone job, but names the services for the test tone sent to
 * the Navibox.
 */
package com.ixtatia.uds.audio906;

import com.ixtatia.common.AbstractActorJob;

public class JobActorTest_Tone_to_Navibox extends AbstractActorJob {

  @Override
  public final String getActuationService() {
    return "Test_Tone_to_Navibox_Control";
  }

  @Override
  public final String getReturnControlToEcuService() {
    return "Test_Tone_to_Navibox_ReturnControl";
  }

}
