/*
 * Reads a variant-coding string from the ECU and, when the ECU variant offers ServiceData_Read, a
 * six-byte block as well, writing both into the job's response parameters. executeJobTask drives
 * the sequence: probe for ServiceData_Read, read the codeStringID input, prefill scn and cvn, run
 * the code string read service found under the VW_Variant_Coding functional class, strip its
 * leading id bytes into "codeString", then fill "wsc". Failures are recorded on the inherited
 * jobResult rather than thrown. Several of them end the run early, while the wsc output is written
 * whether or not the service data read worked.
 */
package com.ixtatia.kwp.psm906;

import asam.d.MCDDbDataPrimitive;
import asam.d.MCDDbDataPrimitives;
import asam.d.MCDDbResponseParameter;
import asam.d.MCDDbResponseParameters;
import asam.d.MCDException;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDParameterizationException;
import asam.d.MCDRequestParameter;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponseParameter;
import asam.d.MCDResult;
import asam.d.MCDService;
import asam.d.MCDValue;

import com.ixtatia.common.AbstractEcuJobTemplate;

public class JobReadCodeString extends AbstractEcuJobTemplate {
    
    /**
     * Set when the WSC read fails; reset at the start of every run.
     */
    private boolean wscServiceError = false;
    
    
    /**
     * The order matters: outputs are only touched after a usable codeStringID has been read and
     * scn and cvn have been prefilled, and "wsc" is only written after a code string read that did
     * not return null.
     */
    public final void executeJobTask(MCDRequestParameters request, MCDJobApi api, MCDLogicalLink ll) throws MCDException, Exception {
        
        boolean wscAvailable = false;
        String codeStringID = null;
        MCDResult result = null;
        int value = 0;

        codeStringID = null;
        result = null;
        // The instance keeps this flag between runs, so it is cleared here; the wsc copy further
        // down relies on it reflecting only this run.
        wscServiceError = false;
        
        //Check if service data read service is available in current ECU variant
        wscAvailable = isWscServiceAvailable( api, ll );
        
        // The null passed in is only used as a local variable inside getCodeStringId; a null
        // return means an error is already on jobResult.
        codeStringID = getCodeStringId( request, api , codeStringID );
        
        if(codeStringID == null){
            return;
        }
        
        // A false result means the error is already recorded, so the job stops before talking to
        // the ECU.
        if(!this.createJobResponse(api)){
            return;
        }
        
        // readCodeString records its own error and returns null, in which case neither codeString
        // nor wsc is written and the response is not logged.
        result = this.readCodeString( api, ll, codeStringID );
        
        if(result == null){
            return;
        }else{
            // setCodeStringOutputParam records its errors instead of throwing, so the wsc step
            // still runs after a failed output write.
            this.setCodeStringOutputParam( api, ll, codeStringID, result );
        }
        
        //Execute WSC-service in case that service is available
        if(wscAvailable){
            info( "wsc available" );
            try{
                // A fresh primitive is created for the real request; the finally block removes it
                // even when executeSync throws.
                MCDService wscService = (MCDService) ll.createDiagComPrimitiveByName("ServiceData_Read");
                try {
                    logTx(wscService.getRequest());
                    result = wscService.executeSync();
                    logRx(result);
                } finally {
                    ll.removeDiagComPrimitive(wscService);
                }
                
                // Unlike the code string read, interpretation errors are not excluded here, and
                // returning skips both the wsc output and logResponse.
                if(this.hasRelevantError(result)){
                    jobResult.setError(result.getError());
                    wscServiceError = true;
                    return;
                }else if(!this.isValidResult(result)){
                    wscServiceError = true;
                    value = convertBytefieldToInt(result.getResponses().getItemByIndex(0).getResponseMessage().getBytefield());
                    String mcdError = "Negative Response: " + result.getServiceShortName();
                    jobResult.setError(api.createError(JOB_ERRORCODE, "", value, mcdError, 2051));
                }
            }catch(MCDException e){
                wscServiceError = true;
                String mcdError = getMCDError("Fehler beim Ausführen des ServiceData_Read: ", e);
                jobResult.setError(api.createError(JOB_ERRORCODE, "", VENDORCODE_SERVICE, mcdError,
                        2051));
            }
            info( "wsc successfully done" );
        }

        //At this place it doesn't matter whether WSC called successfully or not
        try{
            // The array starts as six zero bytes and keeps them when the service is missing or
            // failed. result now holds the ServiceData_Read result from the block above.
            byte[] WSC = new byte[6];
            
            if(!wscServiceError && wscAvailable){
                // Only the first six bytes of "Speicher" are copied; a shorter byte field makes
                // arraycopy throw IndexOutOfBoundsException, which the generic catch below turns
                // into an output-parameter error.
                System.arraycopy(result.getResponses().getItemByIndex(0).getResponseParameters().getItemByName("Speicher").getValue().getBytefield(), 0, WSC, 0, 6);
            }
            MCDResponseParameter wsc = responseParameters.getItemByName("wsc");
            // The same value type code is used for the codeString output.
            MCDValue value_1 = api.createValue(3);
            value_1.setBytefield(WSC);
            wsc.setValue(value_1);
        }catch(MCDException e){
            String mcdError = getMCDError("Fehler beim Zugriff auf die Outputparameter des WSC: ", e);
            jobResult.setError(api.createError(JOB_ERRORCODE, "", VENDORCODE_OUTPUTPARAMETERS, mcdError,
                    2051));
        }catch(java.lang.Exception e){
            String mcdError = "Fehler beim Zugriff auf die Outputparameter des WSC: " + e.toString();
            jobResult.setError(api.createError(JOB_ERRORCODE, "", VENDORCODE_OUTPUTPARAMETERS, mcdError,
                    2051));
        }
        
        // Reached on every path except the early returns above.
        logResponse(response);
    }

