/*
 * Names the actuation service of this actor job and returns an empty return-control service name.
 */
package com.ixtatia.kwp.hu25_van;

import com.ixtatia.common.AbstractActorJob;

public class JobActorInternal_Fan extends AbstractActorJob {
    public final String getActuationService() {
        return "Internal_Fan_Control";
    }

    public final String getReturnControlToEcuService() {
        return "";
    }
}
