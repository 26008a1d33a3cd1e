/*
 * Builds the routine list for an ECU job. It reads the data primitives of the functional class
 * "VW_Routine" from the link's database and drops any that are not API-executable, contain
 * "_NoResponse", appear as read or write services of the internal job JobGetPropertyList, or are
 * themselves stop or request-results services. getPropertiesVector runs that internal job, and
 * getRoutinesResult pairs each "_Start" routine with its stop and request-results siblings.
 * executeJobTask writes one row per kept routine into the "routineList" output table. The
 * request-results suffix is instance state that executeJobTask sets before getRoutinesResult reads
 * it.
 */
package com.ixtatia.common;

import asam.d.MCDDbDataPrimitive;
import asam.d.MCDDbDataPrimitives;
import asam.d.MCDDiagComPrimitive;
import asam.d.MCDError;
import asam.d.MCDException;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequestParameter;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponseParameter;
import asam.d.MCDResponseParameters;
import asam.d.MCDResult;
import asam.d.MCDValue;

import java.util.Vector;

public class JobGetRoutineList extends AbstractEcuJobTemplate {

	/**
	 * executeJobTask switches this suffix to "_RequestResults" for UDS ECUs. getRoutinesResult
	 * then uses it both to skip request-results services and to build their names. Because it is a
	 * field, the switched value stays set on this instance for later calls.
	 */
	private String                requestResultsPostfix                   = "_Request_Results";
	private static final String   JOB_GET_PROPERTY_LIST                   = "JobGetPropertyList";
	/**
	 * Request parameter of JobGetPropertyList; getPropertiesVector always sets it to "no".
	 */
	private static final String   JOB_PROPERTY_LIST_PARAMETER       = "doIdentification";
	/**
	 * Output table looked up in responseParameters; every row added to it gets the five fields
	 * named below.
	 */
	private static final String   OUTPUT_PARAMETER_ROUTINE_LIST       = "routineList";
	private static final String   OUTPUT_PARAMETER_SECURITY_LEVEL     = "securityLevel";
	private static final String   OUTPUT_PARAMETER_TYPE               = "type";
	private static final String   OUTPUT_PARAMETER_START_NAME         = "startName";
	private static final String   OUTPUT_PARAMETER_STOP_NAME          = "stopName";
	private static final String   OUTPUT_PARAMETER_RES_NAME           = "resName";

