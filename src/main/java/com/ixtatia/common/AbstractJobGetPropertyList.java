package com.ixtatia.common;

import asam.d.MCDDbDataPrimitive;
import asam.d.MCDDbDataPrimitives;
import asam.d.MCDDbParameter;
import asam.d.MCDDbParameters;
import asam.d.MCDDbRequestParameter;
import asam.d.MCDDbRequestParameters;
import asam.d.MCDDbResponse;
import asam.d.MCDDbResponseParameter;
import asam.d.MCDDbResponseParameters;
import asam.d.MCDException;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDParameterizationException;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponseParameter;
import asam.d.MCDValue;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Each property is a Vector of strings. Index 0 is the read service name, 1 the write service
 * name, 2 the security level as decimal text or empty. From index 3 come read/write parameter-name
 * pairs. Example: [RdA, WrA, 3, x, y] has one pair, x/y. Pairs must be complete, because index i+1
 * is read for every pair start i.
 */
public abstract class AbstractJobGetPropertyList extends AbstractEcuJobTemplate {

	/**
	 * @see AbstractEcuJobTemplate#executeJobTask(MCDRequestParameters, MCDJobApi, MCDLogicalLink)
	 */
	@Override
	public final void executeJobTask(MCDRequestParameters requestParameters, MCDJobApi jobApi,
			MCDLogicalLink logicalLink) throws MCDException, Exception {
		// stop processing in case there is no parametrization
		Vector properties = getProperties();
		// An empty list returns with no error and no response entries.
		if (properties.size() == 0) {
			info("No parametrization services available!");
			return;
		}

		// An exception reaching the outer catches, including one from createResponse, sets error
		// 0x4F000000 and stops the loop. Properties not yet processed are not reported.
		try {
			// access stored data service functional class
			MCDDbDataPrimitives stdPrimitives = logicalLink.getDbObject().getDbLocation().getDbFunctionalClasses()
					.getItemByName("VW_Stored_Data").getDbDataPrimitives();

			// loop through properties
			for (int i = 0; i < properties.size(); i++) {
				// reset
				boolean readParameterFull = false;
				boolean writeParameterFull = false;
				boolean writeServiceFound = false;

				// get parameter for current property
				Vector property = (Vector) properties.get(i);

				// extract required information
				String readServiceName = (String) property.get(0);
				String writeServiceName = (String) property.get(1);
				// Only the first pair decides whether parameters are required: index 3 for read,
				// index 4 for write.
				boolean readParameterRequired = (((String) property.get(3)).length() != 0);
				boolean writeParameterRequired = (((String) property.get(4)).length() != 0);

				try {
					// Each service has its own try, so a failure with the read service still lets
					// the write service be checked.
					try {
						// 22 service
						if (!"".equals(readServiceName)) {
							// find response parameter of read service
							MCDDbResponseParameters readService = findReadService(stdPrimitives, readServiceName);
							// null means there is no service of that name, or it has no response
							// of type 0x6F01.
							if (readService != null) {
								// find read parameter
								readParameterFull = findReadParameter(readService, property, 0);
								// Missing read parameters only produce a warning; they do not drop
								// the property.
								if (!readParameterFull && readParameterRequired) {
									warn("Could not find all necessary read parameters for service " + readServiceName);
								}
							}
						}
					} catch (MCDParameterizationException e) {
						// do nothing, read service does not exist
					} catch (Exception e) {
						error("Internal exception occurred with read service '" + readServiceName + "'");
						e.printStackTrace();
					}
					try {
						// 2E service
						if (!"".equals(writeServiceName)) {
							// find request parameter of write service
							MCDDbRequestParameters writeService = findWriteService(stdPrimitives, writeServiceName);
							if (writeService != null) {
								// write service exists
								writeServiceFound = true;
								// find write parameter
								writeParameterFull = findWriteParameter(writeService, property, 1);
								if (!writeParameterFull && writeParameterRequired) {
									warn("Could not find all necessary write parameters for service " + writeServiceName);
								}
							}
						}
					} catch (MCDParameterizationException e) {
						// do nothing, write service does not exist
					} catch (Exception e) {
						error("Internal exception occurred with write service '" + writeServiceName + "'");
						e.printStackTrace();
					}
					// skip the property unless the write service was found and
					// either a parameter was found or no parameter is required
					if (!writeServiceFound || (!readParameterFull && !writeParameterFull
							&& (readParameterRequired || writeParameterRequired))) {
						// A property with only a read service is never reported, because
						// writeServiceFound must be true.
						continue;
					}
				} catch (Exception e) {
					error("Internal exception occurred." + e.toString());
					e.printStackTrace();
					continue;
				}
				// add property to job result
				createResponse(property, writeParameterFull, readParameterFull, jobApi);
			}
		} catch (MCDException e) {
			// report problem
			String message = getMCDError("Error accessing output parameter: ", e);
			// set job result error
			jobResult.setError(jobApi.createError(JOB_ERRORCODE, "", VENDORCODE_OUTPUTPARAMETERS, message, 2051));
			return;
		} catch (Exception e) {
			// report problem
			String message = "Error accessing output parameter: " + e.toString();
			// set job result error
			jobResult.setError(jobApi.createError(JOB_ERRORCODE, "", VENDORCODE_OUTPUTPARAMETERS, message, 2051));
			return;
		}
	}

