package com.ixtatia.uds;

import asam.d.MCDDbFlashDataBlock;
import asam.d.MCDDbFlashSecurities;
import asam.d.MCDDbFlashSecurity;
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
import asam.d.MCDResult;
import asam.d.MCDSingleEcuJob;
import asam.d.MCDValue;

import com.ixtatia.common.AbstractFlashJob;
import com.ixtatia.common.ComParam;
import com.ixtatia.common.ComParams;
import com.ixtatia.common.JobException;
import com.ixtatia.common.LibraryFactory;
import com.ixtatia.common.LoggerHelper;
import com.ixtatia.common.NegResponseResolver;
import com.ixtatia.common.flash.BootloaderDescriptor;
import com.ixtatia.common.flash.Swil;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

/**
*	This abstract class is a template class for concrete flash jobs
*	that use UDS. It implements the algorithm for the
*	flash sequence and provides all necessary functions for programming.
*/
public abstract class AbstractUdsFlashJobTemplate extends AbstractFlashJob
{
	   
    /** Minimum value of Network message transmission time, used as constant term */
    protected long networkMessageTransmissionTime = 150;		// in ms (t_msg + 2*t_resp)
	
	/// Timeout for hardware reset in ms
	protected int waitTimeHardwareReset = 1000;	
	
	/// Holds which logical block is active (boot, appl or data)
	protected byte activeLogicalBlock = (byte) 0x00;	
	
	/// Adjust Block Size is only done if this value is set to true
	protected boolean adjustIsoParameter = false;	
	
	
    /// Block size written by the adjust ISO-TP parameter request
	protected byte blockSize = (byte)0x20;	
	
	/// Minimum time between two transfer data, written by the adjust ISO-TP parameter request
	protected byte stMin = (byte)0x00;				
	
	/**
	 * Set anew on every execute call; the helper methods rely on it.
	 */
	private MCDJobApi mcdJobHandler;
	
	private MCDFlashJob mcdApiJobObject;
	
	private MCDDbFlashSession mcdFlashSession;
	
	/// Block sequence counter of the transfer data requests
	private byte blockSequenceCounter = 1;
	
	/// Reference to the active bootloader descriptor
	private BootloaderDescriptor activeDiagVariant;
	
	/// Maps the diagnostic version id read from the ECU to its BootloaderDescriptor
	protected Hashtable  diagVariants = new Hashtable();
	
	/// Tester ID which is written to the ECU during Write Fingerprint
	private byte[] testerId = {(byte) 0xFF,(byte) 0xFF,(byte) 0xFF,(byte) 0xFF};
	
    /// can be set by DiagVariants, but can be overwritten e.g. in Implementation of class.
	protected ArrayList comParams = new ArrayList();


	/**
	 * Called after the log file is initialized and before the input parameters are read.
	 * Implementations fill diagVariants and may add entries to comParams.
	 */
	public abstract void initialize();
    
	public AbstractUdsFlashJobTemplate()
	{
	}
	
    
    /**	Main function executes all sequences in order.
	 * 	Errors are reported to the MCD system as final result.
     * 
     * 
     * @param inputParams
     * @param mcdJobHandler
     * @param mcdOdxLink
     * @param mcdFlashJob
     * @param mcdFlashSession
     * @throws MCDException
     */
    public final void execute(MCDRequestParameters inputParams, MCDJobApi mcdJobHandler, MCDLogicalLink mcdOdxLink, MCDFlashJob mcdFlashJob, MCDDbFlashSession mcdFlashSession) throws MCDException
    {		
    	MCDResult result;
		float progress = 0;
		boolean postProgrammingDone = false;

		// keep references from parameters to other access in the methods more easy
		this.mcdJobHandler = mcdJobHandler;
		this.mcdApiJobObject = mcdFlashJob;
		this.mcdLink = mcdOdxLink;
		this.mcdFlashSession = mcdFlashSession;
		
		try
		{
			// The DEBUG parameter is read first. A missing or unreadable DEBUG parameter is only
			// logged, and any value other than "ein" (any case) leaves debug mode unchanged.
			interpretDebugInputParams(inputParams);
			
			// be sure LogFile is initialized
			initLogFile();
			
			// initialize job
			initialize();
			
			// initialize variables from input parameters
			interpretInputParams(inputParams);
	
			//determine the logical block form ODX
			setActiveLogicalBlock();
						
			// now start the flash sequence
			progress += 2;
			setProgress(progress);
			// The pre sequence advances its own copy of progress by 4, reaching the next
			// checkpoint of 6.
			startPreProgrammingSequence(progress);
			
	        progress = 6;
	        // CP_Cs is only stored here; it is applied with the rest of comParams in the major
	        // sequence.
	        addComParam(new ComParam("CP_Cs", 11, new Long(0)));
			startMajorProgrammingSequence(progress);
			
			progress = 94;
			startPostProgrammingSequence(progress);
			postProgrammingDone = true;
			
	        //------------------ Prepare final result --------------------------------------
			result = mcdFlashJob.createResult(
	        		1795,
					0,
					"",
					0,
					"",
					2049);

			MCDResponse fres_response = result.getResponses().add(mcdOdxLink.getDbObject().getDbLocation(), true);
			
			MCDResponseParameter resParam = fres_response.getResponseParameters().getItemByName("RETURNCODE");
			MCDValue value = mcdJobHandler.createValue(14);
	        value.setValueAsString("OK");
			resParam.setValue(value);
					 										
			setJobInfo("Flashjob passed");

			//--------- send final result -------------
			setProgress(100);

			mcdJobHandler.sendFinalResult(result);

			LoggerHelper.info("FlashJob finished " + DateFormat.getInstance().format(new Date()));
			System.out.flush();			
		}
		catch (JobException jobExc)
		{
			// The error goes out as the final result, and execute then returns normally without
			// throwing.
			MCDError mcdError = jobExc.getError();
			LoggerHelper.error("Error: " + mcdError.getCodeDescription());
        	
			result = mcdFlashJob.createResult(1795, mcdError.getCode(),
               	    mcdError.getCodeDescription(), mcdError.getVendorCode(),
               	    mcdError.getVendorCodeDescription(), mcdError.getSeverity());

			result.setError(mcdError);
			mcdJobHandler.sendFinalResult(result);

			// exit flash job with the error
			return;
		}
		catch (MCDException mcdExc)
        {
			// An MCDException is rethrown, and no final result is sent here.
			logException(mcdExc);
			
			// throw the exception. This makes it possible to produce an error with override the mcd error 
			throw mcdExc;
		}
		catch (Exception exc)
		{
			// produce an error with override the mcd error 
			String errMsg = "Java Laufzeitfehler: " + exc.toString();
			// Any other exception becomes a generic error carrying exc.toString().
			result = mcdFlashJob.createResult(1794, 0,
    			"",
    			0,
    			"",
    			2051);
			
			MCDError mcdError = mcdJobHandler.createError(53315,
		       						"", 0x1f000000, errMsg, 2051);
			result.setError(mcdError);
			mcdJobHandler.sendFinalResult(result);

			// exit flash job with the error
			return;
		}
		finally
		{
			// This finally block runs on every exit path, including the JobException and
			// generic-exception paths. Progress is then at its last checkpoint (2, 6 or 94).
			// Failures here are only printed, so they never replace the outcome already reported.
			try
			{
				// make sure programming sequence is always finished, even on exception
				if (!postProgrammingDone)
				{
					startPostProgrammingSequence(progress);
				}
			} 
			catch (Exception e)
			{
				// do nothing, this is a last resort before leaving the flash sequence 
				e.printStackTrace();
			}
			
			//--------- close LogFile -------------
			try{
				// The log is closed last so the post sequence in finally is still logged.
				LoggerHelper.logClose();
			} catch (Exception e) {
				e.printStackTrace();	// do nothing, Logfile already closed
			}
		}
    }

	/**
	 * @throws MCDException
     * @throws JobException 
	 */
	private boolean interpretDebugInputParams(MCDRequestParameters inputParams) throws MCDException, JobException
	{
		// is debug mode on?
			try {
				if(inputParams.getItemByName("DEBUG").getValue().getValueAsString().equalsIgnoreCase("ein"))
				{
					setDebug(true);
				}
			} catch (MCDException e) {
				logException(e);
			}
			return true;
    }

