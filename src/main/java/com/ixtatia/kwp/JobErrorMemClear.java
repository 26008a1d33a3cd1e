/*
 * Runs a fault-memory clear service on the ECU link and reports the outcome through the inherited
 * job result and the "success" output parameter. The service name and its group argument come from
 * two public methods that a subclass can override, with a fixed fallback name when the first is
 * not available. A thrown MCDException, a relevant error in the result and a negative response
 * each set an error on the job result and end the job early; only a valid response writes "yes".
 */
package com.ixtatia.kwp;

import asam.d.MCDException;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequestParameter;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponseParameter;
import asam.d.MCDResult;
import asam.d.MCDService;
import asam.d.MCDValue;

import com.ixtatia.common.AbstractEcuJobTemplate;

public class JobErrorMemClear extends AbstractEcuJobTemplate {

    public final void executeJobTask(MCDRequestParameters jobParameters, MCDJobApi jobApi, MCDLogicalLink ecu) throws MCDException {
        MCDResponseParameter jobOutputParam = null;
        MCDResponseParameter jobOutputParamResponseParams = null;
        MCDResponseParameter jobOutputParamResponseMessage = null;
        MCDResponseParameter jobOutAllParamResponseMessage = null;
        MCDResult result = null;
        MCDService service = null;
        String serviceShortName = null;

        try {
            // executeService
            serviceShortName = getErrorMemClearServiceShortName();
            // When the configured service is not reported available, the group-clear service is
            // used instead, still with the same group argument.
            if(!isSerivceAvailable(serviceShortName)){
                serviceShortName = "FaultMem_ClearGroup";
            }

            service = (MCDService) ecu.createDiagComPrimitiveByName(serviceShortName);
            // The group argument goes into the request parameter at index 1, and is only written
            // when the database does not mark that parameter constant.
            MCDRequestParameter groupParam = service.getRequest().getRequestParameters().getItemByIndex(1);
            MCDValue groupValue = groupParam.createValue();
            groupValue.setValueAsString(getErrorMemClearSerivceParam());
            if (!groupParam.getDbObject().isConstant()) groupParam.setValue(groupValue);
            logTx(service.getRequest());
            result = service.executeSync();
            // The primitive is removed as soon as it has run; the catch removes it as well when
            // creation succeeded but a later step threw.
            ecu.removeDiagComPrimitive(service);
            logRx(result);

        } catch (MCDException mcdEx) {
            if (service != null) ecu.removeDiagComPrimitive(service);
            String message = getMCDError("Error executing service " + serviceShortName, mcdEx);
            jobResult.setError(jobApi.createError(JOB_ERRORCODE,"",VENDORCODE_SERVICE, message, 2051));
            return;
        }
        
        // Relevant errors are checked before any output is touched, so in that case "success"
        // stays unset.
        if(hasRelevantError(result)){
            jobResult.setError(result.getError());
            return;
        }

        // Looked up only after both early exits above; the negative-response branch below still
        // writes "no" to it.
        jobOutputParam = responseParameters.getItemByName("success");

        MCDValue value = jobApi.createValue(14);

        try {
            if (isValidResult(result)) {
                value.setValueAsString("yes");
            } else {
                // The whole message bytes of the first response are converted into the error code
                // handed to createError.
                int negResponseCode = convertBytefieldToInt(result.getResponses().getItemByIndex(0L).getResponseMessage().getBytefield());
                String errStr = "Negative Response: " + result.getServiceShortName();
                jobResult.setError(jobApi.createError(JOB_ERRORCODE,"",negResponseCode, errStr, 2051));
                value.setValueAsString("no");
                jobOutputParam.setValue(value);
                return;
            }
        } catch (MCDException mcdEx) {
            String errStr = getMCDError("Error accessing output parameter: ", mcdEx);
            jobResult.setError(jobApi.createError(JOB_ERRORCODE,"",VENDORCODE_OUTPUTPARAMETERS, errStr, 2051));
            return;
        } catch (Exception e) {
            String errStr = "Error accessing output parameter: " + e.toString();
            jobResult.setError(jobApi.createError(JOB_ERRORCODE,"",VENDORCODE_OUTPUTPARAMETERS, errStr, 2051));
            return;
        }
        jobOutputParam.setValue(value);

        info(jobOutputParam.getShortName()+" = "+value.getValueAsString());
    }

    /**
     * Overriding this and the next method lets a subclass target another clear service or group
     * argument.
     */
    public String getErrorMemClearServiceShortName() {
        return "Fault_Memory_Clear_All";
    }

    public String getErrorMemClearSerivceParam() {
        return "All groups ('A', 0xFF00)";
    }
}
