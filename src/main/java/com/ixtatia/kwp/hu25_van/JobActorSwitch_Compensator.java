/*
 * Names the actuation service for the compensator switch and returns an empty string as the
 * return-control service name.
 */
package com.ixtatia.kwp.hu25_van;

import com.ixtatia.common.AbstractActorJob;

public class JobActorSwitch_Compensator extends AbstractActorJob {
    public final String getActuationService() {
        return "Switch_Compensator_Control";
    }

    public final String getReturnControlToEcuService() {
        return "";
    }
}
