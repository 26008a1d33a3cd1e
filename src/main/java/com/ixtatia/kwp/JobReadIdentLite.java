/*
 * Reads an ECU's identification data over a diagnostic logical link and publishes it as six string
 * output parameters. executeJobTask runs three reads in a fixed order: a hardware identification
 * read (DCX_Identification_Read when available, otherwise MB_Identification_Read), then a software
 * part-number read chosen by the ECU short name, then ServiceData_Read, whose bytes are decoded
 * into a workshop code. Each read returns its own Hashtable keyed by the key* fields and holding
 * decoded text or a placeholder. '?' mostly marks a failed or unreadable read, and '-' mostly
 * marks a missing service or an absent value. The tables are then logged and copied into the
 * response parameters.
 */
package com.ixtatia.kwp;

import asam.d.MCDException;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponse;
import asam.d.MCDResponseParameters;
import asam.d.MCDResponses;
import asam.d.MCDResult;
import asam.d.MCDService;
import asam.d.MCDValue;

import com.ixtatia.common.AbstractEcuJobTemplate;

import java.util.Arrays;
import java.util.Hashtable;

public class JobReadIdentLite extends AbstractEcuJobTemplate {

    /**
     * Names of the job's output parameters, looked up in responseParameters at the end of
     * executeJobTask.
     */
    private static final String OUTPUT_PARAMETER_HW_PARTNUMBER   = "HWPartnumber";

    private static final String OUTPUT_PARAMETER_SW_PARTNUMBER   = "SWPartnumber";
    private static final String OUTPUT_PARAMETER_SW_PARTNUMBER_2 = "SWPartnumber_2";

    private static final String OUTPUT_PARAMETER_HW_VERSION      = "HWVersion";
    private static final String OUTPUT_PARAMETER_SW_VERSION      = "SWVersion";

    private static final String OUTPUT_PARAMETER_WSC = "WSC";

    /**
     * Keys into the per-service Hashtables; every value put under them is a String, which
     * executeJobTask relies on when it casts each get to String.
     */
    private String keyHWPartNumber =  "hwPartnumber";
    private String keySWPartNumber =  "swPartNumber";
    private String keySWPartNumber2 = "swPartNumber_2";
    private String keyHWVersion =     "hwVersion";
    private String keySWVersion =     "swVersion";
    private String keyWSC =           "wsc";