	private void interpretInputParams(MCDRequestParameters inputParams)
    {
    	String name = null;
    	
		try {
			// get testerId
			name = "TesterId";
			// If TesterId is missing, the default of four 0xFF bytes stays; the fingerprint layout
			// expects exactly 4 bytes.
			testerId = inputParams.getItemByName(name).getValue().getBytefield();
		} catch (MCDException e) {
			LoggerHelper.error("Error getting input parameter " + name);
			logException(e);
		}
    }
	
	/**
	 * Called after the input parameters are read. activeLogicalBlock goes into the fingerprint for
	 * non-Rev-F variants and into Rev F erase requests.
	 */
	public abstract void setActiveLogicalBlock();

	/**	This pre Programming sequence must be done before the read DIVIN can send
	 *  
	 * @param progress
     * @throws JobException 
     * @throws MCDException 
	 */
	private boolean startPreProgrammingSequence(float progress) throws MCDException, JobException
	{
		MCDResult result;
		MCDValue value;
		String preProgInfo;
		
		// switch to physical addressing if functional addressing is currently active
		value = getComParameter("CP_RequestAddrMode");
		String addrMode = value.getValueAsString(); 
		
		// This is a substring match. The extended session must go out physically, so a functional
		// mode left from earlier is switched off first.
		if ((addrMode.indexOf("Functional"))!=-1)
		{
			LoggerHelper.info("current address mode is functional. Should be set to physical");
			ArrayList physicalPayload = new ArrayList();
			physicalPayload.add(new ComParam("CP_RequestAddrMode", 14, "Physical"));
			setComParameter(physicalPayload);
		}
		
		/* Open new Diagnostic Session */
		setJobInfo("Pre Programming - Start Extended Session");
		startSession(UdsDiagServices.START_DIAGNOSTIC_SESSION_EXTENDED_SESSION);

		progress += 1;
		setProgress(progress);
		
		/* set physical addressing to functional addressing */
		ArrayList functionalPayload = new ArrayList();
		// The next three services are sent functionally with mayHaveResponse true. Their failures
		// only produce a warning.
		functionalPayload.add(new ComParam("CP_RequestAddrMode", 14, "Functional"));
		setComParameter(functionalPayload);
		
		/* Control DTC Setting - OFF */
		preProgInfo = "Pre Programming - ControlDtcSettings - DTC setting type = Off";
		setJobInfo(preProgInfo);
		result = sendRequest(UdsDiagServices.CONTROL_DTC_SETTINGS_DTC_SETTINGS_TYPE_OFF, true);
		if(result.hasError())
		{
			LoggerHelper.warn(preProgInfo + " failed");
		}
		progress += 1;
		setProgress(progress);		
		
		/* Start Routine  --> ControlFailSafeReaction */
		preProgInfo = "Pre Programming - RoutineControl - StartRoutine - ControlFailSafeReaction";
		setJobInfo(preProgInfo);
		result = sendRequest(UdsDiagServices.ROUTINE_CONTROL_CONTROL_FAIL_SAFE_REACTION_START, true);
		if(result.hasError())
		{
			LoggerHelper.warn(preProgInfo + " failed");
		}
		progress += 1;
		setProgress(progress);

		/* Communication Control - Rx Enable and Tx Disable */
		preProgInfo = "Pre Programming - CommunicationControl - EnableRxDisableTx";
		setJobInfo(preProgInfo);
		result = sendRequest(UdsDiagServices.COMMUNICATION_CONTROL_ENABLE_RX_DISABLE_TX, true);
		if(result.hasError())
		{
			LoggerHelper.warn(preProgInfo + " failed");
		}
		progress += 1;
		setProgress(progress);
		
		// reset address mode
		ArrayList resetPayload = new ArrayList();
		// Physical addressing is restored for the major sequence.
		resetPayload.add(new ComParam("CP_RequestAddrMode", 14, "Physical"));
		setComParameter(resetPayload);
		
		return true;
	}
	
 	
	/** This high level function executes the Major Programming sequence
	 * 
	 * @param progress
	 * @return 
	 * @throws JobException 
	 * @throws MCDException 
	 */
	private boolean startMajorProgrammingSequence(float progress) throws MCDException, JobException
	{
		MCDResult result = null;
		boolean status;
		
		/* 1. Start Programming Session */  
		String majProgTxt = "Major Programming - Start programming session";
		setJobInfo(majProgTxt);
		startSession(UdsDiagServices.START_DIAGNOSTIC_SESSION_PROGRAMMING_SESSION);
		progress += 1;
		setProgress(progress);

		/* 2. Adjust ISO Parameter */ 
		// with write data by identifier
		if (adjustIsoParameter)
		{
			majProgTxt = "Major Programming - Write Data By Identifier";
			setJobInfo(majProgTxt);
			writeAdjustIsoParameter();
			progress += 1;
			setProgress(progress);
		}
		
		/* 3. Read Diagnostic Information */
		majProgTxt = "Major Programming - Read Data By Identifier";
		setJobInfo(majProgTxt);
		result = sendRequest(UdsDiagServices.READ_DATA_BY_IDENTIFIER_READ_ACTIVE_DIAGNOSTIC_INFORMATION);
		if(result.hasError())
		{
			throw new JobException(result.getError());
		}

		// if there is a NegResponse show it and stop the job 
		if (isNegResponse(result))
		{
			throw new JobException(createNegResponseError(result));
		}
		progress += 1;
		setProgress(progress);
		
		// get the correct diagnostic data related to the variant id of the diagnostic developed ECU
		// result is first response received
		int actDiagVar = getActiveDiagnosticVariant(result);
		
		// get descriptor and related data
		activeDiagVariant = (BootloaderDescriptor)diagVariants.get(new Integer(actDiagVar));
		
		// The key is an Integer holding the version id, and subclasses fill diagVariants in
		// initialize(). An unknown version aborts the job before security access.
		if (activeDiagVariant == null)
		{
			String errorMsg = "No matching variant found for diagnostic version " + Integer.toHexString(actDiagVar);
			LoggerHelper.error(errorMsg);
			throw new JobException(createError(errorMsg));
		}
		progress += 1;
		setProgress(progress);

		// get the communication parameter set for this diagnostic variant
		addComParams(activeDiagVariant.getComParamSet());
		// Set all collected ComParams (e.g. CP_BlockSize, CP_STMin, CP_P2Max, ...)
		setJobInfo("Set flash job specific communication parameter");
		// This sends the whole collected list: the P2 timing from startSession, CP_Cs from
		// execute, and the variant set. Since addComParam replaces by name, the variant set
		// overrides earlier entries of the same name.
		setComParameter(comParams);
		
		progress += 1;
		setProgress(progress);
		
		/* 4. Security Access */
		setJobInfo("Major Programming - Start Security Access");
		// Security access precedes fingerprint, erase and all downloads, which require it.
		doSecurityAccess(activeDiagVariant, mcdJobHandler, mcdLink);
		progress += 2;
		setProgress(progress);

		/* 5. Write Fingerprint */
		// with valid Security Access
		majProgTxt = "Major Programming - Write Fingerprint";
		setJobInfo(majProgTxt);
		writeFingerprint();
		progress += 1;
		setProgress(progress);

		/* 6. Download + Check Memory SWIL 1 Flash Data */
		// with valid security access
		//------------------------------------------------------------------------
		if (activeDiagVariant.hasSwil1())
		{
						
			// SWIL #1 is downloaded and checked before Erase Memory; SWIL #2 is handled after it.
			majProgTxt = "Major Programming - Download SWIL #1";
			setJobInfo(majProgTxt);
			
			Swil swil1 = activeDiagVariant.getSwil1();
			status = downloadData(swil1.getStartAddress(), swil1.getSwilData(), swil1.getSwilData().length, progress, 5);
			if(!status)
			{
				LoggerHelper.error(majProgTxt + " failed!");
				return false;
			}
			progress += 6;
			setProgress(progress);
			
			majProgTxt = "Major Programming - check Memory SWIL #1";
			setJobInfo(majProgTxt);
			checkMemoryRoutine(swil1.getCrcData(), swil1.getSignatureData());
			progress += 1;
			setProgress(progress);
		}
		//------------------------------------------------------------------------
		
		/* 7. Erase Memory */
		// with valid Security Access
		majProgTxt = "Major Programming - Erase Memory";
		setJobInfo(majProgTxt);
		eraseMemory();
		progress += 1;
		setProgress(progress);
		
		/* 8. Download + Check Memory SWIL 2 Flash Data */ 
		//------------------------------------------------------------------------
		// with valid security access
		if (activeDiagVariant.hasSwil2())
		{
			majProgTxt = "Major Programming - Download SWIL #2";
			setJobInfo(majProgTxt);
			
			Swil swil2 = activeDiagVariant.getSwil2();
			downloadData(swil2.getStartAddress(), swil2.getSwilData(), swil2.getSwilData().length, progress, 5);
			progress += 6;
			setProgress(progress);
			
			majProgTxt = "Major Programming - check Memory SWIL #2";
			setJobInfo(majProgTxt);
			checkMemoryRoutine(swil2.getCrcData(), swil2.getSignatureData());
			progress += 1;
			setProgress(progress);
		}
		//------------------------------------------------------------------------
				
		/* 9. Download + Check Memory Flash Data */
		// with valid Security Access
		majProgTxt = "Download Flash Data"; 
		setJobInfo(majProgTxt);
		
		// The flash data gets the remaining progress range up to 90. Progress is passed by value,
		// so it is reset to 90 afterwards.
		downloadFlashData(progress, 90-progress);
		
		/*10. Check Compatibility Dependencies*/
		if (activeDiagVariant.getRevision() == BootloaderDescriptor.Revision.REV_F)
		{
			majProgTxt = "Routine Control - Start Routine - Check Comp. Dependencies";
			setJobInfo(majProgTxt);
			
			checkCompatibilityDependencies();
		}
		progress = 90;
		progress += 1;
		setProgress(progress);
		
		/*11. ECU Reset - Hard Reset*/
		majProgTxt = "ECU Reset - Hard Reset";
		setJobInfo(majProgTxt);
		result = sendRequest(UdsDiagServices.ECU_RESET_HARD_RESET);
		if(result.hasError())
		{
			throw new JobException(result.getError());
		}
		
		// if there is a NegResponse show it and stop the job 
		if (isNegResponse(result))
		{
			throw new JobException(createNegResponseError(result));
		}		
		progress += 1;
		setProgress(progress);
		
		// wait time after reset:
		// - bootloader Rev. B  waitTimeHardwareReset
		// - bootloader Rev. F  No waiting time!
		if (activeDiagVariant.getRevision() == BootloaderDescriptor.Revision.REV_B)
		{
			// Only Rev B waits after the reset. An interrupted sleep is logged and the sequence
			// continues.
			try {
				Thread.sleep(waitTimeHardwareReset);
			} catch (InterruptedException e) {
				logException(e);
			}
		}
		progress += 2;
		setProgress(progress);

		LoggerHelper.info("Major Programming sequence successful.");
		return true;
	}
	
