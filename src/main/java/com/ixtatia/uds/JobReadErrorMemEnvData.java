/*
 * Reads the DTC list from the link's database and runs the inherited error memory read. For each
 * DTC entry of the first response, it then runs a second service for that DTC's environment data.
 * It writes the DTC's database details, status and environment data into the job response.
 * executeJobTask drives these steps in order, and resetResult and sendIntermediateResult rotate
 * the shared jobResult, response and responseParameters fields so each unfiltered DTC gets its own
 * result, all but the last sent as intermediate results. Failures set an error on jobResult and
 * end the job.
 */
package com.ixtatia.uds;

import asam.d.MCDDbDiagTroubleCode;
import asam.d.MCDDbDiagTroubleCodes;
import asam.d.MCDDiagComPrimitive;
import asam.d.MCDError;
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
import com.ixtatia.common.EcuParameter;
import com.ixtatia.common.LibraryFactory;
import com.ixtatia.common.Utils;

public class JobReadErrorMemEnvData extends AbstractEcuJobTemplate {

    /**
     * Database DTC list loaded by readDtcsFromDb and searched by short name in copy; it stays null
     * until executeJobTask has loaded it.
     */
    private MCDDbDiagTroubleCodes dtcs = null;
    /**
     * Job API and link of the current run, stored by executeJobTask so the helpers can create
     * values, errors and services without taking them as arguments.
     */
    MCDJobApi mcdJobHandler = null;
    MCDLogicalLink mcdLink = null;
    /**
     * Collection holding the current jobResult; resetResult and sendIntermediateResult each
     * replace it with a new collection.
     */
    private MCDResults intermediateResultArray;

