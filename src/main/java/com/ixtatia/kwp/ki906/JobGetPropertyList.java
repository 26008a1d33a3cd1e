/*
 * Builds the fixed table of property rows for the inherited property-list job, one inner Vector
 * per row. Each row starts with a read service name, a write service name and an empty string,
 * followed by one or more pairs of identical parameter names. Rows are added in a fixed order, and
 * the whole table is rebuilt on every call, so each caller gets new Vectors rather than a shared
 * instance. The method is final, so subclasses cannot alter the table.
 */
package com.ixtatia.kwp.ki906;

import com.ixtatia.common.AbstractJobGetPropertyList;

import java.util.Vector;

public class JobGetPropertyList extends AbstractJobGetPropertyList {
    /**
     * Returns a raw Vector of raw Vectors whose rows differ in length: five elements for a single
     * name pair, seven for two pairs and nine for three pairs, so code walking a row must not
     * assume a fixed size.
     */
    protected final Vector getProperties() {

        // The outer list keeps rows in insertion order, which is the order they are listed below.
        Vector properties = new Vector();

        // In a single-value row, index 0 is the read service, index 1 is the write service, index
        // 2 is an empty string, and indices 3 and 4 hold the same parameter name twice.
        Vector row = new Vector();
        row.add("AnpKanal_WIV_Kanal_read_AKD38_Start");
        row.add("AnpKanal_WIV_Kanal_Write_AKD38_Write");
        row.add("");
        row.add("fOilMinRecognitionIsOff");
        row.add("fOilMinRecognitionIsOff");
        properties.add(row);

        // row must point to a new Vector before each block, because the previous instance is
        // already stored in properties and further add calls would lengthen that stored row.
        row = new Vector();
        row.add("AnpKanal_WIV_Kanal_read_AKD40_Start");
        row.add("AnpKanal_WIV_Kanal_Write_AKD40_Write");
        row.add("");
        row.add("KmSinceLastService");
        row.add("KmSinceLastService");
        properties.add(row);

        row = new Vector();
        row.add("AnpKanal_WIV_Kanal_read_AKD41_Start");
        row.add("AnpKanal_WIV_Kanal_Write_AKD41_Write");
        row.add("");
        row.add("DaysSinceLastService");
        row.add("DaysSinceLastService");
        properties.add(row);

        row = new Vector();
        row.add("AnpKanal_WIV_Kanal_read_AKD42_Start");
        row.add("AnpKanal_WIV_Kanal_Write_AKD42_Write");
        row.add("");
        row.add("Wmin_inkm");
        row.add("Wmin_inkm");
        properties.add(row);

        row = new Vector();
        row.add("AnpKanal_WIV_Kanal_read_AKD43_Start");
        row.add("AnpKanal_WIV_Kanal_Write_AKD43_Write");
        row.add("");
        row.add("Wmax_inkm");
        row.add("Wmax_inkm");
        properties.add(row);

        row = new Vector();
        row.add("AnpKanal_WIV_Kanal_read_AKD44_Start");
        row.add("AnpKanal_WIV_Kanal_Write_AKD44_Write");
        row.add("");
        row.add("Tmax_inDays");
        row.add("Tmax_inDays");
        properties.add(row);

        row = new Vector();
        row.add("AnpKanal_WIV_Kanal_read_AKD45_Start");
        row.add("AnpKanal_WIV_Kanal_Write_AKD45_Write");
        row.add("");
        row.add("fFlexibleMaintainaceInterval");
        row.add("fFlexibleMaintainaceInterval");
        properties.add(row);

        row = new Vector();
        row.add("AnpKanal_WIV_Kanal_read_AKD47_Start");
        row.add("AnpKanal_WIV_Kanal_Write_AKD47_Write");
        row.add("");
        row.add("FRSum_SootEquiv_1");
        row.add("FRSum_SootEquiv_1");
        properties.add(row);

        row = new Vector();
        row.add("AnpKanal_WIV_Kanal_read_AKD48_Start");
        row.add("AnpKanal_WIV_Kanal_Write_AKD48_Write");
        row.add("");
        row.add("FVSum_ConsWearEquiv_1");
        row.add("FVSum_ConsWearEquiv_1");
        properties.add(row);

        row = new Vector();
        row.add("AnpKanal_WIV_Kanal_read_AKD49_Start");
        row.add("AnpKanal_WIV_Kanal_Write_AKD49_Write");
        row.add("");
        row.add("Tmin_inDays");
        row.add("Tmin_inDays");
        properties.add(row);

        row = new Vector();
        row.add("AnpKanal_WIV_Kanal_read_AKD64_Start");
        row.add("AnpKanal_WIV_Kanal_Write_AKD64_Write");
        row.add("");
        row.add("dwM2Min_in15Ml_Minus1905");
        row.add("dwM2Min_in15Ml_Minus1905");
        properties.add(row);

        row = new Vector();
        row.add("AnpKanal_WIV_Kanal_read_AKD65_Start");
        row.add("AnpKanal_WIV_Kanal_Write_AKD65_Write");
        row.add("");
        row.add("dwM2Max_in15Ml_Minus1905_1");
        row.add("dwM2Max_in15Ml_Minus1905_1");
        properties.add(row);

        row = new Vector();
        row.add("AnpKanal_WIV_Kanal_read_AKD66_Start");
        row.add("AnpKanal_WIV_Kanal_Write_AKD66_Write");
        row.add("");
        row.add("dwOutM2_in15Ml_Minus1905_1");
        row.add("dwOutM2_in15Ml_Minus1905_1");
        properties.add(row);

        row = new Vector();
        row.add("AnpKanal_WIV_Kanal_read_AKD68_Start");
        row.add("AnpKanal_WIV_Kanal_Write_AKD68_Write");
        row.add("");
        row.add("S_Diff_SUM_in15Ml_Minus1905_1");
        row.add("S_Diff_SUM_in15Ml_Minus1905_1");
        properties.add(row);

        row = new Vector();
        row.add("AnpKanal_WIV_Kanal_read_AKD69_Start");
        row.add("AnpKanal_WIV_Kanal_Write_AKD69_Write");
        row.add("");
        row.add("Z_Diff_SUM_1");
        row.add("Z_Diff_SUM_1");
        properties.add(row);

        // This is a multi-value row: after the three leading entries come three name pairs (Tag,
        // Monat, Jahr), giving nine elements in all.
        row = new Vector();
        row.add("Read_Write_Date_Read");
        row.add("Read_Write_Date_Write");
        row.add("");
        row.add("Tag");
        row.add("Tag");
        row.add("Monat");
        row.add("Monat");
        row.add("Jahr");
        row.add("Jahr");
        properties.add(row);

        // The pair order is Stunde, Sekunde, Minute as written, so seconds sit at indices 5 and 6
        // and minutes at 7 and 8; reordering these add calls moves those positions.
        row = new Vector();
        row.add("Read_Write_Clock_Read");
        row.add("Read_Write_Clock_Write");
        row.add("");
        row.add("Stunde");
        row.add("Stunde");
        row.add("Sekunde");
        row.add("Sekunde");
        row.add("Minute");
        row.add("Minute");
        properties.add(row);

        // This is a write-only row: an empty string stands in index 0 where a read service name
        // would be, and the name slots at 2 to 4 are empty strings too, keeping the five-element
        // shape.
        row = new Vector();
        row.add("");
        row.add("WIV_Reset_VW_Write");
        row.add("");
        row.add("");
        row.add("");
        properties.add(row);

        row = new Vector();
        row.add("");
        row.add("SIA_Reset_VW_Write");
        row.add("");
        row.add("");
        row.add("");
        properties.add(row);

        // This row has seven elements: the leading three entries plus two name pairs, SIA_Tmin and
        // SIA_Wmin.
        row = new Vector();
        row.add("SIA_Default_Parameter_Wert_Read");
        row.add("SIA_Default_Parameter_Wert_Write");
        row.add("");
        row.add("SIA_Tmin");
        row.add("SIA_Tmin");
        row.add("SIA_Wmin");
        row.add("SIA_Wmin");
        properties.add(row);

        // In the SIA-channel rows, the write entry uses a lowercase write and ends in _Start,
        // unlike the _Write suffix of the WIV-channel rows above; the strings are kept exactly as
        // written.
        row = new Vector();
        row.add("AnpKanal_SIA_Kanal_read_AKD40_Start");
        row.add("AnpKanal_SIA_Kanal_write_AKD40_Start");
        row.add("");
        row.add("SIAKmSinceLastService");
        row.add("SIAKmSinceLastService");
        properties.add(row);

        row = new Vector();
        row.add("AnpKanal_SIA_Kanal_read_AKD41_Start");
        row.add("AnpKanal_SIA_Kanal_write_AKD41_Start");
        row.add("");
        row.add("SIA_DaysSinceLastService");
        row.add("SIA_DaysSinceLastService");
        properties.add(row);

        row = new Vector();
        row.add("AnpKanal_SIA_Kanal_read_AKD43_Start");
        row.add("AnpKanal_SIA_Kanal_write_AKD43_Start");
        row.add("");
        row.add("SIA_Wmax_inkm");
        row.add("SIA_Wmax_inkm");
        properties.add(row);

        row = new Vector();
        row.add("AnpKanal_SIA_Kanal_read_AKD44_Start");
        row.add("AnpKanal_SIA_Kanal_write_AKD44_Start");
        row.add("");
        row.add("SIA_Tmax_inDays");
        row.add("SIA_Tmax_inDays");
        properties.add(row);

        // The table returned holds 24 rows: 15 WIV-channel rows, a date row, a clock row, two
        // write-only rows, one SIA default row and 4 SIA-channel rows.
        return properties;
    }
}
