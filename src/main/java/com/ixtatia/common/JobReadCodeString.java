/*
 * Reads a coding string from the ECU for a requested codeStringID and fills the job's codeString,
 * scn, cvn and wsc response parameters. executeJobTask first probes whether ServiceData_Read can
 * be created, then validates the input id and sets scn and cvn to "<not supported>". Next it runs
 * the matching _Read service from VW_Variant_Coding and strips the identifier bytes from its
 * response. If the probe succeeded, it then runs ServiceData_Read and copies six bytes of its
 * Speicher parameter into wsc; when the probe failed, or the read gave a negative response or an
 * MCDException, wsc is six zero bytes instead. Errors are recorded on jobResult rather than
 * thrown, and each early return skips the remaining steps, including logResponse.
 */
package com.ixtatia.common;

import asam.d.MCDDbDataPrimitive;
import asam.d.MCDDbDataPrimitives;
import asam.d.MCDDbFunctionalClass;
import asam.d.MCDDbResponseParameter;
import asam.d.MCDDbResponseParameters;
import asam.d.MCDException;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDParameterizationException;
import asam.d.MCDRequestParameter;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponse;
import asam.d.MCDResponseParameter;
import asam.d.MCDResponseParameters;
import asam.d.MCDResponses;
import asam.d.MCDResult;
import asam.d.MCDService;
import asam.d.MCDValue;

public class JobReadCodeString extends AbstractEcuJobTemplate{

    /**
     * set when reading the WSC failed
     */
    private boolean wscServiceError = false;
    
