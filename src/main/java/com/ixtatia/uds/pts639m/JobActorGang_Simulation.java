/*
 * Gives the inherited actor job fixed service names for actuating gang simulation and for
 * returning control to the ECU.
 */
package com.ixtatia.uds.pts639m;

import com.ixtatia.common.AbstractActorJob;

public class JobActorGang_Simulation extends AbstractActorJob {
	@Override
    public final String getActuationService() {
		return "Gang_Simulation_Control";
	}

	@Override
    public final String getReturnControlToEcuService() {
		return "Gang_Simulation_ReturnControl";
	}
}
