/*
 * Returns two fixed service names, one for actuation and one for returning control, to the
 * inherited actor job.
 */
package com.ixtatia.uds.fsebtvan;

import com.ixtatia.common.AbstractActorJob;

public class JobActorAusgaenge extends AbstractActorJob
{
	public final String getActuationService()
	{
		return "Ausgaenge_Control";
	}
	
	public final String getReturnControlToEcuService()
    {
        return "Ausgaenge_ReturnControl";
    }
}
