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

public class JobActorJobTimer_Konstante extends AbstractEcuJobTemplate {
    
    private static final String IDENTIFICATION_SERVICE = "DCX_Identification_Read";
    
    private static final String ITEM_VALUE_PARAMETER = "Item_Value";
    private static final String READ_SERVICE = "Read_Timer_Konstante_Start";
    private static final String WRITE_SERVICE = "Write_Timer_Konstante_Write";
    
    public final void executeJobTask(MCDRequestParameters requestParameters, MCDJobApi api, MCDLogicalLink link) throws MCDException{
        // An identification without a usable result returns 0. It falls through to the error
        // branch, as does any type other than 3 or 4; an MCDException of the identification ends
        // the job with that error.
        int ecuType = this.startDCXIdentificationRead(link);
        // check for ecuType
        if(ecuType == 4)
            this.startCalculationforHighLine(link, api);
        else if(ecuType == 3)
            this.startCalculationforLowLine(link, api);
        else this.error( "Fehler beim Ausführen des Service DCX_Identification" );
    }    
    
    /**
     * Bearbeitung für High-Line
     * 
     * @param link ECU-Link, über den der EEPROM-Wert gelesen und geschrieben wird.
     * @param api Die API zur Erzeugung des neuen Wertes
     * @throws MCDException Fehler bei der Kommunikation
     */
    private void startCalculationforHighLine(MCDLogicalLink link, MCDJobApi api) throws MCDException{
        info( "startCalculationforHighLine" );
        // Konstanten der Umrechnungsformel
        final int WIDTHLIMITHIGH = 65535000;
        final int WIDTHLIMITLOW= 32768;
        final int WIDTH = 512;
        
        //konstanter Wert für High-Line
        final double CLOCK = 512.1451567;
        // Definiere Differenz
        final int DIFFERENCE = WIDTHLIMITHIGH - WIDTHLIMITLOW;
        
        //start main-Service, um die Daten vom eigentlichen Prozess abzufragen. 
        MCDService readService = (MCDService)link.createDiagComPrimitiveByName(READ_SERVICE);
        // The primitive is removed before the result is read, also when the execution throws; the
        // result object is used afterwards.
        MCDResult result;
        try {
            result = readService.executeSync();
        } finally {
            link.removeDiagComPrimitive(readService);
        }
        
        //read analogData from progress-result
        long data;
        int intValue;
        // A null result or a relevant error returns without writing and without reporting an
        // error.
        if( (result != null) && !hasRelevantError(result)) {
            data = result.getResponses().getItemByIndex(0).getResponseParameters().getItemByName(ITEM_VALUE_PARAMETER).getValue().getUint32();
            info( "data: " + data );
            
            // Narrowing to int turns read values above Integer.MAX_VALUE negative. Those fall
            // outside the kept range, so they are recalculated.
            intValue = (int)data;
            info( "intValue: " + intValue );
            
            // Werte innerhalb dieses Bereichs bleiben unverändert
            if(intValue <= 36044 && intValue >= 29491){
                info( "Alter EEPROM-Wert wurde beibehalten" );

            }else{
                info( "Neuer EEPROM-Wert wird berechnet" );
                // berechne den neuen Wert
                double newValue = (((DIFFERENCE * (WIDTH - CLOCK) / CLOCK) + (WIDTH * intValue / CLOCK)));
                info( "newClockValue: " + newValue );
                MCDValue newValueforMCDService = api.createValue(11);
                // The cast to long truncates toward zero, so 21423.44 becomes 21423.
                newValueforMCDService.setUint32((long)newValue);
                info( "start "+ WRITE_SERVICE +" for HighLine" );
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
            }
        } else{return;} //end if error
    } //end of calculationformula
    
    /**
     * Bearbeitung für Low-Line
     * 
     * @param link ECU-Link, über den der EEPROM-Wert gelesen und geschrieben wird.
     * @param api Die API zur Erzeugung des neuen Wertes
     * @throws MCDException Fehler bei der Kommunikation
     */
    private void startCalculationforLowLine(MCDLogicalLink link, MCDJobApi api) throws MCDException{
        info( "startCalculationforLowLine" );
        // Konstanten der Umrechnungsformel
        final int WIDTHLIMITHIGH = 65535000;
        final int WIDTHLIMITLOW= 32768;
        final int WIDTH = 512;
        // With this CLOCK, newValue is about 0.99976533 * intValue - 15371.19. With intValue 40000
        // that gives 24619.42, written as 24619.
        final double CLOCK = 512.1201775; //konstanter Wert für Low-Line
        // Definiere Differenz
        final int DIFFERENCE = WIDTHLIMITHIGH - WIDTHLIMITLOW;
        
        //start main-Service, um die Daten vom eigentlichen Prozess abzufragen.
        MCDService readService = (MCDService)link.createDiagComPrimitiveByName(READ_SERVICE);
        MCDResult result;
        try {
            result = readService.executeSync();
        } finally {
            link.removeDiagComPrimitive(readService);
        }
        
        //read analogData from progress-result
        long data;
        int intValue;
        if( (result != null) && !hasRelevantError(result)) {
             data = result.getResponses().getItemByIndex(0).getResponseParameters().getItemByName(ITEM_VALUE_PARAMETER).getValue().getUint32();
             info( "data: " + data );
             
         intValue = (int)data;
         info( "intValue: " + intValue );
         
         // Werte innerhalb dieses Bereichs bleiben unverändert
           if(intValue <= 36044 && intValue >= 29491){
               info( "Alter EEPROM-Wert wurde beibehalten" );
               
           }else{
               info( "Neuer EEPROM-Wert wird berechnet" );
               // berechne den neuen Wert
               double newValue = ( (DIFFERENCE * (WIDTH - CLOCK) / CLOCK) + (WIDTH * intValue / CLOCK) );
               info( "newClockValue: " + newValue );
               MCDValue newValueforMCDService = api.createValue(11);
               // Truncated toward zero, as in the high-line path.
               newValueforMCDService.setUint32((long)newValue);
               info( "start "+ WRITE_SERVICE +" for LowLine" );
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
           } //end if
        }else {return;} //end if error
    } //end of calculationformula
    
    /**
     * Ruft den MCD-Service {@value #IDENTIFICATION_SERVICE} auf, der den Ident-Code ermittelt.
     * @return Den Ident-Code der Anwendungssoftware. Ist 0, 
     *         wenn kein Ident-Code ermittelt werden konnte.
     * @throws MCDException Fehler beim Ausführen des Dienstes
     */
    private int startDCXIdentificationRead(MCDLogicalLink link) throws MCDException{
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
                ecuIdent = (int) p.getValue().getUint32();
                info("SG-Ident: " + ecuIdent );
            }
        } catch (MCDException e) {
            // The primitive is removed if the exception came before its removal; the error is
            // logged and passed on, so the job ends with it.
            if (identificationService != null)
                link.removeDiagComPrimitive(identificationService);
            error( getMCDError("Fehler beim Ausführen des DCX-Identification Dienstes: ", e) );
            throw e;
        }
        return ecuIdent;
    }
}
