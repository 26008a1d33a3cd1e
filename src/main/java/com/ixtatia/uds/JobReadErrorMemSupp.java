/*
 * Loads the DTC list from the link's database and runs the fixed service
 * FaultMem_ReportSupportedDTCs. It adds one element per reported DTC to the first response
 * parameter of the job's single result. Each element is filled with the DTC's database number,
 * display code, text, level and status. executeJobTask runs these steps in order and stops at the
 * first failure, leaving it as an error on jobResult; copy relies on dtcs having been loaded by
 * readDtcsFromDb.
 */
package com.ixtatia.uds;

import asam.d.MCDDbDiagTroubleCode;
import asam.d.MCDDbDiagTroubleCodes;
import asam.d.MCDDiagComPrimitive;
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

public class JobReadErrorMemSupp extends AbstractEcuJobTemplate
{

  /**
   * The same service name is used on every run, whatever the ECU.
   */
  private static final String ERRORMEM_READ_SERVICE = "FaultMem_ReportSupportedDTCs"; 
	    
  /**
   * Stays null until readDtcsFromDb loads it; copy searches it by short name.
   */
  private MCDDbDiagTroubleCodes dtcs = null;
  /**
   * Set at the start of executeJobTask so the helpers can create values, errors and services.
   */
  MCDJobApi mcdJobHandler = null;
  MCDLogicalLink mcdLink = null;


  public final void executeJobTask(MCDRequestParameters p, MCDJobApi apijob, MCDLogicalLink mcdlink) throws Exception
  {
    mcdJobHandler =  apijob;
    mcdLink = mcdlink;

    // Read DiagTroubleCode from database
    if ( !readDtcsFromDb(apijob, mcdlink))
    {
      return;
    }

    // Read supported DTCs from errormemory
    MCDResult eccResult = executeErrorMemSupportedService();
    // Both null paths of executeErrorMemSupportedService have already set the job error.
    if (eccResult == null) 
    {
      return;
    }

    if (hasRelevantError(eccResult)) 
    {
      jobResult.setError(eccResult.getError());
      return;
    }

    if (isValidResult(eccResult))
    {
      // Only the first response is evaluated
      MCDResponseParameters eccRespParams =  eccResult.getResponses().getItemByIndex(0).getResponseParameters().getItemByIndex(3).getParameters(); 
      info("\nNumber of errors: " + eccRespParams.getCount());
      // All entries go into the one jobResult, and no intermediate results are sent.
      for (int p0 = 0; p0 < eccRespParams.getCount(); p0++)
      {
        // For the ECU MMPC906 only, an entry whose first child value reads as 0x180504 is skipped;
        // if the read fails, dtcCode stays empty and the entry is kept.
        if ("MMPC906".equalsIgnoreCase(getEcuShortName(mcdLink)))
        {  
          String dtcCode = "";
          try
          {
            dtcCode = eccRespParams.getItemByIndex(p0).getParameters().getItemByIndex(0).getValue().getValueAsString();
          }
          catch (MCDException mcdEx0)
          {
            error("Exception occurs at reading value of " + eccRespParams.getItemByIndex(p0).getParameters().getItemByIndex(0).getShortName() + " with message: " + getMCDError("", mcdEx0));
          }
          
          if ("0x180504".equalsIgnoreCase(dtcCode)) 
          {
            info("TroubleCode DTC" + dtcCode.substring(2) + " will be filtered out from Tester-View");
            continue;
          }
        } 
        // Each kept entry becomes a new element of the first response parameter, which copy then
        // fills.
        MCDResponseParameter errorResponseParameter = responseParameters.getItemByIndex(0).getParameters().addElement();
        copy(eccRespParams.getItemByIndex(p0).getParameters(), errorResponseParameter);
      }
    }
    else 
    {
      // Negative Response:
      int eCode = convertBytefieldToInt(eccResult.getResponses().getItemByIndex(0).getResponseMessage().getBytefield());

      // Set negative response text
      String errorText = "Negative Response: " + eccResult.getServiceShortName();

      // write job error to error stack
  	  jobResult.setError(mcdJobHandler.createError(JOB_ERRORCODE, "", eCode, errorText, 2051));
    }
  }

