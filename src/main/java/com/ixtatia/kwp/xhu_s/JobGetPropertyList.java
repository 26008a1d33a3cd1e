package com.ixtatia.kwp.xhu_s;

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

		// This is the only row. It has the four fixed leading slots, then two request parameter
		// names with an empty description slot between them.
		Vector properties1 = new Vector();
		properties1.add(""); //ServiceName
		properties1.add("FAN_Write"); //RequestName
		properties1.add(""); //RequestOffset
		properties1.add(""); //RequestSearchExpression
		properties1.add("FAN_Select"); //MCDRequestParameterName
		properties1.add(""); //ServiceDescription
		properties1.add("Operating_Mode"); //MCDRequestParameterName
		result.add(properties1);
		
		return result;
	}
}
