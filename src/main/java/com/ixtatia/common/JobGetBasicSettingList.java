/*
 * Builds the basicSettingList response for a link. executeJobTask reads the services of the
 * VW_BasicSetting functional class and runs the JobGetPropertyList primitive to collect the read
 * and write service names it reports. It passes both to getRoutinesResultVector, which keeps the
 * class services absent from that property list and adds every database job assigned to the same
 * class. createResult then writes one list element per five-string entry. A failure to reach the
 * output parameter, or to set a field on it, puts an error on jobResult and stops the writing at
 * that point.
 */
package com.ixtatia.common;

import asam.d.MCDDbDataPrimitive;
import asam.d.MCDDbDataPrimitives;
import asam.d.MCDDbJob;
import asam.d.MCDDbJobs;
import asam.d.MCDDiagComPrimitive;
import asam.d.MCDException;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequestParameter;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponse;
import asam.d.MCDResponseParameter;
import asam.d.MCDResponseParameters;
import asam.d.MCDResponses;
import asam.d.MCDResult;
import asam.d.MCDValue;

import java.util.Vector;

public class JobGetBasicSettingList extends AbstractEcuJobTemplate {
	private static final String OUTPUT_PARAM = "basicSettingList";
	private static final String VW_BASIC_SETTING = "VW_BasicSetting";
	private static final String RES_NAME = "resName";
	private static final String STOP_NAME = "stopName";
	private static final String START_NAME = "startName";
	private static final String TYPE = "type";
	private static final String SECURITY_LEVEL = "securityLevel";
	/**
	 * Primitive run to learn which services count as properties; its doIdentification parameter is
	 * set to "no" before execution.
	 */
	private static final String JOB_GET_PROPERTY_LIST = "JobGetPropertyList";
	private static final String PARAM_JOB_GETPROPERTY_LIST = "propertyList";
	private static final String MCD_NAME_WRITE = "mcdNameWrite";
	private static final String MCD_NAME_READ = "mcdNameRead";
	private static final String JOB_PARAM_DO_IDENTIFICATION = "doIdentification";

	public final void executeJobTask(final MCDRequestParameters inRequestParameters,
			final MCDJobApi inApi, final MCDLogicalLink inLogLink) throws MCDException {

		// count stays 0 when no services are found, so createResult then writes no elements.
		Vector result = null;
		int count = 0;

		MCDDbDataPrimitives dbServices = null;
		try {
			dbServices = getDbServicesByFuncClassName(VW_BASIC_SETTING, inLogLink);
		} catch (Exception ex) {
			// Sets a job error and returns before any output element is created.
			this.jobResult.setError(inApi.createError(JOB_ERRORCODE, "",
					VENDORCODE_READDB, "Error reading DB " + ex.toString(), 2051));

			return;
		}

		// A null set means the class was missing or unreadable; an empty list is then written
		// instead of an error.
		if (dbServices != null) {
			Vector properties = getPropertiesVector(inApi, inLogLink);
			result = getRoutinesResultVector(dbServices, properties, inLogLink);
			count = result.size();
		} else
			result = new Vector();
		createResult(inApi, result, count);
	}

	/**
	 * inSize must not exceed inProperties.size(). Each element is a String[5] holding security
	 * level, type, start name, stop name and result name in that order. An error ends the loop,
	 * but elements already added stay in the response.
	 */
	private void createResult(final MCDJobApi inApi, Vector inProperties, int inSize)
			throws MCDException {
		MCDResponseParameters curRParams;
		MCDResponseParameter curParam;
		MCDResponseParameter outParam;
		try {
			outParam = this.responseParameters
					.getItemByName(OUTPUT_PARAM);
		} catch (Exception ex) {
			String errorMsg = "Error accessing output parameter: ";
			if ((ex instanceof MCDException)) {
				errorMsg = getMCDError(errorMsg, (MCDException) ex);
			} else {
				errorMsg = errorMsg + ex.toString();
			}
			this.jobResult.setError(inApi.createError(JOB_ERRORCODE, "",
					VENDORCODE_OUTPUTPARAMETERS, errorMsg, 2051));
			return;
		}
		for (int i = 0; i < inSize; ++i) {
			String[] info = (String[]) inProperties
					.elementAt(i);

			curParam = outParam.getParameters().addElement();
			curRParams = curParam.getParameters();

			MCDValue securityLevelValue = inApi.createValue(11);
			// info[0] must be a decimal long; every entry built by getRoutinesResultVector carries
			// "0".
			securityLevelValue.setUint32(Long.parseLong(info[0]));

			MCDValue typeValue = inApi.createValue(14);
			typeValue.setValueAsString(info[1]);

			MCDValue startValue = inApi.createValue(14);
			startValue.setValueAsString(info[2]);

			MCDValue stopValue = inApi.createValue(14);
			stopValue.setValueAsString(info[3]);

			MCDValue resValue = inApi.createValue(14);
			resValue.setValueAsString(info[4]);

			try {
				curRParams.setParameterWithName(SECURITY_LEVEL, securityLevelValue);
				info("\nsecurityLevel = " + securityLevelValue.getValueAsString());
				curRParams.setParameterWithName(TYPE, typeValue);
				info("type = " + typeValue.getValueAsString());
				curRParams.setParameterWithName(START_NAME, startValue);
				info("startName = " + startValue.getValueAsString());
				curRParams.setParameterWithName(STOP_NAME, stopValue);
				info("stopName = " + stopValue.getValueAsString());
				curRParams.setParameterWithName(RES_NAME, resValue);
				info("resName = " + resValue.getValueAsString());
			} catch (Exception ex) {
				String errorMsg = "Error accessing output parameter: ";
				if ((ex instanceof MCDException)) {
					errorMsg = getMCDError(errorMsg, (MCDException) ex);
				} else {
					errorMsg = errorMsg + ex.toString();
				}
				this.jobResult.setError(inApi.createError(JOB_ERRORCODE, "",
						VENDORCODE_OUTPUTPARAMETERS, errorMsg, 2051));
				return;
			}
		}
	}