    /**
     * The steps run in a fixed order because each relies on the one before: the DTC list must be
     * loaded before copy looks entries up, and the error memory result must be positive before its
     * entries are read.
     */
    public final void executeJobTask(MCDRequestParameters p,
                                     MCDJobApi apijob,
                                     MCDLogicalLink mcdlink) throws Exception {
        mcdJobHandler = apijob;
        mcdLink = mcdlink;

        // Read DiagTroubleCode from database
        if (!readDtcsFromDb(apijob, mcdlink)) {
            // readDtcsFromDb has already put its error on jobResult, so returning is enough.
            return;
        }

        // Read errormemory via service defined in AbstractEcuJobTemplate
        MCDResult eccResult = executeErrorMemReadServiceUDS();
        // A null result ends the job without a further error being set here.
        if (eccResult == null) {
            return;
        }

        // A result with a relevant error passes that error on as the job's error.
        if (hasRelevantError(eccResult)) {
            jobResult.setError(eccResult.getError());
            return;
        }

        // Response parameter index 3 of the first response holds one structured entry per DTC.
        if (isValidResult(eccResult)) {
            // Only the first response is evaluated
            MCDResponseParameters eccRespParams = eccResult.getResponses().getItemByIndex(0L).getResponseParameters().getItemByIndex(3L).getParameters();
            info("\nNumber of errors: " + eccRespParams.getCount());
            // With three entries, entries 0 and 1 are sent as intermediate results, and entry 2
            // stays in jobResult when the loop breaks.
            for (int p0 = 0; p0 < eccRespParams.getCount(); p0++)
            {
              // Environment data is requested before the filter check below, so even a filtered
              // DTC causes a service call. A failed call ends the whole job; its error goes out
              // on a fresh final result, not on the previous DTC's entry, already sent.
              MCDResult envDataResult = executeErrorMemEnvDataReadService(eccRespParams.getItemByIndex(p0).getParameters().getItemByIndex(0L));
              if (envDataResult == null)
              {
                // The error is read before resetResult, because resetResult replaces jobResult and
                // would drop it.
                MCDError envDataError = jobResult.getError();
                resetResult();
                jobResult.setError(envDataError);
                return;
              }

              // Replaces jobResult, response and responseParameters, so this entry is written into
              // a fresh result. This happens before the filter, so a filtered entry leaves an
              // empty result behind. If that fails, the error result goes out as the final one.
              resetResult();
              if (jobResult.hasError())
              {
                return;
              }

              // The filter applies only for the ECU whose short name is MMPC906, in any case, and
              // matches the entry's first child value read as the string 0x180504.
              if ("MMPC906".equalsIgnoreCase(getEcuShortName(mcdLink)))
              {
                String dtcCode = "";
                try
                {
                  dtcCode = eccRespParams.getItemByIndex(p0).getParameters().getItemByIndex(0L).getValue().getValueAsString();
                } catch (MCDException mcdEx0) {
                  error("Exception occurs at reading value of " + eccRespParams.getItemByIndex(p0).getParameters().getItemByIndex(0L).getShortName() + " with message: " + getMCDError("", mcdEx0));
                }

                // An unreadable value leaves dtcCode empty, so the entry is kept.
                if ("0x180504".equalsIgnoreCase(dtcCode))
                {
                  // substring(2) drops the 0x prefix, so the log shows DTC180504.
                  info("TroubleCode DTC" + dtcCode.substring(2) + " will be filtered out from Tester-View");
                  // continue skips the last-entry check and the intermediate send, so nothing for
                  // this entry goes out; the next entry's resetResult replaces the empty result.
                  continue;
                }
              }

              // Adds a new element under the response's error parameter; copy fills its dtcNumber,
              // dtc, text, level and status children from the entry.
              MCDResponseParameter errorResponseParameter = response.getResponseParameters().getItemByName("error").getParameters().addElement();
              copy(eccRespParams.getItemByIndex(p0).getParameters(), errorResponseParameter);
              // Environment data is copied only for a valid result; otherwise the entry goes out
              // with its DTC fields alone.
              if (isValidResult(envDataResult)) {
                try
                {
                  logResponse(envDataResult.getResponses().getItemByIndex(0L));
                  MCDResponseParameters rsp = envDataResult.getResponses().getItemByIndex(0L).getResponseParameters();
                  try {
                    // Response parameter index 4 holds the records; with none, no environment data
                    // block is added to the element.
                    if (rsp.getItemByIndex(4L).getParameters().getCount() > 0L)
                    {
                      // getDtc returns the value of the first type 20 parameter, or -1.
                      long myDtc = getDtc(rsp);
                      // Child index 5 of the new error element gets an environment data block for
                      // that DTC, which copyEnvData then fills by name.
                      MCDResponseParameter finalEnvDataFreezeFrame = errorResponseParameter.getParameters().getItemByIndex(5L).getParameters().addEnvDataByDTC(myDtc);
                      // The source is the first child of the first record; under isNewWorld, when
                      // that child wraps exactly one parameter, the code uses that inner parameter
                      // instead.
                      MCDResponseParameter responseParameter = rsp.getItemByIndex(4L).getParameters().getItemByIndex(0L).getParameters().getItemByIndex(0L);
                      if (LibraryFactory.instance(responseParameter).isNewWorld() && responseParameter.getParameters().getCount() == 1L) {
                        responseParameter = responseParameter.getParameters().getItemByIndex(0L);
                      }

                      copyEnvData(responseParameter, finalEnvDataFreezeFrame);
                    }
                  } catch (MCDException e1) {
                    // An MCD error while copying environment data is only warned about; the DTC
                    // entry stays in the result.
                    warn("\n" + resolveException(e1));
                  }
                } catch (Exception e) {
                  // Only MCD exceptions are logged here; in either case the loop goes on with the
                  // entry already copied.
                  if (e instanceof MCDException) {
                    error(resolveException((MCDException)e));
                  }
                }

              }

              // On the last entry the loop stops before sending, leaving that entry in jobResult;
              // the int index is compared with the long count.
              if (p0 >= eccRespParams.getCount() - 1L) {
                break;
              }
              // The send must happen before the next iteration's resetResult replaces jobResult.
              sendIntermediateResult();
              logResponse(this.response);
            }
        } else {
            // write job error to error stack
            int eCode = convertBytefieldToInt(eccResult.getResponses().getItemByIndex(0L).getResponseMessage().getBytefield());
            String errorText = "Negative Response: " + eccResult.getServiceShortName();
            jobResult.setError(mcdJobHandler.createError(JOB_ERRORCODE, "", eCode, errorText, 2051));
        }
    }

