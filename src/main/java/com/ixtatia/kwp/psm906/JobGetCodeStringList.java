/*
 * Builds the codeStringSpecList response from the database of the logical link. It reads the data
 * primitives of functional class VW_Variant_Coding and derives a code-string ID from each
 * primitive's short name, keeping each ID once in first-seen order. It then writes every ID with
 * security level 0 into the response. A failure while reading the functional classes or while
 * writing the output sets a job error and ends the task. An MCDException while looking up the
 * class or counting its primitives only leaves zero services, so an empty list is written.
 */
package com.ixtatia.kwp.psm906;

import asam.d.MCDDbDataPrimitives;
import asam.d.MCDDbFunctionalClasses;
import asam.d.MCDException;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponseParameter;
import asam.d.MCDResponseParameters;
import asam.d.MCDValue;

import com.ixtatia.common.AbstractEcuJobTemplate;

import java.util.Vector;

public class JobGetCodeStringList extends AbstractEcuJobTemplate {

   /**
    * Names of the two fields set inside each element appended to codeStringSpecList.
    */
   private static final String OUTPUT_PARAM_CODESTRING_ID = "codeStringID";
   private static final String OUTPUT_PARAM_SECURITY_LEVEL = "securityLevel";
   
   /**
    * Runs three stages that depend on one another through local variables: fetch the functional
    * classes, collect unique IDs into services, then write them out.
    */
   public final void executeJobTask(MCDRequestParameters requestParameters, MCDJobApi jobApi, MCDLogicalLink depLink) throws MCDException {

      // Einen leeren Vektor "Services" anlegen, in den die CodingStrings
      // mit den dazugehoerigen Securitylevel eingetragen werden.
      Vector services = new Vector();
      String nameID = null;
      String number = null;
      String securitLevel = null;
      MCDDbDataPrimitives dataprimitives = null;
      long numberOfServicesLong = 0;
      int numberOfServices = 0;
      String[] item = null;
      MCDValue securityLevel = null;
      MCDValue codeStringID = null;
      MCDDbFunctionalClasses functClassColl = null;
      
      try
      {
         // Any exception here, MCD or not, becomes a job error with VENDORCODE_READDB and returns
         // at once, because the later stages need functClassColl.
         functClassColl = depLink.getDbObject().getDbLocation().getDbFunctionalClasses();
      }
      catch(Exception e){
         String errorMsg = "Error reading DB: "; 
         if(e instanceof MCDException)
         {
            errorMsg = getMCDError(errorMsg, (MCDException)e);
         }
         else
         {
            errorMsg += e.toString();
         }
         jobResult.setError(jobApi.createError(
                                  JOB_ERRORCODE,
                                  "",
                                  VENDORCODE_READDB,
                                  errorMsg,
                                  2051));         
         return;
      }
      
      try 
      {
         //Auslesen der dataprimitives, die zur FC - VW_Variant_Coding gehoeren
         dataprimitives = functClassColl.getItemByName("VW_Variant_Coding").getDbDataPrimitives();
         numberOfServicesLong = dataprimitives.getCount();
         numberOfServices = (int) numberOfServicesLong; // Change to int value    
      }
      catch (MCDException e) {
         numberOfServices = 0;
      }
      info("" + numberOfServices + " services in funct class VW_Variant_Coding\n");
      
      //  Aus jedem Dienst der FC - VW_Variant_Coding die CodingString-ID ableiten (Endung "_Read", "_Write" bzw. "_Dump")
      for (int i = 0; i < numberOfServices; i++) {
         // Example: Foo_Read and Foo_Write both give Foo and yield one entry, while Foo_Read_Dump
         // gives the separate ID Foo_Dump.
         nameID = getCodeStringID(dataprimitives.getItemByIndex(i).getShortName());
         // The linear duplicate check keeps first-seen order. A name with no recognised suffix
         // gives the empty ID, which is also added once.
         if(!isCodeStringInVector(nameID, services)){
            item = new String[2];
            // No later code changes this slot, so every reported level is 0.
            item[0] = "0"; //Zunächst einmal Security Level 0
            item[1] = nameID;
            services.addElement(item);
         }
      }

      try
      {
         MCDResponseParameters responseParameters = this.responseParameters;
         // The lookup sits inside the try, so a failure here is reported as an output-parameter
         // error.
         MCDResponseParameter codeStringSpecList = responseParameters.getItemByName("codeStringSpecList");
         for (int i = 0; i < services.size(); i++) {
            MCDResponseParameter codingStringInfo = 
               codeStringSpecList.getParameters().addElement();      
            securitLevel = ((String[])services.elementAt(i))[0];
            securityLevel = jobApi.createValue(11);
            // Long.parseLong succeeds because the only level ever stored is the decimal text "0".
            securityLevel.setUint32(Long.parseLong(securitLevel));
            nameID = ((String[])services.elementAt(i))[1];
            codeStringID = jobApi.createValue(14);
            codeStringID.setValueAsString(nameID);
               
            // Both fields go into the new element's own parameters, not into the top-level
            // response.
            final MCDResponseParameters codeStringSpecResponseParameters = codingStringInfo.getParameters();
            codeStringSpecResponseParameters.setParameterWithName(OUTPUT_PARAM_SECURITY_LEVEL,securityLevel);
            codeStringSpecResponseParameters.setParameterWithName(OUTPUT_PARAM_CODESTRING_ID,codeStringID);
            
            info(OUTPUT_PARAM_SECURITY_LEVEL + " = " + securityLevel.getValueAsString() );
            info(OUTPUT_PARAM_CODESTRING_ID  + " = " + codeStringID.getValueAsString() );
         }
      }
      catch(Exception e)
      {
         // Any exception while building the output ends the task with VENDORCODE_OUTPUTPARAMETERS.
         String errorMsg = "Error accessing output parameter: ";
         if(e instanceof MCDException)
         {
            errorMsg = getMCDError(errorMsg, (MCDException)e);
         }
         else 
         {
            errorMsg += e.toString(); 
         }
         jobResult.setError(jobApi.createError(
                                  JOB_ERRORCODE,
                                  "",
                                  VENDORCODE_OUTPUTPARAMETERS,
                                  errorMsg,
                                  2051));         
         return;
      }

   }

