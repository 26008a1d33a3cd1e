/*
 * Supplies the actor job with the LED_ein_ohne_Suchbeleuchtung control service and the service
 * that returns control afterwards.
 */
package com.ixtatia.uds.obf2g;

import com.ixtatia.common.AbstractActorJob;

public class JobActorLED_ein_ohne_Suchbeleuchtung extends AbstractActorJob
{
   @Override
   public final String getActuationService()
   {
      return "LED_ein_ohne_Suchbeleuchtung_Control";
   }
   
   @Override
   public final String getReturnControlToEcuService()
   {
      return "LED_ein_ohne_Suchbeleuchtung_ReturnControl";
   }
}
