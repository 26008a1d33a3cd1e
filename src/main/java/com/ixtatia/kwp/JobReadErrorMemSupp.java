/*
 * Reads every supported fault memory entry of the ECU and adds one line per DTC to the first
 * parameter of the job's response. executeJobTask loads the database DTC list into dtcs, runs the
 * service, and calls copy for each entry in the second response parameter. copy resolves each code
 * against dtcs for its display code, text and level, and adds the line to the output parameter. A
 * failure in one entry is stored in jobResult but the loop continues, so a later failure replaces
 * an earlier one.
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
import asam.d.MCDValue;

import com.ixtatia.common.AbstractEcuJobTemplate;
import com.ixtatia.common.LibraryFactory;
import com.ixtatia.common.Utils;

public class JobReadErrorMemSupp extends AbstractEcuJobTemplate {

    /**
     * Filled by readDtcsFromDb and read by copy; it must be loaded before copy runs.
     */
    private MCDDbDiagTroubleCodes dtcs = null;

    /**
     * Used by copy to create values and by executeJobTask to create errors.
     */
    MCDJobApi internalJobApi = null;
    private MCDLogicalLink mcdLink;


    /**
     * Liest alle unterstuetzten Fehlerspeichereintraege aus und schreibt sie in das Ergebnis.
     *
     * @param parameters     :
     * @param internalJobApi : Interface fuer Kommunikation mit dem ECU
     * @param mcdLink        :
     */
    public final void executeJobTask(MCDRequestParameters parameters,
            MCDJobApi internalJobApi, MCDLogicalLink mcdLink)
            throws MCDException, Exception {
        MCDDiagComPrimitive primitive = null;
        // Cleared so a list from an earlier run is not used if loading fails.
        dtcs=null;
        this.internalJobApi=internalJobApi;
        this.mcdLink=mcdLink;
        if(!readDtcsFromDb(internalJobApi, mcdLink)){
            return;
        }

        try {
            primitive = mcdLink.createDiagComPrimitiveByName(
                "Fault_Memory_Read_2ByteHex_All_Supported");
            info("Executing service Fault_Memory_Read_2ByteHex_All_Supported");
            logTx(primitive.getRequest());
            MCDResult serviceResult = primitive.executeSync();
            mcdLink.removeDiagComPrimitive(primitive);
            // Set to null after removal so the catch block does not remove it a second time.
            primitive = null;
            logRx(serviceResult);
            info("");


            // A relevant error in the service result becomes the job's error, and nothing is
            // copied.
            if(hasRelevantError(serviceResult)){
                jobResult.setError(serviceResult.getError());
                return;
            }
            
                if (isValidResult(serviceResult)) {
                // Erstes Response-Parameter
                MCDResponseParameter outputParam = this.responseParameters.getItemByIndex(0);
                // Result for Service Fault_Memory_Read_2ByteHex_All_Supported
                MCDResponseParameters dtcFaultListParam = serviceResult.
                    getResponses().getItemByIndex(0).
                    getResponseParameters().getItemByIndex(1).getParameters();
            
                info(dtcFaultListParam.getCount() + " DTCs found\n");
            
                for (int i = 0; i < dtcFaultListParam.getCount(); i++) {
                    MCDResponseParameter dtcFaultList = dtcFaultListParam.getItemByIndex(i);
            
                    try {
                        // A failure is stored, but the loop goes on to the next entry.
                        copy(dtcFaultList, outputParam);
                    } catch (MCDException e1) {
                        String errMsg =
                            getMCDError("Fehler beim Kopieren der Outputparameter der ", e1);
                        jobResult.setError(internalJobApi.createError(
                            JOB_ERRORCODE, "",
                            VENDORCODE_OUTPUTPARAMETERSCOPY, errMsg,
                            2051));
                    } catch (Exception e1) {
                        String errMsg = "Fehler beim Kopieren der Outputparameter " + e1.toString();
                        jobResult.setError(internalJobApi.createError(
                            JOB_ERRORCODE, "",
                            VENDORCODE_OUTPUTPARAMETERSCOPY, errMsg,
                            2051));
                    }
                }
                } else {
                    // On an invalid result, the bytes of the response message, converted to an
                    // int, become the error's vendor code.
                    int negResponseCode = convertBytefieldToInt(serviceResult.getResponses().getItemByIndex(0).getResponseMessage().
                                                          getBytefield());
                    String errMsg = "Negative Response: " + serviceResult.getServiceShortName();
                    jobResult.setError(internalJobApi.createError(
                        JOB_ERRORCODE, "",
                        negResponseCode, errMsg, 2051));
                }
            //end else
        
            
        } catch (MCDException e) {
            // Non-null only when the exception came before the primitive was removed.
            if (primitive != null) mcdLink.removeDiagComPrimitive(primitive);
            String errMsg = getMCDError("Fehler beim Ausführen des Services " , e);
            jobResult.setError(internalJobApi.createError(
                JOB_ERRORCODE, "",
                VENDORCODE_SERVICE, errMsg, 2051));

        }

    }
    /**
     * Diese Methode liest alle Dtcs diagstack aus.
     */
    private boolean readDtcsFromDb(MCDJobApi jobAPICom,
                                   MCDLogicalLink mcdLink) throws MCDException {
        // Loads the DTC list from the link's database location into dtcs; false means jobResult
        // already holds the error.
        try {
        dtcs = mcdLink.getDbObject().getDbLocation().
                   getDbDTCs(0,
                             0);

            // An empty list is an error, because copy could not resolve any code.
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
        } catch (Exception e){
            String errMsg = "Error reading DiagTroubleCodes: ";
            if(e instanceof MCDException){
                errMsg = getMCDError(errMsg,(MCDException)e);
            }
            else{
                errMsg = errMsg+e.toString();
            }
                jobResult.setError(jobAPICom.createError(
                JOB_ERRORCODE,
                "", VENDORCODE_DTCSLIST,
                errMsg, 2051));

            return false;


        }
        return true;
    }
    /*
     * Ermittelt aus der lokalen DiagTroubleCode-Liste die Symptomtexte und schreibt diese in die
     * zurückzugebende Liste.
     * Falls kein Text gefunden wurde, werden die entsprechenden Felder eines Responsparameters
     * entsprechend gefuellt.
     */
    private void copy(MCDResponseParameter source, MCDResponseParameter targetError) throws
        Exception, MCDException {
        // Holds the line added most recently, so that a later child of type code 17 writes its
        // status byte into it.
        MCDResponseParameter first = null;

        if (source.getParameters().getCount() > 0) {
            for (int i = 0; i < source.getParameters().getCount(); i++) {
                MCDResponseParameter ecuPar = source.getParameters().getItemByIndex(i);
                // Each child of type code 20 adds its own line, so one entry can give several
                // lines.
                if (ecuPar.getType() == 20) {
                MCDValue dtcNumberValue = this.internalJobApi.createValue(11);
                MCDValue dtcValue = this.internalJobApi.createValue(14);
                MCDValue textValue = this.internalJobApi.createValue(14);
                MCDValue levelValue = this.internalJobApi.createValue(11);
                
                MCDDbDiagTroubleCode dtc = null;
                    try { // fuer dtc Code
                        // LibraryFactory decides whether to name the database entry through
                        // getDbDTC or through the child's first parameter.
                        if(LibraryFactory.instance(ecuPar).isNewWorld()){
                            dtc = dtcs.getItemByName(ecuPar.getDbDTC().getShortName());
                        }
                        else{
                            dtc = dtcs.getItemByName(ecuPar.getParameters().getItemByIndex(0).getShortName());
                        }
                        // For the ECU short name "EZS_LT3", trouble code 0x9017 ends copy for this
                        // whole entry, so neither that code nor any later child of the entry is
                        // added.
                        if( 
                        	getEcuShortName(this.mcdLink).equalsIgnoreCase("EZS_LT3") &&
                        	dtc.getTroubleCode() == 0x9017
                        ) {
                        	return;
                        }
                        logDtc(dtc);
                    } catch (MCDException e) {
                        // Fallback line: the raw value, or 0xFFFF if it cannot be read, with "Text
                        // not found" and level 0xff. continue then moves on to the next child.
                        first = targetError.getParameters().addElement();
                        try{
                            dtcNumberValue.setUint32(ecuPar.getValue().getUint32());
                        }
                        catch(MCDException e1){
                            error("Exception occurs at reading value of " +
                                  ecuPar.getShortName() + " with message: "+getMCDError("",e1));
                            warn("DTCNumber is set to 0xFFFF");
                            dtcNumberValue.setUint32(0xFFFF);
                        }
                        first.getParameters().getItemByName("dtcNumber").setValue(dtcNumberValue);
                        dtcValue.setValueAsString("Text not found");
                        first.getParameters().getItemByName("dtc").setValue(dtcValue);
                        textValue.setValueAsString("Text not found");
                        first.getParameters().getItemByName("text").setValue(textValue);
                        levelValue.setUint32(0xff);
                        first.getParameters().getItemByName("level").setValue(levelValue);
                        continue;
                    }
                    // The line is added only after the lookup succeeded, so a failed lookup adds
                    // no second line.
                    first = targetError.getParameters().addElement();
                    dtcNumberValue.setUint32(dtc.getTroubleCode());
                    first.getParameters().getItemByName("dtcNumber").setValue(dtcNumberValue);
                    dtcValue.setValueAsString(dtc.getDisplayTroubleCode());
                    first.getParameters().getItemByName("dtc").setValue(dtcValue);
                    textValue.setValueAsString(dtc.getDTCText());
                    first.getParameters().getItemByName("text").setValue(textValue);
                    levelValue.setUint32(dtc.getLevel());
                    first.getParameters().getItemByName("level").setValue(levelValue);
            } else if (ecuPar.getType() == 17) {
                // Writes the status into the line added by the nearest earlier child of type code
                // 20.
                Utils.copyStatusByte(ecuPar, first);
                }
            }
    } else { info("no params"); }
    }
}
