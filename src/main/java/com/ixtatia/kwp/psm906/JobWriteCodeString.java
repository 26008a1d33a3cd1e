package com.ixtatia.kwp.psm906;

import asam.d.MCDDataPrimitive;
import asam.d.MCDDbDataPrimitive;
import asam.d.MCDDbDataPrimitives;
import asam.d.MCDDbFunctionalClasses;
import asam.d.MCDException;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequest;
import asam.d.MCDRequestParameter;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponseParameter;
import asam.d.MCDResult;
import asam.d.MCDService;
import asam.d.MCDValue;

import com.ixtatia.common.AbstractEcuJobTemplate;
import com.ixtatia.common.LibraryFactory;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class JobWriteCodeString extends AbstractEcuJobTemplate
{
    
    /**
     * Executes the ECUJob.
     */
    public final void executeJobTask(MCDRequestParameters jobParameters, 
    								MCDJobApi api, MCDLogicalLink ll) throws MCDException, Exception
    {
        String codeStringId = "";
        byte[] baCodeString = null;
        byte[] baCodeStringRead = null;
        byte[] baMask = null;
        MCDRequest requestWCoding = null;
        MCDResponseParameter outSUCCESS = null;
        byte [] baWsc;
        
        boolean wscIsAvailable = isWscAvailable(api, ll);
        
        outSUCCESS = initResponseParameter(api, outSUCCESS);
        if (outSUCCESS == null)
            return;
        
        /*
         * Getting input parameter,
         * baCodeString byte array of code string to write
         * codeStringID String id of code string to identify the string name
         * baWsc byte array of the WSC code (6 bytes)
         */
        try 
        {  
            codeStringId = (String)getValue(jobParameters.getItemByName("codeStringID").getValue()); 
            baCodeString = jobParameters.getItemByName("codeString").getValue().getBytefield();
            baWsc = jobParameters.getItemByName("wsc").getValue().getBytefield();
            // The length is checked even when no WSC service exists, so a wrong length ends the
            // job before the ECU is read.
            if (baWsc.length != 6)
            {
                String errorText = "WSC code length need to be 6 bytes: ";
                jobResult.setError(api.createError(JOB_ERRORCODE, "", VENDORCODE_INPUTPARAMETERS,
				                    errorText, 2051));
                return;
            }
        } 
        catch (MCDException e)
        {   
            String errorText = getMCDError("Error reading input parameter: ", e);
            jobResult.setError(api.createError(JOB_ERRORCODE, "", VENDORCODE_INPUTPARAMETERS,
				                errorText, 2051));
            return;
        }   
        catch(Exception e)
        { 
            String errorText = "Error reading input parameter: " + e.toString(); 
            jobResult.setError(api.createError(JOB_ERRORCODE, "", VENDORCODE_INPUTPARAMETERS,
				                errorText, 2051));
            return;
        }     

        // Reading current code string
        baCodeStringRead = getByteCodeString(ll, api, codeStringId);
        if (baCodeStringRead==null)
            return; // ommit because of error
        info("Code string length = " + baCodeStringRead.length);
        
        
        // Checking bytefield size
        if (baCodeString.length != baCodeStringRead.length)
        {
            String txt = "The passed CodeString size does not match " + baCodeStringRead.length +  " bytes required ";

            jobResult = apiJobObject.createResult(1794,
            		53327,
                    txt,
                    53327,
                    txt,
		            2051 );   
            
            // Set MCDJob error.
            jobResult.setError(api.createError(53327,
            		txt,
            				53327,
            		        txt, 2051));
            return;
        }
        // The WSC is written before the code string. If the WSC write fails, the code string is
        // not written.
        if (wscIsAvailable)
        {
            info ("wsc code write available");
            boolean wscCodingOkay = writeWscCode(api, ll, baWsc);
            if (!wscCodingOkay)
                return;
        }
        
        // Writing code string
        requestWCoding = writeCodeString(api, ll, codeStringId, baCodeString);
        if (requestWCoding == null)
            return; // ommit because of error
       
        // compare writen bytefield with code string read from ecu memory
        baMask = makeArrayMask(baCodeString, requestWCoding);
        info ("Byte-Mask:" + getByteArrayAsString(baMask));

        // Read again code string
        baCodeStringRead = getByteCodeString(ll, api, codeStringId);
        if (baCodeStringRead==null)
            return; // ommit because of error
        try 
        {
            //SUCCESS yes/no
            MCDValue outMCDValue = api.createValue(14);
            // success stays "no" on every earlier return, because initResponseParameter preset it.
            if (isBytefieldEqual(baCodeStringRead, baCodeString, baMask))
                outMCDValue.setValueAsString("yes");
            else 
                outMCDValue.setValueAsString("no");
            outSUCCESS.setValue(outMCDValue);

            info ("success = "+outMCDValue.getValueAsString());
        } 
        catch (MCDException e)
        {
            String errorText = getMCDError("Error accessing output parameter ", e);
            jobResult.setError(api.createError(JOB_ERRORCODE, "", VENDORCODE_OUTPUTPARAMETERS,
                                errorText, 2051));   
        }
    }
    
    /**
     * This method executes the write service for the current code string.
     * The executed service is searched in the functional class VW_Variant_Coding.
     * If the service execution fails, the job error is set and null is returned.
     * @return MCDRequest the request of the executed write service
     */
    private MCDRequest writeCodeString(MCDJobApi apiJobObject, MCDLogicalLink ll, String codeStringId, byte[] baCodeString) throws Exception
    {
        String servicePriName = getCodeStringWriteService(ll, codeStringId);
        MCDService diagService = null;
        MCDRequestParameters reqParWCoding = null;
        MCDRequest requestWCoding = null;
        MCDValue requestValue = null;
        long tempLong = 0;
        byte[] byteArray = new byte[3];
        byte[] tempByteArray;
        MCDRequestParameter mcdParameter;
        int byteIndex = 0, requestParameterIndex = 0;
        byte[] baAllParameter = null;
        String semantic;

	    try 
        {
             diagService = (MCDService)ll.createDiagComPrimitiveByName(servicePriName);
             requestWCoding = diagService.getRequest();
             reqParWCoding = requestWCoding.getRequestParameters();

		     // add Id, subfct fields to byte array
             while (requestParameterIndex < reqParWCoding.getCount())
             {
                 mcdParameter = reqParWCoding.getItemByIndex(requestParameterIndex);
                 semantic = mcdParameter.getDbObject().getSemantic();
                 // Only the leading identifier parameters form the header. The loop stops at the
                 // first parameter with any other semantic, so header parameters must come first
                 // in the request.
                 if (!(semantic.equals("SERVICE-ID") || semantic.equals("LOCAL-ID")  ||
                       semantic.equals("ID") || semantic.equals("SUBFUNCTION")       ||
                       semantic.equals("SERVICEIDRQ")))
                     break;
                 
                 tempLong = mcdParameter.getValue().getUint32();
                 tempByteArray = ByteBuffer.allocate(8).putLong(tempLong).array();
                 int size = (int)mcdParameter.getDbObject().getByteLength();
                 byteIndex += size;
                 // The value is written big-endian into 8 bytes and only the last size bytes are
                 // copied, after the header bytes so far, so a 1-byte parameter with value 0x2E
                 // ends up as the single byte 0x2E.
                 // The header bytes must fit into byteArray, which holds at most 3 bytes, or the
                 // copy throws.
                 System.arraycopy(tempByteArray, 8-size, byteArray, byteIndex-size, size);   
                 requestParameterIndex++;
             }
             
             // joint code cstring byte array with the already produced byte array
             baAllParameter = new byte[baCodeString.length+byteIndex];   
             System.arraycopy(byteArray, 0, baAllParameter, 0, byteIndex);
             System.arraycopy(baCodeString, 0, baAllParameter, byteIndex, baCodeString.length);
	         // Create a new MCDValue and set it with the byte array
	         requestValue = apiJobObject.createValue(3);
             requestValue.setBytefield(baAllParameter);
	         
	         // Now enter the byte array directly as a request pdu
	         requestWCoding.enterPDU(requestValue);
	         
	         // send request
	         logTx(requestWCoding);
	         MCDResult resultCodeWrite = diagService.executeSync();
             logRx(resultCodeWrite);
	         
			 // remove service
             ll.removeDiagComPrimitive(diagService);
         
             // check for an error
             if (hasRelevantError(resultCodeWrite))
             {
                 // An error carried in the result is passed on unchanged as the job error.
                 jobResult.setError(resultCodeWrite.getError());
                 return null;
             }

             if (!isValidResult(resultCodeWrite) )
             {
                // On a negative response, the job error code is taken from the bytes of the first
                // response message.
                int tempInt = convertBytefieldToInt(
                    resultCodeWrite.getResponses().getItemByIndex(0).getResponseMessage().getBytefield());
                String errorText = "Negative Response: " + resultCodeWrite.getServiceShortName();
                jobResult.setError(apiJobObject.createError(JOB_ERRORCODE, "", tempInt,
       				                errorText, 2051)); 
                  return null;   
             }
             info("write code str is successfully done");
		 
        }
        catch(MCDException e)
        {
            String errorText = getMCDError("Error executing " + servicePriName + ": ", e);
            jobResult.setError(apiJobObject.createError(JOB_ERRORCODE, "", VENDORCODE_SERVICE,
				                errorText, 2051));
            return null;
        }
	return (requestWCoding);
    }
        
  
    private boolean writeWscCode (MCDJobApi apiJobObject, MCDLogicalLink ll, byte[] baWsc) throws Exception, MCDException
    {
        MCDService diagService = null;
        
        try
        {
            diagService = (MCDService)ll.createDiagComPrimitiveByName("ServiceData_Write");
            MCDRequest reqWsc = diagService.getRequest();
            MCDRequestParameters reqWscParameters = reqWsc.getRequestParameters();
            MCDRequestParameter requestParameter = reqWscParameters.getItemByName("Speicher");
            byte [] baParameter = new byte[(int) requestParameter.getDbObject().getByteLength()];
            // Bytes of the parameter beyond the 6 WSC bytes stay 0x7F. For example, an 8-byte
            // parameter is sent as the 6 WSC bytes followed by two 0x7F bytes. The parameter must
            // be at least 6 bytes long, or the copy below throws.
            Arrays.fill(baParameter, (byte)0x7F);
            for (int i=0; i<baWsc.length;i++)
                baParameter[i] = baWsc[i];
            MCDValue valWsc = apiJobObject.createValue(3);
            valWsc.setBytefield(baParameter);
            requestParameter.setValue(valWsc);
            
            // send request
            logTx(reqWsc);
            MCDResult resultWscWrite = diagService.executeSync();
            logRx(resultWscWrite);
            
            ll.removeDiagComPrimitive(diagService);
            
            // check for an error
            if (hasRelevantError(resultWscWrite))
            {
                jobResult.setError(resultWscWrite.getError());
                error ("ServiceData_Write has error");
                return false;
            }

            if (!isValidResult(resultWscWrite))
            {
                int tempInt = convertBytefieldToInt(
                        resultWscWrite.getResponses().getItemByIndex(0).getResponseMessage().getBytefield());
                String errorText = "Negative Response: " + resultWscWrite.getServiceShortName();
                jobResult.setError(apiJobObject.createError(JOB_ERRORCODE, "", tempInt,
                                errorText, 2051)); 
                error ("WSC coding not successful, job aborted");
                return  false;
            }
            info ("ServiceData_Write sucessfully executed.");
        }
        catch (MCDException e)
        {
            String errorText = getMCDError("Error occured during execution of service ServiceData_Write", e);
            jobResult.setError(apiJobObject.createError(JOB_ERRORCODE, "", VENDORCODE_SERVICE,
                            errorText, 2051));
            return false;
        }
        return true;
    }
    
    /**
     * Creates and initialize the output parameters.
     * @param resPar value returned if the output parameter "success" cannot be accessed
     */
    private MCDResponseParameter initResponseParameter(MCDJobApi apiJobObject, MCDResponseParameter resPar)
            throws MCDException
    {
        MCDResponseParameter outSUCCESS = resPar;
        MCDValue outMCDValue;
        
        try 
        {
            outSUCCESS = responseParameters.getItemByName("success");
            
            // Initialize output parameter
            outMCDValue = apiJobObject.createValue(14);
            // Presetting "no" means every path that returns before the final comparison reports
            // failure.
            outMCDValue.setValueAsString("no");
            outSUCCESS.setValue(outMCDValue);
            
            // nextFunction - this is an output parameter for calling the programming status
            MCDResponseParameter outNextFunction = responseParameters.getItemByName("nextFunction");
            // Initialize next function
            MCDValue outMCDValue2= apiJobObject.createValue(14);
            outMCDValue2.setValueAsString(getNextFunction());
            outNextFunction.setValue(outMCDValue2);
        }
        catch(MCDException e)
        {
            String errorText = getMCDError("Error accessing output parameter: ", e);
            jobResult.setError(apiJobObject.createError(JOB_ERRORCODE, "", VENDORCODE_OUTPUTPARAMETERS,
            				errorText, 2051));   
        }
        // On an MCDException this returns the passed-in value, which the caller passes as null, so
        // the job stops after the error is set.
        return outSUCCESS;
          
    }

    /**
     * @return none - means no programming status should be called
     */
    public String getNextFunction()
    {
        // Subclasses may override this to request a follow-up function. This class always returns
        // "none".
        return "none"; 
    }

    private boolean isWscAvailable (MCDJobApi api, MCDLogicalLink ll)
            throws MCDException
    {
        boolean isWscAvailable = true;
        
        try
        {
            // The service counts as available whenever the primitive can be created; the probe is
            // removed again at once. Any MCDException means it is not, and the WSC write is then
            // skipped.
            ll.removeDiagComPrimitive(ll.createDiagComPrimitiveByName("ServiceData_Write"));
            info ("WSC-Service is available");
        }
        catch(MCDException e)
        {   
            isWscAvailable = false;
            info("WSC-Service is not available");
        }
        
        return isWscAvailable;
    }

    /**
     * This method reads a particular code string with the capabilities of
     * the JobReadCodeString
     * @return MCDResult the result after the reading of code string, or null on error
     * @throws MCDException 
     */
    private MCDResult readCodeString(MCDLogicalLink ll, MCDJobApi apiJobObject, String codeStringId) throws MCDException, Exception
    {
        MCDDataPrimitive fld = null;
        MCDResult result = null;
        MCDRequestParameters mcdReqParJobReadCodeString;
        MCDValue value;
        byte[] baCodeString = null;
        
        try 
        {
            // Reading is delegated to another job, with identification switched off, so only the
            // code string is read.
            fld = (MCDDataPrimitive)ll.createDiagComPrimitiveByName("JobReadCodeString");
            MCDRequest requestReadCoding = fld.getRequest();
            mcdReqParJobReadCodeString = requestReadCoding.getRequestParameters();
            // Set CodeStringID Parameter
            value = apiJobObject.createValue(14);
            value.setValueAsString(codeStringId);
            mcdReqParJobReadCodeString.getItemByName("codeStringID").setValue(value);
            // Set Identification Parameter
            value = apiJobObject.createValue(14);
            value.setValueAsString("no");
            mcdReqParJobReadCodeString.getItemByName("doIdentification").setValue(value);
            result = fld.executeSync();
            ll.removeDiagComPrimitive(fld);
            
            // check for an error
            if (hasRelevantError(result))
            {
                jobResult.setError(result.getError());
                return null;
            }

            if (!isValidResult(result) )
            {
                 int tempInt = convertBytefieldToInt(
                      result.getResponses().getItemByIndex(0).getResponseMessage().getBytefield());
                 String errorText = "Negative Response: " + result.getServiceShortName();
                 jobResult.setError(apiJobObject.createError(JOB_ERRORCODE, "", tempInt,
                			            errorText, 2051)); 
                 return null;   
            }         
            // get code string from response bytefield
            MCDResponseParameter mcdRspPar = result.getResponses().getItemByIndex(0).getResponseParameters().getItemByName("codeString");
            // This copy is used only for the log line. The caller reads the parameter again from
            // the returned result.
            baCodeString = mcdRspPar.getValue().getBytefield();
        } 
        catch(MCDException e)
        {
            String errorText = getMCDError("Error executing JobReadCodeString: ", e);
            jobResult.setError(apiJobObject.createError(JOB_ERRORCODE, "", VENDORCODE_SERVICE,
            		             errorText, 2051));
            return null;
        }
        info("Code string read = " + getByteArrayAsString(baCodeString));
        return result;
    }

    /**
     * This method extracts the service coding write string from the functional class VW_Variant_Coding
     * @param ll
     * @param codeStringId
     * @return String write service string
     */
    private String getCodeStringWriteService(MCDLogicalLink ll, String codeStringId) throws MCDException
    {
        // Exceptions while looking up the functional class are outside the try and propagate to
        // the caller.
        MCDDbFunctionalClasses fcl = ll.getDbObject().getDbLocation().getDbFunctionalClasses(); 
        MCDDbDataPrimitives mcdDBPrimitives = fcl.getItemByName("VW_Variant_Coding").getDbDataPrimitives();
        
        MCDDbDataPrimitive mcdDBReqPar = null;

	try {
            // A code string id containing "_Dump" maps to the corresponding "_Write_Dump" service
            if(codeStringId.indexOf("_Dump")==-1)
                mcdDBReqPar = mcdDBPrimitives.getItemByName(codeStringId+"_Write");
            else
            {
                mcdDBReqPar = mcdDBPrimitives.getItemByName(
                        codeStringId.substring(0, codeStringId.indexOf("_Dump"))+"_Write_Dump");
            }
        }
	catch (MCDException e)
	{
            // no service with the expected name: search for a write service containing the code string id
            mcdDBReqPar = null;
	    // Fallback when the expected name does not exist: take the first primitive whose short
	    // name contains both the id and "_Write".
	    for (int i=0;i<mcdDBPrimitives.getCount();i++){
	    	mcdDBReqPar = mcdDBPrimitives.getItemByIndex(i);
	    	if (mcdDBReqPar.getShortName().indexOf(codeStringId) != -1) {
	    		if (mcdDBReqPar.getShortName().indexOf("_Write") != -1) {	
	    			break;
	    		}
	    	}
	    	mcdDBReqPar = null;
	    }
	    if (mcdDBReqPar == null)
		    return codeStringId+"_Write";
	}
	return mcdDBReqPar.getShortName();
    }

    
    /**
     * This method checks if two bytefields are the same, ignoring positions marked in the mask
     * @param firstByteField
     * @param secondByteField
     * @param mask
     * @return boolean
     */
    private boolean isBytefieldEqual(byte[] firstByteField, byte[] secondByteField,final byte [] mask)
    {
        info ("comparing byte arrays");
        info ("a[]    =" + getByteArrayAsString(firstByteField));
        info ("mask[] =" + getByteArrayAsString(mask));
        info ("b[]    =" + getByteArrayAsString(secondByteField));
        
        
        if (firstByteField.length != secondByteField.length)
            return false;
        
        for (int i=0; i < secondByteField.length; i++)
        {
            // don't compare special parameters
            if (mask[i] != 1 &&
                firstByteField[i] != secondByteField[i])
                return false;
        }
        return true;
    }
    
    /**
     * This method create a array which represents the system parameter and 
     * display this array as a string in the log
     * @param baCodeStringWrite
     * @param reqWCoding
     * @throws MCDException
     */
    private byte[] makeArrayMask(byte[] baCodeStringWrite, MCDRequest reqWCoding) throws MCDException
    {
        info ("\n" + "create array mask");
        byte maskByte = 1;
        byte[] mask = null;
        MCDRequestParameters reqParams= reqWCoding.getRequestParameters(); 
        long size=reqParams.getCount();
        
        mask = new byte[baCodeStringWrite.length];
        Arrays.fill(mask, (byte)0);
        long constantLen = 0;
        
        for (int i=0; i < size; i++)
        {
             MCDRequestParameter requestParameter = reqParams.getItemByIndex(i);
             long bp = LibraryFactory.instance(requestParameter).bytePosFrom(requestParameter);
             String semantic = requestParameter.getDbObject().getSemantic();
             info (requestParameter.getShortName() + "(semantic=" +semantic+ ") bp=" + bp);
             
             // Constant parameters are never marked in the mask. Their lengths only shift later
             // positions.
             if (requestParameter.getDbObject().isConstant())
             {
                 constantLen += requestParameter.getDbObject().getByteLength();
             }
             else if (LibraryFactory.instance(requestParameter).isSystemParameter(requestParameter.getDbObject()))
             {
                 // bp counts bytes from the start of the request PDU, while the mask indexes the
                 // code string only. Subtracting the constant header bytes seen so far converts
                 // between the two. For example, constants of 3 bytes and a system parameter at bp
                 // 5 with length 2 mark mask positions 2 and 3.
                 bp = bp - constantLen; 
                 for (int index=(int)bp; index<(requestParameter.getDbObject().getByteLength() + bp); index++)
                 {
                     // A 1 marks a byte that is left out of the comparison after writing. Every
                     // mask index must lie inside the code string length, or the assignment
                     // throws.
                     mask[index] = maskByte;	
                     info ("\tSYSPARAM at mask position: " + index + " mask=" + mask[index]);
                 }
            }
        }
        return mask;
    }

    /**
     * Reads current code String from ECU.
     * @param ll
     * @param apiJobObject
     * @param codeStringId
     * @return the code string bytes, or null on error
     * @throws MCDException
     */
    private byte[] getByteCodeString(MCDLogicalLink ll, MCDJobApi apiJobObject, String codeStringId) throws MCDException, Exception
    {
       byte[] baCodeString = null;
       MCDResult rsMcd = null;
       
       rsMcd = readCodeString(ll, apiJobObject, codeStringId);
       if (rsMcd==null)
           return baCodeString;
       MCDResponseParameter rsPar=rsMcd.getResponses().getItemByIndex(0).getResponseParameters().getItemByName("codeString");
       try 
       {
           // If the value cannot be read, the job error is set and null is returned, which makes
           // the caller stop.
           baCodeString = rsPar.getValue().getBytefield();
       } 
       catch (MCDException e)
       {
           String errorText = getMCDError("Error reading value of parameter 'codeString': ", e);
           jobResult.setError(apiJobObject.createError(JOB_ERRORCODE, "", VENDORCODE_INPUTPARAMETERS,
                   		errorText, 2051));

        }
        return baCodeString;
    }
}
