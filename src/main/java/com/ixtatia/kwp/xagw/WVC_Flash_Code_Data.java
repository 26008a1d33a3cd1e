package com.ixtatia.kwp.xagw;

import asam.d.MCDDbEcu;
import asam.d.MCDDbEcuBaseVariant;
import asam.d.MCDDbEcuVariant;
import asam.d.MCDDbFlashDataBlock;
import asam.d.MCDDbFlashDataBlocks;
import asam.d.MCDDbFlashIdent;
import asam.d.MCDDbFlashIdents;
import asam.d.MCDDbFlashSegment;
import asam.d.MCDDbFlashSegments;
import asam.d.MCDDbFlashSession;
import asam.d.MCDError;
import asam.d.MCDException;
import asam.d.MCDFlashJob;
import asam.d.MCDHexService;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDProtocolParameterSet;
import asam.d.MCDRequest;
import asam.d.MCDRequestParameter;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponse;
import asam.d.MCDResponseParameter;
import asam.d.MCDResponseParameters;
import asam.d.MCDResponses;
import asam.d.MCDResult;
import asam.d.MCDService;
import asam.d.MCDValue;
import asam.job.FlashJobTemplate;

import com.ixtatia.common.ComParams;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

/**
  * This class represents the Flashjob for the XAGW control unit.
  * It executes a sequence of flashcommands and checkroutines to check the flash data.
  */

public class WVC_Flash_Code_Data implements FlashJobTemplate {

  // "Constants"
  final private static String COM_PARAM_RESPONSE_TIMEOUT = "CP_P2Max";
  final private static String COM_PARAM_RC78_RESPONSE_TIMEOUT = "CP_RC78CompletionTimeout";

  final private static String COM_PARAM_CS = "CP_Cs";
  final private static String COM_PARAM_TESTER_PRESENT_SEND_TYPE = "CP_TesterPresentSendType";

  final private static int JOB_ERRORCODE = 53315; // 0xD043

  // Vendor error codes
  final private static int VENDORCODE_JAVA = 0x1F000000;
  final private static int VENDORCODE_JOBSPEZIFIC = 0xCF000000;

  private String vendorDesc = null;
  /**
   * -1 means no vendor code has been recorded. buildErrorResult then returns null unless
   * failureCause or errorObject is set.
   */
  private int vendorCode = -1;
  private MCDError errorObject = null;
  private MCDException failureCause  = null;

   // ECU SPECIFIC KONSTANTEN
  final private static String ECU_RESET = "ECU_Reset_PowerOn_Reset";  // Name des Reset Services
  final private static String REPROG_SESSION = "ECU_Flash_Reprogramming_Session_Start"; //Name des Reprogrammierungs Service
  final private static String[] FINGER_PRINTS = {"ECU_Code_Fingerprint_Write", "ECU_Data_Fingerprint_Write","ECU_Boot_Fingerprint_Write"};
  private String ecuname = "XAGW";
  private int fingerprintMode = 0x9a; // 154 - codeblock
                             // 155 - datablock
                             // 159 - bootblock

  // Functional variables
  private int activeLogicalBlock = 0;
  private int codeBlocks = 0;
  private int dataBlocks = 0;
  private int bootBlocks = 0;
  private Hashtable comparams = new Hashtable();

  // Benchmark variables
  private long startProcess = 0;
  private long endProcessProcess = 0;
  private long startFlash =0;
  private long endFlash =0;
  private long startDownload =0;
  private long endDownload =0;

  // ASAM Fields
  private MCDJobApi mcdJobHandler = null;
  private MCDLogicalLink mcdLink = null;
  private MCDFlashJob mcdApiJobObject=null;

  // ##############################
  // DEBUGVARIABLE FOR SYSTEMOUT
  //#############################
  private boolean debug = false;

  /**
   * Redirects the standard output to a log file when debug mode is set
   */
  private void init(){
      // DEBUG ANFANG
    if (debug){
      try {
        // System.setOut replaces standard output for the whole JVM, not just for this job.
        System.setOut(new PrintStream (new FileOutputStream ("c:/App/Dev/Flashjob.log")));
        log("Debugmodus gesetzt!");
      } catch (Exception e) {
        printException(e);
      }
   }
   //DEBUG ENDE
  }

  /**
   * This is the main flash processing method.
   * The ordering of the flash procedure depends on the individual need.
   * @param mcdJobHandler The main api for all calls to ASAM D Engine
   * @param mcdLink The logical Link
   * @param flashSession The session data which contains e.g. the data blocks for to flash
   * @return true if the sequence of all processed methods passes with success
   * @throws MCDException
   */
  private boolean doRunFlashProcess(MCDJobApi mcdJobHandler, MCDLogicalLink mcdLink, MCDDbFlashSession flashSession) throws MCDException {

    boolean ret = true;
    setProgress(30);

    if (!doStartReprogrammingSession(mcdLink)){
        log("Method was not executed successful. doStartReprogrammingSession");
        return false;
    }

    // The flash steps start 5 seconds after the reprogramming session is requested.
    sleep(5000);

    setProgress(40);

    setProgress(50);

    if (!doFlash(mcdJobHandler, mcdLink, flashSession )){
        log("Method was not executed successful. doFlash");
        return false;
    }

    setProgress(80);

    sleep(2000);

    //Do ecu reset to active the new flashdata
    if (!doEcuReset(mcdJobHandler, mcdLink)){
    	log("Method was not executed successful. doEcuReset");
        // A failed reset does not stop the job here. It still reaches progress 90, and the job is
        // then reported as failed.
        ret=false;
    }

    setProgress(90);

    return ret;
  }

  /** Request SessionControl
   *
   * @param mcdLink
   * @return true if method was executed successful
   * @throws MCDException
   */
  private boolean doStartReprogrammingSession(MCDLogicalLink mcdLink) throws MCDException{
    log("startReprogrammingSession");

    boolean ret=true;

    MCDService fpWriteService= (MCDService) mcdLink.createDiagComPrimitiveByDbObject(mcdLink.getDbObject()
                                                                               .getDbLocation()
                                                                               .getDbServices()
                                                                               .getItemByName(REPROG_SESSION));

    MCDResult result = fpWriteService.executeSync();
    mcdLink.removeDiagComPrimitive(fpWriteService);
    printResult(result);

    if (!checkResult(result))
    {
    	 ret=false;
    }

    return ret;
  }

  /**
   * Write a Fingerprint for the data and code blocks of ECU
   * @param mcdLink
   * @return true if method was executed successful
   * @throws MCDException
   */
  private boolean doWriteFingerPrint(MCDLogicalLink mcdLink) throws MCDException{
    log("doWriteFingerPrint");

    // Any fingerprintMode other than 0x9b or 0x9f falls back to the code fingerprint service.
    String activeFPWriteServiceId = FINGER_PRINTS[0]; //CODE

    //Identify fingerprint to use according to blocktype
    switch ( getFingerprintMode() ) {
    	 case 0x9a: // 154 - codeblock
    	    activeFPWriteServiceId = FINGER_PRINTS[0];
    	 break;
	     case 0x9b: // 155 - datablock
	    	activeFPWriteServiceId = FINGER_PRINTS[1];
	     break;
	     case 0x9f: // 159 - bootblock
	    	activeFPWriteServiceId = FINGER_PRINTS[2];
	     break;
    }

    log("Will use Service: "+ activeFPWriteServiceId);

    MCDService fpWriteService= (MCDService) mcdLink.createDiagComPrimitiveByDbObject(mcdLink.getDbObject()
                                                                               .getDbLocation()
                                                                               .getDbServices()
                                                                               .getItemByName(activeFPWriteServiceId));

    MCDResult result = fpWriteService.executeSync();
    mcdLink.removeDiagComPrimitive(fpWriteService);

    printResult(result);

    if (!checkResult(result))
    {
    	return false;
    }
    log("doWriteFingerPrint successfull");
    return true;
  }