    /**
     * Runs the three reads, logs the collected values, then builds one value per output with
     * jobAPI.createValue and stores it in the responseParameters field inherited from the base
     * class. An MCDException thrown here rather than inside a helper propagates to the caller
     * through the throws clause.
     */
    public final void executeJobTask(MCDRequestParameters requestParameters, MCDJobApi jobAPI, MCDLogicalLink logicalLink) throws MCDException {

        Hashtable table1;
        // Either branch fills the same three keys (hardware part number, hardware version,
        // software version), so table1 is read the same way below.
        if (isSerivceAvailable("DCX_Identification_Read")) {

            table1 = startDCXIdentificationRead(logicalLink);

        } else {

            table1 = startMBIdentificationRead(logicalLink);

        }

        Hashtable table2 = null;
        // Blank log lines separate the output of the individual reads.
        info("");

        // Only the ECU short name XAGW, compared case-insensitively, takes its software part
        // number from the flashware info; every other ECU uses ECU_Code_Software_ID_Read.
        if (getEcuShortName(logicalLink).equalsIgnoreCase("XAGW")) {
            table2 = startGetFlashwareInfoByIndex(logicalLink);
        } else {
            table2 = startEcuCodeSoftwareIdRead(logicalLink);
        }

        info("");
        Hashtable wscAndIdentData = startServiceData(logicalLink);

        info("\nHW-Teilenummer: " + ((String) table1.get(keyHWPartNumber)));
        info("SW-Teilenummer: " + ((String)   table2.get(keySWPartNumber)));
        info("SW-Teilenummer_2: " + ((String) table2.get(keySWPartNumber2)));
        info("HW-Version: " + ((String)       table1.get(keyHWVersion)));
        info("SW-Version: " + ((String)       table1.get(keySWVersion)));
        info("WSC: " + ((String)              wscAndIdentData.get(keyWSC)));

        boolean hasSoftwarePartnumber2;

        // The second software part number is optional: the ECU code read leaves its key unset when
        // execution throws or the result has an error or a negative response, while the flashware
        // read always stores it.
        if (table2.get(keySWPartNumber2) == null) {
            hasSoftwarePartnumber2 = false;
        } else {
            hasSoftwarePartnumber2 = true;
        }

        // All six outputs get their own value object, created with the same type code 14.
        MCDValue hwPartNumberValue =    jobAPI.createValue(14);
        MCDValue swPartNumberValue =    jobAPI.createValue(14);
        MCDValue swPartNumber2Value =   jobAPI.createValue(14);
        MCDValue hwVersionValue =       jobAPI.createValue(14);
        MCDValue swVersionValue =       jobAPI.createValue(14);
        MCDValue wscValue =             jobAPI.createValue(14);

        hwPartNumberValue.setValueAsString((String) table1.get(keyHWPartNumber));
        swPartNumberValue.setValueAsString((String) table2.get(keySWPartNumber));

        if (hasSoftwarePartnumber2) {
            swPartNumber2Value.setValueAsString((String) table2.get(keySWPartNumber2));
        }
        hwVersionValue.setValueAsString((String) table1.get(keyHWVersion));
        swVersionValue.setValueAsString((String) table1.get(keySWVersion));
        wscValue.setValueAsString((String) wscAndIdentData.get(keyWSC));

        responseParameters.getItemByName(OUTPUT_PARAMETER_HW_PARTNUMBER).setValue(hwPartNumberValue);
        responseParameters.getItemByName(OUTPUT_PARAMETER_SW_PARTNUMBER).setValue(swPartNumberValue);

        if (hasSoftwarePartnumber2) {
            responseParameters.getItemByName(OUTPUT_PARAMETER_SW_PARTNUMBER_2).setValue(swPartNumber2Value);
        }

        responseParameters.getItemByName(OUTPUT_PARAMETER_HW_VERSION).setValue(hwVersionValue);
        responseParameters.getItemByName(OUTPUT_PARAMETER_SW_VERSION).setValue(swVersionValue);
        responseParameters.getItemByName(OUTPUT_PARAMETER_WSC).setValue(wscValue);

    }

