/*
 * Returns one property entry with five slots. Only slot 1, the write service
 * "Lastdiagnosestatus_ruecksetzen_Write", is filled; the other slots hold empty strings.
 */
package com.ixtatia.kwp.aag169;

import com.ixtatia.common.AbstractJobGetPropertyList;

import java.util.Vector;

/**
 * Allgemeiner Diagnosejob: JobGetPropertyList
 * 
 */
public class JobGetPropertyList extends AbstractJobGetPropertyList {
    protected final Vector getProperties() {
        Vector outVector = new Vector();
        Vector Vorbereitungen = new Vector();

        Vorbereitungen.add(""); // 0: Servicename Read
        Vorbereitungen.add("Lastdiagnosestatus_ruecksetzen_Write"); // 1:
        // Servicename
        // Write
        Vorbereitungen.add(""); // 2: Servicecode Write
        Vorbereitungen.add(""); // 3: Symbolic Name
        Vorbereitungen.add(""); // 4: User Name

        // The outer vector holds one inner vector per property, in slot order 0 to 4.
        outVector.add(Vorbereitungen);

        return outVector;
    }
}