  /**
   * A type 20 child is resolved against the database DTC list to fill dtcNumber, dtc, text and
   * level. A type 17 child whose name contains statusofdtc has its status copied; other children
   * are ignored.
   */
  private void copy(MCDResponseParameters eccRespParams, MCDResponseParameter refmap) throws Exception, MCDException
  {
    for (int p0 = 0; p0 < eccRespParams.getCount(); p0++)
    {
      MCDResponseParameter testerParam = eccRespParams.getItemByIndex(p0);
		
      if (testerParam.getType() == 20)
      {
        long number = 0;
        long level = 0;
        MCDValue value = null;
        MCDValue caption1 = null;
        MCDValue additionalInfo1 = null;
        MCDValue level1 = null;
        MCDResponseParameter parameterNumber;
        MCDResponseParameter parameterCaption;
        MCDResponseParameter parameterAdditionalInfo;
        MCDResponseParameter parameterLevel;

        value = mcdJobHandler.createValue(11);
        caption1 = mcdJobHandler.createValue(14);
        additionalInfo1 = mcdJobHandler.createValue(14);
        level1 = mcdJobHandler.createValue(11);

        parameterNumber = refmap.getParameters().getItemByName("dtcNumber");
        parameterCaption = refmap.getParameters().getItemByName("dtc");
        parameterAdditionalInfo = refmap.getParameters().getItemByName("text");
        parameterLevel = refmap.getParameters().getItemByName("level");

        MCDDbDiagTroubleCode dtcFromDb = null;
        try
        {
          // Under isNewWorld, the database name comes from the parameter's own DTC; otherwise it
          // comes from its first child's short name.
          if(LibraryFactory.instance(testerParam).isNewWorld())
          {
            dtcFromDb = dtcs.getItemByName(testerParam.getDbDTC().getShortName());
          }
          else
          {
            dtcFromDb = dtcs.getItemByName(testerParam.getParameters().getItemByIndex(0).getShortName());
          }

          logDtc(dtcFromDb);
          
          number = dtcFromDb.getTroubleCode();
          value.setUint32(number);
          caption1.setValueAsString(dtcFromDb.getDisplayTroubleCode());
          additionalInfo1.setValueAsString(dtcFromDb.getDTCText());
          level = dtcFromDb.getLevel();
          level1.setUint32(level);
        }
        catch (MCDException ex)
        {
          // The fallback uses the raw response value as the number, or 0xFFFF if that read also
          // fails, with Text not found for both texts and level 255.
          try
          {
            value.setUint32(testerParam.getValue().getUint32());
          }
          catch (MCDException ex1)
          {
            error("Exception occurs at reading value of " + testerParam.getShortName() + " with message: " + getMCDError("", ex1));
          //Set the DTCNumber to 0XFFFF
            warn("DTCNumber is set to 0xFFFF");
            // 0xffff & -1 is 0xFFFF, because -1 has all bits set.
            value.setUint32(0xffff & -1);
          }
          caption1.setValueAsString("Text not found");
          additionalInfo1.setValueAsString("Text not found");
          level1.setUint32(255);
        }

        // Both paths have filled all four values, so every field is written even after a failed
        // lookup.
        parameterNumber.setValue(value);
        parameterCaption.setValue(caption1);
        parameterAdditionalInfo.setValue(additionalInfo1);
        parameterLevel.setValue(level1);
      }
      if(testerParam.getType() == 17)
      {
        if( testerParam.getShortName().toLowerCase().indexOf("statusofdtc") != -1 )
        {
          // New STATUS_OF_DTC
          Utils.copyStatusByte(testerParam, refmap);
        }
      }
    }
  }
  
  /**
   * Returns the service result, or returns null after setting a job error with VENDORCODE_SERVICE.
   */
  private MCDResult executeErrorMemSupportedService() throws MCDException 
  {
    MCDDiagComPrimitive dcp = null;
    //  try execute errormemory service 
    try 
    {
      dcp = mcdLink.createDiagComPrimitiveByName(ERRORMEM_READ_SERVICE);
      info("Executing service " + ERRORMEM_READ_SERVICE);
      logTx(dcp.getRequest());
      MCDResult envDataResult = dcp.executeSync();
      logRx(envDataResult);
      // The first response is logged before the error check, so results that end as errors are
      // logged too.
      logResponse(envDataResult.getResponses().getItemByIndex(0));

      // The primitive is removed before the error check, so it is released on both outcomes.
      mcdLink.removeDiagComPrimitive(dcp);
      // check response for errors
      if (hasRelevantError(envDataResult)) 
      {
        // Set Job error
      	jobResult.setError(envDataResult.getError());
        return null;
      }
      else
      {
        return envDataResult;
      }
    }
    catch (MCDException ex) 
    {
      String msg = "Error executing service " + ERRORMEM_READ_SERVICE; 
      String errTxt = getMCDError(msg, ex);
      jobResult.setError(mcdJobHandler.createError(JOB_ERRORCODE, "", VENDORCODE_SERVICE, errTxt, 2051));
      // dcp is null when creating the primitive failed, and then there is nothing to remove.
      if (dcp != null)
      {
        mcdLink.removeDiagComPrimitive(dcp);
      }
      return null;
    }
  }
  
  // ===========
  // Subroutines
  // ===========

  // Read DiagTroubleCode objects from database and store it in instance variable dtcs
  private boolean readDtcsFromDb(MCDJobApi apijob, MCDLogicalLink mcdlink) throws MCDException
  {
    try
    {
      // get reference to MCDDBLocation  
      dtcs = mcdlink.getDbObject().getDbLocation().getDbDTCs(0, 0);

      // An empty list replaces jobResult with a new result carrying the error, while the exception
      // path below sets the error on the existing jobResult.
      if (dtcs.getCount() == 0L)
      {
        String errTxt = "List of DTCs not available!";
        jobResult = apiJobObject.createResult(1794, 57362,
                                              errTxt, 
                                              57362, errTxt, 
                                              2051);

        jobResult.setError(apijob.createError(JOB_ERRORCODE, 
                                              "", VENDORCODE_DTCSLIST, 
                                              errTxt, 
                                              2051));
        return false;
      }
      else
      {
        return true;
      }
    }
    catch (Exception dbEx)
    {
      String msg = "Error reading DiagTroubleCodes: ";
      // Exceptions other than MCDException are described with toString.
      String errTxt = (dbEx instanceof MCDException) ?
        getMCDError(msg, (MCDException)dbEx) :
        msg + dbEx.toString();
  	   
	  jobResult.setError(apijob.createError(JOB_ERRORCODE, 
                                            "", VENDORCODE_DTCSLIST, 
                                            errTxt, 
                                            2051));
  	   
      return false;
    }
  }
}
