/*
 * Overrides the two service-name methods of AbstractActorJob with fixed LED_Ansteuerng control and
 * return-control service strings.
 */
package com.ixtatia.kwp.mrm906;

import com.ixtatia.common.AbstractActorJob;

public class JobActorLED_Ansteuerng extends AbstractActorJob 
{

   public final String getActuationService()
   {
      return "LED_Ansteuerng_Control";
   }

   public final String getReturnControlToEcuService()
   {
      return "LED_Ansteuerng_Return_Control_to_ECU";
   }
}
