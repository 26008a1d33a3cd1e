/*
 * Writes a variant-coding code string to the ECU and checks it by reading it back, setting the
 * output "success" to "yes" or "no". executeJobTask drives the sequence: probe for
 * ServiceData_Write, preset the outputs, read and check the inputs, read the current code string
 * to learn its length, unlock through JobSecurityAccess, write the WSC if the probe succeeded,
 * write the code string, then read it again and compare it with the system-parameter bytes masked
 * out. Each helper records its own error in the inherited jobResult and signals failure with null
 * or false, so the caller only returns early and the preset "no" stays in place. Each diagnostic
 * primitive is removed from the link after it runs, or in the catch block.
 */
package com.ixtatia.uds.esp9cei;

import asam.d.MCDDataPrimitive;
import asam.d.MCDDbDataPrimitive;
import asam.d.MCDDbDataPrimitives;
import asam.d.MCDException;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequest;
import asam.d.MCDRequestParameter;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponseParameter;
import asam.d.MCDResult;
import asam.d.MCDService;
import asam.d.MCDSingleEcuJob;
import asam.d.MCDValue;

import com.ixtatia.common.AbstractEcuJobTemplate;
import com.ixtatia.common.LibraryFactory;

import java.util.Arrays;

public class JobWriteCodeString extends AbstractEcuJobTemplate {
  /**
   * Runs the whole write-and-verify sequence; every early return leaves "success" at the "no" set
   * by initResponseParameter.
   */
  public final void executeJobTask(MCDRequestParameters pars, MCDJobApi api, MCDLogicalLink link) throws MCDException, Exception {
    String success = "";
    byte[] codeString = null;
    byte[] wscCode = null;
    MCDResponseParameter success_par = null;
    // WSC coding is written if a service is available for this specific ECU variant
    boolean wscAvailable = isWscAvailable(api, link);
    // init output parameters, exit if error has occured
    success_par = initResponseParameter(api,success_par);
    // A null here means the "success" output could not be looked up; the error is already stored
    // in jobResult.
    if( success_par == null ){
      return;
    }
    String codeStringID;
    try{
      // read input values: codeStringID, codeString
      codeStringID = (String)getValue(pars.getItemByName("codeStringID").getValue());
      // The "codeString" and "wsc" inputs are taken as raw byte fields; a missing parameter throws
      // and is reported through the catch blocks below.
      codeString = pars.getItemByName("codeString").getValue().getBytefield();
      wscCode = pars.getItemByName("wsc").getValue().getBytefield();
      // The WSC must be exactly 6 bytes long, since writeWscCode copies these bytes into the front
      // of the ServiceData_Write buffer.
      if( wscCode.length != 6 ){
        // Wrong WSC code length
        String e_str = "WSC code length need to be 6 bytes: ";
        jobResult.setError(api.createError(JOB_ERRORCODE, "", VENDORCODE_INPUTPARAMETERS, e_str, 2051));
        return;
      }
    }
    catch(MCDException e){
      String e_str = getMCDError("Error reading input parameter: ",e);
      jobResult.setError(api.createError(JOB_ERRORCODE, "", VENDORCODE_INPUTPARAMETERS, e_str, 2051));
      return;
    }
    catch(Exception ex){
      String e_str = "Error reading input parameter: "+ex.toString();
      jobResult.setError(api.createError(JOB_ERRORCODE, "", VENDORCODE_INPUTPARAMETERS, e_str, 2051));
      return;
    }
    // read code string, returns null if error has occured
    MCDResult result = readCodeString(link, api, codeStringID);
    // readCodeString has already stored the error in jobResult, so the job simply stops here.
    if( result == null ){
      return;
    }
    // Get value of read back code string
    MCDResponseParameter resp = result.getResponses().getItemByIndex(0).getResponseParameters().getItemByName("codeString");
    byte[] readBackCodeString = null;
    try{
      readBackCodeString = resp.getValue().getBytefield();
    }
    catch(MCDException e){
      String e_str = getMCDError("Error reading value of parameter 'codeString': ", e);
      jobResult.setError(api.createError(JOB_ERRORCODE, "", VENDORCODE_INPUTPARAMETERS, e_str, 2051));
      return;
    }
    info("Code string length = "+readBackCodeString.length);
    // compare code string length with passed codeString parameter
    if( codeString.length != readBackCodeString.length ){
      String s = "The passed CodeString size does not match "+readBackCodeString.length+" bytes required ";
      // jobResult is replaced by a newly created result carrying the message s, and the same
      // message is then set as its error.
      jobResult = apiJobObject.createResult(1794,
                                           53327,
                                           s,
                                           53327,
                                           s,
                                           2051);
      jobResult.setError(api.createError(53327, s, 53327, s, 2051));
      return;
    }
    boolean secOK = false;
    try{
      secOK = doSecurityAccess( api, link);
    }
    catch(MCDException e){
      error(getMCDError("Error unlocking ECU. ",e));
    }
    catch(Exception ex){
      error("Error unlocking ECU. "+ex.toString());
    }
    // The unlock outcome is only written to the log; the sequence continues past this point either
    // way.
    if( !secOK ){
      error("Unlocking of ECU failed!");
    }
    // wscAvailable was determined by the probe at the start; the WSC is written before the code
    // string, and a failed WSC write ends the job before the code string is touched.
    if( wscAvailable ){
      // wsc code write available
      info("wsc code write available");
      if( !writeWscCode(api, link, wscCode) ){
        // error has occured, job aborted
        return;
      }
    } // if( wscAvailabe)
    // write code string, returns null if erro has occured
    MCDRequest req = writeCodeString( api, link, codeStringID, codeString);
    if( req == null){
      return;
    }
    // make byte array mask to exclude system parameter values from being compared to
    byte[] mask = makeArrayMask(codeString, req);
    info("Byte-Mask:"+getByteArrayAsString(mask));
    // read code string back from ECU and compare it to the one sent
    // read code string, returns null if error has occured
    result = readCodeString(link, api, codeStringID);
    if( result == null ){
      return;
    }
    // Get value of read back code string
    resp = result.getResponses().getItemByIndex(0).getResponseParameters().getItemByName("codeString");
    byte [] valueFromECU = null;
    try{
      valueFromECU = resp.getValue().getBytefield();
    }
    catch(MCDException e){
      String e_str = getMCDError("Error reading value of parameter 'codeString': ", e);
      jobResult.setError(api.createError(JOB_ERRORCODE, "", VENDORCODE_INPUTPARAMETERS, e_str, 2051));
      return;
    }
    MCDValue mcd_value = null;
    try{
      mcd_value = api.createValue(14);
      // This is the only place "success" can become "yes": every unmasked byte read back must
      // equal the input byte at the same position.
      if( isBytefieldEqual(valueFromECU,codeString,mask) ){
        mcd_value.setValueAsString("yes");
      }
      else{
        mcd_value.setValueAsString("no");
      }
      success_par.setValue(mcd_value);
      info("success = "+mcd_value.getValueAsString());
    }
    catch(MCDException e){
      String e_str = getMCDError("Error accessing output parameter ", e);
      jobResult.setError(api.createError(JOB_ERRORCODE, "", VENDORCODE_OUTPUTPARAMETERS, e_str, 2051));
    }
  } // executeJobTask