	/**
	 * Adds the given property with its read/write parameters to the job result.
	 * 
	 * @param property
	 * @param validSID2E
	 * @param validSID22
	 * @param jobApi
	 * @throws MCDException
	 */
	private void createResponse(Vector property, boolean validSID2E, boolean validSID22, MCDJobApi jobApi) throws MCDException {
		// get required information from vector
		String readServiceName = (String) property.get(0);
		String writeServiceName = (String) property.get(1);
		// replace empty strings with a hyphen ('-')
		readServiceName = (readServiceName.length() != 0) ? readServiceName : "-";
		writeServiceName = (writeServiceName.length() != 0) ? writeServiceName : "-";
		// initialize new property parameter and set parameter values properly
		MCDResponseParameter propertyEntry = responseParameters.getItemByName("propertyList").getParameters().addElement();
		MCDValue readServiceNameValue = jobApi.createValue(14);
		readServiceNameValue.setValueAsString(readServiceName);
		MCDValue writeServiceNameValue = jobApi.createValue(14);
		writeServiceNameValue.setValueAsString(writeServiceName);
		MCDValue secLevel = jobApi.createValue(11);
		// Parsed as a decimal long into a uint32 value; empty text gives 0. Non-numeric text
		// throws NumberFormatException, which reaches the outer catch of executeJobTask and ends
		// the loop.
		if (((String) property.get(2)).length() != 0) {
			secLevel.setUint32(Long.parseLong((String) property.get(2)));
		} else {
			secLevel.setUint32(0);
		}
		// A failure here is only logged; the element already added to propertyList stays.
		try {
			propertyEntry.getParameters().setParameterWithName("mcdNameRead", readServiceNameValue);
			propertyEntry.getParameters().setParameterWithName("mcdNameWrite", writeServiceNameValue);
			propertyEntry.getParameters().setParameterWithName("securityLevel", secLevel);
		} catch (MCDException e) {
			error(getMCDError("Error setting output parameter", e));
		}
		// debug info
		info("mcdNameRead = " + readServiceNameValue.getValueAsString());
		info("mcdNameWrite = " + writeServiceNameValue.getValueAsString());
		// add read/write parameters if parameters of at least one of the services were found
		if (validSID2E || validSID22) {
			// start of read/write parameter is at index 3
			int i = 3;
			// loop the vector and stop if index is out of bound
			while (i < property.size()) {
				// extract required information
				String readParameter = (String) property.get(i);
				String writeParameter = (String) property.get(i + 1);
				// for readable output a non-existing parameter should be labeled with a hyphen
				readParameter = (readParameter.length() != 0) ? readParameter : "-";
				writeParameter = (writeParameter.length() != 0) ? writeParameter : "-";
				// get the parameter output parameter
				MCDResponseParameter propertyParameter = propertyEntry.getParameters().getItemByName("propertyParameterList").getParameters().addElement();
				MCDValue readParameterValue = jobApi.createValue(14);
				readParameterValue.setValueAsString(readParameter);
				MCDValue writeParameterValue = jobApi.createValue(14);
				writeParameterValue.setValueAsString(writeParameter);
				try {
					propertyParameter.getParameters().setParameterWithName("propertyNameRead", readParameterValue);
					propertyParameter.getParameters().setParameterWithName("propertyNameWrite", writeParameterValue);
				} catch (MCDException e) {
					error(getMCDError("Error setting output parameter", e));
					// At the first failing pair, both names are set to "-" and no further pairs
					// are added. A second failure here propagates.
					readParameterValue.setValueAsString("-");
					writeParameterValue.setValueAsString("-");
					propertyParameter.getParameters().setParameterWithName("propertyNameRead", readParameterValue);
					propertyParameter.getParameters().setParameterWithName("propertyNameWrite", writeParameterValue);
					// avoid the addition of more parameters
					break;
				}
				// debug info
				info("\tpropertyNameRead = " + readParameterValue.getValueAsString());
				info("\tpropertyNameWrite = " + writeParameterValue.getValueAsString());
				// Steps over one read/write pair.
				i = i + 2;
			}
		}
	}

