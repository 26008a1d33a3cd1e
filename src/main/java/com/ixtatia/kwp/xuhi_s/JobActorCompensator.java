package com.ixtatia.kwp.xuhi_s;

import com.ixtatia.common.AbstractActorJob;

/**
 * Class to implement an actor job<BR/>
 * Title:        Generic MCD ECU JAVA job<BR/>
 */
public class JobActorCompensator extends AbstractActorJob {
	public JobActorCompensator() {
	}

	public final String getActuationService() {
		return "Compensator_Control";
	}
	
	public final String getReturnControlToEcuService() {
		return "";
	}
}
