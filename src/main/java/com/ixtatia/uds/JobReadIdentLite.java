/*
 * Reads five identification values from the ECU over the given link and publishes them, plus one
 * fixed placeholder, as six string response parameters. executeJobTask calls the five private
 * readers in a fixed order. Each reader creates one named diagnostic service, runs it
 * synchronously, removes it, and returns a Hashtable with one entry under its own key field. A
 * reader stores "-" when its service cannot be created and "?" when execution or validation fails
 * or an exception escapes, so the lookups in executeJobTask find a string on every path that
 * returns. The version readers and the workshop-code reader turn raw numbers into decimal or
 * formatted strings.
 */
package com.ixtatia.uds;

import asam.d.MCDDiagComPrimitive;
import asam.d.MCDException;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponseParameters;
import asam.d.MCDResult;
import asam.d.MCDService;
import asam.d.MCDValue;

import com.ixtatia.common.AbstractEcuJobTemplate;

import java.util.Hashtable;

public class JobReadIdentLite extends AbstractEcuJobTemplate {

    /* **************************************************************************
     * Privates
     * ************************************************************************** */
    private static final String SERVICE_CASE_22F111 = "MercedesCarGroupHardware_Read";
    private static final String SERVICE_CASE_22F121 = "MercedesCarGroupSoftware_Read";
    private static final String SERVICE_CASE22F150 = "HardwareVersion_Read";
    private static final String SERVICE_CASE22F151 = "SoftwareVersion_Read";
    private static final String SERVICE_CASE21DE = "ServiceData_Read";
    
    /* output param */
    private static final String OUTPUT_PARAM_HW_PARTNUMBER = "HWPartnumber";
    private static final String OUTPUT_PARAM_SW_PARTNUMBER = "SWPartnumber";
    private static final String OUTPUT_PARAMETER_SW_PARTNUMBER_2 = "SWPartnumber_2";
    private static final String OUTPUT_PARAM_HW_VERSION = "HWVersion";
    private static final String OUTPUT_PARAM_SW_VERSION = "SWVersion";
    private static final String OUTPUT_PARAM_WSC = "WSC";


    /* **************************************************************************
     * Methodes
     * ************************************************************************** */
    /**
     * Function which does the job.
     * 
     * @param pars
     *            input parameters to the diagnostic service.
     * @param apj
     *            access to the MCDJobApi object.
     * @param l
     *            reference to link to ECU.
     * @throws Exception
     * @throws MCDException
     */
    @Override
    public final void executeJobTask(final MCDRequestParameters pars,
            final MCDJobApi apj, final MCDLogicalLink l) throws Exception,
            MCDException {
        // Each table holds one string under the matching key field; the five reads run one after
        // another on the same link, in this order.
        Hashtable htHWPN, htSWPN, htHWVer, htSWVer, htWSC;
        // Read hw part number
        htHWPN = startMercedesCarGroupHardwareRead(l);
        // Read sw part number
        htSWPN = startMercedesCarGroupSoftwareRead(l);
        // Read hardware version
        htHWVer = startHardwareVersionRead(l);
        // Read software version
        htSWVer = startSoftwareVersionRead(l);
        // Read wsc
        htWSC = startServiceData(l);

        // The values are logged before they are published; a failed read is already "-" or "?"
        // here, so no null check is needed.
        info("\nHW-Teilenummer: " + (String) htHWPN.get(keyHWPartNumber));
        info("SW-Teilenummer: " + (String) htSWPN.get(keySWPartNumber));
        info("HW-Version: " + (String) htHWVer.get(keyHWVersion));
        info("SW-Version: " + (String) htSWVer.get(keySWVersion));
        info("WSC: " + (String) htWSC.get(keyWSC));

        /* ************************************************************************** 
         * Read out parameter. 
         * ************************************************************************** */
        MCDValue hw_pn;
        // Every output value is created with the same data type code and filled as a string, so
        // the numeric versions are published as their decimal text.
        hw_pn = apj.createValue(14);
        MCDValue sw_pn;
        sw_pn = apj.createValue(14);
        MCDValue sw_pn_2;
        sw_pn_2 = apj.createValue(14);
        MCDValue hw_ver;
        hw_ver = apj.createValue(14);
        MCDValue sw_ver;
        sw_ver = apj.createValue(14);
        MCDValue wsc;
        wsc = apj.createValue(14);

        hw_pn.setValueAsString((String) htHWPN.get(keyHWPartNumber));
        sw_pn.setValueAsString((String) htSWPN.get(keySWPartNumber));
        // The second software part number is not read from the ECU and is always published as "-".
        sw_pn_2.setValueAsString("-");
        hw_ver.setValueAsString((String) htHWVer.get(keyHWVersion));
        sw_ver.setValueAsString((String) htSWVer.get(keySWVersion));
        wsc.setValueAsString((String) htWSC.get(keyWSC));

        // Each getItemByName result is dereferenced at once, so the job's declared output names
        // have to match these constants.
        responseParameters.getItemByName(OUTPUT_PARAM_HW_PARTNUMBER).setValue(hw_pn);
        responseParameters.getItemByName(OUTPUT_PARAM_SW_PARTNUMBER).setValue(sw_pn);
        responseParameters.getItemByName(OUTPUT_PARAMETER_SW_PARTNUMBER_2).setValue(sw_pn_2);
        responseParameters.getItemByName(OUTPUT_PARAM_HW_VERSION).setValue(hw_ver);
        responseParameters.getItemByName(OUTPUT_PARAM_SW_VERSION).setValue(sw_ver);
        responseParameters.getItemByName(OUTPUT_PARAM_WSC).setValue(wsc);



    }

