/*
 * Builds the list of functions an ECU supports and writes it into "suppFunctions" as
 * securityLevel/mcdName pairs. A function is listed only if its allow flag is set and the ECU's
 * database has matching content. That content can be a non-empty functional class, a job assigned
 * to that class, a named fault-memory or reset primitive, a non-empty list from running
 * JobGetPropertyList, or a FLASHJOB primitive. It also runs JobUnlockECU, but that result is only
 * logged and does not change the list. In debug mode every allow flag is switched on first.
 */
package com.ixtatia.kwp.arcade906;

import asam.d.MCDDbDataPrimitives;
import asam.d.MCDDbFunctionalClass;
import asam.d.MCDDbFunctionalClasses;
import asam.d.MCDDbJobs;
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

import com.ixtatia.common.AbstractEcuJobTemplate;

import java.util.Vector;

/**
 * Allgemeiner Diagnosejob: JobGetSuppFncts
 * 
 */
public class JobGetSuppFncts extends AbstractEcuJobTemplate {
  
  /**
   * This name is both reported as a function and matched exactly against primitive short names in
   * ecuHasResetService.
   */
  private static final String ECU_RESET_POWER_ON_RESET = "ECU_Reset_PowerOn_Reset";

  // Job Flash
  private static final String JOBFLASHPROG = "FLASHJOB";

  // Basisdefinition fuer Fkt sind
  // [0] : Security Access Level
  // [1] : Servicename
  private final String[] functJobGetActorList =     {"0","JobGetActorList"};
  /**
   * Slot 0 must be a decimal string, because Long.parseLong reads it when the list is written.
   */
  private final String[] functJobGetSensorList =    {"0","JobGetSensorList"};
  private final String[] functJobGetRoutineList =   {"0","JobGetRoutineList"};
  private final String[] functJobGetPropertyList =  {"0","JobGetPropertyList"};
  private final String[] functJobGetCodeStringList ={"0","JobGetCodeStringList"};
  private final String[] functJobReadCodeString =   {"0","JobReadCodeString"};
  private final String[] functJobWriteCodeString =  {"0","JobWriteCodeString"};
  private final String[] functJobUnlockECU =        {"0","JobUnlockECU"};
  private final String[] functJobGetBasicSetting =  {"0","JobGetBasicSettingList"};
  /**
   * FLASHJOB is also the semantic that ecuHasFlashProg looks for.
   */
  private final String[] functJobFlashECU =         {"0",JOBFLASHPROG};
  private final String[] functJobReadErrorMemSupp = {"0","JobReadErrorMemSupp"};
  private final String[] functEcuReset =            {"0",ECU_RESET_POWER_ON_RESET};
  
  // Flags welche Funktionen beachtet werden sollen
  private  boolean allowActor =         true;
  private  boolean allowSensor =        true;
  private  boolean allowRoutine =       true;
  private  boolean allowProperty =      true;
  private  boolean allowBasicSettings = true;
  private  boolean allowFlash =         true; 
  /**
   * Coding is off unless debug mode runs allowAllFuncts.
   */
  private  boolean allowCoding =        false;
  private  boolean allowEcuReset =      true;
  private  boolean allowErrorMemSupp =  true;
  private  boolean allowUnlock =        true; 

