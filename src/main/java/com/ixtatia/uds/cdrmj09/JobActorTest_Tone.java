/*
 * Gives the inherited actor job Test_Tone_Control for actuation and Test_Tone_ReturnControl for
 * handing control back.
 */
package com.ixtatia.uds.cdrmj09;

import com.ixtatia.common.AbstractActorJob;

public class JobActorTest_Tone extends AbstractActorJob
{
   final public String getActuationService()
   {
      return "Test_Tone_Control";
   }

   final public String getReturnControlToEcuService()
   {
      return "Test_Tone_ReturnControl";
   }
}
