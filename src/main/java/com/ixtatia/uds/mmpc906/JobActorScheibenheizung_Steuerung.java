/*
 * Names the two services an AbstractActorJob uses for Scheibenheizung_Steuerung: one to actuate it
 * and one to return control to the ECU.
 */
package com.ixtatia.uds.mmpc906;

import com.ixtatia.common.AbstractActorJob;

public class JobActorScheibenheizung_Steuerung extends AbstractActorJob
{
   @Override
   public final String getActuationService()
   {
      return "Scheibenheizung_Steuerung_Control";
   }
      
   @Override
   public final String getReturnControlToEcuService()
   {
      return "Scheibenheizung_Steuerung_ReturnControl";
   }
}