    /**
     * Map key for the hardware part number; like the other key fields it is an instance field set
     * at construction, so it holds its value before executeJobTask runs even though it is declared
     * below it.
     */
    private String keyHWPartNumber = "hwPartnumber";

    /**
     * Reads the hardware part number as the string value of response parameter index 2 of the
     * first response.
     */
    private Hashtable startMercedesCarGroupHardwareRead(MCDLogicalLink link) {
        Hashtable table = new Hashtable();
        try {
            MCDDiagComPrimitive prim = null;
            MCDService service = null;
            // A failure to create the primitive is reported as "-" and, unlike the other failures,
            // is not logged.
            try {
                prim = link.createDiagComPrimitiveByName(
                        SERVICE_CASE_22F111);
                service = (MCDService)prim;
            } catch (MCDException e) {
                table.put(keyHWPartNumber, "-");
                return table;
            }

            MCDResult result;
            try {
                // The primitive is removed on both the success and the failure path of
                // executeSync, so it does not stay on the link.
                result = service.executeSync();
                link.removeDiagComPrimitive(service);
            } catch (MCDException e) {
                error(getMCDError("Error executing service ", e));
                link.removeDiagComPrimitive(service);
                table.put(keyHWPartNumber, "?");
                return table;
            }

            // A null result, an error found by hasRelevantError, or a result that isValidResult
            // rejects all give "?" without reading any parameters.
            if ((result == null) || hasRelevantError(result)
                    || !isValidResult(result)) {
                table.put(keyHWPartNumber, "?");
                return table;
            }
            // Any exception raised while walking this chain of responses and parameters is caught
            // below and gives "?".
            String hwTeilenummer = result.getResponses().getItemByIndex(0L)
                    .getResponseParameters().getItemByIndex(2L).getValue()
                    .getValueAsString();
            table.put(keyHWPartNumber, hwTeilenummer);
            return table;
        } catch (Exception e) {
            if (e instanceof MCDException) {
                error(getMCDError(SERVICE_CASE_22F111 + ": ",
                        (MCDException) e));
            } else {
                error("Exception: " + e.toString());
            }
            table.put(keyHWPartNumber, "?");
            return table;
        }
    }

    private String keySWPartNumber = "swPartNumber";

