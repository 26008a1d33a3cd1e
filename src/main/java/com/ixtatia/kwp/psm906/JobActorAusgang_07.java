/*
 * Overrides the two service-name methods of AbstractActorJob with fixed Ausgang_07 control and
 * return-control service strings.
 */
package com.ixtatia.kwp.psm906;

import com.ixtatia.common.AbstractActorJob;

public class JobActorAusgang_07 extends AbstractActorJob
{

   public final String getActuationService()
   {
      return "Ausgang_07_Control";
   }

   public final String getReturnControlToEcuService()
   {
      return "Ausgang_07_Return_Control_to_ECU";
   }
}