    /**
     * Starts with '?' in all three keys so that any failure path can return the table as it is,
     * and each field that is read replaces its placeholder. The service is created, executed
     * synchronously and removed from the link before the result is inspected. If creation or
     * execution throws, the catch removes the service only when it was created, and it logs a
     * second failure without rethrowing.
     */
    private Hashtable startDCXIdentificationRead(MCDLogicalLink logicalLink) {

        MCDService service = null;
        MCDResult result = null;
        Hashtable identParts = new Hashtable();

        identParts.put(keyHWPartNumber, "?");
        identParts.put(keyHWVersion,    "?");
        identParts.put(keySWVersion,    "?");

        try {

            service = (MCDService) logicalLink.createDiagComPrimitiveByName("DCX_Identification_Read");

            logTx(service.getRequest());

            result = service.executeSync();

            logicalLink.removeDiagComPrimitive(service);

            logRx(result);

        } catch (MCDException e) {
            error(getMCDError("Error executing service ", e));
            try {
                if (service != null) logicalLink.removeDiagComPrimitive(service);
            } catch (MCDException e2) {
                error(getMCDError("Error removing service ", e2));
            }
            return identParts;
        }

        try {

            // The error check runs before the negative-response check, and both return the
            // placeholders; a null result matches no branch, so the placeholders come back
            // unchanged.
            if ((result != null) && (hasRelevantError(result))) {

                error("Result has a Error");

                return identParts;

            } else if ((result != null) && (!isValidResult(result))) {

                error("Result has a negative response");

                return identParts;

            } else if ((result != null) && (!hasRelevantError(result))) {

                Long long1 = null;
                String s = null;

                MCDResponses responses = result.getResponses();
                MCDResponse response = responses.getItemByIndex(0L);
                MCDResponseParameters responseParameters = response.getResponseParameters();

                // Each of the three fields is read by name first and, on MCDException, from a
                // fixed position in the response parameters: 9 for PartNumber, 7 for
                // HardwareVersion and 8 for SoftwareVersion. If both attempts fail, the '?' stays.
                try {

                    s = responseParameters.getItemByName("PartNumber").getValue().getValueAsString();

                    identParts.remove(keyHWPartNumber);
                    identParts.put(keyHWPartNumber, s);


                } catch (MCDException e) {

                    warn("Get item by name failed for PartNumber, trying fallback mechanism.");
                    error(getMCDError("MCDException: ", e));

                    try {

                        s = responseParameters.getItemByIndex(9L).getValue().getValueAsString();

                        identParts.remove(keyHWPartNumber);
                        identParts.put(keyHWPartNumber, s);

                    } catch (MCDException e2) {

                        error(getMCDError("Fallback failed with MCDException: ", e2));

                    }
                }

                // Versions are read as unsigned 32-bit values and stored as decimal text, so a raw
                // 3 becomes "3".
                try {

                    long1 = new Long(responseParameters.getItemByName("HardwareVersion").getValue().getUint32());

                    s = long1.toString();

                    identParts.remove(keyHWVersion);
                    identParts.put(keyHWVersion, s);

                } catch (MCDException e) {

                    warn("Get item by name failed for HardwareVersion, trying fallback mechanism.");
                    error(getMCDError("MCDException: ", e));

                    try {

                        long1 = new Long(responseParameters.getItemByIndex(7L).getValue().getUint32());

                        s = long1.toString();

                        identParts.remove(keyHWVersion);
                        identParts.put(keyHWVersion, s);

                    } catch (MCDException e2) {

                        error(getMCDError("Fallback failed with MCDException: ", e2));

                    }
                }

                try {

                    long1 = new Long(responseParameters.getItemByName("SoftwareVersion").getValue().getUint32());

                    s = long1.toString();

                    identParts.remove(keySWVersion);
                    identParts.put(keySWVersion, s);

                } catch (MCDException e ) {

                    warn("Get item by name failed for SoftwareVersion, trying fallback mechanism.");
                    error(getMCDError("MCDException: ", e));

                    try {

                        long1 = new Long(responseParameters.getItemByIndex(8L).getValue().getUint32());

                        s = long1.toString();

                        identParts.remove(keySWVersion);
                        identParts.put(keySWVersion, s);

                    } catch (MCDException e2) {

                        error(getMCDError("Fallback failed with MCDException: ", e2));

                    }
                }

            }

        } catch (Exception exception) {

            // Catches anything thrown while unpacking the response, such as a missing first
            // response; only MCDExceptions are logged, and fields already replaced stay in the
            // returned table.
            if (exception instanceof MCDException) {

                MCDException DCXException = (MCDException) exception;
                error(getMCDError("MCDException: ", DCXException));

            }
        }

        return identParts;

    }

