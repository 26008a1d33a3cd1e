/*
 * Builds this ECU's property table as a Vector of rows, each row a Vector of strings read by
 * position. A row names a read service, then a write service, then holds an empty third entry,
 * then parameter names in pairs. Rows are added in a fixed order, and a new table is built on
 * every call.
 */
package com.ixtatia.kwp.hu25_van;

import com.ixtatia.common.AbstractJobGetPropertyList;

import java.util.Vector;

/**
 * Properties-array for this ECU
 */
public class JobGetPropertyList extends AbstractJobGetPropertyList {

    protected final Vector getProperties() {
        
        Vector propertyVector = new Vector();
        
        Vector property = null;
        
        // BT_Parameter_Read_1
        property = new Vector();
        // Position 0 holds the read service, position 1 holds the write service, and position 2
        // stays empty; the pair at 3 and 4 repeats BT_ADDR.
        property.add("BT_Parameter_Read_1");
        property.add("BT_Parameter_Write_1");
        property.add("");
        property.add("BT_ADDR");
        property.add("BT_ADDR");
        propertyVector.add(property);
        
        // DAS_Tracing_Read
        property = new Vector();
        property.add("DAS_Tracing_Read");
        property.add("DAS_Tracing_Write");
        property.add("");
        property.add("DATA");
        property.add("DATA");
        propertyVector.add(property);
      
        // Delete_keypad_test_Write
        property = new Vector();
        // With no read service, position 0 is empty, and the single pair holds two empty names, so
        // only the write service is given.
        property.add("");
        property.add("Delete_keypad_test_Write");
        property.add("");
        property.add("");
        property.add("");
        propertyVector.add(property);
        
        // Display_Brightness_1_Read
        property = new Vector();
        property.add("Display_Brightness_1_Read");
        property.add("Display_Brightness_1_Write");
        property.add("");
        property.add("Display_Brightness");
        property.add("Display_Brightness");
        propertyVector.add(property);
        
        // HU_Runout_Time_1_Read
        property = new Vector();
        property.add("HU_Runout_Time_1_Read");
        property.add("HU_Runout_Time_1_Write");
        property.add("");
        property.add("Run_out_time");
        property.add("Run_out_time");
        propertyVector.add(property);
        
        // Time_Date_Format_Read
        property = new Vector();
        property.add("Time_Date_Format_Read");
        property.add("Time_Date_Format_Write");
        property.add("");
        // A row may hold several pairs; this one has four, giving 3 + 4 × 2 = 11 entries.
        property.add("Time_Date_STRUCTURE.Time");
        property.add("Time_Date_STRUCTURE.Time");
        property.add("Time_Date_STRUCTURE.Date");
        property.add("Time_Date_STRUCTURE.Date");
        property.add("Time_Date_STRUCTURE.Daylight_Saving_Time");
        property.add("Time_Date_STRUCTURE.Daylight_Saving_Time");
        property.add("Time_Zone");
        property.add("Time_Zone");       
        propertyVector.add(property);
 
        // Write_BT_Host_Info_Write
        property = new Vector();
        // As in every row without a read service, the first name of the pair is empty and only the
        // second holds a name.
        property.add("");
        property.add("Write_BT_Host_Info_Write");
        property.add("");
        property.add("");
        property.add("User_Friendly_Name");
        propertyVector.add(property);
        
        // Write_PIN_Write
        property = new Vector();
        property.add("");
        property.add("Write_PIN_Write");
        property.add("");
        property.add("");
        property.add("PIN");
        propertyVector.add(property);
        
        return propertyVector;
        
    }
    
}
