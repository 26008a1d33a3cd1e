/*
 * Lists sensors for an ECU job by walking the data primitives of the functional classes "VW_Data"
 * and then "VW_Stored_Data". For each primitive the link can create, it takes the first response
 * whose name contains "_PR" or "PR_" and flattens that response's non-constant, non-reserved
 * parameters into dotted names. createDataVector handles one class and buildVectorRecursive
 * descends the parameter trees. Each leaf becomes a String[3] of "0", sensor name and service
 * name, which executeJobTask writes as one row of the "sensorTable" output table.
 */
package com.ixtatia.common;

import asam.d.MCDDbDataPrimitive;
import asam.d.MCDDbDataPrimitives;
import asam.d.MCDDbParameter;
import asam.d.MCDDbParameters;
import asam.d.MCDDbResponse;
import asam.d.MCDDbResponseParameter;
import asam.d.MCDDbResponseParameters;
import asam.d.MCDDbResponses;
import asam.d.MCDError;
import asam.d.MCDException;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponseParameter;
import asam.d.MCDResponseParameters;
import asam.d.MCDValue;

import java.util.Vector;

/**
 * <b>Title:</b> JobGetSensorList <br>
 * <b>Description:</b>
 *
 * <br><br>
 * Checks functional classes 'VW_Data' and 'VW_Stored_Data' for all entries and returns them as sensors.<br>
 * <br><br>
 *
 */
public class JobGetSensorList extends AbstractEcuJobTemplate
{
	/**
	 * A database read failure or a missing output table ends the job with an error on jobResult. A
	 * failure while filling a single row stores an error, but the loop goes on with the next row.
	 */
	public final void executeJobTask(MCDRequestParameters MRP, MCDJobApi mcdjapi, MCDLogicalLink mcdlogLink ) throws MCDException
  	{

        MCDResponseParameter outResponseParam = null;
        Vector dataVector = null;

    	try {

            /** create the data vector */
            dataVector = new Vector();
		    // "VW_Data" entries come first in the output. createDataVector returns an empty vector
		    // instead of throwing, so a missing class does not drop the other class's entries.
		    dataVector.addAll(createDataVector( "VW_Data", mcdlogLink));
		    dataVector.addAll(createDataVector( "VW_Stored_Data", mcdlogLink));

       	} catch (Exception e) {
       		String errorText = "";
       		if (e instanceof MCDException)
       		{
            	errorText = getMCDError("Error reading DB: ", (MCDException) e);
       		}
       		else
       		{
          		errorText = "Error reading DB: " + e.toString();
          	}

       		MCDError err = mcdjapi.createError(JOB_ERRORCODE, "", VENDORCODE_READDB,
                                                                              errorText, 2051);
            jobResult.setError(err);
            return;
       	}

		/** get output parameters, in case of any error -> gives error information */
		try
		{
			outResponseParam = responseParameters.getItemByName("sensorTable");
		}
		catch (Exception e)
		{
			String errorText = "";
			if (e instanceof MCDException)
			{
				errorText = getMCDError("Error accessing output parameter: ", (MCDException) e);
			}
			else
			{
				errorText = "Error accessing output parameter: " + e.toString();
			}

			MCDError err = mcdjapi.createError(JOB_ERRORCODE, "", VENDORCODE_OUTPUTPARAMETERS,
					               errorText, 2051);
			jobResult.setError(err);
			return;
      	}

        // copy elements to output parameter
        int iSize = 0;
        if (dataVector != null)
        {
        	iSize = dataVector.size();
        	info(Integer.toString(iSize) + " sensors have been found.\n");

			for (int i = 0; i < iSize; i++)
			{
				// Index 0 is always "0" from buildVectorRecursive, so parseLong gives 0. Index 1
				// is the dotted sensor name and index 2 the service short name.
				String[] tempArray = (String[]) dataVector.elementAt(i);

				//get a new parameter
				MCDResponseParameter outResponseParamByIndex = outResponseParam.getParameters().addElement();

				//create values and set them
				MCDValue serviceValue;
				MCDValue sensorNameValue;
				MCDValue securityLevelValue = mcdjapi.createValue(11);
				securityLevelValue.setUint32(Long.parseLong(tempArray[0]));

				sensorNameValue = mcdjapi.createValue(14);
				sensorNameValue.setValueAsString(tempArray[1]);
				serviceValue = mcdjapi.createValue(14);
				serviceValue.setValueAsString(tempArray[2]);

				try
				{
					StringBuffer sb=new StringBuffer();
					sb.append("sensor name: [");
					sb.append(sensorNameValue.getValueAsString());
					sb.append("]\tsensor service: [");
					sb.append(serviceValue.getValueAsString());
					sb.append("]");
					info(sb.toString());

					MCDResponseParameters rp=outResponseParamByIndex.getParameters();
					// set securityLevel
					rp.setParameterWithName("securityLevel", securityLevelValue);
					// set sensorName
					rp.setParameterWithName("sensorName", sensorNameValue);
					// set service
					rp.setParameterWithName("service", serviceValue);
				}
				catch (Exception e)
				{
					String errorText = "";
					if (e instanceof MCDException)
					{
						errorText = getMCDError("Error accessing output parameter: ", (MCDException) e);
					}
					else
					{
						errorText = "Error accessing output parameter: " + e.toString();
					}

					StringBuffer sb=new StringBuffer();
					sb.append("\t");
					sb.append(errorText);
					info(sb.toString());

					// The loop continues after this. A later failing row sets a new error, and the
					// failed row stays in the table as it was added.
					MCDError err = mcdjapi.createError(JOB_ERRORCODE, "", VENDORCODE_OUTPUTPARAMETERS,
															   errorText, 2051);
					jobResult.setError(err);
				}
			}
		}
	}