  public final void executeJobTask(MCDRequestParameters requestParams, MCDJobApi mcdApi, MCDLogicalLink mcdLink) throws MCDException, Exception {
	  
    // allowAllFuncts writes instance fields, so on a reused instance the flags stay on after a
    // debug run.
    if (isDebug()) allowAllFuncts();      

    MCDResponseParameter mcdRespParamOutputParam = null;
    MCDResponseParameters mcdRespParamOutputParams = null;
    MCDResponseParameter mcdRespParamSupportedFunctions = null;
    MCDValue mcdValueSecurityLevel = null;
    MCDValue mcdValueMcdName = null;
    

    // vector holding securityLevel/serviceName pairs for supported
    // functions
    Vector suppFnctsVector = new Vector();

    
    boolean ecuUnlocked = false;

    
    // 1) zunaechst alle notwendigen Dienste abfragen

    // JobGetActorList
    if (allowActor && functionalClassHasServices("VW_IO_Control", mcdLink))
      suppFnctsVector.addElement(functJobGetActorList);

    
    // JobGetRoutineList
    if (allowRoutine && functionalClassHasServices("VW_Routine", mcdLink))
      suppFnctsVector.addElement(functJobGetRoutineList);


    // since SAE Data/Stored Data may be not defined seperately, check for
    // functional jobs with the same functional class
    boolean hasFncs = functionalClassHasServices("VW_Data", mcdLink) || functionalClassHasServices("VW_Stored_Data", mcdLink);

    // JobGetSensorList
    if (allowSensor && hasFncs) suppFnctsVector.addElement(functJobGetSensorList);
    
    // JobReadCodeString / JobWriteCodeString / JobGetCodeStringList
    if (allowCoding && functionalClassHasServices("VW_Variant_Coding", mcdLink)) {
        // The three coding jobs are always added together, in get/write/read order.
        suppFnctsVector.addElement(functJobGetCodeStringList);
        suppFnctsVector.addElement(functJobWriteCodeString);
        suppFnctsVector.addElement(functJobReadCodeString);
    }
    /*jobReadErrorMemSupp*/
    if (allowErrorMemSupp && ecuHasErrorMemSupp("VW_Fault_Memory", mcdLink))
      suppFnctsVector.addElement(functJobReadErrorMemSupp);

    // JobECUReset
    if (allowEcuReset && ecuHasResetService("VW_ECU_Reset", mcdLink)) suppFnctsVector.addElement(functEcuReset);

    // Job Basic Settings
    if (allowBasicSettings && functionalClassHasServices("VW_BasicSetting", mcdLink)) suppFnctsVector.addElement(functJobGetBasicSetting);


    // Job Property List
    if (allowProperty && getPropertyListCount(mcdApi, mcdLink) > 0) suppFnctsVector.addElement(functJobGetPropertyList);

    // Job Flash + UnlockECU
    if (allowFlash && ecuHasFlashProg(mcdLink)) {
      // With a flash job present, JobUnlockECU is listed without checking allowUnlock or the
      // VW_Security_Access class.
      suppFnctsVector.addElement(functJobFlashECU);
      suppFnctsVector.addElement(functJobUnlockECU);
    } else {
      // UnlockECU (evt auch ohne Flashjob )
      if (allowUnlock && functionalClassHasServices("VW_Security_Access", mcdLink))
        suppFnctsVector.addElement(functJobUnlockECU);
    }

    // 2) UnlockECU anwerfen

    try {
      // Unlocking runs after every check, including the JobGetPropertyList run. Its failure is
      // only logged, and the supported functions are still written.
      ecuUnlocked = unlock(mcdApi, mcdLink);
    } catch (MCDException ex) {
      String errorMsg = getMCDError("Error unlocking ECU: ", ex);
      error(errorMsg);
    } catch (Exception ex) {
      String errorMsg = "Error unlocking ECU: " + ex.toString();
      error(errorMsg);
    }

    if (!ecuUnlocked) {
      error("Unlocking of ECU failed!");
    }

    mcdRespParamSupportedFunctions = responseParameters.getItemByName("suppFunctions");

    info(getEcuShortName(mcdLink) + " supports the following functions:");

    for (int i = 0; i < suppFnctsVector.size(); i++) {
      mcdRespParamOutputParam = mcdRespParamSupportedFunctions.getParameters().addElement();
      // The vector order is the output order. Each entry becomes a new structure element whose
      // securityLevel comes from slot 0 (here always "0") and whose mcdName comes from slot 1.
      String secLevelString = ((String[]) suppFnctsVector.elementAt(i))[0];
      mcdValueSecurityLevel = mcdApi.createValue(11);
      mcdValueSecurityLevel.setUint32(Long.parseLong(secLevelString));

      String mcdNameString = ((String[]) suppFnctsVector.elementAt(i))[1];
      mcdValueMcdName = mcdApi.createValue(14);
      mcdValueMcdName.setValueAsString(mcdNameString);

      mcdRespParamOutputParams = mcdRespParamOutputParam.getParameters();
      mcdRespParamOutputParams.setParameterWithName("securityLevel", mcdValueSecurityLevel);
      mcdRespParamOutputParams.setParameterWithName("mcdName", mcdValueMcdName);

      info("- " + mcdNameString);
    }
  }
  
