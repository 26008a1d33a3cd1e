/*
 * Gives the inherited actor job fixed service names for actuating the warning element zebra test
 * pattern and for returning control to the ECU.
 */
package com.ixtatia.uds.pts639m;

import com.ixtatia.common.AbstractActorJob;

public class JobActorWarnelemente_Pruefmuster_Zebramuster
	extends AbstractActorJob
{
	@Override
    public final String getActuationService() {
		return "Warnelemente_Pruefmuster_Zebramuster_Control";
	}

	@Override
    public final String getReturnControlToEcuService() {
		return "Warnelemente_Pruefmuster_Zebramuster_ReturnControl";
	}
}