    /**
     * The executeJobTask method implements the ECU-Job functionality 
     * with the following steps:
     * <ol>
     *   <li>Reading and checking the input parameters</li> 
     *   <li>Setting the SW versions (scn and cvn) to not supported</li> 
     *   <li>Reading the CodeString</li>
     *   <li>Creating the ECU-Job output parameters</li>
     *   <li>Read the WSC</li>
     * </ol>
     * 
     * @param requestParameters contains the input parameters of the ECU-Job.
     * @param mcdJobHandler to handle various automation tasks.
     * @param mcdLogicalLink offers access services like sending and receiving data.
     * 
     * @throws MCDException 
     *    In case of communication problems or device errors 
     *    a MCDException is thrown.
     * @throws Exception in case of unforeseen device errors. 
     */
    public final void executeJobTask(MCDRequestParameters requestParameters,
                                     MCDJobApi           mcdJobHandler,
                                     MCDLogicalLink      mcdLogicalLink)
                                                       throws MCDException,
                                                              Exception {
        MCDResult    mcdResult = null;
    String       codeStringId = null;
    boolean      wscServiceAvailable;
    
        // reset on every run, as the field outlives a single call
        wscServiceError = false;
        // The probe runs before input validation, so it also happens when codeStringID turns out
        // to be missing.
        wscServiceAvailable = isWscServiceAvailable(mcdJobHandler, mcdLogicalLink);

    // codeStringId is passed in as null and then replaced by the return value; inside
    // getCodeStringId the argument only serves as a local variable.
    codeStringId = getCodeStringId(requestParameters,
                       mcdJobHandler,
                       codeStringId);
    if (null == codeStringId) {
      return;
    }
    
    // scn and cvn are filled before the code string is read, so they stay set even if the read
    // fails afterwards.
    if (false == createJobResponse(mcdJobHandler)) {
      return;
    }
    
    // A null result means an error has already been stored on jobResult.
    mcdResult = readCodeString(mcdJobHandler, mcdLogicalLink, codeStringId);
    if (null == mcdResult) {
       return;
    }
    
    // The code string is written before the WSC read, so a later WSC failure only sets an error
    // and leaves codeString in place.
    setCodeStringOutputParam(mcdJobHandler,
                 mcdLogicalLink,
                 codeStringId,
                 mcdResult);

    // When the probe failed, this block is skipped, and the response step below writes zeros
    // without reading mcdResult.
    if(wscServiceAvailable) {
          info("wsc available");
          /*
           * Read WSC
           */
          MCDService        mcdService = null;
          try {
            // mcdResult is reused here. After a successful execution it holds the ServiceData_Read
            // result that the response step reads.
            mcdService = (MCDService)mcdLogicalLink.createDiagComPrimitiveByName("ServiceData_Read");

            logTx(mcdService.getRequest());
            mcdResult = mcdService.executeSync();
            logRx(mcdResult);
            mcdLogicalLink.removeDiagComPrimitive(mcdService);

             // A relevant error returns at once, so wsc is not written and logResponse is skipped.
             if(hasRelevantError(mcdResult)) {
                 jobResult.setError(mcdResult.getError());
                 wscServiceError = true;
                 return;
           }
            // A negative response sets wscServiceError, which makes the step below write zeros.
            // The error code is built from the raw response message bytes.
            if (!isValidResult(mcdResult)) {
              this.wscServiceError = true;
              int errorCode = convertBytefieldToInt(mcdResult.getResponses().getItemByIndex(0).getResponseMessage().getBytefield());
              String errorText = "Negative Response: " + mcdResult.getServiceShortName();
              jobResult.setError(mcdJobHandler.createError(JOB_ERRORCODE,
                                                                "",
                                                                errorCode,
                                                                errorText,
                                                                2051));
            }

           } catch(MCDException e) {
          if (mcdService != null) mcdLogicalLink.removeDiagComPrimitive(mcdService);
          // Setting the flag stops the response step from reading mcdResult, which may still hold
          // the code string result if executeSync threw.
          wscServiceError = true;
          String errorText = getMCDError("Fehler beim Ausführen des ServiceData_Read: ", e);
          jobResult.setError(mcdJobHandler.createError(JOB_ERRORCODE,
                    "",
                    VENDORCODE_SERVICE,
                    errorText,
                    2051));
        }
       info("wsc successfully done");
 }

        /*
         * Fill the response parameter
         */
        try {
      // The array starts as six zero bytes and stays zero unless a WSC was read without error.
      byte responseValue[] = new byte[6];
      
      if (!wscServiceError && wscServiceAvailable) {
        MCDResponses mcdResponses = mcdResult.getResponses();
        MCDResponse  mcdResponse  = mcdResponses.getItemByIndex(0);
        MCDResponseParameters mcdParameters = mcdResponse.getResponseParameters();
        MCDResponseParameter  mcdParameter = mcdParameters.getItemByName("Speicher");
        byte wscValue[] = mcdParameter.getValue().getBytefield();
        // Exactly the first six bytes are copied. A Speicher value shorter than six bytes throws
        // an index exception, which the generic handler below reports as an output-parameter
        // error.
        System.arraycopy(wscValue, 0, responseValue, 0, 6);
      }

          MCDResponseParameter  mcdResponseParameter = responseParameters.getItemByName("wsc");
          MCDValue mcdValue = mcdJobHandler.createValue(3);
          mcdValue.setBytefield(responseValue);
          mcdResponseParameter.setValue(mcdValue);
    } 
    catch (MCDException e)
    {
      String errorText = getMCDError("Fehler beim Zugriff auf die Outputparameter des WSC: ", e);
      jobResult.setError(mcdJobHandler.createError(JOB_ERRORCODE,
                                "",
                                VENDORCODE_OUTPUTPARAMETERS,
                                errorText,
                                2051));
        } 
        catch (Exception e) 
    {
            String errorText;
            errorText = "Fehler beim Zugriff auf die Outputparameter des WSC: " + e.toString();
      jobResult.setError(mcdJobHandler.createError(JOB_ERRORCODE,
                                "",
                                VENDORCODE_OUTPUTPARAMETERS,
                                errorText,
                                2051));
        }
    
        // This is reached only when no early return happened. Errors set during the WSC or output
        // steps still end here with the response logged.
        logResponse(response);
  }
   