    /**
     * Unlike the DCX read, the table starts empty. A service that cannot be created yields '-' in
     * all three keys, and failures after execution yield '?'. The hardware part number is built
     * from five two-digit groups, taken in order from Digits_10_9 down to Digits_2_1: groups 12,
     * 3, 45, 6 and 78 give "1203450678".
     */
    private Hashtable startMBIdentificationRead(MCDLogicalLink logicalLink) {

        Hashtable identParts = new Hashtable();
        MCDService service = null;
        MCDResult result = null;

        try {

            service = (MCDService) logicalLink.createDiagComPrimitiveByName("MB_Identification_Read");

        } catch (MCDException e) {

            identParts.put(keyHWPartNumber, "-");
            identParts.put(keyHWVersion,    "-");
            identParts.put(keySWVersion,    "-");

            return identParts;
        }

        try {

            logTx(service.getRequest());

            result = service.executeSync();

            logicalLink.removeDiagComPrimitive(service);
            // Clearing service after removal keeps the outer catch from removing it a second time
            // if a later step throws.
            service = null;

            logRx(result);

            // A null result runs none of these branches, and the table is returned with no keys.
            if ((result != null) && (hasRelevantError(result))) {

                error("result has a Error");

                identParts.put(keyHWPartNumber, "?");
                identParts.put(keyHWVersion,    "?");
                identParts.put(keySWVersion,    "?");

                return identParts;

            } else if ((result != null) && (!isValidResult(result))) {

                error("Result has a negative response");

                identParts.put(keyHWPartNumber, "?");
                identParts.put(keyHWVersion,    "?");
                identParts.put(keySWVersion,    "?");

                return identParts;

            } else if ((result != null) && (!hasRelevantError(result))) {

                StringBuffer teilenummer = new StringBuffer("");
                Long l1 = null;
                String s = null;

                MCDResponses responses = result.getResponses();
                MCDResponse response = responses.getItemByIndex(0L);
                MCDResponseParameters responseParameters = response.getResponseParameters();

                // If any one group fails to read, the whole part number becomes '?' and the partly
                // filled buffer is dropped.
                try {

                    teilenummer.append(getMBNumber(responseParameters.getItemByName("MB_Number_Digits_10_9").getValue().getUint32()));
                    teilenummer.append(getMBNumber(responseParameters.getItemByName("MB_Number_Digits_8_7").getValue().getUint32()));
                    teilenummer.append(getMBNumber(responseParameters.getItemByName("MB_Number_Digits_6_5").getValue().getUint32()));
                    teilenummer.append(getMBNumber(responseParameters.getItemByName("MB_Number_Digits_4_3").getValue().getUint32()));
                    teilenummer.append(getMBNumber(responseParameters.getItemByName("MB_Number_Digits_2_1").getValue().getUint32()));

                    identParts.put(keyHWPartNumber, teilenummer.toString());

                } catch (MCDException e) {

                    error(getMCDError("Error reading value: ", e));
                    identParts.put(keyHWPartNumber, "?");
                }

                try {

                    l1 = new Long(responseParameters.getItemByName("HardwareVersion").getValue().getUint32());

                    s = l1.toString();

                    identParts.put(keyHWVersion, s);

                } catch (MCDException e) {

                    error(getMCDError("Error reading value of 'HardwareVersion': ", e));
                    identParts.put(keyHWVersion, "?");

                }

                try {

                    l1 = new Long(responseParameters.getItemByName("SoftwareVersion").getValue().getUint32());

                    s = l1.toString();

                    identParts.put(keySWVersion, s);

                } catch (MCDException e) {

                    error(getMCDError("Error reading value of 'SoftwareVersion': ", e));
                    identParts.put(keySWVersion, "?");
                }

            }

        } catch (Exception exception) {

            // Any exception during execution or unpacking is logged only if it is an MCDException.
            // The service is removed if still held, and all three keys are overwritten with '?',
            // discarding values read before the failure.
            if (exception instanceof MCDException) {

                MCDException MBIDException = (MCDException) exception;
                error(getMCDError("MCDException: ", MBIDException));

            }

            try {
                if (service != null) logicalLink.removeDiagComPrimitive(service);
            } catch (MCDException e2) {
                error(getMCDError("Error removing service ", e2));
            }

            identParts.put(keyHWPartNumber, "?");
            identParts.put(keyHWVersion,    "?");
            identParts.put(keySWVersion,    "?");

        }

        return identParts;

    }

