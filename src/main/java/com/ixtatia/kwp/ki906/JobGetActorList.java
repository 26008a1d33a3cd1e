package com.ixtatia.kwp.ki906;

import asam.d.MCDDbFunctionalClasses;
import asam.d.MCDDbJob;
import asam.d.MCDDbJobs;
import asam.d.MCDException;
import asam.d.MCDLogicalLink;

import java.util.ArrayList;
import java.util.Arrays;

public class JobGetActorList extends com.ixtatia.common.JobGetActorList{

    /**
     * Füge zusätzlich zu den durch die Grundklasse getesteten Jobs 
     * noch die Jobs JobActorJobTimer_Konstante und JobActorJobEEPromItem hinzu
     * sofern die entsprechenden Services vorhanden sind.
     */
    public final void addAdditionalActorJobs(MCDLogicalLink link) throws MCDException {

        // Only jobs in the functional class VW_IO_Control are considered. Of those, only the two
        // named jobs can be added here.
        MCDDbJobs mcdDbJobs = link.getDbObject().getDbLocation().getDbJobs();

        for(int i =0; i < mcdDbJobs.getCount(); i++){
            MCDDbJob dbjob = mcdDbJobs.getItemByIndex(i);
            
            //retrieve functional-classes
            MCDDbFunctionalClasses functionalClasses = dbjob.getDbFunctionalClasses();
            
            String[] functionalClassNames = functionalClasses.getNames();
            boolean isActorJob = false;
            // check all entry of the functionalClasses for matching the group "VW_IO_Control" 
            for(int j=0; j < functionalClassNames.length; j++){
                if(functionalClassNames[j].equals("VW_IO_Control")){
                    isActorJob = true;
                    break;
                }
            }   
            // überspringe nicht benutzte Jobs
            if(!isActorJob) continue;
            String shortname = dbjob.getShortName();
            boolean isSuiteable = false;
            // haben die Jobs JobActorJobTimer_Konstante und JobActorJobEEPromItem passende Services?
            String[] diagServices = link.getDbObject().getDbLocation().getDbDiagServices().getNames();
            // Liste in einen ArrayList umwandeln, um bequemer den Inhalt zu prüfen
            ArrayList serviceNameList = new ArrayList(Arrays.asList(diagServices));
            
            // Job names match regardless of case. Service names must match exactly.
            if(shortname.equalsIgnoreCase("JobActorJobTimer_Konstante")){
                // The read service alone decides suitability; the write service is not checked.
                if(serviceNameList.contains("Read_Timer_Konstante_Start")) isSuiteable = true;
            }else if(shortname.equalsIgnoreCase("JobActorJobEEPromItem")){
                if(serviceNameList.contains("Read_SVD2_Offset_Start")) isSuiteable = true;
            }
            
            if(isSuiteable){
                // A job listed twice in the database is added twice.
                String inf[] = {shortname, "0"};
                actorVector.addElement(inf);
            }
        } // end of outer for
    }

}
