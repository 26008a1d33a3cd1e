/*
 * Turns diagnostic negative responses into readable text. getNrc takes the code from the third
 * byte of a result's first response. getNrcDescription uses the link's protocol name to choose the
 * UDS table or the KWP table, then finds the code by reflection over that table's Nrc constants.
 * If the code is not in the chosen table it returns "n/a"; if no table is chosen it returns a hex
 * string. Both table lookups share lazily filled Class caches, which loadClass fills.
 */
package com.ixtatia.common;

import asam.d.MCDException;
import asam.d.MCDLogicalLink;
import asam.d.MCDResult;

import java.lang.reflect.Field;

public final class NegResponseResolver {

    /**
     * KWP code table in which each public static Nrc field is one entry; the lookup finds entries
     * by scanning fields, so adding a constant declared as Nrc extends the table, and fields of
     * any other type are ignored.
     */
    public static final class NegativeResponseCodesKwp {
        private NegativeResponseCodesKwp() {
        }

        public static final Nrc NRC_KWP_10 = new Nrc(0x10, "general reject");
        public static final Nrc NRC_KWP_11 = new Nrc(0x11, "service not supported");
        public static final Nrc NRC_KWP_12 = new Nrc(0x12, "subfunction not supported, invalid format");
        public static final Nrc NRC_KWP_21 = new Nrc(0x21, "busy - repeat request");
        public static final Nrc NRC_KWP_22 = new Nrc(0x22, "conditions not correct or request sequence error");
        public static final Nrc NRC_KWP_23 = new Nrc(0x23, "routine not complete");
        public static final Nrc NRC_KWP_31 = new Nrc(0x31, "request out of range");
        public static final Nrc NRC_KWP_33 = new Nrc(0x33, "security access denied, security access requested");
        public static final Nrc NRC_KWP_35 = new Nrc(0x35, "invalid key");
        public static final Nrc NRC_KWP_36 = new Nrc(0x36, "exceed number of attempts");
        public static final Nrc NRC_KWP_37 = new Nrc(0x37, "required time delay not expired");
        public static final Nrc NRC_KWP_40 = new Nrc(0x40, "download not accepted");
        public static final Nrc NRC_KWP_41 = new Nrc(0x41, "improper download type");
        public static final Nrc NRC_KWP_42 = new Nrc(0x42, "can't download to specific address");
        public static final Nrc NRC_KWP_43 = new Nrc(0x43, "can't download number of bytes requested");
        public static final Nrc NRC_KWP_50 = new Nrc(0x50, "upload not accepted");
        public static final Nrc NRC_KWP_51 = new Nrc(0x51, "improper upload type");
        public static final Nrc NRC_KWP_52 = new Nrc(0x52, "can't upload from specified address");
        public static final Nrc NRC_KWP_53 = new Nrc(0x53, "can't upload number of bytes requested");
        public static final Nrc NRC_KWP_71 = new Nrc(0x71, "transfer suspended");
        public static final Nrc NRC_KWP_72 = new Nrc(0x72, "transfer aborted");
        public static final Nrc NRC_KWP_74 = new Nrc(0x74, "illegal address in block transfer");
        public static final Nrc NRC_KWP_75 = new Nrc(0x75, "illegal byte count in block transfer");
        public static final Nrc NRC_KWP_76 = new Nrc(0x76, "illegal block transfer type");
        public static final Nrc NRC_KWP_77 = new Nrc(0x77, "block transfer data checksum error");
        public static final Nrc NRC_KWP_78 = new Nrc(0x78, "request correctly received - response pending");
        public static final Nrc NRC_KWP_79 = new Nrc(0x79, "incorrect byte count during block transfer");
        public static final Nrc NRC_KWP_80 = new Nrc(0x80, "service not supported in active diagnostic mode");

        /**
         * Walks every declared field of this class and returns the description of the first Nrc
         * constant whose code equals nrc. The field order from getDeclaredFields is not specified,
         * so a repeated code would return an unpredictable entry.
         */
        public static String getNrcDescription(int nrc) {
            // The first call loads this class into kwpClass and later calls reuse the cached
            // value.
            Field[] declaredFields = (kwpClass == null
                    ? (kwpClass = NegResponseResolver.loadClass("com.ixtatia.common.NegResponseResolver$NegativeResponseCodesKwp"))
                    : kwpClass).getDeclaredFields();

            for (int i = 0; i < declaredFields.length; i++) {
                Field field = declaredFields[i];
                // Compares the declared type exactly, so a field declared with a subclass of Nrc
                // would be skipped.
                if (field.getType() == (nrcClass == null ? (nrcClass = NegResponseResolver.loadClass("com.ixtatia.common.NegResponseResolver$Nrc")) : nrcClass)) { //$NON-NLS-1$

                    try {
                        // Reads the static value with a null receiver; if access fails, the
                        // exception is swallowed below and the scan moves on to the next field.
                        Nrc nrc2 = (Nrc) field.get(null);
                        if (nrc2.getCode() != nrc) continue;

                        return nrc2.getDescription();
                    } catch (IllegalArgumentException unused) {
                    } catch (IllegalAccessException unused) {
                    }
                }
            }
            // Returned when nothing matches, for example 0x13, which exists only in the UDS table.
            return "n/a"; //$NON-NLS-1$
        }
    }