	/**
	 * @param progress
	 * @throws MCDException
	 * @throws JobException
	 */
	private boolean startPostProgrammingSequence(float progress) throws MCDException, JobException
	{
		MCDResult result = null;
		String postProgInfo;
		
		LoggerHelper.info("Start Post-Programming Sequence.");
		
		/* 1. start extended session */
		postProgInfo = "Start Extended Session";
		setJobInfo(postProgInfo);
		startSession(UdsDiagServices.START_DIAGNOSTIC_SESSION_EXTENDED_SESSION);
		progress += 1;
		setProgress(progress);
		
		ArrayList functionalPayload = new ArrayList();
		functionalPayload.add(new ComParam("CP_RequestAddrMode", 14, "Functional"));
		// The post sequence mirrors the pre sequence: functional for the broadcast services, then
		// back to physical.
		setComParameter(functionalPayload);
		
		/* 2. Communication Control - Rx Enable and Tx Enable */
		postProgInfo = "CommunicationControl - Enable Rx and Enable Tx";
		setJobInfo(postProgInfo);
		result = sendRequest(UdsDiagServices.COMMUNICATION_CONTROL_ENABLE_RX_TX, true);
		if(result.hasError())
		{
			LoggerHelper.warn(postProgInfo + " failed");
		}
		progress += 1;
		setProgress(progress);
		
		/* 3. Stop Routine  --> ControlFailSafeReaction */
		postProgInfo = "RoutineControl - Stop Routine - ControlFailSafeReaction";
		setJobInfo(postProgInfo);
		result = sendRequest(UdsDiagServices.ROUTINE_CONTROL_CONTROL_FAIL_SAFE_REACTION_STOP, true);
		if(result.hasError())
		{
			LoggerHelper.warn(postProgInfo + " failed");
		}
		progress += 1;
		setProgress(progress);
		
		/* 4. Control DTC Settings - On */
		postProgInfo = "ControlDtcSettings - DTC setting type = On";
		setJobInfo(postProgInfo);
		result = sendRequest(UdsDiagServices.CONTROL_DTC_SETTINGS_DTC_SETTINGS_TYPE_ON, true);
		if(result.hasError())
		{
			LoggerHelper.warn(postProgInfo + " failed");
		}
		progress += 1;
		setProgress(progress);
		
		ArrayList resetPayload = new ArrayList();
		resetPayload.add(new ComParam("CP_RequestAddrMode", 14, "Physical"));
		setComParameter(resetPayload);
		
		LoggerHelper.info("Post-Programming Sequence finished successful.");
		return true;
	}
	
	/**
	 * @throws JobException
	 * @throws MCDException
	 */
	private boolean doSecurityAccess(BootloaderDescriptor activeDiagVariant, MCDJobApi mcdJobHandler, MCDLogicalLink mcdOdxLink) throws JobException, MCDException
	{
		// access the service
		MCDSingleEcuJob service = (MCDSingleEcuJob)mcdOdxLink.createDiagComPrimitiveByName("JobSecurityAccess");
						  		   
		MCDRequestParameters reqParamSet = service.getRequest().getRequestParameters();
		MCDRequestParameter reqParam;
		MCDValue value;
		
		// take the values from the descriptor
		// ECU name 
		reqParam = reqParamSet.getItemByName("ECU");
		value = mcdJobHandler.createValue(3);
		// The ECU name bytes use the platform default charset.
		value.setBytefield(getEcuName().getBytes());
		reqParam.setValue(value);
				  				
		// production or development key
		reqParam = reqParamSet.getItemByName("SERIE");
		value = mcdJobHandler.createValue(11);
		
		// SERIE is 1 for a production key and 0 otherwise.
		if(activeDiagVariant.getSignatureKeyType() == BootloaderDescriptor.ProductionStatus.PRODUCTION)
			value.setUint32(1);
		else
			value.setUint32(0);
		
		reqParam.setValue(value);

		// the access level
		reqParam = reqParamSet.getItemByName("ACCESSLEVEL");
		value = mcdJobHandler.createValue(11);
		
		// ACCESSLEVEL is 0x0B for Rev F and 0x05 for Rev B. For any other revision the value stays
		// as created.
		if (activeDiagVariant.getRevision() == BootloaderDescriptor.Revision.REV_F)
			value.setUint32(0x0B);
		else if (activeDiagVariant.getRevision() == BootloaderDescriptor.Revision.REV_B)
			value.setUint32(0x05);
		
		reqParam.setValue(value);
		
		LoggerHelper.info("Execute the security access job.");
		
		MCDResult result = service.executeSync();
		// The primitive is removed before the result is examined, also on the error path.
		mcdOdxLink.removeDiagComPrimitive(service);
		
		if(result.hasError())
		{
			throw new JobException(result.getError());
		}
		
		MCDResponseParameters resParamSet = result.getResponses().getItemByIndex(0).getResponseParameters();
		/** parameters of the default result: "RETURNCODE" */
		MCDResponseParameter resParam; 
		
		resParam = resParamSet.getItemByName("RETURNCODE");
		try {
			value = resParam.getValue();
			long returnValue = value.getUint32();
			// RETURNCODE must be exactly 1. An unreadable RETURNCODE also counts as failure.
			if (returnValue != 1)
			{
				String msg = "SecAccess was not successfull";
				LoggerHelper.error(msg);
				throw new JobException(createError(msg));
			}
		} 
		catch (MCDException e) {
			LoggerHelper.error("Error reading value of 'RETURNCODE': " + e);
			throw new JobException(createError("SecAccess was probably not successfull. Error reading value of RETURNCODE"));
		}
		LoggerHelper.info("SecAccess successful!!!");
		
		return true;
	}