   /**
    * Compares nameID with slot 1 of each String[] entry and stops at the first match. nameID must
    * not be null, because equals is called on it.
    */
   private boolean isCodeStringInVector(String nameID, Vector services) {
      boolean isContained = false;
      String[] item = null;
      int size = services.size();
      for (int i = 0; i < size; i++) {
         item = ((String[])services.elementAt(i));
         if(nameID.equals(item[1])){
            isContained = true;
            break;
         }
      }
      return isContained;
   }


   /**
    * Strips a recognised suffix: X_Write and X_Read give X, and X_Write_Dump and X_Read_Dump give
    * X_Dump. The shorter suffixes can be tested first because a name ending in _Dump never ends in
    * _Write or _Read. Any other name logs a warning and yields the empty string.
    */
   private String getCodeStringID(String serviceName) {
      String nameID = "";
      if(serviceName.endsWith("_Write")){
         nameID = serviceName.substring(0, serviceName.indexOf("_Write"));
      }else if(serviceName.endsWith("_Read")){
         nameID = serviceName.substring(0, serviceName.indexOf("_Read"));
      }else if(serviceName.endsWith("_Write_Dump")){
         nameID = serviceName.substring(0, serviceName.indexOf("_Write_Dump"));
         nameID += "_Dump";
      }else if(serviceName.endsWith("_Read_Dump")){
         nameID = serviceName.substring(0, serviceName.indexOf("_Read_Dump"));
         nameID += "_Dump";
      }else{
         warn("Error: No valid Codingstring-Service!");
      }
      return nameID;
   }

}