    /**
     * Fill job response codestring parameter
     * 
     * @param api
     * @param ll
     * @param codeStringID
     * @param result
     * @throws MCDException
     */
    private void setCodeStringOutputParam( MCDJobApi api, MCDLogicalLink ll, String codeStringID, MCDResult result )
            throws MCDException{

        int definedLengthBytes = 0;
        byte[] b = null;
        b = null;
        
        try {
            // The service is looked up again only to reach its database response layout; the
            // primitive is removed right after, before any bytes are read.
            String serviceShortName = getCodeStringReadService( ll, codeStringID );
            MCDService serviceCodeString = (MCDService) ll
                    .createDiagComPrimitiveByName( serviceShortName );
            MCDDbResponseParameters mcddbresponseparameters = (serviceCodeString
                    .getDbObject().getDbResponses().getItemByIndex( 0 ))
                    .getDbResponseParameters();
            ll.removeDiagComPrimitive( serviceCodeString );
            b = result.getResponses().getItemByIndex( 0 ).getResponseMessage()
                    .getBytefield();
            //Count the leading id bytes of the response, which are not part of the codestring
            for( int i = 0; i < 3; i++ ){
                MCDDbResponseParameter mcddbresponseparameter = mcddbresponseparameters
                        .getItemByIndex( i );
                String semantic = mcddbresponseparameter.getSemantic();
                if( semantic.equals( "SERVICE-ID" ) || semantic.equals( "LOCAL-ID" )
                        || semantic.equals( "ID" )
                        || semantic.equals( "SUBFUNCTION" )
                        || semantic.equals( "SERVICEIDRQ" ) ){
                    definedLengthBytes += (int) mcddbresponseparameter
                            .getByteLength();
                }
            }
            // If the id bytes outnumber the response bytes the array size is negative, and the
            // resulting exception is caught by the generic handler below.
            byte[] byteCS = new byte[b.length - definedLengthBytes];
            for( int i = definedLengthBytes; i < b.length; i++ ){
                byteCS[i - definedLengthBytes] = b[i];
            }
            MCDResponseParameter codeString = responseParameters
                    .getItemByName( "codeString" );
            MCDValue value = api.createValue( 3 );
            value.setBytefield( byteCS );
            codeString.setValue( value );
        } catch(MCDException e){
            String mcdError = getMCDError(
                    "Fehler beim Zugriff auf die Outputparameter des CS: ", e);
            jobResult.setError( api.createError( JOB_ERRORCODE, "",
                    VENDORCODE_OUTPUTPARAMETERS, mcdError,
                    2051 ) );
        } catch(java.lang.Exception e){
            String mcdError = "Fehler beim Zugriff auf die Outputparameter des CS: "
                    + e.toString();
            jobResult.setError( api.createError( JOB_ERRORCODE, "",
                    VENDORCODE_OUTPUTPARAMETERS, mcdError,
                    2051 ) );
        }
    }

