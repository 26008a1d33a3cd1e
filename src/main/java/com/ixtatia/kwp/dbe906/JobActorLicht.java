package com.ixtatia.kwp.dbe906;

import com.ixtatia.common.AbstractActorJob;

/**
 * This class implements the general program job "ActorJob".
 */
public class JobActorLicht
    extends AbstractActorJob
{

    /* (non-Javadoc)
     * @see com.ixtatia.common.AbstractActorJob#getActuationService()
     */
    final public String getActuationService()
    {
        // Actuation and return-control names share the Licht prefix; rename both together so they
        // stay a matching pair.
        return "Licht_Control";
    }

    /* (non-Javadoc)
     * @see com.ixtatia.common.AbstractActorJob#getReturnControlToEcuService()
     */
    final public String getReturnControlToEcuService()
    {
        return "Licht_Return_Control_to_ECU";
    }
}
