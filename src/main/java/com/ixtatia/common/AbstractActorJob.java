package com.ixtatia.common;

import asam.d.MCDException;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequestParameter;
import asam.d.MCDRequestParameters;
import asam.d.MCDResult;
import asam.d.MCDService;
import asam.d.MCDValue;

import java.util.Hashtable;

/**
 * Template for actuation jobs.
 *
 */
public abstract class AbstractActorJob extends AbstractEcuJobTemplate {

	// input parameter
	private static final String INPUTPARAMETER_CONTROL = "ctrl";

	// expected values for input parameter ctrl
	private static final String CONTROL_TESTTOOL = "Testtool";
	/**
	 * ctrl is matched case-sensitively against these two values only. Any other value runs no
	 * service and sets no job error.
	 */
	private static final String CONTROL_ECU = "ECU";

	/**
	 * @see AbstractEcuJobTemplate#executeJobTask(MCDRequestParameters, MCDJobApi, MCDLogicalLink)
	 */
	@Override
	public final void executeJobTask(MCDRequestParameters requestParameters, MCDJobApi jobApi,
			MCDLogicalLink logicalLink) throws MCDException, Exception {
		// The parameter lookup and the value read share one catch, so a missing ctrl parameter and
		// an unreadable value both end with the same error.
		MCDRequestParameter controlParameter = null;
		String value;
		try {
			// check input parameter
			controlParameter = requestParameters.getItemByName(INPUTPARAMETER_CONTROL);
			// get parameter value
			value = controlParameter.getValue().getValueAsString();
		} catch (Exception e) {
			// set error message
			String message = "Error reading input parameter " + INPUTPARAMETER_CONTROL + " : ";
			if (e instanceof MCDException) {
				message = getMCDError(message, (MCDException) e);
			} else {
				message += e.toString();
			}
			// set job result error
			jobResult.setError(jobApi.createError(JOB_ERRORCODE, "", VENDORCODE_INPUTPARAMETERS, message, 2051));
			// Without this return, value would be used unassigned; the compiler requires it
			// because the catch does not assign value.
			return;
		}
		// value should be testtool or ecu
		if (value.equals(CONTROL_TESTTOOL)) {
			// actuation service is to be executed
			Hashtable actuationParameters = readActuationInputParameter(requestParameters, jobApi);
			// perform actuation, unless reading the inputs failed
			if (actuationParameters != null) {
				executeActuation(jobApi, logicalLink, actuationParameters);
			}
		} else if (value.equals(CONTROL_ECU)) {
			// return control to ecu
			returnControlToEcu(jobApi, logicalLink);
		}
	}

	/**
	 * 
	 * @param requestParameters
	 * @param jobApi
	 * @return Hashtable with input parameters (-value pairs), null if one could not be read
	 * @throws MCDException
	 */
	private Hashtable readActuationInputParameter(MCDRequestParameters requestParameters, MCDJobApi jobApi) throws MCDException {
		// Collects every request parameter except ctrl and doIdentification (case-insensitive)
		// into a name-to-MCDValue table. A later parameter with the same name replaces the earlier
		// one.
		MCDRequestParameter controlParameter = null;
		Hashtable inputParameters = new Hashtable();
		// Declared outside the loop so the error message can name the parameter being read when
		// the failure happened.
		String name = "";
		try {
			for (int i = 0; i < requestParameters.getCount(); i++) {
				controlParameter = requestParameters.getItemByIndex(i);
				name = controlParameter.getShortName();
				// check if parameter is control or doIdentification parameter
				// either of them should not be used for actuation service
				if (!name.equalsIgnoreCase(INPUTPARAMETER_CONTROL)
						&& !name.equalsIgnoreCase("doIdentification")) {
					MCDValue value = controlParameter.getValue();
					inputParameters.put(name, value);
				}
			}
		} catch (Exception e) {
			// set error message
			String message;
			if (e instanceof MCDException) {
				message = getMCDError("Error reading input parameter " + name, (MCDException) e);
			} else {
				message = "Error reading input parameter " + e.toString();
			}
			// set job result error
			jobResult.setError(jobApi.createError(JOB_ERRORCODE, "", VENDORCODE_INPUTPARAMETERS, message, 2051));
			// no actuation with only the entries read before the failure
			return null;
		}
		return inputParameters;
	}

