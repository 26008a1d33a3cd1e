/*
 * Gives the inherited actor job fixed service names for actuating the button LED simulation and
 * for returning control to the ECU.
 */
package com.ixtatia.uds.pts639m;

import com.ixtatia.common.AbstractActorJob;

public class JobActorTaster_LED_Simulation extends AbstractActorJob {
	@Override
    public final String getActuationService() {
		return "Taster_LED_Simulation_Control";
	}

	@Override
    public final String getReturnControlToEcuService() {
		return "Taster_LED_Simulation_ReturnControl";
	}
}
