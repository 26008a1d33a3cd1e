package com.ixtatia.kwp.esp906;

import asam.d.MCDException;
import asam.d.MCDResponseParameter;
import asam.d.MCDResult;
import asam.d.MCDService;

/**
 *
 * Job for getting supported functions.
 */
public class JobGetSuppFncts extends com.ixtatia.common.JobGetSuppFncts {

  /**
   * The diagnostic version, used as cache.
   */
  private Long diagnosticVersion = null;

  /**
   * Extended diagnostic session start.
   */
  private static final String EXTENDED_SESSION_START =
      "Extended_Diagnostic_Session_Start";

  /**
   * DiagnosticVersion read service.
   */
  private static final String DCX_IDENTIFICATION_READ =
      "DCX_Identification_Read";

  /**
   * Identification of Diagnostic Version.
   */
  private static final String PARAM_DIAG_VERSION = "DiagnosticVersion";

  /**
   * In the debug environment flashing is always allowed.
   * @return true if flashing allowed, else false
   */
  public final boolean isFlashAllowed() {
    if (isDebug()) {
      return true;
    }
    return allowFlashingCoding();
  }

  /**
   *
   * @return true if coding is allowed
   */
  public final boolean isCodingAllowed() {
    // Coding is never allowed for this ECU, whatever the debug mode or diagnostic version.
    return false;
  }

  /**
   * @return true if flashing and coding is allowed, else false
   */
  private boolean allowFlashingCoding() {
    Long versionID = null;
    // The session start runs before the version read. Its failures are recorded on the job result
    // inside startExtendedSession and do not stop the read.
    try {
      startExtendedSession();
    }
    catch (MCDException ex) {
      error("Error starting extended session!");
    }
    try {
      versionID = getDiagVersion();
      // An unreadable diagnostic version denies flashing.
      if (versionID == null) {
        // could not read DiagnosticVersion -> false
        return false;
      }
      // Only these two closed ranges allow flashing, and any other readable version ends in false.
      // Example: 4607 passes, 4608 does not.
      if ( (versionID >= 4096 && versionID <= 4607) || (versionID >= 36864 && versionID <= 37375)) {
        info("The diagnostic version indicates a none Achleitner vehicle");
        return true;
      }
    }
    catch (MCDException e) {
      error("MCDException occured! ");
      error(resolveException(e));
    }
    catch (InterruptedException ie) {
      error("InterruptedException occured while waiting 1000ms!");
      Thread.currentThread().interrupt();
    }
    catch (Exception e) {
      // Any other failure, such as a value that is not a Long, also ends in false.
      error("Exception occured while getting diagnostic version!");
    }
    return false;
  } // end allowFlashingCoding

  /**
   * Returns the diagnostic version, or null in case of an error.
   * @return the diagnostic version, or null in case of an error.
   * @throws Exception Fehler beim Lesen der DiagnosticVersion.
   */
  private Long getDiagVersion() throws Exception {
    // Only a successful read is cached. A null result is not stored, so the next call queries the
    // ECU again.
    if (diagnosticVersion != null) {
      return diagnosticVersion;
    }
    MCDResponseParameter diagVPar = null;
    // mechanism to read value, executes the service once, waits 1000ms and
    // retries if the first attempt fails
    MCDService svc = (MCDService) mcdLink.createDiagComPrimitiveByName(
        JobGetSuppFncts.DCX_IDENTIFICATION_READ);
    MCDResult result = null;
    try {
      // first attempt
      info("1. attempt to read the diagnostic version");
      result = svc.executeSync();
      // The same service object is reused for one retry after 1000 ms. A retry happens when the
      // response has a relevant error or is not valid.
      if (hasRelevantError(result) || isValidResult(result) == false) {
        // second attempt
        info("1. attempt failed!");
        if (hasRelevantError(result)) {
          error("Error executing service " + JobGetSuppFncts.DCX_IDENTIFICATION_READ);
          error(resolveError(result.getError()));
        }
        Thread.sleep(1000);
        info("2. attempt to read the diagnostic version");
        result = svc.executeSync();
        if (hasRelevantError(result) || isValidResult(result) == false) {
          // give up
          error("2. attempt failed!");
          mcdLink.removeDiagComPrimitive(svc);
          return null;
        }
      } // end second attempt
    }
    catch (Exception e) {
      // the service is removed also when either attempt or the wait throws
      mcdLink.removeDiagComPrimitive(svc);
      throw e;
    }
    mcdLink.removeDiagComPrimitive(svc);
    // got result, read the parameter
    diagVPar = result.getResponses().getItemByIndex(0).getResponseParameters().
        getItemByName(JobGetSuppFncts.PARAM_DIAG_VERSION);
    Long versionID = null;
    try {
      versionID = (Long) getValue(diagVPar.getValue());
    }
    catch (MCDException ex) {
      error("Exception occurs at reading value of diagnostic version with " +
            "message: " + getMCDError("", ex));
      return null;
    }
    info("ESP DiagnosticVersion = " + versionID);
    diagnosticVersion = versionID;
    return versionID;
  } // end getDiagVersion

  /**
   * Starts the extended diagnostic session.
   * @throws MCDException declared for callers.
   */
  private void startExtendedSession() throws MCDException {
    // start the session every time
    try {
      MCDService service = (MCDService) mcdLink.
          createDiagComPrimitiveByName(JobGetSuppFncts.EXTENDED_SESSION_START);
      try {
        service.executeSync();
      }
      finally {
        mcdLink.removeDiagComPrimitive(service);
      }
    }
    catch (MCDException ex) {
      // Appends an element to the first response parameter before recording the error on the job
      // result. The exception is not rethrown.
      responseParameters.getItemByIndex(0).getParameters().addElement();
      String ecuErrorMsg = getMCDError(
          "Error starting extended session", ex);
      // write serious error
      jobResult.setError(mcdJobHandler.createError(JOB_ERRORCODE, "",
          VENDORCODE_SERVICE, ecuErrorMsg, 2051));
    }
  } // end startExtendedSession

} // end class JobGetSuppFncts