	/**
	 * Any exception, whether from a missing class or a database call, discards the entries
	 * gathered so far and returns an empty vector.
	 */
	private Vector createDataVector(String dbFunctionalClass, MCDLogicalLink mcdlogLink) throws Exception
	{
  		Vector tempVector = new Vector();
  		MCDDbDataPrimitives tempPrim = null;
  		MCDDbResponses tempResponses = null;
  		MCDDbResponse tempResponse = null;
  		MCDDbResponseParameters tempDbParams = null;
  		String currentName = "";
		String serviceName = "";
		int size=0;

        try
		{
            tempPrim = mcdlogLink.getDbObject().getDbLocation().getDbFunctionalClasses().getItemByName(dbFunctionalClass).getDbDataPrimitives();
            size = (int) tempPrim.getCount();

            for (int i = 0; i < size; i++) {

                // Primitives that the link cannot instantiate are skipped entirely.
                if (isSerivceAvailable(mcdlogLink, tempPrim.getItemByIndex(i))) {

                    serviceName = tempPrim.getItemByIndex(i).getShortName();
                    tempDbParams = null;

                    /** get the current prim responses */
                    tempResponses = tempPrim.getItemByIndex(i).getDbResponses();

                    // Only the first response whose short name contains "_PR" or "PR_" is used. A
                    // primitive with no such response is skipped at the continue below.
                    for (int j = 0; j < tempResponses.getCount(); j++) {
                        tempResponse = tempResponses.getItemByIndex(j);
                        if (tempResponse.getShortName().indexOf("_PR") != -1 || tempResponse.getShortName().indexOf("PR_") != -1) {
                            tempDbParams = tempResponse.getDbResponseParameters();
                            break;
                        }
                    }

                    if (tempDbParams == null) continue;

                    for (int j = 0; j < tempDbParams.getCount(); j++) {
                        MCDDbResponseParameter resParam=tempDbParams.getItemByIndex(j);
                        String dbParamsName = resParam.getShortName();
                        /** ignore constants and reserved parameters */
                        if (resParam.isConstant() || LibraryFactory.instance(resParam).isReservedParameter(resParam)) {
                            // Constant parameters, and those that
                            // LibraryFactory.instance(resParam) reports as reserved, produce no
                            // entries.
                            continue;
                        }
                        MCDDbParameters localDbParameters = resParam.getDbParameters();
                        // A parameter without children becomes one entry named after itself unless
                        // its type is 17; for example, parameter P of service S gives
                        // {"0","P","S"}. Otherwise each child is descended with P as the name
                        // prefix.
                        if (localDbParameters.getCount() == 0) {
                            // parameter type 17 is skipped
                            if (resParam.getParameterType() != 17) {
                                buildVectorRecursive(tempVector, null, serviceName, dbParamsName);
                            }
                        }
                        else {
                            for (int k = 0; k < localDbParameters.getCount(); k++) {
                                currentName = dbParamsName;
                                buildVectorRecursive(tempVector, localDbParameters.getItemByIndex(k), serviceName, currentName);
                            }
                        }
                    }
                }

            }
    	}
    	catch (MCDException e)
    	{
      		return new Vector();
		}
    	catch (Exception e)
		{
            return new Vector();
        }

        return tempVector;

	}

