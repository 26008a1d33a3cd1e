package com.ixtatia.common;

import asam.d.MCDDbDiagTroubleCode;
import asam.d.MCDDbEcu;
import asam.d.MCDDbEcuBaseVariant;
import asam.d.MCDDbEcuVariant;
import asam.d.MCDDbLocation;
import asam.d.MCDDiagComPrimitive;
import asam.d.MCDError;
import asam.d.MCDException;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequest;
import asam.d.MCDRequestParameter;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponse;
import asam.d.MCDResponseParameter;
import asam.d.MCDResponseParameters;
import asam.d.MCDResponses;
import asam.d.MCDResult;
import asam.d.MCDSingleEcuJob;
import asam.d.MCDValue;
import asam.job.SingleEcuJobTemplate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Template to implement an ASAM <i>Single Ecu Job</i>.
 * 
 */
public abstract class AbstractEcuJobTemplate implements SingleEcuJobTemplate {

	private static boolean debug = false;

	/**
	 * Used as the error code of every job error created in this class.
	 */
	protected static final int JOB_ERRORCODE = 0x0000d043;
	/**
	 * Each vendor code marks the step that produced an error.
	 */
	protected static final int VENDORCODE_JAVA = 0x1f000000;
	protected static final int VENDORCODE_SERVICE = 0x7e000000;
	protected static final int VENDORCODE_JOBRESULT = 0x2f000000;
	protected static final int VENDORCODE_INPUTPARAMETERS = 0x3f000000;
	protected static final int VENDORCODE_OUTPUTPARAMETERS = 0x4F000000;
	protected static final int VENDORCODE_OUTPUTPARAMETERSCOPY = 0x4E000000;
	protected static final int VENDORCODE_READDB = 0x5F000000;
	protected static final int VENDORCODE_DTCSLIST = 0xCF000000;
	protected static final int VENDORCODE_SECURITYACCESS = 0x8F000000;

	// common definitions of input parameter
	protected static final String INPUTPARAMETER_DOIDENTIFICATION = "doIdentification";

	// common services
	protected static final String SERVICE_CASE_1A86 = "MB_Identification_Read";
	protected static final String SERVICE_CASE_1A87 = "DCX_Identification_Read";
	protected static final String SERVICE_CASE_1A9C = "ECU_Code_Software_ID_Read";
	protected static final String SERVICE_CASE_21DE = "ServiceData_Read";
	protected static final String SERVICE_CASE_31A6 = "Get_Flashware_Info_by_Index_1_Start";

	protected static final String ERRORMEM_CLEAR_SERVICE = "Fault_Memory_Clear_All";
	protected static final String ERRORMEM_CLEAR_PARAM_VALUE = "All groups ('A', 0xFF00)";

	protected static final String ERRORMEM_READ_SERVICE = "Fault_Memory_Read_2ByteHex_All_Identified";
	protected static final String ERRORMEM_READ_PARAM_VALUE = "All groups ('A', 0xFF00)";

	protected static final String ERRORMEM_ENV_READ_SERVICE = "Fault_Memory_Read_Environment_Data";

	protected static final String ERRORMEM_READ_ALL_SUPPORTED_SERVICE = "Fault_Memory_Read_2ByteHex_All_Supported";
	protected static final String ERRORMEM_READ_ALL_SUPPORTED_PARAM_VALUE = "All groups ('A', 0xFF00)";

	// reading working storage
	protected static final String WSC_SERVICE_READ = "ServiceData_Read";
	protected static final String WSC_SERVICE_READ_PARAMETER = "Speicher";

	// writing working storage
	protected static final String WSC_SERVICE_WRITE = "ServiceData_Write";
	protected static final String WSC_SERVICE_WRITE_PARAMETER = "Speicher";

	// starting default session
	protected static final String DEFAULT_SESSION_KWP = "Normal_Default_Session_Start";
	protected static final String DEFAULT_SESSION_UDS = "Default_Start";
	// starting extended session
	protected static final String EXTENDED_SESSION_KWP = "Extended_Diagnostic_Session_Start";
	protected static final String EXTENDED_SESSION_UDS = "Extended_Start";
	// starting programming session
	protected static final String PROGRAMMING_SESSION_KWP = "ECU_Flash_Reprogramming_Session_Start";
	protected static final String PROGRAMMING_SESSION_UDS = "Programming_Start";

	// the JobResult
	protected MCDResult jobResult = null;
	// the Response set
	protected MCDResponses responses = null;
	// a single response
	protected MCDResponse response = null;
	// the response parameters
	protected MCDResponseParameters responseParameters = null;
	// the SingleEcuJob
	protected MCDSingleEcuJob apiJobObject = null;
	// the link
	private MCDLogicalLink mcdLink = null;
	// API-Handler
	private MCDJobApi mcdJobHandler = null;

	/**
	 * Static, so the ECU name and log settings are shared by all job instances in the JVM.
	 */
	private static String ecuName = null;
	private static boolean startOverLogPerEcu = false;
	private static String currentLogPath;

	static {
		// Runs once when the class loads; execute may reopen the log later.
		initLogFile();
	}

