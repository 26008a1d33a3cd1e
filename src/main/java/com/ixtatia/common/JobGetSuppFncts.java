/*
 * Builds the list of functions that an ECU's diagnostic database supports and writes it into the
 * job's suppFunctions response. executeJobTask stores the link and job API in fields, then runs
 * one gate per feature in a fixed order. Each gate combines a private allow flag with an
 * overridable is...Allowed() hook, or passes on isDebug(), and then probes the database on the
 * logical link. A passing gate appends one or more {security level, name} arrays to a Vector, and
 * setJobResponse turns each array into a child response parameter. The probes catch MCDException
 * and report false, so a missing functional class or primitive just leaves that function out.
 */
package com.ixtatia.common;

import asam.d.MCDDbDataPrimitive;
import asam.d.MCDDbDataPrimitives;
import asam.d.MCDDbFunctionalClass;
import asam.d.MCDDbFunctionalClasses;
import asam.d.MCDDbJobs;
import asam.d.MCDDbLocation;
import asam.d.MCDDiagComPrimitive;
import asam.d.MCDException;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequestParameter;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponseParameter;
import asam.d.MCDResponseParameters;
import asam.d.MCDResult;
import asam.d.MCDValue;

import java.util.Vector;

/**
 * The allow flags are initialised to true and are not assigned anywhere else in this class. So the
 * reported set is narrowed only through the is...Allowed() hooks or the database probes.
 */
public class JobGetSuppFncts extends AbstractEcuJobTemplate {

  /**
   * Each entry is {security level, job name}. setJobResponse parses element 0 with Long.parseLong
   * into an unsigned 32-bit value, so it must be a decimal string; every entry here uses "0".
   */
  private final String[] functJobGetActorList = {"0", "JobGetActorList"};
  private final String[] functJobGetSensorList = {"0", "JobGetSensorList"};
  private final String[] functJobGetRoutineList = {"0", "JobGetRoutineList"};
  private final String[] functJobGetPropertyList = {"0", "JobGetPropertyList"};

  private final String[] functJobGetCodeStringList = {"0", "JobGetCodeStringList"};
  private final String[] functJobReadCodeString = {"0", "JobReadCodeString"};
  private final String[] functJobWriteCodeString = {"0", "JobWriteCodeString"};

  private final String[] functJobUnlockECU = {"0", "JobUnlockECU"};
  private final String[] functJobGetBasicSetting = {"0", "JobGetBasicSettingList"};
  /**
   * The reported name is FLASHJOB, the same text that ecuHasFlashProg compares against primitive
   * semantics through JOBFLASHPROG.
   */
  private final String[] functJobFlashECU = {"0", "FLASHJOB"};
  private final String[] functJobReadErrorMemSupp = {"0", "JobReadErrorMemSupp"};
  private final String[] functEcuReset = {"0", "ECU_Reset_PowerOn_Reset"};

  private static final String JOBFLASHPROG = "FLASHJOB";

  private static final String ECU_RESET_POWER_ON_RESET = "ECU_Reset_PowerOn_Reset";

  /**
   * Both are assigned at the start of executeJobTask and read later by setJobResponse, so they
   * hold the objects of the latest call only.
   */
  protected MCDLogicalLink mcdLink;
  protected MCDJobApi mcdJobHandler;

  private boolean allowActor = true;
  private boolean allowSensor = true;
  private boolean allowRoutine = true;
  private boolean allowProperty = true;
  private boolean allowBasicSettings = true;
  private boolean allowFlash = true;
  private boolean allowCoding = true;
  private boolean allowEcuReset = true;
  private boolean allowErrorMemSupp = true;
  private boolean allowUnlock = true;

