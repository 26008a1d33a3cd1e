/*
 * Builds this control unit's property list as a Vector of three entries, each itself a Vector of
 * strings naming a read service, a write service and that property's parameters.
 */
package com.ixtatia.uds.tm906;

import com.ixtatia.common.AbstractJobGetPropertyList;

import java.util.Vector;

public class JobGetPropertyList extends
		AbstractJobGetPropertyList {
	/**
	 * Each entry lists the read service, the write service, an empty field
	 * and then the parameter names.
	 */
	@Override
    protected final Vector getProperties() {
		// Entries stay in the order they are added: block size and STmin first, then trace memory,
		// then the light activation event.
		Vector hResult = new Vector();

		// Holds seven elements: the read service at index 0, the write service at 1, the empty
		// field at 2, and the parameters at indexes 3 to 6.
		Vector Adjust_ISO_15765_2_Block_Size_and_STmin_Parameter = new Vector();
		Adjust_ISO_15765_2_Block_Size_and_STmin_Parameter
				.add("Adjust_ISO_15765_2_Block_Size_and_STmin_Parameter_Read");
		Adjust_ISO_15765_2_Block_Size_and_STmin_Parameter
				.add("Adjust_ISO_15765_2_Block_Size_and_STmin_Parameter_Write");
		Adjust_ISO_15765_2_Block_Size_and_STmin_Parameter.add(""); 
		// Each parameter name is added twice in a row, here and in the two entries below, so two
		// names fill four slots.
		Adjust_ISO_15765_2_Block_Size_and_STmin_Parameter
				.add("Block_Size_Value_as_defined_in_ISO_15765_2");
		Adjust_ISO_15765_2_Block_Size_and_STmin_Parameter
				.add("Block_Size_Value_as_defined_in_ISO_15765_2");
		Adjust_ISO_15765_2_Block_Size_and_STmin_Parameter
				.add("STmin_Value_as_defined_in_ISO_15765_2");
		Adjust_ISO_15765_2_Block_Size_and_STmin_Parameter
				.add("STmin_Value_as_defined_in_ISO_15765_2");
		hResult.add(Adjust_ISO_15765_2_Block_Size_and_STmin_Parameter);

		Vector Diagnostic_Trace_Memory = new Vector();
		Diagnostic_Trace_Memory.add("Diagnostic_Trace_Memory_Read");
		Diagnostic_Trace_Memory.add("Diagnostic_Trace_Memory_Write");
		Diagnostic_Trace_Memory.add(""); 
		Diagnostic_Trace_Memory.add("Test_Sequence_Version");
		Diagnostic_Trace_Memory.add("Test_Sequence_Version");
		Diagnostic_Trace_Memory.add("Diagnostic_Trace_Memory_Data_Byte");
		Diagnostic_Trace_Memory.add("Diagnostic_Trace_Memory_Data_Byte");
		hResult.add(Diagnostic_Trace_Memory);

		Vector Response_on_Event_Light_Activation_State = new Vector();
		Response_on_Event_Light_Activation_State
				.add("Response_on_Event_Light_Activation_State_Read");
		Response_on_Event_Light_Activation_State
				.add("Response_on_Event_Light_Activation_State_Write");
		Response_on_Event_Light_Activation_State.add(""); 
		// The parameter name is written with a lower-case "light activation state", unlike the
		// service names above it.
		Response_on_Event_Light_Activation_State
				.add("Response_on_Event_light_activation_state");
		Response_on_Event_Light_Activation_State
				.add("Response_on_Event_light_activation_state");
		hResult.add(Response_on_Event_Light_Activation_State);

		return hResult;
	}
}