	/**	This function send a diagnostic Session command according given type
	 *  and reads the response and stores the timing information.
	 *  If the response are not valid  or any response is an negative response
	 *  an java error will happen. 
	 *  On succees the positive result will return.
	 * 
	 * @param diagSessionType 	contains the diagonistic session type e.g. {0x10,0x03}
	 * @return result 			contains the result of the positive response from ecu
	 * stores the timing information as the ComParams CP_P2Max and CP_P2Star
	 */
	private MCDResult startSession(byte[] diagSessionType) throws MCDException, JobException
	{
		MCDResult result = null;
		
		result = sendRequest(diagSessionType, true);		

		if(result.hasError())
		{
			throw new JobException(result.getError());
		}

		// if there is a NegResponse throw execption with error
		if (isNegResponse(result))
		{
			throw new JobException(createNegResponseError(result));
		}
		
		//6 bytes received: SID, Sup, P2_CAN_ECU_max(High), P2_CAN_ECU_max(Low), P2_EXT_CAN_ECU_max(High), P2_EXT_CAN_ECU_max(Low)
		byte[] dataByte = result.getResponses().getItemByIndex(0).getResponseMessage().getBytefield();
		
		// Timing is taken only from an exact 6-byte response. Bytes 2-3 hold P2 in ms and bytes
		// 4-5 hold P2 extended in 10 ms units.
		if (dataByte.length == 6)
		{
			// set the time
			// P2_CAN_ECU_max as CP_P2Max
			long timeMS = ((long) (dataByte[2] & 0xFF) << 8) + 
						  ((long) (dataByte[3] & 0xFF));
			// add communication time for result
			timeMS += networkMessageTransmissionTime;
				   
		    LoggerHelper.info("P2_CAN_ECU_max = " + timeMS);

			// Example: P2 bytes 00 32 give 50 ms, plus 150 gives 200. The ComParam receives 200 ×
			// 1000 = 200000.
			Long timeLongUS = new Long(timeMS * 1000);
			// This value is only stored in comParams. It reaches the link when the whole list is
			// set in the major sequence.
			addComParam(new ComParam("CP_P2Max", 11, timeLongUS));
			
			// P2_EXT_CAN_ECU_max as CP_P2Star
			// The unit is different for this value.
			timeMS = ((long) (dataByte[4] & 0xFF) << 8) + 
					 ((long) (dataByte[5] & 0xFF)); 
			// add communication time for result, time is in 10ms
			timeMS = timeMS * 10;
			// Example: P2 extended bytes 01 F4 give 500 × 10 = 5000 ms, plus 150 gives 5150,
			// stored as 5150000.
			timeMS += networkMessageTransmissionTime;
			
		    LoggerHelper.info("P2_EXT_CAN_ECU_max = " + timeMS);
			timeLongUS = new Long(timeMS * 1000);
			addComParam(new ComParam("CP_P2Star", 11, timeLongUS));
	    }
		else
		{
			// The session is still accepted in this case, and any CP_P2Max/CP_P2Star stored
			// earlier stay in comParams.
			LoggerHelper.warn("Protocol Failure (wrong response)");
		} 

		return result;
	}
	
	/**
	 * This function adds the given list of comparams to the current set and updates values
	 * @param comParamPayload
	 */
	private void addComParams(ArrayList comParamPayload)
	{
		for (int i=0; i<comParamPayload.size(); i++)
		{
			ComParam cp = (ComParam) comParamPayload.get(i);
			addComParam(cp);
		}
	}
	
	/**
	 * This function adds the given ComParam to the current stored comParams Userdata
	 * if ComParam already exists its overwritten.
	 * @see comParams
	 * @param activeComParam
	 */
	private void addComParam(ComParam activeComParam)
	{
	  	// if ComParam list contains ComParam, remove it
		int size = comParams.size();
		// Names match case-insensitively and only the first match is removed. A replaced entry
		// moves to the end of the list.
		for (int i=0; i<size; i++)
		{
			ComParam cp = (ComParam) comParams.get(i); 
			if (cp.getName().equalsIgnoreCase(activeComParam.getName()))
			{
				comParams.remove(i);
				break;
			}
		}
		// add new ComParam
		comParams.add(activeComParam);
	}

	/**
	 * This function sets the given ComParams on the logical link
	 * with a protocol parameter set and logs each value set.
	 * 
	 * @param comParams 	ComParams to set
	 * @return result contains the result of the parameter set execution
	 */
	private MCDResult setComParameter(ArrayList comParams) throws MCDException
	{	
		MCDResult result;
		
		MCDProtocolParameterSet parameterSet = (MCDProtocolParameterSet) mcdLink.createDiagComPrimitiveByType(1193);

		// set job parameters from the parameter value payload
		parameterSet.fetchValuesFromInterface();
		MCDRequest request = parameterSet.getRequest();

		// all generic param set
		
		for (Iterator it = comParams.iterator(); it.hasNext();)
		{
			ComParam param = (ComParam) it.next();
			MCDRequestParameter reqParam = ComParams.get(request, param.getName());

			// create value with suitable datatype and set the value
			MCDValue value = reqParam.createValue();
			
			switch (param.getDataType()) 
			{
				// Each type code must match the Java type of the ComParam value, otherwise the
				// cast throws ClassCastException.
				case 7 : 			// java.lang.Integer
					value.setInt32((Integer) param.getValue());
					break;
					
				case 8 : 			// java.lang.Long
					value.setInt64((Long)param.getValue());
					break;
					
				case 11 : 			// java.lang.Long < 2^32 - 1
					value.setUint32((Long) param.getValue());
					break;
		
				case 12 : 			// java.math.BigInteger
					value.setUint64((BigInteger)param.getValue());
					break;
				
				case 19 : 		// java.lang.Boolean
					value.setBoolean((Boolean) param.getValue());
					break;
					
				case 6 : 			// java.lang.Short
					value.setInt16((Short) param.getValue());
					break;
					
				case 10 : 			// java.lang.Integer
					value.setUint16((Integer) param.getValue());
					break;
					
				case 9 : 			// java.lang.Byte
					value.setInt8((Byte) param.getValue());
					break;
					
				case 13 : 			// java.lang.Short
					value.setUint8((Short) param.getValue());
					break;
					
				case 4 : 		// java.lang.Float
					value.setFloat32((Float) param.getValue());
					break;
					
				case 5 : 		// java.lang.Double
					value.setFloat64((Double) param.getValue());
					break;
					
				case 14 : 			// java.lang.String
					value.setValueAsString((String) param.getValue());
					break;
					
				case 3 : 	// byte[]
					value.setBytefield((byte[])param.getValue());
					break;
										
				case 1 : 		// java.lang.String
					value.setValueAsString((String) param.getValue());
					break;
					
					
				case 2: 	// byte[]
					
					value.setBitfield((byte[])param.getValue());
					
					break;
					
				default :
					// An unknown type only produces a warning; the parameter is still set with its
					// freshly created value.
					LoggerHelper.warn("unknown MCDDataType " + param.getDataType());
			}
	
			// set the value to the parameter
			reqParam.setValue(value);
			LoggerHelper.info("Set Com Parameter " + param.toString());
		}
		
		// Execution errors are logged, not thrown; the caller receives the result.
		result = parameterSet.executeSync();
		
		if (result.hasError())
		{
			LoggerHelper.error(getMcdErrorAsString(result.getError()));
		}
		
		mcdLink.removeDiagComPrimitive(parameterSet);
		
		return result;
	}

	/**
	 * This function read the current value of a given comParam name from 
	 * Default settings.
	 * 
	 * @param nameCP	Name of the required value.
	 * @return value	Value of parameter behind comparam.
	 */
	private MCDValue getComParameter(String nameCP) throws MCDException
	{
		MCDValue value;
	
		MCDProtocolParameterSet paramSet = (MCDProtocolParameterSet) mcdLink.createDiagComPrimitiveByType(1193);
		MCDRequest request = paramSet.getRequest();
		// The primitive is removed right after its request is obtained; the value is then read
		// from that request.
		mcdLink.removeDiagComPrimitive(paramSet);		
		
		MCDRequestParameter reqParam;
		reqParam = ComParams.get(request, nameCP);
		
		value =  reqParam.getValue();
					
		return value;
	} 
	
	

