/*
 * Reads the ECU's identified fault memory, then asks for each reported fault's environment data
 * and sends one result per fault. executeJobTask first loads the database DTC list into dtcs and
 * runs the fault memory read. It then loops over the LIST_OF_DTC_AND_STATUS entries. For each
 * entry it calls the environment data service with the entry's first value, rebuilds jobResult and
 * response through resetResult, and fills one "error" line through copy and copyEnvData. Each line
 * except the last is sent as an intermediate result, and the last stays in jobResult. Service
 * failures are stored in jobResult and end the job, while failures while copying environment data
 * are only logged.
 */
package com.ixtatia.kwp;

import asam.d.MCDDbDiagTroubleCode;
import asam.d.MCDDbDiagTroubleCodes;
import asam.d.MCDDiagComPrimitive;
import asam.d.MCDException;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponseParameter;
import asam.d.MCDResponseParameters;
import asam.d.MCDResult;
import asam.d.MCDResults;
import asam.d.MCDValue;

import com.ixtatia.common.AbstractEcuJobTemplate;
import com.ixtatia.common.LibraryFactory;
import com.ixtatia.common.Utils;

public class JobReadErrorMemEnvData extends AbstractEcuJobTemplate {


    /**
     * Liest den Fehlerspeicher aus, ermittelt zu jedem Fehler die Umgebungsdaten
     * und sendet pro Fehler ein Zwischenergebnis.
     *
     * @param parameters    :
     * @param mcdJobHandler : Interface fuer Kommunikation mit dem ECU
     * @param mcdLink       :
     */
    public final void executeJobTask(MCDRequestParameters parameters,
            MCDJobApi mcdJobHandler, MCDLogicalLink mcdLink)
            throws MCDException, Exception {
        // Kept in fields because copy, resetResult, sendIntermediateResult and both service
        // helpers read them instead of taking them as arguments.
        this.mcdJobHandler = mcdJobHandler;
        this.mcdLink = mcdLink;

        // Fills dtcs, which copy needs to look up texts and levels; on false the error is already
        // stored in jobResult.
        if (!readDtcsFromDb(mcdJobHandler, mcdLink)) {
            return;
        }

        // Null only when the service threw, in which case the error is already in jobResult.
        MCDResult jobResultInternal=executeErrorMemReadService();
        if (jobResultInternal==null){
            return;
        }

        // A relevant error in the service result becomes the job's error, and no fault is
        // processed.
        if(hasRelevantError(jobResultInternal)){
            jobResult.setError(jobResultInternal.getError());
            return;
        }


        // On an invalid result the method ends without setting an error, leaving jobResult as it
        // was.
        if (isValidResult(jobResultInternal)) {

            // Result for Service Fault_Memory_Read_2ByteHex_All_Identified
            MCDResponseParameters dtcFaultListParameters = jobResultInternal.getResponses()
            .getItemByIndex(0).getResponseParameters()
            .getItemByName(LIST_OF_DTC_AND_STATUS).getParameters();
            // With zero entries the loop never runs and nothing is sent.
            long numberOfLine = dtcFaultListParameters.getCount();

            info("\nNumber of errors: " + numberOfLine);

            for (int i = 0; i < numberOfLine; i++) {
                // The first child of each entry supplies the value for the request. A null return
                // means the error is already in jobResult, so the remaining entries are skipped,
                // while results already sent stay sent.
                jobResultInternal = executeErrorMemEnvDataReadService(dtcFaultListParameters.getItemByIndex(i).getParameters().getItemByIndex(0));
                if (jobResultInternal == null) {
                    return;
                }
                // Starts a fresh jobResult and response for each error, so each intermediate
                // result carries exactly one error line. If this step fails, the job ends with
                // the error result it leaves in jobResult.
                resetResult();
                if (jobResult.hasError()) {
                    return;
                }
                // get output parameter error of line{i}
                MCDResponseParameters ErrorParameters = response.getResponseParameters().getItemByName("error").getParameters();
                MCDResponseParameter errorLine = ErrorParameters.addElement();
                // Fills dtcNumber, dtc, text, level and the status byte of the new line from the
                // entry's children.
                copy(dtcFaultListParameters.getItemByIndex(i).getParameters(), errorLine);

                // An invalid environment result leaves the line with only its DTC data.
                if (isValidResult(jobResultInternal)) {
                	try {
                		logResponse(jobResultInternal.getResponses().getItemByIndex(0));
						MCDResponseParameters tempParams = jobResultInternal.getResponses().getItemByIndex(0).
							getResponseParameters();
						MCDResponseParameters envParams = null;
						// pre kwp2000
						if (tempParams.getCount() > 2) {
							// Only a non-empty NODTC field whose first byte is zero skips the
							// environment data; a null or empty field falls through and treats the
							// whole response as environment data.
							byte[] nodtcValue = tempParams.getItemByName("NODTC").getValue().getBytefield();
							if (nodtcValue!=null && nodtcValue.length>0 && nodtcValue[0]==0){
								// No environment data for this error; its line is still sent,
								// as at the end of the loop, and the last one stays in jobResult.
								if(i<numberOfLine-1) {
									sendIntermediateResult();
									logResponse(response);
								}
								// Skips the send at the end of the loop, so the line is not sent
								// twice.
								continue;
							}
							envParams = tempParams;
						// kwp2000
						}else{
							// In this layout the environment data sits nested under the second
							// response parameter, inside its first child.
							envParams = tempParams.
							                getItemByIndex(1).
							                getParameters().getItemByIndex(0).getParameters();
						}
						try {
							// getDtc returns -1 when no child of type code 20 exists or its value
							// cannot be read, and that value is still passed on.
							long dtc = getDtc(envParams);
							// Adds a child under the line's ENVIRONMENT_DATA keyed by this DTC;
							// copyEnvData fills it by short name.
							MCDResponseParameter errorChild = errorLine.getParameters()
									.getItemByName("ENVIRONMENT_DATA")
									.getParameters()
									.addEnvDataByDTC(dtc);
							
							MCDResponseParameter envDataParam = envParams.getItemByName("ENVIRONMENT_DATA");
							// A wrapper with a single child is unwrapped, so that the source's
							// children line up with the target's names.
							if (envDataParam.getParameters().getCount() == 1)
								envDataParam = envDataParam.getParameters().getItemByIndex(0);

							copyEnvData(envDataParam, errorChild);

						} catch (MCDException e) {
							// A failure here is only a warning; the line is still sent with
							// whatever was copied.
							warn("\n" + resolveException(e));
						}
					} catch (Exception e) {
						// Any other failure while reading the environment data is logged, and the
						// loop goes on to send the line.
						if (e instanceof MCDException){
							error(resolveException((MCDException)e));
						}else{
							error(e.toString());
						}
					}
                } 
                else {
                	copy(dtcFaultListParameters.getItemByIndex(i).getParameters(), errorLine);
                }
                // Every line but the last is sent at once; the last is left in jobResult as the
                // job's final result. With 3 faults, i = 0 and 1 are sent, and i = 2 is what the
                // job returns.
                if(i<numberOfLine-1) {
                	sendIntermediateResult();
                	logResponse(response);
                }
            }//end for
        }//end if(isValidResult)
    }

