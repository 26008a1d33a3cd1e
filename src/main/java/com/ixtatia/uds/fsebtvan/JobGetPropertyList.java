/*
 * Builds a property table as a Vector of seven entry Vectors, appended in a fixed order. Each
 * entry holds a read service name, a write service name and an empty string, followed by value
 * names that are each added twice in a row.
 */
package com.ixtatia.uds.fsebtvan;

import com.ixtatia.common.AbstractJobGetPropertyList;

import java.util.Vector;

public class JobGetPropertyList extends AbstractJobGetPropertyList
{
    /**
     * New Vectors are built on every call, and the raw types returned hold only Strings.
     */
    protected final Vector getProperties()
    {
        Vector properties = new Vector();

        // entry is rebound to a new Vector before each group, so an entry already added does not
        // gain the next group's names.
        Vector entry = new Vector();
        
        entry.add("Adjust_ISO_15765_2_Block_Size_and_STmin_Parameter_Read");
        entry.add("Adjust_ISO_15765_2_Block_Size_and_STmin_Parameter_Write");
        entry.add("");
        // This entry is the only one with two value names, block size then STmin, which gives it
        // seven elements.
        entry.add("Block_Size_Value_as_defined_in_ISO_15765_2");
        entry.add("Block_Size_Value_as_defined_in_ISO_15765_2");
        entry.add("STmin_Value_as_defined_in_ISO_15765_2");
        entry.add("STmin_Value_as_defined_in_ISO_15765_2");
        properties.add( entry );
        
        entry = new Vector();
        entry.add("Blue_LED_Read");
        entry.add("Blue_LED_Write");
        entry.add("");
        entry.add("Indikationszeit_in_1_s");
        entry.add("Indikationszeit_in_1_s");
        properties.add( entry );

        entry = new Vector();
        entry.add("Bluetooth_Read");
        entry.add("Bluetooth_Write");
        entry.add("");
        entry.add("PIN");
        entry.add("PIN");
        properties.add( entry );

        entry = new Vector();
        entry.add("Diagnostic_Trace_Memory_Read");
        entry.add("Diagnostic_Trace_Memory_Write");
        entry.add("");
        entry.add("Diagnose_Tracingspeicher");
        entry.add("Diagnose_Tracingspeicher");
        properties.add( entry );

        entry = new Vector();
        entry.add("Mikrofon_Read");
        entry.add("Mikrofon_Write");
        entry.add("");
        entry.add("Gain");
        entry.add("Gain");
        properties.add( entry );

        entry = new Vector();
        entry.add("Nachlaufzeit_Read");
        entry.add("Nachlaufzeit_Write");
        entry.add("");
        entry.add("Nachlaufzeit");
        entry.add("Nachlaufzeit");
        properties.add( entry );

        entry = new Vector();
        entry.add("Tastestatus_gespeichert_Read");
        entry.add("Tastestatus_gespeichert_Write");
        entry.add("");
        // The key-status entry is the longest, with four key flags named as fields of
        // SG_Tasten_STRUCTURE, eleven elements in all.
        entry.add("SG_Tasten_STRUCTURE.Taste_Links_betaetigt");
        entry.add("SG_Tasten_STRUCTURE.Taste_Links_betaetigt");
        entry.add("SG_Tasten_STRUCTURE.Taste_Oben_betaetigt");
        entry.add("SG_Tasten_STRUCTURE.Taste_Oben_betaetigt");
        entry.add("SG_Tasten_STRUCTURE.Taste_Unten_betaetigt");
        entry.add("SG_Tasten_STRUCTURE.Taste_Unten_betaetigt");
        entry.add("SG_Tasten_STRUCTURE.Taste_Rechts_betaetigt");
        entry.add("SG_Tasten_STRUCTURE.Taste_Rechts_betaetigt");
        properties.add( entry );

        // Entries come back in insertion order, starting with the ISO 15765-2 parameters and
        // ending with the stored key status.
        return properties;
    }
}