    /**
     * UDS code table, built the same way as the KWP table but with more entries, such as the 0x7E,
     * 0x7F and 0x81 to 0x93 conditions.
     */
    public static final class NegativeResponseCodesUds {
        private NegativeResponseCodesUds() {
        }

        public static final Nrc NRC_UDS_10 = new Nrc(0x10, "General Reject");
        public static final Nrc NRC_UDS_11 = new Nrc(0x11, "Service Not Supported");
        public static final Nrc NRC_UDS_12 = new Nrc(0x12, "Subfunction Not Supported");
        public static final Nrc NRC_UDS_13 = new Nrc(0x13, "Incorrect Message Length Or Invalid Format");
        public static final Nrc NRC_UDS_14 = new Nrc(0x14, "Response Too Long");
        public static final Nrc NRC_UDS_21 = new Nrc(0x21, "Busy Repeat Request");
        public static final Nrc NRC_UDS_22 = new Nrc(0x22, "Condition Not Correct");
        public static final Nrc NRC_UDS_24 = new Nrc(0x24, "Request Sequence Error");
        public static final Nrc NRC_UDS_25 = new Nrc(0x25, "No Response From Subnet Component");
        public static final Nrc NRC_UDS_26 = new Nrc(0x26, "Failure Prevents Execution Of Requested Action");
        public static final Nrc NRC_UDS_31 = new Nrc(0x31, "Request Out Of Range");
        public static final Nrc NRC_UDS_33 = new Nrc(0x33, "Security Access Denied");
        public static final Nrc NRC_UDS_35 = new Nrc(0x35, "Invalid Key");
        public static final Nrc NRC_UDS_36 = new Nrc(0x36, "Exceed Number Of Attempts");
        public static final Nrc NRC_UDS_37 = new Nrc(0x37, "Required Time Delay Not Expired");
        public static final Nrc NRC_UDS_40 = new Nrc(0x40, "Download Not Accepted");
        public static final Nrc NRC_UDS_50 = new Nrc(0x50, "Upload Not Accepted");
        public static final Nrc NRC_UDS_70 = new Nrc(0x70, "Upload Download Not Accepted");
        public static final Nrc NRC_UDS_71 = new Nrc(0x71, "Transfer Suspended");
        public static final Nrc NRC_UDS_72 = new Nrc(0x72, "General Programming Failure");
        public static final Nrc NRC_UDS_73 = new Nrc(0x73, "Wrong Block Sequence Counter");
        public static final Nrc NRC_UDS_78 = new Nrc(0x78, "Request Correctly Received-Response Pending");
        public static final Nrc NRC_UDS_7E = new Nrc(0x7E, "Sub Function Not Supported In Active Diagnostic Session");
        public static final Nrc NRC_UDS_7F = new Nrc(0x7F, "Service Not Supported In Active Diagnostic Session");
        public static final Nrc NRC_UDS_81 = new Nrc(0x81, "RPM Too High");
        public static final Nrc NRC_UDS_82 = new Nrc(0x82, "RPM Too Low");
        public static final Nrc NRC_UDS_83 = new Nrc(0x83, "Engine Is Running");
        public static final Nrc NRC_UDS_84 = new Nrc(0x84, "Engine Is Not Running");
        public static final Nrc NRC_UDS_85 = new Nrc(0x85, "Engine Run Time Too Low");
        public static final Nrc NRC_UDS_86 = new Nrc(0x86, "Temperature Too High");
        public static final Nrc NRC_UDS_87 = new Nrc(0x87, "Temperature Too Low");
        public static final Nrc NRC_UDS_88 = new Nrc(0x88, "Vehicle Speed Too High");
        public static final Nrc NRC_UDS_89 = new Nrc(0x89, "Vehicle Speed Too Low");
        public static final Nrc NRC_UDS_8A = new Nrc(0x8A, "Throttle/Pedal Too High");
        public static final Nrc NRC_UDS_8B = new Nrc(0x8B, "Throttle/Pedal Too Low");
        public static final Nrc NRC_UDS_8C = new Nrc(0x8C, "Transmission Range Not In Neutral");
        public static final Nrc NRC_UDS_8D = new Nrc(0x8D, "Transmission Range Not In Gear");
        public static final Nrc NRC_UDS_8F = new Nrc(0x8F, "Brake Switch(es) Not Closed (Brake Pedal not pressed or not applied)");
        public static final Nrc NRC_UDS_90 = new Nrc(0x90, "Shifter Lever Not In Park");
        public static final Nrc NRC_UDS_91 = new Nrc(0x91, "Torque Converter Clutch Locked");
        public static final Nrc NRC_UDS_92 = new Nrc(0x92, "Voltage Too High");
        public static final Nrc NRC_UDS_93 = new Nrc(0x93, "Voltage Too Low");

