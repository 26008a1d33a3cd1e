/*
 * Supplies the single-output Lastausgaenge control and return-control service names that the
 * inherited actor job runs.
 */
package com.ixtatia.kwp.aag169;

import com.ixtatia.common.AbstractActorJob;

/**
 *  Steller Job: Lastausgänge (Einzelansteurung)
 * 
 */
public class JobActorLastausgaenge_Einzelansteuerung extends AbstractActorJob {

  public final String getActuationService() {
    return "Lastausgaenge_Einzelansteuerung_Control";
  }

  public final String getReturnControlToEcuService() {
    return "Lastausgaenge_Einzelansteuerung_Return_Control_to_ECU";
  }
}
