package com.ixtatia.kwp.dbe906;

import com.ixtatia.common.AbstractActorJob;

/**
 * This class implements the general program job "ActorJob".
 */
public class JobActorSD_Position
    extends AbstractActorJob
{

    /* (non-Javadoc)
     * @see com.ixtatia.common.AbstractActorJob#getActuationService()
     */
    final public String getActuationService()
    {
        // Actuation and return-control names share the SD_Position prefix; rename both together so
        // they stay a matching pair.
        return "SD_Position_Control";
    }

    /* (non-Javadoc)
     * @see com.ixtatia.common.AbstractActorJob#getReturnControlToEcuService()
     */
    final public String getReturnControlToEcuService()
    {
        return "SD_Position_Return_Control_to_ECU";
    }
}