  public final void executeJobTask(MCDRequestParameters requestParameters, MCDJobApi mcdJobApi, MCDLogicalLink mcdLogicalLink) throws MCDException, Exception {

    this.mcdLink = mcdLogicalLink;
    this.mcdJobHandler = mcdJobApi;
    // Entries are String[] arrays in append order, and that order becomes the order of the
    // elements in the response.
    Vector supportedFunctions = new Vector();

    boolean availableDataPrimitiveFound;
    //Feld mit Actuatoren
    if ((allowActor && isActuationAllowed()) || isDebug()) {
      // This is true when VW_IO_Control has at least one data primitive, or is listed as a
      // functional class of some job.
      if (functionalClassHasServices("VW_IO_Control", mcdLogicalLink)) {
        // 0, JobnameActor
        supportedFunctions.addElement(functJobGetActorList);
      }
    }
    if ((allowRoutine && isRoutineAllowed()) || isDebug()) {
      if (functionalClassHasServices("VW_Routine", mcdLogicalLink)) {
        //0, JobnameRoutine
        supportedFunctions.addElement(functJobGetRoutineList);
      }
    }
    // Sensor support is probed before its gate is checked, so these database lookups run even when
    // sensor reporting is switched off.
    availableDataPrimitiveFound = false;
    // Feld mit Sensoren
    // Es sind zwei Services moeglich!
    if (functionalClassHasServices("VW_Data", mcdLogicalLink) || functionalClassHasServices("VW_Stored_Data", mcdLogicalLink)) {
      availableDataPrimitiveFound = true;
    }

    if ((allowSensor && isSensorAllowed()) || isDebug()) {
      if (availableDataPrimitiveFound) {
        //0, JobnameSensor
        supportedFunctions.addElement(functJobGetSensorList);
      }
    }

    if (((allowCoding && isCodingAllowed()))|| isDebug()) {
      // A single coding class enables three entries together: the code string list, write and
      // read.
      if (functionalClassHasServices("VW_Variant_Coding", mcdLogicalLink)) {
        //0, JobnameCoding
        supportedFunctions.addElement(functJobGetCodeStringList);
        supportedFunctions.addElement(functJobWriteCodeString);
        supportedFunctions.addElement(functJobReadCodeString);
      }
    }

    if ((allowErrorMemSupp && isErrorMemSuppAllowed()) || isDebug()) {
            // This requires one of three specific primitive names in VW_Fault_Memory; having any
            // primitive in that class is not enough.
            if (ecuHasErrorMemSupp("VW_Fault_Memory", mcdLogicalLink)) {
            	supportedFunctions.addElement(functJobReadErrorMemSupp);
            }
    }
        if ((allowEcuReset && isEcuResetAllowed()) || isDebug()) {
            // This passes only if VW_ECU_Reset contains a primitive named exactly
            // ECU_Reset_PowerOn_Reset.
            if (ecuHasResetService("VW_ECU_Reset", mcdLogicalLink)) {
            	supportedFunctions.addElement(functEcuReset);
            }
        }
    if (((allowBasicSettings && isBasicSettingsAllowed())|| isDebug())) {
      if (functionalClassHasServices("VW_BasicSetting", mcdLogicalLink)) {
    	  supportedFunctions.addElement(functJobGetBasicSetting);
      }
    }

    if ((allowProperty && isPropertyAllowed()) || isDebug()) {
      // Unlike the other gates, this one executes the JobGetPropertyList primitive synchronously
      // on the link rather than only reading the database.
      if (getPropertyListCount(mcdJobApi, mcdLogicalLink) > 0) {
        supportedFunctions.addElement(functJobGetPropertyList);
      }
    }

    // When a flash program is found, unlock is added with it without checking
    // VW_Security_Access; the unlock gate holds on both branches.
    if (((allowFlash && isFlashAllowed())|| isDebug()) && ecuHasFlashProg(mcdLogicalLink))  {
    	  supportedFunctions.addElement(functJobFlashECU);
    	  if (allowUnlock && isUnlockAllowed()) {
    	    supportedFunctions.addElement(functJobUnlockECU);
    	  }
    } else {
      // This branch runs when the flash gate fails or no flash program is found. isDebug() does
      // not override the unlock gate here, unlike every other gate.
      if (allowUnlock && isUnlockAllowed()) {
        if (functionalClassHasServices("VW_Security_Access", mcdLogicalLink)) {
          supportedFunctions.addElement(functJobUnlockECU); 
        }
      }
    }
    // If no gate passed, the Vector is empty and suppFunctions gets no child elements.
    setJobResponse(supportedFunctions);
  }