	/**
	 * This function reads the diagnostic variant and version from the
	 * active diagnostic information response and returns them as version id.
	 * 
	 */
	private int getActiveDiagnosticVariant(MCDResult result) throws MCDException
	{
		int versionId = 0;
		
		byte[] pdu = result.getResponses().getItemByIndex(0).getResponseMessage().getBytefield();
		
		// The response must have at least 7 bytes; bytes 3 to 6 are status, variant, version and
		// session.
		byte diagnosticStatusOfEcu = pdu[3];
		byte diagnosticVariant = pdu[4];
		byte diagnosticVersion = pdu[5];
		byte diagnosticSession = pdu[6];

		LoggerHelper.info("DiagnosticStatusOfEcu: 0x" + Integer.toHexString(diagnosticStatusOfEcu & 0xFF));
		LoggerHelper.info("DiagnosticVariant: 0x" + Integer.toHexString(diagnosticVariant & 0xFF));
		LoggerHelper.info("DiagnosticVersion: 0x" + Integer.toHexString(diagnosticVersion & 0xFF));
		LoggerHelper.info("DiagnosticSession: 0x" + Integer.toHexString(diagnosticSession & 0xFF));
		 
		// check if we're in the programming session anyway (just to be on the safe side)
		if ((diagnosticStatusOfEcu & (byte)0x01) == (byte)0x00)
		{
			LoggerHelper.warn("FLASH - Error: ECU not in Programming Session");
		}
				
		// The variant goes in the high byte and the version in the low byte. For example, 0x12 and
		// 0x34 give 0x1234, which is the key looked up in diagVariants.
		versionId = ((diagnosticVariant & 0xFF) << 8) + (diagnosticVersion & 0xFF);
		if (versionId < 0)
		{
			versionId &= (0xFFFF);
		}
		return versionId;
	}

	/**
	 * This function writes the block size and stMin
	 * with the adjust ISO parameter request.
	 * 
	 * @throws JobException 
     * @throws MCDException 
	 */
	private boolean writeAdjustIsoParameter() throws MCDException, JobException
	{
		MCDResult result;
		// Five bytes are a 3-byte service constant followed by block size and STmin.
		ByteBuffer pdu = ByteBuffer.allocate(5);
		// SID
		pdu.put(UdsDiagServices.WRITE_DATA_BY_IDENTIFIER_ADJUST_ISO_15765_2_PARAMETER_BLOCKSIZE_AND_STMIN);
		// Block Size
		pdu.put(blockSize);
		// stMin
		pdu.put(stMin);
		
		result = sendRequest(pdu.array());
		
		if(result.hasError())
		{
			throw new JobException(result.getError());
		}
		
		// if there is a NegResponse throw execption with error
		if (isNegResponse(result))
		{
			throw new JobException(createNegResponseError(result));
		}
		
		return true;
	}

	/*
	 * This function handles the write fingerprint process
	 * - writes the programming date with one day accuracy in format YY.MM.DD
	 * - writes the tester id
	 * 
	 * @return result is the positive response from server
	 */
	private MCDResult writeFingerprint() throws MCDException, JobException
	{
		MCDResult result = null;
		
		ByteBuffer pdu;
		// one byte shorter for RevF, which sends no logical block
		if (activeDiagVariant.getRevision() == BootloaderDescriptor.Revision.REV_F)
		{
			// The layout is: service bytes, logical block (not for Rev F), 00 04, YY MM DD, tester
			// id. Both sizes assume a 3-byte service constant and a 4-byte tester id; a longer
			// tester id overflows the buffer.
			pdu = ByteBuffer.allocate(12);
		}
		else
		{
			pdu = ByteBuffer.allocate(13);
		}
		
		pdu.put(UdsDiagServices.WRITE_DATA_BY_IDENTIFIER_WRITE_FINGERPRINT);
		
		// RevF has no activeLogicalBlock
		if (activeDiagVariant.getRevision() != BootloaderDescriptor.Revision.REV_F)
		{
			// activeLogicalBlock
			pdu.put(this.activeLogicalBlock);			
		}
		
		// fixed value 0x0004
		pdu.put(new byte[]{0x00, 0x04});
		
		Calendar now = Calendar.getInstance();
		
		// programming date "yy" is with year 2000 reduced two digits after the dot
		pdu.put((byte) (now.get(Calendar.YEAR) - 2000));// e.g. year 2008 - 2000 == result 8
		
		// programming date "mm" month of the year, Java counts 0-11
		pdu.put((byte)(now.get(Calendar.MONTH) + 1) );
		
		// programming date "dd" day of month
		pdu.put((byte)now.get(Calendar.DAY_OF_MONTH));
		
		// tester id
		pdu.put(testerId);
		
		// add String representation
		LoggerHelper.info("Programming Date: " + now.getTime().toString());
		
		result = sendRequest(pdu.array());
		
		if(result.hasError())
		{
			throw new JobException(result.getError());
		}
		
		// if there is a NegResponse throw execption with error
		if (isNegResponse(result))
		{
			throw new JobException(createNegResponseError(result));
		}
			
		return result;
	}

	/**
	 * @param progress
	 * @param maxProgress
	 */
	private boolean downloadFlashData(float progress, float maxProgress) throws MCDException, JobException
	{
		boolean status;
		
		// get blocks from Flash Session
		MCDDbFlashDataBlock fwBlock = mcdFlashSession.getDbDataBlocks().getItemByIndex(0);
		
		LoggerHelper.info("Flashing DataBlock " + fwBlock.getShortName());
		LoggerHelper.info("DataBlockType: " + fwBlock.getDataBlockType());
		
		// now go through all segments and download data
		MCDDbFlashSegments segments = fwBlock.getDbFlashSegments();
		long segmentAmount = segments.getCount();
				
		LoggerHelper.info("Available number of Flash Segments: " + segments.getCount());
				
		if (segmentAmount == 0)
		{
			LoggerHelper.error("No flash segments are available for download!");
			return false;
		}
		// calculate total length of flash segments
		float totalSizeInByte = 0.0F;
		for (long j = 0; j < segmentAmount; j++)
		{
			try {
				// Segments whose data cannot be read are left out of the total size.
				totalSizeInByte += fwBlock.getDbFlashSegments().getItemByIndex(j).getBinaryData().length;
			} catch (MCDException e) {
				LoggerHelper.error(e.getError().getVendorCodeDescription());
			}
		}
		
		// init timer
		long startTime = System.currentTimeMillis();
		
		for (long i = 0; i < segmentAmount; i++)
		{
			MCDDbFlashSegment segment;
			byte[] segmentData = null;
			
			segment = fwBlock.getDbFlashSegments().getItemByIndex(i);
							
			try {
				segmentData = segment.getBinaryData();
			} catch (MCDException e) {
				LoggerHelper.error(e.getError().getVendorCodeDescription());
				throw new JobException(e.getError());
			}
							
			// share of the available progress range for this segment
			float segmentProgressPercentage = segmentData.length / totalSizeInByte;
			// Each segment gets a share of maxProgress proportional to its size. For example,
			// maxProgress 70 with segments of 300 and 100 KB gives 52.5 and 17.5.
			float segmentProgress = maxProgress * segmentProgressPercentage;
			
			String dataLength = "not set";
			try {
				dataLength = "" + segment.getCompressedSize();
			} catch (MCDException e) {
				// nothing, just print out after
			}
			
			try {
				LoggerHelper.info("");
				LoggerHelper.info(">>>>>>>>>>>>>>>>>>>> Downloading Flash Segment " + i + ": " + segment.getShortName() + " (Size " + segmentData.length + " bytes) <<<<<<<<<<<<<<<<<<<<");
				LoggerHelper.info("Size: " + segment.getUncompressedSize() + " (uncompressed) / " + dataLength + " (compressed)");
				
				LoggerHelper.info("SourceStartAddress: 0x" + Long.toHexString(segment.getSourceStartAddress()).toUpperCase());
				LoggerHelper.info("SourceEndAddress: 0x" + Long.toHexString(segment.getSourceEndAddress()).toUpperCase());
			} catch (MCDException e2) {
				LoggerHelper.warn(e2.getError().getVendorCodeDescription());
			}				
			
			status = downloadData(segment.getSourceStartAddress(), segmentData, segment.getBinaryData().length, progress, segmentProgress);
			if (!status)
			{
				return false;
			}
			
			progress += segmentProgress;
			setProgress(progress);
		}
		
		// determine time used for this download
    	long usedTimeMS = System.currentTimeMillis() - startTime;
    	
    	LoggerHelper.info("Download of data block finished in " + (usedTimeMS / 1000) + "s");
		
    	/*** 9.2 CHECK MEMORY */
    	MCDDbFlashSecurities securities = LibraryFactory.instance(mcdLink).securitiesFrom(fwBlock);
		
		byte[] crc = null;
		byte[] signature = null;
		MCDValue signatureValue = null;
		
		if (securities.getCount() > 1)
		{
			LoggerHelper.warn("More than one flash security provided. Taking the first one...");
		}
		
		// With no security entry and security class NONE, the memory check is skipped and the
		// download counts as passed.
		if (securities.getCount() == 0 && activeDiagVariant.getSecurityClass() == BootloaderDescriptor.SecurityClass.NONE)
		{
			return true;
		}
		
		MCDDbFlashSecurity security = securities.getItemByIndex(0);
		
		// checksum is only taken when it is a bytefield
		MCDValue checksumValue = security.getFlashwareChecksum();
		// Type 3 is the bytefield type, as in setComParameter. Any other type leaves crc null, so
		// no CRC is sent.
		if (checksumValue != null && checksumValue.getDataType() == 3 && checksumValue.getBytefield() != null)
		{
			crc = checksumValue.getBytefield();
		}
		
		if (activeDiagVariant.getSecurityClass() != BootloaderDescriptor.SecurityClass.NONE)
		{
			try 
			{
				// The signature is read only for a security class other than NONE. A read failure
				// returns false without running the check.
				signatureValue = security.getFlashwareSignature();
			} 
			catch (MCDException e) 
			{
				LoggerHelper.error(e.getError().getVendorCodeDescription());
				return false;
			}
		}
		
		// signature is only taken when it is a bytefield
		if (signatureValue != null && signatureValue.getDataType() == 3 && signatureValue.getBytefield() != null)
		{
			signature = signatureValue.getBytefield();
		}
		
	    return checkMemoryRoutine(crc, signature);
	}
	
