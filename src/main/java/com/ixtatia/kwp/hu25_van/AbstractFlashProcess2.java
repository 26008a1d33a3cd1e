package com.ixtatia.kwp.hu25_van;

import asam.d.MCDDbEcu;
import asam.d.MCDDbEcuBaseVariant;
import asam.d.MCDDbEcuVariant;
import asam.d.MCDDbFlashDataBlock;
import asam.d.MCDDbFlashSession;
import asam.d.MCDDiagComPrimitive;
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
import asam.d.MCDResponses;
import asam.d.MCDResult;
import asam.d.MCDSingleEcuJob;
import asam.d.MCDValue;
import asam.job.FlashJobTemplate;

import com.ixtatia.common.ComParam;
import com.ixtatia.common.ComParams;
import com.ixtatia.common.JobException;
import com.ixtatia.common.LoggerHelper;
import com.ixtatia.common.NegResponseResolver;
import com.ixtatia.common.flash.BootloaderDescriptor;
import com.ixtatia.kwp.AbstractKwpFlashJob;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/**
 * Base class of a KWP2000 flash job for the HU25_VAN ECU.
 */
public abstract class AbstractFlashProcess2
  implements asam.job.FlashJobTemplate
{

  /**
   * Sent as the ECU name to the security access job and printed in the log header.
   */
  private        static   String ecuName                         = "HU25_VAN";
  private static final    int    WAIT_TIME_HARDWARE_RESET        = 8000;
  private static final    byte   NUMBER_OF_MODULES               = 1;
  private static final    int    SECURITY_ACCESS_LEVEL           = 5;

  /**
   * This flag is static and only ever set to true. Once one job sets it, later jobs in the same
   * JVM also log in debug mode.
   */
  private static boolean debug      = false;

  /**
   * Represents the reference to the ExecutionEngine given from job invocation.
   */
  private MCDJobApi         mcdJobHandler;
  /**
   * Represents the reference to the LogicalLink object given from job
   * invocation.
   */
  private MCDLogicalLink    mcdLink;
  /**
   * Represents the reference to the FlashJob object given from job invocation.
   */
  private MCDFlashJob       mcdApiJobObject;
  /**
   * Represents the reference to the MCDDbFlashSession object given from job
   * invocation.
   */
  private MCDDbFlashSession mcdFlashSession;
  /**
   * a List of all com parameters that are changed from this flash job
   */
  private ArrayList         comParams     = new ArrayList();


  /**
   * Runs the flash job and sends the final result.
   */
  public final void execute(MCDRequestParameters in, MCDJobApi executionEngine, MCDLogicalLink logicalLink, MCDFlashJob flashJob, MCDDbFlashSession dbFlashSession)
    throws MCDException
  {
    this.mcdJobHandler    = executionEngine;
    this.mcdApiJobObject    = flashJob;
    this.mcdLink          = logicalLink;
    this.mcdFlashSession   = dbFlashSession;
    MCDValue         parameterValue = null;

    try
    {
        // Must run before initialize. initLogFile reads the debug flag, so the log file is created
        // only if DEBUG was already evaluated.
        this.interpretInputParams(in);

        this.initialize();
        this.setJobInfo("Working on LogicalLink: "+this.getEcuShortName(logicalLink));
        this.startMajorProgrammingSequence();
        this.setJobInfo("FlashJob successfully finished!");

        MCDResult result = flashJob.createResult(1795,
                                           0, "", 0, "",           // Error code ...
                                           2049);                   // SeverityType.eMESSAGE
        MCDResponses responses = result.getResponses();                    // Create 1st response in the result

        // Create parameters for the response
        MCDResponseParameter returnCode = responses.add(logicalLink.getDbObject().getDbLocation(), true)
                                                   .getResponseParameters().getItemByName("RETURNCODE");
        parameterValue = executionEngine.createValue(14);
        parameterValue.setValueAsString("OK");
        returnCode.setValue(parameterValue);


        LoggerHelper.info("Flashjob passed");

        executionEngine.sendFinalResult(result);

        LoggerHelper.info("FlashJob finished");
    }
    catch (JobException je)
    {
        MCDResult result;


      MCDError x = je.getError();
      LoggerHelper.error("Error: "+x.getCodeDescription());

      result = flashJob.createResult( 1795, x.getCode(), x.getCodeDescription(),
                                      x.getVendorCode(), x.getVendorCodeDescription(),
                                      x.getSeverity());

      result.setError(x);

        executionEngine.sendFinalResult(result);
    }
    catch (MCDException mcde)
    {
      logException(mcde);
      throw mcde;
    }
    catch (Exception exc)
    {
      MCDError  error;
      MCDResult result;

      String aString ="Java Laufzeitfehler: "+exc.toString();
      result = flashJob.createResult(1794, 0, "", 0, "", 2051);
    error  = executionEngine.createError(53315,
                    "", 520093696, aString, 2051); // SeverityType.eERROR
    result.setError(error);
    executionEngine.sendFinalResult(result);

      return;

	}
    finally
    {
      resetComParams();
      LoggerHelper.logClose();
    }
  }

  /**
   * <p>
   * Interpret the parameters passed with module invocation.
   * </p>
   *
   * Currently only the optional parameter DEBUG is evaluated; the value
   * "ein" switches on debug logging.
   *
   * @param in
   * the parameters to interpret
   */
    private void interpretInputParams(MCDRequestParameters in)
    {
    MCDRequestParameter parameterParameter = null;
    String   debugString = null;

    try
    { // This parameter is optional
    parameterParameter = in.getItemByName("DEBUG");
    debugString = parameterParameter.getValue().getValueAsString();
    // Any MCDException while reading DEBUG is ignored, and debug keeps its previous value.
    if ( debugString.equalsIgnoreCase( "ein" ) )
        debug=true;
    }
    catch (MCDException mcde)
    { // eat this exception
    }
  }

    private boolean startMajorProgrammingSequence()
                   throws MCDException, JobException
    {
        MCDResult result;
        BootloaderDescriptor.ProductionStatus prod;


        this.setJobInfo("Start programming session");
        // The order of the steps matters. Session, security access and fingerprint must all come
        // before the download, the part number check, the flash check and the activation. The hard
        // reset comes last.
        result = this.executeService(DiagServicesOdx.START_DIAGNOSTIC_SESSION_PROGRAMMING_SESSION);

        if (result.hasError()){
            throw new JobException(result.getError());
        }
        if (this.isNegResponse(result))
        {
            throw new JobException(this.createNegResponseError(result));
        }

        this.setJobInfo("Read Data By Identifier");
        // The production status must be read before security access, because it selects the SERIE
        // value there. An empty response gives null, and null is sent as SERIE 0.
        result = executeService(DiagServicesOdx.DCX_IDENTIFIER_READ);
        prod = this.getProductionStatus(result);

  //    Set all neccessary communication parameter
        this.setJobInfo("Set flash job specific communication parameter");
        // The entries go into the comParams field before they are applied. resetComParams walks
        // this same list in the finally block of execute, even when setComParameter fails partway.
        comParams.add(new ComParam("CP_TesterPresentTime", 11, new Long(200000)));
        comParams.add(new ComParam("CP_CanFuncReqId", 11, new Long(1088)));
        comParams.add(new ComParam("CP_TesterPresentAddrMode", 14, "Functional"));
        // 0x3E is the KWP2000 TesterPresent service. It is sent periodically and functionally,
        // with no response expected, which matches the CP_TesterPresentReqRsp and
        // CP_TesterPresentSendType values.
        comParams.add(new ComParam("CP_TesterPresentMessage", 3, new byte[]{0x3E, 0x02}));
        comParams.add(new ComParam("CP_TesterPresentReqRsp", 14, "No response"));
        comParams.add(new ComParam("CP_TesterPresentSendType", 14, "Periodic"));
        this.setComParameter(comParams);

        this.setJobInfo("Start Security Access");
        this.doSecurityAccess(prod);

        this.setJobInfo("Write Fingerprint");
        this.writeFingerprint(this.getDataBlockType());

        this.setJobInfo("Init Download From Disc");
        this.initDownloadFromDisc();

        this.setJobInfo("Check Part Number");
        this.checkPartNumber();

        this.setJobInfo("Flash Check Routine");
        this.flashCheck();

        this.setJobInfo("Activate New Module");
        this.activateNewModule();

        this.setJobInfo("ECU Reset - Hard Reset");
        this.executeService(DiagServicesOdx.ECU_RESET_HARD_RESET);

        //  give controller enough time to startup
        try {
            // An interrupted wait is only logged. The sequence still returns true without the full
            // startup delay.
            Thread.sleep(WAIT_TIME_HARDWARE_RESET);
        } catch (InterruptedException ex) {
            this.logException(ex);
        }

        return true;
    }


    private boolean flashCheck() throws MCDException, JobException
    {
        MCDResult result = null;
        ByteBuffer buffer = null;
        byte[]     data   = null;

        // Only 3 bytes are written, but the whole 15-byte array is sent, so the remaining 12 bytes
        // go out as zero.
        buffer = ByteBuffer.allocate(15);
        buffer.put( (byte) 0x31);
        buffer.put( (byte) 0xE1);
        buffer.put( (byte) 0x02);

        result = this.sendRequest(buffer.array(), true);
        LoggerHelper.info("Positive Response from ECU. "+ this.getResponsePdu(result));

        // After the 2 leading response bytes are skipped, data[0..2] are the verification,
        // signature and decryption flags, so the response needs at least 5 bytes. Only the value 1
        // fails a check; any other value passes.
        data = this.getResponseDataBytes(result, 2);

        // check Verification
        if ( (data[0] & 0xff) == 1 )
            {
                LoggerHelper.error("Check verification failed");
                throw new JobException(this.createError("Check verification failed"));
            }

            // check Signature
            if ( (data[1] & 0xff) == 1 )
            {
                LoggerHelper.error("Signature check failed");
                throw new JobException(this.createError("Signature check failed"));
            }

            // check Decryption
            if ( (data[2] & 0xff) == 1 )
            {
                LoggerHelper.error("Decryption failed");
                throw new JobException(this.createError("Decryption failed"));
            }


        return true;
    }

    private BootloaderDescriptor.ProductionStatus getProductionStatus(MCDResult result) throws MCDException {
        BootloaderDescriptor.ProductionStatus prod;
        MCDResponse response;
        MCDResponseParameter parameter;

        if (result.getResponses().getCount() > 0) {
            response = result.getResponses().getItemByIndex(0);
            parameter = response.getResponseParameters().getItemByName("DiagnosticVersion_STRUCTURE").getParameters().getItemByName("Production_Status");
            if (parameter.getValue().getValueAsString().equalsIgnoreCase("Production")) {
                prod = BootloaderDescriptor.ProductionStatus.PRODUCTION;
            } else {
                prod = BootloaderDescriptor.ProductionStatus.DEVELOPMENT;
            }
        } else {
            prod = null;
        }
        return prod;
    }


    /**
     * <p>
     * Executes the security access job with the needed parameters.
     * </p>
     *
     * @param prodStatus
     * the production status of the ECU; PRODUCTION selects the series key.
     *
     * @return true if the security access was successful.
     * @throws JobException
     * if the security access failed.
     */
  private boolean doSecurityAccess(final BootloaderDescriptor.ProductionStatus prodStatus)     throws JobException
  {
    MCDSingleEcuJob job;
    MCDValue        value;
    MCDResult       result;

    try
    {
      job       = (MCDSingleEcuJob) mcdLink.createDiagComPrimitiveByName("JobSecurityAccess");


      MCDRequestParameters requestParameters = job.getRequest().getRequestParameters();

    // ECU name
    MCDRequestParameter parameterApplicationProgram = requestParameters.getItemByName("ECU");
    value = mcdJobHandler.createValue(3);
    value.setBytefield(ecuName.getBytes());
    parameterApplicationProgram.setValue(value);

    // SERIE: 0 -> Prototype; 1 -> Series
    MCDRequestParameter parameterSerie = requestParameters.getItemByName("SERIE");
    value = mcdJobHandler.createValue(11);
    if(prodStatus == BootloaderDescriptor.ProductionStatus.PRODUCTION){
        value.setUint32(1);
    }else{
        value.setUint32(0);
    }
    parameterSerie.setValue(value);

    // security access level
    MCDRequestParameter parameterAccesslevel = requestParameters.getItemByName("ACCESSLEVEL");
    value = mcdJobHandler.createValue(11);
    value.setUint32(SECURITY_ACCESS_LEVEL);
    parameterAccesslevel.setValue(value);

    LoggerHelper.info("Execute the security access job.");
    result = job.executeSync();
    // The primitive is removed before its result is checked, so the error and return code paths
    // below do not leave it on the link.
    mcdLink.removeDiagComPrimitive(job);

    if (result.hasError())
    throw new JobException(result.getError());

    // return code of the sec access job==1 -> success
    if ((result.getResponses().getItemByIndex(0).getResponseParameters().getItemByName("RETURNCODE").getValue().getUint32()) != 1)
    {
      LoggerHelper.error("SecAccess was not successfull");
      throw new JobException(this.createError("SecAccess was not successfull"));
    }
    else
      LoggerHelper.info("SecAccess successful!!!");


    }
    catch (MCDException me)
    { this.logException(me);
      // Turning MCDException into JobException makes execute send a final error result instead of
      // rethrowing.
      throw new JobException(me.getError());
    }
    return true;
  }

  private boolean writeFingerprint(final String blockType)            throws MCDException, JobException
  {

    // The block type is compared case-insensitively. Anything other than DATA or CODE throws
    // before any fingerprint is written.
    if (blockType.equalsIgnoreCase("DATA"))
      {
        this.writeDataFingerprintOdx();
      }
    else
    {
      if (blockType.equalsIgnoreCase("CODE"))
      {
        this.writeFingerprintHex();
      }
      else
        throw new JobException(this.createError("Unknon data block type: "+ blockType));
    }
    return true;
  }

  /**
   * Writes the fingerprint with a raw hex request; the date is BCD coded.
   */
  private boolean writeFingerprintHex() throws MCDException, JobException
  {
    // Each date field is written as BCD. Its decimal digits are parsed as hex, so day 31 becomes
    // 0x31 and month 12 becomes 0x12. Calendar.MONTH is 0-based, hence the +1.
    byte year  = (byte) (Calendar.getInstance().get(Calendar.YEAR)-2000);
    byte month = (byte) (Calendar.getInstance().get(Calendar.MONTH)+1);
    byte day   = (byte) Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    int testerId = 1237540319;
    MCDResult result = null;
    ByteBuffer buffer = null;
    LoggerHelper.info("\tProgramming Date: " + day + "-" + month + "-" + year);
    LoggerHelper.info("\tTesterID: " + Integer.toHexString(testerId).toUpperCase());
    // The 12 bytes are filled exactly: 2 service bytes, pattern, block, 0x1A, 3 date bytes and the
    // 4-byte testerId.
    buffer = ByteBuffer.allocate(12);
    buffer.put( (byte) 0x3B);
    buffer.put( (byte) 0x9A);
    buffer.put( (byte) 1); // Data-pattern
    buffer.put(this.getActiveLogicalBlock()); // Active-Logical-Blocks
    buffer.put( (byte) 0x1A);
    buffer.put(Byte.parseByte(Integer.toString(year), 16));
    buffer.put(Byte.parseByte(Integer.toString(month), 16));
    buffer.put(Byte.parseByte(Integer.toString(day), 16));
    buffer.putInt(testerId);

    result = this.sendRequest(buffer.array(), true);
    LoggerHelper.info("Positive Response from ECU. "+ this.getResponsePdu(result));
    return true;
  }





  /**
   * A new value object is created for each of the three parameters, and the primitive is removed
   * before its result is checked.
   */
  private boolean writeDataFingerprintOdx() throws MCDException, JobException
  {
    MCDDiagComPrimitive primitive;
    MCDRequestParameters requestParameters;
    MCDRequestParameter parameterActiveLogicalBlocks;
    MCDRequestParameter parameterNumberOfModules;
    MCDRequestParameter parameterToolSupplierID;
    MCDResult result;
    MCDValue value;

    primitive = this.mcdLink.createDiagComPrimitiveByName(DiagServicesOdx.ECU_DATA_FINGERPRINT_WRITE);
    requestParameters = primitive.getRequest().getRequestParameters();

    value = this.mcdJobHandler.createValue(11);

    parameterActiveLogicalBlocks = requestParameters.getItemByName(DiagServicesOdx.ECU_DATA_FINGERPRINT_PARAM_ACTIVE_LOGICAL_BLOCK);
    value.setUint32(this.getActiveLogicalBlock());
    parameterActiveLogicalBlocks.setValue(value);

    value = this.mcdJobHandler.createValue(11);
    parameterNumberOfModules = requestParameters.getItemByName(DiagServicesOdx.ECU_DATA_FINGERPRINT_PARAM_NUMBER_OF_MODULES);
    value.setUint32(NUMBER_OF_MODULES);
    parameterNumberOfModules.setValue(value);

    value = this.mcdJobHandler.createValue(11);
    parameterToolSupplierID = requestParameters.getItemByName(DiagServicesOdx.ECU_DATA_FINGERPRINT_PARAM_TOOL_SUPPLIER_ID);
    value.setUint32(50);
    parameterToolSupplierID.setValue(value);

    this.logRequest(primitive.getRequest());
    result = primitive.executeSync();
    this.mcdLink.removeDiagComPrimitive(primitive);
    if (result.hasError())
      throw new JobException(result.getError());
    if (this.isNegResponse(result))
      throw new JobException(this.createNegResponseError(result));
    LoggerHelper.info("Positive Response from ECU. "+ this.getResponsePdu(result));

    return true;
  }

  /**
   * <p>
   * Executes the InitDownloadFromDisc service with the needed parameters.
   * </p>
   *
   * The part number and the ZGS are taken from the flash key of the
   * flash session.
   *
   * @throws MCDException
   * Errors while creating and transforming data between MDF
   * and VDA COM Objects are indicated by a MCDException.
   */
  private boolean initDownloadFromDisc() throws MCDException, JobException
  {
    ByteBuffer buffer = null;
    MCDDbFlashDataBlock dbDataBlock = null;

    byte[]     data   = null;
    String     flashKey;
    String     partNumber;
    String     zgs;

    // Get the data block description
    dbDataBlock = mcdFlashSession.getDbDataBlocks().getItemByIndex(0);

    LoggerHelper.info("\tDataBlockType: " + dbDataBlock.getDataBlockType());

    flashKey   = mcdFlashSession.getFlashKey();
    partNumber = getPartnumber(flashKey);
    zgs        = getZGS(flashKey);

    LoggerHelper.info("\tFlashKey: " + flashKey);
    LoggerHelper.info("\tPartNumber: " + partNumber);
    LoggerHelper.info("\tZGS = " + zgs);

    // 2 service bytes plus part number plus ZGS must fit in 15 bytes. A combined key part longer
    // than 13 bytes throws BufferOverflowException, and a shorter one is padded with zeros.
    buffer = ByteBuffer.allocate(15);
    buffer.put( (byte) 0x31);
    buffer.put( (byte) 0xA2);
    buffer.put(partNumber.getBytes());
    buffer.put(zgs.getBytes());

    data = this.getResponseDataBytes(this.sendRequest(buffer.array()), 2);

    // data[0] is the result byte, and any non-zero value fails. data[1] and data[2] are only used
    // for the status text in the error.
    if ( data[0] != 0 )
    {
      LoggerHelper.info("Init download from disc failed");
      throw new JobException(this.createError("Result parameter indicates error. Status parameter: 0x"+ Integer.toHexString(data[1] & 0xFF) + (Integer.toHexString(data[2] & 0xFF))));
    }
    else{
        LoggerHelper.info("Init download from disc successfull");
    }
    return true;
  }

  /**
   * <p>
   * Calls the check part number service with the needed parameters.
   * The service is called with the part number and the
   * ZGS taken from the flash key.
   * </p>
   *
   * @throws MCDException
   * if there are errors accessing the API.
   */
  private boolean checkPartNumber() throws MCDException, JobException
  {
    ByteBuffer buffer = null;
    MCDResult result = null;
    byte[]     data   = null;
    String     flashKey;
    String     partNumber;
    String     zgs;

    flashKey   = mcdFlashSession.getFlashKey();
    partNumber = getPartnumber(flashKey);
    zgs        = getZGS(flashKey);

    buffer = ByteBuffer.allocate(15);
    buffer.put( (byte) 0x31);
    buffer.put( (byte) 0xA3);
    buffer.put(partNumber.getBytes());
    buffer.put(zgs.getBytes());

    result = this.sendRequest(buffer.array(), true);
    LoggerHelper.info("Positive Response from ECU. "+ this.getResponsePdu(result));

//      Result == 1 ? FAILED
    data = result.getResponses().getItemByIndex(0).getResponseMessage().getBytefield();

    if( data[2] == 1 )
    {
      throw new JobException(this.createError("Check Part Number failed"));
    }

    return true;
  }

  /**
   * <p>
   * Calls the activate new module service.
   * The service is called without parameters.
   * </p>
   *
   * @throws MCDException
   * if there are errors accessing the API.
   */
  private boolean activateNewModule() throws MCDException, JobException
  {

    ByteBuffer buffer = null;
    byte[]     data   = null;

    MCDResult result = null;

    buffer = ByteBuffer.allocate(15);
    buffer.put( (byte) 0x31);
    buffer.put( (byte) 0xA6);

    result = this.sendRequest(buffer.array(), true);
    data =  this.getResponseDataBytes(result,2);

    // Here only 0 means success, unlike flashCheck, where only 1 means failure.
    if (data[0] == 0) {
        LoggerHelper.info("activation of new module successful");
        return true;
    } else {
        LoggerHelper.error("activation of new module failed");
        throw new JobException(this.createError("activation of new module failed"));
    }
  }

  private boolean setComParameter(final ArrayList params)  throws MCDException, JobException
  {
    MCDProtocolParameterSet primitive;
    MCDRequest request;
    MCDRequestParameter requestParameter;
    MCDValue value;
    MCDResult result;

    primitive = (MCDProtocolParameterSet) this.mcdLink.createDiagComPrimitiveByType(1193);

    // Loads the link's current values first, so executing this set changes only the parameters in
    // the list.
    primitive.fetchValuesFromInterface();

    request = primitive.getRequest();

    for(Iterator it = params.iterator(); it.hasNext(); )
    {
      // The current value is saved before it is overwritten, one entry at a time. If a later entry
      // fails, the entries already handled still carry their originals, and resetComParams can
      // restore exactly those.
      ComParam param = (ComParam) it.next();
      requestParameter = ComParams.get(request, param.getName());
      // save original value;
      param.setOriginalValue(requestParameter.getValue());
      value = requestParameter.createValue();
      // The boxed type of param.getValue() must match its type code, or the cast throws
      // ClassCastException. Code 11 needs a Long, so CP_TesterPresentTime is passed as new
      // Long(200000), and code 14 needs a String. Codes 14 and 1 are both set from a string.
      switch(param.getDataType())
      {
        case 19:
          value.setBoolean(((Boolean) param.getValue()).booleanValue()); break;
        case 2:
          byte[] bitField = (byte[]) param.getValue();
          value.setBitfield(bitField); break;
        case 9:
          value.setInt8(((Byte) param.getValue()).byteValue()); break;
        case 6:
          value.setInt16(((Short) param.getValue()).shortValue()); break;
        case 7:
          value.setInt32(((Integer) param.getValue()).intValue()); break;
        case 8:
          value.setInt64(((Long) param.getValue()).longValue()); break;
        case 13:
          value.setUint8(((Short) param.getValue()).shortValue()); break;
        case 10:
          value.setUint16(((Integer) param.getValue()).intValue()); break;
        case 11:
          value.setUint32(((Long) param.getValue()).longValue()); break;
        case 12:
          value.setUint64(((BigInteger) param.getValue())); break;
        case 4:
          value.setFloat32(((Float) param.getValue()).floatValue()); break;
        case 5:
          value.setFloat64(((Double) param.getValue()).doubleValue()); break;
        case 3:
          byte[] byteField = (byte[]) param.getValue();
          value.setBytefield(byteField); break;
        case 14:
          value.setValueAsString(((String) param.getValue())); break;
        case 1:
          value.setValueAsString(((String) param.getValue())); break;
        default:
          // An unknown type code only logs a warning. The freshly created value is still written
          // to the parameter below.
          LoggerHelper.warn("unknown MCDDataType " + param.getDataType()); break;
      }
      requestParameter.setValue(value);
      LoggerHelper.info("\tSet Com Parameter " + param.toString());
    }

    result = primitive.executeSync();
    this.mcdLink.removeDiagComPrimitive(primitive);

    if (result.hasError())
      throw new JobException(result.getError());

    if (this.isNegResponse(result))
    {
      throw new JobException(this.createNegResponseError(result));
    }

    return true;
  }

  private String getZGS(String flashKey)
  {
    // The split is at the first underscore. "1234567890_001" gives ZGS "001". Without an
    // underscore, indexOf is -1 and the whole key is returned.
    int zgsStart = flashKey.indexOf("_");

    // the flash key should be PARTNUMBER_ZGS
    return flashKey.substring(zgsStart+1, flashKey.length());
  }

  /**
   * <p>
   * Gets the partnumber from the specified flash key.
   * </p>
   *
   * @param flashKey
   * a string in format <i>PARTNUMBER_ZGS</i>.
   *
   * @return the partnumber from the flash key.
   */
  private String getPartnumber(final String flashKey)
  {
    // With no underscore, substring(0, -1) throws StringIndexOutOfBoundsException.
    int zgsStart = flashKey.indexOf("_");

    // the flash key should be PARTNUMBER_ZGS
    return flashKey.substring(0, zgsStart);
  }




  /**
   * <p>
   * Gets the short name of the ecu of the specified logical link. If this is not
   * a base ecu variant, the short name of the base ecu is returned.
   * </p>
   *
   * @param logicalLink
   * the logical link of the ecu to get the short name.
   *
   * @return the short name of the ecu variant or,
   * if this is not a base ecu variant, the short name of
   * the base ecu.
   *
   * @throws MCDException
   * if there are errors accessing the DB API.
   */
  protected final String getEcuShortName(MCDLogicalLink logicalLink) throws MCDException
  {
    String name = "";
    MCDDbEcu ecu;
    ecu = logicalLink.getDbObject().getDbLocation().getDbECU();
    // Any object type other than 1156 is cast to MCDDbEcuVariant and resolved to its base
    // variant's short name.
    if (ecu.getObjectType() == 1156)
    name = ((MCDDbEcuBaseVariant)ecu).getShortName();
    else
    name = ((MCDDbEcuVariant)ecu).getDbEcuBaseVariant().getShortName();
    return name;
  }


  /**
   * <p>
   * Creates an negative response MCDError.
   * </p>
   *
   * @param result
   * the result of the service that was responded negative.
   *
   * @return a negative response MCDError.
   *
   * @throws MCDException
   * Errors while creating and transforming data between MDF
   * and VDA COM Objects are indicated by a MCDException.
   */
  protected final MCDError createNegResponseError(MCDResult result) throws MCDException
  {
    final String message = "Negative response from ECU received: "               + NegResponseResolver.getNrcDescription(mcdLink, this.getNrc(result));

    return this.mcdJobHandler.createError(53315,
    "Job failed!", 0, message, 2051); // SeverityType.eERROR
  }

  /**
   * Throws JobException when there is no response or reading fails. Otherwise it returns the
   * response without its first startIndex bytes: a 5-byte response with startIndex 2 gives 3 bytes.
   * A response shorter than startIndex throws NegativeArraySizeException.
   */
  private byte[] getResponseDataBytes(final MCDResult result, int startIndex) throws JobException
  {
    byte[] data = null;
    try
    {
      if (result.getResponses().getCount() == 0)
      {
          LoggerHelper.info("No response received");
          throw new JobException(this.createError("No response received"));
      }
      else
      {
        final byte[] responseBytes = result.getResponses().getItemByIndex(0).getResponseMessage().getBytefield();
        data = new byte[responseBytes.length - startIndex];
        System.arraycopy(responseBytes, startIndex, data, 0, data.length);
      }
    }
    catch (MCDException e)
    {
      this.logException(e);
      throw new JobException(e.getError());
    }
    return data;
  }


    /**
     * Starts as true, so a failure while reading the response is treated as negative. An empty
     * result is never negative.
     */
    private boolean isNegResponse(MCDResult result) {
        boolean isNeg = true;
        try {
            if (result.getResponses().getCount() == 0) {
                isNeg = false;
            } else {
                final byte[] responseBytes = result.getResponses().getItemByIndex(0).getResponseMessage().getBytefield();
                if ((responseBytes[0] == 0x7F) || (responseBytes[0] & 0xFF) == 0x7F) {
                    isNeg = true;
                } else {
                    isNeg = false;
                }
            }
        } catch (MCDException e) {
            this.logException(e);
        }
        return isNeg;
    }


  /**
   * A KWP2000 negative response is 0x7F, the requested service id, then the response code. Index 2
   * is therefore the NRC, and -1 stands for a missing result or a missing code byte.
   */
  private int getNrc(MCDResult result)
  {
    int nrc = -1;
    try
    {
        if (result == null) {
            return -1;
         }
        else
        {
            final byte[] responseBytes = result.getResponses().getItemByIndex(0).getResponseMessage().getBytefield();
            //  A negative result with no NRC is possible by comparam, so check it here
            if (responseBytes.length<3)
            {
                return -1;
            }
            return responseBytes[2] & 0xFF;
        }
    }
    catch (MCDException e)
    {
      this.logException(e);
    }
    return nrc;
  }


  /**
   * <p>
   * Creates an MCDError in sense of a simple failed Job!
   * </p>
   *
   * @param message
   * the human readable message.
   *
   * @return a MCDError to indicate a failed Job!
   *
   * @throws MCDException
   * if there are errors accessing the DB API.
   */
  protected final MCDError createError(final String message) throws MCDException
  {
    return this.mcdJobHandler.createError(53315,
    "Job failed!", 0, message, 2051); // SeverityType.eERROR
  }

  /**
   * <p>
   * Gets the active logical block used for the fingerprint write.
   * This depends on the variant and must be implemented by the sub class.
   * </p>
   *
   * @return the active logical block used for the fingerprint write.
   */
  public abstract byte getActiveLogicalBlock();

  /**
   * <p>
   * Gets the data block type that is started from the execute method.
   * The method depends on the specific ECU variant and must be
   * implemented in the sub class.
   * </p>
   *
   * @return <code>DATA</code> or <code>CODE</code>.
   */
  public abstract String getDataBlockType();

  private MCDResult executeService(String odxShortname) throws MCDException, JobException
  {
    MCDDiagComPrimitive primitive;
    MCDResult result;
    primitive = mcdLink.createDiagComPrimitiveByName(odxShortname);
    result = primitive.executeSync();
    mcdLink.removeDiagComPrimitive(primitive);

    if (result.hasError())
        throw new JobException(result.getError());

    if (this.isNegResponse(result))
      throw new JobException(this.createNegResponseError(result));
    LoggerHelper.info("\tPositive Response from ECU. "+ this.getResponsePdu(result));
    return result;
  }


  /**
   * logResponse is not read here. Both overloads log the positive response PDU the same way.
   */
  private MCDResult sendRequest(final byte[] data, boolean logResponse)
                throws MCDException, JobException
  {
    MCDResult result = null;
    MCDValue  value  = null;
    MCDHexService primitive = (MCDHexService) this.mcdLink.createDiagComPrimitiveByType(1190);

    value = this.mcdJobHandler.createValue(3);

    MCDRequest request = primitive.getRequest();
    value.setBytefield(data);
    request.enterPDU(value);
    this.logRequest(request);
    result = primitive.executeSync();
    this.mcdLink.removeDiagComPrimitive(primitive);

    if (result.hasError()){
        throw new JobException(result.getError());
    }

    // Raw requests get the same checks as named services: an API error or a leading 0x7F throws
    // JobException.
    if (this.isNegResponse(result))
      throw new JobException(this.createNegResponseError(result));
    LoggerHelper.info("\tPositive Response from ECU. "+ this.getResponsePdu(result));
    return result;
  }


    /**
     * Never throws. It returns "[]" when there is no response or the response cannot be read.
     */
    private String getResponsePdu(MCDResult result) {
        String pdu;
        try {
            if (result.getResponses().getCount() == 0) {
                pdu = "[]";
            } else {
                pdu = "[" + result.getResponses().getItemByIndex(0).getResponseMessage().getValueAsString() + "]";
            }
        } catch (MCDException e) {
            pdu = "[]";
        }
        return pdu;
    }




  private MCDResult sendRequest(final byte[] data)
                throws MCDException, JobException
  {
    return sendRequest(data, false);
  }

  private boolean initialize()
  {
    this.initLogFile();
    return true;
  }


  /**
   * Failures while reporting job info are only logged and never abort the flash sequence.
   */
  private void setJobInfo(String info)
  {
    try {
        LoggerHelper.info(""); // create a blank logline to separate Messages
        LoggerHelper.info(info);
        this.mcdJobHandler.setJobInfo(mcdLink, mcdApiJobObject, info);
    } catch (Exception ex) {
        this.logException(ex);
    }
  }



  private void initLogFile()
  {
    FileInputStream properties = null;
    try
    {
        // The logger is only initialized and given a header in debug mode.
        if ( debug )    // im Debug-Mode LogFile anlegen  und Header schreiben
        {
            LoggerHelper.initLogger( AbstractKwpFlashJob.class.toString() );
            LoggerHelper.printHeader( ecuName,
                            AbstractKwpFlashJob.class.toString() );
            LoggerHelper.info((DateFormat.getDateInstance( DateFormat.FULL )).format(new Date()));
            LoggerHelper.info("FlashJob started at: " + (DateFormat.getTimeInstance( DateFormat.FULL )).format(new Date()));
            LoggerHelper.info("Logfile created by " + System.getProperty(
                       "user.name" ));
            LoggerHelper.info("JRE version number " + System.getProperty(
                       "java.version" ) );
        }
    }
        finally
        {
            try{
                if(properties != null){
                    properties.close();
                }
            }
            catch( IOException ex ){
                //  ignore
            }
        }
  }

  private void logException(Exception ex)
  {
    LoggerHelper.info("");
    if ( ex instanceof MCDException)
    {
      MCDException mcdException = (MCDException) ex;
      LoggerHelper.error("----- MCDException -----");
      LoggerHelper.error(getMcdErrorAsString(mcdException.getError()));
      LoggerHelper.error("----- MCDException -----");
    }
    else
    {
      LoggerHelper.error("Exception StackTrace");
    }
    LoggerHelper.info("");
  }

  /**
   * Static so that resetComParams can use it, and it returns an empty string for a null error. The
   * severity codes match the SeverityType comments used elsewhere in this class.
   */
  private static String getMcdErrorAsString(MCDError err)
  {
    if (err == null)
      return "";

    StringBuffer sb = new StringBuffer();

    sb.append("Severity: ");
    switch (err.getSeverity())
    {
      case 2049:
        sb.append("eMESSAGE");
        break;
      case 2050:
        sb.append("eWARNING");
        break;
      case 2051:
        sb.append("eERROR");
        break;
      case 2052:
        sb.append("eFATAL_ERROR");
        break;
      case 2053:
        sb.append("eTERMINATE");
        break;
      default:
        sb.append("unknown severity");
        break;
    }
    sb.append("\n\t\t\t");
    sb.append("Code: ");
    sb.append(err.getCode());
    sb.append(", ");
    sb.append("CodeDescription: ");
    sb.append(err.getCodeDescription());
    sb.append("\n\t\t\t");
    sb.append("VenderCode: ");
    sb.append(err.getVendorCode());
    sb.append(", ");
    sb.append("VendorCodeDescription: ");
    sb.append(err.getVendorCodeDescription());
    return sb.toString();
  }


  /**
   * <p>
   * Logs the given request message. If the message text is longer than
   * 100 characters, only the first and last 15 characters are logged.
   * </p>
   *
   * @param request
   * the request to log.
   */
  private void logRequest(final MCDRequest request)
  {
    final String preText      = "Request PDU: [";
    String valueAsString = null;

    try
    {
      if (request == null)
        return;

      valueAsString = (request.getPDU()).getValueAsString();
      // Messages over 100 characters are shortened. A 120-character PDU logs its first 15
      // characters, "..." and its last 15.
      if (valueAsString.length()>100)
      {
          LoggerHelper.info(preText
                           + valueAsString.substring(0, 15) + "..."
                           + valueAsString.substring(valueAsString.length() - 15, valueAsString.length()) + "]");
      }
      else
      {
          LoggerHelper.info(preText.concat(valueAsString).concat("]"));
      }

    }
    catch (MCDException e)
    {
      LoggerHelper.warn("Error logging request message!");
    }
  }

  /**
   * Runs from the finally block of execute, so it must never throw. Every MCDException is caught
   * and logged here, which keeps a failed reset from replacing the job's own final result. The
   * values in the new ProtocolParameterSet are fetched first, so only the parameters listed in
   * comParams change back.
   */
  private void resetComParams()
  {
    MCDResult primitiveResult;
    MCDProtocolParameterSet primitive = null;
    MCDRequest request;
    MCDRequestParameter requestParameter = null;
    MCDValue originalValue;

    try
    {
      primitive = (MCDProtocolParameterSet) mcdLink.createDiagComPrimitiveByType(1193);

      primitive.fetchValuesFromInterface();

      request = primitive.getRequest();

      for (Iterator it = comParams.iterator(); it.hasNext(); )
      {
        ComParam param = (ComParam) it.next();
        requestParameter = null;
        try
        {
          requestParameter = ComParams.get(request, param.getName());
        }
        catch (MCDException e)
        {
          LoggerHelper.warn("Could not find ComParam " + param.getName());
          this.logException(e);
        }
        // A parameter that cannot be looked up is skipped. The loop goes on, so one missing name
        // does not stop the others from being restored.
        if (requestParameter == null)
          continue;

        originalValue = param.getOriginalValue();
        // The original value is null when setComParameter stopped before reaching this entry. Such
        // entries were never changed, so there is nothing to restore.
        if (originalValue == null)
          continue;
        requestParameter.setValue(originalValue);
        LoggerHelper.info("Reset Com Parameter " + param.getName() + " = " + requestParameter.getValue().getValueAsString());
      }

      primitiveResult = primitive.executeSync();
      mcdLink.removeDiagComPrimitive(primitive);

      if (primitiveResult.hasError())
        LoggerHelper.error(AbstractFlashProcess2.getMcdErrorAsString(primitiveResult.getError()));
    }
    catch (MCDException e)
    {
      LoggerHelper.warn("Could not reset Protocol Parameter Set!");
      this.logException(e);
    }
  }



  private final static class DiagServicesOdx
  {
    /**
     * The name of the open diagnostic service ECU_Data_Fingerprint_Write defined
     * in the ODX file.
     */
    public static final String ECU_DATA_FINGERPRINT_WRITE = "ECU_Data_Fingerprint_Write";
    /**
     * The name of the parameter NumberOfModules of the open diagnostic service
     * ECU_Data_Fingerprint_Write defined in the ODX file.
     */
    public static final String ECU_DATA_FINGERPRINT_PARAM_NUMBER_OF_MODULES   = "NumberOfModules";

    /**
     * The name of the parameter ActiveLogicalBlock of the open diagnostic service
     * ECU_Data_Fingerprint_Write defined in the ODX file.
     */
    public static final String ECU_DATA_FINGERPRINT_PARAM_ACTIVE_LOGICAL_BLOCK  = "ActiveLogicalBlock";

    /**
     * The name of the parameter ToolSupplierID of the open diagnostic service
     * ECU_Data_Fingerprint_Write defined in the ODX file.
     */
    public static final String ECU_DATA_FINGERPRINT_PARAM_TOOL_SUPPLIER_ID    = "ToolSupplierID";

    /**
     * The name of the open diagnostic service ECU_Flash_Reprogramming_Session_Start
     * defined in the ODX file.
     */
    public static final String START_DIAGNOSTIC_SESSION_PROGRAMMING_SESSION   = "ECU_Flash_Reprogramming_Session_Start";

    public static final String DCX_IDENTIFIER_READ                              = "DCX_Identification_Read";

    /**
     * The name of the open diagnostic service ECU_Reset_PowerOn_Reset defined in
     * the ODX file.
     */
    public static final String ECU_RESET_HARD_RESET                           = "ECU_Reset_PowerOn_Reset";
  }

}