	/**
	 * Returns the read and write service names reported by JobGetPropertyList, skipping empty
	 * names. An error result or any exception gives an empty vector, in which case no service is
	 * filtered out later.
	 */
	private Vector getPropertiesVector(MCDJobApi inApi, MCDLogicalLink inLogLink) {
		Vector propertyVector = new Vector();
		String mcdNameRead = "";
		String mcdNameWrite = "";

		try {
			MCDValue value = inApi.createValue(14);
			value.setValueAsString("no");

			MCDDiagComPrimitive prop = inLogLink.createDiagComPrimitiveByName(JOB_GET_PROPERTY_LIST);

			MCDResult result;
			try {
				MCDRequestParameters params = prop.getRequest().getRequestParameters();
				MCDRequestParameter param = params.getItemByName(JOB_PARAM_DO_IDENTIFICATION);

				param.setValue(value);

				result = prop.executeSync();
			} finally {
				// The primitive is removed before the error check, so an error result, or an
				// exception that ends in the empty vector below, still releases it.
				inLogLink.removeDiagComPrimitive(prop);
			}
			if (result.hasError()) {
				return new Vector();
			}
			MCDResponses responses = result.getResponses();
			// Only the first response is read.
			MCDResponse response = responses.getItemByIndex(0L);

			MCDResponseParameters rParams = response.getResponseParameters();

			MCDResponseParameter propertyListParam = rParams.getItemByName(PARAM_JOB_GETPROPERTY_LIST);

			int paramCount = (int) propertyListParam.getParameters().getCount();
			for (int i = 0; i < paramCount; ++i) {
				MCDResponseParameter elmParam = propertyListParam.getParameters().getItemByIndex(i);
				try {
					// The value is cast to String, so a value of another type throws
					// ClassCastException, which the outer handler turns into an empty list.
					mcdNameRead = (String) getValue(elmParam.getParameters().getItemByName(MCD_NAME_READ).getValue());
					mcdNameWrite = (String) getValue(elmParam.getParameters().getItemByName(MCD_NAME_WRITE).getValue());
				} catch (MCDException ex) {
					// An element whose names can't be read is logged and skipped, and the
					// remaining elements are still collected.
					error("Exception occurs at reading output parameters with message: "
							+ getMCDError("", ex));
					continue;
				}

				if (mcdNameRead.length() > 0) {
					propertyVector.addElement(mcdNameRead);
				}
				if (mcdNameWrite.length() > 0)
					propertyVector.addElement(mcdNameWrite);
			}
		} catch (MCDException ex) {
			return new Vector();
		} catch (Exception ex) {
			return new Vector();
		}
		return propertyVector;
	}

	/**
	 * Follows the link's db object, location and functional classes down to the named class,
	 * logging each service short name. Any exception, including a missing class, is logged and
	 * turned into a null return.
	 */
	private MCDDbDataPrimitives getDbServicesByFuncClassName(String inClassName,
			MCDLogicalLink inLogLink) {
		MCDDbDataPrimitives dbServices = null;
		try {
			dbServices = inLogLink.getDbObject().getDbLocation().getDbFunctionalClasses()
					.getItemByName(inClassName).getDbDataPrimitives();

			info(dbServices.getCount() +
					" services in funct class " + inClassName);
			for (int idx = 0; idx < dbServices.getCount(); ++idx)
				info("\t- " + dbServices.getItemByIndex(idx).getShortName());
		} catch (Exception ex) {
			error("Exception: " + ex);
			dbServices = null;
		}
		return dbServices;
	}

