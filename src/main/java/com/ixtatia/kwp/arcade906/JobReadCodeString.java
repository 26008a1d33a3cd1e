/*
 * Reads a coding string from a control unit in a diagnostic job and fills four output parameters.
 * First it reads the input ID and checks whether the link offers the optional WSC service. It then
 * unlocks the unit through a separate unlock job and runs the coding read service, whose name is
 * looked up in the database; when the probe succeeded it also runs the WSC read. The coding
 * response, minus its header bytes, becomes the code string output, and six WSC bytes become the
 * wsc output. The error flags kept in fields carry each service's outcome from the execution steps
 * to the output steps, so execution has to come before extraction.
 */
package com.ixtatia.kwp.arcade906;

import asam.d.MCDDbDataPrimitive;
import asam.d.MCDDbDataPrimitives;
import asam.d.MCDDiagComPrimitive;
import asam.d.MCDException;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponseParameter;
import asam.d.MCDResult;
import asam.d.MCDService;
import asam.d.MCDValue;

import com.ixtatia.common.AbstractEcuJobTemplate;

/**
 * Extends the shared job template; response, responseParameters, jobResult and helpers such as
 * info, getValue, hasRelevantError and isValidResult are not declared here and come from that
 * superclass.
 */
public class JobReadCodeString
    extends AbstractEcuJobTemplate {

  /**
   * Name of the optional service; each run probes for it, and it is executed only when the probe
   * succeeds.
   */
  private static final String WSC_SERVICE_READ = "ServiceData_Read";
  /**
   * Name of the response parameter whose first six bytes become the wsc output.
   */
  private static final String WSC_SERVICE_READ_PARAMETER = "Speicher";

  /**
   * Outcome of the probe; when false, the wsc output is still written but holds six zero bytes.
   */
  private boolean wscServiceAvailable;

  /**
   * Stays true until the coding read passes all checks; the code string output is built only when
   * it ends false.
   */
  private boolean csServiceError = false;
  /**
   * Set when the WSC read throws or returns a negative response; in either case the wsc output
   * keeps its zero bytes.
   */
  private boolean wscServiceError = false;
  /**
   * This flag and the next guard the writing of the fixed placeholder text into the scn and cvn
   * outputs near the end of executeJobTask.
   */
  private boolean scnServiceError = false;
  private boolean cvnServiceError = false;

  public JobReadCodeString() {}

  /**
   * Any failure up to and including the unlock ends the job with an error. A relevant error in
   * either service result also returns at once. Other failures are only recorded in jobResult, and
   * the remaining outputs are still attempted.
   */
  public final void executeJobTask(MCDRequestParameters parameters,
      MCDJobApi api, MCDLogicalLink link) throws MCDException, Exception {

      String codeStringId = "";
      byte[] resultFactoryCS = null;
      byte[] resultFactoryWSC = null;
      byte[] resultFactorySCN = null;
      byte[] resultFactoryCVN = null;
      byte[] wscBytefield = null;
      MCDResult csResult = null;
      MCDResult wscResult = null;

      // Reset on every run because the fields outlive a single call. The probe creates the
      // primitive and removes it again; an MCDException here means the link cannot provide the WSC
      // service, and the job goes on without it.
      wscServiceAvailable = true;
      wscServiceError = false;
      try {
          // Creating the primitive by name is the test itself; it is removed again without being
          // executed.
          link.removeDiagComPrimitive(link.createDiagComPrimitiveByName(WSC_SERVICE_READ));
          info("WSC-Service is available");
      }
      catch (MCDException e) {
          wscServiceAvailable = false;
          info("WSC-Service is not available");
      }

      try {
          // The input value is unwrapped by the template's getValue and then cast; a value that is
          // not a String throws ClassCastException, which the generic handler below turns into an
          // input error that ends the job.
          codeStringId = (String)getValue( (parameters.getItemByName(
              "codeStringID")).getValue());
          response.getResponseParameters();


      } catch (MCDException mcdE) {
          String msg = getMCDError(
              "Fehler beim Auslesen der Inputparameter: ", mcdE);
          jobResult.setError(api.createError(
              JOB_ERRORCODE, "", VENDORCODE_INPUTPARAMETERS, msg, 2051));
          return;
      } catch (Exception e) {
          String msg = "Fehler beim Auslesen der Inputparameter: " +
              e.toString();
          jobResult.setError(api.createError(
              JOB_ERRORCODE, "", VENDORCODE_INPUTPARAMETERS, msg, 2051));
          return;
      }

      MCDResponseParameter codeStringParam, wscParam, scnParam, cvnParam;
      MCDValue scnValue, cvnValue;
      try {
          // All four output handles are fetched up front, so a missing output parameter fails the
          // job before the unit is unlocked or any service runs.
          codeStringParam = (this.responseParameters.getItemByName("codeString"));
          wscParam = (this.responseParameters.getItemByName("wsc"));
          scnParam = (this.responseParameters.getItemByName("scn"));
          cvnParam = (this.responseParameters.getItemByName("cvn"));
          scnValue = api.createValue(14);
          cvnValue = api.createValue(14);

      } catch (MCDException mcdE) {
          String msg = getMCDError(
              "Fehler beim Zugriff auf die Outputparameter: ", mcdE);
          jobResult.setError(api.createError(
              JOB_ERRORCODE, "", VENDORCODE_OUTPUTPARAMETERS, msg,
              2051));
          return;
      }

      info("entriegeln?");

      boolean done = false;
      int loop = 0;
      try {
          // unlock returns false for a refused unlock and throws on communication errors; both end
          // the job before any read service is created.
          done = unlock(api, link);
      }
      catch (MCDException ex) {
          String msg = getMCDError("Fehler beim Entriegeln: ", ex);
          jobResult.setError(api.createError(JOB_ERRORCODE, "",
                                             VENDORCODE_SECURITYACCESS, msg,
                                             2051));
          return;
      }
      catch (Exception ex) {
          String msg = "Fehler beim Entriegeln: " + ex.toString();
          jobResult.setError(api.createError(JOB_ERRORCODE, "",
                                             VENDORCODE_SECURITYACCESS, msg,
                                             2051));
          return;
      }

      if(!done) {
          jobResult.setError(api.createError(JOB_ERRORCODE, "",
                                             VENDORCODE_SECURITYACCESS,
                                             "Fehler beim Entriegeln: "
                                             + "fehlgeschlagen",
                                             2051));
          return;
      }
      info("entriegelt!");

      /* play it safe */
      csServiceError = true;
      // fixed read service aus CS:
      try {

          // The service name comes from the database lookup in getCodeStringReadService, so an ID
          // without an exact ID_Read primitive can still map to a similarly named one.
          MCDService csService =
              (MCDService) link.createDiagComPrimitiveByName(
                  getCodeStringReadService(link, codeStringId));

          // The primitive is removed right after execution, also when it throws. Only csResult is
          // used later, for the byte extraction.
          try {
              csResult = csService.executeSync();
          } finally {
              link.removeDiagComPrimitive(csService);
          }

          //auf negative Antwort überprüfen
          if (hasRelevantError(csResult)) {
              jobResult.setError(csResult.getError());
              csServiceError = true;
              return;
          } else {
              // A result without a relevant error can still be a negative response; the bytes of
              // its first response are converted to an int and used as the vendor code of the
              // error, and the job returns.
              if (!isValidResult(csResult)) {
                  csServiceError = true;
                  int message = convertBytefieldToInt(csResult.getResponses()
                                                      .getItemByIndex(0).
                                                      getResponseMessage().
                                                      getBytefield());
                  String msg = "Negative Response: " +
                      csResult.getServiceShortName();
                  jobResult.setError(api.createError(
                      JOB_ERRORCODE, "", message,
                      msg, 2051));
                  return;
              }
          }
          // Reached only when both checks pass, so the code string extraction further down runs
          // only on a positive response.
          csServiceError = false;
      }
      catch (MCDException mcdE) {
          // Unlike the checks above, an exception here does not return: the flag stays true, the
          // code string is skipped, and the WSC and placeholder outputs are still produced.
          String msg = getMCDError(
              "Fehler beim Ausführen des " + codeStringId + "_Read: ", mcdE);
          jobResult.setError(api.createError(
              JOB_ERRORCODE, "",
              VENDORCODE_SERVICE, msg, 2051));
          csServiceError = true;
      }
      catch (Exception e) {
          String msg = "Fehler beim Ausführen des Services" + e.toString();
          jobResult.setError(api.createError(JOB_ERRORCODE, "",
                                             VENDORCODE_SERVICE, msg,
                                             2051));
          csServiceError = true;
      }

      // WSC_Read
      if(wscServiceAvailable) {
          info("wsc available");
          try {
              MCDService wscService =
                  (MCDService) link.createDiagComPrimitiveByName(WSC_SERVICE_READ);
              try {
                  wscResult=wscService.executeSync();
              } finally {
                  link.removeDiagComPrimitive(wscService);
              }
              //auf negative Antwort überprüfen
              if (hasRelevantError(wscResult)) {
                  jobResult.setError(wscResult.getError());
                  wscServiceError = true;
                  return;
              } else {
                  // Unlike the coding read, a negative WSC response only records the error and
                  // sets the flag; the job goes on and the wsc output keeps zero bytes.
                  if (!isValidResult(wscResult)) {
                      wscServiceError = true;
                      int message =
                          convertBytefieldToInt(wscResult.getResponses()
                                                .getItemByIndex(0).
                                                getResponseMessage().
                                                getBytefield());
                      String msg = "Negative Response: " +
                          wscResult.getServiceShortName();
                      jobResult.setError(api.createError(
                          JOB_ERRORCODE, "", message,
                          msg, 2051));
                  }
              }
          }
          catch (MCDException mcdE) {
              // Only MCDException is caught here; any other exception leaves executeJobTask
              // through its throws clause.
              wscServiceError = true;
              String msg = getMCDError(
                  "Fehler beim Ausführen des ServiceData_Read: ", mcdE);
              jobResult.setError(api.createError(
                  JOB_ERRORCODE, "",
                  VENDORCODE_SERVICE, msg, 2051));
          }

          info("wsc successfully done");

      }

      if (!csServiceError) {
          try {
              // ich will die routineControlType aus der B´ll wissen:
              MCDService csService =
                  (MCDService) link.createDiagComPrimitiveByName(
                      getCodeStringReadService(link, codeStringId));
              // A second primitive is created only to read its database description: the semantic
              // of the second parameter of the first defined response decides how many header
              // bytes come before the data.
              String service_id =
                  csService.getDbObject()
                  .getDbResponses()
                  .getItemByIndex(0)
                  .getDbResponseParameters()
                  .getItemByIndex(1)
                  .getSemantic();
              link.removeDiagComPrimitive(csService);

              //getResult
              byte[] bytefield = csResult
                  .getResponses().getItemByIndex(0)
                  .getResponseMessage().getBytefield();

              //CS holen:
              if(service_id.equals("SUBFUNCTION")) {
                  // With SUBFUNCTION three header bytes are dropped, otherwise two; a 10-byte
                  // response therefore leaves 7 or 8 data bytes. A response shorter than the
                  // header gives a negative array size, which the generic catch below records as
                  // an output error.
                  resultFactoryCS = new byte[bytefield.length-3];
                  for (int n = 3; n < bytefield.length; n++) {
                      resultFactoryCS[n-3] = bytefield[n];
                  }
                  MCDValue cs = api.createValue(3);
                  cs.setBytefield(resultFactoryCS);
                  codeStringParam.setValue(cs);
              }
              else {
                  resultFactoryCS = new byte[bytefield.length-2];
                  for (int n = 2; n < bytefield.length; n++) {
                      resultFactoryCS[n-2] = bytefield[n];
                  }
                  MCDValue cs = api.createValue(3);
                  cs.setBytefield(resultFactoryCS);
                  codeStringParam.setValue(cs);
              }

          } catch (MCDException mcdE) {
              String msg = getMCDError("Fehler beim Zugriff auf die Outputparameter des CS: ", mcdE);
              jobResult.setError(api.createError(
                  JOB_ERRORCODE, "", VENDORCODE_OUTPUTPARAMETERS, msg,
                  2051));
          } catch (Exception e) {
              String msg = "Fehler beim Zugriff auf die Outputparameter des CS: "
                  + e.toString();
              jobResult.setError(api.createError(JOB_ERRORCODE, "",
                                                 VENDORCODE_OUTPUTPARAMETERS, msg,
                                                 2051));
          }
      }

      // WSC holen:
      try {
          // The array starts as six zero bytes, so a missing or failed WSC service still yields a
          // six-byte wsc output.
          resultFactoryWSC = new byte[6];
          // kein Fehler waehrend execute und Service vorhanden
          if(!wscServiceError  && wscServiceAvailable) {
              // Exactly six bytes are copied from the parameter's bytefield; a shorter bytefield
              // makes arraycopy throw, and then the wsc output is not set at all and only the
              // error is recorded.
              System.arraycopy(wscResult.getResponses().getItemByIndex(0).
                               getResponseParameters().getItemByName(
                                   WSC_SERVICE_READ_PARAMETER).getValue()
                               .getBytefield(),
                               0, resultFactoryWSC, 0, 6);
          }
          MCDValue wscValue = api.createValue(3);
          wscValue.setBytefield(resultFactoryWSC);
          wscParam.setValue(wscValue);

      } catch (MCDException mcdE) {
          String msg = getMCDError("Fehler beim Zugriff auf die Outputparameter des WSC: ", mcdE);
          jobResult.setError(api.createError(
              JOB_ERRORCODE, "", VENDORCODE_OUTPUTPARAMETERS, msg,
              2051));
      } catch (Exception e) {
          String msg = "Fehler beim Zugriff auf die Outputparameter des WSC: "
              + e.toString();
          jobResult.setError(api.createError(JOB_ERRORCODE, "",
                                             VENDORCODE_OUTPUTPARAMETERS, msg,
                                             2051));
      }
      if (!scnServiceError) {
          try {
              // The value object was created together with the output handles before unlocking, so
              // here only its text is set and it is attached.
              scnValue.setValueAsString("<nicht von ECU unterstützt>");
              scnParam.setValue(scnValue);
          } catch (MCDException mcdE) {
              String msg = getMCDError("Fehler beim Zugriff auf die Outputparameter: ", mcdE);
              jobResult.setError(api.createError(
                  JOB_ERRORCODE, "", VENDORCODE_OUTPUTPARAMETERS, msg,
                  2051));
          } catch (Exception e) {
              String msg = "Fehler beim Zugriff auf die Outputparameter: " +
                  e.toString();
              jobResult.setError(api.createError(JOB_ERRORCODE, "",
                                                 VENDORCODE_OUTPUTPARAMETERS, msg,
                                                 2051));
          }
      }
      if (!cvnServiceError) {
          try {

              cvnValue.setValueAsString("<nicht von ECU unterstützt>");
              cvnParam.setValue(cvnValue);
          } catch (MCDException mcdE) {
              String msg = getMCDError("Fehler beim Zugriff auf die Outputparameter: ", mcdE);
              jobResult.setError(api.createError(
                  JOB_ERRORCODE, "", VENDORCODE_OUTPUTPARAMETERS, msg,
                  2051));
          } catch (Exception e) {
              String msg = "Fehler beim Zugriff auf die Outputparameter: " +
                  e.toString();
              jobResult.setError(api.createError(JOB_ERRORCODE, "",
                                                 VENDORCODE_OUTPUTPARAMETERS, msg,
                                                 2051));
          }
      }
  }

  /**
   * Finds the read primitive for the ID in the named functional class. It tries the exact name ID
   * plus _Read first; if that lookup throws, it takes the first primitive whose short name
   * contains both the ID and _Read, so for ID X a database holding only X_Read_2 yields X_Read_2.
   * When nothing matches, the exact name is returned unchanged and the caller tries to create it.
   * In the fallback search an empty ID matches any name containing _Read, because indexOf of an
   * empty string is 0.
   */
  private String getCodeStringReadService(MCDLogicalLink link,
                                          String codeStringId) throws
      MCDException {
      MCDDbDataPrimitive dbp = null;

      // If the location or the functional class cannot be resolved, the MCDException leaves this
      // method before the fallback search is reached.
      MCDDbDataPrimitives primis =
          link.getDbObject()
          .getDbLocation()
          .getDbFunctionalClasses()
          .getItemByName("VW_Variant_Coding")
          .getDbDataPrimitives();

      try {
          dbp = primis.getItemByName(codeStringId+"_Read");
      }
      catch (MCDException e) {
          //dasselbe noch mal fuer verschiedene alternativen:
          for (int i = 0; i < primis.getCount(); i++) {
              MCDDbDataPrimitive candidate = primis.getItemByIndex(i);
              if(candidate.getShortName().indexOf(codeStringId)!= -1
                 && candidate.getShortName().indexOf("_Read") != -1) {
                  dbp = candidate;
                  break;
              }
          }
          //wir sind bis zum Ende der Schleife durchgeflogen
          //wir haben nichts gefunden!
          if (dbp == null) {
              return codeStringId + "_Read";
          }
      }

      return dbp.getShortName();

  }

  /**
   * Runs the JobUnlockECU job with doIdentification set to "no" and reads the first parameter of
   * the first response as a string. Any answer containing "no" counts as a failure, because
   * indexOf matches substrings: both "no" and "unknown" return false, while "ok" returns true.
   * Exceptions from creation or execution propagate to the caller.
   */
  private boolean unlock(MCDJobApi api, MCDLogicalLink link) throws Exception,
      MCDException {

      MCDRequestParameters parameters = null;
      MCDDiagComPrimitive primitive = null;
      String answer="";
      MCDResult result;

      MCDValue val = null;
      val = api.createValue(14);
      val.setValueAsString("no");
      primitive =
          link.createDiagComPrimitiveByName("JobUnlockECU");
      parameters = primitive.getRequest().getRequestParameters();
      parameters.getItemByName("doIdentification").setValue(val);
      result = primitive.executeSync();

      link.removeDiagComPrimitive(primitive);

      answer = result
          .getResponses().getItemByIndex(0).getResponseParameters()
          .getItemByIndex(0).getValue().getValueAsString();
      info("answer = " + answer);
      if(answer.indexOf("no")>=0) return false;

      return true;


  }
}