    /**
     * Pads a group below 10 to two digits, so 7 gives "07" and 42 gives "42"; a value of 100 or
     * more keeps all its digits and lengthens the assembled number.
     */
    private String getMBNumber(long digits) {

        if (digits < 10L) {

            return new StringBuffer("0").append(String.valueOf(digits)).toString();

        }

        return String.valueOf(digits);

    }

    /**
     * Stores '-' in both keys when the service does not exist or executeSync returns null.
     * Execution failures and error or negative results store only keySWPartNumber as '?'. A usable
     * result first sets keySWPartNumber2 to '-', so only the ESP906 path can replace it. Any other
     * exception sets both keys to '?'.
     */
    private Hashtable startEcuCodeSoftwareIdRead(MCDLogicalLink logicalLink) {

        Hashtable softwarePartNumbers = new Hashtable();

        try {

            MCDService service = null;
            MCDResult result = null;

            boolean serviceFound = true;
            try {

                service = (MCDService) logicalLink.createDiagComPrimitiveByName("ECU_Code_Software_ID_Read");

            } catch (MCDException e) {

                serviceFound = false;

            }

            if (serviceFound) {

                try {

                    logTx(service.getRequest());
                    result = service.executeSync();
                    logicalLink.removeDiagComPrimitive(service);
                    logRx(result);

                } catch (MCDException e) {

                    error(getMCDError("Error executing service ", e));
                    // If this removal throws, the outer MCDException catch handles it and sets
                    // both keys to '?'.
                    logicalLink.removeDiagComPrimitive(service);

                    softwarePartNumbers.put(keySWPartNumber, "?");

                    return softwarePartNumbers;
                }

                // Error and negative response are treated alike here, and keySWPartNumber2 is left
                // unset.
                if ((result != null) && (hasRelevantError(result) || !isValidResult(result))) {

                    softwarePartNumbers.put(keySWPartNumber, "?");
                    return softwarePartNumbers;

                } else if ((result != null) && (!hasRelevantError(result))) {

                    softwarePartNumbers.put(keySWPartNumber2, "-");

                    MCDResponses responses = result.getResponses();
                    MCDResponse response = responses.getItemByIndex(0L);
                    MCDResponseParameters responseParameters = response.getResponseParameters();

                    // HU25 and HU25_VAN take PartNumber when the response names it, otherwise
                    // Part_Number1, and return before the ESP906 check.
                    if (getEcuShortName(logicalLink).equalsIgnoreCase("HU25_VAN")   ||
                            getEcuShortName(logicalLink).equalsIgnoreCase("HU25")) {

                        String teilenummer = "-";

                        try {

                            if (Arrays.asList(responseParameters.getNames()).contains("PartNumber")) {

                                teilenummer = responseParameters.getItemByName("PartNumber").getValue().getValueAsString();

                            } else {

                                teilenummer = responseParameters.getItemByName("Part_Number1").getValue().getValueAsString();

                            }

                        } catch (MCDException e) {

                            error(getMCDError("Error reading value of 'PartNumber': ", e));
                            teilenummer = "?";

                        }

                        softwarePartNumbers.put(keySWPartNumber, teilenummer);

                        return softwarePartNumbers;
                    }

                    try {

                        String teilenummer = responseParameters.getItemByName("PartNumber").getValue().getValueAsString();
                        softwarePartNumbers.put(keySWPartNumber, teilenummer);

                    } catch (MCDException e) {

                        error(getMCDError("Error reading value of 'PartNumber': ", e));
                        softwarePartNumbers.put(keySWPartNumber, "?");

                    }

                    // Only ESP906 reads a second part number; for other ECUs keySWPartNumber2
                    // keeps the '-' set above.
                    if (getEcuShortName(logicalLink).equalsIgnoreCase("ESP906")) {

                        getSecondSoftwarePartNumber(softwarePartNumbers, responseParameters);

                    }

                    return softwarePartNumbers;
                }
            }

            softwarePartNumbers.put(keySWPartNumber, "-");
            softwarePartNumbers.put(keySWPartNumber2,"-");

            return softwarePartNumbers;

        } catch (MCDException e) {

            error(getMCDError("MCDException: ", e));

            softwarePartNumbers.put(keySWPartNumber, "?");
            softwarePartNumbers.put(keySWPartNumber2, "?");

            return softwarePartNumbers;

        } catch (Exception e) {

            error("Exception: " + e.toString());

            softwarePartNumbers.put(keySWPartNumber, "?");
            softwarePartNumbers.put(keySWPartNumber2, "?");

            return softwarePartNumbers;

        }

    }