    /**
     * Copy the parameters of the ecu to the parameters of the result
     * @param source
     * @param target
     * @throws Exception
     * @throws MCDException
     */
    private void copy(MCDResponseParameters source, MCDResponseParameter target) throws Exception, MCDException {
        // Walks the entry's children. A child of type code 20 yields the DTC fields, and one of
        // type code 17 yields the status byte through Utils.copyStatusByte.
        for (int i = 0; i < source.getCount(); i++) {
            MCDResponseParameter sourceChild = source.getItemByIndex(i);
            if (sourceChild.getType() == 20) {
				MCDValue dtcNumberValue = mcdJobHandler.createValue(11);
				
            	MCDValue dtcValue = mcdJobHandler.createValue(14);
            	MCDValue textValue = mcdJobHandler.createValue(14); 
                MCDValue levelValue = mcdJobHandler.createValue(11);
                MCDResponseParameter dtcNumberParam  = target.getParameters().getItemByName("dtcNumber");
                MCDResponseParameter dtcParam  = target.getParameters().getItemByName("dtc");
                MCDResponseParameter textParam  = target.getParameters().getItemByName("text");
                MCDResponseParameter levelParam = target.getParameters().getItemByName("level");
                MCDDbDiagTroubleCode dtc = null;
            	try{
            		// LibraryFactory decides how to find the database entry: through getDbDTC's
            		// short name, or else through the short name of the child's first parameter.
            		if(LibraryFactory.instance(sourceChild).isNewWorld()){
            			dtc = dtcs.getItemByName(sourceChild.getDbDTC().getShortName());
            		}
            		else{
                        dtc = dtcs.getItemByName(sourceChild.getParameters().getItemByIndex(0).getShortName());
            		}
					// Any MCDException from the lookup or from reading the DTC's fields switches
					// to the fallback below.
					logDtc(dtc);
					dtcNumberValue.setUint32(dtc.getTroubleCode());
					dtcValue.setValueAsString(dtc.getDisplayTroubleCode());
					textValue.setValueAsString(dtc.getDTCText());
					levelValue.setUint32(dtc.getLevel());
            	}
            	catch( MCDException e){
	            	try{
	                    // Fallback: the raw value of the child becomes the number, or 0xFFFF if
	                    // even that cannot be read. Text and dtc become "Text not found" and level
	                    // becomes 0xff.
	                    dtcNumberValue.setUint32(sourceChild.getValue().getUint32());
                    }
                    catch(MCDException e1){
                        error("Exception occurs at reading value of " +
                              sourceChild.getShortName() + " with message: "+getMCDError("",e1));
                        warn("DTCNumber is set to 0xFFFF");
                        dtcNumberValue.setUint32(0xFFFF);
                    }
	            	 dtcValue.setValueAsString("Text not found");
	            	 textValue.setValueAsString("Text not found");
	                 levelValue.setUint32(0xff);
            	}
                 // Reached on both paths, so all four fields are always set for a child of type
                 // code 20.
                 dtcNumberParam.setValue(dtcNumberValue);
                 dtcParam.setValue(dtcValue);
                 textParam.setValue(textValue);
                 levelParam.setValue(levelValue);
            }
            if (sourceChild.getType() == 17) {
            	Utils.copyStatusByte(sourceChild, target);
            }
        }
    }