	public final void executeJobTask(MCDRequestParameters MRP, MCDJobApi mcdjapi, MCDLogicalLink mcdlogLink)
		throws MCDException {

		// Each element is a String[5] built by getRoutinesResult: security level, type, start
		// name, stop name and result name.
		Vector routinesResult = null;
        Vector propertiesVector = null;
        MCDDbDataPrimitives dbRoutines = null;
        // Stays 0 when the functional class is missing or empty, so the copy loop writes no rows,
        // while the output-table lookup still runs.
        int size = 0;
        MCDResponseParameter outResponseParam = null;

        //get postfix string for UDS request results
        if(isUdsEcu(mcdlogLink))
        {
            requestResultsPostfix = "_RequestResults";
        }

		//get list of routines
		dbRoutines = getDbServicesByFuncClassName("VW_Routine", mcdlogLink);
		// getDbServicesByFuncClassName returns null when any step of the database lookup throws,
		// so a missing "VW_Routine" class takes the empty branch instead of failing.
		if (dbRoutines != null && dbRoutines.getCount() > 0)
		{
            //get list of properties
            propertiesVector = getPropertiesVector(mcdjapi, mcdlogLink);

			//get routines as Vector
			routinesResult = getRoutinesResult(dbRoutines, propertiesVector);
			// If JobGetPropertyList fails, the properties vector is empty and no routine is
			// filtered out as a property. An MCDException thrown by getRoutinesResult is not
			// caught here and leaves this method.
			size = routinesResult.size();
		}
		else
		{
			routinesResult = new Vector ();
		}

        // If the output table cannot be found, an error with VENDORCODE_OUTPUTPARAMETERS is stored
        // on jobResult and the job returns without writing any rows.
        try
        {
    	    //get output table
			outResponseParam = responseParameters.getItemByName(OUTPUT_PARAMETER_ROUTINE_LIST);
        }
        catch (Exception e)
		{
        	String errorText = "";
        	// MCDException text is formatted through getMCDError; any other exception uses
        	// toString.
        	if (e instanceof MCDException)
       		{
        		errorText = getMCDError("Error accessing output parameter: ", (MCDException) e);
       		}
       		else
       		{
        		errorText = "Error accessing output parameter: "+ e.toString();
			}

			MCDError err = mcdjapi.createError(JOB_ERRORCODE, "", VENDORCODE_OUTPUTPARAMETERS,
					               errorText, 2051);
			jobResult.setError(err);
			return;
		}

		//copy elements to output parameter
		info( "Iterating over routine list");

		for (int i = 0; i < size; i++)
		{
			String[] tempArray = (String[]) routinesResult.elementAt(i);

			//get a new parameter
			MCDResponseParameter outResponseParamByIndex = outResponseParam.getParameters().addElement();

			//create values and set them
			MCDResponseParameters rp=outResponseParamByIndex.getParameters();

			//create new value
			MCDValue securityLevelValue = mcdjapi.createValue(11);
			// Index 0 is always "0" from getRoutinesResult, so parseLong yields 0. Index 1 is
			// always "Selftest". Indexes 2 to 4 hold the start, stop and result names, with "-"
			// where none was found.
			securityLevelValue.setUint32(Long.parseLong(tempArray[0]));
			MCDValue typeValue = mcdjapi.createValue(14);
			typeValue.setValueAsString(tempArray[1]);
			MCDValue startNameValue = mcdjapi.createValue(14);
			startNameValue.setValueAsString(tempArray[2]);
			MCDValue stopNameValue = mcdjapi.createValue(14);
			stopNameValue.setValueAsString(tempArray[3]);
			MCDValue resNameValue = mcdjapi.createValue(14);
			resNameValue.setValueAsString(tempArray[4]);

			// Each value is logged before it is set. A failure on any field stores an
			// output-parameter error and returns, and the rows already added stay in the table,
			// including this partly filled one.
			try
			{
				info("\n" + OUTPUT_PARAMETER_SECURITY_LEVEL + " = " + securityLevelValue.getValueAsString());
				rp.setParameterWithName(OUTPUT_PARAMETER_SECURITY_LEVEL, securityLevelValue);
				info(OUTPUT_PARAMETER_TYPE + " = " + typeValue.getValueAsString());
				rp.setParameterWithName(OUTPUT_PARAMETER_TYPE, typeValue);
				info(OUTPUT_PARAMETER_START_NAME + " = " + startNameValue.getValueAsString());
				rp.setParameterWithName(OUTPUT_PARAMETER_START_NAME, startNameValue);
				info(OUTPUT_PARAMETER_STOP_NAME + " = " + stopNameValue.getValueAsString());
				rp.setParameterWithName(OUTPUT_PARAMETER_STOP_NAME, stopNameValue);
				info(OUTPUT_PARAMETER_RES_NAME + " = " + resNameValue.getValueAsString());
				rp.setParameterWithName(OUTPUT_PARAMETER_RES_NAME, resNameValue);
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
        			errorText = "Error accessing output parameter: "+ e.toString();
				}

				MCDError err = mcdjapi.createError(JOB_ERRORCODE, "", VENDORCODE_OUTPUTPARAMETERS,
					               errorText, 2051);
				jobResult.setError(err);
				return;
            }
		 }
	}

	/**
	 * Runs JobGetPropertyList and returns the non-empty "mcdNameRead" and "mcdNameWrite" names of
	 * each entry in its "propertyList" response. Any exception, or an error flagged in the result,
	 * yields an empty vector, so the caller never receives null.
	 */
	private Vector getPropertiesVector(MCDJobApi mcdjapi, MCDLogicalLink mcdlogLink)
	{
		MCDValue propValue = null;
		MCDResponseParameter resParam = null;
		MCDResult res =  null;;
		MCDDiagComPrimitive currentDCP;
		Vector propertiesVector = new Vector();
		int size = 0;

		try {
			//create the parameter with the value
			String doIdentString = "no";
			propValue =  mcdjapi.createValue(14);
			propValue.setValueAsString(doIdentString );

			//call internal job get property list
			currentDCP = mcdlogLink.createDiagComPrimitiveByName(JOB_GET_PROPERTY_LIST);

			// The finally block removes the primitive from the link whether executeSync returns or
			// throws. A throw then reaches the outer catch, which returns an empty vector.
			try {
				//set the request parameter for the property list
				MCDRequestParameters reqParams = currentDCP.getRequest().getRequestParameters();
				MCDRequestParameter reqParam = reqParams.getItemByName(JOB_PROPERTY_LIST_PARAMETER);
				reqParam.setValue(propValue);

				//execute the job and save the result
				res = currentDCP.executeSync();
			} finally {
				//delete current DiagJob, also before the empty vector is returned below
				mcdlogLink.removeDiagComPrimitive(currentDCP);
			}

			//test if request results in error
			if (res.hasError())
			{
				error("JobGetPropertyListhas error");
				return new Vector();
			}

			//process results
			//analyze result list
			//loop over all services within result
			resParam = res.getResponses().getItemByIndex(0).getResponseParameters().getItemByName("propertyList");
			size = (int) resParam.getParameters().getCount();

			//iterate over property list and collect the read and write services
			for (int i = 0; i < size; i++)
			{
				//get response parameter of the current property
				MCDResponseParameter currentServiceResult = resParam.getParameters().getItemByIndex(i);

				// An entry whose names cannot be read is logged and skipped, so one bad entry does
				// not drop the rest of the list.
				String readServiece = "", writeServiece = "";
				try
				{
					readServiece = (String) getValue(currentServiceResult.getParameters().getItemByName("mcdNameRead").getValue());
					writeServiece = (String) getValue(currentServiceResult.getParameters().getItemByName("mcdNameWrite").getValue());
				}
				catch (MCDException e)
				{
					error("Exception occurs at reading output parameters with message: " + getMCDError("", e));
					continue;
				}

				// An empty name means the property has no such service. For example, read "A_Read"
				// with write "" adds only "A_Read".
				if (readServiece.length() > 0)
				{
					propertiesVector.addElement(readServiece);
				}

				if (writeServiece.length() > 0)
				{
					propertiesVector.addElement(writeServiece);
				}
			}
			return propertiesVector;
		}
		catch (MCDException e)
		{
			return new Vector();
		}
		catch (Exception e)
		{
			return new Vector();
		}
    }

    /** returns the data primitives of the functional class with the given name */
    private MCDDbDataPrimitives getDbServicesByFuncClassName( String shortname, MCDLogicalLink mcdlogLink )
    {
        // Any exception along the chain, such as a missing functional class, leaves this null, so
        // callers must test for null.
        MCDDbDataPrimitives returnObj = null;

        try
        {
            returnObj = mcdlogLink.getDbObject().
                getDbLocation().getDbFunctionalClasses().getItemByName(shortname).getDbDataPrimitives();
        }
        catch (Exception ex)
        {
        }

        return returnObj;
    }

    /**
     * Linear search by equals over the names collected by getPropertiesVector; an empty vector
     * returns false.
     */
    private boolean isServiceInPropVector(String diagcomPrim, Vector propertyServices)
    {
        boolean isService = false;
        int size = propertyServices.size();
        for (int i = 0; i < size; i++)
        {
            if (diagcomPrim.equals(propertyServices.elementAt(i)))
            {
                isService = true;
                break;
            }
        }
        return isService;
    }

    /**
     * Linear search over the primitives' short names. An MCDException during the walk is swallowed
     * and reported as not found.
     */
    private boolean isRoutineInDbRoutines(String routineToFind, MCDDbDataPrimitives currentRoutines)
    {
        boolean isRoutineAvailable = false;
        try
        {
            int size = (int) currentRoutines.getCount();
            for (int i=0;i<size;i++)
            {
                if (routineToFind.equals(currentRoutines.getItemByIndex(i).getShortName()))
                {
                    isRoutineAvailable = true;
                    break;
                }
            }
        }
        catch (MCDException e)
        {
        }

        return isRoutineAvailable;
    }

	/**
	 * Builds one String[5] per kept routine. Example with the default suffix: "X_Start" is kept
	 * with base name "X". Its stop name is "X_Stop" if that name exists in dbRoutines, else "-",
	 * and its result name is "X_Request_Results" if that exists, else "-". This gives
	 * {"0","Selftest","X_Start","X_Stop","X_Request_Results"}. MCDException from database calls
	 * propagates.
	 */
	private Vector getRoutinesResult(MCDDbDataPrimitives dbRoutines, Vector propertiesVector) throws MCDException
	{
        String currentStopRoutine = "";
        String currentResultRoutine = "";
        Vector resultVector = new Vector();
        int size = (int) dbRoutines.getCount();
		String currentRoutineName;
		String currentSecurityLevel = "0";
		String currentRoutineType = "Selftest";
		MCDDbDataPrimitive currentRoutine = null;

        for (int k = 0; k < size; k++)
        {
            currentRoutine = dbRoutines.getItemByIndex(k);
            currentRoutineName = currentRoutine.getShortName();

            /** if dbPrim is an api executable routine and no property, stop or result service, add it to the result */
            if (currentRoutine.isApiExecutable() && currentRoutineName.indexOf("_NoResponse") == -1 &&
              !isServiceInPropVector( currentRoutineName,propertiesVector) &&
              !currentRoutineName.endsWith("_Stop") && !currentRoutineName.endsWith(requestResultsPostfix))
            {
                /** default for _Stop and request results */
                currentStopRoutine = "-";
                // Reset for every kept routine so that names found for an earlier start routine do
                // not carry into this row. A routine not ending in "_Start" keeps "-" for both.
                currentResultRoutine = "-";

                /** if ends with _Start we should search for _Stop and request results */
                if (currentRoutineName.endsWith("_Start"))
                {
                    /** get the Routine substring */
                    String currentRoutineStr = currentRoutineName.substring(0, currentRoutineName.lastIndexOf("_Start"));
                    /** compose and check _Stop routine */
                    currentStopRoutine = currentRoutineStr + "_Stop";
                    if (!isRoutineInDbRoutines(currentStopRoutine, dbRoutines))
                    {
                        currentStopRoutine = "-";
                    }
                    /** compose and check request results routine */
                    currentResultRoutine = currentRoutineStr + requestResultsPostfix;
                    if (!isRoutineInDbRoutines(currentResultRoutine, dbRoutines))
                    {
                        currentResultRoutine = "-";
                    }
                }
                /** create a temp string array and add this array to vector */
                String[] vecString = new String[5];
				vecString[0] = currentSecurityLevel;
				vecString[1] = currentRoutineType;
                vecString[2] = currentRoutineName;
                vecString[3] = currentStopRoutine;
                vecString[4] = currentResultRoutine;

                /** add this entry to vector */
                resultVector.addElement(vecString);
            }
        }
		return resultVector;
    }

}