  /**
   * Builds the write PDU from the service's leading constant bytes followed by the code string,
   * sends it, and returns the request so makeArrayMask can inspect its parameters; null means an
   * error was stored in jobResult.
   */
  private MCDRequest writeCodeString( MCDJobApi api, MCDLogicalLink link, String codeStringID, byte[] codeString) throws Exception {
    String codeStringServiceName = getCodeStringWriteService(link,codeStringID);
    MCDService service = null;
    try{
      service = (MCDService)link.createDiagComPrimitiveByName(codeStringServiceName);
      MCDRequest request = service.getRequest();
      // byte length of the leading constant parameters
      MCDRequestParameters pars = request.getRequestParameters();
      MCDRequestParameter par = null;
      int byteOffSetOfCodeString = 0;
      // Sums the byte lengths of the leading constant parameters among the first three and stops
      // at the first non-constant one. Example: if parameters 0 and 1 are constant with 1 and 2
      // bytes and parameter 2 is not, the offset is 3.
      for(int i=0;i<3;i++){
        par = pars.getItemByIndex(i);
        if( par.getDbObject().isConstant() ){
          byteOffSetOfCodeString += (int)par.getDbObject().getByteLength();
        }
        else{
          break;
        }
      }
      // code string is inserted behind the constant bytes of the pdu
      byte[] bowpdu = request.getPDU().getBytefield();
      // The PDU length is the constant prefix plus the code string, so any bytes of the default
      // PDU after the prefix are replaced, not kept.
      byte[] writeCallPDU = new byte[byteOffSetOfCodeString+codeString.length];
      // leading constant bytes
      System.arraycopy(bowpdu, 0, writeCallPDU, 0, byteOffSetOfCodeString);
      // Copy code string behind
      System.arraycopy(codeString, 0, writeCallPDU, byteOffSetOfCodeString, codeString.length);
      MCDValue value = api.createValue(3);
      value.setBytefield(writeCallPDU);
      // set pdu, log request and sent synchronously
      request.enterPDU(value);
      logTx(request);
      MCDResult result = service.executeSync();
      logRx(result);
      // The primitive is removed right after execution so it does not stay registered on the link
      // whether or not the result is good.
      link.removeDiagComPrimitive(service);
      // handle any occured errors, abort if necessary
      if( hasRelevantError(result) ){
        jobResult.setError(result.getError());
        return null;
      }
      else if( !isValidResult(result) ){
        int negResponseCode = convertBytefieldToInt(result.getResponses().getItemByIndex(0).getResponseMessage().getBytefield());
        String str = "Negative Response: "+result.getServiceShortName();
        jobResult.setError(api.createError(JOB_ERRORCODE, "", negResponseCode, str, 2051));
        return null;
      }
      info("write code str is successfully done");
      return request;
    }
    catch(MCDException e){
      String e_str = getMCDError("Error executing "+codeStringServiceName+": ",e);
      jobResult.setError(api.createError(JOB_ERRORCODE, "", VENDORCODE_SERVICE, e_str, 2051));
      // The service is removed only if it was created; a failure in createDiagComPrimitiveByName
      // leaves nothing to remove.
      if( service != null ){
        link.removeDiagComPrimitive(service);
      }
      return null;
    }
  } // writeCodeString

