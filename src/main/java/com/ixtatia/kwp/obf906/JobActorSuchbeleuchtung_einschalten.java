/*
 * Overrides the two service-name methods of AbstractActorJob with fixed strings for the
 * Suchbeleuchtung_einschalten control and return-control services.
 */
package com.ixtatia.kwp.obf906;

import com.ixtatia.common.AbstractActorJob;

public class JobActorSuchbeleuchtung_einschalten extends AbstractActorJob
{


   public final String getActuationService()
   {
      return "Suchbeleuchtung_einschalten_Control";
   }

   public final String getReturnControlToEcuService()
   {
      return "Suchbeleuchtung_einschalten_Return_Control_to_ECU";
   }
}
