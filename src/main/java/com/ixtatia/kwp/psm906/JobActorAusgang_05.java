/*
 * Overrides the two service-name methods of AbstractActorJob with fixed Ausgang_05 control and
 * return-control service strings.
 */
package com.ixtatia.kwp.psm906;

import com.ixtatia.common.AbstractActorJob;

public class JobActorAusgang_05 extends AbstractActorJob 
{

   public final String getActuationService()
   {
      return "Ausgang_05_Control";
   }

   public final String getReturnControlToEcuService()
   {
      return "Ausgang_05_Return_Control_to_ECU";
   }
}
