/*
 * Supplies the inherited actor job with the short names of the
 * Notfall_Oeffnung_Zentralverriegelung control and return-control services.
 */
package com.ixtatia.uds.esp9cei;

import com.ixtatia.common.AbstractActorJob;

public class JobActorNotfall_Oeffnung_Zentralverriegelung extends AbstractActorJob {
  public final String getActuationService()         {return "Notfall_Oeffnung_Zentralverriegelung_Control";}
  public final String getReturnControlToEcuService(){return "Notfall_Oeffnung_Zentralverriegelung_ReturnControl";}
}