    private MCDResult readCodeString(MCDJobApi api, MCDLogicalLink ll, String codeStringID)
            throws MCDException {
        
        MCDResult result = null;
        result = null;
        
        try {
        
            // The lookup throws when no matching primitive exists; that exception is handled by
            // the catch blocks below.
            String serviceShortName = getCodeStringReadService(ll, codeStringID);
            MCDService serviceCodeString = (MCDService) ll.createDiagComPrimitiveByName(serviceShortName);
            
            try {
                info("Executing codeString read service = " + serviceCodeString.getDbObject().getShortName());
                logTx(serviceCodeString.getRequest());
                result = serviceCodeString.executeSync();
                logRx(result);
            } finally {
                ll.removeDiagComPrimitive(serviceCodeString);
            }
        
            // Interpretation errors are tolerated: such a result still goes through the validity
            // check and can reach the codeString output.
            if(this.hasRelevantError(result) && !this.isInterpretationError(result.getError())){
                jobResult.setError(result.getError());
                return null;
            }
        
            // For a negative response, the response message bytes are converted to an int and used
            // as the error's vendor code.
            if(!this.isValidResult(result)){
                int value = convertBytefieldToInt(result.getResponses().getItemByIndex(0).getResponseMessage().getBytefield());
                String mcdError = "Negative Response: " + result.getServiceShortName();
                jobResult.setError(api.createError(JOB_ERRORCODE, "", value, mcdError, 2051));
                return null;
            }
        
            return result;
        }
        catch(MCDParameterizationException e){
            result = null;
            String mcdError = getMCDError("Service not available in current ECU variant! ", e);
            jobResult.setError(api.createError(JOB_ERRORCODE, "", VENDORCODE_READDB, mcdError,
                    2051));
            return null;
        }
        catch(MCDException e){
            result = null;
            String mcdError = getMCDError("Fehler beim Ausfuehren des " + codeStringID + "_Read: ", e);
            jobResult.setError(api.createError(JOB_ERRORCODE, "", VENDORCODE_SERVICE, mcdError,
                    2051));
            return null;
        }
        catch(java.lang.Exception e){
            result = null;
            String mcdError = "Fehler beim Ausfuehren des Services" + e.toString();
            jobResult.setError(api.createError(JOB_ERRORCODE, "", VENDORCODE_SERVICE, mcdError,
                    2051));
            return null;
        }
    }

    /**
     * Retrieve codeStringID job input parameter from job arguments
     * 
     * @param request
     * @param api
     * @return
     * @throws MCDException
     */
    private String getCodeStringId( MCDRequestParameters request, MCDJobApi api , String codeStringID)
            throws MCDException{
        
        try {
        
            // A missing parameter or an unreadable value lands in the catch blocks, so every
            // failure path returns null after setting an error.
            MCDRequestParameter LL_ID = request.getItemByName("codeStringID");
            codeStringID = (String) getValue(LL_ID.getValue());
            // An empty string is treated the same as an unset parameter.
            if((codeStringID == null) || codeStringID.equals("")){
                jobResult.setError(api.createError(JOB_ERRORCODE, "Parametrization problem",
                        VENDORCODE_INPUTPARAMETERS, "Inputparameter codeStringID not set", 2051));
                return null;
            }
            
        }catch(MCDException e){
            String mcdError = getMCDError("Error reading input parameter: ", e);
            jobResult.setError(api.createError(JOB_ERRORCODE, "", VENDORCODE_INPUTPARAMETERS, mcdError,
                    2051));
            return null;
        }catch(Exception e){
            String mcdError = "Error reading input parameter: " + e.toString();
            jobResult.setError(api.createError(JOB_ERRORCODE, "", VENDORCODE_INPUTPARAMETERS, mcdError,
                    2051));
            return null;
        }
        return codeStringID;
    }