  private void allowAllFuncts() {
    allowActor =         true;
    allowSensor =        true;
    allowRoutine =       true;
    allowProperty =      true;
    allowBasicSettings = true;
    allowFlash =         true; 
    allowCoding =        true;
    allowEcuReset =      true;
    allowErrorMemSupp =  true;
    allowUnlock =        true;  
  }
  /**
   * Returns true if the class has at least one data primitive, or, failing that, if a job is
   * assigned to a class with that exact name. An MCDException in the first lookup gives false
   * without trying the job check.
   */
  private boolean functionalClassHasServices(String theFCName, MCDLogicalLink theOdxLink) throws Exception {
    boolean result = false;

    try {
      // get the Functional Class
      MCDDbFunctionalClass serviceFc = theOdxLink.getDbObject().getDbLocation().getDbFunctionalClasses().getItemByName(theFCName);

      // check if it has jobs !
      MCDDbDataPrimitives sensorJobs = serviceFc.getDbDataPrimitives();
      long nJobs = sensorJobs.getCount();
      if (nJobs > 0) {
        result = true;
      } else {
        // check for jobs with same FC
        if (functionalClassHasJob(theFCName, theOdxLink))
          result = true;
      }

    } catch (MCDException me) {
      result = false;
    }
    return result;
  }

  /**
   * The break leaves only the inner loop, so the remaining jobs are still scanned, but found
   * cannot turn false again unless an MCDException occurs.
   */
  private boolean functionalClassHasJob(String theName, MCDLogicalLink theOdxLink) throws Exception {
    boolean found = false;
    try {
      MCDDbJobs jobs = theOdxLink.getDbObject().getDbLocation().getDbJobs();
      if ( null != jobs ) {
        for (int i = 0; i < jobs.getCount(); i++) {
          MCDDbFunctionalClasses fcs = jobs.getItemByIndex(i).getDbFunctionalClasses();
          if ( null != fcs) {
            for (int j = 0; j < fcs.getCount(); j++) {
              if (fcs.getItemByIndex(j).getShortName().equals(theName)) {
                found = true;
                break;
              }
            }
          }
        }
      }
    } catch (MCDException me) {
      found = false;
    }
    return found;
  }


  /**
   * Runs JobGetPropertyList with doIdentification "no" and counts the entries of its propertyList
   * response. The count becomes 0 when the first entry has no sub-parameters; for example, 3
   * entries whose first is empty give 0. An MCDException also gives 0.
   */
  private int getPropertyListCount(MCDJobApi theApi, MCDLogicalLink theOdxLink) throws Exception, MCDException {
    MCDDiagComPrimitive diagJobGetPropertyList = null;
    int size = 0;
    try {
      MCDValue val = theApi.createValue(14);
      val.setValueAsString("no"); // führt auf jeden Fall die Verarbeitung aus
      
      diagJobGetPropertyList = theOdxLink.createDiagComPrimitiveByName("JobGetPropertyList");
      MCDRequestParameter rpIdentification = diagJobGetPropertyList.getRequest().getRequestParameters().getItemByName("doIdentification");
      rpIdentification.setValue(val);

      MCDResult result = diagJobGetPropertyList.executeSync(); // fuehrt eigentliche JobGetPropertyList-JOB aus 
      // The primitive is removed right after execution, so the catch only has to clean up when
      // execution or setup failed.
      theOdxLink.removeDiagComPrimitive(diagJobGetPropertyList);
      diagJobGetPropertyList = null;
      MCDResponseParameter propsOutList = result.getResponses().getItemByIndex(0).getResponseParameters().getItemByName("propertyList");
      size = (int)propsOutList.getParameters().getCount(); // enthaelt die Anzahl der Subparameter, die holen wir uns
      if (size > 0) {
        MCDResponseParameter firstEl = propsOutList.getParameters().getItemByIndex(0);
        if (firstEl.getParameters().getCount() <= 0) size = 0; // na logisch, keine Subelements, also keine Properties
      }
    } catch (MCDException me) {
      size = 0;
      // still on the link when the exception came before its removal
      if (diagJobGetPropertyList != null) theOdxLink.removeDiagComPrimitive(diagJobGetPropertyList);
    }
    return size;
  }