    /**
     * Derives the code string by dropping the leading identifier bytes from the raw response
     * message. It creates the read service only to read its database response layout and removes
     * it again. It then sums the byte lengths of those among the first three response parameters
     * whose semantic is SERVICE-ID, LOCAL-ID, ID, SUBFUNCTION or SERVICEIDRQ. Errors are recorded
     * on jobResult instead of propagating.
     */
    private void setCodeStringOutputParam(MCDJobApi   api,
                                          MCDLogicalLink link,
                                          String id,
                                          MCDResult result)
                                    throws MCDException {
     try {
        MCDService           mcdService;
        MCDDbResponseParameters dbResponseParametes;
        byte                 csData[];
    byte                 bytefield[];
    MCDDbResponseParameter dbResponseParameter=null;

        /*
         * read the responseparameters to get the length of the service-identifier
        */
        mcdService = (MCDService)link.createDiagComPrimitiveByName(getCodeStringReadService(link,
                                       id));
        dbResponseParametes = mcdService.getDbObject().getDbResponses().getItemByIndex(0).getDbResponseParameters();
        link.removeDiagComPrimitive(mcdService);

        // These are the raw response bytes, including the identifier prefix; decoded response
        // parameters are not used.
        bytefield = result.getResponses().getItemByIndex(0).getResponseMessage().getBytefield();

        /*
         * get identifier length
         */
        int identLen = 0;
        // Only indexes 0 to 2 are examined, so identifier parameters further along are not
        // counted. For example, a one-byte SERVICE-ID plus a two-byte ID give identLen 3.
        for(int i=0; i<3; i++) {
           dbResponseParameter = dbResponseParametes.getItemByIndex(i);
           String semantic =dbResponseParameter.getSemantic();
           if((true==semantic.equals("SERVICE-ID")) ||
             (true==semantic.equals("LOCAL-ID"))   ||
             (true==semantic.equals("ID"))         ||
             (true==semantic.equals("SUBFUNCTION"))        ||
             (true==semantic.equals("SERVICEIDRQ"))) {
               identLen = identLen + (int)dbResponseParameter.getByteLength();
           }  //if semantic
        } //for
        // With identLen 3, a 10-byte message yields a 7-byte codeString. If identLen exceeds the
        // message length, the size is negative and the generic handler catches the resulting
        // exception.
        csData = new byte[bytefield.length-identLen];
        for (int i = identLen; i < bytefield.length; i++) {
            csData[i-identLen] = bytefield[i];
        } //for

        /*
         * Fill the response parameter
         */
        MCDResponseParameter  mcdResponseParameter = responseParameters.getItemByName("codeString");
        MCDValue mcdValue = api.createValue(3);
        mcdValue.setBytefield(csData);
        mcdResponseParameter.setValue(mcdValue);

        }
        catch (MCDException e)
    {
          String errorText = getMCDError("Fehler beim Zugriff auf die Outputparameter des CS: ", e);
          jobResult.setError(api.createError(JOB_ERRORCODE,
                        "",
                        VENDORCODE_OUTPUTPARAMETERS,
                        errorText,
                        2051));
        } 
    catch (Exception e) 
    {
      String errorText;
            errorText = "Fehler beim Zugriff auf die Outputparameter des CS: " + e.toString();
      jobResult.setError(api.createError(JOB_ERRORCODE,
                    "",
                    VENDORCODE_OUTPUTPARAMETERS,
                    errorText,
              2051));
        }
    }   
  
  
    /**
   * Read the CodeString.
     * @param  api  gives access to the MCD-call-back interface.
     * @param  link gives access to the MCD database and diagnostic services.
   * @param  id the CodeString id parsed from the input parameters.
   * 
   * @return If the communication is successful an MCDResult will be returned,
     *         otherwise null.
   */
  private MCDResult readCodeString(MCDJobApi   api,
                                   MCDLogicalLink link,
                                   String id)
                            throws MCDException {
    MCDResult         result = null;
    MCDService        mcdService = null;
    try {
        mcdService = (MCDService)link.createDiagComPrimitiveByName(getCodeStringReadService(link,
                                       id));
        
        info("Executing codeString read service = " + mcdService.getDbObject().getShortName());
        logTx(mcdService.getRequest());
        result = mcdService.executeSync();
        logRx(result);
        link.removeDiagComPrimitive(mcdService);
        // Interpretation errors do not stop the read, and the result is still returned.
        // setCodeStringOutputParam uses the raw message bytes, not decoded parameters.
        if (hasRelevantError(result) && (!isInterpretationError(result.getError()))) {
          jobResult.setError(result.getError());
          return null;
        }

        // A result that fails isValidResult is reported as a negative response, with its error
        // code taken from the response message bytes.
        if (!isValidResult(result)) {
          int errCode = convertBytefieldToInt(result.getResponses().getItemByIndex(0).getResponseMessage().getBytefield());
          String errorText = "Negative Response: " + result.getServiceShortName();
          jobResult.setError(api.createError(JOB_ERRORCODE,
              "",
              errCode,
              errorText,
              2051));
          return null;
        }
    } 
    catch (MCDParameterizationException e)
    {
      // This is reported with VENDORCODE_READDB, separately from the other MCDException cases,
      // which use VENDORCODE_SERVICE.
      String errorText = getMCDError("Service not available in current ECU variant! ", e);
      jobResult.setError(api.createError(JOB_ERRORCODE,
                    "",
                    VENDORCODE_READDB,
                    errorText,
                    2051));
      return(null);
    }
    catch (MCDException e) 
    {
      // removed above once the service has returned a result
      if (result == null && mcdService != null) link.removeDiagComPrimitive(mcdService);
      String errorText;
      // The text uses the id with a _Read suffix, which can differ from the service name picked by
      // the fallback search in getCodeStringReadService.
      errorText = getMCDError("Fehler beim Ausfuehren des " + id + "_Read: ", e);
      jobResult.setError(api.createError(JOB_ERRORCODE,
                                "",
                                VENDORCODE_SERVICE,
                                errorText,
                                2051));
      return null;
    }
    catch (Exception e) 
    {
      if (result == null && mcdService != null) link.removeDiagComPrimitive(mcdService);
            String errorText;
            errorText = "Fehler beim Ausfuehren des Services" + e.toString();
      jobResult.setError(api.createError(JOB_ERRORCODE,
              "",
              VENDORCODE_SERVICE,
              errorText,
              2051));
      return null;
    }        
    return result;
  }
  
