/*
 * Reads the ECU fault memory and writes each reported trouble code into the first job output
 * parameter, filled with number, display code, text and level taken from the database. The job
 * first loads the database trouble-code list, then runs a fixed read service, then walks the
 * children of the response parameter at index 1, one entry per DTC. The list and the job API are
 * kept in fields that copy depends on, so executeJobTask must set both before any copy call. Each
 * failing step sets an error on the inherited job result; a failure on one entry records an error
 * but the loop goes on.
 */
package com.ixtatia.kwp;

import asam.d.MCDDbDiagTroubleCode;
import asam.d.MCDDbDiagTroubleCodes;
import asam.d.MCDException;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponseParameter;
import asam.d.MCDResponseParameters;
import asam.d.MCDResult;
import asam.d.MCDService;
import asam.d.MCDValue;

import com.ixtatia.common.AbstractEcuJobTemplate;
import com.ixtatia.common.LibraryFactory;
import com.ixtatia.common.Utils;

public class JobReadErrorMem extends AbstractEcuJobTemplate {

    /**
     * Loaded by readDtcsFromDb and searched by short name in copy; reset at the start of every run
     * so a previous run's list is not reused.
     */
    private MCDDbDiagTroubleCodes dtcs = null;
    /**
     * Stored here because copy creates values through it but takes no API argument.
     */
    MCDJobApi internalJobApi = null;

    public final void executeJobTask(MCDRequestParameters jobParameters, MCDJobApi jobApi, MCDLogicalLink ecu) throws MCDException {
        String serviceShortName = null;
        MCDResult exResult = null;
        dtcs = null;
        internalJobApi = jobApi;

        try {

            // False means readDtcsFromDb has already put the error on the job result.
            if(!readDtcsFromDb(jobApi, ecu)){
                return;
            }

            // Null means execution threw or the result had a relevant error, and that error is
            // already recorded.
            exResult = executeReadErrorMemService(jobApi, ecu);
            if(exResult == null){
                return;
            }

            try {
                if (isValidResult(exResult)) {
                    MCDResponseParameter jobOutput = responseParameters.getItemByIndex(0);
                    // DTC entries live under the parameter at index 1 of the first response; its
                    // child count is what gets logged as the number found.
                    MCDResponseParameter responseParam = exResult.getResponses().getItemByIndex(0L).getResponseParameters().getItemByIndex(1L);
                    MCDResponseParameters originalParams = responseParam.getParameters();
                    MCDResponseParameter newParam;
                    MCDResponseParameter currentParam;

                    info(originalParams.getCount()+" DTCs found");
                    // One output element is added per entry before the copy, so an entry whose
                    // copy fails still leaves that element in the output.
                    for(int i = 0; i<originalParams.getCount(); i++){
                        // create a new Parameter
                        newParam = jobOutput.getParameters().addElement();
                        currentParam = originalParams.getItemByIndex(i);
                        // Errors for a single entry are recorded without returning, so the
                        // remaining entries are still copied.
                        try {
                            copy(currentParam, newParam);
                        } catch(MCDException mcdEx){
                            String errStr = getMCDError("Fehler beim DTC: ", mcdEx);
                            jobResult.setError(jobApi.createError(JOB_ERRORCODE,"",VENDORCODE_OUTPUTPARAMETERSCOPY, errStr, 2051));
                        } catch(Exception ex){
                            String errStr = "Fehler beim DTC: " + "'Fault_Memory_Read_2ByteHex_All_Identified: " + ex.toString();
                            jobResult.setError(jobApi.createError(JOB_ERRORCODE,"",VENDORCODE_OUTPUTPARAMETERSCOPY, errStr, 2051));
                        }
                    }
                } else {
                    // The first response's whole message bytes become the error code of the
                    // negative response.
                    int negResponseCode = convertBytefieldToInt(exResult.getResponses().getItemByIndex(0L).getResponseMessage().getBytefield());
                    String errStr = "Negative Response: " + exResult.getServiceShortName();
                    jobResult.setError(jobApi.createError(JOB_ERRORCODE,"",negResponseCode, errStr, 2051));
                    return;
                }
            } catch (MCDException mcdEx) {
                String errStr = getMCDError("Fehler beim Zugang auf Outputparameter: ", mcdEx);
                jobResult.setError(jobApi.createError(JOB_ERRORCODE,"",VENDORCODE_OUTPUTPARAMETERS, errStr, 2051));
                return;
            } catch (Exception e) {
                String errStr = "Fehler beim Zugang auf Outputparameter: " + e.toString();
                jobResult.setError(jobApi.createError(JOB_ERRORCODE,"",VENDORCODE_OUTPUTPARAMETERS, errStr, 2051));
                return;
            }
        } catch (MCDException ex) {
            String errStr = getMCDError("Fehler beim lesen der DB: ", ex);
            jobResult.setError(jobApi.createError(JOB_ERRORCODE,"",VENDORCODE_READDB, errStr, 2051));
        }
    }

    private boolean readDtcsFromDb(MCDJobApi jobApi, MCDLogicalLink ecu) throws MCDException {
        try {
            // Loads the trouble-code list from the database location of this link.
            dtcs = ecu.getDbObject().getDbLocation().getDbDTCs(0, 0);

            // An empty list counts as failure and stops the job before the read service runs.
            if (dtcs.getCount() != 0L) {
                return true;
            } else {
                String errStr = "List of DTCs not available!";
                // Unlike the other error paths, this one replaces jobResult with a newly created
                // result before setting the error on it.
                jobResult = apiJobObject.createResult(1794, 57362, errStr, 57362, errStr, 2051);
                jobResult.setError(jobApi.createError(JOB_ERRORCODE,"",VENDORCODE_DTCSLIST, errStr, 2051));
                return false;
            }
        } catch (Exception exc) {
            String errStr = "Error reading DiagTroubleCodes: ";
            if (exc instanceof MCDException)
                errStr = getMCDError(errStr, (MCDException) exc);
            else
                errStr += exc.toString();
            jobResult.setError(jobApi.createError(JOB_ERRORCODE,"",VENDORCODE_DTCSLIST, errStr, 2051));
            return false;
        }
    }