	/**
	 * @return Vector of properties, each a Vector of strings
	 */
	protected abstract Vector getProperties();

	/**
	 * Finds the response parameters of the given read service.
	 * 
	 * @param stdPrimitives
	 * @param readServiceName
	 * @return response parameters or null if not found
	 * @throws MCDException
	 */
	private MCDDbResponseParameters findReadService(MCDDbDataPrimitives stdPrimitives, String readServiceName)
			throws MCDException {
		MCDDbDataPrimitive readService = null;
		MCDDbResponseParameters readServiceParameters = null;
		// find read service
		for (int source = 0; source < stdPrimitives.getCount(); source++) {
			// getItemByName is called only after the scan finds the name, so an absent service
			// yields null rather than an exception.
			if (readServiceName.equals(stdPrimitives.getItemByIndex(source).getShortName())) {
				readService = stdPrimitives.getItemByName(readServiceName);
				// jump out of loop
				break;
			}
		}
		// verify read service
		if (readService != null) {
			// extract response parameters
			for (int i = 0; i < readService.getDbResponses().getCount(); i++) {
				MCDDbResponse response = readService.getDbResponses().getItemByIndex(i);
				// Only the first response with type 0x6F01 is used.
				if (response.getResponseType() == 0x6F01) {
					readServiceParameters = response.getDbResponseParameters();
					// jump out of loop
					break;
				}
			}
		}
		// done
		return readServiceParameters;
	}

	/**
	 * Finds the request parameters of the given write service.
	 * 
	 * @param stdPrimitives
	 * @param writeServiceName
	 * @return request parameters or null if the service does not exist
	 * @throws MCDException
	 */
	private MCDDbRequestParameters findWriteService(MCDDbDataPrimitives stdPrimitives, String writeServiceName)
			throws MCDException {
		MCDDbDataPrimitive service = null;
		MCDDbRequestParameters serviceParameters = null;
		try {
			// Any lookup failure is treated as the service not existing.
			service = stdPrimitives.getItemByName(writeServiceName);
		} catch (MCDException e) {
			// return right away
			return null;
		}
		serviceParameters = service.getDbRequest().getDbRequestParameters();

		return serviceParameters;
	}

	/**
	 * Checks whether one of the property parameters is found in the read service.
	 * 
	 * @param readServiceParameters
	 * @param property
	 * @param parameterIndexOffset
	 * @return true if a parameter was found
	 * @throws MCDException
	 */
	private boolean findReadParameter(MCDDbResponseParameters readServiceParameters,
			Vector property, int parameterIndexOffset) throws MCDException {
		// Returns true as soon as any one name of the property matches; it does not check that all
		// names are present. Offset 0 reads the read name at j, and offset 1 reads the write name
		// at j+1.
		boolean valid = false;
		// extract parameters from read service
		for (int i = 0; i < readServiceParameters.getCount(); i++) {
			// one of the parameters...
			MCDDbResponseParameter serviceParameter = readServiceParameters.getItemByIndex(i);
			// and the parameters it encapsulates
			MCDDbParameters parameters = serviceParameter.getDbParameters();
			// start of read/write parameter is at index 3
			int j = 3;
			// loop the vector and stop if index is out of bound
			while (j < property.size()) {
				// extract read parameter
				String searchString = (String) property.get(j + parameterIndexOffset);
				// might contain a parameter that does not have child elements
				if (parameters.getCount() == 0) {
					if (find(serviceParameter, searchString)) {
						valid = true;
						// This break leaves only the pair loop. The remaining service parameters
						// are still scanned, but valid stays true.
						break;
					}
				} else {
					// search for parameter underneath the DB parameter list
					for (int k = 0; k < parameters.getCount(); k++) {
						if (find(parameters.getItemByIndex(k), searchString)) {
							valid = true;
							// This break leaves only the k loop; the remaining pairs are still
							// searched.
							break;
						}
					}
				}
				j = j + 2;
			}
		}
		return valid;
	}