    /**
     * Every return path sets both keys, with keySWPartNumber2 always '-'. The part number is the
     * ASachnummer byte field written as upper-case hex. '?' marks a failed execution, an error or
     * negative result, an empty field or any exception, and '-' marks a missing service or a null
     * result.
     */
    private Hashtable startGetFlashwareInfoByIndex(MCDLogicalLink logicalLink) {

        Hashtable hashtable = new Hashtable();

        try {

            MCDService service = null;
            MCDResult result = null;

            boolean serviceFound = true;
            try {

                service = (MCDService) logicalLink.createDiagComPrimitiveByName("Get_Flashware_Info_by_Index_1_Start");

            } catch (MCDException e) {

                serviceFound = false;

            }

            if (serviceFound) {

                try {

                    logTx(service.getRequest());
                    result = service.executeSync();
                    logicalLink.removeDiagComPrimitive(service);
                    logRx(result);

                } catch (MCDException e) {

                    error(getMCDError("Error executing service ", e));
                    logicalLink.removeDiagComPrimitive(service);

                    hashtable.put(keySWPartNumber, "?");
                    hashtable.put(keySWPartNumber2, "-");

                    return hashtable;
                }

                // A null result skips both branches and reaches the '-' defaults at the end of the
                // method.
                if ((result != null) && (hasRelevantError(result) || !isValidResult(result))) {

                    hashtable.put(keySWPartNumber, "?");
                    hashtable.put(keySWPartNumber2, "-");

                    return hashtable;

                } else if ((result != null) && (!hasRelevantError(result))) {

                    MCDResponses responses = result.getResponses();
                    MCDResponse response = responses.getItemByIndex(0L);
                    MCDResponseParameters responseParameters = response.getResponseParameters();

                    // An MCDException while reading ASachnummer reaches the outer catch and gives
                    // '?'.
                    byte aByte[] = responseParameters.getItemByName("ASachnummer").getValue().getBytefield();

                    if (aByte.length != 0) {

                        StringBuffer stringbuffer = new StringBuffer();
                        String s = "";

                        // each byte as two upper-case hex digits
                        for (int i = 0; i < aByte.length; i++) {

                            // Adding 256 forces a three-digit hex string whose leading 1 is then
                            // cut off, which keeps the leading zero: 0x0A gives 266, "10a", then
                            // "0A". A byte of -1 masks to 255, giving 511, "1ff", then "FF". So
                            // bytes 01 2C produce "012C".
                            stringbuffer.append(Integer.toString((aByte[i] & 0xff) + 256, 16).substring(1).toUpperCase());

                        }

                        hashtable.put(keySWPartNumber, stringbuffer.toString());
                        hashtable.put(keySWPartNumber2, "-");

                    } else {

                        // An empty byte field counts as unreadable.
                        hashtable.put(keySWPartNumber, "?");
                        hashtable.put(keySWPartNumber2, "-");
                    }

                    return hashtable;

                }

            }

        } catch (MCDException e) {

            error(getMCDError("MCDException: ", e));

            hashtable.put(keySWPartNumber, "?");
            hashtable.put(keySWPartNumber2, "-");

            return hashtable;


        } catch (Exception e) {

            error("Exception: " + e.toString());

            hashtable.put(keySWPartNumber, "?");
            hashtable.put(keySWPartNumber2, "-");

            return hashtable;

        }

        hashtable.put(keySWPartNumber, "-");
        hashtable.put(keySWPartNumber2, "-");

        return hashtable;

    }

