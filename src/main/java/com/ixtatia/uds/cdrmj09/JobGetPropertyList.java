/*
 * Builds a fresh nested list of nine property entries on each call and returns it. Each entry is a
 * Vector of strings with a fixed layout: a service name ending in _Read, then one ending in
 * _Write, then an empty string, then field names, each written twice in a row. The outer Vector
 * keeps entries in the order they are added, so moving a block below reorders the returned list.
 * No fields are used, so calls share no state.
 */
package com.ixtatia.uds.cdrmj09;

import com.ixtatia.common.AbstractJobGetPropertyList;

import java.util.Vector;

public class JobGetPropertyList extends AbstractJobGetPropertyList
{
	/**
	 * Marked final, so subclasses cannot supply a different list. Each call builds a new outer
	 * Vector, so a caller may change the result without affecting later calls.
	 */
	final protected Vector getProperties()
	{
		Vector properties = new Vector();

		// First entry, 13 elements: index 0 is the read service, index 1 the write service and
		// index 2 the empty string. Indexes 3 to 12 hold five station names, each twice, with
		// Station_01 at 3 and 4 and Station_05 at 11 and 12.
		Vector AM_Presets_AM = new Vector();
		AM_Presets_AM.add("AM_Presets_AM_Read");
		AM_Presets_AM.add("AM_Presets_AM_Write");
		// Every entry in this list has the empty string at index 2, so field names always begin at
		// index 3.
		AM_Presets_AM.add("");
		// Each field name is added twice in a row, so the first copy of every field sits at an odd
		// index: 3, 5, 7 and so on.
		AM_Presets_AM.add("Station_01");
		AM_Presets_AM.add("Station_01");
		AM_Presets_AM.add("Station_02");
		AM_Presets_AM.add("Station_02");
		AM_Presets_AM.add("Station_03");
		AM_Presets_AM.add("Station_03");
		AM_Presets_AM.add("Station_04");
		AM_Presets_AM.add("Station_04");
		AM_Presets_AM.add("Station_05");
		AM_Presets_AM.add("Station_05");
		properties.add(AM_Presets_AM);

		// Same 13-element layout as the entry above. The five station field names are identical;
		// only the read and write service names differ.
		Vector AM_Presets_LW = new Vector();
		AM_Presets_LW.add("AM_Presets_LW_Read");
		AM_Presets_LW.add("AM_Presets_LW_Write");
		AM_Presets_LW.add("");
		AM_Presets_LW.add("Station_01");
		AM_Presets_LW.add("Station_01");
		AM_Presets_LW.add("Station_02");
		AM_Presets_LW.add("Station_02");
		AM_Presets_LW.add("Station_03");
		AM_Presets_LW.add("Station_03");
		AM_Presets_LW.add("Station_04");
		AM_Presets_LW.add("Station_04");
		AM_Presets_LW.add("Station_05");
		AM_Presets_LW.add("Station_05");
		properties.add(AM_Presets_LW);

		// Third preset entry, again with five station pairs. The three blocks differ only in the
		// _AM, _LW and _SW parts of their service names.
		Vector AM_Presets_SW = new Vector();
		AM_Presets_SW.add("AM_Presets_SW_Read");
		AM_Presets_SW.add("AM_Presets_SW_Write");
		AM_Presets_SW.add("");
		AM_Presets_SW.add("Station_01");
		AM_Presets_SW.add("Station_01");
		AM_Presets_SW.add("Station_02");
		AM_Presets_SW.add("Station_02");
		AM_Presets_SW.add("Station_03");
		AM_Presets_SW.add("Station_03");
		AM_Presets_SW.add("Station_04");
		AM_Presets_SW.add("Station_04");
		AM_Presets_SW.add("Station_05");
		AM_Presets_SW.add("Station_05");
		properties.add(AM_Presets_SW);

		// Nine elements: the two services, the empty string, then three temperature field pairs,
		// so the last field sits at indexes 7 and 8.
		Vector CD_Temperature_Setup = new Vector();
		CD_Temperature_Setup.add("CD_Temperature_Setup_Read");
		CD_Temperature_Setup.add("CD_Temperature_Setup_Write");
		CD_Temperature_Setup.add("");
		CD_Temperature_Setup.add("CD_Shutdown_Temp");
		CD_Temperature_Setup.add("CD_Shutdown_Temp");
		CD_Temperature_Setup.add("CD_Recovery_Temp");
		CD_Temperature_Setup.add("CD_Recovery_Temp");
		CD_Temperature_Setup.add("CD_Volume_Cutoff_Temp");
		CD_Temperature_Setup.add("CD_Volume_Cutoff_Temp");
		properties.add(CD_Temperature_Setup);

		// Largest preset entry: ten station pairs after the three leading strings give 3 + 20 = 23
		// elements, twice the station count of the other preset blocks.
		Vector FM_Presets = new Vector();
		FM_Presets.add("FM_Presets_Read");
		FM_Presets.add("FM_Presets_Write");
		FM_Presets.add("");
		FM_Presets.add("Station_01");
		FM_Presets.add("Station_01");
		FM_Presets.add("Station_02");
		FM_Presets.add("Station_02");
		FM_Presets.add("Station_03");
		FM_Presets.add("Station_03");
		FM_Presets.add("Station_04");
		FM_Presets.add("Station_04");
		FM_Presets.add("Station_05");
		FM_Presets.add("Station_05");
		FM_Presets.add("Station_06");
		FM_Presets.add("Station_06");
		FM_Presets.add("Station_07");
		FM_Presets.add("Station_07");
		FM_Presets.add("Station_08");
		FM_Presets.add("Station_08");
		FM_Presets.add("Station_09");
		FM_Presets.add("Station_09");
		FM_Presets.add("Station_10");
		FM_Presets.add("Station_10");
		properties.add(FM_Presets);

		// Eleven step names, from Illumination_Step_00 to Illumination_Step_100, each doubled, so
		// 3 + 22 = 25 elements. The numbers are only part of the strings; nothing here computes
		// them.
		Vector LCD_Illumination_Values_VW = new Vector();
		LCD_Illumination_Values_VW.add("LCD_Illumination_Values_VW_Read");
		LCD_Illumination_Values_VW.add("LCD_Illumination_Values_VW_Write");
		LCD_Illumination_Values_VW.add("");
		LCD_Illumination_Values_VW.add("Illumination_Step_00");
		LCD_Illumination_Values_VW.add("Illumination_Step_00");
		LCD_Illumination_Values_VW.add("Illumination_Step_20");
		LCD_Illumination_Values_VW.add("Illumination_Step_20");
		LCD_Illumination_Values_VW.add("Illumination_Step_28");
		LCD_Illumination_Values_VW.add("Illumination_Step_28");
		LCD_Illumination_Values_VW.add("Illumination_Step_36");
		LCD_Illumination_Values_VW.add("Illumination_Step_36");
		LCD_Illumination_Values_VW.add("Illumination_Step_44");
		LCD_Illumination_Values_VW.add("Illumination_Step_44");
		LCD_Illumination_Values_VW.add("Illumination_Step_56");
		LCD_Illumination_Values_VW.add("Illumination_Step_56");
		LCD_Illumination_Values_VW.add("Illumination_Step_64");
		LCD_Illumination_Values_VW.add("Illumination_Step_64");
		LCD_Illumination_Values_VW.add("Illumination_Step_73");
		LCD_Illumination_Values_VW.add("Illumination_Step_73");
		LCD_Illumination_Values_VW.add("Illumination_Step_82");
		LCD_Illumination_Values_VW.add("Illumination_Step_82");
		LCD_Illumination_Values_VW.add("Illumination_Step_91");
		LCD_Illumination_Values_VW.add("Illumination_Step_91");
		LCD_Illumination_Values_VW.add("Illumination_Step_100");
		LCD_Illumination_Values_VW.add("Illumination_Step_100");
		properties.add(LCD_Illumination_Values_VW);

		// Uses the same eleven step names as the entry above; only its read and write service
		// names differ.
		Vector LED_Illumination_Values_VW = new Vector();
		LED_Illumination_Values_VW.add("LED_Illumination_Values_VW_Read");
		LED_Illumination_Values_VW.add("LED_Illumination_Values_VW_Write");
		LED_Illumination_Values_VW.add("");
		LED_Illumination_Values_VW.add("Illumination_Step_00");
		LED_Illumination_Values_VW.add("Illumination_Step_00");
		LED_Illumination_Values_VW.add("Illumination_Step_20");
		LED_Illumination_Values_VW.add("Illumination_Step_20");
		LED_Illumination_Values_VW.add("Illumination_Step_28");
		LED_Illumination_Values_VW.add("Illumination_Step_28");
		LED_Illumination_Values_VW.add("Illumination_Step_36");
		LED_Illumination_Values_VW.add("Illumination_Step_36");
		LED_Illumination_Values_VW.add("Illumination_Step_44");
		LED_Illumination_Values_VW.add("Illumination_Step_44");
		LED_Illumination_Values_VW.add("Illumination_Step_56");
		LED_Illumination_Values_VW.add("Illumination_Step_56");
		LED_Illumination_Values_VW.add("Illumination_Step_64");
		LED_Illumination_Values_VW.add("Illumination_Step_64");
		LED_Illumination_Values_VW.add("Illumination_Step_73");
		LED_Illumination_Values_VW.add("Illumination_Step_73");
		LED_Illumination_Values_VW.add("Illumination_Step_82");
		LED_Illumination_Values_VW.add("Illumination_Step_82");
		LED_Illumination_Values_VW.add("Illumination_Step_91");
		LED_Illumination_Values_VW.add("Illumination_Step_91");
		LED_Illumination_Values_VW.add("Illumination_Step_100");
		LED_Illumination_Values_VW.add("Illumination_Step_100");
		properties.add(LED_Illumination_Values_VW);

		// Smallest entry: one field pair after the three leading strings, giving five elements.
		Vector Response_on_Event_Light_Activation_State = new Vector();
		Response_on_Event_Light_Activation_State.add("Response_on_Event_Light_Activation_State_Read");
		Response_on_Event_Light_Activation_State.add("Response_on_Event_Light_Activation_State_Write");
		Response_on_Event_Light_Activation_State.add("");
		Response_on_Event_Light_Activation_State.add("Response_on_Event_light_activation_state");
		Response_on_Event_Light_Activation_State.add("Response_on_Event_light_activation_state");
		properties.add(Response_on_Event_Light_Activation_State);

		// Ninth and last entry: five station pairs, like the three AM preset blocks.
		Vector WB_Presets = new Vector();
		WB_Presets.add("WB_Presets_Read");
		WB_Presets.add("WB_Presets_Write");
		WB_Presets.add("");
		WB_Presets.add("Station_01");
		WB_Presets.add("Station_01");
		WB_Presets.add("Station_02");
		WB_Presets.add("Station_02");
		WB_Presets.add("Station_03");
		WB_Presets.add("Station_03");
		WB_Presets.add("Station_04");
		WB_Presets.add("Station_04");
		WB_Presets.add("Station_05");
		WB_Presets.add("Station_05");
		properties.add(WB_Presets);

		// The result holds nine entries in the order they were added above.
		return properties;
	}
}
