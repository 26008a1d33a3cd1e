/*
 * Decides whether flashing and coding are permitted by reading the vehicle's VIN from the ECU and
 * checking it against a hard-coded list. The VIN is read over the shared mcdLink through a
 * diagnostic service, retried once after a one-second pause, and cached in currentVin so that
 * later checks reuse it. A missing VIN counts as a list match, which denies both operations
 * outside debug mode.
 */
package com.ixtatia.kwp.ki906;

import asam.d.MCDException;
import asam.d.MCDLogicalLink;
import asam.d.MCDResult;
import asam.d.MCDService;

public class JobGetSuppFncts extends com.ixtatia.common.JobGetSuppFncts {

  /**
   * Holds the cached VIN; it stays null after a failed read, so each later permission check
   * queries the ECU again until a read succeeds.
   */
  private String currentVin = null;

  private static final String VIN_READ_SERVICE  = "VIN_Current_Read";

  private static final String VIN_PARAM_NAME  = "VIN";

  /**
   * Debug mode returns before the VIN check, so no ECU read happens on this path.
   */
  public final boolean isFlashAllowed() {
    // in debug mode flashing is always allowed
    if(this.isDebug()) {
      return true;
    }
    return !isAchleitner();
  }

  /**
   * Coding has no debug bypass, unlike isFlashAllowed, so it always depends on the VIN check.
   */
  public final boolean isCodingAllowed() {
    return !isAchleitner();
  }

  private boolean isAchleitner() {
    String vin = getFinFromEcu(this.mcdLink);
    if(vin==null) {
      // no vin, behave as if it is an achleitner vin
      return true;
    }

    String[] vinArray = {"WV1ZZZ2EZ66001349","WV1ZZZ2EZ76011185","WV1ZZZ2FZ77012381","WV1ZZZ2EZ76011091",
                      "WV1ZZZ2FZ77010655","WV1ZZZ2EZ76020611","WV1ZZZ2EZ76020935","WV1ZZZ2EZ76019027",
                      "WV1ZZZ2EZ76018534","WV1ZZZ2EZ76021171","WV1ZZZ2EZ76020666","WV1ZZZ2EZ76023429",
                      "WV1ZZZ2EZ76032864","WV1ZZZ2EZ76024271","WV1ZZZ2FZ77014374","WV1ZZZ2FZ77014044",
                      "WV1ZZZ2FZ77015055","WV1ZZZ2FZ77015019","WV1ZZZ2FZ77014678","WV1ZZZ2FZ77014717",
                      "WV1ZZZ2FZ77013871","WV1ZZZ2EZ76028269","WV1ZZZ2EZ76030213","WV1ZZZ2EZ76034229",
                      "WV1ZZZ2EZ76032466","WV1ZZZ2EZ86003285","WV1ZZZ2FZ87001277","WV1ZZZ2FZ77016672",
                      "WV1ZZZ2EZ86001526","WV1ZZZ2EZ86001525","WV1ZZZ2EZ86004986","WV1ZZZ2EZ86004984",
                      "WV1ZZZ2FZ87001729","WV1ZZZ2FZ87002864","WV1ZZZ2EZ86009883","WV1ZZZ2FZ87002401",
                      "WV1ZZZ2FZ87004407","WV1ZZZ2FZ87002047","WV1ZZZ2EZ86010682","WV1ZZZ2EZ86010683",
                      "WV1ZZZ2EZ86010471","WV1ZZZ2EZ86016166"};
    // if one of the vins matches the current one, it is an achleitner vehicle
    boolean match = false;
    // The comparison ignores case, so a VIN read in lower case still matches, and the loop stops
    // at the first match.
    for(int i=0; i<vinArray.length; i++) {
      if(vin.equalsIgnoreCase(vinArray[i])) {
        match = true;
        break;
      }
    }    
    info("is Achleitner crafter = "+match);
    return match;
  }

  private String getFinFromEcu(MCDLogicalLink link) {
    if(currentVin!=null) {
      return currentVin;
    }

    MCDService vinService = null;
    MCDResult result = null;
    String vin = null;

    try { 
      // One primitive is created here and reused for both attempts.
      vinService = (MCDService) link.createDiagComPrimitiveByName(VIN_READ_SERVICE);
      
      info("1. attempt to read the VIN");
      result = vinService.executeSync();
      
      // If error occured during first read, try again one second later
      if(hasRelevantError(result) || isValidResult(result) == false) {
        error("1. attempt failed!");
        // Error details are logged only when a relevant error is present; a result that is merely
        // invalid logs just the failure line before the retry.
        if (hasRelevantError(result)) {
          error("Error executing service "+VIN_READ_SERVICE);
          error(resolveError(result.getError()));
        }
        Thread.sleep(1000); // Wait 1000ms

        info("2. attempt to read the VIN");
        result = vinService.executeSync();

        // If the second attempt fails too, give up
        if (hasRelevantError(result) || isValidResult(result) == false) {
          error("2. attempt failed!");

          // Remove the diagnostic primitive and return
          link.removeDiagComPrimitive(vinService);
          return null;
        }
      }

      // Remove the diagnostic primitive
      link.removeDiagComPrimitive(vinService);
      // Setting the reference to null stops the cleanup after the catch blocks from removing the
      // primitive a second time.
      vinService = null;

      // Get the VIN
      vin = result.getResponses().getItemByIndex(0L).getResponseParameters().getItemByName("VIN").getValue().getValueAsString();
      // If the response lookup on the previous line throws, the generic catch logs it, vin stays
      // null and nothing usable is cached.
      info("Read VIN = "+vin);

    } catch (MCDException e) {
      error("MCDException occured while executing " + VIN_READ_SERVICE);
      error(resolveException(e));
    } catch (InterruptedException e) {
      error("InterruptedException occured while waiting 1000ms!");
      // Catching the exception clears the interrupt flag, so it is set again here to keep the
      // interruption visible to callers.
      Thread.currentThread().interrupt();
    } catch(Exception e) {
      error("Exception occured while getting VIN!");
    }
    // The primitive is removed here when an exception came before its removal above
    if (vinService != null) {
      try {
        link.removeDiagComPrimitive(vinService);
      } catch (MCDException e) {
        error(resolveException(e));
      }
    }

    // A null vin is stored as well, which leaves the cache empty so the next call reads the VIN
    // again.
    currentVin = vin;
    return vin;
  }
  
}