    /**
     * Decodes the first six bytes of the response parameter at position 2 into a workshop code
     * shaped like "000000 000 00000". Returns '-' when the service cannot be created or a decoded
     * number is too long for its slot. Returns '?' for execution failures, null, error or negative
     * results, unreadable data or any exception.
     */
    private Hashtable startServiceData(MCDLogicalLink logicalLink) {

        Hashtable hashtable = new Hashtable();

        try {

            MCDService mcdservice = null;
            MCDResult mcdresult = null;

            try {

                mcdservice = (MCDService) logicalLink.createDiagComPrimitiveByName("ServiceData_Read");

            } catch (MCDException mcdexception) {

                hashtable.put(keyWSC, "-");
                return hashtable;
            }

            try {

                logTx(mcdservice.getRequest());

                mcdresult = mcdservice.executeSync();

                logicalLink.removeDiagComPrimitive(mcdservice);

                logRx(mcdresult);

            } catch (MCDException mcdexception1) {

                error(getMCDError("Error executing service ", mcdexception1));
                // If this removal throws, the outer catch logs it and the method still ends in
                // '?'.
                logicalLink.removeDiagComPrimitive(mcdservice);

                hashtable.put(keyWSC, "?");
                return hashtable;
            }

            // Unlike the identification reads, a null result counts as a failure here.
            if ((mcdresult == null) || (hasRelevantError(mcdresult)) || (!isValidResult(mcdresult))) {

                hashtable.put(keyWSC, "?");
                return hashtable;

            }

            MCDResponses mcdresponses = mcdresult.getResponses();
            MCDResponse mcdresponse = mcdresponses.getItemByIndex(0L);
            MCDResponseParameters mcdresponseparameters = mcdresponse.getResponseParameters();

            byte aByte[] = null;

            try {

                aByte = mcdresponseparameters.getItemByIndex(2L).getValue().getBytefield();

            } catch (MCDException mcdexception) {

                // The log message fetches the parameter's short name a second time; if that throws
                // too, the outer catch logs it and '?' is still returned.
                error(getMCDError(new StringBuffer().append("Error reading value of ").append(mcdresponseparameters.getItemByIndex(2L).getShortName()).append(": ").toString(),
                        mcdexception));

                hashtable.put(keyWSC, "?");

                return hashtable;
            }

            // Copying six bytes needs a field at least that long; a shorter one makes arraycopy
            // throw, and the outer catch returns '?'.
            byte byteArr1[] = new byte[6];
            System.arraycopy(aByte, 0, byteArr1, 0, 6);

            if ((aByte.length != 0) && (byteArr1.length >= 6)) {

                boolean fehlerFrei = true;
                // Three zero-filled slots sit at positions 0-5, 7-9 and 11-15. Each decoded number
                // is right-aligned into its slot by replacing the characters that end at 6, 10 and
                // 16.
                StringBuffer wsc = new StringBuffer("000000 000 00000");

                // Because + binds tighter than >>, the three bytes form one 24-bit value shifted
                // right by 3, which keeps its top 21 bits. Bytes 00 01 00 give 256 >> 3 = 32,
                // written into the slot as "000032".
                String geraeteNummer =
                    Integer.toString(((byteArr1[0] & 0xff) << 16) + ((byteArr1[1] & 0xff) << 8) + (byteArr1[2] & 0xff) >> 3);

   	         info("device number:      0" + geraeteNummer);

                // At most five digits are accepted, since values can reach seven digits; a longer
                // number leaves the slot unchanged and makes the whole code '-'.
                if (geraeteNummer.length() < 6) {

                   	wsc.replace(6 - geraeteNummer.length(), 6, geraeteNummer);

                } else {

                   	fehlerFrei = false;

                }

                // The low 3 bits of byte 2 and all of byte 3 form an 11-bit value, shifted right
                // by 1 to drop the bit used by the company number. Byte 2 = 0x01 and byte 3 = 0x02
                // give (256 + 2) >> 1 = 129, placed in positions 7-9.
                String importeurNummer =
                    Integer.toString(((byteArr1[2] & 7) << 8) + (byteArr1[3] & 0xff) >> 1);

   	         info("importer nummer:    " + importeurNummer);

   	         // Values up to 1023 can occur, but only up to three digits fit the slot; four-digit
   	         // importer numbers make the code '-'.
   	         if (importeurNummer.length() < 4) {

                   	wsc.replace(10 - importeurNummer.length(), 10, importeurNummer);

                } else {

                   	fehlerFrei = false;
                }

                // The lowest bit of byte 3 and bytes 4 and 5 form a 17-bit value of up to 131071.
                // Bytes 00 01 2C give 300, placed as "00300".
                String firmaNummer =
                    Integer.toString(((byteArr1[3] & 1) << 16) + ((byteArr1[4] & 0xff) << 8) + (byteArr1[5] & 0xff));

                info("company number:     " + firmaNummer);

                // Five digits fit the slot; six-digit values make the code '-'.
                if (firmaNummer.length() < 6) {

               	    wsc.replace(16 - firmaNummer.length(), 16, firmaNummer);

                } else {

               	    fehlerFrei = false;
               	}

                // A single oversized field turns the whole code into '-', although all three
                // numbers are still logged above.
                String workshopCode = "-";

                if (fehlerFrei) {

               	    workshopCode = wsc.toString();

                }

                info("workshop code:      " + workshopCode);

                hashtable.put(keyWSC, workshopCode);

                return hashtable;

            }

        } catch (Exception exception) {

            // Both branches only log, and the method falls through to '?'. This also covers
            // exceptions from the removal in the inner catch and from arraycopy.
            if (exception instanceof MCDException) {

                MCDException mcdexception2 = (MCDException)exception;
                error(getMCDError("ServiceData: ", mcdexception2));

            } else {

                error("Exception: " + exception.toString());

            }

        }

        hashtable.put(keyWSC, "?");
        return hashtable;
    }

