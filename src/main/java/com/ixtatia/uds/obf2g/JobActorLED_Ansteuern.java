/*
 * Supplies the actor job with the LED_Ansteuern control service and its matching return-control
 * service name.
 */
package com.ixtatia.uds.obf2g;

import com.ixtatia.common.AbstractActorJob;

public class JobActorLED_Ansteuern extends AbstractActorJob
{
   @Override
   public final String getActuationService()
   {
      return "LED_Ansteuern_Control";
   }
   
   @Override
   public final String getReturnControlToEcuService()
   {
      return "LED_Ansteuern_ReturnControl";
   }
}
