/*
 * Supplies the Lastausgaenge control and return-control service names that the inherited actor job
 * runs.
 */
package com.ixtatia.kwp.aag169;

import com.ixtatia.common.AbstractActorJob;

/**
 * Steller Job: Lastausgänge
 * 
 */
public class JobActorLastausgaenge extends AbstractActorJob {

  public final String getActuationService() {
    return "Lastausgaenge_Control";
  }

  public final String getReturnControlToEcuService() {
    return "Lastausgaenge_Return_Control_to_ECU";
  }
}
