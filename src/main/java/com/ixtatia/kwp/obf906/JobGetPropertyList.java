/*
 * Supplies AbstractJobGetPropertyList with one inner Vector: a read service name, a write service
 * name, an empty string, then one parameter name added twice.
 */
package com.ixtatia.kwp.obf906;

import com.ixtatia.common.AbstractJobGetPropertyList;

import java.util.Vector;

public class JobGetPropertyList extends AbstractJobGetPropertyList {
	protected final Vector getProperties() {
		Vector props = new Vector();

		Vector subLevel = new Vector();
		subLevel.add("Spannungsgrenzen_lesen_Read");
		subLevel.add("Spannungsgrenzen_schreiben_Write");
		subLevel.add("");
		subLevel.add("Ueberspannung_Frontscheibe");
		subLevel.add("Ueberspannung_Frontscheibe");
		props.add(subLevel);
		
		return props;
	}
}