    /**
     * Writes into the caller's table rather than returning a value. numberOfModules defaults to 1,
     * so a failed count read stores '?' and skips the second read. A count of 2 or more reads
     * Teilenummer_Value_Added_Function_Server into keySWPartNumber2. A count of 0 or 1 leaves the
     * caller's '-' in place.
     */
    private void getSecondSoftwarePartNumber(Hashtable softwarePartNumbers, MCDResponseParameters responseParameters) {

        long numberOfModules = 1L;
        try {

            // Anzahl der Module lesen
            numberOfModules = new Long(responseParameters.getItemByName("NumberOfModules").getValue().getUint32());

        } catch (MCDException e) {

            error(getMCDError("Error reading value of 'NumberOfModules': ", e));
            softwarePartNumbers.put(keySWPartNumber2, "?");

        }

        // nur bei mehr als einem Modul ist die 2. Teilnummer gültig
        if (numberOfModules > 1L) {

            info("Anzahl der Module gr" +   (char)0xF6  + "" + "" + (char)0xDF   + "er 1");

            try {

                // zweite Teilenummer lesen
                String softwarePartNumber2 = responseParameters.getItemByName("Teilenummer_Value_Added_Function_Server").getValue().getValueAsString();
                // A failure while reading the second number stores '?' and keeps the first part
                // number already in the table.
                info("softwarePartNumber2: " + softwarePartNumber2);

                softwarePartNumbers.put(keySWPartNumber2, softwarePartNumber2);

            } catch (MCDException e) {

                error(getMCDError("Error reading value of 'Teilenummer_Value_Added_Function_Server': ", e));
                softwarePartNumbers.put(keySWPartNumber2, "?");

            }
        }

    }

}