  /**
   * Writes the WSC through ServiceData_Write. It returns true on success, and false after storing
   * an error in jobResult.
   */
  private boolean writeWscCode(MCDJobApi api, MCDLogicalLink link,byte[] wsc) throws Exception, MCDException{
    // WSC coding is carried out
    MCDService writeServiceData = null;
    try{
      writeServiceData = (MCDService) link.createDiagComPrimitiveByName("ServiceData_Write");
      // determine the length of record buffer given by the parameter Speicher of writeServiceData
      MCDRequest reqWriteServiceData = writeServiceData.getRequest();
      MCDRequestParameters reqParsWriteServiceData = reqWriteServiceData.getRequestParameters();
      // set the value of parameter Speicher in a bytefield with x7F bytes
      MCDRequestParameter par = reqParsWriteServiceData.getItemByName("Speicher");
      // The buffer takes the byte length of parameter "Speicher", is filled with 0x7F and starts
      // with the WSC bytes. Example: a 10-byte Speicher holds the 6 WSC bytes followed by four
      // 0x7F bytes. Speicher must be at least wsc.length bytes; otherwise the copy throws
      // ArrayIndexOutOfBoundsException, which this catch does not handle.
      byte[] byteArray = new byte[(int)par.getDbObject().getByteLength()];
      java.util.Arrays.fill(byteArray, (byte)0x7f);
      for(int i=0; i<wsc.length;i++){
        byteArray[i]=wsc[i];
      }
      MCDValue value = api.createValue(3);
      value.setBytefield(byteArray);
      par.setValue(value);
      // log request and send
      logTx(reqWriteServiceData);
      MCDResult result = writeServiceData.executeSync();
      // log response
      logRx(result);
      link.removeDiagComPrimitive(writeServiceData);
      // handle any occured errors, abort if necessary
      if( hasRelevantError(result)){
    	  jobResult.setError(result.getError());
        error("ServiceData_Write has error");
        return false;
      }
      else if( !isValidResult(result) ){
        // negative response received -> abort job
        int negResponseCode = convertBytefieldToInt(result.getResponses().getItemByIndex(0).getResponseMessage().getBytefield());
        String e_str = "Negative Response: "+result.getServiceShortName();
        jobResult.setError(api.createError(JOB_ERRORCODE, "", negResponseCode, e_str, 2051));
        error("WSC coding not successful, job aborted");
        return false;
      }
      info("ServiceData_Write sucessfully executed.");
    }
    catch(MCDException e){
      String e_str = getMCDError("Error occured during execution of service ServiceData_Write",e);
      jobResult.setError(api.createError(JOB_ERRORCODE, "", VENDORCODE_SERVICE, e_str, 2051));
      if( writeServiceData != null ){
        link.removeDiagComPrimitive(writeServiceData);
      }
      return false;
    }
    return true;
  }