  /**
   * Flash call for the data binaries
   * @param mcdJobHandler The main api for all calls to ASAM D Engine
   * @param mcdLink The logical Link
   * @param flashSession The session data which contains e.g. the data blocks for to flash
   * @return true if method was executed successful
   * @throws MCDException
   */
  private boolean doFlash(MCDJobApi mcdJobHandler,MCDLogicalLink mcdLink, MCDDbFlashSession flashSession) throws MCDException{
   startFlash = System.currentTimeMillis();
    log("doFlash");

    MCDDbFlashDataBlocks datablocks = flashSession.getDbDataBlocks();

    MCDDbFlashDataBlock actDatablock  = null;
    MCDDbFlashIdents ownidents = null;
    MCDDbFlashIdent ownident = null;

    String activeDataKey = null;
    String datablocktype = null;

    final String codeBlock = "CODE";
    final String dataBlock = "DATA";
    final String bootBlock = "BOOT";
    final String unknownBlock = "UNKNOWN";

    int progress = 50;
    // Progress goes from 50 to 80 over the blocks, e.g. 60, 70, 80 for three blocks.
    long steps = datablocks.getCount();

    for ( long i = 0; i < datablocks.getCount(); i++) {

        actDatablock = datablocks.getItemByIndex( i );
        log(actDatablock.getShortName());

        log(actDatablock.getLongName());

        //collect ownident
        ownidents = actDatablock.getDbOwnIdents();
        int j = 0;
        for (;j < ownidents.getCount();) {
            ownident = ownidents.getItemByIndex(j);
            log("OWNIDENT: " + ownident.getShortName());
            j++;
        }

        // Progress advances before the type check, so blocks that are skipped below still count.
        setProgress( progress + (int) (30 * (i + 1) / steps) );

        //Now read relevant variables according to blocktype
        datablocktype = actDatablock.getDataBlockType();
        log("DATABLOCKTYPE: " + datablocktype);

        // UNKNOWN blocks are handled exactly like CODE blocks and share the code block counter.
        if(datablocktype.equalsIgnoreCase(codeBlock) ||  datablocktype.equalsIgnoreCase(unknownBlock)   ){
          fingerprintMode = 0x9a; // 154 - codeblock
          codeBlocks+=1;
          activeLogicalBlock=codeBlocks;
        }else if(datablocktype.equalsIgnoreCase(dataBlock)){
          fingerprintMode = 0x9b; // 155 - datablock
          dataBlocks+=1;
          activeLogicalBlock=dataBlocks;
        }else if(datablocktype.equalsIgnoreCase(bootBlock)){
          fingerprintMode = 0x9f; // 159 - bootblock
          bootBlocks+=1;
          activeLogicalBlock=bootBlocks;
        }else{
          // Any other block type gets no part number, fingerprint, download or check.
          continue;
        }

        // The same session flash key is used as the part number for every block.
        activeDataKey = flashSession.getFlashKey();

	    // getActiveLogicalBlock returns the per-type counter that was just incremented. The first
	    // block of each type gets 1, unless ActiveLogicalBlock moved the starting point.
	    if(!doWritePartnumber(mcdJobHandler, mcdLink, activeDataKey, getActiveLogicalBlock())){
	    	log("Write Partnumber not successful!");
	      return false;
	    }

        // doWriteFingerPrint selects its service through fingerprintMode, which is set by the type
        // branch above. The type branch must therefore run before this call.
        if(!doWriteFingerPrint(mcdLink))
        {
        	log("FingerPrint not successful!");
             return false;
        }

        try {
              startDownload = System.currentTimeMillis();
              log("StartDownloadDataBlock");
              downloadFlashData(actDatablock);
              log("StartDownloadDataBlock done");
              endDownload = System.currentTimeMillis();
        } catch (MCDException e) {
              log("************************************");
              log("************************************");
              log("  EXCEPTION DURING DOWNLOAD DATABLOCK");
              log("************************************");
              log("************************************");
              // This records the exception as failureCause, so execute later rethrows it through
              // buildErrorResult.
              fillVendorInformation(e);
              return false;
        }

        sleep(2000);
        log("Check Flash data");

        if (!doCheckFlashMost(mcdJobHandler, mcdLink, activeDataKey)){
            log("CheckRoutine failed");
            endFlash =System.currentTimeMillis();
            return false;
        }
    }
     endFlash =System.currentTimeMillis();
     log("doFlash with success");
     return true;
  }

  /**
   * Conversion method to convert an integer array into a byte array
   * @param arg
   * @return
   */
  private byte[] getIntAsByte( int[] arg ) {
	  byte[] ret = new byte[arg.length];
	  for ( int i = 0; i < ret.length; i++ ) {
		  // The cast keeps only the low 8 bits, so 0x312 becomes 0x12 and values of 128 or more
		  // become negative bytes.
		  ret[i] = (byte)( arg[i] );
	  }
	  return ret;
  }

  /**
   * Conversion method to convert a byte array into an integer array
   * @param arg
   * @return
   */
  private int[] getByteAsInt( byte[] arg ) {
	  int[] ret = new int[arg.length];
	  for ( int i = 0; i < ret.length; i++ ) {
		  // Bytes are sign-extended, so 0x80..0xFF become negative ints. ASCII digits are below
		  // 0x80 and are not affected.
		  ret[i] = arg[i];
	  }
	  return ret;
  }

  /**
   * Print Methode to display the result which recieved from method implementation
   * @param result
   * @return
   */
  private boolean printResult(MCDResult result){
        return printResult (result, false);
  }

  /**Print Methode to display the result which recieved from method implementation
   *
   * @param result
   * @param printParamValues
   * @return
   */
  private  boolean printResult(MCDResult result, boolean printParamValues){
    // All shown callers ignore the return value. The call still matters because an error result
    // writes vendor information.
    try {
        log("#############################################");
        if (null == result)
        {
          log("PRINT RESULT: Result is null");
          return false;
        }
        else
        {
          log("PRINT RESULT: " + result.getServiceShortName());
          if (result.hasError()){
            log("Result has error");
            MCDError err = result.getError();
            log("ErrorCode: " + err.getCode());
            log("Desc     : " + err.getCodeDescription());
            log("VendorErrorCode: " + err.getVendorCode());
            log("VendorDesc     : " + err.getVendorCodeDescription());
            fillVendorInformation(err.getVendorCode(), err.getVendorCodeDescription());
            return false;
          }else{
            MCDResponses respArray = result.getResponses();
            if (null == respArray){
              log("No responses available!");
              return false;
            }else{
              log("Anzahl Responses: "+ respArray.getCount() );

              for ( int i = 0; i < respArray.getCount(); i++ ){

                MCDResponse resp  = respArray.getItemByIndex(i);
                log("ShortName of Response: " + resp.getShortName());

                //First print byteArray contents
                log("Print Response from ByteArray:");
                MCDValue respmessage = resp.getResponseMessage();
                byte[] message = respmessage.getBytefield();
                // An empty response message skips the byte log and the 0x7F check.
                if ( message.length > 0) {
	                for ( int j = 0; j < message.length; j++) {
	                    if (message[j]< 0)
	                      log("respMessagValue: " +  Integer.toHexString( message[j]+256 ) );
	                    else
	                      log("respMessagValue: " +  Integer.toHexString( (int)( message[j] ) ) );
	                }
	                // A first byte of 0x7F ends printing with false, and later responses are not
	                // printed.
	                if ( ( message[0] < 0 ? message[0]+256 : message[0]) == 0x7f) {
	                    return false;
	                }
                }

                // Now check if ResponseParameters should be printed
                if (! printParamValues )
                  return true;

               log("Print all ResponseParameter with Value: ");
               MCDResponseParameters params = resp.getResponseParameters();

               for ( int j = 0; j < params.getCount(); j++) {
                 MCDResponseParameter param = params.getItemByIndex(j);
                 log("respParameter: " + param.getShortName());
                 log("ParamType: " + param.getType());
                 log("ParamCount: " + param.getParameters().getCount());

                 long count = param.getParameters().getCount();
                 if(count > 0){
                	 log("***************************************");
                     MCDResponseParameters subparams = param.getParameters() ;
                     for(int k =0 ; k < count; k++){
                         param = subparams.getItemByIndex(k);
                         log("respParameter: " + param.getShortName());
                         log("ParamType: " + param.getType());
                         log("ParamCount: " + param.getParameters().getCount());
                         printParameter( subparams.getItemByIndex(k) );
                     }
                     log("***************************************");
                 }else if (param.getType() != 0){
                    printParameter( param );
                 }
              }
              }
            }
          }
        }
        log("END PRINT RESULT");
        log("############################");

    } catch (Exception e) {
        printException(e);
        log("PRINTRESULT WAS NOT SUCCESSFULL");
        return false;
    }
    return true;
  }

