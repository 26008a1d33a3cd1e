/*
 * Overrides the two service-name methods of AbstractActorJob with fixed Sitzheizung control and
 * return-control service strings.
 */
package com.ixtatia.kwp.obf906;

import com.ixtatia.common.AbstractActorJob;

public class JobActorSitzheizung extends AbstractActorJob 
{

   public final String getActuationService()
   {
      return "Sitzheizung_Control";
   }

   public final String getReturnControlToEcuService()
   {
      return "Sitzheizung_Return_Control_to_ECU";
   }

}