  /**
   * Presets "success" to "no" and "nextFunction" to getNextFunction(). It returns null only when
   * the lookup of "success" itself throws; a later failure in the block still returns the
   * parameter, with the error stored in jobResult.
   */
  private MCDResponseParameter initResponseParameter( MCDJobApi api, MCDResponseParameter success_par) throws MCDException{
    // initialize output parameters
    try{
      success_par = responseParameters.getItemByName("success");
      MCDValue value = api.createValue(14);
      value.setValueAsString("no");
      success_par.setValue(value);

      MCDResponseParameter next_par = responseParameters.getItemByName("nextFunction");
      MCDValue value2 = api.createValue(14);
      value2.setValueAsString(getNextFunction());
      next_par.setValue(value2);
    }
    catch(MCDException e){
      String e_str = getMCDError("Error accessing output parameter: ",e);
      jobResult.setError(api.createError(JOB_ERRORCODE, "", VENDORCODE_OUTPUTPARAMETERS, e_str, 2051));
    }
    return success_par;
  } // initResponseParameter

  /**
   * Runs JobSecurityAccess with the ECU short name, SERIE 1 and ACCESSLEVEL 9. A RETURNCODE of 0
   * or 2 counts as failure and any other value as success; any exception is logged and yields
   * false rather than propagating.
   */
  private boolean doSecurityAccess(final MCDJobApi api, final MCDLogicalLink vLink ) throws MCDException, Exception{
    info("doSecurityAccess");
    boolean retVal = true;
    MCDSingleEcuJob job = null;
    try{
      job = (MCDSingleEcuJob)vLink.createDiagComPrimitiveByName("JobSecurityAccess");
      MCDRequest request = job.getRequest();
      MCDRequestParameters pars = request.getRequestParameters();
      MCDRequestParameter par = pars.getItemByName("ECU");
      MCDValue val = api.createValue(3);
      // The ECU short name is passed as the bytes of its String in the platform default charset.
      val.setBytefield(getEcuShortName(vLink).getBytes());
      par.setValue(val);
      // set parameter SERIE
      par = pars.getItemByName("SERIE");
      val = api.createValue(11);
      val.setUint32(1);
      par.setValue(val);
      // set parameter ACCESSLEVEL to 0x0009
      par = pars.getItemByName("ACCESSLEVEL");
      val = api.createValue(11);
      val.setUint32(9);
      par.setValue(val);
      // execute synchronously
      MCDResult result = job.executeSync();
      // The job is removed before its response is read; the result object is used after the
      // removal.
      vLink.removeDiagComPrimitive(job);
      MCDResponseParameter ret_par = result.getResponses().getItemByIndex(0).getResponseParameters().getItemByName("RETURNCODE");
      try{
        if( ret_par.getValue().getUint32() == 0 ){
          error("SecAccess was not successfull");
          return false;
        }
        else if (ret_par.getValue().getUint32() == 2 ){
          error("SecAccess was not successfull! FATAL ERROR");
          return false;
        }
      }
      catch(MCDException e){
        error("Error reading value of 'RETURNCODE': "+e);
        error("SecAccess was not successfull");
        return false;
      }
      info("SecAccess successful!!!");
    }
    catch(Exception e){
      error( "general error: "+e);
      e.printStackTrace(System.out);
      if( job != null ){
        vLink.removeDiagComPrimitive(job);
      }
      return false;
    }
    return retVal;
  } // end do security access

