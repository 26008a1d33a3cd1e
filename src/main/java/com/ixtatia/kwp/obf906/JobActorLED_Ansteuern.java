/*
 * Overrides the two service-name methods of AbstractActorJob with fixed LED_Ansteuern control and
 * return-control service strings.
 */
package com.ixtatia.kwp.obf906;

import com.ixtatia.common.AbstractActorJob;

public class JobActorLED_Ansteuern extends AbstractActorJob
{

   public final String getActuationService()
   {
      return "LED_Ansteuern_Control";
   }

   public final String getReturnControlToEcuService()
   {
      return "LED_Ansteuern_Return_Control_to_ECU";
   }
}