  /**
   * Returns true if the class contains Fault_Memory_Read_2ByteHex_All_Supported, matched ignoring
   * case. The loop continues after a match, so every primitive name is logged.
   */
  private boolean ecuHasErrorMemSupp(String theFCName, MCDLogicalLink theOdxLink) throws Exception {
    boolean result = false;
    long i;
    
    try {
      // get the Functional Class
      MCDDbFunctionalClass serviceFc = theOdxLink.getDbObject().getDbLocation().getDbFunctionalClasses().getItemByName(theFCName);

      // check if it has jobs !
      MCDDbDataPrimitives sensorJobs = serviceFc.getDbDataPrimitives();

      // check all data primitives
      for (i = 0; i < sensorJobs.getCount(); i++) {
        info("FaultMemoryServices = " + sensorJobs.getItemByIndex(i).getShortName());
        if (sensorJobs.getItemByIndex(i).getShortName().equalsIgnoreCase("Fault_Memory_Read_2ByteHex_All_Supported")) {
          result = true;
        }
      }
    } catch (MCDException me) {
      result = false;
    }
    return result;
  }

  /**
   * Works like ecuHasErrorMemSupp but matches ECU_RESET_POWER_ON_RESET with exact case.
   */
  private boolean ecuHasResetService(String theFCName, MCDLogicalLink theOdxLink) throws Exception {
    boolean result = false;
    try {
      // get the Functional Class
      MCDDbFunctionalClass serviceFc = theOdxLink.getDbObject().getDbLocation().getDbFunctionalClasses().getItemByName(theFCName);

      // check if it has jobs !
      MCDDbDataPrimitives sensorJobs = serviceFc.getDbDataPrimitives();

      // check all data primitives
      for (int i = 0; i < sensorJobs.getCount(); i++) {
        info("ResetService = " + sensorJobs.getItemByIndex(i).getShortName());

        if (sensorJobs.getItemByIndex(i).getShortName().equals(ECU_RESET_POWER_ON_RESET)) {
          result = true;
        }
      }
    } catch (MCDException me) {
      result = false;
    }

    return result;
  }

  /**
   * Scans all data primitives of the ECU location for the FLASHJOB semantic. The first primitive
   * whose semantic cannot be read stops the scan with false, so later primitives are not checked.
   * Every Exception ends in false.
   */
  private boolean ecuHasFlashProg(MCDLogicalLink theOdxLink) {

    MCDDbDataPrimitives primitives = null;

    try {
      // Liste aller Data Primitives
      primitives = theOdxLink.getDbObject().getDbLocation().getDbDataPrimitives();

      // durchlaufen, bis der Flashjob gefunden wurde
      for (int i = 0; i < primitives.getCount(); i++) {

        try {
          if (primitives.getItemByIndex(i).getSemantic().equals(JOBFLASHPROG)) return true;
        }

        catch (MCDException ex) {
          return false;
        }

      }

    } catch (Exception e) {
      return false;
    }

    return false;
    // not found
  }


  /**
   * Runs JobUnlockECU and reads its first response parameter. Any exception reaches the caller;
   * the primitive is removed also when its execution throws.
   */
  private boolean unlock(MCDJobApi theApi, MCDLogicalLink theOdxLink) throws Exception, MCDException {
    boolean accessLevel5Unlocked = false;
    MCDDiagComPrimitive diagJobUnlockECU = null;
    String answer = null;
    MCDValue val = theApi.createValue(14);
    val.setValueAsString("no"); // führt auf jeden Fall die Verarbeitung aus
    
    diagJobUnlockECU = theOdxLink.createDiagComPrimitiveByName("JobUnlockECU");
    MCDRequestParameter rpIdentification = diagJobUnlockECU.getRequest().getRequestParameters().getItemByName("doIdentification");
    rpIdentification.setValue(val);

    MCDResult result;
    try {
      result = diagJobUnlockECU.executeSync(); // fuehrt eigentliche JobUnlockECU-JOB aus 
    } finally {
      theOdxLink.removeDiagComPrimitive(diagJobUnlockECU);
    }
    // Reads the first parameter of the first response as text. Any answer containing "no" counts
    // as locked: "yes" unlocks, while "no" and "none" do not.
    answer = result.getResponses().getItemByIndex(0).getResponseParameters().getItemByIndex(0).getValue().getValueAsString();
    info("answer=" + answer);
    if (answer.indexOf("no") >= 0)
      accessLevel5Unlocked = false;
    else
      accessLevel5Unlocked = true;

    return accessLevel5Unlocked;
  }
  
}
