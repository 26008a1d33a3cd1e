package com.ixtatia.kwp.xhuagw_s;

import com.ixtatia.common.AbstractActorJob;

/**
 * Class to implement an actor job<BR/>
 * Title:        Generic MCD ECU JAVA job<BR/>
 */
public class JobActorVolume_Fader_Balance extends AbstractActorJob {
	public JobActorVolume_Fader_Balance() {
	}

	public final String getActuationService() {
		return "Volume_Fader_Balance_Control";
	}
	
	/**
	 * An empty string here means no return-control-to-ECU service is named for this actor job.
	 */
	public final String getReturnControlToEcuService() {
		return "";
	}
}