  /**
   * Print result parameters to stdout
   * @param param
   * @throws MCDException
   */
  private void printParameter(MCDResponseParameter param ) throws MCDException{

    int valueType = param.getValue().getDataType();
    log("ValueType: "+valueType);
    try {
      switch (valueType) {
        case 19:
          log("Value3        : "+ param.getValue().getBoolean());
          break;
        case 9:
          log("Value7        : "+param.getValue().getInt8());
          break;
        case 13:
          log("Value11       : "+param.getValue().getUint8());
          break;
        case 6:
          log("Value8        : "+param.getValue().getInt16());
          break;
        case 10:
          log("Value12       : "+param.getValue().getUint16());
          break;
        case 7:
          log("Value9        : "+param.getValue().getInt32());
          break;
        case 11:
          log("Value13       : "+param.getValue().getUint32());
          break;
        case 8:
          log("Value10       : "+param.getValue().getInt64());
          break;
        case 12:
          log("Value14       : "+param.getValue().getUint64());
          break;
        case 4:
          log("Value5        : "+param.getValue().getFloat32());
          break;
        case 5:
          log("Value6        : "+param.getValue().getFloat64());
          break;
        case 1:
          log("Value1        : "+param.getValue().getValueAsString());
        break;
        case 2:
          log("Value2        : "+param.getValue().getValueAsString());
        break;
        case 3:
          log("Value4        : "+param.getValue().getValueAsString());
        break;
        case 14:
          log("Value15       : "+param.getValue().getValueAsString());
        break;
      default:
        log ( "MCDValue is a ComplexType");
        log("DATATYPE: "+ valueType );
      }
    }
    catch (Exception e) {
      printException(e);
    }
  }

  /**
   * Call the ECU service for write partnummer and serialnumber
   * @param mcdJobHandler
   * @param mcdLink
   * @param activeDataKey the flash key containing part number and ZGS
   * @param activeLogicalBlock the index of the logical block
   * @return true if method was executed successful
   * @throws MCDException
   */
  private boolean doWritePartnumber(MCDJobApi mcdJobHandler, MCDLogicalLink mcdLink, String activeDataKey, int activeLogicalBlock) throws MCDException{
    log("doWritePartnumber");

    String sachnummer = activeDataKey;

    MCDService writePartNumSrv= (MCDService) mcdLink.createDiagComPrimitiveByDbObject(mcdLink.getDbObject()
                                                                               .getDbLocation()
                                                                               .getDbServices()
                                                                               .getItemByName("Write_ASachnummer_Write"));
    MCDRequest partNumRequest = writePartNumSrv.getRequest();

    int activeIndex  = activeLogicalBlock; // 1.. 2.. 3..

    sachnummer = sachnummer.replace('_','0');

    log("Partnumber: " + sachnummer);
    log("Length    : " + sachnummer.length());
    // String concatenation runs even when debug is off, so a key shorter than 10 characters throws
    // here before any request is sent.
    log("Sachnummer: " + sachnummer.substring(0,10));
    log("ZGS       : " + sachnummer.substring(10));
    log("Index     : " + activeIndex);

    try{
	    // Each parameter is set in its own try block. A failure is only logged, and the service is
	    // still executed with that parameter left as created.
	    MCDRequestParameter param = partNumRequest.getRequestParameters().getItemByName("Index");
	    MCDValue paramValue = param.createValue();
	    paramValue.setUint32(activeIndex);
	    param.setValue(paramValue);
    }catch(MCDException e){
       	 log("setValue 'vIndex' faild");
    }

    try{
	    MCDRequestParameter param = partNumRequest.getRequestParameters().getItemByName("ASachnummer");
	    MCDValue paramValue = param.createValue();
	    paramValue.setBytefield(getSachnummer(sachnummer));
	    param.setValue(paramValue);
    }catch(MCDException e){
    	 log("setValue 'vSachnr' faild");
    }

    try{
	    MCDRequestParameter param = partNumRequest.getRequestParameters().getItemByName("ZGS");
	    MCDValue paramValue = param.createValue();
	    paramValue.setBytefield(getZGS(sachnummer));
	    param.setValue(paramValue);
    }catch(MCDException e){
    	 log("setValue 'zgs' faild");
    }

    MCDResult result = writePartNumSrv.executeSync();
    mcdLink.removeDiagComPrimitive(writePartNumSrv);

    printResult(result, true);

    if (!checkResult(result))
    {
    	log("Write partnumber failed");
    	return false;
    }
    else
    {
    	log("Write partnumber passed");
    	return true;
    }
  }


  /**
   * Call the ECU ActivateNewModul service.
   * @param mcdJobHandler
   * @param mcdLink
   * @param sachnummer
   * @return true if method was executed successful
   * @throws MCDException
   */
  private boolean doActivateNewModule(MCDJobApi mcdJobHandler,MCDLogicalLink mcdLink, String sachnummer) throws MCDException{
    log("doActivateNewModule");

    boolean ret=true;

    MCDResult result = null;

    String writeActivateNewModulSrvId = "Activate_New_Module_Start";

    MCDService activateMostModulSrv = (MCDService) mcdLink.createDiagComPrimitiveByDbObject(mcdLink.getDbObject()
                                                                               .getDbLocation()
                                                                               .getDbServices()
                                                                               .getItemByName(writeActivateNewModulSrvId));

    MCDRequest request = activateMostModulSrv.getRequest();

    log("Partnumber: " + sachnummer);
    log("Length    : " + sachnummer.length());
    log("Sachnummer: " + sachnummer.substring(0,10));
    log("ZGS       : " + sachnummer.substring(10));

    MCDRequestParameter param = request.getRequestParameters().getItemByName("ASachnummer_of_module");
    MCDValue paramValue = param.createValue();
    paramValue.setBytefield(getSachnummer(sachnummer));
    param.setValue(paramValue);

    param = request.getRequestParameters().getItemByName("ZGS_of_module");
    paramValue = param.createValue();
    paramValue.setBytefield(getZGS(sachnummer));
    param.setValue(paramValue);

    result = activateMostModulSrv.executeSync();
    mcdLink.removeDiagComPrimitive(activateMostModulSrv);

    if (!checkResultAndResponse(result))
    {
    	  log("Activate New Module failed");
          ret=false;
    }
    else
    {
        // Only the first response's Activate_Status_1 is read. Any value other than 0 fails the
        // activation.
        long status = result.getResponses().getItemByIndex(0).getResponseParameters().getItemByName("Activate_Status_1").getValue().getUint32();

        if (status != 0){
        	log("ActivatNewModul -- Status nicht ok: "+status);
        	fillVendorInformation(VENDORCODE_JOBSPEZIFIC,"Neue Software konnte nicht aktiviert werden.");
        	ret=false;
        }
        else
        {
          	log("ActivatNewModul -- Status ok: "+status);
        }
    }
    return ret;
  }

  /**
   * Active logical Block
   * @return int activeLogicalBlock
   */
  private int getActiveLogicalBlock()
  {
	  return activeLogicalBlock;
  }

  /**
   * Set the active logical block to parameter activeLogicalBlock
   * @param activeLogicalBlock
   */
  private void setActiveLogicalBlock(int activeLogicalBlock)
  {
	  this.activeLogicalBlock = activeLogicalBlock;
  }

  /**
   * fingerprintMode
   * @return int fingerprintMode
   */
  private int getFingerprintMode()
  {
	  return fingerprintMode;
  }

  /**
   * Set the fingerprintMode to parameter fingerprintMode
   * @param fingerprintMode
   */
  private void setFingerprintMode(int fingerprintMode)
  {
	  this.fingerprintMode = fingerprintMode;
  }

