/*
 * Overrides the two service-name methods of AbstractActorJob with fixed Ausgang_14 control and
 * return-control service strings.
 */
package com.ixtatia.kwp.psm906;

import com.ixtatia.common.AbstractActorJob;

public class JobActorAusgang_14 extends AbstractActorJob 
{

   public final String getActuationService()
   {
      return "Ausgang_14_Control";
   }

   public final String getReturnControlToEcuService()
   {
      return "Ausgang_14_Return_Control_to_ECU";
   }
}