    /**
     * Fills one target error element from the children of one DTC entry. A type 20 child is
     * resolved to its database DTC for number, display code, text and level. A type 17 child whose
     * short name contains statusofdtc, in any case, has its status copied by Utils.copyStatusByte.
     * Other children are ignored.
     */
    private void copy(MCDResponseParameters eccRespParams, MCDResponseParameter jobRespParam) throws Exception, MCDException {
        for (int p0 = 0; p0 < eccRespParams.getCount(); p0++) {
            MCDResponseParameter eccRespParam = eccRespParams.getItemByIndex(p0);
            if (eccRespParam.getType() == 20) {
                MCDValue value = null;
                MCDValue caption = null;
                MCDValue additionalInfo = null;
                MCDValue level = null;
                value = mcdJobHandler.createValue(11);
                caption = mcdJobHandler.createValue(14);
                additionalInfo = mcdJobHandler.createValue(14);
                level = mcdJobHandler.createValue(11);
                // The target children are looked up by these fixed names, so the element is
                // expected to have children with these names.
                MCDResponseParameter parameterNumber = jobRespParam.getParameters().getItemByName("dtcNumber");
                MCDResponseParameter parameterCaption = jobRespParam.getParameters().getItemByName("dtc");
                MCDResponseParameter parameterAdditionalInfo = jobRespParam.getParameters().getItemByName("text");
                MCDResponseParameter parameterLevel = jobRespParam.getParameters().getItemByName("level");

                try {
                    MCDDbDiagTroubleCode dtcFromDb;
                    // The database DTC name comes from the parameter itself under isNewWorld,
                    // otherwise from the short name of its first child.
                    if (LibraryFactory.instance(eccRespParam).isNewWorld()) {
                        dtcFromDb = dtcs.getItemByName(eccRespParam.getDbDTC().getShortName());
                    } else {
                        dtcFromDb = dtcs.getItemByName(eccRespParam.getParameters().getItemByIndex(0L).getShortName());
                    }

                    logDtc(dtcFromDb);

                    long number = dtcFromDb.getTroubleCode();
                    value.setUint32(number);
                    caption.setValueAsString(dtcFromDb.getDisplayTroubleCode());
                    additionalInfo.setValueAsString(dtcFromDb.getDTCText());
                    long lvl = dtcFromDb.getLevel();
                    level.setUint32(lvl);
                } catch (MCDException ex) {
                    error(resolveException(ex));
                    try {
                        value.setUint32(eccRespParam.getValue().getUint32());
                    } catch (MCDException ex1) {
                        error("Exception occurs at reading value of " + eccRespParam.getShortName() + " with message: " + getMCDError("", ex1));
                        //Set the DTCNumber to 0XFFFF
                        warn("DTCNumber is set to 0xFFFF");
                        // -1L & 0xFFFF keeps the low 16 bits of all ones, giving 0xFFFF, that is
                        // 65535.
                        value.setUint32(-1L & 0xFFFF);
                    }
                    caption.setValueAsString("Text not found");
                    additionalInfo.setValueAsString("Text not found");
                    level.setUint32(255L);
                }

                // Both paths fill all four values first, so a failed lookup still writes every
                // field.
                parameterNumber.setValue(value);
                parameterCaption.setValue(caption);
                parameterAdditionalInfo.setValue(additionalInfo);
                parameterLevel.setValue(level);
            }

            if (eccRespParam.getType() == 17) {
                if ((eccRespParam.getShortName().toLowerCase().indexOf("statusofdtc") != -1)) {
                    // New STATUS_OF_DTC
                    Utils.copyStatusByte(eccRespParam, jobRespParam);
                }
            }
        }
    }

