/*
 * Holds KWP2000 request prefixes as byte arrays (the service identifier followed by a sub-function
 * or identifier byte), plus single-byte identifiers for the transfer and tester-present services.
 * Only the array references are final, so a caller that writes into an array changes it for every
 * other user.
 */
package com.ixtatia.kwp;

/**
 * Konstantenklasse mit den wichtigsten Diensten für KWP2000-Kommunikation
 * 
 */
public final class KwpDiagServices {
    /**
     * The private constructor blocks instantiation, since the class only carries constants.
     */
    private KwpDiagServices() {
    }

    // Service Number 0x1A
    public static final byte[] DCS_ECU_IDENTIFICATION = new byte[] { 0x1A, (byte) 0x86 };

    /**
     * Values above 0x7F need the (byte) cast because Java bytes are signed; 0x87 is stored as
     * -121.
     */
    public static final byte[] DCX_ECU_IDENTIFICATION = new byte[] { 0x1A, (byte) 0x87 };

    public static final byte[] READ_ECU_CODE_FINGERPRINT = new byte[] { 0x1A, (byte) 0x9A };

    public static final byte[] READ_ECU_DATA_FINGERPRINT = new byte[] { 0x1A, (byte) 0x9B };

    public static final byte[] READ_ECU_CODE_SOFTWARE_ID = new byte[] { 0x1A, (byte) 0x9C };

    public static final byte[] READ_ECU_DATA_SOWFTWARE_ID = new byte[] { 0x1A, (byte) 0x9D };

    public static final byte[] READ_ECU_BOOT_SOFTWARE_ID = new byte[] { 0x1A, (byte) 0x9E };

    public static final byte[] READ_ECU_BOOT_FINGERPRINT = new byte[] { 0x1A, (byte) 0x9F };

    // Service Number 0x10
    public static final byte[] START_DIAGNOSTIC_SESSION_DEFAULT_SESSION = new byte[] { 0x10, (byte) 0x81 };

    /**
     * All three session requests share service 0x10 and differ only in the second byte.
     */
    public static final byte[] START_DIAGNOSTIC_SESSION_PROGRAMMING_SESSION = new byte[] { 0x10, (byte) 0x85 };

    public static final byte[] START_DIAGNOSTIC_SESSION_EXTENDED_SESSION = new byte[] { 0x10, (byte) 0x92 };

    // Service Number 0x31
    public static final byte[] ROUTINE_CONTROL_ERASE_MEMORY = new byte[] { 0x31, (byte) 0xE0 };

    public static final byte[] ROUTINE_CONTROL_CHECK_MEMORY = new byte[] { 0x31, (byte) 0xE1 };

    // Service Number 0x3B
    public static final byte[] WRITE_FINGERPRINT_CODE = new byte[] { 0x3B, (byte) 0x9A, 0x01 };

    /**
     * The write requests carry three bytes: service, identifier and a trailing 0x01.
     */
    public static final byte[] WRITE_FINGERPRINT_DATA = new byte[] { 0x3B, (byte) 0x9B, 0x01 };

    public static final byte[] WRITE_FINGERPRINT_BOOT = new byte[] { 0x3B, (byte) 0x9F, 0x01 };

    // Service Number 0x27
    public static final byte[] SECURITY_ACCESS_REQUEST_SEED_LEVEL_5 = new byte[] { 0x27, 0x05 };

    /**
     * Service 0x27 pairs an odd seed request with the next even key level, here 5 and 6.
     */
    public static final byte[] SECURITY_ACCESS_SEND_KEY_LEVEL_6 = new byte[] { 0x27, 0x06 };

    // Service Number 0x11
    public static final byte[] ECU_RESET_HARD_RESET = new byte[] { 0x11, 0x01 };

    // Service Number 0x34
    public static final byte REQUEST_DOWNLOAD = 0x34;

    // Service Number 0x35
    public static final byte REQUEST_UPLOAD = 0x35;

    // Service Number 0x36
    public static final byte TRANSFER_DATA = 0x36;

    // Service Number 0x37
    public static final byte REQUEST_TRANSFER_EXIT = 0x37;

    // Service Number 0x3E
    public static final byte TESTER_PRESENT = 0x3E;

}