  public String getNextFunction(){
    return "none";
  }

  /**
   * Probes for ServiceData_Write by creating it and removing it straight away. An MCDException
   * from either call is taken to mean the service is not available for this ECU variant.
   */
  private boolean isWscAvailable(MCDJobApi api, MCDLogicalLink link) throws MCDException{
    boolean avail = true;
    try{
      link.removeDiagComPrimitive(link.createDiagComPrimitiveByName("ServiceData_Write"));
      info("WSC-Service is available");
    }
    catch(MCDException e){
      avail = false;
      info("WSC-Service is not available");
    }
    return avail;
  }

  /**
   * Runs JobReadCodeString for the given ID with doIdentification "no" and returns the whole
   * result, so that callers read "codeString" from its first response. It returns null after
   * storing an error in jobResult.
   */
  private MCDResult readCodeString(MCDLogicalLink link, MCDJobApi api, String codeStringID) throws MCDException, Exception {
    MCDDataPrimitive codeStrReadJob = null;
    MCDResult result = null;
    byte[] codeString = null;
    try{
      codeStrReadJob = (MCDDataPrimitive)link.createDiagComPrimitiveByName("JobReadCodeString");
      MCDRequestParameters pars = codeStrReadJob.getRequest().getRequestParameters();
      // set code string id
      MCDValue value = api.createValue(14);
      value.setValueAsString(codeStringID);
      pars.getItemByName("codeStringID").setValue(value);
      // set parameter doIdentification to "no"
      value = api.createValue(14);
      value.setValueAsString("no");
      pars.getItemByName("doIdentification").setValue(value);
      // execute synchronously
      result = codeStrReadJob.executeSync();
      link.removeDiagComPrimitive(codeStrReadJob);
      // handle if any error occured
      if( hasRelevantError(result) ){
        jobResult.setError(result.getError());
        return null;
      }
      else if( !isValidResult(result) ){
        int negResponseCode = convertBytefieldToInt(result.getResponses().getItemByIndex(0).getResponseMessage().getBytefield());
        String e_str = "Negative Response: "+result.getServiceShortName();
        jobResult.setError(api.createError(JOB_ERRORCODE, "", negResponseCode, e_str, 2051));
        return null;
      }
      // The extracted bytes are used only for the log line below; callers read the value again
      // from the returned result.
      codeString = result.getResponses().getItemByIndex(0).getResponseParameters().getItemByName("codeString").getValue().getBytefield();
    }
    catch(MCDException e){
      String e_str = getMCDError("Error executing JobReadCodeString: ",e);
      jobResult.setError(api.createError(JOB_ERRORCODE, "", VENDORCODE_SERVICE, e_str, 2051));
      if( codeStrReadJob != null ){
        link.removeDiagComPrimitive(codeStrReadJob);
      }
      return null;
    }
    info("Code string read = "+getByteArrayAsString(codeString));
    return result;
  } // readCodeString

