/*
 * Overrides the two service-name methods of AbstractActorJob with fixed Ausgang_02 control and
 * return-control service strings.
 */
package com.ixtatia.kwp.psm906;

import com.ixtatia.common.AbstractActorJob;

public class JobActorAusgang_02 extends AbstractActorJob
{

   public final String getActuationService()
   {
      return "Ausgang_02_Control";
   }

   public final String getReturnControlToEcuService()
   {
      return "Ausgang_02_Return_Control_to_ECU";
   }
}
