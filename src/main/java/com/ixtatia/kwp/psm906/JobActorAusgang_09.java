/*
 * Overrides the two service-name methods of AbstractActorJob with fixed Ausgang_09 control and
 * return-control service strings.
 */
package com.ixtatia.kwp.psm906;

import com.ixtatia.common.AbstractActorJob;

public class JobActorAusgang_09 extends AbstractActorJob
{

   public final String getActuationService()
   {
      return "Ausgang_09_Control";
   }

   public final String getReturnControlToEcuService()
   {
      return "Ausgang_09_Return_Control_to_ECU";
   }
}
