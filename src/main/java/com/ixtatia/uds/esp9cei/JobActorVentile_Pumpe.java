/*
 * Supplies the inherited actor job with the short names of the Ventile_Pumpe control and
 * return-control services.
 */
package com.ixtatia.uds.esp9cei;

import com.ixtatia.common.AbstractActorJob;

public class JobActorVentile_Pumpe extends AbstractActorJob {
  public final String getActuationService()         {return "Ventile_Pumpe_Control";}
  public final String getReturnControlToEcuService(){return "Ventile_Pumpe_ReturnControl";}
}