	/**
	 * Linear search by equals that stops at the first match.
	 */
	private boolean isServiceInPropVector(String inServiceName, Vector inProperties) {
		boolean retValue = false;
		int size = inProperties.size();
		for (int idx = 0; (idx < size) && (!retValue); ++idx)
			if (inServiceName.equals(inProperties.elementAt(idx)))
				retValue = true;
		return retValue;
	}

	/**
	 * Matches by short name. Since the loop stops at the first match, an exception can only occur
	 * before one, so a failure is logged and returns false, and the caller then writes "-" for
	 * that partner.
	 */
	private boolean isRoutineInDbRoutines(String inRoutineName, MCDDbDataPrimitives inRoutines) {
		boolean retValue = false;
		try {
			int size = (int) inRoutines.getCount();

			for (int idx = 0; (idx < size) && (!retValue); ++idx) {
				MCDDbDataPrimitive routine = inRoutines.getItemByIndex(idx);
				if (inRoutineName.equals(routine.getShortName())) {
					retValue = true;
				}

			}

		} catch (MCDException ex) {
			error(resolveError(ex.getError()));
		}
		return retValue;
	}

	/**
	 * Each entry is security level "0", type "Selftest", the start name, then the stop and result
	 * names. Services listed in inProperies are left out. Services ending in "_Stop" or
	 * "_Request_Results" get no entry of their own; they appear only in the stop and result
	 * columns of a matching "_Start" entry.
	 */
	private Vector getRoutinesResultVector(MCDDbDataPrimitives inRoutines, Vector inProperies,
			MCDLogicalLink inLogLink) throws MCDException {
		Vector result = new Vector();
		String routineName = "";
		String res = "0";
		String type = "Selftest";
		String stopRoutine = "-";
		String resRoutine = "-";
		int size = (int) inRoutines.getCount();
		for (int i = 0; i < size; ++i) {
			MCDDbDataPrimitive routine = inRoutines.getItemByIndex(i);
			routineName = routine.getShortName();
			if (!(isServiceInPropVector(routineName, inProperies))) {
				if ((!(routineName.endsWith("_Stop")))
						&& (!(routineName.endsWith("_Request_Results")))) {
					if (routineName.endsWith("_Start")) {
						// The name without its final "_Start". For example, "Fan_Start" gives "Fan",
						// which pairs with "Fan_Stop" and "Fan_Request_Results" when they exist in
						// the class, or "-" otherwise.
						String subJobName = routineName.substring(0,
								routineName.lastIndexOf("_Start"));

						stopRoutine = subJobName + "_Stop";
						if (!(isRoutineInDbRoutines(stopRoutine, inRoutines))) {
							stopRoutine = "-";
						}

						resRoutine = subJobName + "_Request_Results";
						if (!(isRoutineInDbRoutines(resRoutine, inRoutines))) {
							resRoutine = "-";
						}
					} else {
						// A service not ending in "_Start", such as "Calibrate", gives start
						// "Calibrate" with stop "-" and result "-".
						stopRoutine = "-";
						resRoutine = "-";
					}
					String[] info = new String[5];
					info[0] = res;
					info[1] = type;
					info[2] = routineName;
					info[3] = stopRoutine;
					info[4] = resRoutine;
					result.addElement(info);
				}
			}

		}

		// Second pass: every job of the location whose functional class names include
		// VW_BasicSetting is added with empty stop and result names rather than "-", and is not
		// checked against the property list. A job that lists that class name twice is added
		// twice.
		MCDDbJobs dbJobs = inLogLink.getDbObject().getDbLocation().getDbJobs();
		for (int jobCount = 0; jobCount < dbJobs.getCount(); ++jobCount) {
			MCDDbJob dbJob = dbJobs.getItemByIndex(jobCount);
			String jobName = dbJob.getShortName();

			String[] fcNames = dbJob.getDbFunctionalClasses().getNames();
			for (int classCount = 0; classCount < fcNames.length; ++classCount) {
				if (fcNames[classCount].equals(VW_BASIC_SETTING)) {
					info("Job: " + jobName);
					String[] info = new String[5];
					info[0] = res;
					info[1] = type;
					info[2] = jobName;
					info[3] = "";
					info[4] = "";
					result.addElement(info);
				}
			}
		}

		return result;
	}
}
