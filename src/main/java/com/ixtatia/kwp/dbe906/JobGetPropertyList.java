/*
 * Supplies the base job with a fixed list of nine property entries, each a Vector of strings.
 * Every entry holds a read service name, then a write service name, then an empty string, then
 * names in pairs. In each pair, the first slot is empty when the entry has no read service, and
 * the second when the write service only deletes data. Each call builds new Vectors rather than
 * reusing earlier ones.
 */
package com.ixtatia.kwp.dbe906;

import com.ixtatia.common.AbstractJobGetPropertyList;

/**
 * Diese Klasse implementiert den Programmjob "GetPropertyList".
 */
public class JobGetPropertyList
    extends AbstractJobGetPropertyList
{

    /**
     * Liefert alle verwendeten Identifier dieser Station.
     * 
     * @return Liste mit Identifier
     */
    protected final java.util.Vector getProperties()
    {
        // Raw Vector types are used, so the elements come back as plain Objects and any consumer
        // has to cast them to Vector and String.
        java.util.Vector properties = new java.util.Vector();
        java.util.Vector property;

        // The counter uses the same identifier in both slots of its pair, so one name serves the
        // read side and the write side.
        property = new java.util.Vector();
        property.add("SD_Nachnormierung_Read");
        property.add("SD_Nachnormierung_Write");
        property.add("");
        property.add("SD_Nachnormierungszaehler");
        property.add("SD_Nachnormierungszaehler");
        properties.add(property);

        property = new java.util.Vector();
        // Two pairs follow, so this entry carries two values, Kennung and Daten, each named the
        // same on both sides.
        property.add("RLS_Daten_download_Read");
        property.add("RLS_Daten_download_Write");
        property.add("");
        property.add("Kennung");
        property.add("Kennung");
        property.add("Daten");
        property.add("Daten");
        properties.add(property);

        property = new java.util.Vector();
        property.add("EDW_Alarmursachenspeicher_Read");
        property.add("EDW_Alarmursachenspeicher_loeschen_Write");
        property.add("");
        // Ten result names, each paired with an empty write slot, because the write service
        // deletes the memory and takes none of these values.
        property.add("aktuellste_Ausloeseursache");
        property.add("");
        property.add("Ausloeseursache_1");
        property.add("");
        property.add("Ausloeseursache_2");
        property.add("");
        property.add("Ausloeseursache_3");
        property.add("");
        property.add("Ausloeseursache_4");
        property.add("");
        property.add("Ausloeseursache_5");
        property.add("");
        property.add("Ausloeseursache_6");
        property.add("");
        property.add("Ausloeseursache_7");
        property.add("");
        property.add("Ausloeseursache_8");
        property.add("");
        property.add("aelteste_Ausloeseursache");
        property.add("");
        properties.add(property);

        property = new java.util.Vector();
        property.add("EDW_Schaerfen_Entschaerfen_Read");
        property.add("EDW_Schaerfen_Entschaerfen_Write");
        property.add("");
        property.add("EDW_geschaerft");
        property.add("EDW_geschaerft");
        properties.add(property);

        property = new java.util.Vector();
        property.add("EDW_Alarmmaskierung_Read");
        property.add("EDW_Alarmmaskierung_Write");
        property.add("");
        property.add("Alarm_maskieren");
        property.add("Alarm_maskieren");
        properties.add(property);

        property = new java.util.Vector();
        property.add("EDW_Sonderfunktionen_Read");
        property.add("EDW_Sonderfunktionen_Write");
        property.add("");
        property.add("Sonderfunktionen_Land");
        property.add("Sonderfunktionen_Land");
        properties.add(property);

        property = new java.util.Vector();
        // With no read service, the pair below leaves its read slot empty and names only
        // Kennungsbyte on the write side.
        property.add("");
        property.add("Transmissionsdaten_UPLOAD_Write");
        property.add("");
        property.add("");
        property.add("Kennungsbyte");
        properties.add(property);

        property = new java.util.Vector();
        property.add("SD_Relais_Schaltrichtung_Read");
        property.add("SD_Relais_Schaltrichtung_Write");
        property.add("");
        property.add("Schaltrichtung_Relais");
        property.add("Schaltrichtung_Relais");
        properties.add(property);

        property = new java.util.Vector();
        // An empty read service plus one fully empty pair: the entry names only a write service
        // and no values.
        property.add("");
        property.add("SHD_Entnormiergrund_und_Stati_Regenschliessen_loeschen_Write");
        property.add("");
        property.add("");
        property.add("");
        properties.add(property);

        return properties;
    }
}