  /**
   * Helper method to print exception details
   * @param e
   */
  private void printException(Exception e){
    log("###########################");
    log("EXCEPTION OR ERROR");
    log("");

    if (e instanceof MCDException )
    {
      log ("---- MCDException-----");
      MCDError error= ((MCDException)e).getError();

      log ("Code: " + error.getCode());
      log ("Desc: " + error.getCodeDescription());
      log ("VCode: " + error.getVendorCode());
      log ("VDesc: " + error.getVendorCodeDescription());
      log ("---- MCDException-----");
      // Printing an MCDException also overwrites vendorCode and vendorDesc. Every caller of
      // printException, including setProgress and sleep via their catch blocks, changes the
      // failure information that is reported.
      fillVendorInformation(error.getVendorCode(), error.getVendorCodeDescription());
    }

    log("***************");
    log("STACKTRACE");
    e.printStackTrace( System.out );
    log("***************");
    log("###########################");
  }

  /**
   * TMOUT in ms
   * @param tick
   */
  private void sleep( long tick ) {
      log("Job will sleep for " + tick + " ms");
      try {
    	  // An interrupt ends the wait early and is only logged. Thread.sleep clears the interrupt
    	  // flag when it throws.
    	  Thread.sleep( tick );
      } catch ( InterruptedException e ){
    	  printException(e);
      }
  }

  /**
   * Display debug or info message during runtime
   * @param logMsg
   */
  private void log(String logMsg) {
        // Arguments are built even when debug is off, so any substring or lookup inside a log call
        // always runs.
        if (debug){
          System.out.println(logMsg);
        }
  }

  /**
   * Print benchmark informations
   */
  private void printDurationInfos(){
    // Integer division truncates to whole seconds, so 1999 ms is shown as 1 sec. Timestamps that
    // were never set stay 0.
    log("Gesamt         : "+ ((endProcessProcess - startProcess)/1000)+ " sec");
    log("doFlash in     : "+ ((endFlash -startFlash )/1000)+ " sec");
    log("doDownload  in : "+ ((endDownload - startDownload)/1000)+ " sec");
    log("Vorlauf  in    : "+ ((startDownload -startFlash  )/1000)+ " sec");
    log("Nachlauf  in   : "+ ((endFlash  -endDownload )/1000)+ " sec");
  }

  /**
   * Call this method only to update progress information
   * @param p_Progress
   */
  private void setProgress(int p_Progress) {
    try {
      // Progress failures never stop the job. They are printed, which also records vendor
      // information. The value is cast to short.
      mcdJobHandler.setProgress( mcdLink , mcdApiJobObject , (short)p_Progress);
    } catch ( Exception e ) {
      printException(e);
    }
  }

  /**
   * Call the check process for MOST flash check
   * @param mcdJobHandler
   * @param mcdLink
   * @param activeDataKey the part number
   * @return true if method was executed successful
   * @throws MCDException
   */
  private boolean doCheckFlashMost(MCDJobApi mcdJobHandler,MCDLogicalLink mcdLink, String activeDataKey) throws MCDException {
    log("doCheckFlash_Most");
    String sachnummer = activeDataKey;

    // A null key stops the check sequence before any service is created.
    if (null == sachnummer){
      log("Sachnummer und ZGS kann nicht ermittelt werden");
      return false;
    }


    if (!doCheckPartnumberFlash(mcdJobHandler, mcdLink, sachnummer)){
      log("Check der Sachnummer schlug fehl");
    	return false;
    }
    sleep(1000);

    if (!doCheckSignatureFlash(mcdLink)){
      log("Check der Signatur schlug fehl");
      return false;
    }

    // The reprogramming session is requested again between the signature check and the CRC check.
    // Its outcome does not stop the check sequence.
    doStartReprogrammingSession(mcdLink);

    sleep(1000);

    if(!doCheckCRCFlash(mcdLink)){
      log("Check der Checksumme schlug fehl");
      return false;
    }

    sleep(1000);

    // Aktivierung der neuen Flash Daten
    if (!doActivateNewModule(mcdJobHandler, mcdLink, sachnummer) ){
      log("Activate New Modul fehlgeschlagen");
      return false;
    }

    log("CheckFlash for Most with success-- Modul activated");

    sleep(1000);

    return true;
  }

  /**
   * Call MOST flash check service for calculating and comparing crc-checksum
   * @param mcdLink
   * @return true if method was executed successful
   * @throws MCDException
   */
  private boolean doCheckCRCFlash (MCDLogicalLink mcdLink) throws MCDException {
    log("doCheckCRCFlash");

    boolean ret = true;
    MCDResult result = null;

    String checkCRCFlashService = "Check_CRC32_Start";

    MCDService checkCRCFlashSrv = (MCDService) mcdLink.createDiagComPrimitiveByDbObject(mcdLink.getDbObject()
                                                                               .getDbLocation()
                                                                               .getDbServices()
                                                                               .getItemByName(checkCRCFlashService));

    result = checkCRCFlashSrv.executeSync();
    mcdLink.removeDiagComPrimitive(checkCRCFlashSrv);

    if (!checkResultAndResponse(result)){
        log("CRC check failed");
        ret = false;
    }
    else
    {
    	long status = result.getResponses().getItemByIndex(0).getResponseParameters()
		.getItemByName("Status").getValue().getUint32();
		// CRC and part number checks accept status 0 only. The signature check also accepts 2.
		if (status != 0) {
			log("Status nicht ok: "+status);
			fillVendorInformation(VENDORCODE_JOBSPEZIFIC,"CRC-Check f\u00fcr Flashdaten fehlgeschlagen");
			ret = false;
		} else {
			log("Status ok: "+status);
		}


    }

    return ret;
  }

  /**
   * Call MOST flash check service for checking partnumbers
   * @param mcdJobHandler
   * @param mcdLink
   * @param sachnummer the part number
   * @return true if method was executed successful
   * @throws MCDException
   */
  private boolean doCheckPartnumberFlash (MCDJobApi mcdJobHandler,MCDLogicalLink mcdLink, String sachnummer) throws MCDException {
    log("doCheckPartnumberFlash");

    boolean ret = true;

    MCDResult result = null;

    String checkPartnumberFlashService= "Check_ASachnummer_Start";

    MCDService checkPartnumFlashSrv = (MCDService) mcdLink.createDiagComPrimitiveByDbObject(mcdLink.getDbObject()
                                                                               .getDbLocation()
                                                                               .getDbServices()
                                                                               .getItemByName(checkPartnumberFlashService));

    MCDRequest request = checkPartnumFlashSrv.getRequest();

    log("Partnumber: " + sachnummer);
    log("Length    : " + sachnummer.length());
    log("Sachnummer: " + sachnummer.substring(0,10));
    log("ZGS       : " + sachnummer.substring(10));

    MCDRequestParameter param = request.getRequestParameters().getItemByName("ASachnummer_of_new_module");
    MCDValue paramValue = param.createValue();
    paramValue.setBytefield(getSachnummer(sachnummer));
    param.setValue(paramValue);

    param = request.getRequestParameters().getItemByName("ZGS_of_new_module");
    paramValue = param.createValue();
    paramValue.setBytefield(getZGS(sachnummer));
    param.setValue(paramValue);


    result = checkPartnumFlashSrv.executeSync();
    mcdLink.removeDiagComPrimitive(checkPartnumFlashSrv);

    if (!checkResultAndResponse(result))
    {
      	log("partnumber check failed");
        ret = false;
    }
    else
    {
        long status = result.getResponses().getItemByIndex(0).getResponseParameters().getItemByName("Status").getValue().getUint32();

        if (status != 0) {
     	  log("CheckPartnumber -- Status nicht ok: "+status);
        fillVendorInformation(VENDORCODE_JOBSPEZIFIC,"Ueberpruefung der Teilenummer fehlgeschlagen.");
        ret = false;
      }
      else
      {
      	log("CheckPartnumber -- Status ok: "+status);
      }
    }
    return ret;
  }

