/*
 * Builds a fresh nested list of 32 property entries on each call and returns it. Each entry is a
 * Vector of strings: a read service name, a write service name, an empty string, then field names
 * each written twice in a row. Most entries carry a single field named Value. A few list date,
 * time or multi-field records, and one entry near the end has no read service and a single
 * unrepeated field. Entry order follows the order of the add calls, and no state is kept between
 * calls.
 */
package com.ixtatia.uds.dtco906;

import com.ixtatia.common.AbstractJobGetPropertyList;

import java.util.Vector;

public class JobGetPropertyList extends AbstractJobGetPropertyList
{
	/**
	 * Not final, unlike the similar method in the cdrmj09 package, so a subclass may override it.
	 * The result is rebuilt from scratch on every call.
	 */
	protected Vector getProperties()
	{
		// Raw Vector types are used: the inner lists hold Strings and this outer one holds the
		// inner Vectors.
		Vector properties = new Vector();
		
		// 13 elements: after the two services and the empty string come five day-count fields,
		// each doubled, from ControlDays at indexes 3 and 4 to PeriodicInspectionDays at 11 and
		// 12.
		Vector WarnBeforeExpiryDates = new Vector();
		WarnBeforeExpiryDates.add("WarnBeforeExpiryDates_Read");
		WarnBeforeExpiryDates.add("WarnBeforeExpiryDates_Write");
		// All 32 entries have an empty string at index 2, so field names never start before index
		// 3.
		WarnBeforeExpiryDates.add("");
		WarnBeforeExpiryDates.add("ControlDays");
		WarnBeforeExpiryDates.add("ControlDays");
		WarnBeforeExpiryDates.add("DriverDays");
		WarnBeforeExpiryDates.add("DriverDays");
		WarnBeforeExpiryDates.add("WorkshopDays");
		WarnBeforeExpiryDates.add("WorkshopDays");
		WarnBeforeExpiryDates.add("CompanyDays");
		WarnBeforeExpiryDates.add("CompanyDays");
		WarnBeforeExpiryDates.add("PeriodicInspectionDays");
		WarnBeforeExpiryDates.add("PeriodicInspectionDays");
		properties.add(WarnBeforeExpiryDates);

		// This is the single-field form used by 23 of the 32 entries: two services, the empty
		// string and Value twice, five elements in all.
		Vector MilitaryBlackoutLightingMode = new Vector();
		MilitaryBlackoutLightingMode.add("MilitaryBlackoutLightingMode_Read");
		MilitaryBlackoutLightingMode.add("MilitaryBlackoutLightingMode_Write");
		MilitaryBlackoutLightingMode.add("");
		MilitaryBlackoutLightingMode.add("Value");
		MilitaryBlackoutLightingMode.add("Value");
		properties.add(MilitaryBlackoutLightingMode);

		// 19 elements: after the three leading strings come eight date and time fields, from
		// Seconds to LocalHourOffset, each doubled (3 + 16).
		Vector TimeDate = new Vector();
		TimeDate.add("TimeDate_Read");
		TimeDate.add("TimeDate_Write");
		TimeDate.add("");
		TimeDate.add("Seconds");
		TimeDate.add("Seconds");
		TimeDate.add("Minutes");
		TimeDate.add("Minutes");
		TimeDate.add("Hours");
		TimeDate.add("Hours");
		TimeDate.add("Month");
		TimeDate.add("Month");
		TimeDate.add("Day");
		TimeDate.add("Day");
		TimeDate.add("Year");
		TimeDate.add("Year");
		TimeDate.add("LocalMinuteOffset");
		TimeDate.add("LocalMinuteOffset");
		TimeDate.add("LocalHourOffset");
		TimeDate.add("LocalHourOffset");
		properties.add(TimeDate);

		Vector RepairShopCodeOrTesterSerialNumber = new Vector();
		RepairShopCodeOrTesterSerialNumber.add("RepairShopCodeOrTesterSerialNumber_Read");
		RepairShopCodeOrTesterSerialNumber.add("RepairShopCodeOrTesterSerialNumber_Write");
		RepairShopCodeOrTesterSerialNumber.add("");
		RepairShopCodeOrTesterSerialNumber.add("Value");
		RepairShopCodeOrTesterSerialNumber.add("Value");
		properties.add(RepairShopCodeOrTesterSerialNumber);

		// Nine elements holding only Month, Day and Year, in the same order those three appear in
		// the TimeDate entry.
		Vector NextCalibrationDate = new Vector();
		NextCalibrationDate.add("NextCalibrationDate_Read");
		NextCalibrationDate.add("NextCalibrationDate_Write");
		NextCalibrationDate.add("");
		NextCalibrationDate.add("Month");
		NextCalibrationDate.add("Month");
		NextCalibrationDate.add("Day");
		NextCalibrationDate.add("Day");
		NextCalibrationDate.add("Year");
		NextCalibrationDate.add("Year");
		properties.add(NextCalibrationDate);

		// This and the next three illumination entries all use the single-Value form; only their
		// service names differ.
		Vector MinimumDisplayIllumination = new Vector();
		MinimumDisplayIllumination.add("MinimumDisplayIllumination_Read");
		MinimumDisplayIllumination.add("MinimumDisplayIllumination_Write");
		MinimumDisplayIllumination.add("");
		MinimumDisplayIllumination.add("Value");
		MinimumDisplayIllumination.add("Value");
		properties.add(MinimumDisplayIllumination);

		Vector MinimumButtonIllumination = new Vector();
		MinimumButtonIllumination.add("MinimumButtonIllumination_Read");
		MinimumButtonIllumination.add("MinimumButtonIllumination_Write");
		MinimumButtonIllumination.add("");
		MinimumButtonIllumination.add("Value");
		MinimumButtonIllumination.add("Value");
		properties.add(MinimumButtonIllumination);

		Vector MaximumDisplayIllumination = new Vector();
		MaximumDisplayIllumination.add("MaximumDisplayIllumination_Read");
		MaximumDisplayIllumination.add("MaximumDisplayIllumination_Write");
		MaximumDisplayIllumination.add("");
		MaximumDisplayIllumination.add("Value");
		MaximumDisplayIllumination.add("Value");
		properties.add(MaximumDisplayIllumination);

		Vector MaximumButtonIllumination = new Vector();
		MaximumButtonIllumination.add("MaximumButtonIllumination_Read");
		MaximumButtonIllumination.add("MaximumButtonIllumination_Write");
		MaximumButtonIllumination.add("");
		MaximumButtonIllumination.add("Value");
		MaximumButtonIllumination.add("Value");
		properties.add(MaximumButtonIllumination);

		Vector IlluminationInput = new Vector();
		IlluminationInput.add("IlluminationInput_Read");
		IlluminationInput.add("IlluminationInput_Write");
		IlluminationInput.add("");
		IlluminationInput.add("Value");
		IlluminationInput.add("Value");
		properties.add(IlluminationInput);

		// This entry and the later HighResolutionTotalVehicleDistance entry are separate
		// single-Value entries, each with its own services.
		Vector HighResolutionTripDistance = new Vector();
		HighResolutionTripDistance.add("HighResolutionTripDistance_Read");
		HighResolutionTripDistance.add("HighResolutionTripDistance_Write");
		HighResolutionTripDistance.add("");
		HighResolutionTripDistance.add("Value");
		HighResolutionTripDistance.add("Value");
		properties.add(HighResolutionTripDistance);

		Vector DisplayBacklightSelection = new Vector();
		DisplayBacklightSelection.add("DisplayBacklightSelection_Read");
		DisplayBacklightSelection.add("DisplayBacklightSelection_Write");
		DisplayBacklightSelection.add("");
		DisplayBacklightSelection.add("Value");
		DisplayBacklightSelection.add("Value");
		properties.add(DisplayBacklightSelection);

		Vector WVehicleCharacteristicFactor = new Vector();
		WVehicleCharacteristicFactor.add("WVehicleCharacteristicFactor_Read");
		WVehicleCharacteristicFactor.add("WVehicleCharacteristicFactor_Write");
		WVehicleCharacteristicFactor.add("");
		WVehicleCharacteristicFactor.add("Value");
		WVehicleCharacteristicFactor.add("Value");
		properties.add(WVehicleCharacteristicFactor);

		// A single-Value entry of its own, separate from the three-field NextCalibrationDate
		// record.
		Vector DaysLeftUntilNextCalibration = new Vector();
		DaysLeftUntilNextCalibration.add("DaysLeftUntilNextCalibration_Read");
		DaysLeftUntilNextCalibration.add("DaysLeftUntilNextCalibration_Write");
		DaysLeftUntilNextCalibration.add("");
		DaysLeftUntilNextCalibration.add("Value");
		DaysLeftUntilNextCalibration.add("Value");
		properties.add(DaysLeftUntilNextCalibration);

		// The two offset adjusters are separate single-Value entries, distinct from the
		// LocalMinuteOffset and LocalHourOffset fields inside TimeDate.
		Vector AdjustLocalMinuteOffset = new Vector();
		AdjustLocalMinuteOffset.add("AdjustLocalMinuteOffset_Read");
		AdjustLocalMinuteOffset.add("AdjustLocalMinuteOffset_Write");
		AdjustLocalMinuteOffset.add("");
		AdjustLocalMinuteOffset.add("Value");
		AdjustLocalMinuteOffset.add("Value");
		properties.add(AdjustLocalMinuteOffset);

		Vector AdjustLocalHourOffset = new Vector();
		AdjustLocalHourOffset.add("AdjustLocalHourOffset_Read");
		AdjustLocalHourOffset.add("AdjustLocalHourOffset_Write");
		AdjustLocalHourOffset.add("");
		AdjustLocalHourOffset.add("Value");
		AdjustLocalHourOffset.add("Value");
		properties.add(AdjustLocalHourOffset);

		// The variable name spells minPWM in lower case, but the strings use A2MinPWM. Only the
		// strings reach the returned list.
		Vector A2minPWM = new Vector();
		A2minPWM.add("A2MinPWM_Read");
		A2minPWM.add("A2MinPWM_Write");
		A2minPWM.add("");
		A2minPWM.add("Value");
		A2minPWM.add("Value");
		properties.add(A2minPWM);

		Vector A2maxPWM = new Vector();
		A2maxPWM.add("A2MaxPWM_Read");
		A2maxPWM.add("A2MaxPWM_Write");
		A2maxPWM.add("");
		A2maxPWM.add("Value");
		A2maxPWM.add("Value");
		properties.add(A2maxPWM);

		// Seven elements with two field pairs: CodePage first, then VRN.
		Vector VehicleRegistrationNumber = new Vector();
		VehicleRegistrationNumber.add("VehicleRegistrationNumber_Read");
		VehicleRegistrationNumber.add("VehicleRegistrationNumber_Write");
		VehicleRegistrationNumber.add("");
		VehicleRegistrationNumber.add("CodePage");
		VehicleRegistrationNumber.add("CodePage");
		VehicleRegistrationNumber.add("VRN");
		VehicleRegistrationNumber.add("VRN");
		properties.add(VehicleRegistrationNumber);

		// Uses the same eight field names in the same order as the TimeDate entry, so it also has
		// 19 elements.
		Vector VehicleRegistrationDate = new Vector();
		VehicleRegistrationDate.add("VehicleRegistrationDate_Read");
		VehicleRegistrationDate.add("VehicleRegistrationDate_Write");
		VehicleRegistrationDate.add("");
		VehicleRegistrationDate.add("Seconds");
		VehicleRegistrationDate.add("Seconds");
		VehicleRegistrationDate.add("Minutes");
		VehicleRegistrationDate.add("Minutes");
		VehicleRegistrationDate.add("Hours");
		VehicleRegistrationDate.add("Hours");
		VehicleRegistrationDate.add("Month");
		VehicleRegistrationDate.add("Month");
		VehicleRegistrationDate.add("Day");
		VehicleRegistrationDate.add("Day");
		VehicleRegistrationDate.add("Year");
		VehicleRegistrationDate.add("Year");
		VehicleRegistrationDate.add("LocalMinuteOffset");
		VehicleRegistrationDate.add("LocalMinuteOffset");
		VehicleRegistrationDate.add("LocalHourOffset");
		VehicleRegistrationDate.add("LocalHourOffset");
		properties.add(VehicleRegistrationDate);

		// From here to the dimming entry, every entry uses the single-Value form except LFactor,
		// the activity record and the key entry.
		Vector RegisteringMemberState = new Vector();
		RegisteringMemberState.add("RegisteringMemberState_Read");
		RegisteringMemberState.add("RegisteringMemberState_Write");
		RegisteringMemberState.add("");
		RegisteringMemberState.add("Value");
		RegisteringMemberState.add("Value");
		properties.add(RegisteringMemberState);

		Vector PulsesPerRevolutionOfOutputShaft = new Vector();
		PulsesPerRevolutionOfOutputShaft.add("PulsesPerRevolutionOfOutputShaft_Read");
		PulsesPerRevolutionOfOutputShaft.add("PulsesPerRevolutionOfOutputShaft_Write");
		PulsesPerRevolutionOfOutputShaft.add("");
		PulsesPerRevolutionOfOutputShaft.add("Value");
		PulsesPerRevolutionOfOutputShaft.add("Value");
		properties.add(PulsesPerRevolutionOfOutputShaft);

		Vector NumberOfTeethOnPhonicWheel = new Vector();
		NumberOfTeethOnPhonicWheel.add("NumberOfTeethOnPhonicWheel_Read");
		NumberOfTeethOnPhonicWheel.add("NumberOfTeethOnPhonicWheel_Write");
		NumberOfTeethOnPhonicWheel.add("");
		NumberOfTeethOnPhonicWheel.add("Value");
		NumberOfTeethOnPhonicWheel.add("Value");
		properties.add(NumberOfTeethOnPhonicWheel);

		// The single field is LFactor rather than Value, but the layout is the same five elements.
		Vector LFactorTyreCircumference = new Vector();
		LFactorTyreCircumference.add("LFactorTyreCircumference_Read");
		LFactorTyreCircumference.add("LFactorTyreCircumference_Write");
		LFactorTyreCircumference.add("");
		LFactorTyreCircumference.add("LFactor");
		LFactorTyreCircumference.add("LFactor");
		properties.add(LFactorTyreCircumference);

		Vector HighResolutionTotalVehicleDistance = new Vector();
		HighResolutionTotalVehicleDistance.add("HighResolutionTotalVehicleDistance_Read");
		HighResolutionTotalVehicleDistance.add("HighResolutionTotalVehicleDistance_Write");
		HighResolutionTotalVehicleDistance.add("");
		HighResolutionTotalVehicleDistance.add("Value");
		HighResolutionTotalVehicleDistance.add("Value");
		properties.add(HighResolutionTotalVehicleDistance);

		Vector EEC1_SourceAddress = new Vector();
		EEC1_SourceAddress.add("EEC1_SourceAddress_Read");
		EEC1_SourceAddress.add("EEC1_SourceAddress_Write");
		EEC1_SourceAddress.add("");
		EEC1_SourceAddress.add("Value");
		EEC1_SourceAddress.add("Value");
		properties.add(EEC1_SourceAddress);

		// The service names end in _Read_1 and _Write_1 instead of the plain suffixes. Five field
		// pairs follow, four slot activities and then the last-change time, for 13 elements.
		Vector Activity_at_ignition_ON_OFF = new Vector();
		Activity_at_ignition_ON_OFF.add("Activity_at_ignition_ON_OFF_Read_1");
		Activity_at_ignition_ON_OFF.add("Activity_at_ignition_ON_OFF_Write_1");
		Activity_at_ignition_ON_OFF.add("");
		Activity_at_ignition_ON_OFF.add("Activity_slot1_at_ignition_on_Activity");
		Activity_at_ignition_ON_OFF.add("Activity_slot1_at_ignition_on_Activity");
		Activity_at_ignition_ON_OFF.add("Activity_slot2_at_ignition_on_Activity");
		Activity_at_ignition_ON_OFF.add("Activity_slot2_at_ignition_on_Activity");
		Activity_at_ignition_ON_OFF.add("Activity_slot1_at_ignition_off_Activity");
		Activity_at_ignition_ON_OFF.add("Activity_slot1_at_ignition_off_Activity");
		Activity_at_ignition_ON_OFF.add("Activity_slot2_at_ignition_off_Activity");
		Activity_at_ignition_ON_OFF.add("Activity_slot2_at_ignition_off_Activity");
		Activity_at_ignition_ON_OFF.add("Time_of_last_change_or_confirmation_TimeDate");
		Activity_at_ignition_ON_OFF.add("Time_of_last_change_or_confirmation_TimeDate");
		properties.add(Activity_at_ignition_ON_OFF);

		Vector CAN2Variant = new Vector();
		CAN2Variant.add("CAN2Variant_Read");
		CAN2Variant.add("CAN2Variant_Write");
		CAN2Variant.add("");
		CAN2Variant.add("Value");
		CAN2Variant.add("Value");
		properties.add(CAN2Variant);

		Vector PressButtonCfg = new Vector();
		PressButtonCfg.add("PressButtonCfg_Read");
		PressButtonCfg.add("PressButtonCfg_Write");
		PressButtonCfg.add("");
		PressButtonCfg.add("Value");
		PressButtonCfg.add("Value");
		properties.add(PressButtonCfg);

		// The variable is Sample_Point2, but the service strings are SamplePoint2_Read and
		// SamplePoint2_Write without the underscore; only the strings reach the result.
		Vector Sample_Point2 = new Vector();
		Sample_Point2.add("SamplePoint2_Read");
		Sample_Point2.add("SamplePoint2_Write");
		Sample_Point2.add("");
		Sample_Point2.add("Value");
		Sample_Point2.add("Value");
		properties.add(Sample_Point2);

		// This entry departs from the usual layout. Index 0 is empty instead of a read service and
		// index 1 ends in _Send. Indexes 2 and 3 are empty, and SecurityKey at index 4 appears
		// only once, so the entry has five elements instead of a doubled field.
		Vector Siemens_VDO_Key = new Vector();
		Siemens_VDO_Key.add("");
		Siemens_VDO_Key.add("Siemens_VDO_Key_Send");
		Siemens_VDO_Key.add("");
		Siemens_VDO_Key.add("");
		Siemens_VDO_Key.add("SecurityKey");
		properties.add(Siemens_VDO_Key);

		// Like the activity entry, its services carry a _1 suffix. Two field pairs, DimmSET then
		// ControlSource, make seven elements.
		Vector DimmPresetSelect = new Vector();
		DimmPresetSelect.add("DimmPresetSelect_Read_1");
		DimmPresetSelect.add("DimmPresetSelect_Write_1");
		DimmPresetSelect.add("");
		DimmPresetSelect.add("DimmSET");
		DimmPresetSelect.add("DimmSET");
		DimmPresetSelect.add("ControlSource");
		DimmPresetSelect.add("ControlSource");
		properties.add(DimmPresetSelect);

		// 32 entries are returned, with the key entry 31st and this dimming entry last.
		return properties;
	}
}
