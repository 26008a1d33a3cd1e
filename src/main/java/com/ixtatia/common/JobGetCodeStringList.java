/*
 * Builds the job's list of coding-string IDs from the diagnostic database. It takes every data
 * primitive in the functional class VW_Variant_Coding, strips the _Write or _Read suffix from its
 * short name and keeps each resulting ID once. executeJobTask then writes each kept ID as one
 * element of the codeStringSpecList response parameter, always with security level 0. A database
 * or output failure sets a job error and ends the job, while an MCDException when reading the
 * functional class only yields an empty list.
 */
package com.ixtatia.common;

import asam.d.MCDDbDataPrimitives;
import asam.d.MCDDbFunctionalClasses;
import asam.d.MCDException;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponseParameter;
import asam.d.MCDResponseParameters;
import asam.d.MCDValue;

import java.util.Vector;

public class JobGetCodeStringList extends AbstractEcuJobTemplate 
{
	private static final String OUTPUT_PARAM_SECURITY_LEVEL =  "securityLevel";
    private static final String OUTPUT_PARAM_CODESTRING_ID =  "codeStringID";

    public final void executeJobTask( MCDRequestParameters iSdgParameters, MCDJobApi iJobObject, MCDLogicalLink logicalLink ) throws MCDException
    {
    	MCDDbFunctionalClasses functionClasses = null;
    	MCDDbDataPrimitives primitives = null;
		
		int serviceCount = 0;
		
		// Each element is a String pair of security level and code-string ID, in the order the
		// output loop below reads it.
		Vector codeStringIDVector = new Vector();

		try 
		{
			functionClasses = logicalLink.getDbObject().getDbLocation().getDbFunctionalClasses();
		} 
		catch (Exception e) 
		{
			String errorText = "Error reading DB: ";
			
			if (e instanceof MCDException){
				errorText= getMCDError(errorText,(MCDException) e);
			}else
				errorText += e.toString();
						
			jobResult.setError( iJobObject.createError( JOB_ERRORCODE, "", VENDORCODE_READDB, errorText, 2051 ) );
			return;
			
		}
		
		try 
		{
			primitives = functionClasses.getItemByName("VW_Variant_Coding").getDbDataPrimitives();
			
			serviceCount = (int) primitives.getCount();
			
		} catch (MCDException e) {
			// A failed lookup is not treated as an error: a count of zero skips the loop, and the
			// output list stays empty.
			serviceCount = 0;
		}
		
		info(serviceCount + " services in funct class VW_Variant_Coding\n"  );
		
		for (int i = 0; i < serviceCount; ++i) 
		{
			String dbDservice = primitives.getItemByIndex(i).getShortName();
			// Write and read services of one coding string give the same ID; for example, X_Write
			// and X_Read both yield X, and the check below keeps only one.
			String codeStringID = getCodeStringID(dbDservice);
			
			if(!isCodeStringInVector(codeStringID,codeStringIDVector))
			{
				String data[] = { "0" , codeStringID };
				codeStringIDVector.addElement(data);
			}
		}
		
		try
		{
			MCDResponseParameter responseParam = responseParameters.getItemByName("codeStringSpecList");
			
			for ( int i = 0; i < codeStringIDVector.size(); i++ )
			{
				// Adds one new element per stored pair; the level string is parsed back with
				// Long.parseLong, so it must stay a decimal string.
				MCDResponseParameter subParam = responseParam.getParameters().addElement();

				// <securityLevel> and <codeStringID>
				{
					String output = ((String[])codeStringIDVector.elementAt(i))[0];
					MCDValue value = iJobObject.createValue(11);
					value.setUint32( Long.parseLong(output) );
					
					String outputText = ((String[])codeStringIDVector.elementAt(i))[1];
					MCDValue valueText = iJobObject.createValue(14);
					valueText.setValueAsString(outputText);
					
					MCDResponseParameters tmp = subParam.getParameters();
					tmp.setParameterWithName(JobGetCodeStringList.OUTPUT_PARAM_SECURITY_LEVEL, value);
					tmp.setParameterWithName(JobGetCodeStringList.OUTPUT_PARAM_CODESTRING_ID, valueText);
					
					info( JobGetCodeStringList.OUTPUT_PARAM_SECURITY_LEVEL + " = " + value.getValueAsString() );
					info( JobGetCodeStringList.OUTPUT_PARAM_CODESTRING_ID + " = " + valueText.getValueAsString() );
				}
				
			}
		}
		catch( Exception e )
		{
			String errorText = "Error accessing output parameter: ";
			
			if (e instanceof MCDException)
				errorText= getMCDError(errorText,(MCDException) e);
			else
				errorText += e.toString();
			
			jobResult.setError(iJobObject.createError(JOB_ERRORCODE, "", VENDORCODE_OUTPUTPARAMETERS, errorText, 2051));
			return;
		}

    }

    /**
     * Cuts at the first occurrence of _Write, which is checked before _Read, so a name containing
     * both is cut at _Write. A name with neither suffix returns the empty string after a warning.
     */
    private String getCodeStringID(String serviceShortName)
    {
    	String codeStringID = "";
    	
    	if(serviceShortName.indexOf("_Write")!=-1)
    	{
    		codeStringID = serviceShortName.substring(0,serviceShortName.indexOf("_Write"));
    	}else if(serviceShortName.indexOf("_Read")!=-1)
    	{
    		codeStringID = serviceShortName.substring(0,serviceShortName.indexOf("_Read"));
    	}
    	else
    	{
    		warn("Error: No valid Codingstring-Service!");
    	}
    		
    	return codeStringID;
    }
    
	/**
	 * Linear scan that compares only the ID slot of each pair and ignores the level.
	 */
	private boolean isCodeStringInVector(String codeStringID, Vector vector)
	{
		boolean contains = false;
		
		for(int i=0; i<vector.size(); i++)
		{
			String temp[] = (String[])vector.elementAt(i);
			
			if(codeStringID.equals(temp[1]))
			{
				contains = true;
				break;
			}
		}
		
		return contains;
	}
}