  /**
   * Adds one child to suppFunctions per entry, holding a securityLevel value and an mcdName
   * string, and logs each name under a header line. It needs mcdLink and mcdJobHandler to have
   * been set by executeJobTask first.
   */
  private void setJobResponse(Vector functionList) throws MCDException {
    MCDValue securityLevelValue = null;
    MCDValue vStrVal = null;

    MCDResponseParameter oJobResponsesParent = null;
    MCDResponseParameter oJobResponse = null;
    MCDResponseParameters oJobResponseParameters = null;
    oJobResponsesParent = responseParameters.getItemByName("suppFunctions");
    info(getEcuShortName(mcdLink) + " supports the following functions:");
    for (int i = 0; i < functionList.size(); i++) {
      oJobResponse = oJobResponsesParent.getParameters().addElement();
      // Element 0 is the level, for example "0" becomes 0L. A non-numeric string would throw
      // NumberFormatException out of the job.
      String securityLevel = ((String[]) functionList.elementAt(i))[0];
      securityLevelValue = mcdJobHandler.createValue(11);
      securityLevelValue.setUint32(Long.parseLong(securityLevel));
      String functionName = ((String[]) functionList.elementAt(i))[1];
      vStrVal = mcdJobHandler.createValue(14);
      vStrVal.setValueAsString(functionName);
      oJobResponseParameters = oJobResponse.getParameters();
      oJobResponseParameters.setParameterWithName("securityLevel", securityLevelValue);
      oJobResponseParameters.setParameterWithName("mcdName", vStrVal);
      info("- " + functionName);
    }
    logResponse(response);
  }

  /**
   * Returns true if the named functional class at the link's database location has at least one
   * data primitive; otherwise it falls back to functionalClassHasJob. Any MCDException during the
   * lookup yields false instead of propagating.
   */
  private boolean functionalClassHasServices(String functionalClassName, MCDLogicalLink mcdLogicalLink) throws Exception {
    boolean functionsFound = false;
    try {
      MCDDbLocation dbLocation = mcdLogicalLink.getDbObject().getDbLocation();
      if (dbLocation.getDbFunctionalClasses().getItemByName(functionalClassName).getDbDataPrimitives().getCount() > 0) {
        functionsFound = true;
      } else {
        functionsFound = functionalClassHasJob(functionalClassName, mcdLogicalLink);
      }
    } catch (MCDException ex) {
      functionsFound = false;
    }
    return functionsFound;
  }

  /**
   * Scans every job at the location and each functional class that job lists, matching short names
   * exactly and case-sensitively. The break only leaves the inner loop, so later jobs are still
   * scanned, but once the flag is true it is never reset. Null job or class collections count as
   * no match.
   */
  private boolean functionalClassHasJob(String functionalClassName, MCDLogicalLink mcdLogicalLink) throws Exception {
    boolean functionIsFound = false;
    try {
      MCDDbLocation dbLocation = mcdLogicalLink.getDbObject().getDbLocation();
      MCDDbJobs dbJobs = dbLocation.getDbJobs();
      if (null != dbJobs) {
        for (int i = 0; i < dbJobs.getCount(); i++) {
          MCDDbFunctionalClasses jobFuncClasses = dbJobs.getItemByIndex(i).getDbFunctionalClasses();
          if(null != jobFuncClasses) {
            for (int j = 0; j < jobFuncClasses.getCount(); j++) {
              MCDDbFunctionalClass oDbFClass = jobFuncClasses.getItemByIndex(j);
              String funcClassName = oDbFClass.getShortName();
              if (funcClassName.equals(functionalClassName)) {
                functionIsFound = true;
                break;
              }
            }
          }
        }
      }
    } catch (MCDException ex) {
      functionIsFound = false;
    }
    return functionIsFound;
  }

  /**
   * Runs JobGetPropertyList with doIdentification set to "no" and counts the elements of its
   * propertyList response parameter. Any MCDException, for example from creating the job or
   * reading a parameter, makes the result 0.
   */
  private int getPropertyListCount(MCDJobApi mcdJobApi, MCDLogicalLink mcdLink) throws Exception, MCDException {
    MCDValue value = null;
    MCDDiagComPrimitive diagComPrimitive = null;
    MCDResult result = null;
    MCDResponseParameter outPropertyList = null;
    int listCount = 0;
    try {
      value = mcdJobApi.createValue(14);
      value.setValueAsString("no");
      diagComPrimitive = mcdLink.createDiagComPrimitiveByName("JobGetPropertyList");
      MCDRequestParameter reqParam = diagComPrimitive.getRequest().getRequestParameters().getItemByName("doIdentification");
      reqParam.setValue(value);
      result = diagComPrimitive.executeSync();
      // The primitive is removed right after execution, before the result is read. The catch
      // checks whether result is still null so that it only removes the primitive when execution
      // never returned.
      mcdLink.removeDiagComPrimitive(diagComPrimitive);
      outPropertyList = result.getResponses().getItemByIndex(0).getResponseParameters().getItemByName("propertyList");
      listCount = (int) outPropertyList.getParameters().getCount();
      // Only the first element is inspected. For example, a list whose first element has zero
      // child parameters counts as 0 even if the list holds three elements.
      if ((listCount > 0) && (outPropertyList.getParameters().getItemByIndex(0).getParameters().getCount() <= 0)) {
        listCount = 0;
      }
    } catch (MCDException ex) {
      // removed above once the job has returned a result
      if (result == null && diagComPrimitive != null) {
        mcdLink.removeDiagComPrimitive(diagComPrimitive);
      }
      listCount = 0;
    }
    return listCount;
  }