  /**
   * Call MOST flash check service
   * @param mcdLink
   * @return true if method was executed successful
   * @throws MCDException
   */
  private boolean doCheckSignatureFlash (MCDLogicalLink mcdLink) throws MCDException {
    log("doCheckSignatureFlash");

    boolean ret = true;
    MCDResult result = null;

    String checkSignatureFlashService = "Check_Signature_Start";

    MCDService checkSignatureFlashSrv = (MCDService) mcdLink.createDiagComPrimitiveByDbObject(mcdLink.getDbObject()
                                                                               .getDbLocation()
                                                                               .getDbServices()
                                                                               .getItemByName(checkSignatureFlashService));

    result = checkSignatureFlashSrv.executeSync();
    mcdLink.removeDiagComPrimitive(checkSignatureFlashSrv);

    if (!checkResultAndResponse(result))
    {
      	log("check signature failed");
        ret=false;
    }
    else
    {
        long status = result.getResponses().getItemByIndex(0).getResponseParameters()
        .getItemByName("Status").getValue().getUint32();
        //Status 00 and 02 are accepted
        if (status != 0 && status != 2){
        	log("Status nicht ok: "+status);
        	fillVendorInformation(VENDORCODE_JOBSPEZIFIC,"Signature-Check der Flashdaten fehlgeschlagen.");
        	ret=false;
        }
        else
        {
          	log("Status ok: "+status);
        }
    }

    return ret;
  }

  /**
   * Converts the 14 digits of the part number into 7 packed BCD bytes
   * @param sachnummer
   * @return
   */
  private byte[] getPartnumberAsBCD(String sachnummer){
     log("getPartnumberAsBCD");
     log(sachnummer);
     // '_' becomes '0' before packing, so a padded key such as "1234567890__01" packs as if it
     // were "12345678900001".
     sachnummer = sachnummer.replace('_','0');
     log(sachnummer);
     int pnr[] = new int[7]; //pnr[5]-pnr[6] = ZGS
     int asciiTable[] = getByteAsInt(sachnummer.getBytes());
     int i = 0;
     int h = 0;

     // Reads exactly the first 14 characters in pairs (i = 0, 2, ... 12) into pnr[0..6]. A key
     // shorter than 14 characters throws ArrayIndexOutOfBoundsException, and characters after the
     // 14th are ignored.
     for (; i < 7 + 7 ; i += 2){
        // Packs two ASCII digits into one byte: the first digit is shifted left by 4 and the
        // second has '0' (48) subtracted. For "12": (0x31 << 4) | 2 = 0x312, and the byte cast in
        // getIntAsByte keeps only 0x12. The high nibble therefore comes from the low nibble of the
        // ASCII code, which equals the digit only for '0' to '9'.
        pnr[h] = (asciiTable[i] << 4 ) | (asciiTable[i+1] -48);
        h++;
     }


     for (int j = 0 ; j  < pnr.length ; j++){
       log("PNR[+ "+j+"]:"+pnr[j]);
     }

     return getIntAsByte(pnr);
  }

  /**
   * Extract the part number without ZGS
   * @param sachnummer
   * @return byte[] which contains the part number
   */
  private byte[] getSachnummer(String sachnummer) {
    log("getSachnummer");

    byte[] bytes = new byte[5];
    // Bytes 0..4 of the packed number hold digits 0..9, the same ten characters that are logged as
    // substring(0,10).
    System.arraycopy(getPartnumberAsBCD(sachnummer), 0, bytes, 0, 5);
    log("ENDE getSachnummer");
    return bytes;
  }

  /**
   * Extract ZGS part from partnumber
   * @param sachnummer
   * @return byte[] which contains only ZGS part
   */
  private byte[] getZGS(String sachnummer) {
      log("getZGS");
      byte[] bytes = new byte[2];
      // Bytes 5..6 hold digits 10..13, the ZGS part that is logged as substring(10).
      System.arraycopy(getPartnumberAsBCD(sachnummer), 5, bytes, 0, 2);
      log("ENDE getZGS");
      return bytes;
  }

  /**
  * Diese Methode dient zum Setzen der COM-Parameter, die waehrend
  * des Flashens benoetigt werden
  *
  * @param mcdLink das Link-Objekt
  * @param mcdJobHandler das Job-Handler-Objekt
  * @return true wenn die Methode korrekt durchlaufen wurde
  */

  private boolean setComparamForFlash( MCDLogicalLink mcdLink ,   MCDJobApi mcdJobHandler ) {
    boolean retValue=true;

    try {
          log("setComparamForFlash");
          MCDProtocolParameterSet comPrimitive = ( MCDProtocolParameterSet ) mcdLink
                  .createDiagComPrimitiveByType(1193);

          // Values are fetched from the interface before any parameter is read, so the originals
          // saved into comparams come from that fetch.
          comPrimitive.fetchValuesFromInterface();

          MCDRequest request = comPrimitive.getRequest();
          log("Set CP_P2Max");
          // Each original value is saved under its parameter name before it is overwritten.
          // resetComparamForFlash restores exactly the names stored here.
          MCDRequestParameter param = ComParams.get(request, COM_PARAM_RESPONSE_TIMEOUT);
          comparams.put(COM_PARAM_RESPONSE_TIMEOUT,param.getValue());
          MCDValue value = mcdJobHandler.createValue(11);
          value.setUint32(15000000L);
          param.setValue(value);

          // CP_RC78CompletionTimeout
          log("Set CP_RC78CompletionTimeout");
          param = ComParams.get(request, COM_PARAM_RC78_RESPONSE_TIMEOUT);
          comparams.put(COM_PARAM_RC78_RESPONSE_TIMEOUT,param.getValue());
          value = mcdJobHandler.createValue(11);
          value.setUint32(14000000L);
          param.setValue(value);

          // CP_Cs
          param = ComParams.get(request, COM_PARAM_CS);
          comparams.put(COM_PARAM_CS,param.getValue());
          value = mcdJobHandler.createValue(11);
          value.setUint32(0L);
          param.setValue(value);

          // CP_TesterPresentSendType
          log("Set CP_TesterPresentSendType to 'Periodic'");
          param = ComParams.get(request, COM_PARAM_TESTER_PRESENT_SEND_TYPE);
          comparams.put(COM_PARAM_TESTER_PRESENT_SEND_TYPE,param.getValue());
          value = mcdJobHandler.createValue(14);
          value.setValueAsString("Periodic");
          param.setValue(value);

          log("Execute service ProtocolParameterSet");
          MCDResult result = comPrimitive.executeSync();
          mcdLink.removeDiagComPrimitive(comPrimitive);
          if( !checkResult(result) ) {
              retValue=false;
          }
      }
      catch( MCDException e ) {
          printException(e);
          fillVendorInformation(e);
          retValue=false;
      }

      return retValue;
    }

    /**
     * Fill vendor informations during runtime
     * @param vendorCode
     * @param vendorDesc
     */
    private void fillVendorInformation(int vendorCode, String vendorDesc) {
    	this.vendorCode = vendorCode;
        this.vendorDesc = vendorDesc;
    }

    /**
     * Generate an error code from the first four bytes of a pdu
     * @param pdu
     * @return
     */
    private int buildErrorCodeFromPDU(byte[] pdu){
      int ret=0;

      int b0=0x00;
      int b1=0x00;
      int b2=0x00;
      int b3=0x00;

      if (pdu.length >0){
        b0= pdu[0];
      }
      if (pdu.length >1){
        b1= pdu[1];
      }
      if (pdu.length >2){
        b2= pdu[2];
      }
      if (pdu.length >3){
        b3= pdu[3];
      }

      if(b0< 0){
        b0 = 256+b0;
      }
      if(b1< 0){
        b1 = 256+b1;
      }
      if(b2< 0){
        b2 = 256+b2;
      }
      if(b3< 0){
        b3 = 256+b3;
      }

      // Combines the first four PDU bytes, high byte first, and uses 0 for missing bytes. For
      // example, 7F 34 31 gives 0x7F343100. A first byte of 0x80 or more makes the sum exceed
      // Integer.MAX_VALUE, so it wraps to a negative int.
      ret = (b0 * 256 * 256 * 256) +
            (b1 * 256 * 256) +
            (b2 * 256) +
            (b3);

      log ("ret="+Integer.toHexString(ret));

      return ret;
    }