    /**
     * Reads the software part number with the same create, run, remove and validate sequence as
     * the hardware part number reader, storing it under keySWPartNumber.
     */
    private Hashtable startMercedesCarGroupSoftwareRead(MCDLogicalLink link) {
        Hashtable table = new Hashtable();

        try {
            // Diag Service 22F121 holen
            MCDDiagComPrimitive prim = null;
            MCDService service = null;
            try {
                prim = link.createDiagComPrimitiveByName(
                        SERVICE_CASE_22F121);
                service = (MCDService)prim;
            } catch (MCDException e) {
                table.put(this.keySWPartNumber, "-");
                return table;
            }

            MCDResult result;
            try {
                result = service.executeSync();
                link.removeDiagComPrimitive(service);
            } catch (MCDException e) {
                error(getMCDError("Error executing service ", e));
                link.removeDiagComPrimitive(service);
                table.put(this.keySWPartNumber, "?");
                return table;
            }

            if ((result == null) || hasRelevantError(result)
                    || !isValidResult(result)) {
                table.put(this.keySWPartNumber, "?");
                return table;
            }
            String swTeilenummer = result.getResponses().getItemByIndex(0L)
                    .getResponseParameters().getItemByIndex(2L).getValue()
                    .getValueAsString();
            table.put(this.keySWPartNumber, swTeilenummer);
            return table;
        } catch (Exception e) {
            if (e instanceof MCDException) {
                error(getMCDError(SERVICE_CASE_22F121 + ": ",
                        (MCDException) e));
            } else {
                error("Exception: " + e.toString());
            }
            table.put(this.keySWPartNumber, "?");
            return table;
        }
    }

    private String keyHWVersion = "hwVersion";

    /**
     * Reads the hardware version and packs its three parts into one decimal number, with the two
     * lower parts taking two digits each.
     */
    private Hashtable startHardwareVersionRead(MCDLogicalLink link) {
        Hashtable table = new Hashtable();
        try {

            MCDDiagComPrimitive prim = null;
            MCDService service = null;
            try {
                prim = link.createDiagComPrimitiveByName(
                        SERVICE_CASE22F150);
                service = (MCDService)prim;
            } catch (MCDException e) {
                table.put(keyHWVersion, "-");
                return table;
            }

            MCDResult result;
            try {
                result = service.executeSync();
                link.removeDiagComPrimitive(service);
                logRx(result);
            } catch (MCDException e) {
                error(getMCDError("Error executing service ", e));
                link.removeDiagComPrimitive(service);
                table.put(keyHWVersion, "?");
                return table;
            }

            if ((result == null) || hasRelevantError(result)
                    || !isValidResult(result)) {
                table.put(keyHWVersion, "?");
                return table;
            }
            // Hardware Version Read
            MCDResponseParameters pars = result.getResponses().getItemByIndex(0L)
                    .getResponseParameters();

            // Parts default to 0, so a part whose data type matches neither branch contributes 0.
            long g = 0L;
            long h = 0L;
            long i = 0L;
            try {
                // Type 17 parameters carry the three parts as child parameters 0 to 2; otherwise
                // the parts are the separate parameters 2, 3 and 4, the first read as unsigned or
                // float depending on its data type, the second always as a float.
                if (pars.getItemByIndex(2L).getType() == 17) {
                    MCDResponseParameters versionParts = pars.getItemByIndex(2L)
                            .getParameters();

                    g = versionParts.getItemByIndex(0L).getValue().getUint32();
                    h = versionParts.getItemByIndex(1L).getValue().getUint32();
                    i = versionParts.getItemByIndex(2L).getValue().getUint32();
                } else {
                    MCDValue tempval = pars.getItemByIndex(2L).getValue();
                    if (tempval.getDataType() == 11) {
                        g = pars.getItemByIndex(2L).getValue().getUint32();
                    }
                    if (tempval.getDataType() == 5) {
                        // The cast to long truncates toward zero, so 2.9 becomes 2.
                        g = (long) pars.getItemByIndex(2L).getValue()
                                .getFloat64();
                    }
                    h = (long) pars.getItemByIndex(3L).getValue().getFloat64();

                    i = pars.getItemByIndex(4L).getValue().getUint32();
                }
            } catch (MCDException ex) {
                // A read error is logged but does not give "?": the version is still built from
                // the parts set before the failure, with the rest left at 0.
                error(getMCDError("Error reading value: ", ex));
            }

            // Example: parts 1, 23 and 4 give 1*10000 + 23*100 + 4 = 12304.
            String hwVersion = Long.toString(g * 10000L + h * 100L + i);

            table.put(keyHWVersion, hwVersion);
            return table;
        } catch (Exception e) {
            if (e instanceof MCDException) {
                error(getMCDError(SERVICE_CASE22F150 + ": ", (MCDException) e));
            } else {
                error("Exception: " + e.toString());
            }
            table.put(keyHWVersion, "?");
            return table;
        }
    }