  /**
   * Walks all data primitives of the class looking for one of three short names, compared
   * case-insensitively. The loop does not stop at a match, but the flag stays true once set. Any
   * MCDException gives false.
   */
  private boolean ecuHasErrorMemSupp(String functionalClassName, MCDLogicalLink mcdLogicalLink) throws Exception {
    boolean supported = false;
    MCDDbDataPrimitives databaseDataPrimitives;
    MCDDbDataPrimitive CDBdataPrimitive;
    try {
      databaseDataPrimitives = mcdLogicalLink.getDbObject().getDbLocation().getDbFunctionalClasses().getItemByName(functionalClassName).getDbDataPrimitives();
      for (int i = 0; i < databaseDataPrimitives.getCount(); i++)
      {
        CDBdataPrimitive = databaseDataPrimitives.getItemByIndex(i);
        String functionName = CDBdataPrimitive.getShortName();
        if  (functionName.equalsIgnoreCase("Fault_Memory_Read_2ByteHex_All_Supported") || 
             functionName.equalsIgnoreCase("FaultMem_RDtcBSMR") ||
             functionName.equalsIgnoreCase("FaultMem_ReportSupportedDTCs")) {
        	supported = true;
        }
      }
    } catch (MCDException ex) {
      supported = false;
    }
    return supported;
  }

/**
 * Does the same scan as ecuHasErrorMemSupp, but matches only ECU_Reset_PowerOn_Reset, exactly and
 * case-sensitively.
 */
private boolean ecuHasResetService(String functionalClassName, MCDLogicalLink mcdLogicalLink) throws Exception {
    boolean supported = false;
    MCDDbDataPrimitives databaseDataPrimitives;
    MCDDbDataPrimitive CDBdataPrimitive;
    try {
      databaseDataPrimitives = mcdLogicalLink.getDbObject().getDbLocation().getDbFunctionalClasses().getItemByName(functionalClassName).getDbDataPrimitives();
      String functionName;
      for (int i = 0; i < databaseDataPrimitives.getCount(); i++)
      {
        CDBdataPrimitive = databaseDataPrimitives.getItemByIndex(i);
        functionName = CDBdataPrimitive.getShortName();
        if (functionName.equals("ECU_Reset_PowerOn_Reset")) {
          supported = true;
        }

      }
    } catch (MCDException ex) {
      supported = false;
    }
    return supported;
  }

  /**
   * Searches all data primitives at the location, not just one functional class, and matches on a
   * semantic equal to FLASHJOB. An MCDException on any single item ends the search with false,
   * even if later items would match. Any other Exception is also caught and returns false, so this
   * method never throws.
   */
  private boolean ecuHasFlashProg(final MCDLogicalLink mcdLogicalLink) {
    try {
        MCDDbDataPrimitives databaseDataPrimitives = mcdLogicalLink.getDbObject().getDbLocation().getDbDataPrimitives();
        for (int i = 0; i < databaseDataPrimitives.getCount(); i++) {
            try {
                MCDDbDataPrimitive CDBdataPrimitive = databaseDataPrimitives.getItemByIndex(i);
                if (CDBdataPrimitive.getSemantic().equals(JOBFLASHPROG)) {
                    return true;
                }
            } catch (MCDException ex) {
                return false;
            }
        }
        return false;
    } catch (Exception e) {
        return false;
    }
  }
  /**
   * These are overridable hooks that each return true here. executeJobTask ANDs each one with its
   * matching private allow flag.
   */
  public boolean isCodingAllowed() {
    return true; 
  }

  public boolean isFlashAllowed() {
	return true;
  }
  public boolean isSensorAllowed() {
	return true;
  }
  public boolean isRoutineAllowed() {
	return true;
  }
  public boolean isBasicSettingsAllowed() {
    return true;  
  }
  public boolean isActuationAllowed() {
    return true;
  }
  public boolean isEcuResetAllowed() {
    return true;
  }
  public boolean isErrorMemSuppAllowed() {
    return true;
  }
  public boolean isPropertyAllowed()  {
    return true;  
  }
  public boolean isUnlockAllowed() {
    return true;
  }
}