    /**
     * Build error result if vendorCode is set
     * @param mcdJobHandler
     * @param mcdApiJobObject
     * @return
     * @throws MCDException
     */
    private MCDResult buildErrorResult(MCDJobApi mcdJobHandler, MCDFlashJob mcdApiJobObject)throws MCDException{
     // Precedence: a recorded MCDException (failureCause) is rethrown before any vendor code is
     // considered. If no failure was ever recorded (vendorCode still -1, no errorObject), null is
     // returned and becomes the final result.
     MCDResult ret =null;

    	if (failureCause != null)
    		throw failureCause;

    	if (vendorCode != -1 || errorObject != null){

    		ret = mcdApiJobObject.createResult(1795,
          											JOB_ERRORCODE,
                    								"",
                    								vendorCode,
                    								vendorDesc ,
                    								2051);

            // An error object taken from an ECU result wins over one built from vendorCode and
            // vendorDesc.
            if ( null != errorObject)
              ret.setError(errorObject);
              else if (vendorDesc != null)
              ret.setError(mcdJobHandler.createError(JOB_ERRORCODE,"",vendorCode,vendorDesc,2051));
    	}

    	return ret;
    }

    /**
     * Check if preconditions met
     * @param logicalLink
     * @return boolean weather check exited successful or not
     * @throws Exception
     */
    private boolean checkPreConditions(MCDLogicalLink logicalLink) throws Exception {
        String ecu = null;

        log("CheckPreConditions");

        ecu = getEcuShortName(logicalLink);

        // The comparison is exact and case-sensitive.
        if (!ecuname.equals(ecu)){
            log("ECUName is wrong: "+ecuname+" / "+ecu);
            fillVendorInformation(VENDORCODE_JOBSPEZIFIC,"Flashjob wurde nicht f\u00fcr dieses Steuergeraet erstellt("+ecuname+")");
            return false;
        }

        return true;
    }

    /**
     * Get ecu shortname
     * @param logicalLink
     * @return string containing the ecu shortname
     * @throws MCDException
     */
    protected final String getEcuShortName(MCDLogicalLink logicalLink) throws MCDException {
      String ret = "";

      // A variant is mapped to its base variant's short name, so checkPreConditions always
      // compares base variant names.
      MCDDbEcu ecu = logicalLink.getDbObject().getDbLocation().getDbECU();
      // 1156: base variant
      if (ecu.getObjectType () == 1156)
        ret =  ( (MCDDbEcuBaseVariant) ecu).getShortName();
      else
        ret =  ( (MCDDbEcuVariant) ecu).getDbEcuBaseVariant().getShortName();

      return ret;
    }

    /**
     * Helper method to check if a positive response was generated or not
     * @param result
     * @return
     * @throws MCDException
     */
    private boolean checkResult(MCDResult result) throws MCDException{
      boolean ret=true;
      // A null result counts as success here. Only a negative response or an error flag returns
      // false.
      if (null != result){
        // The negative-response check runs before hasError, so a negative PDU is reported with a
        // vendor code built from its bytes rather than with the result's error object.
        if (!checkResultForNegativeResponse(result)){
            log("Negative response ");
            fillVendorInformation(buildErrorCodeFromPDU( result.getResponses().getItemByIndex(0).getResponseMessage().getBytefield() ) ,"Negative Response: "+result.getServiceShortName());
            return false ;
        }else if (result.hasError()){
            log("Result with error ");
            errorObject = result.getError();
            return false;
        }
      }else{
        log("**************");
        log("Result is null");
        log("**************");
      }

      return ret;
    }

    /**
     * Check method for positive response
     * @param result
     * @param context
     * @return
     * @throws MCDException
     */
    private boolean checkResult(MCDResult result, String context) throws MCDException{
          boolean ret=true;

          if (!checkResultForNegativeResponse(result)){
                log("Negative response ");
                fillVendorInformation(buildErrorCodeFromPDU( result.getResponses().getItemByIndex(0).getResponseMessage().getBytefield() ) ,"Negative Response: "+context);
                return false ;
          }else if (result.hasError()){
                log("Result with error ");
                errorObject = result.getError();
                return false;
          }


          return ret;
    }


    /**
     * Checks the result and that at least one response was received
     * @param result
     * @return
     * @throws MCDException
     */
    private boolean checkResultAndResponse(MCDResult result) throws MCDException {
        log("checkResultAndResponse");
        if(!checkResult(result))
            return false;

        if ( result.getResponses().getCount() == 0){
            log("Result from ECU contains no Response ");
            return false;
        }
        return true;
    }


    /**
     * Method to fire a ecu reset
     * @param mcdJobHandler
     * @param mcdLink according logical link to get the current connection
     * @return boolean wether the relay was succesful or not
     */
    private boolean doEcuReset(MCDJobApi mcdJobHandler,MCDLogicalLink mcdLink) {
        log("doEcuReset");

        boolean ret = true;
        // Together with the 2 second wait in doRunFlashProcess, the reset follows the last check
        // after at least 4 seconds.
        sleep(2000);

        String ecuResetId = ECU_RESET;

        try {

        MCDService resetSrv = (MCDService) mcdLink.createDiagComPrimitiveByDbObject(mcdLink.getDbObject()
                                                                                   .getDbLocation()
                                                                                   .getDbServices()
                                                                                   .getItemByName(ecuResetId));

        MCDResult result = resetSrv.executeSync();
        mcdLink.removeDiagComPrimitive(resetSrv);
        printResult(result);
        if (!checkResult(result))
        {
          ret=false;
        }
        } catch (MCDException e) {
            log("Fehler bei ECU Reset: ");
            printException(e);
            // The raw 0x11 0x01 reset is tried only when the named reset service throws. A
            // negative response or an error result from the named service is returned as a failure
            // without this fallback.
            ret = doEcuResetHex(mcdJobHandler, mcdLink);
        }

        return ret;
    }

    /**
     * Try to fire a ecu reset with hex-service
     * @param mcdJobHandler
     * @param mcdLink according logical link to get the current connection
     * @return boolean wether the relay was succesful or not
     */
    private boolean doEcuResetHex(MCDJobApi mcdJobHandler, MCDLogicalLink mcdLink) {
        log("doEcuReset_Hex");

        try {
        	MCDValue mcdValue = mcdJobHandler.createValue(3);
            MCDHexService hexSrv = (MCDHexService) mcdLink.createDiagComPrimitiveByType(1190);
            MCDRequest hexRequest = hexSrv.getRequest();
            byte b[] = {0x11 , 0x01}; // 0x11 ServiceID , 0x01 SubFuntionID
            mcdValue.setBytefield(b);
            hexRequest.enterPDU(mcdValue);
            MCDResult result = hexSrv.executeSync();
	        mcdLink.removeDiagComPrimitive(hexSrv);

	        if (checkResult(result, "ECU RESET"))
	        	return true;

        } catch (MCDException e) {
            log("Fehler bei ECU Reset_Hex: ");
            printException( e );
            fillVendorInformation(e);
        }

        return false;
    }

