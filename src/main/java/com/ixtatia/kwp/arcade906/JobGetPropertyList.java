package com.ixtatia.kwp.arcade906;

import com.ixtatia.common.AbstractJobGetPropertyList;

import java.util.Vector;

/**
 * Allgemeiner Diagnosejob: JobGetPropertyList
 * 
 */
public class JobGetPropertyList extends AbstractJobGetPropertyList {

    /**
     * Returns three entries, each a five-slot vector in fixed order: read service, write service,
     * service code, symbolic name, user name. Empty strings mark unused slots.
     */
    protected final Vector getProperties() {
        Vector outVector = new Vector();
        Vector Verriegeln = new Vector();
        Vector Uebernehmen = new Vector();
        Vector VWMethode = new Vector();
        // fuer Verriegeln
        Verriegeln.add("Steuergeraet_Verriegeln_Read"); // 0: Servicename
        // Read

        Verriegeln.add("Steuergeraet_Verriegeln_Write"); // 1: Servicename

        // Write sichern
        Verriegeln.add(""); // 2: Servicecode Write

        Verriegeln.add(""); // 3: Symbolic Name

        Verriegeln.add(""); // 4: User Name

        outVector.add(Verriegeln);

        // fuer Schluesselnummer_uebernehmen
        Uebernehmen.add(""); // 0: Servicename Read

        // Write-only entry: its read slot stays empty, unlike Verriegeln.
        Uebernehmen.add("Schluesselnummer_uebernehmen_Write"); // 1: Servicename

        // Write
        Uebernehmen.add(""); // 2: Servicecode Write

        Uebernehmen.add(""); // 3: Symbolic Name

        Uebernehmen.add(""); // 4: User Name

        outVector.add(Uebernehmen);

        // fuer Umschalten auf VW-Methode
        VWMethode.add(""); // 0: Servicename Read

        VWMethode.add("Umschalten_auf_VW_Methode_Write"); // 1: Servicename

        // Write sichern
        VWMethode.add(""); // 2: Servicecode Write

        VWMethode.add(""); // 3: Symbolic Name

        VWMethode.add(""); // 4: User Name

        outVector.add(VWMethode);

        return outVector;
    }

}