    /**
     * Copies a response parameter tree into the environment data block by matching short names
     * level by level. Structured children recurse into the same-named target child, and leaf
     * values are set when readable.
     */
    private void copyEnvData(MCDResponseParameter eccRespParam, MCDResponseParameter envDataParam) {
        String parentName = "";
        try {
            for (int i = 0; i < eccRespParam.getParameters().getCount(); i++) {
                MCDResponseParameter resultParameter = eccRespParam.getParameters().getItemByIndex(i);
                String parameterName = resultParameter.getShortName();
                // parentName tracks the child being copied so the error message can name it.
                parentName = parameterName;

                if (resultParameter.getParameters().getCount() > 0L) {
                    copyEnvData(resultParameter, envDataParam.getParameters().getItemByName(parameterName));
                } else {
                    MCDValue mcdv = null;
                    // A value of ? marks an unreadable value; a leaf whose value text is itself ?
                    // is also left uncopied.
                    String value = "?";

                    try {
                        mcdv = resultParameter.getValue();
                        value = mcdv.getValueAsString();
                    } catch (MCDException ex) {
                        error("Exception occurs at reading value of " + resultParameter.getShortName() + " with message: " + getMCDError("", ex));
                    }

                    info("copy env data param: " + parameterName + " with value: " + value);

                    if (!"?".equals(value)) {
                        envDataParam.getParameters().getItemByName(parameterName).setValue(mcdv);
                    }
                }
            }
        } catch (MCDException ex) {
            error("Error while copying environment data: " + parentName);
            error(resolveException(ex));
        }
    }

    /**
     * Runs the ECU-specific environment data service for one DTC and returns its result, or
     * returns null after putting an error on jobResult.
     */
    private MCDResult executeErrorMemEnvDataReadService(MCDResponseParameter eccRespParam) throws MCDException {
        MCDDiagComPrimitive dcp = null;
        String service = null;

        try {
            // The service name is chosen from the ECU short name through EcuParameter.
            service = EcuParameter.getErrorMemEnvDataReadService(getEcuShortName(mcdLink));
            dcp = mcdLink.createDiagComPrimitiveByName(service);
            MCDRequestParameters reqParameters = dcp.getRequest().getRequestParameters();

            MCDValue parameterValue = mcdJobHandler.createValue(11);
            // Request parameter 2 takes the DTC value read as unsigned 32 bits, and parameter 3
            // takes the text value Report all Records.
            parameterValue.setUint32(eccRespParam.getValue().getUint32());
            reqParameters.getItemByIndex(2L).setValue(parameterValue);

            MCDValue recordNumberValue = mcdJobHandler.createValue(14);
            recordNumberValue.setValueAsString("Report all Records");

            reqParameters.getItemByIndex(3L).setValue(recordNumberValue);
            info("\nExecuting service " + service);
            logTx(dcp.getRequest());
            MCDResult envDataResult = dcp.executeSync();
            logRx(envDataResult);
            // The primitive is removed before the error check, so it is released on both outcomes.
            mcdLink.removeDiagComPrimitive(dcp);
            if (hasRelevantError(envDataResult)) {
                jobResult.setError(envDataResult.getError());
                return null;
            }
            return envDataResult;
        } catch (MCDException ex) {
            String msg = "Error executing service " + service + " ";
            String errTxt = getMCDError(msg, ex);
            jobResult.setError(mcdJobHandler.createError(JOB_ERRORCODE, "", VENDORCODE_INPUTPARAMETERS, errTxt, 2051));
            // dcp is still null when creating the primitive failed, and then there is nothing to
            // remove.
            if (dcp != null) {
                mcdLink.removeDiagComPrimitive(dcp);
            }

            return null;
        }
    }

