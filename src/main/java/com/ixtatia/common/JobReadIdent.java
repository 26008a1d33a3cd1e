package com.ixtatia.common;

import asam.d.MCDDbDataPrimitives;
import asam.d.MCDDbDiagComPrimitive;
import asam.d.MCDDbRequestParameters;
import asam.d.MCDException;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponseParameter;
import asam.d.MCDResponseParameters;
import asam.d.MCDResult;
import asam.d.MCDResults;
import asam.d.MCDSingleEcuJob;
import asam.d.MCDValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Purpose: An ECUJob that executes all available identification services of the functional class
 * "VW_Identification" and copies their responses into the branches of the "Ident" multiplexer,
 * one branch per mux case ("Case" + mode identifier + record identifier in hex).
 * Services whose mux case is not part of the outparam are skipped with a warning.
 * Every handled case except the last one is sent as intermediate result; the last one is the final result.
 * <h1>ECUJob-Usage</h1>
 * <h2>
 * <em>OutParams</em></h2>
 * Ident<br>
 * <h2>
 * <em>InParams</em></h2>
 * - none -<br>
 */
public class JobReadIdent extends AbstractEcuJobTemplate {

	private MCDResults intermediateResultArray;
	private MCDResponseParameters identBranches = null;
	private MCDSingleEcuJob internalApiJobObject;
	private MCDLogicalLink internalLink = null;
	private MCDJobApi fJobHandler = null;

	/**
	 * @see com.ixtatia.common.AbstractEcuJobTemplate#executeJobTask(asam.d.MCDRequestParameters,
	 *      asam.d.MCDJobApi, asam.d.MCDLogicalLink)
	 */
	@Override
	public final void executeJobTask(MCDRequestParameters requestParameters,
			MCDJobApi jobHandler, MCDLogicalLink link) throws Exception,
			MCDException {
		internalApiJobObject = apiJobObject;
		this.internalLink = link;
		this.fJobHandler = jobHandler;

		long index = 0;
		MCDDbDataPrimitives dataPrimitivesList;
		MCDDbDiagComPrimitive primitive;
		dataPrimitivesList = link.getDbObject().getDbLocation()
				.getDbFunctionalClasses().getItemByName("VW_Identification")
				.getDbDataPrimitives();

		// Contains service names discovered per muxCaseID. Key is muxCaseID
		HashMap services = new HashMap();

		// identify all available Ident services
		// and add them to services
		for (index = 0; index < dataPrimitivesList.getCount(); index++) {
			primitive = dataPrimitivesList.getItemByIndex(index);
			try {
				// The primitive is created as a probe and removed at once. If this call, or reading
				// the first two request parameter defaults, throws an MCDException, the service is
				// skipped without a warning.
				link.removeDiagComPrimitive(link.createDiagComPrimitiveByDbObject(primitive));
				String muxStr = "Case";
				MCDDbRequestParameters requestParams = primitive.getDbRequest()
						.getDbRequestParameters();
				MCDValue value1 = requestParams.getItemByIndex(0)
						.getDefaultValue();
				MCDValue value2 = requestParams.getItemByIndex(1)
						.getDefaultValue();
				long dataModeIdentifier = value1.getUint32(); // Mode Identifier
				long dataRecordIdentifier = value2.getUint32(); // Record Identifier
				
				// services with these mode identifiers are skipped
				if (dataModeIdentifier != 0x2E && dataModeIdentifier != 0x3B)
				{
					// Hex digits are lowercase and unpadded, so mode 0x1A with record 0x9C gives
					// "Case1a9c". The Ident branch names must match this exactly, because the
					// lookup in isMuxBranchAvailable is case-sensitive.
					String muxCaseID = muxStr + Long.toHexString(dataModeIdentifier).toLowerCase() 
							+ Long.toHexString(dataRecordIdentifier).toLowerCase();
					
					if(isMuxBranchAvailable(muxCaseID)) {
						// If two services produce the same case ID, the later one replaces the
						// earlier. HashMap iteration order is unspecified, so which case ends up
						// as the final result does not follow the database order.
						services.put(muxCaseID, primitive.getShortName());
					}
					else {
						warn("Missing case '"+muxCaseID+"' in outparam for ident service "+primitive.getShortName());
					}
				}
			} catch (MCDException mcde) {
				continue;
			}
		}
		
		Iterator muxIter = services.keySet().iterator();
		String muxCaseID,serviceShortName;
		while(muxIter.hasNext()){
			muxCaseID = (String)muxIter.next();
			serviceShortName = (String)services.get(muxCaseID);
			// A fresh result is built for every case, so each intermediate result carries only its
			// own branch. The last case stays in jobResult as the final result. When no service is
			// found, this is never called and jobResult is left as it was on entry.
			resetResult();
			info("\nnow handling "+muxCaseID);
			// runCase returns false on a negative response. That case then sends no intermediate
			// result, although it still counts as final if it comes last.
			if(runCase(serviceShortName, muxCaseID) && muxIter.hasNext()) addIntermediateResult(); //don't send last result since it is the final
		}
	}