	/**
	 * Flash algorithm to download flash data to ECU.
	 * Required Communication is:
	 * 		Request Download
	 * 		Transfer Data
	 * 		Request transfer exit
	 * 
	 * @param startAddress
	 * @param data
	 */
	private boolean downloadData(long startAddress, byte[] data, int bytesToSend, float progress, float maxProgress) throws MCDException, JobException
	{
		MCDResult result;
		int maxNumberOfBlockLength;
		
		result = sendRequestDownload(startAddress, bytesToSend);
		
		if (result == null)
		{
			return false;
		}
		
		// read response data for result info  
		byte[] dataByte = result.getResponses().getItemByIndex(0).getResponseMessage().getBytefield();
	
		// maxNumberOfBlockLength is contained in the bytes after SID and length format identifier
		maxNumberOfBlockLength = 0;
		// The maximum block length is read big-endian from every byte after the SID and the length
		// format identifier. For example, a response 74 20 0F FA gives 0x0FFA = 4090.
		for (int i=0; i<dataByte.length-2; i++)
		{
			maxNumberOfBlockLength += (dataByte[i+2] < 0) ? (dataByte[i+2] & 0xFF) : dataByte[i+2];
			if (i < dataByte.length-3)
			{
				maxNumberOfBlockLength = maxNumberOfBlockLength << 8; 
			}
		}
		
		// max number of block length is reduced by SID and block sequence counter
		if (bytesToSend <= maxNumberOfBlockLength-2)
		{
			// all needed data fit in one max transfer data. So all would be transmitted
			maxNumberOfBlockLength = bytesToSend;
		}
		else
		{
			// Each transfer request also carries the SID and the block sequence counter, so 4090
			// leaves 4088 data bytes per block. When all data fits in one block, the block size
			// becomes exactly bytesToSend instead.
			maxNumberOfBlockLength -= 2;
		}
		
		LoggerHelper.info("Download Data - maxNumberOfBlockLength: " + maxNumberOfBlockLength);
		
		/* transfer data bytes */
		LoggerHelper.info("Download Data - Start Transfer Data");		
		
		// The counter restarts at 1 for every request download, so the SWIL and segment downloads
		// each begin with 1.
		blockSequenceCounter = 1;
		
		byte[] transferData = new byte[maxNumberOfBlockLength];	
		
		// Only full blocks are counted here. For example, 10000 bytes with 4088 per block gives 2
		// blocks (8176 bytes), and the remaining 1824 bytes follow as a shorter last request.
		int amountBlocks = bytesToSend / maxNumberOfBlockLength;
		
		for (int i = 0; i < amountBlocks; i++)
		{
			for (int j = 0; j < maxNumberOfBlockLength; j++)
			{
				transferData[j] = data[i * maxNumberOfBlockLength + j];
			}			
			transferData(transferData);
			// Progress grows by equal shares for the full blocks only; the remainder block adds
			// none.
			progress += maxProgress / amountBlocks;
			setProgress(progress);
		}
		
		int remainingBytes = data.length % maxNumberOfBlockLength;
		if (remainingBytes > 0)
		{
			byte[] remainingData = new byte[remainingBytes];
			Arrays.fill(remainingData, (byte) 0);
			
			LoggerHelper.info("Downlaod Data - Transferring remaining bytes: " + remainingBytes);
			
			// the index has to be transmitted up to end of obd file
			for (int k = 0; k< remainingBytes; k++)
			{
				remainingData[k] = data[(data.length / maxNumberOfBlockLength)*maxNumberOfBlockLength + k];
			}
			transferData(remainingData);
		}
		
		/* transfer exit */
		LoggerHelper.info("Download Data - start Transfer Exit");
		
		// can be done with Byte Service
		result = sendRequest(new byte[]{UdsDiagServices.REQUEST_TRANSFER_EXIT});
		if(result.hasError())
		{
			throw new JobException(result.getError());
		}
		
		// if there is a NegResponse throw execption with error
		if (isNegResponse(result))
		{
			throw new JobException(createNegResponseError(result));
		}
							
		return true;
	}

	/**
	 * @param source
	 * @param length
	 * @return result	contains the positive result received from ECU.
	 */
	private MCDResult sendRequestDownload(long source, long length) throws MCDException, JobException
	{
		MCDResult result;
		
		int dataByteSourceAdd = 4;
		int dataByteLength = 4;
		// The request is 11 bytes: SID 0x34, format 0x00, 0x44 (4 address bytes, 4 size bytes),
		// address, size. For example, address 0x00012000 with length 0x1000 gives 34 00 44 00 01
		// 20 00 00 00 10 00. Only the low 32 bits of each long are sent.
		int payloadLen = dataByteSourceAdd + dataByteLength + 3;
		ByteBuffer rdPayload = ByteBuffer.allocate(payloadLen);
		
		// SID
		rdPayload.put(UdsDiagServices.REQUEST_DOWNLOAD);
		// reserved
		rdPayload.put((byte)0x00);
		// length and format identifier
		rdPayload.put((byte)((dataByteSourceAdd << 4) | dataByteLength));
	
		// put parameter address in byte representation on the stream
		for (int i = 0; i < dataByteLength; i++)
		{
			rdPayload.put((byte)(source >> ((dataByteLength - 1 - i) * 8)));
		}
		
		// put parameter length in byte representation on the stream
		for (int i = 0; i < dataByteSourceAdd; i++)
		{
			rdPayload.put((byte)(length >> ((dataByteSourceAdd - 1 - i) * 8)));
		}
		setJobInfo("Download Data - Sending request download");
	
		result = sendRequest(rdPayload.array(), false);

		if(result.hasError())
		{
			throw new JobException(result.getError());
		}
		
		// if there is a NegResponse throw execption with error
		if (isNegResponse(result))
		{
			throw new JobException(createNegResponseError(result));
		}
		
		return result;
	}
	