	/**
	 * Main method of the template.
	 * <p>
	 * Calls {@link #executeJobTask(MCDRequestParameters, MCDJobApi, MCDLogicalLink)} implementation in subclasses
	 * and sends the final job result.
	 * 
	 * @param inputRequestParameters request parameters
	 * @param api CMCD API handler
	 * @param link link to the ECU
	 * @param apiJobObject The job object
	 * @throws MCDException if there are problems with the API.
	 */
	public final void execute(MCDRequestParameters inputRequestParameters, MCDJobApi api, MCDLogicalLink link,
			MCDSingleEcuJob apiJobObject) throws MCDException {
		// These fields must be set before anything else, because helpers such as
		// isSerivceAvailable, getEcuVariantName and createNegResponseError read them instead of
		// taking parameters.
		this.mcdLink = link;
		this.apiJobObject = apiJobObject;
		this.mcdJobHandler = api;

		// With com.mbtech.debugMulti set, the log file is reopened for every job. Otherwise, when
		// debug.tpr sets startOverLogPerEcu, it is reopened only when the ECU short name differs
		// from the previous job's, ignoring case.
		if ("true".equals(System.getProperty("com.mbtech.debugMulti"))) {
			initLogFile();
		} else if (startOverLogPerEcu && (ecuName == null || !ecuName.equalsIgnoreCase(getEcuShortName(link)))) {
			ecuName = getEcuShortName(link);
			initLogFile();
		}
		log("");
		log(">>>>>>>>>>>>>>>>>>>> " + this.getClass().getName() + " (started) <<<<<<<<<<<<<<<<<<<<");
		logInputParameter(inputRequestParameters);
		logLocationInfo(link);
		// start of by creating result
		createJobResult(api, link);
		// a result that could not be created has been sent with its error already
		if (jobResult.hasError()) {
			return;
		}
		try {
			// starting with the real job task
			//
			this.executeJobTask(inputRequestParameters, api, link);
			// The output parameters are dumped only for the log, and any failure is swallowed so
			// that sendFinalResult is still reached.
			try {
				MCDResponseParameters resParams = jobResult.getResponses().getItemByIndex(0).getResponseParameters();
				for (int i = 0; i < resParams.getCount(); i++) {
					try {
						String s = resParams.getItemByIndex(i).getShortName();
						info("Parameter Name: " + s);
					} catch (MCDException e1) {
						info("Parameter Name Error: " + e1.getMessage());
					}
					try {
						String value = resParams.getItemByIndex(i).getValue().getValueAsString();
						info("Value: " + value);
					} catch (MCDException e1) {
						info("Value Error: " + e1.getMessage());
					}
				}
			} catch (Exception e) {
			}
			api.sendFinalResult(jobResult);
		} // MCDExceptions
		catch (MCDException e) {
			// Keeps the code, descriptions and vendor code of the API error, so the caller sees
			// the original MCD error rather than a generic one.
			jobResult = apiJobObject.createResult(1794, JOB_ERRORCODE, "", 0, "", 2051);
			MCDError mcdError = e.getError();
			jobResult.setError(api.createError(mcdError.getCode(), mcdError.getCodeDescription(), mcdError
					.getVendorCode(), mcdError.getVendorCodeDescription(), 2051));
			api.sendFinalResult(jobResult);
		}
		// other runtime exceptions
		catch (Exception e) {
			String msg = "Java Laufzeitfehler: ".concat(e.toString());
			jobResult = apiJobObject.createResult(1794, 0, "", 0, "", 2051);
			// Non-MCD exceptions are reported with VENDORCODE_JAVA and the exception text, and the
			// stack trace goes to System.out, which is the log file while debugging is on.
			jobResult.setError(api.createError(JOB_ERRORCODE, "", VENDORCODE_JAVA, msg, 2051));
			e.printStackTrace(System.out);
			api.sendFinalResult(jobResult);
		}
		// final error checking
		finally {
			// Runs on every path, so an error set by the subclass is logged even when the job
			// itself returned normally.
			if (jobResult.hasError()) {
				error("Error occured during job execution!");
				error(resolveError(jobResult.getError()));
			}
		}
		log(">>>>>>>>>>>>>>>>>>>> " + this.getClass().getName() + " (finished) <<<<<<<<<<<<<<<<<<<<");
		log("");
	}

	/**
	 * Execute a job. Must be implemented by subclasses.
	 * 
	 * @param inputRequestParameters input request parameters
	 * @throws MCDException if there are problems with the API
	 * @throws Exception any other errors
	 */
	public abstract void executeJobTask(MCDRequestParameters inputRequestParameters, MCDJobApi api, MCDLogicalLink link)
			throws MCDException, Exception;

	/**
	 * Creates job result.
	 * 
	 * @param api CMCD API handler
	 * @param link link to the ECU
	 * @throws MCDException if there are problems with the API
	 */
	private void createJobResult(MCDJobApi api, MCDLogicalLink link) throws MCDException {
		try {
			// Starts as a result with severity 2049 (logged as eMESSAGE by resolveError), with one
			// response at the link's location; subclasses fill responseParameters.
			jobResult = apiJobObject.createResult(1794, 0, "", 0, "", 2049);
			// responses contains the information about the response messages
			// this information of the responses are used acc. to the ASAM standard
			// currently there is only the data of the first response interesting --> [0]
			responses = jobResult.getResponses();
			// the "response" contains the information about the structure of the response
			MCDDbLocation dbLocation = link.getDbObject().getDbLocation();
			response = responses.add(dbLocation, true);
			responseParameters = response.getResponseParameters();
		} // MCDExceptions
		catch (MCDException e) {
			// On failure an error result is sent at once with VENDORCODE_JOBRESULT in the vendor
			// code.
			String msg = getMCDError("Fehler beim Erstellen des JobResults: ", e);
			jobResult = apiJobObject.createResult(1794, 0, "", 0, "", 2051);
			jobResult.setError(api.createError(JOB_ERRORCODE, "", VENDORCODE_JOBRESULT, msg, 2051));
			api.sendFinalResult(jobResult);
		}
		// other runtime exceptions
		catch (Exception e) {
			String msg = "Fehler beim Erstellen des JobResults: ".concat(e.toString());
			jobResult = apiJobObject.createResult(1794, 0, "", 0, "", 2051);
			jobResult.setError(api.createError(JOB_ERRORCODE, "", VENDORCODE_JOBRESULT, msg, 2051));
			api.sendFinalResult(jobResult);
		}
	}

