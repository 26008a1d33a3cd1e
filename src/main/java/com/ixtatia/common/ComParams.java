/*
 * Collects the exact string names of communication parameters and the literal text-table values
 * those parameters can take, plus one static lookup that resolves a parameter name on an
 * MCDRequest. The constants are plain keys: the lookup compares the caller's name with
 * String.equals against the request's top-level parameter names, so a constant only works if it
 * matches the diagnostic data character for character. When the name is found at the top level,
 * the parameter is returned from there. Otherwise the lookup descends into the first entry of the
 * CP_UniqueRespIdTable parameter and looks the name up there. The class cannot be instantiated and
 * shares no mutable state, so calls need no particular order.
 */
package com.ixtatia.common;

import asam.d.MCDException;
import asam.d.MCDRequest;
import asam.d.MCDRequestParameter;

/**
 * This class provides an interface to get the correct com parameter from
 * request parameters, together with the names and common text table values
 * of the communication parameters.
 */
public final class ComParams {

  /**
   * uniqiue respond ID table. Returns a supercom parameter which contains
   * all the other communication parameter
   */
  public static final String CP_UNIQUE_RESP_ID_TABLE = "CP_UniqueRespIdTable";

  /**
   * Tester present parameters of the communication parameters.
   */
  public static final String CP_TESTER_PRESENT_REQRSP = "CP_TesterPresentReqRsp";
  /**
   * These tester-present names carry the same string values as CP_TESTERPRESENTSENDTYPE,
   * CP_TESTERPRESENTMESSAGE and their neighbours further down, so either spelling of a constant
   * finds the same parameter through get.
   */
  public static final String CP_TESTER_PRESENT_SENDTYPE = "CP_TesterPresentSendType";
  public static final String CP_TESTER_PRESENT_MESSAGE = "CP_TesterPresentMessage";
  public static final String CP_TESTER_PRESENT_ADDR_MODE = "CP_TesterPresentAddrMode";
  /**
   * Although it sits in the tester-present group, this holds the same string as CP_CANFUNCREQID
   * below, so the two constants are interchangeable as lookup keys.
   */
  public static final String CP_CANFUNC_REQID = "CP_CanFuncReqId";
  /**
   * Only the plain time name is in this group; the variant with the _Ecu suffix exists only as
   * CP_TESTERPRESENTTIME_ECU further down.
   */
  public static final String CP_TESTER_PRESENT_TIME = "CP_TesterPresentTime";

  /**
   * common values for textTable communication parameters
   */

