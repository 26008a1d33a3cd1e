/*
 * Gives the inherited actor job fixed service names for actuating the light load outputs and for
 * returning control to the ECU.
 */
package com.ixtatia.uds.tm906;

import com.ixtatia.common.AbstractActorJob;

public class JobActorIO_Control_Lichtlasten extends AbstractActorJob {
	@Override
    public final String getActuationService() {
		return "IO_Control_Lichtlasten_Control";
	}

	@Override
    public final String getReturnControlToEcuService() {
		return "IO_Control_Lichtlasten_ReturnControl";
	}
}