  /**
   * Resolves the write service in functional class VW_Variant_Coding. It first tries the exact
   * name "<ID>_Write", then the first short name containing both the ID and "_Write", and finally
   * falls back to the built name. Example: for ID "CS1", with no exact "CS1_Write", a primitive
   * named "CS1_Coding_Write" would be chosen.
   */
  private String getCodeStringWriteService(MCDLogicalLink link, String codeStringID) throws MCDException{
    MCDDbDataPrimitive db_prim = null;
    MCDDbDataPrimitives db_prims = link.getDbObject().getDbLocation().getDbFunctionalClasses().getItemByName("VW_Variant_Coding").getDbDataPrimitives();
    try{
      db_prim = db_prims.getItemByName(codeStringID+"_Write");
    }
    catch(MCDException e){
      // try to find it in list
      for(int i=0;i<db_prims.getCount();i++){
        MCDDbDataPrimitive candidate = db_prims.getItemByIndex(i);
        if( (candidate.getShortName().indexOf(codeStringID) != -1) && (candidate.getShortName().indexOf("_Write") != -1)){
          db_prim = candidate;
          break; // found write service
        }
      }
      if( db_prim == null ){
        return codeStringID+"_Write";
      }
    }
    return db_prim.getShortName();
  } // getCodeStringWriteService

  /**
   * Byte-by-byte equality that skips positions where the mask is 1. Example: a={01,02,03},
   * b={01,FF,03} and mask={0,1,0} give true. The mask must be at least as long as b.
   */
  private boolean isBytefieldEqual(byte[] a, byte[] b,byte[] mask){
    info("comparing byte arrays");
    info("a[]    ="+getByteArrayAsString(a));
    info("mask[] ="+getByteArrayAsString(mask));
    info("b[]    ="+getByteArrayAsString(b));
    if( a.length != b.length ){
      return false;
    }
    for(int i=0;i<b.length;i++){
      if( mask[i] == 1){
         // ignore byte
      }
      else{
        if( a[i] != b[i] ){
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Marks with 1 the code-string positions that hold system-parameter bytes, so that the read-back
   * comparison ignores them. It maps each parameter's PDU byte position to a code-string position
   * by subtracting the constant bytes counted so far.
   */
  private byte[] makeArrayMask( byte[] codeStr, MCDRequest req) throws MCDException{
    info("\ncreate array mask");
    MCDRequestParameters pars = req.getRequestParameters();
    long cnt = pars.getCount();
    MCDRequestParameter par;
    // The mask has the length of the code string, not of the whole PDU, because it is compared
    // with the code string alone.
    byte[] mask = new byte[codeStr.length];
    // Fill the mask with zeros
    Arrays.fill(mask, (byte)0);
    long cnt_constlen = 0;
    for(int i=0;i<cnt;i++){
      par = pars.getItemByIndex(i);
      String sem = par.getDbObject().getSemantic();
      // get byte offset of parameter
      long bytePos = LibraryFactory.instance(par).bytePosFrom(par);
      info(par.getShortName()+"(semantic="+sem+") bp="+bytePos);
      if( par.getDbObject().isConstant() ){
        // count constant byte length
        cnt_constlen+=par.getDbObject().getByteLength();
      }
      else if(LibraryFactory.instance(par).isSystemParameter(par.getDbObject()) ){
        // calculate at what position in the mask, the system parameter bytes are placed
        long pos = (bytePos-cnt_constlen);
        for(int k=(int)pos;k<pos+par.getDbObject().getByteLength();k++){
          mask[k] = 1;
          info("\tSYSPARAM at mask position: "+k+" mask="+mask[k]);
        }
      }
    }
    return mask;
  } // makeArrayMask


} // end of JobWriteCodeString