    /**
     * Flashjob entry method, called by asam d engine
     * @param reqPars the parameters which can be used from executed flash job
     * @param mcdJobHandler
     * @param mcdLink
     * @param mcdApiJobObject
     * @param session
     * @throws MCDException
     */
    public final void execute(MCDRequestParameters reqPars , MCDJobApi mcdJobHandler, MCDLogicalLink mcdLink, MCDFlashJob mcdApiJobObject, MCDDbFlashSession session) throws MCDException {
      startProcess = System.currentTimeMillis();
      boolean jobIsFailed = false;
      MCDResult result = null;


      // These fields must be set first, because setProgress and sendRequest read them rather than
      // their parameters.
      this.mcdJobHandler = mcdJobHandler;
      this.mcdApiJobObject = mcdApiJobObject;
      this.mcdLink = mcdLink;

      // Input parameters are read before init because init redirects output only when the DEBUG
      // parameter has set debug.
      try {
    	//load params
    	interpretInputParams(reqPars);

        //Init function
        init();
        setProgress(5);

        if (checkPreConditions(mcdLink)){
              if (setComparamForFlash(mcdLink ,mcdJobHandler)){
                  if(!doRunFlashProcess( mcdJobHandler,mcdLink,session)){
                      jobIsFailed = true;
                  }else{
                      // Com parameters are restored only after a successful flash run. On any
                      // failure path, the link keeps the flash values. The result of the restore
                      // does not affect the job result.
                      resetComparamForFlash(mcdLink);
                  }
              }else{
                  jobIsFailed = true;
              }
        }else{
          jobIsFailed = true;
        }

        setProgress(100);

        if (!jobIsFailed){
          result = mcdApiJobObject.createResult(1795,0,"",0,"",2049);
          MCDResponses response = result.getResponses();
          MCDResponse returncode = response.add(mcdLink.getDbObject().getDbLocation(), true);
          MCDResponseParameter resultValue = returncode.getResponseParameters().getItemByName("RETURNCODE");

          MCDValue ret = mcdJobHandler.createValue(14);
          ret.setValueAsString("OK");
          resultValue.setValue(ret);

          log("Flashjob passed");
        }else{
            // The error result is built from whatever the steps recorded last in vendorCode,
            // vendorDesc, errorObject or failureCause.
            result = buildErrorResult(mcdJobHandler,mcdApiJobObject);
            log("Flashjob failed");
        }

        endProcessProcess = System.currentTimeMillis();
      }catch (Exception e) {
        log("FlashJob has undefinded exception");
        int ekey = 0;
        String eDesc = "";
        printException(e);


        //Check Exceptiontype
        if (!( e instanceof MCDException)){
        	// Non-MCD exceptions become an error result with VENDORCODE_JAVA, using the exception
        	// message as the description.
        	ekey = JOB_ERRORCODE;
            eDesc = "";
            vendorDesc = e.getMessage();
        	result = mcdApiJobObject.createResult(1795,ekey,eDesc,VENDORCODE_JAVA,vendorDesc,2051);
            result.setError(mcdJobHandler.createError(ekey,eDesc,VENDORCODE_JAVA,vendorDesc,2051));
        }else{
        	// An MCDException leaves execute here, so sendFinalResult and the duration log are
        	// skipped.
        	throw (MCDException) e;
        }
      }

      mcdJobHandler.sendFinalResult(result);
      printDurationInfos();

      log("FlashJob finished");

      System.out.flush();
    }

    /**
     * Interprete input params from asam engine
     * @param reqPars
     * @return
     */
    private boolean interpretInputParams (MCDRequestParameters reqPars) {
    	try {

			// Only "ein", in any letter case, turns debug on. If this lookup throws,
			// ActiveLogicalBlock is not read either.
			String sdebug = reqPars.getItemByName("DEBUG").getValue().getValueAsString();
			if (sdebug.equalsIgnoreCase("ein")) {
				debug = true;
			}

			// The unsigned 32-bit value is cast to int. Values above Integer.MAX_VALUE become
			// negative and leave the counters unchanged.
			int block = (int) reqPars.getItemByName("ActiveLogicalBlock").getValue().getUint32();

			if (block > 0) {
				// All counters start at block - 1, so the first block of each type gets index
				// block. With ActiveLogicalBlock = 3, the first CODE block is written with Index 3
				// and the next CODE block with Index 4. With 0 or less, the counters keep whatever
				// values this instance already holds.
				codeBlocks = block - 1;
				bootBlocks = block - 1;
				dataBlocks = block - 1;
			}

    	} catch (MCDException e) {
			printException(e);
    		fillVendorInformation(e);
			return false;
		}

		return true;
	}

    /**
     * Method to reset all comparams
     * @param mcdLink according logical link to get the current connection
     * @return boolean wether the relay was succesful or not
     */
    private boolean resetComparamForFlash( MCDLogicalLink mcdLink) {
      boolean retValue=true;

      try {
            log("resetComparamForFlash");
            MCDProtocolParameterSet comPrimitive = ( MCDProtocolParameterSet ) mcdLink
                    .createDiagComPrimitiveByType(1193);

            comPrimitive.fetchValuesFromInterface();

            MCDRequest request = comPrimitive.getRequest();
            MCDRequestParameter param = null;

            // If nothing was saved, nothing is sent and the method reports success.
            if (comparams.size() > 0 ) {
                Enumeration e = comparams.keys();
                //iterate through Hashtable keys Enumeration
                while (e.hasMoreElements()){
                      String key  = (String) e.nextElement();
                      // All saved values are set on one request before a single execution, so the
                      // arbitrary Hashtable key order does not matter.
                      param  = ComParams.get(request, key);
                      param.setValue((MCDValue) comparams.get(key));
                }

                MCDResult result = comPrimitive.executeSync();
                mcdLink.removeDiagComPrimitive(comPrimitive);
                if(!checkResult(result)) {
                   retValue=false;
                }
                return retValue;
            }
        }
        catch( MCDException e ) {
            printException(e);
            fillVendorInformation(e);
            retValue=false;
        }

        return retValue;
      }

   /**
    * Check if a negative response was generated or not
    * @param result
    * @return
    * @throws MCDException
    */
    private boolean checkResultForNegativeResponse(MCDResult result)throws MCDException{
        log("checkResult");
        boolean ret=true;
        if(null != result){
            MCDResponses respArray = result.getResponses();
            // No response, or an empty first PDU, is treated as not negative. Only the first byte
            // of the first response is checked.
            if ( respArray.getCount() == 0){
                log("No response from pdu");
                return ret;
            }
            MCDValue responseValue = respArray.getItemByIndex(0).getResponseMessage();
            byte[] responseBytes = responseValue.getBytefield();

            if ( null == responseBytes || responseBytes.length == 0){
                log("Response pdu is empty");
                return ret;
            }

            // The byte is widened to 0..255 before it is compared with 0x7F.
            int positiveResponseCode = responseBytes[0];
            if(positiveResponseCode < 0){
                positiveResponseCode += 256;
            }
            if(positiveResponseCode == 0x7f ){
            	log("Negative response from ECU");
            	return false;
            }
         }

         return ret;
     }

    /**
     * Fill vendor informations during runtime
     * @param e
     */
   	private void fillVendorInformation(MCDException e) {
   		vendorCode = VENDORCODE_JAVA;
   		// Once set, failureCause is never cleared, so any later failed job run of this instance
   		// ends by rethrowing this exception. Later calls to fillVendorInformation(int, String)
   		// only change vendorCode and vendorDesc.
   		failureCause = e;
   	}

   	/**
   	 * Downloads the data of the given data block.
   	 *
   	 * @param tDataBlock the MCDDbFlashDataBlock whose flash data shall be downloaded
   	 *
   	 */
   	private boolean downloadFlashData( MCDDbFlashDataBlock tDataBlock ) throws MCDException {

   		MCDDbFlashSegments tFlashSegments;

   			log( "Flashing DataBlock " + tDataBlock.getShortName() );
   			log( "DataBlockType: " + tDataBlock.getDataBlockType() );

   			// get flash segments
   			MCDDbFlashSegment tFlashSegment = null;
   			int numberOfSegments;
   			tFlashSegments = tDataBlock.getDbFlashSegments();
   			// A data block without segments ends the download with false before any request is
   			// sent.
   			numberOfSegments = (int) tFlashSegments.getCount();
   			log( "Available number of Flash Segments: " + tFlashSegments.getCount() );

   			// Flash segments available?
   			if ( numberOfSegments == 0 ) {
   				log ( "No flash segments are available for download!" );
   				return false;
   			}

   			long startTime = System.currentTimeMillis();
   			// iterate through flash segments
   			for ( long p = 0; p < numberOfSegments; p++ ) {			// for segments

          tFlashSegment = tDataBlock.getDbFlashSegments().getItemByIndex( p );

          byte[] segmentData = tFlashSegment.getBinaryData();
          log( "" );
          log( ">>>>>>>>>>>>>>>>>>>> Downloading Flash Segment " + p + ": " + tFlashSegment.getShortName() + " (Size " + segmentData.length + " bytes) <<<<<<<<<<<<<<<<<<<<" );

          if ( downloadData( tFlashSegment.getSourceStartAddress() , segmentData ) == false )
            return false;

   			} // end for loop segments

   	          long downloadTime = System.currentTimeMillis() - startTime;
   	          log("Download of data block finished in " + (downloadTime / 1000 ) + "s" );

      return true;
   	}

