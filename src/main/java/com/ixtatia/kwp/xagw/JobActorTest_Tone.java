package com.ixtatia.kwp.xagw;

import com.ixtatia.common.AbstractActorJob;

/**
 * Class to implement an actor job<BR/>
 * Title:        Generic MCD ECU JAVA job<BR/>
 */
public class JobActorTest_Tone extends AbstractActorJob {
	public JobActorTest_Tone() {
	}

	public final String getActuationService() {
		return "Test_Tone_Control";
	}
	
	/**
	 * Returns an empty string, so this actor job names no service to hand control back to the ECU.
	 */
	public final String getReturnControlToEcuService() {
		return "";
	}
}