	/**
	 * Checks whether the "Ident" response parameter has a branch for the given mux case.
	 * 
	 * @param muxStatusIdent
	 * @return
	 * @throws MCDException
	 */
	private boolean isMuxBranchAvailable(String muxStatusIdent)
			throws MCDException {
		// Exact, case-sensitive match against the branch names.
		List list = Arrays.asList(response.getDbObject()
				.getDbResponseParameters().getItemByName("Ident")
				.getDbParameters().getNames());
		return list.contains(muxStatusIdent);
	}

	private boolean runCase(String serviceShortName, String muxCaseID)throws MCDException, Exception {
		MCDResult result = null;
		try {
			result = executeSync(serviceShortName, internalLink);
			// The error is recorded on the job result, but the case still counts as handled, so an
			// intermediate result is sent.
			if (hasRelevantError(result)){
				jobResult.setError(result.getError());
				return true; // are all identifications here missing, failednact should be send?
			}
			if (!isValidResult(result)) {
				warn("Negative Response from ECU! Will not sent intermediate result.");
				return false;
			}
			copyParams(result, muxCaseID);
		} catch (MCDException e) {
			error(getMCDError("Error executing service " + serviceShortName, e));
			jobResult.setError(fJobHandler.createError(JOB_ERRORCODE, "", VENDORCODE_SERVICE,
					getMCDError("Error executing service " + serviceShortName, e), 2051));
			return true; // false? try next service
		}
		return true;
	}

	/**
	 * @param result
	 * @param muxCaseID
	 * @throws MCDException
	 * @throws Exception
	 */
	private void copyParams(MCDResult result, String muxCaseID)throws MCDException, Exception {
		MCDResponseParameter parameter = null;
		MCDResponseParameter mcdParameter;
		// identBranches is set by resetResult, which must run before this method.
		MCDResponseParameters muxParameter = identBranches.addMuxBranch(
				muxCaseID).getParameters();

		// For these ECUs and case 1a9c, the branch is prefilled with defaults. Any parameter the
		// response does not supply keeps its default, while copied values overwrite them.
		if ((getEcuShortName(internalLink).equalsIgnoreCase("HU25_VAN") 
				|| getEcuShortName(internalLink).equalsIgnoreCase("HU25") )
				 && muxCaseID.equalsIgnoreCase("CASE1A9C") )
		{
			info("\tSet Default response Parameter");
			info("\tSG Name: " + getEcuShortName(internalLink)
					+ "CaseID: " + muxCaseID);
			setDefaultResponseParameter(muxParameter);
		}
		
		// Only the first response of the result is read.
		MCDResponseParameters identParameter = result.getResponses()
				.getItemByIndex(0).getResponseParameters();

		for (int i = 0; i < identParameter.getCount(); i++) {
			try {
				parameter = identParameter.getItemByIndex(i);
				// structured parameter: copy its children
				if (parameter.getType() == 17) {
					for (int j = 0; j < parameter.getParameters().getCount(); j++) {
						mcdParameter = parameter.getParameters().getItemByIndex(
								j);
						setResponseParam(muxParameter, mcdParameter);
					}
				} else {
					setResponseParam(muxParameter, parameter);
				}
			} catch (MCDException ex) {
				String param="";
				try{
					// The short name lookup is guarded so that building the error message cannot
					// throw a second exception.
					if(parameter!=null) param = parameter.getShortName();
				} catch(MCDException e) {}
				error(getMCDError("\tError copying parameter: "+param+" - ", ex));
			}
		}
	}

