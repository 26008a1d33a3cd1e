/*
 * Resolves the CAN request and response identifiers of the ECU behind the logical link by querying
 * a gateway ECU, then reports them as job results. executeJobTask opens an extended session and
 * points the link's communication parameters at the gateway's fixed IDs. It then sends three raw
 * hex requests whose replies give request IDs, response IDs and FBlock IDs as parallel tables
 * sharing one index. The ECU's short name is looked up in a fixed FBlock map, and the matching
 * index selects its two IDs, which become the link's physical IDs. Every parameter change goes
 * through setComParameter, which reads the shared logicalLink field, so that field must be set
 * before any such call.
 */
package com.ixtatia.common;

import asam.d.MCDException;
import asam.d.MCDHexService;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDProtocolParameterSet;
import asam.d.MCDRequest;
import asam.d.MCDRequestParameter;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponseParameter;
import asam.d.MCDResult;
import asam.d.MCDService;
import asam.d.MCDValue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class JobGetCANid extends AbstractEcuJobTemplate {

	private final static String PHYSICAL_REQUEST_ADDR_MODE="Physical";
	private final static String FUNCTIONAL_REQUEST_ADDR_MODE="Functional";
	
	private final static long FUNCTIONAL_CAN_ID = 1600; // Hex 0x640
	
	private final static long AGW_REQ_CAN_ID = 1494; // Hex 5d6;
	private final static long AGW_RESP_CAN_ID = 1270; // Hex 4F6;
	
	private final static byte[] DEFAULT_CAN_ID_AS_BYTE_ARRAY = {0,0,0,0};
	private final static long DEFAULT_CAN_ID = 0;
	
	/**
	 * Maps ECU short names to FBlock IDs; only these four ECUs can be resolved, and any other
	 * short name leads to the default-ID path.
	 */
	private Hashtable ecuFblockIDs		= new Hashtable();
	/**
	 * Parallel tables filled by executeJobTask: entry i of each belongs to the FBlock at
	 * fblockIDs[i]. Any of them is null when its gateway request failed.
	 */
	private byte[][] requestCANIDs;
	private byte[][] responseCANIDs;
	private int[] fblockIDs;
	
	/**
	 * Set at the start of executeJobTask and read by setComParameter, which has no link argument
	 * of its own.
	 */
	private MCDLogicalLink logicalLink ;
	
	/**
	 * Scratch list rebuilt before each setComParameter call; the two session helpers overwrite it
	 * as well.
	 */
	ArrayList cps;  
	
	/**
	 * Default constructor
	 */
	public JobGetCANid() {
		super();
		ecuFblockIDs.put("XAGW",0x40);
		ecuFblockIDs.put("XHU_S",0x10);
		ecuFblockIDs.put("XCDC_S",0x31);
		ecuFblockIDs.put("XUHI_S",0x50);
		
		logicalLink = null;
		cps =null;
	}
	
    /** This Method will be executed if this Job will be invoked */
    public final void executeJobTask( MCDRequestParameters parameters, MCDJobApi api, MCDLogicalLink logicalLink )
    	throws MCDException
    {
    	// Stored first because doStartExtendedSession reaches the link through setComParameter,
    	// which reads this field.
    	this.logicalLink = logicalLink;
		
    	//==================================================================================
    	// begin extended session
    	//==================================================================================	

		if (!doStartExtendedSession(logicalLink))
		{
			// On failure the job ends here with an error result, and none of the three response
			// parameters is set.
			jobResult = apiJobObject.createResult(1795,
					JOB_ERRORCODE,
					"Cannot setup Extend Session", 0,
					"", 2051);
			return;	
			}
		
    	//==================================================================================
    	// read CAN IDs and FBlock IDs physically from the AGW
    	//==================================================================================	

		cps= new ArrayList();
		// Physical addressing with the gateway's fixed IDs, so the three reads below are sent to
		// the gateway rather than to the target ECU.
		cps.add(new ComParam("CP_RequestAddrMode",14,PHYSICAL_REQUEST_ADDR_MODE));
		cps.add(new ComParam("CP_CanPhysReqId",11,AGW_REQ_CAN_ID));
		cps.add(new ComParam("CP_CanRespUSDTId",11,AGW_RESP_CAN_ID));
		cps.add(new ComParam("CP_CanFuncReqId", 11,FUNCTIONAL_CAN_ID));
		
		setComParameter(cps);
		
		// Each read is an independent round trip; a failure in one makes only that table null.
		requestCANIDs = getRequestCANIDs(api,logicalLink);
		responseCANIDs = getResponseCANIDs(api,logicalLink);
		fblockIDs = getFBlockIDs(api,logicalLink);
	
		byte[] requestCANID = null;
		byte[] responseCANID = null;

		// Null when the link's ECU short name is not in ecuFblockIDs, which skips the search and
		// leads to the default IDs.
		Integer value = (Integer)ecuFblockIDs.get(getEcuShortName(logicalLink));

		if(fblockIDs!=null)
		{
			if(value !=null){
				info("Resolve CANIDs");
				int sgFBlockID = value.intValue();
				info("FblockID: " + sgFBlockID);
				for(int i=0; i<fblockIDs.length; i++)
				{
					// The mask clears only the sign bit; a gateway entry of 0x40 equals the 64
					// stored for XAGW and selects index i.
					if((fblockIDs[i]& 0x7FFFFFFF)==sgFBlockID)
					{
						info("ECU found");
						if(requestCANIDs != null && responseCANIDs != null)
						{
							// The same index i is used in the ID tables, so their order must match
							// the FBlock list returned by the gateway.
							requestCANID = requestCANIDs[i];
							responseCANID = responseCANIDs[i];
						}
						else
						{
							error("RequestCANIDs or responseCANIDs is null");
						}
						break;
					}
				}
			}
		}
		
		if(null!= fblockIDs)
			printMostEcu(fblockIDs);

		// A fresh list, so the gateway IDs set earlier are replaced by either the resolved IDs or
		// the defaults.
		cps = new ArrayList();

		if(requestCANID!= null)
		{
			// byteArrayToInt folds the 4-byte ID into a number, and it is boxed as Long because
			// setComParameter casts type 11 values to Long.
			cps.add(new ComParam("CP_CanPhysReqId",11,new Long(byteArrayToInt(requestCANID))));	
			cps.add(new ComParam("CP_CanRespUSDTId",11,new Long(byteArrayToInt(responseCANID))));
			
			cps.add(new ComParam("CP_CanFuncReqId", 11,FUNCTIONAL_CAN_ID));

			setComParameter(cps);
		}
		else
		{
			info("KEINE DATEN GEFUNDEN: DEFAULT WERTE SETZEN");
			// Zero IDs mark that no entry was found, the same case that RETURNCODE 0 reports
			// below.
			cps.add(new ComParam("CP_CanPhysReqId",11,DEFAULT_CAN_ID));	
			cps.add(new ComParam("CP_CanRespUSDTId",11,DEFAULT_CAN_ID));
			cps.add(new ComParam("CP_CanFuncReqId", 11,FUNCTIONAL_CAN_ID));
			
			setComParameter(cps);
		}

		MCDResponseParameter para = responseParameters.getItemByName("RETURNCODE");
		MCDValue val0 = api.createValue(11);
		
		MCDResponseParameter para1 = responseParameters.getItemByName("REQUESTCANID");
		MCDValue val1 = api.createValue(3);
		
		MCDResponseParameter para2 = responseParameters.getItemByName("RESPONSECANID");
		MCDValue val2 = api.createValue(3);
		
		// On success RETURNCODE is 1 and the byte fields carry the resolved IDs; otherwise it is 0
		// and both fields hold four zero bytes.
		if(null!=requestCANID){
			
			val0.setUint32(1);

			val1.setBytefield(requestCANID);
			val2.setBytefield(responseCANID);
			
			
		}
		else {
			
			val0.setUint32(0);
			
			val1.setBytefield(DEFAULT_CAN_ID_AS_BYTE_ARRAY);
			val2.setBytefield(DEFAULT_CAN_ID_AS_BYTE_ARRAY);
			
			// Only the not-found path returns the ECU to the default session; on success the
			// extended session stays open.
			doStartDefaultSession(logicalLink);
		}
		
		para.setValue(val0);
		para1.setValue(val1);
		para2.setValue(val2);

    } 
    
/**
 * Sends the raw PDU 0x21 0x07 over the link as currently configured and turns the reply into
 * 4-byte request IDs. Returns null if the result has a relevant error or is not valid.
 */
private byte[][] getRequestCANIDs(MCDJobApi api, MCDLogicalLink linkMCD) throws MCDException{
    	
    	info("\ngetRequestCANIDs");
    	//Request
    	MCDHexService hexService = null;
    	MCDValue pdu = null;
    	MCDResult result = null;
    	
    	pdu = api.createValue(3);
		hexService = (MCDHexService)(linkMCD.createDiagComPrimitiveByType(1190));
		pdu.setBytefield(new byte[]{0x21,0x7});
		MCDRequest request1 = hexService.getRequest();
		request1.enterPDU(pdu);
		
		logTx(request1);
		
		result = hexService.executeSync();
		
		logRx(result);
		// Removed before the result is checked, so the primitive is released on both return paths.
		linkMCD.removeDiagComPrimitive(hexService);	
		
		if(hasRelevantError(result) || !isValidResult(result)){
			
			error(getMCDError("Result with error ",result.getError()));
			return null;
		}
		else{
			// Only the first response of the result is used.
			byte[] rspMessage = result.getResponses().getItemByIndex(0).getResponseMessage().getBytefield();
			
			return resolveCanIdsFromPDU(rspMessage);
		}
    }
    
    /**
     * Same round trip as getRequestCANIDs but with 0x21 0x08, yielding the response IDs in the
     * same slot order.
     */
    private byte[][] getResponseCANIDs(MCDJobApi api, MCDLogicalLink linkMCD) throws MCDException{
    	
    	info("\ngetResponseCANIDs");
    	//Request
    	MCDHexService hexService = null;
    	MCDValue pdu = null;
    	MCDResult result = null;
    	
    	pdu = api.createValue(3);
		hexService = (MCDHexService)(linkMCD.createDiagComPrimitiveByType(1190));
		pdu.setBytefield(new byte[]{0x21,0x8});
		MCDRequest request1 = hexService.getRequest();
		request1.enterPDU(pdu);
		
		logTx(request1);
		
		result = hexService.executeSync();
		logRx(result);
		
		linkMCD.removeDiagComPrimitive(hexService);
		if(hasRelevantError(result) || !isValidResult(result)){
			
			error(getMCDError("Result with error ",result.getError()));
			return null;
		}
		else{
			byte[] rspMessage = result.getResponses().getItemByIndex(0).getResponseMessage().getBytefield();

			return resolveCanIdsFromPDU(rspMessage);
		}
    }
    
    /**
     * Sends 0x21 0x01 and returns one int per reply byte after the first three. Returns null on
     * error or when the reply has two bytes or fewer; a 3-byte reply gives an empty array.
     */
    private int[] getFBlockIDs(MCDJobApi api, MCDLogicalLink linkMCD) throws MCDException{
    	
    	info("\ngetFBlockIDs");
    	//Request
    	MCDHexService hexService = null;
    	MCDValue pdu = null;
    	MCDResult result = null;
    	int[] tmp=null;
    	
    	pdu = api.createValue(3);
		hexService = (MCDHexService)(linkMCD.createDiagComPrimitiveByType(1190));
		pdu.setBytefield(new byte[]{0x21,0x1});
		MCDRequest request1 = hexService.getRequest();
		request1.enterPDU(pdu);
		
		logTx(request1);
		
		result = hexService.executeSync();
		logRx(result);
		
		linkMCD.removeDiagComPrimitive(hexService);
		
		if(hasRelevantError(result) || !isValidResult(result)){
			
			error(getMCDError("Result with error ",result.getError()));
			return null;
		}
		else{
			byte[] rspMessage = result.getResponses().getItemByIndex(0).getResponseMessage().getBytefield();
			
			if(rspMessage.length>2){
				logPdu(rspMessage);
				tmp = new int[rspMessage.length-3];
				int index=0;
				for(int i=3; i<rspMessage.length; i++)
				{
					// Java bytes are signed, so a reply byte 0x90 is stored as -112.
					tmp[index]=rspMessage[i];
					index++;
				}
			}
			return tmp;
		}
    }
    
   /**
    * Skips a 4-byte header and reads the rest as 2-byte IDs, each widened to four bytes with two
    * leading zeros; for example, an 8-byte reply gives two IDs, from bytes 4-5 and 6-7. Returns
    * null for replies of four bytes or fewer.
    */
   private byte[][] resolveCanIdsFromPDU(byte[] rspMessage){
	   
	   byte[][] idBuffer= null;
	   
	   if(rspMessage.length>4){
		   idBuffer = new byte[(rspMessage.length-4)/2][4];
		   
		   int index=0;
		   for(int i=4; i<rspMessage.length; i+=2){
			   idBuffer[index][0]= (byte)0x00;
			   idBuffer[index][1]= (byte)0x00;
			   idBuffer[index][2]= rspMessage[i];
			   idBuffer[index][3]= rspMessage[i+1];
			   info("CANID: " +index + getByteArrayAsString(idBuffer[index]));
			   index++;
		   }
	   }
	   return idBuffer;
   }
    
    /**
     * Switches to functional addressing and runs the database service
     * Normal_Default_Session_Start. Returns true whenever no MCDException is thrown, because the
     * service result is only logged.
     */
    private boolean doStartDefaultSession(MCDLogicalLink linkMCD) {
		info("\nstartDefaultSession");
		
		try {
			cps= new ArrayList();
			// Functional addressing, as the extended session was started; the physical IDs may
			// already be the defaults (0) here.
			cps.add(new ComParam("CP_RequestAddrMode",14,FUNCTIONAL_REQUEST_ADDR_MODE));
			
			cps.add(new ComParam("CP_CanFuncReqId", 11,FUNCTIONAL_CAN_ID));
			
			setComParameter(cps);
			
			
			MCDService mcdService = (MCDService)(linkMCD.createDiagComPrimitiveByDbObject(
					linkMCD.getDbObject().getDbLocation().getDbServices().getItemByName("Normal_Default_Session_Start")));
	
			mcdService.setRuntimeTransmissionMode(27139);
			MCDRequest request = mcdService.getRequest();
			
			logTx(request);
			
			MCDResult result = mcdService.executeSync();
			
			logRx(result);
			
			linkMCD.removeDiagComPrimitive(mcdService);
			return true;
		}
		catch(MCDException e)
		{
			printException(e);
			return false;
		}
		
	}
    
    /**
     * Same sequence as doStartDefaultSession but with Extended_Diagnostic_Session_Start;
     * executeJobTask continues only when this returns true.
     */
    private boolean doStartExtendedSession(MCDLogicalLink linkMCD) {
		info("\nstartExtendedSession");
		
		try {
			cps= new ArrayList();
			cps.add(new ComParam("CP_RequestAddrMode",14,FUNCTIONAL_REQUEST_ADDR_MODE));
						
			cps.add(new ComParam("CP_CanFuncReqId", 11,FUNCTIONAL_CAN_ID));
			
			setComParameter(cps);
			
			
			MCDService mcdService = (MCDService)(linkMCD.createDiagComPrimitiveByDbObject(
					linkMCD.getDbObject().getDbLocation().getDbServices().getItemByName("Extended_Diagnostic_Session_Start")));
	
			mcdService.setRuntimeTransmissionMode(27139);
			MCDRequest request = mcdService.getRequest();
			
			logTx(request);
			
			MCDResult result = mcdService.executeSync();
			
			logRx(result);
			
			linkMCD.removeDiagComPrimitive(mcdService);
			
			return true;
		}
		catch(MCDException e)
		{
			printException(e);
			return false;
		}
		
	}
    
    /**
     * Fetches the current protocol parameter values from the interface, overwrites only the names
     * in cps and executes the whole set. Errors in the result are logged rather than thrown, and
     * every caller here ignores the returned result.
     */
    private MCDResult setComParameter(List cps)throws MCDException {
    	
		MCDProtocolParameterSet parameterSet = (MCDProtocolParameterSet)(logicalLink
			.createDiagComPrimitiveByType(1193));
		
		parameterSet.fetchValuesFromInterface();
		
		MCDRequest request = parameterSet.getRequest();
		
		for(Iterator it=cps.iterator(); it.hasNext();)
		{	
			ComParam cp =(ComParam)it.next();
			
			MCDRequestParameter parameter = ComParams.get(request,cp.getName());
			
			MCDValue value = parameter.createValue();
			
			  // data type codes of the MCD value
			  switch ( cp.getDataType() ) {
			    case 3:
			    	value.setBytefield( (byte[])cp.getValue() );
			      break;
			    case 4:
			    	value.setFloat32( ((Float)cp.getValue()).floatValue() );
			      break;
			    case 5:
			    	value.setFloat64( ((Double)cp.getValue()).doubleValue() );
			      break;
			    case 6:
			    	value.setInt16( ((Short)cp.getValue()).shortValue());
			      break;
			    case 7:
			    	value.setInt32( ((Integer)cp.getValue()).intValue());
			      break;
			    case 8:
			    	value.setInt64( ((Long)cp.getValue()).longValue() );
			      break;
			    case 9:
			    	value.setInt8( ((Byte)cp.getValue()).byteValue() );
			      break;
			    case 10:
			    	value.setUint16( ((Integer)cp.getValue()).intValue());
			      break;
			    case 11:
			    	value.setUint32(((Long)cp.getValue()).longValue());
			      break;
			    case 12:
			    	value.setUint64((BigInteger)cp.getValue());
			      break;
			    case 13:
			    	value.setUint8(((Short)cp.getValue()).shortValue());
			      break;
			    case 19:
			    	value.setBoolean( ((Boolean)cp.getValue()).booleanValue() );
			      break;
			    case 2:
			    	value.setBitfield( (byte[])cp.getValue() );
			      break;
			    case 1:
			    	value.setValueAsString( (String)cp.getValue() );
			      break;
			    case 14:
			    	value.setValueAsString( (String)cp.getValue() );
			      break;
			    default:
			      LoggerHelper.warn("unknown MCDDataType "+cp.getDataType());
			      break;
			} 
			
			parameter.setValue(value);
			LoggerHelper.info("Set Com Parameter "+cp.toString());
		}
		
		MCDResult result = parameterSet.executeSync();
		
		if(result.hasError()){
			LoggerHelper.error(result.getError().getVendorCodeDescription());
		}
		
		logicalLink.removeDiagComPrimitive(parameterSet);
		
		return result;
	
    }
    
	/**
	 * Logs the names of known ECUs whose FBlock ID appears in the gateway list by comparing each
	 * unmasked ID with every map entry.
	 */
	private void printMostEcu(int fblockIDs[])
	{
	
		info("++++++++++++++++++++++++++++++++++++");
		info("Verbaute SGs");
		Enumeration keys = null;
		String key = null;
	
		for(int i=0; i<fblockIDs.length; i++)
		{
			keys = ecuFblockIDs.keys();
	
			while(keys.hasMoreElements())
			{
				key = (String)keys.nextElement();
				if(((Integer)ecuFblockIDs.get(key)).intValue()==fblockIDs[i])
				{
					info(key);
				}
			}
		}
		info("++++++++++++++++++++++++++++++++++++");
	}
	
	/**
	 * Adds an MCD-specific description when one is available and writes the stack trace to
	 * standard output.
	 */
	private void printException(Exception e) {
		error("###########################");
		error("EXCEPTION OR ERROR");
		error("");
		if (e instanceof MCDException)
			error(resolveException((MCDException) e));
		error("***************");
		error("STACKTRACE");
		e.printStackTrace(System.out);
		error("***************");
		error("###########################");
	}
	
	/**
	 * Big-endian fold: each byte is masked to 0..255 and shifted by its distance from the end, so
	 * {0,0,0x05,0xD6} gives 0x500 + 0xD6 = 0x5D6.
	 */
	private static int byteArrayToInt(byte[] b) {
        int value = 0;
        int len = b.length;
        for (int i = 0; i < len; i++) {
            value += ((int) b[i] & 0x000000FF) << (8 * (len - 1 - i));
        }
        return value;
    } 
}