	/**
	 * Checks whether one of the property parameters is found in the write service.
	 * 
	 * @param writeServiceParameters
	 * @param property
	 * @param parameterIndexOffset
	 * @return true if a parameter was found
	 * @throws MCDException
	 */
	private boolean findWriteParameter(MCDDbRequestParameters writeServiceParameters,
			Vector property, int parameterIndexOffset) throws MCDException {
		boolean valid = false;
		// extract parameters from write service
		for (int i = 0; i < writeServiceParameters.getCount(); i++) {
			// one of the parameters...
			MCDDbRequestParameter serviceParameter = writeServiceParameters.getItemByIndex(i);
			// do not lookup 'SERVICE-ID' or 'LOCAL-ID' or other 'id'
			String semantic = serviceParameter.getSemantic();
			// Parameters with these semantics are never matched against property names.
			if (semantic.equals("SERVICE-ID") || semantic.equals("LOCAL-ID") || semantic.equals("ID")) {
				continue;
			}
			// and the parameters it encapsulates
			MCDDbParameters parameters = serviceParameter.getDbParameters();
			// start of parameter name is at index 3
			int j = 3;
			// loop the vector and stop if index is out of bound
			while (j < property.size()) {
				// extract write parameter
				String searchString = (String) property.get(j + parameterIndexOffset);
				// might contain a parameter that does not have child elements
				if (parameters.getCount() == 0) {
					if (find(serviceParameter, searchString)) {
						valid = true;
						break;
					}
				} else {
					// search for parameter underneath the DB parameter list
					for (int k = 0; k < parameters.getCount(); k++) {
						if (find(parameters.getItemByIndex(k), searchString)) {
							valid = true;
							break;
						}
					}
				}
				j = j + 2;
			}
		}
		return valid;
	}

	/**
	 * @param nameString
	 * @param delim
	 * @return number of '.' separators between the tokens of nameString
	 */
	private int occurs(final String nameString, final String delim) {
		// Counts separators from tokens. "A.B.C" gives 2, "A..B" gives 1 because empty tokens are
		// dropped, and "" gives 0.
		StringTokenizer strTok = new StringTokenizer(nameString, ".");
		if (strTok.countTokens() > 0) {
			return strTok.countTokens() - 1;
		} else {
			return 0;
		}
	}

	/**
	 * Searches the parameter tree for the dot-separated search string.
	 * 
	 * @param param
	 * @param searchString
	 * @return true if the parameter was found
	 */
	private boolean find(MCDDbParameter param, String searchString) {
		boolean found = false;
		try {
			// For a dotted name on a parameter without children, the first segment is dropped and
			// the same parameter is tried again. For example, "Grp.Val" on a leaf named Val
			// matches.
			if (occurs(searchString, ".") > 0) {
				// might be a parameter that does not have child elements 
				if (param.getDbParameters().getCount() == 0) {
					searchString = searchString.substring(searchString.indexOf(".") + 1);
					found = find(param, searchString);
					// save time and break out of loop
					if (found) {
						return true;
					}
				} 
				for (int i = 0; i < param.getDbParameters().getCount(); i++) {
					// each child is searched with the first segment removed once
					found = find(param.getDbParameters().getItemByIndex(i), searchString.substring(searchString.indexOf(".") + 1));
					// save time and break out of loop
					if (found) {
						return true;
					}
				}
			} else {
				// The last segment is compared case-insensitively with the short name.
				if (param.getShortName().equalsIgnoreCase(searchString)) {
					return true;
				}
			}
		} catch (Exception e) {
			// should not happen
			error("Exception in find " + e.toString());
			// Any exception is logged and the method returns the current found flag.
			e.printStackTrace();
		}
		// value not found
		return found;
	}
}