  public static final String TEXTTABLE_VALUE_DISABLED = "Disabled";
  /**
   * Text-table values are compared as whole strings, so case, spacing and hyphens all matter. For
   * example, "Enabled" and "enabled" would be different values.
   */
  public static final String TEXTTABLE_VALUE_ENABLED = "Enabled";
  public static final String TEXTTABLE_VALUE_OFF = "Off";
  public static final String TEXTTABLE_VALUE_ON = "On";
  /**
   * The two sample values differ only in their leading digit, "1-Sample" versus "3-Sample", so a
   * typo in that digit silently selects the other option.
   */
  public static final String TEXTTABLE_VALUE_1_SAMPLE = "1-Sample";
  public static final String TEXTTABLE_VALUE_3_SAMPLE = "3-Sample";
  public static final String TEXTTABLE_VALUE_NO_REMOTE_FRAME = "No remote frame";
  public static final String TEXTTABLE_VALUE_TRANSMIT_REMOTE_FRAME = "Transmit remote frame";
  public static final String TEXTTABLE_VALUE_DO_NOT_SUSPEND = "Do not suspend";
  public static final String TEXTTABLE_VALUE_SUSPEND = "Suspend";
  public static final String TEXTTABLE_VALUE_NORMAL = "Normal";
  public static final String TEXTTABLE_VALUE_HIGH_VOLTAGE = "High voltage";
  /**
   * "Physical" and "Functional" form a pair of alternatives, and both are capitalised like the
   * other single-word values here.
   */
  public static final String TEXTTABLE_VALUE_PHYSICAL = "Physical";
  public static final String TEXTTABLE_VALUE_FUNCTIONAL = "Functional";
  public static final String TEXTTABLE_VALUE_NO_RESPONSE = "No response";
  public static final String TEXTTABLE_VALUE_RESPONSE_EXPECTED = "Response expected";
  public static final String TEXTTABLE_VALUE_PERIODIC = "Periodic";
  public static final String TEXTTABLE_VALUE_ON_IDLE = "On idle";
  /**
   * The three "Continue until ... timeout" strings differ only in the two digits after RC, while
   * "Continue unlimited" carries no code at all.
   */
  public static final String TEXTTABLE_VALUE_CONTINUE_UNTIL_RC21_TIMEOUT = "Continue until RC21 timeout";
  public static final String TEXTTABLE_VALUE_CONTINUE_UNLIMITED = "Continue unlimited";
  public static final String TEXTTABLE_VALUE_CONTINUE_UNTIL_RC23_TIMEOUT = "Continue until RC23 timeout";
  public static final String TEXTTABLE_VALUE_CONTINUE_UNTIL_RC78_TIMEOUT = "Continue until RC78 timeout";
  public static final String TEXTTABLE_VALUE_FIRST_BYTE = "First byte";
  public static final String TEXTTABLE_VALUE_LAST_BYTE = "Last byte";
  /**
   * The termination strings are distinct from the similar load-resistor strings at the end of this
   * list. For example, "AC termination" is not equal to "AC load resistor", so the two sets cannot
   * be mixed.
   */
  public static final String TEXTTABLE_VALUE_NO_TERMINATION = "No termination";
  public static final String TEXTTABLE_VALUE_AC_TERMINATION = "AC termination";
  public static final String TEXTTABLE_VALUE_60_OHM_TERMINATION = "60 Ohm termination";
  public static final String TEXTTABLE_VALUE_120_OHM_TERMINATION = "120 Ohm termination";
  public static final String TEXTTABLE_VALUE_SWCAN_TERMINATION = "SWCAN termination";
  public static final String TEXTTABLE_VALUE_SWCAN_UNIT_LOAD_TERMINATION = "SWCAN Unit Load termination";
  public static final String TEXTTABLE_VALUE_SWCAN_PRIMARY_LOAD_TERMINATION = "SWCAN Primary Load termination";
  /**
   * The receive-mode strings follow a fixed pattern: addressing (normal or extended), segmentation
   * (unsegmented or segmented), identifier width (11-bit or 29-bit), then "receive", and for
   * segmented modes "w/o FC" or "with FC". For example, normal + segmented + 29-bit + with FC
   * gives "normal segmented 29-bit receive with FC". Unlike most other values, these start in
   * lowercase.
   */
  public static final String TEXTTABLE_VALUE_NORMAL_UNSEGMENTED_11_BIT_RECEIVE = "normal unsegmented 11-bit receive";
  public static final String TEXTTABLE_VALUE_NORMAL_UNSEGMENTED_29_BIT_RECEIVE = "normal unsegmented 29-bit receive";
  public static final String TEXTTABLE_VALUE_EXTENDED_UNSEGMENTED_11_BIT_RECEIVE = "extended unsegmented 11-bit receive";
  public static final String TEXTTABLE_VALUE_EXTENDED_UNSEGMENTED_29_BIT_RECEIVE = "extended unsegmented 29-bit receive";
  public static final String TEXTTABLE_VALUE_NORMAL_SEGMENTED_11_BIT_RECEIVE_W_O_FC = "normal segmented 11-bit receive w/o FC";
  public static final String TEXTTABLE_VALUE_NORMAL_SEGMENTED_11_BIT_RECEIVE_WITH_FC = "normal segmented 11-bit receive with FC";
  public static final String TEXTTABLE_VALUE_NORMAL_SEGMENTED_29_BIT_RECEIVE_W_O_FC = "normal segmented 29-bit receive w/o FC";
  public static final String TEXTTABLE_VALUE_NORMAL_SEGMENTED_29_BIT_RECEIVE_WITH_FC = "normal segmented 29-bit receive with FC";
  public static final String TEXTTABLE_VALUE_EXTENDED_SEGMENTED_11_BIT_RECEIVE_W_O_FC = "extended segmented 11-bit receive w/o FC";
  public static final String TEXTTABLE_VALUE_EXTENDED_SEGMENTED_11_BIT_RECEIVE_WITH_FC = "extended segmented 11-bit receive with FC";
  public static final String TEXTTABLE_VALUE_EXTENDED_SEGMENTED_29_BIT_RECEIVE_W_O_FC = "extended segmented 29-bit receive w/o FC";
  public static final String TEXTTABLE_VALUE_EXTENDED_SEGMENTED_29_BIT_RECEIVE_WITH_FC = "extended segmented 29-bit receive with FC";
  /**
   * The transmit strings reuse the receive pattern with "transmit" in place of "receive". The
   * unsegmented ones have no FC suffix, while every segmented one ends in "w/o FC" or "with FC".
   */
  public static final String TEXTTABLE_VALUE_NORMAL_UNSEGMENTED_11_BIT_TRANSMIT = "normal unsegmented 11-bit transmit";
  public static final String TEXTTABLE_VALUE_NORMAL_UNSEGMENTED_29_BIT_TRANSMIT = "normal unsegmented 29-bit transmit";
  public static final String TEXTTABLE_VALUE_NORMAL_SEGMENTED_11_BIT_TRANSMIT_W_O_FC = "normal segmented 11-bit transmit w/o FC";
  public static final String TEXTTABLE_VALUE_NORMAL_SEGMENTED_11_BIT_TRANSMIT_WITH_FC = "normal segmented 11-bit transmit with FC";
  public static final String TEXTTABLE_VALUE_NORMAL_SEGMENTED_29_BIT_TRANSMIT_W_O_FC = "normal segmented 29-bit transmit w/o FC";
  public static final String TEXTTABLE_VALUE_NORMAL_SEGMENTED_29_BIT_TRANSMIT_WITH_FC = "normal segmented 29-bit transmit with FC";
  public static final String TEXTTABLE_VALUE_EXTENDED_UNSEGMENTED_11_BIT_TRANSMIT = "extended unsegmented 11-bit transmit";
  public static final String TEXTTABLE_VALUE_EXTENDED_UNSEGMENTED_29_BIT_TRANSMIT = "extended unsegmented 29-bit transmit";
  public static final String TEXTTABLE_VALUE_EXTENDED_SEGMENTED_11_BIT_TRANSMIT_W_O_FC = "extended segmented 11-bit transmit w/o FC";
  public static final String TEXTTABLE_VALUE_EXTENDED_SEGMENTED_11_BIT_TRANSMIT_WITH_FC = "extended segmented 11-bit transmit with FC";
  public static final String TEXTTABLE_VALUE_EXTENDED_SEGMENTED_29_BIT_TRANSMIT_W_O_FC = "extended segmented 29-bit transmit w/o FC";
  public static final String TEXTTABLE_VALUE_EXTENDED_SEGMENTED_29_BIT_TRANSMIT_WITH_FC = "extended segmented 29-bit transmit with FC";
  /**
   * Padding variants extend the transmit pattern. Unsegmented strings append " with padding
   * disabled", while segmented strings append " and padding disabled" after the FC part. For
   * example, this gives "normal segmented 11-bit transmit w/o FC and padding disabled".
   */
  public static final String TEXTTABLE_VALUE_NORMAL_UNSEGMENTED_11_BIT_TRANSMIT_WITH_PADDING_DISABLED = "normal unsegmented 11-bit transmit with padding disabled";
  public static final String TEXTTABLE_VALUE_NORMAL_UNSEGMENTED_29_BIT_TRANSMIT_WITH_PADDING_DISABLED = "normal unsegmented 29-bit transmit with padding disabled";
  public static final String TEXTTABLE_VALUE_NORMAL_SEGMENTED_11_BIT_TRANSMIT_W_O_FC_AND_PADDING_DISABLED = "normal segmented 11-bit transmit w/o FC and padding disabled";
  public static final String TEXTTABLE_VALUE_NORMAL_SEGMENTED_11_BIT_TRANSMIT_WITH_FC_AND_PADDING_DISABLED = "normal segmented 11-bit transmit with FC and padding disabled";
  public static final String TEXTTABLE_VALUE_NORMAL_SEGMENTED_29_BIT_TRANSMIT_W_O_FC_AND_PADDING_DISABLED = "normal segmented 29-bit transmit w/o FC and padding disabled";
  public static final String TEXTTABLE_VALUE_NORMAL_SEGMENTED_29_BIT_TRANSMIT_WITH_FC_AND_PADDING_DISABLED = "normal segmented 29-bit transmit with FC and padding disabled";
  public static final String TEXTTABLE_VALUE_EXTENDED_UNSEGMENTED_11_BIT_TRANSMIT_WITH_PADDING_DISABLED = "extended unsegmented 11-bit transmit with padding disabled";
  public static final String TEXTTABLE_VALUE_EXTENDED_UNSEGMENTED_29_BIT_TRANSMIT_WITH_PADDING_DISABLED = "extended unsegmented 29-bit transmit with padding disabled";
  public static final String TEXTTABLE_VALUE_EXTENDED_SEGMENTED_11_BIT_TRANSMIT_W_O_FC_AND_PADDING_DISABLED = "extended segmented 11-bit transmit w/o FC and padding disabled";
  public static final String TEXTTABLE_VALUE_EXTENDED_SEGMENTED_11_BIT_TRANSMIT_WITH_FC_AND_PADDING_DISABLED = "extended segmented 11-bit transmit with FC and padding disabled";
  public static final String TEXTTABLE_VALUE_EXTENDED_SEGMENTED_29_BIT_TRANSMIT_W_O_FC_AND_PADDING_DISABLED = "extended segmented 29-bit transmit w/o FC and padding disabled";
  public static final String TEXTTABLE_VALUE_EXTENDED_SEGMENTED_29_BIT_TRANSMIT_WITH_FC_AND_PADDING_DISABLED = "extended segmented 29-bit transmit with FC and padding disabled";
  /**
   * This block mirrors the padding-disabled block word for word, with "enabled" as the final word.
   */
  public static final String TEXTTABLE_VALUE_NORMAL_UNSEGMENTED_11_BIT_TRANSMIT_WITH_PADDING_ENABLED = "normal unsegmented 11-bit transmit with padding enabled";
  public static final String TEXTTABLE_VALUE_NORMAL_UNSEGMENTED_29_BIT_TRANSMIT_WITH_PADDING_ENABLED = "normal unsegmented 29-bit transmit with padding enabled";
  public static final String TEXTTABLE_VALUE_NORMAL_SEGMENTED_11_BIT_TRANSMIT_W_O_FC_AND_PADDING_ENABLED = "normal segmented 11-bit transmit w/o FC and padding enabled";
  public static final String TEXTTABLE_VALUE_NORMAL_SEGMENTED_11_BIT_TRANSMIT_WITH_FC_AND_PADDING_ENABLED = "normal segmented 11-bit transmit with FC and padding enabled";
  public static final String TEXTTABLE_VALUE_NORMAL_SEGMENTED_29_BIT_TRANSMIT_W_O_FC_AND_PADDING_ENABLED = "normal segmented 29-bit transmit w/o FC and padding enabled";
  public static final String TEXTTABLE_VALUE_NORMAL_SEGMENTED_29_BIT_TRANSMIT_WITH_FC_AND_PADDING_ENABLED = "normal segmented 29-bit transmit with FC and padding enabled";
  public static final String TEXTTABLE_VALUE_EXTENDED_UNSEGMENTED_11_BIT_TRANSMIT_WITH_PADDING_ENABLED = "extended unsegmented 11-bit transmit with padding enabled";
  public static final String TEXTTABLE_VALUE_EXTENDED_UNSEGMENTED_29_BIT_TRANSMIT_WITH_PADDING_ENABLED = "extended unsegmented 29-bit transmit with padding enabled";
  public static final String TEXTTABLE_VALUE_EXTENDED_SEGMENTED_11_BIT_TRANSMIT_W_O_FC_AND_PADDING_ENABLED = "extended segmented 11-bit transmit w/o FC and padding enabled";
  public static final String TEXTTABLE_VALUE_EXTENDED_SEGMENTED_11_BIT_TRANSMIT_WITH_FC_AND_PADDING_ENABLED = "extended segmented 11-bit transmit with FC and padding enabled";
  public static final String TEXTTABLE_VALUE_EXTENDED_SEGMENTED_29_BIT_TRANSMIT_W_O_FC_AND_PADDING_ENABLED = "extended segmented 29-bit transmit w/o FC and padding enabled";
  public static final String TEXTTABLE_VALUE_EXTENDED_SEGMENTED_29_BIT_TRANSMIT_WITH_FC_AND_PADDING_ENABLED = "extended segmented 29-bit transmit with FC and padding enabled";
  /**
   * "Not used" begins the load-resistor values, which share wording with the termination values
   * above but are separate strings.
   */
  public static final String TEXTTABLE_VALUE_NOT_USED = "Not used";
  public static final String TEXTTABLE_VALUE_AC_LOAD_RESISTOR = "AC load resistor";
  public static final String TEXTTABLE_VALUE_60_OHM_LOAD_RESISTOR = "60 Ohm load resistor";
  public static final String TEXTTABLE_VALUE_120_OHM_LOAD_RESISTOR = "120 Ohm load resistor";
  public static final String TEXTTABLE_VALUE_SWCAN_LOAD_RESISTOR = "SWCAN load resistor";
  public static final String TEXTTABLE_VALUE_UNLOAD_RESISTOR = "Unload resistor";