	/**
	 * A null parameter means currentName is complete, and one entry is appended. Otherwise the
	 * parameter's short name is appended after a dot, and each child is visited, or a null call is
	 * made for a leaf. Example: service S with root P, whose child C has children D1 and D2,
	 * yields "P.C.D1" and "P.C.D2".
	 */
	private void buildVectorRecursive(Vector tempVector, MCDDbParameter currentDbParam, String serviceName, String currentName) {
	    String builtName = "";

		try {
			/*a null parameter means the last parameter in tree or a single root parameter was reached*/
			if (currentDbParam != null) {
				/*check if currentparameter has deeper subtree*/
				// one pass for a parameter without children, else one for each child
				for (int i = 0; i < Math.max(1, currentDbParam.getDbParameters().getCount()); i++) {
					/*ignore constants and reserved parameters*/
					if (currentDbParam.isConstant() || LibraryFactory.instance(currentDbParam).isReservedParameter(currentDbParam)) {
				    	// The condition does not depend on i, so a constant or reserved parameter
				    	// is skipped on every pass; neither it nor its children produce entries.
				    	continue;
					}

					/*if not deeper subtree exists, create new String Array and add elements*/
					if (currentDbParam.getDbParameters().getCount() == 0) {
					    /*compose new parameter name*/
					    builtName = currentName + "." + currentDbParam.getShortName();

					    buildVectorRecursive(tempVector, null, serviceName, builtName);
					}
					else {
					    /*compose new parameter name*/
					    builtName = currentName + "." + currentDbParam.getShortName();
					    buildVectorRecursive(tempVector, currentDbParam. getDbParameters().getItemByIndex(i), serviceName, builtName);
					}
				}
			}
			else {
				/*create new String Array and add elements*/
				String[] vecString = new String[3];
			   	vecString[0] = "0";
			   	vecString[1] = currentName;
			   	vecString[2] = serviceName;
			   	tempVector.addElement(vecString);
			}
		}
		catch (Exception e) {
			// An exception only logs and ends this branch; entries already appended remain in the
			// vector.
			error("Exception in buildVectorRecursive");
			e.printStackTrace();
		}

	}

	private boolean isSerivceAvailable(MCDLogicalLink mcdlogLink, MCDDbDataPrimitive currentDbService) {
	    try {
            // Tests availability by creating a primitive from the database object and removing it
            // at once. An MCDException from either call reports the service as unavailable.
            mcdlogLink.removeDiagComPrimitive(mcdlogLink.createDiagComPrimitiveByDbObject(currentDbService));
            return true;
        }
	    catch (MCDException e) {
	        return false;
	    }
	}

}
