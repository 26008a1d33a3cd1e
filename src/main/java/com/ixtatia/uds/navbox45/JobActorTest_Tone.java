/*
 * Gives the actor job the Test_Tone actuation service and the service that returns control
 * afterwards.
 */
package com.ixtatia.uds.navbox45;

import com.ixtatia.common.AbstractActorJob;

public class JobActorTest_Tone extends AbstractActorJob
{
   public final String getActuationService()
   {
      return "Test_Tone_Control";
   }
   
   public final String getReturnControlToEcuService()
   {
      return "Test_Tone_ReturnControl";
   }
}