	private boolean setResponseParam(
			MCDResponseParameters muxParameter, MCDResponseParameter parameter)
			throws MCDException {
		String name = parameter.getShortName();
		MCDValue value;
		try {
			value = parameter.getValue();
		} catch (MCDException me) {
			error("\tException occurs at reading value of " + name
					+ " with message: " + getMCDError("", me));
			return false;
		}
		// Constant parameters are copied only when the branch, including one level of structure
		// children, has a parameter with that name. Non-constant parameters are always attempted.
		if (!parameter.getDbObject().isConstant()
				|| isResponseParam(muxParameter, name)) {
			// This rename happens after the constant check, so that check uses the original name.
			if (name.equalsIgnoreCase("ECU_Serial_Number")) {
				name = "Serial_Number";
			}
			if (new ArrayList(Arrays.asList(muxParameter.getNames()))
					.contains(name)) {
				muxParameter.setParameterWithName(name, value);
				info("\tCopying param '" + name + "' with value = "
						+ value.getValueAsString());
				return true;
			}
			// If no top-level name matches, the children of each branch item are searched, one
			// level deep.
			for (int j = 0; j < muxParameter.getCount(); j++) {
				MCDResponseParameters sParam = muxParameter.getItemByIndex(j)
						.getParameters();
				if (new ArrayList(Arrays.asList(sParam.getNames()))
						.contains(name)) {
					sParam.setParameterWithName(name, value);

					info("\tCopying param '" + name + "' with value = "
							+ value.getValueAsString());
					return true;
				}
			}
			info("\tNot matched parameter: " + name);
			return false;
		}
		// A skipped constant counts as success. The callers ignore the return value.
		info("\tIgnoring constant parameter: " + name);
		return true;
	}

	/**
	 * Check if a parameter is response parameter
	 * 
	 * @param muxParameter
	 * @param name
	 * @return
	 * @throws MCDException
	 */
	private boolean isResponseParam(MCDResponseParameters muxParameter,
			String name) throws MCDException {
		List namelist = new ArrayList();
		for (int i = 0; i < muxParameter.getCount(); i++) {
			MCDResponseParameter param = muxParameter.getItemByIndex(i);
			if (param.getType() == 17) {
				namelist.addAll(Arrays.asList(param.getParameters().getNames()));
			} else {
				namelist.add(param.getShortName());
			}
		}
		if (namelist.contains(name))
			return true;
		return false;
	}

	/**
	 * Add intermediate result.
	 * 
	 * @throws MCDException
	 */
	private void addIntermediateResult() throws MCDException {
		try {
			info("\nsending intermediate result");
			logResponse(response);
			// This replaces the collection built in resetResult. The collection that is sent holds
			// only the current jobResult.
			intermediateResultArray = apiJobObject.createResultCollection();
			intermediateResultArray.addWithContent(jobResult);

			fJobHandler.sendIntermediateResults(intermediateResultArray);
		} catch (MCDException e) {
			error(resolveError(e.getError()));
		}
	}

	/**
	 * Reset fields and result
	 * 
	 * @throws Exception
	 * @throws MCDException
	 */
	private void resetResult() throws Exception, MCDException {
		intermediateResultArray = internalApiJobObject.createResultCollection();
		MCDResult result = internalApiJobObject.createResult(1794, 0, "", 0,
				"", 2049);
		jobResult = intermediateResultArray.addWithContent(result);

		responses = jobResult.getResponses();
		response = responses.add(internalLink.getDbObject().getDbLocation(),
				true);
		responseParameters = response.getResponseParameters();
		identBranches = responseParameters.getItemByName("Ident")
				.getParameters();
	}
	
    /**
     * Unknown types are logged and left unset. An MCDException stops filling the remaining
     * parameters at this level.
     */
    private MCDResponseParameters setDefaultResponseParameter(
    		MCDResponseParameters resParam) {
        try {
            for (int i = 0; i < resParam.getCount(); i++) {
                MCDResponseParameter parameter = resParam.getItemByIndex(i);
                MCDValue defaultValue = null;
                info(parameter.getShortName() 
                		+ " Type: " + parameter.getType());
                switch (parameter.getType()) {
                case 1:
                    defaultValue = fJobHandler.createValue(1);
                    defaultValue.setValueAsString("-");
                    break;
                case 11:
                    defaultValue = fJobHandler.createValue(11);
                    defaultValue.setUint32(0);
                    break;
                case 14:
                    defaultValue = fJobHandler.createValue(14);
                    defaultValue.setValueAsString("-");
                    break;
                // Type 18 is filled with a value created as type 14.
                case 18:
                    defaultValue = fJobHandler.createValue(14);
                    defaultValue.setValueAsString("Production");
                    break;
                case 17:
                    // structured parameter: fill its children
                    MCDResponseParameters sResponseParams = parameter.getParameters();
                    setDefaultResponseParameter(sResponseParams);
                    break;
                default:
                    error("DataType cant resolve: " + parameter.getType());
                    break;
                }
                
                if (defaultValue != null) {
                	parameter.setValue(defaultValue);
                }
                
                else {
                	info("defaultValue = null");
                }
            }
        }
        catch (MCDException mcde) {
            error("Error while set default response parameter (MuxIdent): " 
            		+ resolveError(mcde.getError()));
        }
        return resParam;
    }
}
