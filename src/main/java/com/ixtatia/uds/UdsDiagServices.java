/*
 * Holds fixed UDS request bytes. Each array starts with the service identifier, followed by a
 * sub-function or data identifier. The class cannot be instantiated, so callers in the package
 * read the constants directly.
 */
package com.ixtatia.uds;

/**
 * Collection of diagnostic services defined by the UDS standard.
 */
public final class UdsDiagServices {
  
  /**
   * Session control requests, service 0x10, with the session type as the second byte.
   */
  static final byte[] START_DIAGNOSTIC_SESSION_DEFAULT_SESSION = {0x10, 0x01};
  static final byte[] START_DIAGNOSTIC_SESSION_PROGRAMMING_SESSION = {0x10, 0x02};
  static final byte[] START_DIAGNOSTIC_SESSION_EXTENDED_SESSION = {0x10, 0x03};
  
  /**
   * Service 0x85 switches DTC setting on (0x01) or off (0x02); 0x85 needs the byte cast because it
   * is above the signed byte range.
   */
  static final byte[] CONTROL_DTC_SETTINGS_DTC_SETTINGS_TYPE_ON = {(byte)0x85, 0x01};
  static final byte[] CONTROL_DTC_SETTINGS_DTC_SETTINGS_TYPE_OFF = {(byte)0x85, 0x02};

  /**
   * Service 0x28: the second byte is the control type and the third is the communication type,
   * which is the same in both requests.
   */
  static final byte[] COMMUNICATION_CONTROL_ENABLE_RX_TX = {0x28, 0x00, 0x01};
  static final byte[] COMMUNICATION_CONTROL_ENABLE_RX_DISABLE_TX = {0x28, 0x01, 0x01};
  
  /**
   * Routine control, service 0x31: byte two is 0x01 to start or 0x02 to stop, then a two-byte
   * routine identifier. The fail-safe pair adds one option byte, so those requests are five bytes
   * long.
   */
  static final byte[] ROUTINE_CONTROL_ERASE_MEMORY = {0x31, 0x01, (byte)0xFF, 0x00};
  static final byte[] ROUTINE_CONTROL_CHECK_MEMORY_REV_F = {0x31, 0x01, (byte)0xFF, 0x04};
  static final byte[] ROUTINE_CONTROL_CHECK_MEMORY_REV_B = {0x31, 0x01, (byte)0xFF, 0x01};
  static final byte[] ROUTINE_CONTROL_CONTROL_FAIL_SAFE_REACTION_START = {0x31,0x01,(byte)0xFF, 0x05, 0x00};
  static final byte[] ROUTINE_CONTROL_CONTROL_FAIL_SAFE_REACTION_STOP = {0x31,0x02,(byte)0xFF, 0x05, 0x00};
  static final byte[] ROUTINE_CONTROL_CHECK_COMPATIBILITY_DEPENDENCIES= new byte[] {0x31,0x01,(byte)0xFF, 0x06};
 
  /**
   * Writes use service 0x2E followed by a two-byte data identifier; the data record itself is not
   * included.
   */
  static final byte[] WRITE_DATA_BY_IDENTIFIER_WRITE_FINGERPRINT = {0x2E, (byte)0xF1, 0x5A};
  static final byte[] WRITE_DATA_BY_IDENTIFIER_ADJUST_ISO_15765_2_PARAMETER_BLOCKSIZE_AND_STMIN={0x2E,0x01,0x0B};

  /**
   * Each read is service 0x22 plus a two-byte data identifier, three bytes in all.
   */
  static final byte[] READ_DATA_BY_IDENTIFIER_DIAGNOSTIC_SPECIFICATION_INFORMATION = {0x22, (byte)0xF1, 0x0D};
  static final byte[] READ_DATA_BY_IDENTIFIER_DIAGNOSTIC_SPECIFICATION_VERSION_INFORMATION = {0x22, (byte)0xF1, (byte)0xA2};
  static final byte[] READ_DATA_BY_IDENTIFIER_ADJUST_PARAMETER_BLOCKSIZE_AND_STMIN = {0x22, 0x01, 0x0B};
  static final byte[] READ_DATA_BY_IDENTIFIER_READ_ACTIVE_DIAGNOSTIC_INFORMATION = {0x22, (byte)0xF1, 0x00};
  static final byte[] READ_DATA_BY_IDENTIFIER_READ_PROGRAMMING_ATTEMPT_COUNTER = {0x22, 0x01, 0x00};
  static final byte[] READ_DATA_BY_IDENTIFIER_READ_FINGERPRINT = {0x22, (byte)0xF1, 0x5B};
  static final byte[] READ_DATA_BY_IDENTIFIER_READ_HARDWARE_PARTNUMBER = {0x22, (byte)0xF1, 0x11};
  static final byte[] READ_DATA_BY_IDENTIFIER_READ_SOFTWARE_PART_NUMBER = {0x22, (byte)0xF1, 0x21};
  static final byte[] READ_DATA_BY_IDENTIFIER_READ_HARDWARE_VERSION_INFORMATION = {0x22, (byte)0xF1, 0x50};
  static final byte[] READ_DATA_BY_IDENTIFIER_READ_SOFTWARE_VERSION_INFORMATION = {0x22, (byte)0xF1, 0x51};
  static final byte[] READ_DATA_BY_IDENTIFIER_READ_BOOT_SOFTWARE_VERSION_INFORMATION = {0x22, (byte)0xF1, 0x53};
  static final byte[] READ_DATA_BY_IDENTIFIER_READ_HARDWARE_SUPPLIER_IDENTIFICATION = {0x22, (byte)0xF1, 0x54};
  static final byte[] READ_DATA_BY_IDENTIFIER_READ_SOFTWARE_SUPPLIER_IDENTIFICATION = {0x22, (byte)0xF1, 0x55};
  
  /**
   * Seed requests use odd sub-functions, and each key send uses the even value one above, so 0x05
   * pairs with 0x06 and 0x11 with 0x12.
   */
  static final byte[] SECURITY_ACCESS_REQUEST_SEED_LEVEL_5 = {0x27, 0x05};    
  static final byte[] SECURITY_ACCESS_REQUEST_SEED_LEVEL_11 = {0x27, 0x11};
  static final byte[] SECURITY_ACCESS_SEND_KEY_LEVEL_6 = {0x27, 0x06};
  static final byte[] SECURITY_ACCESS_SEND_KEY_LEVEL_12 = {0x27, 0x12};
  
  static final byte[] ECU_RESET_HARD_RESET = {0x11, 0x01};
  static final byte[] ECU_RESET_SOFT_RESET = {0x11, 0x03};
    
  /**
   * Only single service identifier bytes, not full requests, so they carry no parameters of their
   * own.
   */
  static final byte REQUEST_DOWNLOAD = 0x34;
  static final byte TRANSFER_DATA = 0x36;
  static final byte REQUEST_TRANSFER_EXIT = 0x37;
  static final byte TESTER_PRESENT = 0x3E;

  // no instantiation
  private UdsDiagServices() {
    // do nothing
  }

}