  /**
   * The parameter-name constants run roughly in alphabetical order. Many come in pairs where the
   * second string adds "_Ecu", as with "CP_Ar" and "CP_Ar_Ecu". get treats each member of a pair
   * as an unrelated name, so looking up one never returns the other.
   */
  public static final String CP_AR = "CP_Ar";
  public static final String CP_AR_ECU = "CP_Ar_Ecu";
  public static final String CP_AS = "CP_As";
  public static final String CP_AS_ECU = "CP_As_Ecu";
  public static final String CP_BAUDRATE = "CP_Baudrate";
  public static final String CP_BITSAMPLEPOINT = "CP_BitSamplePoint";
  public static final String CP_BITSAMPLEPOINT_ECU = "CP_BitSamplePoint_Ecu";
  public static final String CP_BLOCKSIZE = "CP_BlockSize";
  /**
   * Block size has three distinct names here, plain, Override and _Ecu, and each must be looked up
   * separately. The same plain/Override/_Ecu split exists for StMin further down.
   */
  public static final String CP_BLOCKSIZEOVERRIDE = "CP_BlockSizeOverride";
  public static final String CP_BLOCKSIZE_ECU = "CP_BlockSize_Ecu";
  public static final String CP_BR = "CP_Br";
  public static final String CP_BR_ECU = "CP_Br_Ecu";
  public static final String CP_BS = "CP_Bs";
  public static final String CP_BS_ECU = "CP_Bs_Ecu";
  public static final String CP_CANDATASIZEOFFSET = "CP_CanDataSizeOffset";
  public static final String CP_CANFILLERBYTE = "CP_CanFillerByte";
  public static final String CP_CANFILLERBYTEHANDLING = "CP_CanFillerByteHandling";
  public static final String CP_CANFIRSTCONSECUTIVEFRAMEVALUE = "CP_CanFirstConsecutiveFrameValue";
  public static final String CP_CANFUNCREQEXTADDR = "CP_CanFuncReqExtAddr";
  public static final String CP_CANFUNCREQFORMAT = "CP_CanFuncReqFormat";
  /**
   * Holds the same string as CP_CANFUNC_REQID in the tester-present group above.
   */
  public static final String CP_CANFUNCREQID = "CP_CanFuncReqId";
  public static final String CP_CANMAXNUMWAITFRAMES = "CP_CanMaxNumWaitFrames";
  public static final String CP_CANPHYSREQEXTADDR = "CP_CanPhysReqExtAddr";
  public static final String CP_CANPHYSREQFORMAT = "CP_CanPhysReqFormat";
  public static final String CP_CANPHYSREQID = "CP_CanPhysReqId";
  /**
   * The USDT and UUDT response groups each provide an ExtAddr, a Format and an Id name, and their
   * strings differ only in that four-letter part.
   */
  public static final String CP_CANRESPUSDTEXTADDR = "CP_CanRespUSDTExtAddr";
  public static final String CP_CANRESPUSDTFORMAT = "CP_CanRespUSDTFormat";
  public static final String CP_CANRESPUSDTID = "CP_CanRespUSDTId";
  public static final String CP_CANRESPUUDTEXTADDR = "CP_CanRespUUDTExtAddr";
  public static final String CP_CANRESPUUDTFORMAT = "CP_CanRespUUDTFormat";
  public static final String CP_CANRESPUUDTID = "CP_CanRespUUDTId";
  public static final String CP_CANTRANSMISSIONTIME = "CP_CanTransmissionTime";
  public static final String CP_CHANGESPEEDCTRL = "CP_ChangeSpeedCtrl";
  public static final String CP_CHANGESPEEDMESSAGE = "CP_ChangeSpeedMessage";
  public static final String CP_CHANGESPEEDRATE = "CP_ChangeSpeedRate";
  public static final String CP_CHANGESPEEDRESCTRL = "CP_ChangeSpeedResCtrl";
  public static final String CP_CHANGESPEEDTXDELAY = "CP_ChangeSpeedTxDelay";
  public static final String CP_CR = "CP_Cr";
  public static final String CP_CR_ECU = "CP_Cr_Ecu";
  public static final String CP_CS = "CP_Cs";
  public static final String CP_CS_ECU = "CP_Cs_Ecu";
  public static final String CP_CYCLICRESPTIMEOUT = "CP_CyclicRespTimeout";
  public static final String CP_ENABLEPERFORMANCETEST = "CP_EnablePerformanceTest";
  public static final String CP_LISTENONLY = "CP_ListenOnly";
  public static final String CP_LOOPBACK = "CP_Loopback";
  public static final String CP_MODIFYTIMING = "CP_ModifyTiming";
  public static final String CP_P2MAX = "CP_P2Max";
  public static final String CP_P2MAX_ECU = "CP_P2Max_Ecu";
  public static final String CP_P2MIN = "CP_P2Min";
  public static final String CP_P2STAR = "CP_P2Star";
  public static final String CP_P2STAR_ECU = "CP_P2Star_Ecu";
  public static final String CP_P3FUNC = "CP_P3Func";
  public static final String CP_P3PHYS = "CP_P3Phys";
  /**
   * RC21 and RC23 each have CompletionTimeout, Handling and RequestTime names. RC78 has only
   * CompletionTimeout and Handling, with no RequestTime constant.
   */
  public static final String CP_RC21COMPLETIONTIMEOUT = "CP_RC21CompletionTimeout";
  public static final String CP_RC21HANDLING = "CP_RC21Handling";
  public static final String CP_RC21REQUESTTIME = "CP_RC21RequestTime";
  public static final String CP_RC23COMPLETIONTIMEOUT = "CP_RC23CompletionTimeout";
  public static final String CP_RC23HANDLING = "CP_RC23Handling";
  public static final String CP_RC23REQUESTTIME = "CP_RC23RequestTime";
  public static final String CP_RC78COMPLETIONTIMEOUT = "CP_RC78CompletionTimeout";
  public static final String CP_RC78HANDLING = "CP_RC78Handling";
  public static final String CP_RCBYTEOFFSET = "CP_RCByteOffset";
  public static final String CP_REPEATREQCOUNTAPP = "CP_RepeatReqCountApp";
  public static final String CP_REPEATREQCOUNTTRANS = "CP_RepeatReqCountTrans";
  public static final String CP_REQUESTADDRMODE = "CP_RequestAddrMode";
  public static final String CP_SAMPLESPERBIT = "CP_SamplesPerBit";
  public static final String CP_SAMPLESPERBIT_ECU = "CP_SamplesPerBit_Ecu";
  public static final String CP_SENDREMOTEFRAME = "CP_SendRemoteFrame";
  public static final String CP_STMIN = "CP_StMin";
  public static final String CP_STMINOVERRIDE = "CP_StMinOverride";
  public static final String CP_STMIN_ECU = "CP_StMin_Ecu";
  public static final String CP_STARTMSGINDENABLE = "CP_StartMsgIndEnable";
  public static final String CP_SUSPENDQUEUEONERROR = "CP_SuspendQueueOnError";
  public static final String CP_SWCAN_HIGHVOLTAGE = "CP_SwCan_HighVoltage";
  public static final String CP_SYNCJUMPWIDTH = "CP_SyncJumpWidth";
  public static final String CP_SYNCJUMPWIDTH_ECU = "CP_SyncJumpWidth_Ecu";
  public static final String CP_TERMINATIONTYPE = "CP_TerminationType";
  public static final String CP_TERMINATIONTYPE_ECU = "CP_TerminationType_Ecu";
  /**
   * This tester-present block repeats the string values of the group at the top.
   * CP_TESTERPRESENTEXPNEGRESP, CP_TESTERPRESENTEXPPOSRESP, CP_TESTERPRESENTHANDLING and
   * CP_TESTERPRESENTTIME_ECU appear only here.
   */
  public static final String CP_TESTERPRESENTADDRMODE = "CP_TesterPresentAddrMode";
  public static final String CP_TESTERPRESENTEXPNEGRESP = "CP_TesterPresentExpNegResp";
  public static final String CP_TESTERPRESENTEXPPOSRESP = "CP_TesterPresentExpPosResp";
  public static final String CP_TESTERPRESENTHANDLING = "CP_TesterPresentHandling";
  public static final String CP_TESTERPRESENTMESSAGE = "CP_TesterPresentMessage";
  public static final String CP_TESTERPRESENTREQRSP = "CP_TesterPresentReqRsp";
  public static final String CP_TESTERPRESENTSENDTYPE = "CP_TesterPresentSendType";
  public static final String CP_TESTERPRESENTTIME = "CP_TesterPresentTime";
  public static final String CP_TESTERPRESENTTIME_ECU = "CP_TesterPresentTime_Ecu";
  public static final String CP_TRANSMITINDENABLE = "CP_TransmitIndEnable";