    // ===========
    // Subroutines
    // ===========

    // Read DiagTroubleCode objects from database and store it in instance variable dtcs
    private boolean readDtcsFromDb(MCDJobApi apijob, MCDLogicalLink mcdlink) throws MCDException {
        try {
            // get reference to MCDDBLocation
            dtcs = mcdlink.getDbObject().getDbLocation().getDbDTCs(0, 0);

            // An empty list replaces jobResult with a new result carrying the error, while the
            // exception path sets the error on the existing jobResult.
            if (dtcs.getCount() == 0L) {
                String errTxt = "List of DTCs not available!";
                jobResult = apiJobObject.createResult(1794, 57362, errTxt, 57362, errTxt, 2051);
                jobResult.setError(apijob.createError(JOB_ERRORCODE, "", VENDORCODE_DTCSLIST, errTxt, 2051));
                return false;
            } else {
                return true;
            }
        } catch (Exception dbEx) {
            String msg = "Error reading DiagTroubleCodes: ";
            String errTxt = (dbEx instanceof MCDException) ?
                    getMCDError(msg, (MCDException)dbEx) : msg + dbEx.toString();

            jobResult.setError(apijob.createError(JOB_ERRORCODE, "", VENDORCODE_DTCSLIST, errTxt, 2051));
            return false;
        }
    }

    /**
     * Stops at the first type 20 parameter, even if reading its value fails, and returns -1 when
     * there is no such parameter or the read fails.
     */
    private long getDtc(MCDResponseParameters rsp)
            throws MCDException {
        long myDtc = -1L;
        for (int i = 0; i < rsp.getCount(); i++) {
            MCDResponseParameter parameter = rsp.getItemByIndex(i);
            if (parameter.getType() == 20) {
                try {
                    myDtc = parameter.getValue().getUint32();
                    break;
                } catch (MCDException ex) {
                    error("Exception occurs at reading value of " + parameter.getShortName() + " with message: " + getMCDError("", ex));
                    break;
                }

            }
        }
        return myDtc;
    }

    /**
     * Wraps the current jobResult in a new collection and sends it through the job API. A failure
     * accepted by isInterpretationError is only logged; any other failure is rethrown and ends
     * executeJobTask.
     */
    private void sendIntermediateResult() throws MCDException {
        try {
            info("\nSending intermediate result...");
            intermediateResultArray = apiJobObject.createResultCollection();
            intermediateResultArray.addWithContent(jobResult);
            mcdJobHandler.sendIntermediateResults(intermediateResultArray);
        } catch (MCDException e0) {
            error(getMCDError("Error sending intermediate result\n", e0));
            if (!isInterpretationError(e0.getError())) {
                throw e0; }
        }
    }

    /**
     * Builds a fresh result in a new collection and points jobResult, responses, response and
     * responseParameters at it, with one response added for the link's database location. On any
     * exception, jobResult becomes a result carrying an error, which callers detect with hasError.
     */
    private void resetResult() throws Exception {
        try {
            intermediateResultArray = apiJobObject.createResultCollection();
            MCDResult resultX = apiJobObject.createResult(1794, 0, "", 0, "", 2049);
            // jobResult becomes the object returned by addWithContent, so later writes go to the
            // result held in the collection.
            jobResult = intermediateResultArray.addWithContent(resultX);
            responses = jobResult.getResponses();
            response = responses.add(mcdLink.getDbObject().getDbLocation(), true);
            responseParameters = response.getResponseParameters();
        } catch (Exception e0) {
            jobResult = apiJobObject.createResult(1794, 57362, "", 0, "", 2051);
            jobResult.setError(mcdJobHandler.createError(57362, "Response Parameter stehen nicht zur Verf\u00ef\u00bf\u00bdgung", 0, "Response Parameter stehen nicht zur Verf\u00ef\u00bf\u00bdgung", 0));
        }
    }

}
