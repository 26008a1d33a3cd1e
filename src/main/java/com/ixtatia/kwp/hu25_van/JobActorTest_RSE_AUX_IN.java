/*
 * Names both the actuation service of this actor job and the service that returns control to the
 * ECU.
 */
package com.ixtatia.kwp.hu25_van;

import com.ixtatia.common.AbstractActorJob;

public class JobActorTest_RSE_AUX_IN extends AbstractActorJob {
    public final String getActuationService() {
        return "Test_RSE_AUX_IN_Control";
    }

    public final String getReturnControlToEcuService() {
        return "Test_RSE_AUX_IN_Return_Control_to_ECU";
    }
}
