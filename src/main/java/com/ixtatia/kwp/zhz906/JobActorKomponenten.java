package com.ixtatia.kwp.zhz906;

import com.ixtatia.common.AbstractActorJob;

/**
 * Class to implement an actor job<BR/>
 * Title:        Generic MCD ECU JAVA job<BR/>
 */
public class JobActorKomponenten extends AbstractActorJob {
	public JobActorKomponenten() {
	}

	public final String getActuationService() {
		return "Komponenten_Control";
	}
	
	/**
	 * Unlike an empty return, this names a service that hands control back to the ECU.
	 */
	public final String getReturnControlToEcuService() {
		return "Komponenten_Return_Control_to_ECU";
	}
}
