/*
 * Gives the inherited actor job fixed service names for actuating warning element test pattern 1
 * and for returning control to the ECU.
 */
package com.ixtatia.uds.pts639m;

import com.ixtatia.common.AbstractActorJob;

public class JobActorWarnelemente_Pruefmuster_1 extends AbstractActorJob {
	@Override
    public final String getActuationService() {
		return "Warnelemente_Pruefmuster_1_Control";
	}

	@Override
    public final String getReturnControlToEcuService() {
		return "Warnelemente_Pruefmuster_1_Return_Control";
	}
}