	/**
	 * 
	 * @param crc
	 * @param signature
	 */
	private boolean checkMemoryRoutine(byte[] crc, byte[] signature) throws MCDException, JobException
	{
		MCDResult result;
		boolean sendCrc = true;
		boolean sendSignature = true;
		
		int len = 0;
		
		// should send checksum?
		if ((crc == null) || crc.length == 0) 
			sendCrc = false;
		
		// signature is not sent when missing or when no security class is used
		if ((signature == null) || signature.length == 0 || activeDiagVariant.getSecurityClass() == BootloaderDescriptor.SecurityClass.NONE)
		{
			sendSignature = false;
		}
		
		if(sendSignature)
		{
			// all PKI security classes
			if( (activeDiagVariant.getSecurityClass() == BootloaderDescriptor.SecurityClass.CLASS_C && signature.length != 20)||
				(activeDiagVariant.getSecurityClass() == BootloaderDescriptor.SecurityClass.CLASS_CCC && signature.length != 128))
			{
				// A wrong signature length is only logged; the request is still sent.
				LoggerHelper.warn("Signature Data length wrong. Needs to be "+ ((activeDiagVariant.getSecurityClass() == BootloaderDescriptor.SecurityClass.CLASS_C)?"20":"128") + " but is " + signature.length);
			}
		}
		
		// With a revision other than B or F the prefix stays empty.
		byte[] routineControlData = new byte[]{ };
		if (activeDiagVariant.getRevision() == BootloaderDescriptor.Revision.REV_B)
		{
			routineControlData = UdsDiagServices.ROUTINE_CONTROL_CHECK_MEMORY_REV_B;
		}
		else if (activeDiagVariant.getRevision() == BootloaderDescriptor.Revision.REV_F)
		{
			routineControlData = UdsDiagServices.ROUTINE_CONTROL_CHECK_MEMORY_REV_F;
		}

		// add call the ECU with routine control data
		len = routineControlData.length;
		
		// check if checksum should be send
		if (sendCrc == true)
		{
			len += 2;
			len += crc.length;
		}		
		if (sendSignature == true)
		{
			len += 2;
			len += signature.length;
		}
		
		// The payload is the routine prefix, then for each item sent a 2-byte big-endian length
		// and its bytes. For example, a 4-byte CRC and a 128-byte signature add 6 + 130 bytes.
		ByteBuffer rdPayload = ByteBuffer.allocate(len);

		rdPayload.put(routineControlData);
		if (sendCrc == true)
		{
			// send high byte of CRC size
			rdPayload.put((byte)((crc.length & 0xFF00) >> 8));
			// send low byte of CRC size
			rdPayload.put((byte)(crc.length & 0x00FF));
			rdPayload.put(crc);
		}
		
		if (sendSignature == true)
		{
			// send high byte of signature size
			rdPayload.put((byte)((signature.length & 0xFF00) >> 8));
			// send low byte of signature size
			rdPayload.put((byte)(signature.length & 0x00FF));
			rdPayload.put(signature);
		}

		setJobInfo("Starting routine Check Memory");
		
		result = sendRequest(rdPayload.array());

		if(result.hasError())
		{
			throw new JobException(result.getError());
		}
		
		// if there is a NegResponse throw execption with error
		if (isNegResponse(result))
		{
			throw new JobException(createNegResponseError(result));
		}
		
		byte[] data = result.getResponses().getItemByIndex(0).getResponseMessage().getBytefield();
		// The response must be exactly 5 bytes; byte 4 is the status, where 0 means passed.
		if ((data == null) ||
			(data.length != 5))
		{
			throw new JobException(createError("Response from Check Memory is wrong"));
		}
		
		if (data[4] == 0x00)
		{
			LoggerHelper.info("Check Memory Routine successful");
		}
		else
		{
			LoggerHelper.error("Check Memory Routine failed!");
			// The bits are tested in this order, so when several are set only the first match is
			// reported.
			if ((data[4] & 0x01) == 0x01)
			{
				throw new JobException(createError("Check Verification Failed" + " - General Failure"));
			}
			else if ((data[4] & 0x02) == 0x02)
			{
				throw new JobException(createError("CRC Check Failed"));
			}
			else if ((data[4] & 0x04) == 0x04)
			{
				throw new JobException(createError("Signature Check Failed"));
			}
			else if ((data[4] & 0x80) == 0x80)
			{
				throw new JobException(createError("Read/Write Memory Failure"));
			}
			else
			{
				throw new JobException(createError("Unknown response from Check Memory"));
			}
		}
		
		return true;
	}

	private boolean eraseMemory() throws MCDException, JobException
	{
		MCDResult result;
		
		byte[] routineControlData = null;
		
		if (activeDiagVariant.getRevision() == BootloaderDescriptor.Revision.REV_F)
		{
			// Six bytes are the erase constant, memory selection and logical block. This assumes a
			// 4-byte constant: a longer one overflows the buffer, a shorter one leaves trailing
			// zero bytes.
			ByteBuffer tmpRoutControlData = ByteBuffer.allocate(6);
			
			tmpRoutControlData.put(UdsDiagServices.ROUTINE_CONTROL_ERASE_MEMORY);
			
			// MemorySelection
			tmpRoutControlData.put((byte) 0x01);
			
			// LogicalBlock
			tmpRoutControlData.put(this.activeLogicalBlock);
			
			routineControlData = tmpRoutControlData.array();
		}
		else
		{
			routineControlData = UdsDiagServices.ROUTINE_CONTROL_ERASE_MEMORY;
		}
		
		result = sendRequest(routineControlData);
		
		if(result.hasError())
		{
			throw new JobException(result.getError());
		}
		
		// if there is a NegResponse throw execption with error
		if (isNegResponse(result))
		{
			throw new JobException(createNegResponseError(result));
		}
		
		// check the result 
		byte[] data = result.getResponses().getItemByIndex(0).getResponseMessage().getBytefield();

		// At least 5 bytes are needed, because byte 4 holds the erase status.
		if (data == null || data.length <= 4)
		{
			throw new JobException(createError("Erase Failed (PDU too short)"));
		}
		
		switch (data[4])
		{
			case 0: 
				LoggerHelper.info("Erase Completed Successfully");
				return true;
			case 1: 
				throw new JobException(createError("Erase Failed (general failure)"));
			
			case 2: 
				throw new JobException(createError("Erase Failed - voltage to high"));
				
			case 3: 
				throw new JobException(createError("Erase Failed - voltage to low"));
				
			case 4: 
				throw new JobException(createError("Erase Failed - microprocessor temperature to high"));
				
			case 5: 
				throw new JobException(createError("Erase Failed - microprocessor temperature to low"));
				
			default: 
				throw new JobException(createError("Unknown response from erase memory!"));
		}
	}
	
	/**
	 * 
	 * @throws JobException
     * @throws MCDException 
	 */
	private boolean checkCompatibilityDependencies() throws MCDException, JobException
	{
		String usedLibFuncName = "Check Compatibility Dependencies";
		MCDResult result;
		
		result = sendRequest(UdsDiagServices.ROUTINE_CONTROL_CHECK_COMPATIBILITY_DEPENDENCIES);
	
		if(result.hasError())
		{
			throw new JobException(result.getError());
		}
		
		// if there is a NegResponse throw execption with error
		if (isNegResponse(result))
		{
			throw new JobException(createNegResponseError(result));
		}
		
		byte[] data = result.getResponses().getItemByIndex(0).getResponseMessage().getBytefield();
		if ((data != null) && (data.length == 5))
		{
			// This check runs for Rev F only. The response must be exactly 5 bytes; byte 4 is the
			// status, and anything else raises an error.
			switch (data[4])
			{
				case 0x00:
					LoggerHelper.info("Dependencies Check passed - No Failure");
					return true;
				case 0x01:
					throw new JobException(createError("Dependencies Check failed - internal check routine error"));
				case 0x02:
					throw new JobException(createError("Dependencies Check failed - HW/SW mismatch detected"));
				case 0x03:
					throw new JobException(createError("Dependencies Check failed - SW/SW mismatch detected"));
				case 0x04:
					throw new JobException(createError("Dependencies Check failed - at least one logical block not valid"));
				
				default:
					throw new JobException(createError("unknown respose from " + usedLibFuncName)); 
			}
		}
		
		LoggerHelper.error("Protocol failure, 5 bytes expected!");
		throw new JobException(createError(usedLibFuncName + " failed!"));
	}

	
		
	/**
	 * This function returns the true
	 * when received a negative response.
	 * Otherwise it returns false.
	 * 
	 * @param result result which should checked
	 * @return true if got a NegResponse
	 */
	private boolean isNegResponse(MCDResult result)
	{
		try {
			int numberofResponses = (int) result.getResponses().getCount();			
			if (numberofResponses == 0)
			{
				// result has no response, so not a neg response with NACK logic
				return false;
			}
			
			byte[] dataByte = result.getResponses().getItemByIndex(0).getResponseMessage().getBytefield();
			// if first byte is 0x7F ==> NEG Response
			if (dataByte[0] == 0x7F || (dataByte[0] & 0xFF) == 0x7F)
			{
				return true;
			}
			else
			{
				return false;
			}
		} catch (MCDException e) {
			logException(e);
			// if any error occur, it is a neg response
			return true;
		}
		
	}
	
