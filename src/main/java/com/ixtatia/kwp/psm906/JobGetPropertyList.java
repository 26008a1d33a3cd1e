/*
 * Builds the property list for AbstractJobGetPropertyList as a Vector of two inner Vectors of
 * strings. Each inner Vector starts with a read service name, a write service name and an empty
 * string. Parameter names follow, each added twice in a row.
 */
package com.ixtatia.kwp.psm906;

import com.ixtatia.common.AbstractJobGetPropertyList;

import java.util.Vector;

public class JobGetPropertyList extends AbstractJobGetPropertyList {

	protected final Vector getProperties() {
		Vector props = new Vector();

		Vector subLevel = new Vector();
		subLevel.add("gespeichert_Min_Max_Werte_analoger_Eingaenge_Read");
		subLevel.add("gespeichert_Min_Max_Werte_analoger_Eingaenge_Write");
		subLevel.add("");
		subLevel.add("E09_Min");
		subLevel.add("E09_Min");
		subLevel.add("E09_Max");
		subLevel.add("E09_Max");
		subLevel.add("E08_Min");
		subLevel.add("E08_Min");
		subLevel.add("E08_Max");
		subLevel.add("E08_Max");
		subLevel.add("E07_Min");
		subLevel.add("E07_Min");
		subLevel.add("E07_Max");
		subLevel.add("E07_Max");
		subLevel.add("E10_Min");
		subLevel.add("E10_Min");
		subLevel.add("E10_Max");
		subLevel.add("E10_Max");
		props.add(subLevel);

		// The variable is pointed at a fresh Vector, so the first group already added to props is
		// left unchanged.
		subLevel = new Vector();
		subLevel.add("ABH_CAN_FMS_Daten_Read");
		subLevel.add("ABH_CAN_FMS_Daten_Write");
		subLevel.add("");
		subLevel.add("Treibstoff_Verbrauch");
		subLevel.add("Treibstoff_Verbrauch");
		subLevel.add("Betriebsstundenzaehler");
		subLevel.add("Betriebsstundenzaehler");
		subLevel.add("HighResolution_Treibstoff_Verbrauch");
		subLevel.add("HighResolution_Treibstoff_Verbrauch");
		props.add(subLevel);

		return props;
	}
}