    private String keySWVersion = "swVersion";

    /**
     * Reads the software version from the raw response message bytes instead of decoded
     * parameters, using the same digit packing as the hardware version.
     */
    private Hashtable startSoftwareVersionRead(MCDLogicalLink link) {
        Hashtable table = new Hashtable();
        try {

            MCDDiagComPrimitive prim = null;
            MCDService service = null;
            try {
                prim = link.createDiagComPrimitiveByName(
                        SERVICE_CASE22F151);
                service = (MCDService)prim;
            } catch (MCDException e) {
                table.put(keySWVersion, "-");
                return table;
            }

            MCDResult result;
            try {
                // Unlike the part-number readers, this reader logs the request before sending it
                // and the result after it arrives.
                logTx(service.getRequest());
                result = service.executeSync();
                link.removeDiagComPrimitive(service);
                logRx(result);
            } catch (MCDException e) {
                error(getMCDError("Error executing service ", e));
                link.removeDiagComPrimitive(service);
                table.put(keySWVersion, "?");
                return table;
            }

            if ((result == null) || hasRelevantError(result)
                    || !isValidResult(result)) {
                table.put(keySWVersion, "?");
                return table;
            }
            // Software Version Read
            byte[] arrPar = result.getResponses()
                    .getItemByIndex(0L).getResponseMessage().getBytefield();

            long g = 0L;
            long h = 0L;
            long i = 0L;

            // The parts are bytes 3, 4 and 5 of the raw message; the first three bytes are
            // skipped.
            g = arrPar[3] & 0xFF;
            // Masking with 0xFF reads each byte as unsigned, so 0xFF gives 255 instead of -1; a
            // message shorter than six bytes throws here and ends in the outer catch as "?".
            h = arrPar[4] & 0xFF;
            i = arrPar[5] & 0xFF;

            // Example: bytes 0x0A, 0x05 and 0x02 give 10*10000 + 5*100 + 2 = 100502.
            String swVersion = Long.toString(g * 10000L + h * 100L + i);

            table.put(keySWVersion, swVersion);
            return table;
        } catch (Exception e) {
            if (e instanceof MCDException) {
                error(getMCDError("MCDException: ", (MCDException) e));
            } else {
                error("Exception: " + e.toString());
            }
            table.put(keySWVersion, "?");
            return table;
        }
    }

    private String keyWSC = "wsc";

