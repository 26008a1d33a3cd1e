/*
 * Supplies the inherited actor job with the short names of the Elektrische_Vakuumpumpe control and
 * return-control services.
 */
package com.ixtatia.uds.esp9cei;

import com.ixtatia.common.AbstractActorJob;

public class JobActorElektrische_Vakuumpumpe extends AbstractActorJob {
  public final String getActuationService()         {return "Elektrische_Vakuumpumpe_Control";}
  public final String getReturnControlToEcuService(){return "Elektrische_Vakuumpumpe_ReturnControl";}
}
