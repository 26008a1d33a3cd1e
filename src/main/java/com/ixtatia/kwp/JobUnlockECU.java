/*
 * Tries to unlock the ECU on the given link and writes "yes" or "no" into the "success" response
 * parameter. If the ECU short name is not ARCADE906 (case ignored), it first switches the ECU into
 * an extended session and then a programming session. Any exception or negative response in those
 * steps ends the job with an error. It then reads the production status, which sets serienstand.
 * Finally it runs "JobSecurityAccess" with the ECU name, that status and an access level looked up
 * by ECU short name. The status must be read first because the SERIE parameter is filled from
 * serienstand.
 */
package com.ixtatia.kwp;

import asam.d.MCDDbDataPrimitives;
import asam.d.MCDDbFunctionalClass;
import asam.d.MCDException;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequestParameter;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponseParameter;
import asam.d.MCDResult;
import asam.d.MCDSingleEcuJob;
import asam.d.MCDValue;

import com.ixtatia.common.AbstractEcuJobTemplate;

import java.util.Hashtable;

/**
 * Allgemeiner Diagnosejob: JobUnlockECU 
 * 
 */
public class JobUnlockECU extends AbstractEcuJobTemplate {
  
  /** Geheimzahlen für den AccessLevel des E-Geräts */
  private static Hashtable accessKeys = new Hashtable();

  /** #Seriendiagnose# oder #Trapetenbetrieb#
   * true = #Seriendiagnose#
   * false = #Trapetenbetrieb#
   *  */
  private boolean serienstand = false;
  
  static {
    // Maps an exact ECU short name to the access level sent in ACCESSLEVEL. Names missing from
    // this table get level 5 in doSecurityAccess.
    accessKeys.put("ARCADE906", new Integer(0x01));
  }
  
  /**
   * @see com.ixtatia.common.AbstractEcuJobTemplate#executeJobTask(MCDRequestParameters , asam.d.MCDJobApi, asam.d.MCDLogicalLink)
   */
  public final void executeJobTask(MCDRequestParameters requestParams, MCDJobApi mcdApi, MCDLogicalLink mcdLink) throws MCDException, Exception {
    MCDResult mcdResult1 = null;
    MCDResult mcdResult2 = null;


    // Only ECUs other than ARCADE906 need the two session changes; ARCADE906 goes straight to
    // security access.
    if (!getEcuShortName(mcdLink).equalsIgnoreCase("ARCADE906")) {
      // step1: Steuergeraet in erweitertes Diagnoseprotokoll versetzen
      try {
        mcdResult1 = startExtendedSession(mcdLink);
        
      } catch (MCDException ex) {
        // An exception from the service ends the job with vendor code VENDORCODE_SERVICE. The
        // method returns before the success parameter is written, so no yes/no value is set.
        String errorMsg = getMCDError("Error executing service ", ex);
        jobResult.setError(mcdApi.createError(JOB_ERRORCODE, "", VENDORCODE_SERVICE, errorMsg, 2051));
        return;
      }


      // On a negative response, the ECU's raw response bytes are turned into an int and used as
      // the vendor error code, so the job error carries the ECU's own answer. As with an
      // exception, the job returns before "success" is written.
      if (!isValidResult(mcdResult1)) {
        // write error to results and abort

        int errorCode = convertBytefieldToInt(mcdResult1.getResponses().getItemByIndex(0).getResponseMessage().getBytefield());
        String errorMsg = "Negative Response: " + mcdResult1.getServiceShortName();
        jobResult.setError(mcdApi.createError(JOB_ERRORCODE, "", errorCode, errorMsg, 2051));
        return;
      } // isValidResult(mcdResult1)
      
      
      // step2: Steuergeraet in Programmier-Modus versetzen ('Logischer Stoppschalter')
      try {
        // The programming session is requested only after the extended session was accepted; each
        // step aborts the job on its own failure.
        mcdResult2 = startProgrammingSession(mcdLink);
        
      } catch (MCDException ex) {
        String errorMsg = getMCDError("Error executing service ", ex);
        jobResult.setError(mcdApi.createError(JOB_ERRORCODE, "", VENDORCODE_SERVICE, errorMsg, 2051));
        return;
      }


      // Same handling as for the extended session, using the programming session's response bytes
      // as the error code.
      if (!isValidResult(mcdResult2)) {
        // write error to results and abort

        int errorCode = convertBytefieldToInt(mcdResult2.getResponses().getItemByIndex(0).getResponseMessage().getBytefield());
        String errorMsg = "Negative Response: " + mcdResult2.getServiceShortName();
        jobResult.setError(mcdApi.createError(JOB_ERRORCODE, "", errorCode, errorMsg, 2051));
        return;
      } // isValidResult(mcdResult2)
      
    } // not ARCADE906
    

    MCDResponseParameter mcdResponParamAnswer = responseParameters.getItemByName("success");
    // This value receives "yes" or "no"; JobGetSuppFncts.unlock treats any first response value
    // containing "no" as failure.
    MCDValue accessLevel = mcdApi.createValue(14);    
    // "success" is written on both outcomes; on failure the job also gets a
    // VENDORCODE_SECURITYACCESS error.
    if (doSecurityAccess(mcdApi, mcdLink, jobResult)) {
        accessLevel.setValueAsString("yes");
    } else {
        accessLevel.setValueAsString("no");
      jobResult.setError(mcdApi.createError(JOB_ERRORCODE, "" ,VENDORCODE_SECURITYACCESS, "Error executing SecurityAccess " , 2051));
    }
    mcdResponParamAnswer.setValue(accessLevel);
  }
  
    
    