    /**
     * Reads the workshop code: the first six bytes of the bytefield in response parameter 2 are
     * split into a device, an importer and a company number, which are right-aligned over the
     * zeros of the pattern "000000 000 00000".
     */
    private Hashtable startServiceData(MCDLogicalLink link) {
        Hashtable table = new Hashtable();
        try {
            MCDDiagComPrimitive prim = null;
            MCDService service = null;
            try {
                prim = link.createDiagComPrimitiveByName(
                        SERVICE_CASE21DE);
                service = (MCDService)prim;
            } catch (MCDException e) {
                table.put(keyWSC, "-");
                return table;
            }
            MCDResult result;
            try {
                logTx(service.getRequest());
                result = service.executeSync();
                link.removeDiagComPrimitive(service);
                logRx(result);
            } catch (MCDException e) {
                error(getMCDError("Error executing service ", e));
                link.removeDiagComPrimitive(service);
                table.put(keyWSC, "?");
                return table;
            }

            if ((result == null) || hasRelevantError(result)
                    || !isValidResult(result)) {
                table.put(keyWSC, "?");
                return table;
            }
            MCDResponseParameters pars = result.getResponses().getItemByIndex(0L)
                    .getResponseParameters();
            byte[] valAll;
            try {
                valAll = pars.getItemByIndex(2L).getValue().getBytefield();
            } catch (MCDException e) {
                error(getMCDError("Error reading value of "
                        + pars.getItemByIndex(2L).getShortName() + ": ", e));
                table.put(keyWSC, "?");
                return table;
            }

            byte[] valArr = new byte[6];
            int k = 0;
            // Only the first six bytes are used; a bytefield with fewer than six bytes makes this
            // copy throw, and the outer catch turns that into "?".
            for (k = 0; k < 6; k++) {
                valArr[k] = valAll[k];
            }

            if ((valAll.length == 0) || (valArr.length < 6)) {
                table.put(keyWSC, "?");
                return table;
            }
            // valide drops to false when any number has too many digits for its field, and then
            // the whole code becomes "-".
            boolean valide = true;
            // Field layout: characters 0-5 hold the device number, 6 is a space, 7-9 hold the
            // importer number, 10 is a space, and 11-15 hold the company number.
            StringBuffer workshopCode = new StringBuffer("000000 000 00000");
            int a, b, c, d, e, f;
            a = valArr[0] & 0xFF;
            b = valArr[1] & 0xFF;
            c = valArr[2] & 0xFF;
            // The device number is the top 21 bits of the first three bytes: the 24-bit value
            // shifted right by 3.
            d = (a << 16) + (b << 8) + c;
            d = d >> 3;
            String deviceNo = Integer.toString(d);
            info("Device number:      0" + deviceNo);
            // At most five digits are accepted, so character 0 always stays '0', which matches the
            // leading 0 in the log line above.
            if (deviceNo.length() < 6) {
                workshopCode.replace(6 - deviceNo.length(), 6, deviceNo);
            } else {
                valide = false;
            }
            e = valArr[3] & 0xFF;
            // The importer number takes the low 3 bits of byte 2 and all of byte 3, an 11-bit
            // value, shifted right by 1; it fits its field only up to 999.
            d = ((c & 7) << 8) + e;
            d = d >> 1;
            String importerNo = Integer.toString(d);
            info("importer nummer:    " + importerNo);
            if (importerNo.length() < 4) {
                workshopCode.replace(10 - importerNo.length(),
                        10, importerNo);
            } else {
                valide = false;
            }
            f = valArr[4] & 0xFF;
            b = valArr[5] & 0xFF;
            // The company number is the lowest bit of byte 3 followed by bytes 4 and 5, a 17-bit
            // value; b is reused here to hold byte 5.
            d = ((e & 1) << 16) + (f << 8) + b;
            String companyNo = Integer.toString(d);
            info("company number:     " + companyNo);
            if (companyNo.length() < 6) {
                workshopCode.replace(16 - companyNo.length(),
                        16, companyNo);
            } else {
                valide = false;
            }

            // Example: bytes 00 26 90 2A 01 00 give device 1234, importer 21 and company 256, so
            // the code is "001234 021 00256".
            String wsc;
            if (valide) {
                wsc = workshopCode.toString();
            } else {
                wsc = "-";
            }

            info("workshop code:      " + wsc);
            table.put(keyWSC, wsc);
            return table;
        } catch (Exception e) {
            if (e instanceof MCDException) {
                error(getMCDError("ServiceData: ", (MCDException) e));
            } else {
                error("Exception: " + e.toString());
            }
            table.put(keyWSC, "?");
            return table;
        }
    }

}
