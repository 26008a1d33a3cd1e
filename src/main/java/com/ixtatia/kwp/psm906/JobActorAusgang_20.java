/*
 * Overrides the two service-name methods of AbstractActorJob with fixed Ausgang_20 control and
 * return-control service strings.
 */
package com.ixtatia.kwp.psm906;

import com.ixtatia.common.AbstractActorJob;

public class JobActorAusgang_20 extends AbstractActorJob 
{

   public final String getActuationService()
   {
      return "Ausgang_20_Control";
   }

   public final String getReturnControlToEcuService()
   {
      return "Ausgang_20_Return_Control_to_ECU";
   }
}