    /**
     * Returns the value of the first child of type code 20, widened to long, or -1 if there is
     * none or its value cannot be read.
     */
    private long getDtc(MCDResponseParameters source) throws MCDException {
        for(int i = 0; i < source.getCount(); ++i) {
            MCDResponseParameter sourceChild = source.getItemByIndex(i);
            if (sourceChild.getType() == 20) {
                try {
                    return sourceChild.getValue().getUint32();
                } catch (MCDException e) {
                    error("Exception occurs at reading value of " +
                          sourceChild.getShortName() + " with message: "+getMCDError("",e));
                    return -1;
                }
            }
        }

        return -1;
    }

    /**
     * Copies environment values by short name, recursing into children that have children of their
     * own. A leaf is written only when its value could be read as a string.
     */
    private void copyEnvData(MCDResponseParameter source, MCDResponseParameter target) {
        String name = "";
        try {

            // Logs the target's names to help when a source name has no match.
            for(int j = 0; j< target.getParameters().getCount(); j++){
                info("target param: " + target.getParameters().getItemByIndex(j).getShortName());
            }
            // copy all env data record values
            for (int k = 0; k < source.getParameters().getCount(); k++) {
                MCDResponseParameter sourceEnvData = source.getParameters().getItemByIndex(k);
                name = sourceEnvData.getShortName();
 
                if (sourceEnvData.getParameters().getCount() > 0) {
                	copyEnvData(sourceEnvData, target.getParameters().getItemByName(name));
                }
                else {
                    String valueStr = "?";
                    MCDValue value = null;
                    try{
                    	value = sourceEnvData.getValue();
                        valueStr = value.getValueAsString();

                    }
                    catch(MCDException e){
                        error("Exception occurs at reading value of " +
                            sourceEnvData.getShortName() + " with message: "+getMCDError("",e));
                    }
                    info("copy env data param: " + name + " with value: " + valueStr);
                    // "?" marks a failed read, so the target keeps its old value; a value whose
                    // string is exactly "?" is not copied either.
                    if (!"?".equals(valueStr)) {
                        target.getParameters().getItemByName(name).setValue(value);
                    }
                }
            }
        } catch (MCDException e) {
            error("Error while copying environment data: " + name);
            error(resolveException(e));
        }
    }
    /**
     * execute and read a DiagCom Primitive for an e.g. positive response
     */
    private MCDResult executeErrorMemEnvDataReadService(MCDResponseParameter responseParam) throws MCDException {
        // Builds the environment data request with the DTC value put into request parameter index
        // 1. It returns the result, or null after storing an error in jobResult.
        MCDResult jobResultInternal =null;
        try {
            MCDDiagComPrimitive fltSymRead =
                this.mcdLink.createDiagComPrimitiveByName("Fault_Memory_Read_Environment_Data");

            MCDValue value = mcdJobHandler.createValue(11);
            value.setUint32(responseParam.getValue().getUint32());
            fltSymRead.getRequest().getRequestParameters().getItemByIndex(1).setValue(value);
            
            info("\nExecuting service Fault_Memory_Read_Environment_Data");
            logTx(fltSymRead.getRequest());
            jobResultInternal = fltSymRead.executeSync();
            // The primitive is removed before its result is inspected.
            mcdLink.removeDiagComPrimitive(fltSymRead);
            logRx(jobResultInternal);

            // A relevant error is stored instead of returned, so the caller sees null and stops.
            if(hasRelevantError(jobResultInternal)){
                jobResult.setError(jobResultInternal.getError());
            }
            else
                return jobResultInternal;
        } catch (MCDException e) {
            String errMsg = getMCDError(
                            "Error executing service Fault_Memory_Read_Environment_Data ", e);
            jobResult.setError(mcdJobHandler.createError(JOB_ERRORCODE,"",VENDORCODE_INPUTPARAMETERS,errMsg,2051));
        }
        return null;
    }
    /**
     * execute and read a DiagCom Primitive for an e.g. positive response
     */
    private MCDResult executeErrorMemReadService() throws MCDException {
        // Returns the result even when it carries an error, because the caller checks
        // hasRelevantError itself; null only when an MCDException was thrown.
        MCDResult jobResultInternal =null;
        try {
            MCDDiagComPrimitive fltSymRead =
                this.mcdLink.createDiagComPrimitiveByName("Fault_Memory_Read_2ByteHex_All_Identified");
            info("Executing service Fault_Memory_Read_2ByteHex_All_Identified");
            logTx(fltSymRead.getRequest());
            jobResultInternal = fltSymRead.executeSync();
            mcdLink.removeDiagComPrimitive(fltSymRead);
            logRx(jobResultInternal);
            // Logs the first response only when one exists, so an empty result does not throw
            // here.
            if (jobResultInternal.getResponses().getCount() > 0) {
                logResponse(jobResultInternal.getResponses().getItemByIndex(0));
            }
            return jobResultInternal;
        } catch (MCDException e) {
            String errMsg = getMCDError(
                            "Error executing service Fault_Memory_Read_2ByteHex_All_Identified", e);
            jobResult.setError(mcdJobHandler.createError(JOB_ERRORCODE,"",VENDORCODE_SERVICE,errMsg,2051));
        }
        return null;
    }
    /**
     * Diese Methode liest alle Dtcs diagstack aus.
     */
    private boolean readDtcsFromDb(MCDJobApi jobAPICom,
                                   MCDLogicalLink mcdLink) throws MCDException {
        // Loads the DTC list from the link's database location into dtcs.
        try {
            dtcs = mcdLink.getDbObject().getDbLocation().
                   getDbDTCs(0,
                             0
            );
            // An empty list gets its own result and error, because copy could not resolve any code
            // without it.
            if (dtcs.getCount() == 0) {
                jobResult = this.apiJobObject.createResult(
                    1794,
                    57362,
                    "List of DTCs not available!",
                    57362,
                    "List of DTCs not available!",
                    2051);
                jobResult.setError(jobAPICom.createError(
                    JOB_ERRORCODE,
                    "", VENDORCODE_DTCSLIST,
                    "List of DTCs not available!", 2051));
                return false;
            }
        } catch (Exception e) {
            // Any exception ends in the same error code; MCDExceptions get the detailed message
            // from getMCDError.
            String errMsg = "Error reading DiagTroubleCodes: ";
            if (e instanceof MCDException) {
                errMsg = getMCDError(errMsg, (MCDException)e);
            } else {
                errMsg = errMsg + e.toString();
            }
            jobResult.setError(jobAPICom.createError(
                JOB_ERRORCODE,
                "", VENDORCODE_DTCSLIST,
                errMsg, 2051));
            return false;
        }

        return true;
    }

