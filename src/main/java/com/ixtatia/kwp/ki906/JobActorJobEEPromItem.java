package com.ixtatia.kwp.ki906;

import asam.d.MCDException;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponse;
import asam.d.MCDResponseParameter;
import asam.d.MCDResponseParameters;
import asam.d.MCDResult;
import asam.d.MCDService;
import asam.d.MCDValue;

import com.ixtatia.common.AbstractEcuJobTemplate;

public class JobActorJobEEPromItem extends AbstractEcuJobTemplate{
	
	private static final String ITEM_VALUE_PARAMETER = "Item_Value";
	private static final String IDENTIFICATION_SERVICE = "DCX_Identification_Read";
	private static final String READ_SERVICE = "Read_SVD2_Offset_Start";
	private static final String WRITE_SERVICE = "Write_SVD2_Offset_Write";
	
	public final void executeJobTask(MCDRequestParameters requestParameters, MCDJobApi api, MCDLogicalLink link) throws MCDException{
		// Only type 4 leads to a write. Any other value, including 0 from an identification without
		// a usable result, just logs info and never reports an error; an MCDException of the
		// identification ends the job with that error.
		int ecuType = this.startDCXIdentificationRead(link);
		// check for ecuType
		if(ecuType == 4)
			this.startCheckValueforHighLine(link, api);
		else
			this.info( "Keine Änderung durchgeführt" );
	}
	
  
    
	/**
	 * Bearbeitung für das Update des EEPROM-Wertes für High-Line
	 * 
	 * @param link ECU-Link, über den der EEPROM-Wert gelesen und geschrieben wird.
	 * @param api Die API zur Erzeugung des neuen Wertes
	 * @throws MCDException Fehler bei der Kommunikation
	 */
	private void startCheckValueforHighLine(MCDLogicalLink link, MCDJobApi api) throws MCDException{

		info( "Start " + READ_SERVICE + "_for_HighLine" );
		MCDService readService = (MCDService)link.createDiagComPrimitiveByName(READ_SERVICE);
		
		//start read-primitive
		MCDResult result;
		try {
			result = readService.executeSync();
		} finally {
			// The primitive is removed before the result is read, also when the execution
			// throws; the result object is used afterwards.
			link.removeDiagComPrimitive(readService);
		}
		
		//read data from progress-result
		long data;
		// A null result or a relevant error ends the job without writing and without reporting an
		// error.
		if( (result != null) && !hasRelevantError(result)) {
			 // Only the first response is read; the unsigned 32-bit value is held in a long.
			 data = result.getResponses().getItemByIndex(0).getResponseParameters().getItemByName(ITEM_VALUE_PARAMETER).getValue().getUint32();
			 info("data: "+data);
		} else {
			return;
		}
		
		// Only exactly 128 is replaced, always by 0; every other value is kept.
		if(data == 128){
			int newValue = 0;
			info("newValue: "+newValue);
			MCDValue newValueforMCDService = api.createValue(11);
			newValueforMCDService.setUint32(newValue);
			MCDService writeService = (MCDService)link.createDiagComPrimitiveByName(WRITE_SERVICE);
			// set new Value to the MCDItemSet
			writeService.getRequest().getRequestParameters().getItemByName(ITEM_VALUE_PARAMETER).setValue(newValueforMCDService);
			MCDResult resultforWriteService = writeService.executeSync();
			link.removeDiagComPrimitive(writeService);
			// check the result of new-value transmission
			if(resultforWriteService.hasError()){
				error( resolveError(resultforWriteService.getError()) );
			}
			info( "Neuer EEPROM-Wert wurde geschrieben" );
		} else {
			info( "Alter EEPROM-Wert wurde beibehalten" );
		}
	}
	
	/**
	 * Ruft den MCD-Service {@value #IDENTIFICATION_SERVICE} auf, der den Ident-Code ermittelt.
	 * @return Den Ident-Code der Anwendungssoftware. Ist 0, 
	 *         wenn kein Ident-Code ermittelt werden konnte.
	 * @throws MCDException Fehler beim Ausführen des Dienstes
	 */
	private int startDCXIdentificationRead(MCDLogicalLink link) throws MCDException{
        // Returns 0 on a null result or a relevant error. An MCDException is logged as info and
        // passed on, after the primitive is removed.
        info("startDCXIdentificationRead");
        
        MCDService identificationService = null;
        MCDResult identificationResult = null;
        int ecuIdent = 0;
        
        try {
            // Create Service
            identificationService = (MCDService)link.createDiagComPrimitiveByName(IDENTIFICATION_SERVICE);
            
            // Execute Service
            identificationResult = identificationService.executeSync();
            link.removeDiagComPrimitive(identificationService);
            identificationService = null;
            
            if (identificationResult != null && !hasRelevantError(identificationResult)) {
                MCDResponse firstResponse = identificationResult.getResponses().getItemByIndex(0);
                MCDResponseParameters parameters = firstResponse.getResponseParameters();
                MCDResponseParameter namedParam = parameters.getItemByName("DiagnosticVersion_STRUCTURE");
                MCDResponseParameters rParams = namedParam.getParameters();
                MCDResponseParameter p = rParams.getItemByName("Ecu_Type_ID");
                // The unsigned 32-bit value is cut to int, so values above Integer.MAX_VALUE come
                // out negative and never match 4.
                ecuIdent = (int) p.getValue().getUint32();
                info( "SG-Ident: " + ecuIdent );
            }
        } catch (MCDException e) {
            if (identificationService != null)
                link.removeDiagComPrimitive(identificationService);
            info( getMCDError("Fehler beim Ausführen des DCX-Identification Dienstes: ", e) );
            throw e;
        }
        return ecuIdent;
    }
	
}
