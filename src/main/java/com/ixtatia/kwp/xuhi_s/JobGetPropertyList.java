package com.ixtatia.kwp.xuhi_s;

import com.ixtatia.common.AbstractJobGetPropertyList;

import java.util.Vector;

/**
 * Class to generate the property list for a specific EcuJob.<br/>
 * <br/>
 * Description: Class to get and set some MCD job specific informations<br>
 */
public class JobGetPropertyList extends AbstractJobGetPropertyList {

	/**
	* Properties from the service table.
	* The default value "" means you don't use this parameter on service identification.<br/>
	*/
	protected final Vector getProperties() {
		Vector result = new Vector ();

		
		// This row ends right after its single parameter name, with no trailing description slot,
		// so rows need not have equal length.
		Vector properties1 = new Vector();
		properties1.add(""); //ServiceName
		properties1.add("Cradle_installed_Write"); //RequestName
		properties1.add(""); //RequestOffset
		properties1.add(""); //RequestSearchExpression
		properties1.add("Cradle_installed"); //MCDRequestParameterName
		result.add(properties1);
		
		// The second row has two parameter names, separated by one empty description slot.
		Vector properties2 = new Vector();
		properties2.add(""); //ServiceName
		properties2.add("Bluetooth_Host_Name_Write"); //RequestName
		properties2.add(""); //RequestOffset
		properties2.add(""); //RequestSearchExpression
		properties2.add("BT_Address"); //MCDRequestParameterName
		properties2.add(""); //ServiceDescription
		properties2.add("BT_Name"); //MCDRequestParameterName
		result.add(properties2);
		
		return result;
	}
}
