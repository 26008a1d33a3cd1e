/*
 * Returns a two-row property table. The first row pairs the ZV_Konfig read and write services with
 * five parameter paths, each listed twice. The second row names only EZS_Seriennummer_Write.
 */
package com.ixtatia.kwp.ezs_lt3;

import com.ixtatia.common.AbstractJobGetPropertyList;

import java.util.Vector;

/**
 * Class providing the properties for the EZS-LT3 device.
 *
 */
public class JobGetPropertyList extends AbstractJobGetPropertyList {

  /**
   * @return the list of properties
   */
  protected final Vector getProperties() {
    Vector result = new Vector();
    Vector row;

    row = new Vector();
    row.add("ZV_Konfig_Read");
    row.add("ZV_Konfig_Write");
    row.add("");
    row.add("ZV_Konfig_Byte_1_STRUCTURE.Nachverriegelung");
    row.add("ZV_Konfig_Byte_1_STRUCTURE.Nachverriegelung");
    row.add("ZV_Konfig_Byte_1_STRUCTURE.Blinkerrueckmeldung_bei_Zugangsberechtigung");
    row.add("ZV_Konfig_Byte_1_STRUCTURE.Blinkerrueckmeldung_bei_Zugangsberechtigung");
    row.add("ZV_Konfig_Byte_1_STRUCTURE.Beifahrertuer_selektiv");
    row.add("ZV_Konfig_Byte_1_STRUCTURE.Beifahrertuer_selektiv");
    row.add("ZV_Konfig_Byte_1_STRUCTURE.FT_bei_mech_Oeffnung_entriegeln");
    row.add("ZV_Konfig_Byte_1_STRUCTURE.FT_bei_mech_Oeffnung_entriegeln");
    row.add("v_Grenz_Geschwindigkeitsschwelle");
    row.add("v_Grenz_Geschwindigkeitsschwelle");
    result.add(row);
    // end row

    row = new Vector();
    // Unlike the doubled paths above, this row's last two entries differ: an empty string followed
    // by Seriennummer. Its first column is empty because there is no read service.
    row.add("");
    row.add("EZS_Seriennummer_Write");
    row.add("");
    row.add("");
    row.add("Seriennummer");
    result.add(row);
    // end row
    return result;
  } // end getProperties

} // end class JobGetPropertyList
