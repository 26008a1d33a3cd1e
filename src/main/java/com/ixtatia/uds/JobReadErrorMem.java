package com.ixtatia.uds;

import asam.d.MCDDbDiagTroubleCode;
import asam.d.MCDDbDiagTroubleCodes;
import asam.d.MCDException;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponseParameter;
import asam.d.MCDResponseParameters;
import asam.d.MCDResult;
import asam.d.MCDValue;

import com.ixtatia.common.AbstractEcuJobTemplate;
import com.ixtatia.common.LibraryFactory;
import com.ixtatia.common.Utils;

/**
 * ECU job to read the error memory<br/>
 * <br/>
 * Title: Generic MCD ECU JAVA job<br/>
 * <br/>
 * <br/>
 * Following MCDRequestParameters can be used to build up the MCD job dialog: nothing.<br/>
 * <br/>
 * Each error memory entry of the job result is filled with the parameters: <br/>
 *   - dtcNumber<br/>
 *   - dtc<br/>
 *   - text<br/>
 *   - level<br/>
 *   - status byte<br/>
 *
 */
public class JobReadErrorMem extends AbstractEcuJobTemplate {
	/**
	 * Filled by readDtcsFromDb and looked up in copy, so it must be loaded before any entry is
	 * copied.
	 */
	private MCDDbDiagTroubleCodes dtcs=null;
	MCDJobApi mcdJobHandler = null;
	MCDLogicalLink mcdLink = null;

	/**
	 * Functional job body.<br/>
	 * @param requestParameters Request Parameters MCD/D implementation as specified for this job and filled out by the caller
	 * @param jobApi MCD/D JobAPI to address the MCD/D framework
	 * @param link MCD/D logical link instance for this job - common for all jobs executed by 1 client
	 * @throws Exception -
	 */
	public final void executeJobTask( MCDRequestParameters requestParameters, MCDJobApi jobApi, MCDLogicalLink link)
	throws Exception {
		// These are kept in fields because copy creates values through mcdJobHandler.
		mcdJobHandler = jobApi;
		mcdLink= link;

		// Stop here if no DTC list is loaded; readDtcsFromDb has already set the error.
		if (!readDtcsFromDb(mcdJobHandler, link)) {
			return;
		}

		MCDResult result = executeErrorMemReadServiceUDS();

		// A null result ends the job without this method setting any error.
		if (result==null) return ;

		if (hasRelevantError(result)) {
			jobResult.setError(result.getError());
			return;
		}
		if(isValidResult(result)) {
			// The entries come from the fourth parameter (index 3) of the first response. Each
			// item in it is one error memory entry.
			MCDResponseParameters parms = result.getResponses().getItemByIndex(0).getResponseParameters().getItemByIndex(3).getParameters();
			info("\nNumber of errors: "+parms.getCount());
			for (int i = 0; i < parms.getCount(); i++) {					
				// One result element is added per entry, and copy then fills it.
				MCDResponseParameter generatedParam = responseParameters.getItemByIndex(0).getParameters().addElement();
				copy(parms.getItemByIndex(i).getParameters(),generatedParam);
			}
		}else{
			// On a negative response, the response bytes become the error code, reported with the
			// service short name.
			int errorCode = convertBytefieldToInt(result.getResponses().getItemByIndex(0).getResponseMessage().getBytefield());
			String errorMessage="Negative Response: "+result.getServiceShortName();
			jobResult.setError(mcdJobHandler.createError(JOB_ERRORCODE, "", errorCode, errorMessage, 2051));				
		}		
	}

