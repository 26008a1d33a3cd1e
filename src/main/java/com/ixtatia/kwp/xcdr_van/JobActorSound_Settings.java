package com.ixtatia.kwp.xcdr_van;

import com.ixtatia.common.AbstractActorJob;

/**
 * Class to implement an actor job<BR/>
 * Title:        Generic MCD ECU JAVA job<BR/>
 */
public class JobActorSound_Settings extends AbstractActorJob {
	public JobActorSound_Settings() {
	}

	public final String getActuationService() {
		return "Sound_Settings_Control";
	}
	
	/**
	 * Returns an empty string, so no return-control-to-ECU service is named for this actor job.
	 */
	public final String getReturnControlToEcuService() {
		return "";
	}
}