  /**
   * Returns true unless RETURNCODE is 0 or 2 or an exception occurs; any other code, for example
   * 1, counts as success. theResult is used only by getEcuIdentInfo to record its own errors. That
   * call's boolean is not checked, so after a failed identification serienstand keeps its previous
   * value (false on a new instance). Exceptions from getEcuIdentInfo reach the caller because that
   * call is outside the try block.
   */
  private boolean doSecurityAccess(MCDJobApi theSecurityJobApi, MCDLogicalLink mcdLink, MCDResult theResult) throws MCDException, Exception {

      info("doSecurityAccess");
      
      // 0) ermitteln des Produktionsstatus des Steuergeraetes
      getEcuIdentInfo(theSecurityJobApi, mcdLink, theResult);

      // 1) Steuergeraete Neutralnummer (5-Stellung) und Schluessel zur Sicherheitsstufe einsetzen
      MCDSingleEcuJob diagJobDiagComPrimitive = null;
      try {
          // The primitive is created on the link and must be removed again. The success path
          // removes it right after execution; the catch block removes it if an exception comes
          // before that.
          diagJobDiagComPrimitive = (MCDSingleEcuJob) mcdLink.createDiagComPrimitiveByName("JobSecurityAccess");
          MCDRequestParameters paramList = diagJobDiagComPrimitive.getRequest().getRequestParameters();

          //**ein test**
          MCDRequestParameter rpEcu = paramList.getItemByName("ECU");
          info(rpEcu.getShortName());
          MCDValue valEcu = theSecurityJobApi.createValue(3);
          // The ECU parameter gets the short name's bytes in the platform default charset.
          valEcu.setBytefield(getEcuShortName(mcdLink).getBytes());
          rpEcu.setValue(valEcu);
          //**ende test**
          MCDRequestParameter rpSerie = paramList.getItemByName("SERIE");
          info(rpSerie.getShortName());
          MCDValue valSerie = theSecurityJobApi.createValue(11);
          // SERIE is 1 when getEcuIdentInfo saw a production status, 0 otherwise.
          if (this.serienstand) {
            valSerie.setUint32(1);
          } else {
            valSerie.setUint32(0);
          }
          rpSerie.setValue(valSerie);

          MCDRequestParameter rpAccessLevel = paramList.getItemByName("ACCESSLEVEL");
          info(rpAccessLevel.getShortName());
          MCDValue valAccessLevel = theSecurityJobApi.createValue(11);
          // This Hashtable lookup is case-sensitive, unlike the check in executeJobTask:
          // "ARCADE906" yields 1, while "arcade906" or any other name falls back to 5.
          Integer accessLevel = (Integer)accessKeys.get(getEcuShortName(mcdLink));
          if ((accessLevel != null))  valAccessLevel.setUint32(accessLevel.longValue());
          else valAccessLevel.setUint32(5);
          rpAccessLevel.setValue(valAccessLevel);
          // 2) SecurityAccess-Job ausfuehren
          MCDResult secAccessResult1 = diagJobDiagComPrimitive.executeSync();

          // The primitive is removed before the result is read, so a failure while reading
          // RETURNCODE does not leave it on the link. Setting the variable to null keeps the outer
          // catch from removing it a second time.
          mcdLink.removeDiagComPrimitive(diagJobDiagComPrimitive);
          diagJobDiagComPrimitive = null;

          // Only the first response is inspected.
          MCDResponseParameter mcdRespParam0 = secAccessResult1.getResponses().getItemByIndex(0).getResponseParameters().getItemByName("RETURNCODE");
          
          try {

            // 3) Antwort auswerten
              long lAntwort = mcdRespParam0.getValue().getUint32();
              // 0 and 2 are the only failing codes; 2 is logged as fatal, but the caller receives
              // the same false either way.
              if (lAntwort == 0) {
                 error("SecAccess was not successfull");
                 return false;
              }
              else if (lAntwort == 2) {
                 error("SecAccess was not successfull! FATAL ERROR");
                 return false;
              }
          
          } catch (MCDException me) {
            // A RETURNCODE that cannot be read as an unsigned 32-bit value counts as failure.
            error("Error reading value of 'RETURNCODE': " + me);
            error("SecAccess was not successfull");
            return false;
          }
          
          info("SecAccess successful!!!");
          return true;   
        } catch (Exception e) {
          // Any other exception, including an MCDException from creating or executing the
          // primitive, is logged and returned as false rather than thrown.
          error("general error: " + e);
          e.printStackTrace(System.out);
          if (diagJobDiagComPrimitive != null) mcdLink.removeDiagComPrimitive(diagJobDiagComPrimitive);
          return false;
        }        
  }
  
  
  
