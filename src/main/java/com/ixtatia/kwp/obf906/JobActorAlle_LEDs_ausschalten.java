/*
 * Overrides the two service-name methods of AbstractActorJob with fixed Alle_LEDs_ausschalten
 * control and return-control service strings.
 */
package com.ixtatia.kwp.obf906;

import com.ixtatia.common.AbstractActorJob;

public class JobActorAlle_LEDs_ausschalten extends AbstractActorJob
{

   public final String getActuationService()
   {
      return "Alle_LEDs_ausschalten_Control";
   }

   public final String getReturnControlToEcuService()
   {
      return "Alle_LEDs_ausschalten_Return_Control_to_ECU";
   }
}
