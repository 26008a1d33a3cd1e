/*
 * Builds this ECU's property table as a Vector of rows, each a Vector of strings. Every row holds
 * a read service name, a write service name, an empty third entry, and then parameter paths given
 * twice in a row. An empty read name marks a service that is only written.
 */
package com.ixtatia.kwp.esp906;

import com.ixtatia.common.AbstractJobGetPropertyList;

import java.util.Vector;

/**
 * Die Property-Liste für das ESP906.
 */
public class JobGetPropertyList extends AbstractJobGetPropertyList {

  /**
   * Liefert die Properties.
   * @return die Properties.
   */
  protected final Vector getProperties() {
    // Rows are appended in the order written here, so the outer Vector ends up with six rows, from
    // the empty-weight services at index 0 to the test-release services at index 5.
    Vector result = new Vector();
    // The local is reassigned to a new Vector before each row, so no two rows share storage.
    Vector row;

    row = new Vector();
    row.add("Fahrzeugleergewicht_DT_Read");
    row.add("Fahrzeugleergewicht_DT_Write");
    row.add("");
    row.add("Daten");
    row.add("Daten");
    result.add(row);

    // Both EEPROM-init rows carry only a write service name; their other four entries are empty
    // strings, so they list no parameters.
    row = new Vector();
    row.add("");
    row.add("EEPPROM_Init_after_flash_SC_1a_Write");
    row.add("");
    row.add("");
    row.add("");
    result.add(row);

    row = new Vector();
    row.add("");
    row.add("EEPPROM_Init_after_flash_SC_1b_Write");
    row.add("");
    row.add("");
    row.add("");
    result.add(row);

    row = new Vector();
    row.add("Status_Ereignis_Fehler_Read");
    row.add("Status_Ereignis_Fehler_Write");
    row.add("");
    row.add("Datenbyte_1_STRUCTURE.Lesen_Ereignis_Fehler");
    row.add("Datenbyte_1_STRUCTURE.Lesen_Ereignis_Fehler");
    result.add(row);

    row = new Vector();
    row.add("Status_ROE_Read");
    row.add("Status_ROE_Write");
    row.add("");
    row.add("Datenbyte_1_STRUCTURE.ROE_on_ID722h");
    row.add("Datenbyte_1_STRUCTURE.ROE_on_ID722h");
    result.add(row);

    // After the three fixed columns this row has seven paths, each given twice, for 17 entries in
    // total, so rows differ in length.
    row = new Vector();
    row.add("Fahr_Test_Read");
    row.add("Fahr_Test_Write");
    row.add("");
    row.add("Parameter_3_STRUCTURE.Freigabe_Empfindlichkeitstest_YRS_Sensor");
    row.add("Parameter_3_STRUCTURE.Freigabe_Empfindlichkeitstest_YRS_Sensor");
    row.add("Parameter_3_STRUCTURE.Freigabe_Empfindlichkeitstest_AYS_Sensor");
    row.add("Parameter_3_STRUCTURE.Freigabe_Empfindlichkeitstest_AYS_Sensor");
    row.add("Parameter_3_STRUCTURE.Freigabe_Plausibilitaetstest_SAS_Sensor");
    row.add("Parameter_3_STRUCTURE.Freigabe_Plausibilitaetstest_SAS_Sensor");
    row.add("Parameter_3_STRUCTURE.Freigabe_Offset_Test_YRS_Sensor");
    row.add("Parameter_3_STRUCTURE.Freigabe_Offset_Test_YRS_Sensor");
    row.add("Parameter_3_STRUCTURE.Timeout_Eigenschaften");
    row.add("Parameter_3_STRUCTURE.Timeout_Eigenschaften");
    row.add("Parameter_4_STRUCTURE.Freigabe_Drucksensor_Test");
    row.add("Parameter_4_STRUCTURE.Freigabe_Drucksensor_Test");
    row.add("Parameter_4_STRUCTURE.Freigabe_Offset_Test_AYS_Sensor");
    row.add("Parameter_4_STRUCTURE.Freigabe_Offset_Test_AYS_Sensor");
    row.add("Parameter_4_STRUCTURE.Freigabe_BITE_Test_YRS_Sensor");
    row.add("Parameter_4_STRUCTURE.Freigabe_BITE_Test_YRS_Sensor");
    result.add(row);
    return result;
  }

}