	/**
	 * Logs links information including protocol and variant.
	 * 
	 * @param link link to the ECU
	 */
	protected final void logLocationInfo(MCDLogicalLink link) {
		try {
			// ECU Variante und Protokoll
			String ecuVariant = link.getDbObject().getDbLocation().getAccessKey().getEcuVariant();
			String ecuBaseVariant = link.getDbObject().getDbLocation().getAccessKey().getEcuBaseVariant();
			String protocoll = link.getDbObject().getDbLocation().getAccessKey().getProtocol();
			info("ECUBaseVariant = " + ecuBaseVariant);
			info("ECUVariant     = " + ecuVariant);
			info("Protocol       = " + protocoll);
			log("");
		} catch (MCDException e) {
			warn(resolveException(e));
		}
	}

	/**
	 * Checks whether a service is available.
	 * 
	 * @param primitive the service
	 * @return true if the service is available, else false.
	 */
	public final boolean isSerivceAvailable(String primitive) {
		if (primitive == null || primitive.equals("")) {
			return false;
		}
		try {
			// The primitive is created only as a probe and removed again at once; any MCDException
			// means the service is unavailable.
			MCDDiagComPrimitive prim = mcdLink.createDiagComPrimitiveByName(primitive);
			mcdLink.removeDiagComPrimitive(prim);
			return true;
		} catch (MCDException e) {
			return false;
		}
	}

	/**
	 * Returns whether this job writes informations to a debug file.
	 * 
	 * @return true if writing to a debug file content is on, else
	 *         false.
	 * @see {@link #debugOn(File)}
	 */
	public static final boolean isDebug() {
		return debug;
	}