  /**
   * Reads the CodeStringId from the ECU-Job input parameters.
   * If the CodeStringId is not set, then return an appropriate ecu-job-error.
   * 
     * @param  requestParameters the input parameters of the ECU-Job.
   * @param  api  gives access to the MCD-call-back interface.
   *  
   * @return the CodeStringId if it is set, otherwise null. 
   */
  private String getCodeStringId(MCDRequestParameters requestParameters,
                                 MCDJobApi            api,
                                 String               codeStringId)
                           throws MCDException {
    MCDRequestParameter reqParameter;
    try {
      reqParameter = requestParameters.getItemByName("codeStringID");
      // The value is cast to String; a value of another type throws ClassCastException, which the
      // generic handler reports as an input-parameter error.
      codeStringId = (String)getValue(reqParameter.getValue());
      // An empty string is treated the same as a missing parameter.
      if ((codeStringId == null) || (codeStringId.equals(""))) {
        jobResult.setError(api.createError(JOB_ERRORCODE,
                          "Parametrization problem",
                          VENDORCODE_INPUTPARAMETERS,
                          "Inputparameter codeStringID not set",
                          2051));
        return null;
      }
    }
    catch (MCDException e)
    {
      String errorText = getMCDError("Error reading input parameter: ", e);
      jobResult.setError(api.createError(JOB_ERRORCODE,
                "",
                VENDORCODE_INPUTPARAMETERS,
                errorText,
                2051));
      return null;
    }
    catch (Exception e) 
    {
            String errorText;
            errorText = "Error reading input parameter: " + e.toString();
      jobResult.setError(api.createError(JOB_ERRORCODE,
                "",
                VENDORCODE_INPUTPARAMETERS,
                errorText,
                2051));
      return null;
    }
    return codeStringId;
  }  
  
