package com.ixtatia.kwp.ezs_lt3;

import asam.d.MCDException;
import asam.d.MCDLogicalLink;
import asam.d.MCDResponseParameter;
import asam.d.MCDResult;
import asam.d.MCDService;
import asam.d.MCDValue;

/**
 * Class providing the device properties.
 *
 */
public class JobGetSuppFncts extends com.ixtatia.common.JobGetSuppFncts {

  /**
   * @return true if the vechicle is Achleitner, else false
   */
  private boolean isAchleitner() {
    // If the VIN cannot be read, the vehicle is treated as listed, so both flashing and coding are
    // refused.
    String finFromEcu = getFinFromEcu(mcdLink);
    if (finFromEcu == null) {
      return true;
    }
    String[] achleitnerVINs = {"WV1ZZZ2EZ66001349",
      "WV1ZZZ2EZ76011185",
      "WV1ZZZ2FZ77012381",
      "WV1ZZZ2EZ76011091",
      "WV1ZZZ2FZ77010655",
      "WV1ZZZ2EZ76020611",
      "WV1ZZZ2EZ76020935",
      "WV1ZZZ2EZ76019027",
      "WV1ZZZ2EZ76018534",
      "WV1ZZZ2EZ76021171",
      "WV1ZZZ2EZ76020666",
      "WV1ZZZ2EZ76023429",
      "WV1ZZZ2EZ76032864",
      "WV1ZZZ2EZ76024271",
      "WV1ZZZ2FZ77014374",
      "WV1ZZZ2FZ77014044",
      "WV1ZZZ2FZ77015055",
      "WV1ZZZ2FZ77015019",
      "WV1ZZZ2FZ77014678",
      "WV1ZZZ2FZ77014717",
      "WV1ZZZ2FZ77013871",
      "WV1ZZZ2EZ76028269",
      "WV1ZZZ2EZ76030213",
      "WV1ZZZ2EZ76034229",
      "WV1ZZZ2EZ76032466",
      "WV1ZZZ2EZ86003285",
      "WV1ZZZ2FZ87001277",
      "WV1ZZZ2FZ77016672",
      "WV1ZZZ2EZ86001526",
      "WV1ZZZ2EZ86001525",
      "WV1ZZZ2EZ86004986",
      "WV1ZZZ2EZ86004984",
      "WV1ZZZ2FZ87001729",
      "WV1ZZZ2FZ87002864",
      "WV1ZZZ2EZ86009883",
      "WV1ZZZ2FZ87002401",
      "WV1ZZZ2FZ87004407",
      "WV1ZZZ2FZ87002047",
      "WV1ZZZ2EZ86010682",
      "WV1ZZZ2EZ86010683",
      "WV1ZZZ2EZ86010471",
      "WV1ZZZ2EZ86016166",
    };
    boolean result = false;
    // Case-insensitive comparison against the whole list; the first match ends the search.
    for (int i = 0; i < achleitnerVINs.length; i++) {
      if (finFromEcu.equalsIgnoreCase(achleitnerVINs[i])) {
        result = true;
        break;
      }
    }
    info("is Achleitner crafter = " + result);
    return result;
  }

  /**
   * VIN cache. It stays null after a failed read, so a later call reads the ECU again.
   */
  private String currentVin = null;

  /**
   * Service for reading the vehicle identification number.
   */
  private static final String VIN_READ_SERVICE = "Fahrzeugidentnummer_Read";

  /**
   * Parameter name of the vehicle identification number.
   */
  private static final String VIN_PARAM_NAME = "FIN";

  /**
   * Returns the vehicle identification number read from the ECU.
   * @return the vehicle identification number read from the ECU
   */
  private String getFinFromEcu(MCDLogicalLink ecu) {
    if (currentVin != null) {
      return currentVin;
    }
    String result = null;
    MCDService service = null;
    MCDResult ecuResult = null;
    MCDResponseParameter rspPar = null;
    try {
      service = (MCDService) ecu.createDiagComPrimitiveByName(
          JobGetSuppFncts.VIN_READ_SERVICE);
      // first attempt
      info("1. attempt to read the VIN");
      ecuResult = service.executeSync();
      // One retry after 1000 ms when the response has a relevant error or is not valid. A second
      // failure returns null.
      if (hasRelevantError(ecuResult) || isValidResult(ecuResult) == false) {
        // second attempt
        error("1. attempt failed!");
        if (hasRelevantError(ecuResult)) {
          error("Error executing service " + JobGetSuppFncts.VIN_READ_SERVICE);
          error(resolveError(ecuResult.getError()));
        }
        Thread.sleep(1000);
        info("2. attempt to read the VIN");
        ecuResult = service.executeSync();
        if (hasRelevantError(ecuResult) || isValidResult(ecuResult) == false) {
          // give up
          error("2. attempt failed!");
          ecu.removeDiagComPrimitive(service);
          return null;
        }
      } // end second attempt
      ecu.removeDiagComPrimitive(service);
      service = null;
      // got result, read the parameter
      rspPar = ecuResult.getResponses().getItemByIndex(0).
          getResponseParameters().getItemByName(JobGetSuppFncts.VIN_PARAM_NAME);
      MCDValue oval = rspPar.getValue();
      result = oval.getValueAsString();
      info("Read VIN = " + result);
    }
    catch (MCDException mex) {
      error("MCDException occured while executing " +
            JobGetSuppFncts.VIN_READ_SERVICE);
      error(resolveException(mex));
    }
    catch (InterruptedException ie) {
      error("InterruptedException occured while waiting 1000ms!");
      Thread.currentThread().interrupt();
    }
    catch (Exception e) {
      error("Exception occured while getting VIN!");
    }
    // The service is removed here when an exception came before its removal above
    if (service != null) {
      try {
        ecu.removeDiagComPrimitive(service);
      }
      catch (MCDException mex) {
        error(resolveException(mex));
      }
    }
    // Every failure path leaves the result null, so storing it here caches nothing.
    currentVin = result;
    return result;
  } // end getFinFromEcu

  /**
   * In the debug environment flashing is always allowed.
   *
   * @return boolean true if flashing and coding is allowed, else false
   */
  public final boolean isFlashAllowed() {
    // Debug mode allows flashing without reading the VIN. Coding has no such bypass.
    if (isDebug()) {
      return true;
    }
    return ! isAchleitner();
  } // end isFlashAllowed

  /**
   * @return true if coding is allowed, else false
   */
  public final boolean isCodingAllowed() {
    // The VIN is read from the ECU only if no earlier call has stored one.
    return ! isAchleitner();
  }
}