    /**
     * Wraps the current jobResult in a fresh collection and sends it. Interpretation errors are
     * only logged, and any other MCDException is rethrown, ending the job.
     */
    private void sendIntermediateResult() throws MCDException {
        try {
            info("\nSending intermediate result...");
            intermediateResultArray = this.apiJobObject.createResultCollection();
            intermediateResultArray.addWithContent(jobResult);
            mcdJobHandler.sendIntermediateResults(intermediateResultArray);
        }
        catch (MCDException e1) {
            error(getMCDError("Error sending intermediate result\n", e1));
            // interpretation errors are only logged, all others are rethrown
            if (isInterpretationError(e1.getError())) {
                return;
            } else {
                throw e1;
            }
        }
    }

    /**
     * Resets the result and responses
     */
    private void resetResult() throws Exception{
        // Builds a fresh collection, result and response from the link's database location, and
        // sets responses, response and responseParameters to it. Callers must call this before
        // writing to response.
        try {
            this.intermediateResultArray = this.apiJobObject.createResultCollection();
            MCDResult tmpResult = this.apiJobObject.createResult(
                    1794,
                    0,
                    "",
                    0,
                    "",
                    2049);
            jobResult = intermediateResultArray.addWithContent(tmpResult);
            responses = jobResult.getResponses();
            response = responses.add(mcdLink.getDbObject().getDbLocation(),
                                     true);
            responseParameters = response.getResponseParameters();
        } catch (Exception e) {
            // On failure, jobResult becomes an error result, and the caller stops when it checks
            // hasError.
            jobResult = this.apiJobObject.createResult(
                    1794,
                    57362,
                    "",
                    0,
                    "",
                    2051);
            jobResult.setError(mcdJobHandler.createError(
                57362,
                "Response Parameter stehen nicht zur Verf\u00fcgung",
                0,
                "Response Parameter stehen nicht zur Verf\u00fcgung",
                0));
        }
    }       //private void resetResult()
   //======================================================
    private static final String LIST_OF_DTC_AND_STATUS = "LIST_OF_DTC_AND_STATUS";
    /**
     * Set at the start of executeJobTask; also used to create values and errors.
     */
    private MCDJobApi mcdJobHandler;
    /**
     * Replaced on each reset and on each send.
     */
    private MCDResults intermediateResultArray;
    private MCDLogicalLink mcdLink;
    /**
     * Database DTC list used by copy; loaded once per job run.
     */
    private MCDDbDiagTroubleCodes dtcs;
}