    /**
     * Creates, runs and removes the fixed read service, returning its result, or null after
     * recording an error when execution throws or the result carries a relevant error.
     */
    private MCDResult executeReadErrorMemService(MCDJobApi jobApi, MCDLogicalLink ecu) throws MCDException {
        MCDService service = null;
        MCDResult exResult;
        try {
            // executeService
            service = (MCDService) ecu.createDiagComPrimitiveByName("Fault_Memory_Read_2ByteHex_All_Identified");
            info("executing service Fault_Memory_Read_2ByteHex_All_Identified");
            logTx(service.getRequest());
            exResult = service.executeSync();
            ecu.removeDiagComPrimitive(service);
            // Cleared so the catch block does not remove the primitive a second time if logging
            // throws afterwards.
            service = null;
            logRx(exResult);
            info("");

            if(!hasRelevantError(exResult)){
                return exResult;
            } else {
                jobResult.setError(exResult.getError());
                return null;
            }
        } catch (MCDException mcdEx) {
            if (service != null) ecu.removeDiagComPrimitive(service);
            // Besides reporting the error, this path appends one empty child to the first output
            // parameter.
            MCDResponseParameter jobOutputParam1 = responseParameters.getItemByIndex(0L);
            MCDResponseParameters jobOutParentParameter = jobOutputParam1.getParameters();
            MCDResponseParameter errorParam = jobOutParentParameter.addElement();

            String errStr = getMCDError("Error executing service Fault_Memory_Read_2ByteHex_All_Identified", mcdEx);
            jobResult.setError(jobApi.createError(JOB_ERRORCODE,"",VENDORCODE_SERVICE, errStr, 2051));
            return null;
        }
    }

    /**
     * Fills toParam's named children from fromParam's children: a DTC-type child is resolved
     * against the database list and written as dtcNumber, dtc, text and level, a type-17 child is
     * passed to Utils.copyStatusByte, and other types are skipped.
     */
    private void copy(MCDResponseParameter fromParam, MCDResponseParameter toParam)
    throws Exception, MCDException {
        MCDValue value = null;
        // With no children nothing is written to toParam and only a log line is produced.
        if (fromParam.getParameters().getCount() > 0L) {
            for (int i = 0; i < fromParam.getParameters().getCount(); i++) {
                MCDResponseParameter currentParam = fromParam.getParameters().getItemByIndex(i);
                // parameter type 20: DTC entry
                if (currentParam.getType() == 20) {
                    MCDDbDiagTroubleCode dtc = null;

                    value = null;
                    MCDValue dtcValue = internalJobApi.createValue(11);
                    MCDValue dtcDisplayValue = internalJobApi.createValue(14);
                    MCDValue dtcTextValue = internalJobApi.createValue(14);
                    MCDValue dtcLevelValue = internalJobApi.createValue(11);

                    try {
                        // The lookup name comes from the parameter's database DTC when the library
                        // reports the new-world variant, otherwise from the parameter's first
                        // child.
                        if (LibraryFactory.instance(currentParam).isNewWorld()) {
                            dtc = dtcs.getItemByName(currentParam.getDbDTC().getShortName());
                        } else {
                            dtc = dtcs.getItemByName(currentParam.getParameters().getItemByIndex(0L).getShortName());
                        }
                        logDtc(dtc);
                    } catch (MCDException ex) {

                        // When the lookup throws, dtcNumber gets the raw parameter value, or
                        // 0xFFFF if that value cannot be read, and the other three fields get
                        // fixed placeholders before moving on to the next child.
                        try{
                            dtcValue.setUint32(currentParam.getValue().getUint32());
                        } catch(MCDException ex1){
                            error("Exception occurs at reading value of "+currentParam.getShortName()+" with message: "+getMCDError("", ex1));
                            warn("DTCNumber is set to 0xFFFF");
                            dtcValue.setUint32(0xFFFF);
                        }

                        toParam.getParameters().getItemByName("dtcNumber").setValue(dtcValue);

                        dtcDisplayValue.setValueAsString("Text not found");
                        toParam.getParameters().getItemByName("dtc").setValue(dtcDisplayValue);

                        dtcTextValue.setValueAsString("Text not found");
                        toParam.getParameters().getItemByName("text").setValue(dtcTextValue);

                        dtcLevelValue.setUint32(0xFF);
                        toParam.getParameters().getItemByName("level").setValue(dtcLevelValue);

                        continue;
                    }

                        // On a successful lookup all four fields come from the database entry
                        // instead of the raw response.
                        dtcValue.setUint32(dtc.getTroubleCode());
                        toParam.getParameters().getItemByName("dtcNumber").setValue(dtcValue);

                        dtcDisplayValue.setValueAsString(dtc.getDisplayTroubleCode());
                        toParam.getParameters().getItemByName("dtc").setValue(dtcDisplayValue);

                        dtcTextValue.setValueAsString(dtc.getDTCText());
                        toParam.getParameters().getItemByName("text").setValue(dtcTextValue);

                        dtcLevelValue.setUint32(dtc.getLevel());
                        toParam.getParameters().getItemByName("level").setValue(dtcLevelValue);

                } else if (currentParam.getType() == 17) {
                    Utils.copyStatusByte(currentParam, toParam);
                }
            }
        } else {
            info("no params");
        }
    }

}