	/**
	 * Checks, whether an ECU works with UDS protocol.
	 * 
	 * @param link logical link to the ECU
	 * @return <code>true</code> if the ECU works with UDS protocol, else <code>false</code>.
	 * @throws MCDException if there are problems with the API
	 */
	protected final boolean isUdsEcu(MCDLogicalLink link) throws MCDException {
		String protocol = link.getDbObject().getDbLocation().getAccessKey().getProtocol();
		// Any protocol name containing "UDS" counts, since this is a substring test.
		if (protocol.indexOf("UDS") >= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the ECU short name, which is the short name of the base variant.
	 * 
	 * @param link logical link to the ECU
	 * @return The ECU short name.
	 * @throws MCDException if there are problems with the API
	 */
	protected final String getEcuShortName(MCDLogicalLink link) throws MCDException {
		String ecu = "";
		MCDDbEcu dbEcu = link.getDbObject().getDbLocation().getDbECU();
		// Any other object type is cast to a variant and resolved to its base variant, so either
		// way the base variant name is returned. A type that is neither throws ClassCastException.
		if (dbEcu.getObjectType() == 1156) {
			// base variant
			ecu = ((MCDDbEcuBaseVariant) dbEcu).getShortName();
		} else {
			// variant
			ecu = ((MCDDbEcuVariant) dbEcu).getDbEcuBaseVariant().getShortName();
		}
		return ecu;
	}

	/**
	 * Returns the ECU variant name.
	 */
	protected final String getEcuVariantName() {
		try {
			return mcdLink.getDbObject().getDbLocation().getAccessKey().getEcuVariant();
		} catch (MCDException e) {
			// "?" stands in for a variant name that cannot be read, so callers always get a
			// string.
			return "?";
		}
	}

	/**
	 * Executes a single service.
	 * <p>
	 * Logs request and response, too.
	 * 
	 * @param service the service to be executed
	 * @return The results from the execution, possibly {@code null}.
	 * @throws MCDException if there are problems with the API
	 */
	protected final MCDResult executeSync(String service, MCDLogicalLink link) throws MCDException {
		MCDResult result = null;
		MCDDiagComPrimitive primitive = link.createDiagComPrimitiveByName(service);
		logTx(primitive.getRequest());

		result = primitive.executeSync();
		logRx(result);

		link.removeDiagComPrimitive(primitive);
		// Results that carry an error are only logged and still returned; only a null result is
		// reported as a warning.
		if (result != null) {
			if (result.hasError())
				error(resolveError(result.getError()));
		} else {
			warn("MCDResult is null!!!");
			return result;
		}
		return result;
	}

	/**
	 * Convenience method that executes a {@code Extended session} start service for the current protocol.
	 * 
	 * @return The result of the service.
	 * @throws MCDException if there are problems with the API
	 */
	protected final MCDResult startExtendedSession(MCDLogicalLink link) throws MCDException {
		info("starting extended session");
		if (isUdsEcu(link)) {
			return executeSync(EXTENDED_SESSION_UDS, link);
		} else {
			return executeSync(EXTENDED_SESSION_KWP, link);
		}
	}

	/**
	 * Convenience method that executes a {@code programming session} start service for the current protocol.
	 * 
	 * @return The result of the service.
	 * @throws MCDException if there are problems with the API
	 */
	protected final MCDResult startProgrammingSession(MCDLogicalLink link) throws MCDException {
		info("starting programming session");
		if (isUdsEcu(link)) {
			return executeSync(PROGRAMMING_SESSION_UDS, link);
		} else {
			return executeSync(PROGRAMMING_SESSION_KWP, link);
		}
	}

	/**
	 * Verifies, whether the result is a positive or a negative
	 * response from the currently accessed ECU.
	 * 
	 * @param result the result to be checked
	 * @return {@code true} if the first response has type {@code "PositiveResponse"}
	 */
	protected final boolean isValidResult(MCDResult result) {
		MCDResponse response;
		try {
			// A result without any response is never treated as valid.
			if (result.getResponses().getCount() == 0) {
				warn("No response from ECU available");
				return false;
			} else {
				response = result.getResponses().getItemByIndex(0);
				try {
					// 28417: positive response type
					if (response.getDbObject().getResponseType() == 28417)
						return true;
					else
						return false;
				} catch (MCDException e) {
					// The response type could not be read, so the raw message decides: a first
					// byte of 0x7F means negative, anything else falls through to true.
					byte[] byteArray = response.getResponseMessage().getBytefield();

					if ((byteArray[0] == (byte) 0x7f) || ((byteArray[0] & 0xff) == 0x7f))
						return false;
				}
				return true;
			}
		} // try
		catch (MCDException e) {
			error(new StringBuffer().append("Error in isValidResult()\n").append(resolveException(e)).toString());
			return false;
		}
	}

	/**
	 * Checks whether the specified result has an error, which is relevant for job execution.
	 * This is any error except an interpretation error returned by the ECUInterface.
	 * <p>
	 * Method checks the generic error attached to <code>MCDResult</code> only and takes no attention to error possibly
	 * set
	 * in response parameters.
	 * 
	 * @param result a result to be checked on error
	 * @return <code>true</code> in case of error more relevant than interpretation error, else <code>false</code>.
	 * @throws MCDException if there are problems with the API
	 */
	protected final boolean hasRelevantError(MCDResult result) throws MCDException {
		// Interpretation errors are deliberately not counted; only the generic error of the result
		// is checked, never errors on individual parameters.
		if (!result.hasError() || isInterpretationError(result.getError())) {
			return false;
		}
		return true;
	}

	/**
	 * Checks if the error represents an interpretation error in the generic error of <code>MCDResult</code>.
	 * 
	 * @param error error attached to a <code>MCDResult</code> object.
	 * @return <code>true</code> if specified error represents interpretation error, else false.
	 */
	protected final boolean isInterpretationError(MCDError error) {
		// Which error code counts as an interpretation error depends on the library generation
		// reported by LibraryFactory.
		if (LibraryFactory.instance(error).isNewWorld()) {
			if (error.getCode() == 0xe519) {
				return true;
			}
		} else if (error.getCode() == 0xc028) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the decimal digits of the given byte as a hexadecimal (BCD coded) value.
	 * 
	 * @return BCD coded byte value
	 */
	protected final byte getAsBcdCodedValue(byte tmp) {
		// Reads the decimal digits of the unsigned byte as hex digits, e.g. 25 becomes "25" and
		// then 0x25 (37), 99 becomes 0x99; of three digits only the last two are kept.
		return (byte) Integer.parseInt(Integer.toString(tmp & 0xFF), 16);
	}

	/**
	 * Converts byte field value (<code>byte[]</code>)
	 * to an <code>int</code> value construct by the 2 LSBytes
	 * 
	 * @param bValue source array with data to be converted
	 * @return <code>int</code> value constructed out of the 2 LSBytes of
	 *         bValue
	 */
	protected final int convertBytefieldToInt(byte[] bValue) {
		int i_MSB = 0;
		int i_LSB = 0;

		if (bValue.length == 1) {
			i_LSB = bValue[0];
		}
		if (bValue.length >= 2) {
			i_MSB = bValue[bValue.length - 2];
			i_LSB = bValue[bValue.length - 1];
		}
		// Java bytes are signed, so 0xF3 reads as -13 and 256 + (-13) restores 243.
		if (i_MSB < 0) // byte values are supposed to be handled as unsigned
		{
			i_MSB = 256 + i_MSB;
		}
		if (i_LSB < 0) // byte values are supposed to be handled as unsigned
		{
			i_LSB = 256 + i_LSB;
		}

		// Example: {0x12, 0xF3, 0x85} uses only the last two bytes, 0xF3 (243) and 0x85 (133),
		// giving 243 * 256 + 133 = 62341 (0xF385). An empty array gives 0 and a single byte gives
		// just that byte.
		int ret = i_MSB * 256 + i_LSB; // constructing the 16 bit value

		info("ret=" + Integer.toHexString(ret));

		return ret;
	}

	/**
	 * Builds output string by prefixing MCDExceptions details with specified string.
	 * 
	 * @param prefix string
	 * @param mcdException MCDException
	 * @return combination of specified string and all details from MCDException
	 */
	protected final String getMCDError(String prefix, MCDException mcdException) {
		return getMCDError(prefix, mcdException.getError());
	}

	/**
	 * Get an error description by prefixing {@link MCDError} details with specified string.
	 * 
	 * @param prefix string
	 * @param mcdError MCDError
	 * @return combination of specified string and all details from MCDError
	 */
	protected final String getMCDError(String prefix, MCDError mcdError) {
		StringBuffer sb = new StringBuffer(prefix);
		sb.append("\n");
		sb.append(mcdError.getCodeDescription());
		sb.append(" :: ");
		sb.append(mcdError.getVendorCodeDescription());
		return sb.toString();
	}

	/**
	 * Logs a line to the log file
	 * 
	 * @param s String
	 */
	protected static void log(String s) {
		if (debug) {
			System.out.println(s);
		}
	}

	/**
	 * Logs an information to the log file
	 * 
	 * @param s String
	 */
	protected final static void info(String s) {
		// Each leading newline becomes its own blank line, e.g. "\n\nx" logs two blank lines and
		// then "INFO:    x".
		if (s.startsWith("\n")) {
			log("");
			info(s.replaceFirst("\n", ""));
		} else {
			log("INFO:    " + s);
		}
	}

	/**
	 * Logs a warning to the log file
	 * 
	 * @param s String
	 */
	protected final static void warn(String s) {
		if (s.startsWith("\n")) {
			log("");
			warn(s.replaceFirst("\n", ""));
		} else {
			log("WARNING: " + s);
		}
	}

	/**
	 * Logs an error to the log file
	 * 
	 * @param s String
	 */
	protected final static void error(String s) {
		if (s.startsWith("\n")) {
			log("");
			error(s.replaceFirst("\n", ""));
		} else {
			log("ERROR:   " + s);
		}
	}

	/**
	 * Logs a DTC to the log file
	 * 
	 * @param dbDtc MCDDiagTroubleCode
	 */
	protected final void logDtc(MCDDbDiagTroubleCode dbDtc) {
		// DiagTroubleCode description info
		// DTC short name DTC name
		// high level DTC value
		// low level DTC display value in HEX
		try {
			StringBuffer buf = new StringBuffer();
			buf.append(dbDtc.getShortName());
			buf.append("\t");
			buf.append(dbDtc.getTroubleCode());
			buf.append("\t");
			buf.append(dbDtc.getDTCText());
			buf.append("\t");
			buf.append(dbDtc.getDisplayTroubleCode());
			info(buf.toString());
		} catch (MCDException e) {
			// Nothing to do
		}
	}

	/**
	 * Logs a pdu value to the log file
	 * 
	 * @param pdu the pdu bytes
	 */
	protected final void logPdu(byte[] pdu) {
		info(getByteArrayAsString(pdu));
	}

	/**
	 * Creates String with byte array data (separated with SPACE) <br>
	 * Example output: <em> [01 B5 03]</em>
	 * 
	 * @param a The byte array. {@code null} is allowed and will return {@code a[] is null}.
	 * @return formated string representing the hex values of {@code a}.
	 */
	protected final String getByteArrayAsString(byte[] a) {
		if (a == null) {
			return "a[] is null";
		}

		if (a.length == 0) {
			return "[]";
		}

		StringBuffer str = new StringBuffer();

		// Non-empty output starts with a space, e.g. " [01 B5 03]", while an empty array gives
		// "[]" without one.
		str.append(" [");

		String sReplace = "";

		// first byte
		sReplace = Integer.toHexString(a[0] & 0xff);
		// Pads single hex digits to two, e.g. 0x0A becomes "0A" after the final toUpperCase.
		str.append((sReplace.length() == 1) ? "0" + sReplace : sReplace);

		// other bytes
		for (int i = 1; i < a.length; ++i) {
			str.append(" ");

			sReplace = Integer.toHexString(a[i] & 0xff);
			str.append((sReplace.length() == 1) ? "0" + sReplace : sReplace);
		}

		str.append("]");
		return str.toString().toUpperCase();
	}

	/**
	 * Creates and returns a MCDError for job execution.
	 * 
	 * @param result The MCDResult.
	 * @return The MCDError
	 * @throws Exception if there are problems with the API
	 */
	protected final MCDError getJobError(MCDJobApi api, MCDResult result) throws Exception {
		// render message string
		String msg = "?";
		String negResp = "?";
		int nrc = -1;

		if (result.getResponses().getCount() > 0) {
			MCDValue mcdResponseMessage = result.getResponses().getItemByIndex(0).getResponseMessage();
			negResp = mcdResponseMessage.getValueAsString();
			// The last two bytes of the negative response become the vendor code of the job error;
			// with no response the vendor code stays -1.
			nrc = convertBytefieldToInt(mcdResponseMessage.getBytefield());
			msg = "Negative Response: " + negResp + " from service " + result.getServiceShortName();
		} else {
			msg = "No Response from ECU on service " + result.getServiceShortName() + " received!";
		}
		// createError(ErrorCode, Description, VendorCode, VendorMessage, Severity)
		return api.createError(JOB_ERRORCODE, "", nrc, msg, 2051);
	}

	/**
	 * Creates and returns a MCDError for negative response from ECU.
	 * 
	 * @param result result of ECU
	 * @return negative response MCDError
	 * @throws MCDException if there are problems with the API
	 */
	protected final MCDError createNegResponseError(MCDResult result) throws MCDException {
		// The NRC is taken from the third byte of the first response, and the vendor code is
		// always 0.
		String msg = "Negative response from ECU received: "
				+ NegResponseResolver.getNrcDescription(mcdLink, getNrc(result));
		return mcdJobHandler.createError(JOB_ERRORCODE, "Job failed!", 0, msg, 2051);
	}

	/**
	 * Gets negative response code.
	 * 
	 * @param result result of ECU
	 * @return ECU response code
	 */
	protected final int getNrc(MCDResult result) {
		try {
			if (result == null) {
				return -1;
			}
			byte[] bytes = result.getResponses().getItemByIndex(0).getResponseMessage().getBytefield();
			if (bytes.length < 3) {
				return -1;
			}
			// The NRC is taken from the third byte and returned signed, e.g. 0x85 comes back as
			// -123. Messages shorter than three bytes, a null result or an API error all give -1.
			return bytes[2];
		} catch (MCDException e) {
			return -1;
		}
	}

	/**
	 * Checks whether a response is a negative one.
	 * 
	 * @param result the result to be checked
	 * @return {@code true} if this is a negative response
	 */
	public final boolean isNegResponse(MCDResult result) {
		try {
			if (result == null || result.getResponses().getCount() == 0) {
				return false;
			} else {
				byte[] byteArray = result.getResponses().getItemByIndex(0).getResponseMessage().getBytefield();
				if ((byteArray[0] == (byte) 0x7f) || ((byteArray[0] & 0xff) == 0x7f))
					return true;
				else
					return false;
			}
		} catch (MCDException e) {
			// A result whose responses cannot be read is treated as negative, while a null result
			// or one with no responses is not.
			return true;
		}
	}

	/**
	 * Gets the value of a MCDValue object.
	 * 
	 * @param inputValue MCDValue object
	 * @return object which holds the value
	 */
	protected final Object getValue(MCDValue inputValue) throws Exception, MCDException {
		int dataType = inputValue.getDataType();
		Object obj = null;
		StringBuffer sb;

		switch (dataType) {
		case 9:
			obj = new Byte(inputValue.getInt8());
			break;
		case 6:
			obj = new Short(inputValue.getInt16());
			break;
		case 7:
			obj = new Integer(inputValue.getInt32());
			break;
		case 8:
			obj = new Long(inputValue.getInt64());
			break;
		case 13:
			// Unsigned values are widened to the next larger type, because for example an 8-bit
			// value of up to 255 does not fit into a Byte.
			obj = new Short(inputValue.getUint8());
			break;
		case 10:
			obj = new Integer(inputValue.getUint16());
			break;
		case 11:
			obj = new Long(inputValue.getUint32());
			break;
		case 12:
			obj = inputValue.getUint64();
			break;
		case 4:
			obj = new Float(inputValue.getFloat32());
			break;
		case 5:
			obj = new Double(inputValue.getFloat64());
			break;
		case 1:
		case 14:
			obj = inputValue.getValueAsString();
			break;
		case 3:
			byte[] bytes = inputValue.getBytefield();
			sb = new StringBuffer();
			for (int i = 0; i < bytes.length; i++) {
				// Adding 256 forces three hex digits and substring(1) drops the leading one, e.g.
				// 0x0A gives 266, then "10a", then "0A".
				sb.append(Integer.toString((bytes[i] & 0xff) + 256, 16).substring(1).toUpperCase());
			}
			// The byte field and bit field branches return directly, and an empty field yields
			// "<empty>" rather than an empty string.
			if (sb.length() == 0) {
				return "<empty>";
			} else {
				return sb.toString();
			}
		case 2:
			byte[] bitfield = inputValue.getBitfield();
			sb = new StringBuffer();
			for (int i = 0; i < bitfield.length; i++) {
				sb.append(Byte.toString(bitfield[i]));
			}
			if (sb.length() == 0) {
				return "<empty>";
			} else {
				return sb.toString();
			}
		case 255:
			obj = null;
			break;
		// Unknown data types return null, just like 255.
		default:
			break;
		}

		return obj;
	}

	/**
	 * Gets a string representation of an MCDException.
	 * 
	 * @param exception MCDException
	 * @return string representation of exception
	 */
	protected final String resolveException(MCDException exception) {
		return resolveError(exception.getError());
	}

	/**
	 * Gets a string representation of an MCDError
	 * 
	 * @param mcdJobError MCDError
	 * @return description of error
	 */
	protected final String resolveError(MCDError mcdJobError) {
		String severityString = "";
		String sErrorCode = "";
		String sErrorString = "";
		String sVendorString = "";

		sErrorCode = Integer.toString(mcdJobError.getCode());
		int iVendorCode = mcdJobError.getVendorCode();
		int severity = (int) mcdJobError.getSeverity();

		sErrorString = mcdJobError.getCodeDescription();
		sVendorString = mcdJobError.getVendorCodeDescription();

		// Error Severity
		switch (severity) {
		// Maps the severity values used in this class to names; 2051 is the severity given to
		// every error created here.
		case 2049:
			severityString = "eMESSAGE";
			break;
		case 2050:
			severityString = "eWARNING";
			break;
		case 2051:
			severityString = "eERROR";
			break;
		case 2052:
			severityString = "eFATAL_ERROR";
			break;
		case 2053:
			severityString = "eTERMINATE";
			break;
		default:
			severityString = "?";
		}
		StringBuffer sb = new StringBuffer();
		sb.append("Severity: ").append(severityString);
		sb.append("\n\t\tCode: ").append(sErrorCode).append(", ");
		sb.append("CodeDescription: ").append(sErrorString);
		sb.append("\n\t\tVenderCode: ").append(iVendorCode).append(", ");
		sb.append("VendorCodeDescription: ").append(sVendorString).append("\n");
		return sb.toString();
	}

	/**
	 * Logs all the input parameter.
	 */
	private void logInputParameter(MCDRequestParameters params) {
		try {
			info("Inputparameter:");
			for (int i = 0; i < params.getCount(); i++) {
				MCDRequestParameter param = null;
				try {
					param = params.getItemByIndex(i);
					MCDValue value = param.getValue();
					info("\t" + param.getShortName() + " = " + value.getValueAsString());
				} catch (MCDException e) {
					warn(getMCDError("Could not read input parameter at index " + i, e));
				}
			}
			log("");
		} catch (MCDException e) {
			warn("Problem logging input parameter");
			warn(resolveException(e));
		}
	}

	/**
	 * Logs a response.
	 * 
	 * @param response The response to be processed
	 */
	protected final void logResponse(MCDResponse response) {
		try {
			info(response.getShortName());
			MCDResponseParameters parameters = response.getResponseParameters();
			for (int i = 0; i < parameters.getCount(); i++) {
				logResponseParameter(parameters.getItemByIndex(i), "");
			}
		} catch (MCDException e) {
			warn(resolveError(e.getError()));
		}
	}

	/**
	 * Logs a response parameter.
	 * 
	 * @param parameter The response parameter
	 * @param leadIn string to prefix before param ShortName
	 */
	protected final void logResponseParameter(MCDResponseParameter parameter, String leadIn) {
		String shortName = "";
		String byteLength = "?";
		try {
			// constant parameters are skipped
			try {
				// Constant parameters are left out of the log. If the database object cannot be
				// read, the parameter is still logged, with a byte length of "?".
				if (parameter.getDbObject().isConstant()) {
					return;
				}
				byteLength = Long.toString(parameter.getDbObject().getByteLength());
			} catch (MCDException e) {
			}

			shortName = parameter.getShortName();
			if (parameter.getParameters().getCount() > 0) {
				String msg = "";
				try {
					msg = leadIn + "- " + shortName + " (McdDataType: " + parameter.getValue().getDataType()
							+ ") [Type: " + parameter.getType() + "]";
					info(msg);
				} catch (MCDException e) {
					msg = leadIn + "- " + "exception occurs at reading value of " + shortName + " with message: "
							+ getMCDError("", e);
					error(msg);
				}
				MCDResponseParameters param = parameter.getParameters();
				// handle a composite parameter; do it recursively one level down
				String newLeadIn = leadIn + "\t";
				for (int i = 0; i < param.getCount(); i++) {
					logResponseParameter(param.getItemByIndex(i), newLeadIn);
				}
			} else {
				String value = "?";
				int dataType;
				try {
					value = parameter.getValue().getValueAsString();
					dataType = parameter.getValue().getDataType();
				} catch (MCDException e) {
					error(new StringBuffer().append("Exception occurs at reading value of ").append(shortName)
							.toString());
					value = new StringBuffer().append("? >>>").append(getMCDError("", e)).append("<<<").toString();
					// 255 marks a value that could not be read, so the line is still logged.
					dataType = 255;
				}
				StringBuffer buf = new StringBuffer();
				buf.append(leadIn).append("- ").append(shortName).append(" = ").append(value);
				buf.append(" (McdDataType: ").append(dataType).append(") [Type: ");
				buf.append(parameter.getType()).append("] ByteLength: ").append(byteLength);
				info(buf.toString());
				// there are deeper information available for DTC-parameters
				if (LibraryFactory.instance(parameter).isNewWorld()) {
					// 20: DTC parameter type
					if (parameter.getType() == 20) {
						// dbObject is of type MCDDbDiagTroubleCode
						MCDDbDiagTroubleCode dbDtc = parameter.getDbDTC();
						info(leadIn + "\t- " + "TroubleCode" + " = " + dbDtc.getTroubleCode());
						info(leadIn + "\t- " + "Text" + " = " + dbDtc.getDTCText());
						info(leadIn + "\t- " + "DisplayTroubleCode" + " = " + dbDtc.getDisplayTroubleCode());
						info(leadIn + "\t- " + "Level" + " = " + dbDtc.getLevel());
					}
				}
			}
		} catch (MCDException e) {
			warn("Exception in logResponseParameter, while logging parameter " + shortName);
			warn(resolveError(e.getError()));
		}
	}

	/**
	 * Logs the first response
	 * 
	 * @param result MCDResult
	 */
	protected final void logRx(MCDResult result) {
		try {
			// do logging only when responses are available
			if (result.getResponses().getCount() == 0) {
				info("No response for service " + result.getServiceShortName() + " available!");
			} else {
				// MCDResponse
				MCDResponse response = result.getResponses().getItemByIndex(0);
				byte[] byteArray = response.getResponseMessage().getBytefield();
				// A first byte of 0x7F marks a negative response, whose NRC is read from the third
				// byte. Any exception here, including a message too short to index, is swallowed
				// so that logging never disturbs the job.
				if ((byteArray[0] == (byte) 0x7f) || ((byteArray[0] & 0xff) == 0x7f)) {
					info(response.getShortName() + " = "
							+ response.getResponseMessage().getValueAsString()
							+ " --> "
							+ NegResponseResolver.getNrcDescription(mcdLink, byteArray[2] & 0xFF));
				} else {
					info(response.getShortName() + " = " + response.getResponseMessage().getValueAsString());
				}
			}
		} catch (Exception e) {
			// nothing to do
			return;
		}
	}

	/**
	 * Logs a request message
	 * 
	 * @param request MCDRequest
	 */
	protected final void logTx(MCDRequest request) {
		try {
			info(request.getDbObject().getShortName() + " = " + request.getPDU().getValueAsString());
		} catch (Exception e) {
			warn("Could not log Tx message --> " + e.toString());
		}
	}

	/**
	 * Determines name of log file (configured in debug.tpr in the current working directory) and initializes
	 * print stream to file turning logging on.
	 * <p>
	 * Method supports property <code>com.mbtech.debugFile</code> to override the default file name.
	 * Example: <code>C:\mylogfile.log</code>.
	 */
	private static void initLogFile() {
		// The system property takes precedence over debug.tpr; when it is set, the configuration
		// file is not read at all.
		String fsLogFile = System.getProperty("com.mbtech.debugFile");
		if (fsLogFile != null) {
			if (currentLogPath == null || !currentLogPath.equals(fsLogFile)) {
				debugOn(new File(fsLogFile));
			}
			return;
		}

		FileInputStream fis = null;
		try {
			// Application's working directory
			String workingDir = System.getProperty("user.dir");
			// Configuration file
			File cf = new File(workingDir + "/debug.tpr");
			if (cf.exists()) {
				Properties properties = new Properties();
				fis = new FileInputStream(cf);
				properties.load(fis);

				String path = properties.getProperty("path");
				String name = properties.getProperty("name");
				// A missing or non-"true" value turns per-ECU restarting off.
				startOverLogPerEcu = Boolean.valueOf(properties.getProperty("startOverLogPerEcu")).booleanValue();

				if (path != null && name != null) {
					File logFile = new File(path + "\\" + name);
					// The file is created ahead of time so that FileOutputStream in debugOn can
					// open it.
					if (!logFile.exists() && !logFile.createNewFile()) {
						System.out.println("Could not create log file!");
					}
					debugOn(logFile);
				}
			}

		} // try
		catch (IOException e1) {
			System.out.println("Error initializing log file!");
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException ioe) {
				// ignore
			}
		}
	}

	/**
	 * Switches on the writing to the debug file.
	 * 
	 * @param debugFile The destination file for logging content. {@code null} or a relative path won't switch on
	 *            any debugging and returns immmediately.
	 */
	private static void debugOn(File debugFile) {
		// A null or relative path leaves logging off and the standard streams unchanged.
		if (debugFile == null || !debugFile.isAbsolute()) {
			return;
		}

		FileOutputStream fos = null;
		try {
			// FileOutputStream truncates an existing file, so each call to debugOn starts the log
			// over.
			fos = new FileOutputStream(debugFile);
		} catch (IOException ioe) {
			return;
		}
		// A log opened before is closed, as it is replaced below.
		if (debug) {
			System.out.close();
		}
		// debug must be true before the header lines, because log writes nothing while it is
		// false.
		debug = true;
		PrintStream ps = new PrintStream(fos);
		// Redirects both standard streams of the whole JVM into the file, so all output, including
		// stack traces, ends up in the log.
		System.setOut(ps);
		System.setErr(ps);
		log(DateFormat.getDateInstance(DateFormat.FULL).format(new Date()));
		log(DateFormat.getTimeInstance(DateFormat.FULL).format(new Date()));
		log("Logfile created by " + System.getProperty("user.name"));
		log(MessageFormat.format("Property {0}={1}", new Object[] { "com.mbtech.debugFile",
				System.getProperty("com.mbtech.debugFile") }));
	}

	protected final MCDResult executeErrorMemReadServiceUDS() throws MCDException {
		MCDResult result = null;
		String service = null;
		try {
			// read in ECU specific error memory read service
			service = EcuParameter.getErrorMemReadService(getEcuShortName(mcdLink));
			// get UDS service
			MCDDiagComPrimitive prim = mcdLink.createDiagComPrimitiveByName(service);
			if (LibraryFactory.instance(prim).isNewWorld()) {
				// The new-world request is filled through the sub-parameters of the request
				// parameter at index 2, one value per bit position; the other branch writes the
				// raw PDU instead.
				MCDRequestParameter compositeParam = prim.getRequest().getRequestParameters().getItemByIndex(2);
				String preselect[] = { "ja", "nein", "ja", "ja", "nein", "nein", "nein", "nein" };

				MCDRequestParameters myparams = compositeParam.getParameters();
				for (int i = 0; i < myparams.getCount(); i++) {
					MCDRequestParameter myparam = myparams.getItemByIndex(i);
					short pos = LibraryFactory.instance(myparam).bitPosFrom(myparam);
					MCDValue val = myparam.createValue();
					// The bit position indexes preselect directly, so every sub-parameter must
					// report a position from 0 to 7; any other value throws an
					// ArrayIndexOutOfBoundsException, which the MCDException handler below does
					// not catch.
					val.setValueAsString(preselect[pos]);
					myparam.setValue(val);
				}
			} else {
				MCDValue value = prim.getRequest().createValue();
				value.setBytefield(new byte[] { (byte) 0x19, (byte) 0x02, (byte) 0x0D });
				prim.getRequest().enterPDU(value);
			}

			info("Executing service " + service);
			result = prim.executeSync();
			// Here the request is logged after execution, so in the log the Tx line follows the
			// Info line of the service.
			logTx(prim.getRequest());
			logRx(result);
			if (result.getResponses().getCount() > 0) {
				logResponse(result.getResponses().getItemByIndex(0));
			}

			mcdLink.removeDiagComPrimitive(prim);
			// An interpretation error still counts as success here. Any other error is copied into
			// jobResult and null is returned, so callers must check for null before using the
			// result.
			if (!hasRelevantError(result)) {
				return result;
			} else {
				jobResult.setError(result.getError());
				return null;
			}
		} // try
		catch (MCDException e) {
			String msg = getMCDError("Error executing service " + service, e);
			jobResult.setError(mcdJobHandler.createError(JOB_ERRORCODE, "", VENDORCODE_SERVICE, msg, 2051));
			return null;
		}
	}

}