	/**
	 * Copies the DTC data and the status byte of one error memory entry into the generated parameter.
	 * @param parms parameters of the error memory entry read from the ECU
	 * @param generatedParam job result parameter to fill
	 * @throws Exception
	 * @throws MCDException
	 */
	private void copy(MCDResponseParameters parms, MCDResponseParameter generatedParam) throws Exception, MCDException {
		
		// An entry can hold both a structure for the DTC data and a status byte, so both type
		// checks are made for each parameter.
		for (int k = 0; k < parms.getCount(); k++) {
			MCDResponseParameter curParam=parms.getItemByIndex(k);

			if (curParam.getType()==20){ // structure
				MCDValue dtcNumberValue =null;
				MCDValue displayDTCValue = null;
				MCDValue textValue=null;
				MCDValue levelValue=null;

				dtcNumberValue=mcdJobHandler.createValue(11);
				displayDTCValue = mcdJobHandler.createValue(14);
				textValue = mcdJobHandler.createValue(14);
				levelValue= mcdJobHandler.createValue(11);				

				MCDResponseParameter dtcNumber=generatedParam.getParameters().getItemByName("dtcNumber");
				MCDResponseParameter displayDTC=generatedParam.getParameters().getItemByName("dtc");
				MCDResponseParameter text =generatedParam.getParameters().getItemByName("text");
				MCDResponseParameter level =generatedParam.getParameters().getItemByName("level");


				MCDDbDiagTroubleCode dbDTC=null;
				try {
					// How the DTC short name is found depends on the library: either the
					// parameter's DB DTC or the short name of its first child.
					if(LibraryFactory.instance(curParam).isNewWorld()) {
						dbDTC=dtcs.getItemByName(curParam.getDbDTC().getShortName());

					} else {
						dbDTC=dtcs.getItemByName(curParam.getParameters().getItemByIndex(0).getShortName());						
					}
					logDtc(dbDTC);
					dtcNumberValue.setUint32(dbDTC.getTroubleCode());
					displayDTCValue.setValueAsString(dbDTC.getDisplayTroubleCode());
					textValue.setValueAsString(dbDTC.getDTCText());
					levelValue.setUint32(dbDTC.getLevel());
				} catch (MCDException e) {
					// When the lookup fails, the raw value is used as the number, with fixed "Text
					// not found" texts and level 255.
					try {
						dtcNumberValue.setUint32(curParam.getValue().getUint32());
					} catch (MCDException e1) {
						error("Exception occurs at reading value of "+curParam.getShortName()+" with message: "+getMCDError("",e1));
						warn("DTCNumber is set to 0xFFFF");
						dtcNumberValue.setUint32(0xFFFF);
					}
					displayDTCValue.setValueAsString("Text not found");
					textValue.setValueAsString("Text not found");
					levelValue.setUint32(255);
				}
				// These are set on both the normal and the fallback path, so every entry gets all
				// four fields.
				dtcNumber.setValue(dtcNumberValue);
				displayDTC.setValue(displayDTCValue);
				text.setValue(textValue);
				level.setValue(levelValue);

			}

			if (curParam.getType() == 17) { // Type 17th indicates the status byte 
				// Check short name of parameter if it is status byte or not
				if (curParam.getShortName().toLowerCase().indexOf("statusofdtc") != -1) {
					Utils.copyStatusByte(curParam, generatedParam);
				}
			}

		}		
	}		

	/**
	 * Reads the DTCs of the ECU from the database.<br/>
	 * @param mcdJobHandler the job api from MCD
	 * @param mcdLink the logical link
	 * @return true if operation was successful, else false
	 */
	private boolean readDtcsFromDb(MCDJobApi mcdJobHandler, MCDLogicalLink mcdLink) throws MCDException {
		try {
			dtcs = mcdLink.getDbObject().getDbLocation().getDbDTCs(0, 0);
			// An empty DTC list counts as a failure. Both a result and an error are set, so the
			// job stops.
			if (dtcs.getCount() == 0) {
				String errorMessage = "List of DTCs not available!";
				jobResult = apiJobObject.createResult(0x0702, 0xE012, errorMessage, 0xE012, errorMessage, 2051);
				jobResult.setError(mcdJobHandler.createError(JOB_ERRORCODE, "", VENDORCODE_DTCSLIST, errorMessage, 2051));
				return false;
			}
			return true;
		} catch (Exception e) {			
			// Any exception gives the same error code. For an MCD exception the text comes from
			// getMCDError; otherwise toString is appended.
			String errormessage = "Error reading DiagTroubleCodes: "; 
			if (e instanceof MCDException) {
				errormessage = getMCDError(errormessage, (MCDException) e);
			}
			else {
				errormessage += e.toString();
			}
			
			jobResult.setError(mcdJobHandler.createError(JOB_ERRORCODE, "", VENDORCODE_DTCSLIST, errormessage, 2051));
			return false;
		}
	}
}