  /**
   *  ermittelt den #Produktionsstatus# = #Serienstand# oder Tp in Abhaengigkeit von verbauter Hardware
   * 
   * @param theIdentInfoApi API
   * @param theOdxLink ODXLink
   * @param theOdxResult result object
   * @return boolean true, if successful
   * @throws Exception any exception
   * @throws MCDException mcd api general exception
   */  
  private boolean getEcuIdentInfo(MCDJobApi theIdentInfoApi, MCDLogicalLink theOdxLink, MCDResult theOdxResult) throws Exception, MCDException {
    // The primitives in this functional class decide which identification service is run.
    String idInfoFCName = "VW_Identification";
    String serviceName = null;
    
    long x;
    boolean hasDCXIdentCommand = false;

    // 1) Identifikation mit benutzt Funktionsklasse #VW_Identification#
 try {
    // get service name from Functional Class: #VW_Identification#
    MCDDbFunctionalClass identFc = theOdxLink.getDbObject().getDbLocation().getDbFunctionalClasses().getItemByName(idInfoFCName);
    
    // check if it has jobs !
    MCDDbDataPrimitives identJobs = identFc.getDbDataPrimitives();
    long nJobs = identJobs.getCount();

    // check all data primitives
    for(x = 0; x < nJobs; x++) {
      // DCX_Identification_Read is chosen only if the class lists exactly that name. Otherwise
      // MB_Identification_Read is used, even when the class is empty.
      serviceName = (identJobs.getItemByIndex(x)).getShortName();
      if (serviceName.equals("DCX_Identification_Read")) {
        hasDCXIdentCommand = true;
        break;
      }
    }
    if (!hasDCXIdentCommand) serviceName  = "MB_Identification_Read";
 
  } catch (MCDException e) {
    // An MCDException while reading the functional class records error 0xE012 on theOdxResult and
    // leaves serienstand unchanged.
    error("Error getting service from Functional Class: '" + idInfoFCName + "'");
    theOdxResult.setError(theIdentInfoApi.createError(0xE012, "Error getting service from Functional Class: '" + idInfoFCName + "'", 0x0, "", 2051));
    return false;
  }
    
    // 2) Auf Gegenstelle nach Identifikation fragen
    MCDResult mcdResult = executeSync(serviceName, theOdxLink);

    // evaluate result
    if (!isValidResult(mcdResult)) {
        // write error to results and abort
        error("...service result invalid!");
        // A negative identification response also leaves serienstand unchanged.
        theOdxResult.setError(theIdentInfoApi.createError(0xE012, "Error executing service '" + serviceName + "' : Negative Response", 0x0, "", 2051));
        return false;
    }
    
    // DiagnosticVersion_STRUCTURE::Production_Status
    MCDResponseParameter mcdRespParamProductionState = mcdResult.getResponses().getItemByIndex(0).getResponseParameters().getItemByName("DiagnosticVersion_STRUCTURE").getParameters().getItemByName("Production_Status");

    try {
      // The status is compared as text. Only the three exact, case-sensitive spellings below set
      // serienstand to true; for example "production" in lower case sets it to false.
      String result = mcdRespParamProductionState.getValue().getValueAsString();
      info("serienstand=" + result);
    
      if (result.equals("Production") || result.equals("in Serienproduktion") || result.equals("Produktion")) {
        serienstand = true;
      } else {
        serienstand = false;
      }
    
    } catch (MCDException me) {
      error("Error reading value of 'Production_Status'");
      // An unreadable status records 0xC033 and leaves serienstand as it was.
      theOdxResult.setError(theIdentInfoApi.createError(0xC033, "Error reading value of 'Production_Status'", 0x0, "", 2051));
      return false;
    }
    
    return true;
  }
}