    /**
     * Probes by creating the service and removing it at once. Any MCDException while creating the
     * service counts as unavailable. api is not used.
     */
    private boolean isWscServiceAvailable(MCDJobApi api, final MCDLogicalLink link)  throws MCDException {
	try {
        link.removeDiagComPrimitive(link.createDiagComPrimitiveByName("ServiceData_Read"));
		info("WSC-Service is available");
		return true;
	}
	catch(MCDException e) {
            info("WSC-Service is not available");
        return false;
	}
    }
    
  /**
   * Determines the CodeString read service name for the given CodeString id.
   *  
     * @param  mcdLogicalLink gives access to the MCD database and diagnostic services.
   * 
   * @return the short name of the matching read service.
   *
   * @throws MCDException if no matching read service is found.
   */
  private String getCodeStringReadService(MCDLogicalLink mcdLogicalLink,
                                          String         csIdString) 
                            throws MCDException {
    MCDDbFunctionalClass functionalClass;
    MCDDbDataPrimitives  dbDataPrimitives;
    MCDDbDataPrimitive   dbDataPrimitive = null;

    // This lookup is outside the try, so an MCDException from it goes straight to the caller,
    // whose handlers record it on jobResult.
    functionalClass    = mcdLogicalLink.getDbObject().getDbLocation().getDbFunctionalClasses().getItemByName("VW_Variant_Coding");
    dbDataPrimitives   = functionalClass.getDbDataPrimitives();
    try {
      // The exact name is tried first: for an id ABC this is the primitive ABC_Read.
      dbDataPrimitive = dbDataPrimitives.getItemByName(csIdString + "_Read");
    }
    catch (MCDException e) {
      // The fallback takes the first primitive whose short name contains both the id and "_Read"
      // anywhere, so ABC matches ABC_Ext_Read. If none matches, including when the class has no
      // primitives, the original lookup exception is rethrown.
      for(int i=0; i<dbDataPrimitives.getCount(); i++) {
        dbDataPrimitive = dbDataPrimitives.getItemByIndex(i);
        if( !((dbDataPrimitive.getShortName().indexOf(csIdString) != -1) &&
              (dbDataPrimitive.getShortName().indexOf("_Read") != -1) )) {
           dbDataPrimitive = null;
        } else {
          break;
        }
      } 
      if (dbDataPrimitive == null)
        throw e;
    }
    return (dbDataPrimitive.getShortName());
  }  
    
   /**
    * Writes the same value object into both scn and cvn. It returns false after recording an
    * output-parameter error, which ends executeJobTask before the code string is read.
    */
   private boolean createJobResponse(MCDJobApi api) throws MCDException {
      MCDValue valueApplname = null;
      MCDResponseParameter scn;
      MCDResponseParameter cvn;
       try {
          scn = responseParameters.getItemByName("scn");
          cvn = responseParameters.getItemByName("cvn");
          valueApplname = api.createValue(14);
          valueApplname.setValueAsString("<not supported>");
          scn.setValue(valueApplname);
          cvn.setValue(valueApplname);
          return true;

       } catch (MCDException e) {
          String errorText = getMCDError("Error creating job response: ", e);
          jobResult.setError(api.createError(JOB_ERRORCODE,
                    "",
                    VENDORCODE_OUTPUTPARAMETERS,
                    errorText,
                    2051));
          return false;
       }
   }
    
    
}
