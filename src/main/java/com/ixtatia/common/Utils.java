package com.ixtatia.common;

import asam.d.MCDException;
import asam.d.MCDResponseParameter;
import asam.d.MCDResponseParameters;

public final class Utils {
	private Utils() {
	}

	// copy status byte parameter values into the "statusbyte" of the parameter group
	public static void copyStatusByte(MCDResponseParameter statusByteLeading, MCDResponseParameter statusParameterGroup) throws MCDException {
		// Values are copied from the children of statusByteLeading into the non-constant children
		// of the "statusbyte" entry.
		MCDResponseParameters pariRef = statusByteLeading.getParameters();
		MCDResponseParameters pariStatus = statusParameterGroup.getParameters();

		// search the parameter group for the "statusbyte"
		MCDResponseParameter statusbyteParis = pariStatus.getItemByName("statusbyte"); //$NON-NLS-1$

		// iterate over all ECU status parameters
		MCDResponseParameters statusbyte = statusbyteParis.getParameters();

		for (int i = 0; i < statusbyte.getCount(); i++) {
			MCDResponseParameter current = statusbyte.getItemByIndex(i);

			// constant items do not need explicit values
			if (current.getDbObject().isConstant())
				continue;

			// Substring match: every reference whose short name occurs in the current name is
			// applied in reference order, so the last match wins.
			for (int j = 0; j < pariRef.getCount(); j++) {
				MCDResponseParameter referenceSubItem = pariRef.getItemByIndex(j);
				String currentName = current.getShortName();

				// name contains the reference name - assign value
				if (currentName.indexOf(referenceSubItem.getShortName()) >= 0) {
					try {
						// A failing setValue is ignored so the remaining parameters are still
						// copied.
						current.setValue(referenceSubItem.getValue());
					} catch (MCDException e) {
					}
				}
			}
		}
	}
}