	/**
	 * Get the Negative Response Code (NRC) as described in ISO14229.<br>
	 * @param result which contains an ECU response with the NRC
	 * @return Negative Response Code as an integer value, -1 if not available.<br>
	 */
	private int getNrc(MCDResult result)
	{
		try {
			if (result == null) return -1;
			
			byte[] dataByte = result.getResponses().getItemByIndex(0).getResponseMessage().getBytefield();
			if (dataByte.length < 3)
			{
				return -1;
			}
			// The NRC is the third byte of 7F SID NRC. Fewer than 3 bytes, a null result or a read
			// failure give -1.
			int nrc = dataByte[2] & 0xFF;

			return nrc;
		} catch (MCDException e) {
			logException(e);
			return -1;
		}		
	}
	
	/**
	 * Gets a MCD Error which contains a information about a negative response.
	 * @param result MCDResult which is a negative response
	 * @return MCDError which contain the information about a negative response
	 * @throws MCDException 
	 */
	protected final MCDError createNegResponseError(MCDResult result) throws MCDException
	{
		String errorDescription = "Negative response from ECU received: " + NegResponseResolver.getNrcDescription(mcdLink, getNrc(result));
		return mcdJobHandler.createError(53315,
								"Job failed!", 0, errorDescription, 2051);

	}
	
	/**
	 * Gets a MCD Error which contains the informations out of description parameter.
	 * @param description error description
	 * @return MCDError which contain the information
	 * @throws MCDException 
	 */
	protected final MCDError createError(String description) throws MCDException
	{
		return mcdJobHandler.createError(53315,
								"Job failed!", 0, description, 2051);
	}



	/**
	 * @param data
	 * @return result
	 */
	private boolean transferData(byte[] data) throws MCDException, JobException
	{
		MCDResult result = null;
		ByteBuffer rdPayload = ByteBuffer.allocate(2 + data.length);
	
		// Service Identifier
		rdPayload.put(UdsDiagServices.TRANSFER_DATA);
		rdPayload.put(blockSequenceCounter);
		rdPayload.put(data);

		LoggerHelper.info("Transfer Data...");
					
		// call the ECU with transfer data
		result = sendRequest(rdPayload.array());
		
		if(result.hasError())
		{
			throw new JobException(result.getError());
		}
		
		// if there is a NegResponse throw execption with error
		if (isNegResponse(result))
		{
			throw new JobException(createNegResponseError(result));
		}
		
		// After 0xFF the counter wraps to 0x00, not back to 1.
		if (blockSequenceCounter == (byte)0xFF)
		{
			blockSequenceCounter = 0x00;
		}
		else
		{
			blockSequenceCounter++;
		}
		
		return true;
	}

	/**
	 * This function sends the given PDU with a hex service to the ECU
	 * and waits for the response. Request and response are logged;
	 * on error, no response or a negative response an error is logged.
	 * 
	 * @param pdu request PDU
	 * @param mayHaveResponse if true, a missing response is not logged
	 * @return result from ECU 
	 */
	private MCDResult sendRequest(byte[] pdu, boolean mayHaveResponse) throws MCDException
	{
		// A new hex service is created per request and removed after execution. Errors and
		// negative responses are only logged, so callers must check the result themselves.
		MCDHexService service = (MCDHexService) mcdLink.createDiagComPrimitiveByType(1190);
		MCDValue value = mcdJobHandler.createValue(3);
		MCDRequest request = service.getRequest();
		value.setBytefield(pdu);
		request.enterPDU(value);
		
		// only for logging
		logRequest(request);
		
		MCDResult result = service.executeSync();
		
		mcdLink.removeDiagComPrimitive(service);
		
		if(result.hasError())
		{
			LoggerHelper.error(getMcdErrorAsString(result.getError()));
		}
		else if (result.getResponses().getCount() == 0 && !mayHaveResponse)
		{
			// mayHaveResponse only suppresses this warning; it changes nothing else.
			LoggerHelper.warn("\tNo response from ECU received!");
		}
		else if (isNegResponse(result))
		{
			LoggerHelper.error("\tNegative Response from ECU. " + getResponsePdu(result) + " " + NegResponseResolver.getNrcDescription(mcdLink, getNrc(result))); 
		}
		else
		{
			LoggerHelper.info("\tPositive Response from ECU. " + getResponsePdu(result));
		}
		
		return result;
	}
	
	/**
	 * This function returns the response PDU
	 * in a String representation. It returns
	 * "[]" when the response does not contains
	 * any response PDUs.
	 * @param result result which contains PDUs
	 * @return string result
	 */
	private String getResponsePdu(MCDResult result)
	{
		try
		{
			if (result.getResponses().getCount() == 0)
			{
				return "[]";
			}
			else
			{
				// Only the first response is shown.
				return "[" + result.getResponses().getItemByIndex(0).getResponseMessage().getValueAsString() + "]";  
			}
		}
		catch (MCDException mcdExc)
		{
			// ignore, we can't do anything else here
			return "[]";
		}
	}
	
	
	/**
	 * This function calls sendRequest(byte[] pdu, boolean mayHaveResponse)
	 * with mayHaveResponse set to false.
	 *  
	 * @param pdu request PDU
	 * @return result from ECU 
	 */
	private MCDResult sendRequest(byte[] pdu) throws MCDException
	{
		return sendRequest(pdu, false);
	}

	/**
	 * @param progress
	 */
	private void setProgress(float progress)
	{
		try
		{	
			// The cast truncates, so a progress of 6.9 is reported as 6.
			mcdJobHandler.setProgress(mcdLink, mcdApiJobObject, (short)progress);
		}
		catch(Exception exc)
		{
			logException(exc);
		}
	}

	/**
	 * @param message
	 */
	private void setJobInfo(String message)
	{
		try
		{
			LoggerHelper.info("");
			LoggerHelper.info(message);
			mcdJobHandler.setJobInfo(mcdLink, mcdApiJobObject, message);
		}
		catch(Exception exc)
		{
			logException(exc);
		}
	}
	
	private void logException(Exception exc)
	{
		LoggerHelper.info("");

		if (exc instanceof MCDException)
		{
			LoggerHelper.error("----- MCDException -----");
			LoggerHelper.error(getMcdErrorAsString(((MCDException) exc).getError()));
			LoggerHelper.error("----- MCDException -----");
		}
		else
		{
			LoggerHelper.error("Exception StackTrace");
			exc.printStackTrace(System.out);
		}
		
		LoggerHelper.info("");
	}

	/**
	 * Returns a readable representation of the given MCD error,
	 * or an empty String if no error is given.
	 * @param error MCD error
	 * @return error as String
	 */
	private static String getMcdErrorAsString(MCDError error)
	{
		if (error == null)
		{
			return "";
		}
		
		StringBuffer buffer = new StringBuffer();
		buffer.append("Severity: ");
		switch (error.getSeverity())
		{
			case 2049:
				buffer.append("eMESSAGE");
				break;
			case 2050:
				buffer.append("eWARNING");
				break;
			case 2051:
				buffer.append("eERROR");
				break;
			case 2052:
				buffer.append("eFATAL_ERROR");
				break;
			case 2053:
				buffer.append("eTERMINATE");
				break;
			default:
				buffer.append("unknown severity");
				break;
		}
		buffer.append("\n\t\t\tCode: ");
		buffer.append(error.getCode());
		buffer.append(", ");
		buffer.append("CodeDescription: ");
		buffer.append(error.getCodeDescription());
		buffer.append("\n\t\t\tVenderCode: ");
		buffer.append(error.getVendorCode());
		buffer.append(", VendorCodeDescription: ");
		buffer.append(error.getVendorCodeDescription());
		return buffer.toString();
	}

	/**
	 * Logs the PDU of the given request.
	 * @param request request to log
	 */
	private void logRequest(MCDRequest request)
	{
		try
		{
			if (request != null)
			{
				LoggerHelper.info("Request PDU: [" + request.getPDU().getValueAsString() + "]");
			}
		}
		catch (MCDException mcdExc)
		{
			LoggerHelper.warn("Error logging request message!");
		}
	}

}
