/*
 * Overrides the two service-name methods of AbstractActorJob with fixed Ausgang_19 control and
 * return-control service strings.
 */
package com.ixtatia.kwp.psm906;

import com.ixtatia.common.AbstractActorJob;

public class JobActorAusgang_19 extends AbstractActorJob {

   public final String getActuationService()
   {
      return "Ausgang_19_Control";
   }

   public final String getReturnControlToEcuService()
   {
      return "Ausgang_19_Return_Control_to_ECU";
   }

}
