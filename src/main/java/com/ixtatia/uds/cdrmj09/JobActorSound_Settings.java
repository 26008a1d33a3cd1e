/*
 * Gives the inherited actor job its two service names: Sound_Settings_Control for actuation and
 * Sound_Settings_ReturnControl for handing control back.
 */
package com.ixtatia.uds.cdrmj09;

import com.ixtatia.common.AbstractActorJob;

public class JobActorSound_Settings extends AbstractActorJob
{
   final public String getActuationService()
   {
      return "Sound_Settings_Control";
   }

   final public String getReturnControlToEcuService()
   {
      return "Sound_Settings_ReturnControl";
   }
}