    /**
     * Check availability of WSC service (service data read)
     * @param api
     * @param ll
     * @return
     * @throws MCDException
     */
    private boolean isWscServiceAvailable(MCDJobApi api, MCDLogicalLink ll)
            throws MCDException{
        
        try{
            // Availability is decided solely by whether creating the primitive throws; the probe
            // is removed again at once.
            ll.removeDiagComPrimitive(ll.createDiagComPrimitiveByName("ServiceData_Read"));
            info( "WSC-Service is available" );
            return true;
        }catch(MCDException e){
            info( "WSC-Service is not available" );
        }
        
        return false;
    }

    
    /**
     * Determine the short name of the codestring read service
     * 
     * @param ll
     * @param codeStringID
     * @return
     * @throws MCDException
     */
    private String getCodeStringReadService(MCDLogicalLink ll, String codeStringID)
            throws MCDException{
        
        // This lookup sits outside the try, so a missing VW_Variant_Coding class propagates to the
        // caller's handlers.
        MCDDbDataPrimitives dataPrimitives = ll.getDbObject().getDbLocation().getDbFunctionalClasses()
                .getItemByName("VW_Variant_Coding").getDbDataPrimitives();
        MCDDbDataPrimitive cs = null;
        
        try{
            // Names map as "X" to "X_Read" and "X_Dump" to "X_Read_Dump"; everything from the
            // first "_Dump" is dropped, so "A_Dump_B" also becomes "A_Read_Dump".
            if(codeStringID.indexOf("_Dump") == -1){
                cs = dataPrimitives.getItemByName(codeStringID + "_Read");
            }else{
                cs = dataPrimitives.getItemByName(codeStringID.substring(0, codeStringID.indexOf("_Dump")) + "_Read_Dump");
            }
            
        }catch(MCDException e){
            // Fallback: the first primitive in index order whose short name contains both
            // codeStringID and "_Read", so "Coding" can match "Coding_Read_Dump" if it comes
            // first.
            for(int i = 0; i < dataPrimitives.getCount(); i++){
                cs = dataPrimitives.getItemByIndex(i);
                if((cs.getShortName().indexOf(codeStringID) != -1)
                        && (cs.getShortName().indexOf("_Read") != -1))
                    break;
                // Reset so that cs is null when the loop ends without a match.
                cs = null;
            }
            if(cs == null){
                // The original lookup exception is rethrown, not a new one, when nothing matches.
                throw e;
            }
        }
        
        return cs.getShortName();
    }
    
    
    /**
     * 
     * @param api
     * @return
     * @throws MCDException
     */
    private boolean createJobResponse(MCDJobApi api) throws MCDException{
        
        MCDResponseParameter scn = null;
        MCDResponseParameter cvn  = null;
        MCDValue value = null;
        
        scn = null;
        cvn = null;
        value = null;
        
        try{
            scn = responseParameters.getItemByName("scn");
            cvn = responseParameters.getItemByName("cvn");
            // One value is shared by both parameters, each receiving the text "<not supported>".
            value = api.createValue(14);
            
            value.setValueAsString("<not supported>");
            scn.setValue(value);
            cvn.setValue(value);
        }
        catch(MCDException e){
            String mcdError = getMCDError("Error creating job response: ", e);
            jobResult.setError(api.createError(JOB_ERRORCODE, "", VENDORCODE_OUTPUTPARAMETERS, mcdError,
                    2051));
            // false tells executeJobTask to stop before the code string read.
            return false;
        }
        
        return true;
    }
}
