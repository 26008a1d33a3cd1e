package com.ixtatia.kwp.xhuagw_s;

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

		// The layout matches the other property rows, but Key_Index comes first among the
		// parameter names. Each later name follows an empty description slot.
		Vector properties1 = new Vector();
		properties1.add(""); //ServiceName
		properties1.add("Presets_AM_Write"); //RequestName
		properties1.add(""); //RequestOffset
		properties1.add(""); //RequestSearchExpression
		properties1.add("Key_Index"); //MCDRequestParameterName
		properties1.add(""); //ServiceDescription
		properties1.add("Preset_number"); //MCDRequestParameterName
		properties1.add(""); //ServiceDescription
		properties1.add("Frequency_band"); //MCDRequestParameterName
		properties1.add(""); //ServiceDescription
		properties1.add("Frequency_in_kHz"); //MCDRequestParameterName
		result.add(properties1);

		// The second row is the same as the first except for the request name and the last
		// parameter name. Keep both rows in step.
		Vector properties2 = new Vector();
		properties2.add(""); //ServiceName
		properties2.add("Presets_FM_Write"); //RequestName
		properties2.add(""); //RequestOffset
		properties2.add(""); //RequestSearchExpression
		properties2.add("Key_Index"); //MCDRequestParameterName
		properties2.add(""); //ServiceDescription
		properties2.add("Preset_number"); //MCDRequestParameterName
		properties2.add(""); //ServiceDescription
		properties2.add("Frequency_band"); //MCDRequestParameterName
		properties2.add(""); //ServiceDescription
		properties2.add("Frequency_in_100_kHz"); //MCDRequestParameterName
		result.add(properties2);
		
		return result;
	}
}
