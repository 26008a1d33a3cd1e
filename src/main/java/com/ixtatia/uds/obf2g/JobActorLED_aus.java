/*
 * Names the LED_aus control service and the service that returns control, for the inherited actor
 * job.
 */
package com.ixtatia.uds.obf2g;

import com.ixtatia.common.AbstractActorJob;

public class JobActorLED_aus extends AbstractActorJob
{
   @Override
   public final String getActuationService()
   {
      return "LED_aus_Control";
   }
   
   @Override
   public final String getReturnControlToEcuService()
   {
      return "LED_aus_ReturnControl";
   }
}
