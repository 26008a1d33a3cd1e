/*
 * Names both the actuation service of this actor job and the service that returns control to the
 * ECU.
 */
package com.ixtatia.kwp.hu25_van;

import com.ixtatia.common.AbstractActorJob;

public class JobActorTest_Tone extends AbstractActorJob {
    public final String getActuationService() {
        return "Test_Tone_Control";
    }

    public final String getReturnControlToEcuService() {
        return "Test_Tone_Return_Control_to_ECU";
    }

}