	/**
	 * Executes the actuation service with the given parameters.
	 * 
	 * @param jobApi
	 * @param logicalLink
	 * @param parameters
	 *            Hashtable with input parameters
	 * @throws MCDException
	 * @throws Exception
	 */
	private void executeActuation(MCDJobApi jobApi, MCDLogicalLink logicalLink, Hashtable parameters) throws MCDException, Exception {
		MCDService actuationService = null;
		MCDResult result = null;
		String serviceName = getActuationService();
		try {
			info("Do Actuation:");
			info("Executing service: " + serviceName);
			// create and execute service
			actuationService = (MCDService) logicalLink.createDiagComPrimitiveByName(serviceName);
			info("with paramter:");
			// set parameters
			setRequestParameters(actuationService.getRequest().getRequestParameters(), parameters);
			// log request
			logTx(actuationService.getRequest());
			result = actuationService.executeSync();
			// The primitive is removed right after execution and before the result is logged or
			// checked. Only the returned result object is used afterwards.
			logicalLink.removeDiagComPrimitive(actuationService);
			// log response
			logRx(result);
		} catch (MCDException e) {
			if (actuationService != null) {
				logicalLink.removeDiagComPrimitive(actuationService);
			}
			// do not interrupt the job and just set the error message
			String message = getMCDError("Error executing services " + serviceName + " ", e);
			// set job result error
			jobResult.setError(jobApi.createError(JOB_ERRORCODE, "", VENDORCODE_SERVICE, message, 2051));
			// Returning here skips the result checks below; result is still null at this point.
			return;
		}
		// set error in case JobResult contains error
		if (hasRelevantError(result)) {
			// Both checks below run independently, so one result can set the result error first
			// and then the negative-response error.
			jobResult.setError(result.getError());
			error(getMCDError("JobResult contains Error ", result.getError()));
		}
		// set error in case of negative response
		if (!isValidResult(result)) {
			// report why job has failed
			MCDValue message = result.getResponses().getItemByIndex(0).getResponseMessage();
			String messageString = message.getValueAsString();
			// The error code is built from the bytes of the first response's message. Only that
			// first response is examined.
			int errorCode = convertBytefieldToInt(message.getBytefield());
			String errorMessage = "Negative Response: " + messageString + " from service " + result.getServiceShortName();
			// set job result error
			jobResult.setError(jobApi.createError(JOB_ERRORCODE, "", errorCode, errorMessage, 2051));
		}
	}

	/**
	 * 
	 * @param serviceParameters
	 * @param parameters
	 * @throws MCDException
	 */
	private void setRequestParameters(MCDRequestParameters serviceParameters, Hashtable parameters) throws MCDException {
		MCDRequestParameter requestParameter = null;
		// loop through all service parameters
		for (int i = 0; i < serviceParameters.getCount(); i++) {
			requestParameter = serviceParameters.getItemByIndex(i);
			// Type 17 is logged as a structure and its children are filled from the same flat
			// table. Names must therefore be unique across all nesting levels.
			if (requestParameter.getType() == 17) {
				// handle parameter structures
				info("Parameter " + requestParameter.getShortName() + " is structure.");
				setRequestParameters(requestParameter.getParameters(), parameters);
			} else {
				// Constant parameters are never looked up or set.
				if (!requestParameter.getDbObject().isConstant()) {
					String requestParameterName = requestParameter.getShortName();
					// lookup parameter name in hashtable with input parameters
					MCDValue value = (MCDValue) parameters.get(requestParameterName);
					// log warn when there is no parameter value
					if (value == null) {
						// A missing value only logs a warning. This method leaves the parameter
						// unset, and the request is still sent.
						warn("\t- No value available for request parameter " + requestParameterName);
					} else {
						// set value
						info("\t- " + requestParameterName + " = " + value.getValueAsString());
						requestParameter.setValue(value);
					}
				}
			}
		}
	}

	/**
	 * Executes the ReturnControlToEcu service.
	 * 
	 * @param jobApi
	 * @param logicalLink
	 * @throws MCDException
	 * @throws Exception
	 */
	private void returnControlToEcu(MCDJobApi jobApi, MCDLogicalLink logicalLink) throws MCDException, Exception {
		MCDService returnControlService = null;
		MCDResult result = null;
		String serviceName = getReturnControlToEcuService();
		// return control to ecu is only available for some ecus
		if (!isSerivceAvailable(serviceName)) {
			// The method returns without an error, so the job result stays without error when the
			// service is unavailable.
			warn("Return control to ECU service is not available for this actuation!");
			return;
		}
		info("Return control to ECU:");
		info("Executing service: " + serviceName);
		// create and execute service
		returnControlService = (MCDService) logicalLink.createDiagComPrimitiveByName(serviceName);
		// log request
		logTx(returnControlService.getRequest());
		// Unlike the actuation path, MCD exceptions here are not caught and propagate out of
		// executeJobTask, once the primitive is removed.
		try {
			result = returnControlService.executeSync();
		} catch (MCDException e) {
			logicalLink.removeDiagComPrimitive(returnControlService);
			throw e;
		}
		logRx(result);
		// remove primitive
		logicalLink.removeDiagComPrimitive(returnControlService);
		// set error in case of negative response
		if (!isValidResult(result)) {
			// report why job has failed
			MCDValue message = result.getResponses().getItemByIndex(0).getResponseMessage();
			String messageString = message.getValueAsString();
			int errorCode = convertBytefieldToInt(message.getBytefield());
			// The message names the configured service, not the short name from the result.
			String errorMessage = "Negative Response: " + messageString + " from service " + serviceName;
			// set job result error
			jobResult.setError(jobApi.createError(JOB_ERRORCODE, "", errorCode, errorMessage, 2051));
		}
	}

	/**
	 * @return Name of actuation service to perform actuation
	 */
	public abstract String getActuationService();

	/**
	 * @return Name of service to return control to ECU
	 */
	public abstract String getReturnControlToEcuService();
}
