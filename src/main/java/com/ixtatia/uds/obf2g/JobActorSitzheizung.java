/*
 * Names the Sitzheizung control service and its return-control service. Both methods are final, so
 * subclasses keep these names.
 */
package com.ixtatia.uds.obf2g;

import com.ixtatia.common.AbstractActorJob;

public class JobActorSitzheizung extends AbstractActorJob
{
   @Override
   public final String getActuationService()
   {
      return "Sitzheizung_Control";
   }
   
   @Override
   public final String getReturnControlToEcuService()
   {
      return "Sitzheizung_ReturnControl";
   }
}
