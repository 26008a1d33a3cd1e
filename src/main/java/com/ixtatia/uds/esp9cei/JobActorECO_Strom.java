/*
 * Supplies the inherited actor job with the short names of the ECO_Strom control and
 * return-control services.
 */
package com.ixtatia.uds.esp9cei;

import com.ixtatia.common.AbstractActorJob;

public class JobActorECO_Strom extends AbstractActorJob {
  public final String getActuationService()         {return "ECO_Strom_Control";}
  public final String getReturnControlToEcuService(){return "ECO_Strom_ReturnControl";}
}