  /**
   * Private constructor, nobody should create ComParams objects, because this
   * is a static class
   */
  private ComParams() {
  }

  /**
   * This method is used to get the communication parameter from a request. On
   * some requests the communication parameters are referenced as superCom
   * communication parameter, so you can find the real commpar as a sub commpar.
   * This method handles these kind of communication parameters too.
   * @param   request   the request to get the communication parameter from
   * @param   paramName the name of the con parameter to search for
   * @return  MCDRequestParameter the response communication parameter or null
   *        if request or paramName is null.
   */
  public static MCDRequestParameter get(MCDRequest request,
                                        String paramName) throws MCDException {
    // flag is never reassigned from true. The comparison with flag in the loop is therefore a
    // plain equality test, and assigning flag to matchflag simply sets it to true.
    boolean flag = true;
    // Both arguments are checked before the request is touched. A null request or null name goes
    // straight to the null return without calling any MCD method, so no MCDException can arise in
    // that case.
    if ((request != null) && (paramName != null)) {

      // The top-level names are fetched once and scanned only to decide which branch to take. The
      // scan stops at the first exact, case-sensitive match. An empty name array leaves matchflag
      // false, so the lookup falls through to the table path.
      String[] namearray = request.getRequestParameters().getNames();
      boolean matchflag = false;
      for (int i = 0; i < namearray.length; i++) {
        if (namearray[i].equals(paramName) == flag) {
          matchflag = flag;
          break;
        }
      }

      // if we have matchflag the correct communication parameter is on the
      // level of the request parameters and we can access it directly;
      if (matchflag) {
        // The direct branch asks the same top-level collection for the item by name; the earlier
        // scan served only as a presence check.
        return request.getRequestParameters().getItemByName(paramName);
      } else {
        // The nested path takes the top-level item named CP_UniqueRespIdTable, then its
        // sub-parameters, then the entry at index 0 (passed as the long 0L), then that entry's
        // sub-parameters, and finally looks up paramName. Only entry 0 is consulted, so names
        // present only in later table entries are never returned. For example, if the top-level
        // names are CP_UniqueRespIdTable and CP_Baudrate, get(r, "CP_Baudrate") returns directly.
        // get(r, "CP_P2Max") is not at the top level, so it is resolved inside table entry 0.
        return (request.getRequestParameters().getItemByName(CP_UNIQUE_RESP_ID_TABLE).getParameters().getItemByIndex(0L).getParameters().getItemByName(paramName));
      }
    } else {
      // A null result here means a missing argument rather than a missing parameter. Callers must
      // check for null before using the returned parameter.
      return null;
    }
  }
}