	/**
	 * Downloads one segment: request download, transfer data in blocks, transfer exit
	 * @param code_offset start address of the segment
	 * @param data segment data
	 * @return true if all requests were answered positively
	 * @throws MCDException
	 */
	private boolean downloadData(long code_offset, byte[] data) throws MCDException{

			//Request download

		  	ByteBuffer buf = ByteBuffer.allocate( 8 );
		  	buf.put( (byte) 0x34 ); // Service id
		  	// Only the low 24 bits of the start address are sent, high byte first. For example,
		  	// 0x012345 is sent as 01 23 45, and any bits above bit 23 are dropped.
		  	buf.put( (byte) ((code_offset >> 16) & 0xFF)); // start address, high byte
		  	buf.put( (byte) ((code_offset >> 8) & 0xFF)); // start address, middle byte
		  	buf.put( (byte) ((code_offset & 0xFF))); // start address, low byte
		  	buf.put( (byte) ((0x00))); // format byte
		  	// The length is also sent as 24 bits, high byte first. A segment of 0x1000000 bytes or
		  	// more would be announced with a truncated length.
		  	buf.put( (byte) ((data.length >> 16) & 0xFF)); // data length
		  	buf.put( (byte) ((data.length >> 8) & 0xFF));
		  	buf.put( (byte) ((data.length & 0xFF)));

			String message = "Download Data - Sending request download";
	   		log( message );
			MCDResult result = sendRequest( buf.array() );
			// checkResult records vendor information for a negative response. The hasError branch
			// additionally keeps the result's error object so that buildErrorResult can attach it.
			if ( !checkResult(result) || result.hasError() ){
				errorObject = result.getError();
				log( message + " failed!" );
			  	return false;
			}
			//Parse response to get the maximum block length
			byte[] response = result.getResponses().getItemByIndex( 0 ).getResponseMessage().getBytefield();
			// The block length comes from bytes 1..2 of the positive response, high byte first. If
			// the response is exactly two bytes long, only byte 1 is used. The response must hold
			// at least two bytes, and the reported length must be at least 2, or the division
			// below by maxNumberOfBlockLength fails.
			int maxNumberOfBlockLength = 0;
			if ( response.length > 2 ) {
				maxNumberOfBlockLength = ( (response[1] & 0xFF ) << 8 ) + ( response[2] & 0xFF );
			} else {
				maxNumberOfBlockLength = ( response[1] & 0xFF );
			}
			// leave room for the service id
			maxNumberOfBlockLength -= 1;

			// Check for data.lenght to change block length
			if ( (data.length + 1) <= maxNumberOfBlockLength)
				maxNumberOfBlockLength = data.length + 1;



			// Worked example: the response 74 01 02 gives 0x0102 = 258, and 258 - 1 = 257 data
			// bytes per 0x36 message. For a segment of 1000 bytes, that is 3 full blocks (771
			// bytes) plus a remainder of 229 bytes. For a segment of 100 bytes, 101 <= 257 clamps
			// the block length to 101, so no full block fits and all 100 bytes go in the remainder
			// transfer. An empty segment sends no transfer at all, only the request and the exit.
			log( "Download Data - maxNumberOfBlockLength: " + maxNumberOfBlockLength );

			//OK, lets go to transfer
			message = "Download Data - Start Transfer Data";
	   		log( message );
			// Full blocks reuse this one buffer. Reuse is possible because transferData copies the
			// buffer into a new ByteBuffer before each send.
			byte[] transferBuffer = new byte[maxNumberOfBlockLength];
			//Transfer regular data
			for ( int i = 0; i < data.length / maxNumberOfBlockLength; i++ ) {
				for ( int k = 0; k < maxNumberOfBlockLength; k++ ) {
					transferBuffer[ k ] = data[ ( i * maxNumberOfBlockLength ) + k ];
				}
				result = transferData( transferBuffer );

				if (!checkResult(result) || result.hasError()){
					errorObject = result.getError();
					log( message + " failed!" );
					return false;
				}
			}

			//Transfer remaining
			if ( data.length % maxNumberOfBlockLength > 0 ) {
				// The remainder buffer is sized to the leftover bytes only and is filled entirely
				// from data, so nothing beyond the segment is sent.
				transferBuffer = new byte[ data.length % maxNumberOfBlockLength ];
				Arrays.fill( transferBuffer, (byte) 0x00 );

				message = "Downlaod Data - Transferring remaining bytes: " + transferBuffer.length;
				log( message );
				for ( int k = 0; k < transferBuffer.length; k++ ) {
					transferBuffer[ k ] = data[ ( (data.length / maxNumberOfBlockLength) * maxNumberOfBlockLength ) + k ];
				}
				result = transferData( transferBuffer );

				if (!checkResult(result) || result.hasError()){
					errorObject = result.getError();
					log( message + " failed!" );
					return false;
				}
			}

			// 0x37 closes the download of this segment. Each segment goes through its own 0x34 /
			// 0x36... / 0x37 sequence.
			message = "Download Data - start Transfer Exit";
	   		log( message );

			// Transfer exit
			result = sendRequest( new byte[] { 0x37 } );

			if (!checkResult(result) || result.hasError()){
				errorObject = result.getError();
				log( message + " failed!" );
				return false;
			}

			return true;
	}

	 private MCDResult transferData(byte[] transferBuffer) throws MCDException {

		MCDResult result = null;

		ByteBuffer buf = ByteBuffer.allocate( transferBuffer.length + 1 );

		// Each transfer message is service id 0x36 followed by the raw chunk, with nothing else
		// added, so each message is one byte longer than the chunk.
		buf.put( (byte) 0x36 ); // Service id
		buf.put( transferBuffer ); // Data

		String message = "Transfer Data...";
    log( message );
		result = sendRequest( buf.array() );
		return result;
	 }

	 /**
	  * Sends a raw request pdu via a hex service
	  * @param hr
	  * @return
	  * @throws MCDException
	  */
	 private MCDResult sendRequest( byte[] hr)throws MCDException {
		MCDResult result = null;

		MCDHexService hexSrv = (MCDHexService) mcdLink.createDiagComPrimitiveByType(1190);
		MCDValue mcdValue = mcdJobHandler.createValue(3);
    MCDRequest hexRequest = hexSrv.getRequest();

		mcdValue.setBytefield( hr );
		hexRequest.enterPDU( mcdValue );

    logRequest(hexRequest);
		result = hexSrv.executeSync();
		mcdLink.removeDiagComPrimitive(hexSrv);

    String resp = getResponsePdu(result);
    log( "Resp: "+resp);

		// The result is returned in every case, so callers must check it themselves. This method
		// only logs the outcome and keeps any error object.
		if ( result.hasError() ) {
      errorObject = result.getError();
		} else if ( result.getResponses().getCount() == 0 ) {
			log( "\tNo response from ECU received!" );
		} else if ( !checkResultForNegativeResponse( result ) ) {
			log( "\tNegative Response from ECU. " );
		} else {
			log( "\tPositive Response from ECU. " );
		}

		return result;
	}

    private void logRequest(MCDRequest req){
      try {
        if (req != null){
          String reqPdu = req.getPDU().getValueAsString();
          log( "Request PDU: [" + reqPdu + "]" );
        }
      } catch (MCDException e) {
        log( "Error logging request message!" );
      }
    }

    /**
     * Yields "[]" when there is no response or the message cannot be read. It never throws an
     * MCDException.
     */
    private String getResponsePdu(MCDResult result){
      String repMsg = "[]";

      try {
        if (result.getResponses().getCount() == 0)
          return repMsg;
        MCDResponses response = result.getResponses();
        repMsg = "["+ response.getItemByIndex(0).getResponseMessage().getValueAsString() + "]";
      } catch (MCDException e) {
        return repMsg;
      }

      return repMsg;
    }
}