        /**
         * Same scan as the KWP lookup, but it caches its own class in udsClass and shares nrcClass
         * with that lookup.
         */
        public static String getNrcDescription(int nrc) {
            Field[] declaredFields = (udsClass == null
                    ? (udsClass = NegResponseResolver.loadClass("com.ixtatia.common.NegResponseResolver$NegativeResponseCodesUds"))
                    : udsClass).getDeclaredFields();

            for (int i = 0; i < declaredFields.length; i++) {
                Field field = declaredFields[i];
                if (field.getType() == (nrcClass == null ? (nrcClass = NegResponseResolver.loadClass("com.ixtatia.common.NegResponseResolver$Nrc")) : nrcClass)) { //$NON-NLS-1$
                    try {
                        Nrc nrc2 = (Nrc) field.get(null);
                        if (nrc2.getCode() != nrc) continue;
                        return nrc2.getDescription();
                    } catch (IllegalArgumentException unused) {
                    } catch (IllegalAccessException unused) {
                    }
                }
            }
            // For example, 0x23 is only in the KWP table, so it resolves to "n/a" here.
            return "n/a"; //$NON-NLS-1$
        }
    }

    /**
     * Pairs a numeric code with its text; there are no setters, so both values stay fixed after
     * construction.
     */
    public static class Nrc {
        private String description;
        private int code;

        public Nrc(int code, String description) {
            this.code = code;
            this.description = description;
        }

        public final String getDescription() {
            return description;
        }

        public final int getCode() {
            return code;
        }
    }

    /**
     * Only static members are used, so no instance is ever created.
     */
    private NegResponseResolver() {
    }

    /**
     * Returns a table description when the protocol is recognised, and otherwise a hex label built
     * from the code.
     */
    public static String getNrcDescription(MCDLogicalLink logLink, int nrc) {
        // Fallback label; for example 0x78 gives "NRC 0x78 " and 5 gives "NRC 0x5 ", with no zero
        // padding and a trailing space.
        String nrcInfo = new StringBuffer().append("NRC ").append("0x").append(Integer.toHexString(nrc)).append(" ").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        try {
            // Any exception along this chain, including a null link or a null protocol, is
            // swallowed, and the method returns the fallback label.
            String accessKey = logLink.getDbObject().getDbLocation().getAccessKey().getProtocol();

            // The UDS check runs first, so a protocol name matching both prefix groups resolves as
            // UDS.
            if (accessKey.startsWith("UDS") || accessKey.startsWith("RENAULTB")) { //$NON-NLS-1$ //$NON-NLS-2$
                return NegativeResponseCodesUds.getNrcDescription(nrc);
            }

            if (accessKey.startsWith("KWP") || accessKey.startsWith("RENAULTA")) { //$NON-NLS-1$ //$NON-NLS-2$
                return NegativeResponseCodesKwp.getNrcDescription(nrc);
            }
        } catch (Exception ex) {
        }

        // Reached only when no prefix matches or the protocol lookup threw. An unknown code under
        // a recognised protocol yields "n/a" instead.
        return nrcInfo;
    }

    /**
     * Returns -1 for a null result, for a message shorter than three bytes, or for an
     * MCDException. Other runtime exceptions propagate. Otherwise it returns the third byte as an
     * unsigned value, e.g. 7F 27 35 gives 0x35, and a byte 0x88, which Java reads as -120, becomes
     * 136 through the 0xFF mask.
     */
    public static int getNrc(MCDResult result) {
        try {
            if (result == null) return -1;

            // Only the response at index 0 is examined; any further responses are ignored.
            byte[] bytefield = result.getResponses().getItemByIndex(0L).getResponseMessage().getBytefield();

            // as negative responses have always the pattern '7F' <SID> <NRC>
            if (bytefield.length < 3) return -1;
            else return bytefield[2] & 0xFF;
        } catch (MCDException ex) {
            return -1;
        }
    }

    /**
     * Class caches that both table lookups fill on first use; they stay null until then.
     */
    static Class kwpClass;
    static Class nrcClass;
    static Class udsClass;

    /**
     * Loads a class by name. A ClassNotFoundException is wrapped in a NoClassDefFoundError with
     * the original as its cause, and every throwable is then passed on unchecked.
     */
    static Class loadClass(String className) {
        try {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError().initCause(e);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because of erasure the cast does nothing at run time, so the original throwable leaves
        // unchanged. The RuntimeException return type only lets callers write throw rethrow(...);
        // the method never returns normally.
        throw (T) thrown;
    }
}
