/*
 * Overrides the two service-name methods of AbstractActorJob with fixed strings for the
 * Alle_LEDs_ohne_Suchbeleuchtung_einschalten control and return-control services.
 */
package com.ixtatia.kwp.obf906;

import com.ixtatia.common.AbstractActorJob;

public class JobActorAlle_LEDs_ohne_Suchbeleuchtung_einschalten extends AbstractActorJob 
{

   public final String getActuationService()
   {
      return "Alle_LEDs_ohne_Suchbeleuchtung_einschalten_Control";
   }

   public final String getReturnControlToEcuService()
   {
      return "Alle_LEDs_ohne_Suchbeleuchtung_einschalten_Return_Control_to_ECU";
   }
}
