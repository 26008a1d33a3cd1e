/*
 * Gives the inherited actor job fixed service names for actuating button simulation and for
 * returning control to the ECU.
 */
package com.ixtatia.uds.pts639m;

import com.ixtatia.common.AbstractActorJob;

public class JobActorTaster_Simulation extends AbstractActorJob {
	@Override
    public final String getActuationService() {
		return "Taster_Simulation_Control";
	}

	@Override
    public final String getReturnControlToEcuService() {
		return "Taster_Simulation_ReturnControl";
	}
}
