/*
 * Drives a complete ECU reprogramming run through an ASAM MCD job API, sending raw request PDUs
 * through hex service primitives. execute walks a fixed sequence: read the job inputs, load the
 * variant table from the subclass, open a programming session, read the boot software ID to pick a
 * BootloaderDescriptor, push communication parameters, run a separate security access job, write a
 * fingerprint, download the optional SWIL images with memory checks, erase, download the flash
 * segments with a final check, and hard reset. The link handles, the last result, the step text,
 * the block counters and the chosen variant are fields shared by every helper, so execute must set
 * them before any helper runs. Failures travel as JobException and become a final error result,
 * and the finally block restores the saved communication parameters whatever the outcome.
 * Subclasses supply the global ComParam set, the variant table and the tool supplier byte.
 */
package com.ixtatia.kwp;

import asam.d.MCDAccessKey;
import asam.d.MCDDbFlashDataBlock;
import asam.d.MCDDbFlashDataBlocks;
import asam.d.MCDDbFlashSecurities;
import asam.d.MCDDbFlashSecurity;
import asam.d.MCDDbFlashSegment;
import asam.d.MCDDbFlashSegments;
import asam.d.MCDDbFlashSession;
import asam.d.MCDDbLocation;
import asam.d.MCDError;
import asam.d.MCDException;
import asam.d.MCDFlashJob;
import asam.d.MCDHexService;
import asam.d.MCDInterval;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDProtocolParameterSet;
import asam.d.MCDRequest;
import asam.d.MCDRequestParameter;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponse;
import asam.d.MCDResponseParameter;
import asam.d.MCDResponseParameters;
import asam.d.MCDResponses;
import asam.d.MCDResult;
import asam.d.MCDSingleEcuJob;
import asam.d.MCDValue;

import com.ixtatia.common.AbstractFlashJob;
import com.ixtatia.common.ComParam;
import com.ixtatia.common.ComParams;
import com.ixtatia.common.JobException;
import com.ixtatia.common.LibraryFactory;
import com.ixtatia.common.LoggerHelper;
import com.ixtatia.common.NegResponseResolver;
import com.ixtatia.common.flash.BootloaderDescriptor;
import com.ixtatia.common.flash.BootloaderDescriptor.ProductionStatus;
import com.ixtatia.common.flash.BootloaderDescriptor.SecurityClass;
import com.ixtatia.common.flash.FlashSecurity;
import com.ixtatia.common.flash.Swil;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;

public abstract class AbstractKwpFlashJob extends AbstractFlashJob
{
    /**
     * Set by readDataByIdentifier from the low bit of the first variant byte: true when that bit
     * is 0. securityAccess passes it to the security job as SERIE 1 for true and 0 for false.
     */
    private boolean serienstandBoot;
    /**
     * Logical block number written into byte 3 of the fingerprint request. It starts at 1 and is
     * overwritten by getFingerprintID with the incremented counter of the block type, so it only
     * holds its final value after that call.
     */
    private byte activeLogicalBlockId = 1; // default 0x01
    /**
     * Per-type block counters, seeded from ActiveLogicalBlock minus one so that the increment in
     * getFingerprintID yields the requested block number. Example: ActiveLogicalBlock 3 sets every
     * counter to 2, and a CODE block then gets block id 3.
     */
    private byte codeBlocks = 0;
    private byte bootBlocks = 0;
    private byte dataBlocks = 0;
    /**
     * Maps an Integer built from the two variant bytes of the boot software ID response to its
     * BootloaderDescriptor. The empty table is replaced by the subclass table in initialize, so
     * any lookup made before initialize finds nothing.
     */
    private Hashtable diagVariants = new Hashtable();
    private BootloaderDescriptor activeDiagVariant;

    /**
     * The three API handles below, like mcdLink, are stored by execute and read by nearly every
     * helper, so the helpers only work after execute has assigned them.
     */
    private MCDJobApi mcdJobHandler;
    private MCDFlashJob mcdApiJobObject;
    private MCDDbFlashSession mcdFlashSession;

    /**
     * Four bytes appended as the last field of the fingerprint request; nothing in this class
     * changes them.
     */
    private byte[] testerId =
    { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

    /**
     * Running byte count summed by transferData over every block, SWIL downloads included, and
     * read only by logStatistics.
     */
    private int totalBytesTransferred;

    /**
     * Last whole percentage sent to the job handler; setProgress compares against it to skip
     * repeated updates.
     */
    private short previousProgess = 0;

    /**
     * Ordered list of ComParam entries; setComParameter records each entry's value before changing
     * it and resetComParams writes those values back in the finally block of execute.
     */
    private final ArrayList comParams = new ArrayList();
    /**
     * Shared last result. Every send helper overwrites it, so a caller must read what it needs
     * before issuing the next request.
     */
    private MCDResult result;

    /**
     * Text of the current phase, used in job info and in error messages. Helpers such as
     * checkMemoryRoutine and downloadData overwrite it, so later messages carry the helper's text
     * rather than the phase set by execute.
     */
    private String step;

    /**
     * This is the entry point of the FlashJob.
     */
    public final void execute(MCDRequestParameters requestParams, MCDJobApi mcdJobHandler,
            MCDLogicalLink mcdLink, MCDFlashJob mcdApiJobObject, MCDDbFlashSession mcdFlashSession)
            throws MCDException
    {
        // Start time for the whole run; logStatistics in the finally block derives the duration
        // and throughput from it.
        long start = System.currentTimeMillis();
        // Overall progress in percent. Each SWIL that is present takes a 5 percent slice and the
        // flash data gets the rest; with both SWILs present the flash download starts at 10 and
        // spans 90.
        float progress = 0f;
        // The handles must be stored before any helper is called, because the helpers read the
        // fields rather than the parameters.
        this.mcdJobHandler = mcdJobHandler;
        this.mcdApiJobObject = mcdApiJobObject;
        this.mcdLink = mcdLink;
        this.mcdFlashSession = mcdFlashSession;
        try
        {
            // ------------------------------------------------------------
            // -- init fase --
            // ------------------------------------------------------------
            step = "read input Debug parameter";
            setJobInfo(step);
            // Reads the optional DEBUG input before logging is set up; a missing parameter only
            // leaves debug mode off.
            boolean isDebug = interpretDebugInputParams(requestParams);

            if (!isDebug)
            {
                LoggerHelper.warn(step + " failed!");
            }

            step = "initialize";
            setJobInfo(step);

            // Loads the variant table from the subclass; it has to run before
            // readDataByIdentifier, which looks the ECU's variant up in that table.
            boolean initOK = initialize();

            if (!initOK)
            {
                LoggerHelper.warn(step + " failed!");
            }
            // read input parameters, e.g. active logical block

            step = "read input ActiveLogicalBlock parameter";
            setJobInfo(step);

            // Seeds the block counters used by the fingerprint. A missing or unreadable
            // ActiveLogicalBlock throws JobException, which ends the job before any ECU traffic.
            getActiveLogicalBlockInputParams(requestParams);

            // ------------------------------------------------------------
            // -- connecting fase --
            // ------------------------------------------------------------
            // Start Programming session
            step = "Start Programming Session";
            setJobInfo(step);

            // The programming session is opened before the ID read, and an error or negative
            // response aborts the job through JobException.
            boolean startProgrammingSessionOk = startProgrammingSession();

            if (!startProgrammingSessionOk)
            {
                LoggerHelper.warn(step + " failed!");
            }

            //-----------------------------------------------------------
            //-- identifying target fase --
            //------------------------------------------------------------
            // Read Data by Identifier
            step = "Read Data By Identifier";
            setJobInfo(step);

            // Selects activeDiagVariant; the later steps dereference it, so a response without a
            // matching table entry ends the job here.
            boolean readDataByIdOk = readDataByIdentifier();

            if (!readDataByIdOk)
            {
                LoggerHelper.warn(step + " failed!");
            }

            // Set ComParamSet
            step = "Set ComParamSet";
            setJobInfo(step);

            // The boolean result is not checked here, so the job carries on even when the
            // parameter set could not be applied; the collected entries are still restored in the
            // finally block.
            changeComParameter();

            // ------------------------------------------------------------
            // -- Programming fase --
            // ------------------------------------------------------------

            // Security Access
            step = "Security Access";
            setJobInfo(step);
            // Security access runs before the fingerprint write and the erase; a failed return
            // code throws JobException.
            boolean secAccessOk = securityAccess();

            if (!secAccessOk)
            {
                LoggerHelper.warn(step + " failed!");
            }

            // Write fingerprint
            step = "Write Fingerprint";
            setJobInfo(step);
            // Writing the fingerprint also advances the block counter for the first data block's
            // type through getFingerprintID.
            boolean fingerprintOk = writeFingerprint();

            if (!fingerprintOk)
            {
                LoggerHelper.warn(step + " failed!");
            }

            // Download SWIL #1(if available)
            if (activeDiagVariant.hasSwil1())
            {
                step = "Download SWIL #1";
                setJobInfo(step);
                Swil swil = activeDiagVariant.getSwil1();
                // The full SWIL array length is passed as the byte count, and the download reports
                // progress within a 5 percent slice starting at the current value.
                boolean downloadFlashWareOK = downloadData(swil.getStartAddress(),
                        swil.getSwilData(), swil.getSwilData().length, false, progress, 5.0f);

                if (!downloadFlashWareOK)
                {
                    LoggerHelper.warn(step + " failed!");
                }

                step = "check Memory SWIL #1";
                setJobInfo(step);
                boolean checkMemoryRoutineOK = checkMemoryRoutine(swil.getCrcData(),
                        swil.getSignatureData(), false);

                if (!checkMemoryRoutineOK)
                {
                    LoggerHelper.warn(step + " failed!");
                }
                progress = progress + 5.0f;
            }

            // Erase EEPROM/Flash
            step = "Erase Memory";
            setJobInfo(step);
            // The erase request is sent after security access and any SWIL #1; an error, a
            // negative response or a non-zero status byte stops the job.
            boolean eraseOk = eraseMemorry();

            if (!eraseOk)
            {
                LoggerHelper.warn(step + " failed!");
            }

            // Download SWIL #2 (if available)
            if (activeDiagVariant.hasSwil2())
            {
                step = "Download SWIL #2";
                setJobInfo(step);
                Swil swil = activeDiagVariant.getSwil2();
                boolean downloadFlashWareOK = downloadData(swil.getStartAddress(),
                        swil.getSwilData(), swil.getSwilData().length, false, progress, 5.0f);

                if (!downloadFlashWareOK)
                {
                    LoggerHelper.warn(step + " failed!");
                }

                step = "check Memory SWIL #2";
                setJobInfo(step);
                boolean checkMemoryRoutineOK = checkMemoryRoutine(swil.getCrcData(),
                        swil.getSignatureData(), false);

                if (!checkMemoryRoutineOK)
                {
                    LoggerHelper.warn(step + " failed!");
                }
                progress = progress + 5.0f;
            }

            // Download Flash Data
            step = "Download Flash Data";
            setJobInfo(step);
            // The boolean result is not checked, so a false return for a data block without
            // segments still leads on to the reset below.
            downloadFlashData(progress, 100.0f - progress);

            // ------------------------------------------------------------
            // -- disconnecting fase --
            // ------------------------------------------------------------
            // ECU Reset - Hard Reset
            step = "ECU Reset - Hard Reset";
            setJobInfo(step);
            // The hard reset is sent with logging; an MCD error or a negative response becomes a
            // JobException, which execute reports as the final error result.
            result = sendRequest(KwpDiagServices.ECU_RESET_HARD_RESET, true);

            if (result.hasError())
            {
                LoggerHelper.error(step + " failed!");
                throw new JobException(result.getError());
            }

            if (isNegResponse(result))
            {
                LoggerHelper.error(step + " failed!");
                throw new JobException(createNegResponseError(result));
            }

            try
            {
                // Gives the ECU time to restart before the success result is sent; an interruption
                // is only logged and the job still reports success.
                Thread.sleep(getWaitTimeHardwareReset());
            }
            catch (InterruptedException ex)
            {
                logException(ex);
            }

            setJobInfo("FlashJob successfully finished!");
            setProgress(100);

            // everything has gone as expected - write success code to result object
            result = mcdApiJobObject.createResult(1795, 0, "", 0, "", 2049);
            MCDResponses responses = result.getResponses();
            // Adds a response for this link's database location and fills its RETURNCODE parameter
            // with the string "OK"; value type 14 is the type setComParameter also fills through
            // setValueAsString.
            MCDResponse response = responses.add(mcdLink.getDbObject().getDbLocation(), true);
            MCDResponseParameters responseParameters = response.getResponseParameters();
            MCDResponseParameter returncodeParam = responseParameters
                    .getItemByName("RETURNCODE");
            MCDValue returnValue = mcdJobHandler.createValue(14);

            returnValue.setValueAsString("OK");
            returncodeParam.setValue(returnValue);

            LoggerHelper.info("Flashjob passed");

            mcdJobHandler.sendFinalResult(result);
        }
        catch (JobException ex)
        {
            // A JobException carries its MCDError; its code, descriptions and severity are copied
            // into a fresh result that is sent as the final result, so the caller receives an
            // error result instead of an exception.
            MCDError error = ex.getError();
            LoggerHelper.error("Error: " + error.getCodeDescription());

            result = mcdApiJobObject.createResult(1795, error.getCode(),
                    error.getCodeDescription(), error.getVendorCode(),
                    error.getVendorCodeDescription(), error.getSeverity());

            result.setError(error);

            mcdJobHandler.sendFinalResult(result);
        }
        catch (MCDException ex)
        {
            // An MCDException is logged and rethrown, so no final result is sent on this path; the
            // finally block still runs.
            logException(ex);
            throw ex;
        }
        catch (Exception ex)
        {
            // Any other exception, including runtime ones from short response arrays, becomes an
            // error result whose description holds the exception text; severity 2051 is the value
            // getMcdErrorAsString labels eERROR.
            String description = "Java Laufzeitfehler: " + ex.toString();
            result = mcdApiJobObject.createResult(1794, 0, "", 0, "", 2051);
            MCDError mcdError = mcdJobHandler.createError(53315, "", 520093696, description, 2051);

            result.setError(mcdError);

            mcdJobHandler.sendFinalResult(result);
        }
        finally
        {
            // Runs on every exit path: the parameter reset still needs the link, so it comes
            // before the statistics and the closing of the log.
            resetComParams();
            logStatistics(start);
            LoggerHelper.logClose();
        }
    }

    /**
     * Pause in milliseconds after the hard reset; the method is final, so subclasses cannot change
     * it.
     */
    public final long getWaitTimeHardwareReset()
    {
        return 1000;
    }

    /**
     * Start the programming session
     * 
     * @throws MCDException
     * @throws JobException
     */
    protected final boolean startProgrammingSession() throws MCDException, JobException
    {
        // Sent with logging through startSession; the result is stored in the shared field before
        // it is checked.
        result = startSession(KwpDiagServices.START_DIAGNOSTIC_SESSION_PROGRAMMING_SESSION);

        if (result.hasError())
        {
            throw new JobException(result.getError());
        }

        if (isNegResponse(result))
        {
            throw new JobException(createNegResponseError(result));
        }
        return true;
    }

    /**
     * Switches debug mode on if the debug parameter is set to 'ein'.
     * 
     * @return always true
     */
    private boolean interpretDebugInputParams(MCDRequestParameters requestParams)
            throws MCDException, JobException
    {
        // The method has no false path: a missing DEBUG parameter or unreadable value is logged
        // inside the catch and the method still returns true.
        boolean mustBeOk = true;

        try
        {
            MCDRequestParameter debugOnRequestParam = requestParams
                    .getItemByName("DEBUG");
            MCDValue debugOnMcdValue = debugOnRequestParam.getValue();
            String debugOnStr = debugOnMcdValue.getValueAsString();

            // Only the text "ein", in any letter case, switches debug on; every other value leaves
            // the current setting.
            if (debugOnStr.equalsIgnoreCase("ein"))
            {
                setDebug(true);
            }
        }
        catch (MCDException ex)
        {
            // Debug-modus soll nicht angeschaltet werden
            logException(ex);
        }

        return mustBeOk;
    }

    /**
     * Get the number of the logical block programmed.
     */
    private void getActiveLogicalBlockInputParams(MCDRequestParameters requestParams)
            throws MCDException, JobException
    {
        try
        {
            MCDRequestParameter paramName;
            MCDValue mcdValue;
            int activeBlock;

            paramName = requestParams.getItemByName("ActiveLogicalBlock");
            mcdValue = paramName.getValue();
            // The unsigned 32-bit input is cast to int, so values above Integer.MAX_VALUE turn
            // negative and fall through the check below.
            activeBlock = (int) mcdValue.getUint32();
            LoggerHelper.info("ActiveLogicalBlock: " + activeBlock);

            // Zero or a negative value leaves the counters at 0, so the first fingerprint then
            // uses block id 1. Example: input 2 sets every counter to 1 and the fingerprint
            // increment makes it 2.
            if (activeBlock > 0)
            {
                codeBlocks = (byte) (activeBlock - 1);
                bootBlocks = (byte) (activeBlock - 1);
                dataBlocks = (byte) (activeBlock - 1);
            }
        }
        catch (MCDException ex)
        {
            logException(ex);
            throw new JobException(ex.getError());
        }
    }

    /**
     * @param dataBlockType (DATA, BOOT or CODE)
     * @return ID of the Fingerprint (0x9F for BOOT, 0x9B for DATA or 0x9A for CODE and any other
     *         type).
     */
    private byte getFingerprintID(String dataBlockType)
    {
        // Besides choosing the ID this method increments one counter and copies it into
        // activeLogicalBlockId, so each call advances the block number; "UNKNOWN" is counted as a
        // CODE block.
        if (dataBlockType.equalsIgnoreCase("CODE")
                || dataBlockType.equalsIgnoreCase("UNKNOWN"))
        {
            codeBlocks++;
            activeLogicalBlockId = codeBlocks;
            return (byte) 0x9A;

        }
        else if (dataBlockType.equalsIgnoreCase("DATA"))
        {
            dataBlocks++;
            activeLogicalBlockId = dataBlocks;
            return (byte) 0x9B;
        }
        else if (dataBlockType.equalsIgnoreCase("BOOT"))
        {
            bootBlocks++;
            activeLogicalBlockId = bootBlocks;
            return (byte) 0x9F;
        }
        else
        {
            // unrecognised type: use the CODE ID without counting a block
            return (byte) 0x9A;
        }
    }

    /**
     * Read Data by Identifier
     * 
     * @throws MCDException
     * @throws JobException
     */
    protected final boolean readDataByIdentifier() throws MCDException, JobException
    {
        // The boot software ID request is sent with logging; the response PDU must hold at least
        // seven bytes, as bytes 5 and 6 are read below.
        result = sendRequest(KwpDiagServices.READ_ECU_BOOT_SOFTWARE_ID, true);

        if (result.hasError())
        {
            throw new JobException(result.getError());
        }

        if (isNegResponse(result))
        {
            throw new JobException(createNegResponseError(result));
        }

        // extract Diagnostic Variant

        MCDResponses responses = result.getResponses();
        MCDResponse response = responses.getItemByIndex(0);
        MCDValue responseMsg = response.getResponseMessage();
        byte[] responsePdu = responseMsg.getBytefield();

        // A response shorter than seven bytes throws ArrayIndexOutOfBoundsException here, which
        // execute's generic catch turns into a runtime error result.
        byte diagVariantByte1 = responsePdu[5];
        byte diagVariantByte2 = responsePdu[6];

        LoggerHelper.info("DiagnosticVariant: 0x" + Integer.toHexString(diagVariantByte1 & 0xFF));
        LoggerHelper.info("DiagnosticVersion: 0x" + Integer.toHexString(diagVariantByte2 & 0xFF));

        // Builds the lookup key big-endian from the two masked bytes. Example: bytes 0x12 and 0x34
        // give 0x1234, which is 4660.
        int diagVariant = ((diagVariantByte1 & 0xFF) << 8) + (diagVariantByte2 & 0xFF);
        LoggerHelper.info("Active DiagnosticVariant: 0x" + Integer.toHexString(diagVariant));
        if (diagVariant < 0)
        {
            diagVariant = diagVariant & 0xFFFF;
        }
        // The table is read with an Integer key, so subclass tables must use Integer keys for a
        // match.
        activeDiagVariant = (BootloaderDescriptor) diagVariants.get(new Integer(diagVariant));
        if (activeDiagVariant == null)
        {
            throw new JobException(createError("No matching variant found for diagnostic version "
                    + Integer.toHexString(diagVariant)));
        }
        LoggerHelper.info(activeDiagVariant.toString());
        // Production status is the low bit of the first variant byte; for 0x12 the bit is 0, so
        // serienstandBoot becomes true.
        int productionStatus = diagVariantByte1 & 0x01;
        LoggerHelper.info("Production_Status: " + productionStatus);
        if (productionStatus == 0)
        {
            serienstandBoot = true;
        }
        else
        {
            serienstandBoot = false;
        }
        LoggerHelper.info("Serienstand_Boot: " + serienstandBoot);
        return true;
    }

    /**
     * Security Access
     * 
     * @throws MCDException
     * @throws JobException
     */
    private boolean securityAccess() throws MCDException, JobException
    {
        LoggerHelper.info("do SecurityAccess");
        try
        {

            // Security access is delegated to a separate job named JobSecurityAccess on the same
            // link rather than sent as raw bytes.
            MCDSingleEcuJob secAccessJob = (MCDSingleEcuJob) mcdLink
                    .createDiagComPrimitiveByName("JobSecurityAccess");
            if (null == secAccessJob)
            {
                throw new JobException(createError("No Job JobSecurityAccess available"));
            }
            MCDRequest request = secAccessJob.getRequest();

            MCDRequestParameters reqParams = request.getRequestParameters();

            MCDRequestParameter ecuParam = reqParams.getItemByName("ECU");
            MCDValue value1 = mcdJobHandler.createValue(3);
            // The ECU name is passed as the bytes of getEcuName() in the platform default charset.
            value1.setBytefield(getEcuName().getBytes());
            ecuParam.setValue(value1);
            LoggerHelper.info(ecuParam.getShortName().concat(" = ").concat(getEcuName()));

            MCDRequestParameter serienstandParam = reqParams.getItemByName("SERIE");
            LoggerHelper.info(serienstandParam.getShortName());
            MCDValue value2 = mcdJobHandler.createValue(11);
            if (serienstandBoot)
            {
                value2.setUint32(1);
            }
            else
            {
                value2.setUint32(0);
            }
            serienstandParam.setValue(value2);
            LoggerHelper.info(serienstandParam.getShortName().concat(" = ")
                    .concat(value2.getValueAsString()));

            MCDRequestParameter accessParam = reqParams.getItemByName("ACCESSLEVEL");
            LoggerHelper.info(accessParam.getShortName());
            MCDValue value3 = mcdJobHandler.createValue(11);
            // ACCESSLEVEL is always requested as 5; SERIE above follows serienstandBoot.
            value3.setUint32(5);
            accessParam.setValue(value3);
            LoggerHelper.info(accessParam.getShortName().concat(" = ").concat(value3.getValueAsString()));

            // performing the call
            MCDResult secAccessResult = secAccessJob.executeSync();
            // The job primitive is removed from the link right after executeSync, before its
            // result is inspected.
            mcdLink.removeDiagComPrimitive(secAccessJob);

            if (secAccessResult.hasError())
            {
                throw new JobException(secAccessResult.getError());
            }

            MCDResponseParameters responseParams = secAccessResult.getResponses().getItemByIndex(0)
                    .getResponseParameters();
            MCDResponseParameter returnCodeParam = responseParams.getItemByName("RETURNCODE");

            MCDValue returnCodeValue = returnCodeParam.getValue();

            // RETURNCODE 0 and 2 are treated as failures; every other value counts as success.
            if (returnCodeValue.getUint32() == 0x00)
            {
                // SecAccess was not successful
                LoggerHelper.error("SecAccess was not successfull");
                throw new JobException(createError("SecAccess was not successfull"));
            }
            else if (returnCodeValue.getUint32() == 0x02)
            {
                // SecAccess was not successful, fatal error
                LoggerHelper.error("SecAccess was not successfull! FATAL ERROR");
                throw new JobException(createError("SecAccess was not successfull! FATAL ERROR"));
            }

            LoggerHelper.info("SecAccess successful!!!");

        }
        catch (MCDException ex)
        {
            // MCD failures while building or running the job are logged and rethrown as
            // JobException with the same error.
            logException(ex);
            throw new JobException(ex.getError());
        }

        return true;
    }

    /**
     * Write fingerprint according to used data block and user data
     * 
     * @throws MCDException
     * @throws JobException
     */
    protected final boolean writeFingerprint() throws MCDException, JobException
    {
        /* get data block type */
        MCDDbFlashDataBlocks dataBlocks = mcdFlashSession.getDbDataBlocks();

        // Only the first data block of the flash session decides the fingerprint type.
        MCDDbFlashDataBlock dataBlock = dataBlocks.getItemByIndex(0);
        String dataBlockType = dataBlock.getDataBlockType();
        LoggerHelper.info("DataBlockType: " + dataBlockType);

        /* Construct Fingerprint packet */
        ByteBuffer buf = ByteBuffer.allocate(12);
        buf.put((byte) 0x3B);
        // getFingerprintID must run before activeLogicalBlockId is written on the next lines,
        // because it updates that field; ByteBuffer writes in call order.
        buf.put(getFingerprintID(dataBlockType));
        buf.put((byte) 0x01);
        buf.put(activeLogicalBlockId);
        buf.put(getToolSupplierIdentification());
        buf.put((byte) (Calendar.getInstance().get(Calendar.YEAR) - 2000));
        // Calendar months are zero-based, so one is added to get 1 to 12.
        buf.put((byte) (Calendar.getInstance().get(Calendar.MONTH) + 1));
        buf.put((byte) Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        buf.put(testerId);

        LoggerHelper.info("Programming Date: " + Calendar.getInstance().getTime().toString());
        // The first checks below only log; the second set throws on an MCD error or a negative
        // response, while an empty response only warns and still counts as success.
        result = sendRequest(buf.array(), true);

        if (result.hasError())
        {
            LoggerHelper.error(getMcdErrorAsString(result.getError()));
        }
        else if (result.getResponses().getCount() == 0)
        {
            LoggerHelper.warn("No response from ECU received!");
        }
        else if (isNegResponse(result))
        {
            LoggerHelper.error("Negative Response from ECU. " + getResponsePdu(result) + " "
                    + NegResponseResolver.getNrcDescription(mcdLink, getNrc(result)));
        }
        if (result.hasError())
        {
            LoggerHelper.error(getMcdErrorAsString(result.getError()));
            throw new JobException(result.getError());
        }

        if (isNegResponse(result))
        {
            LoggerHelper.error("Negative Response from ECU. " + getResponsePdu(result) + " "
                    + NegResponseResolver.getNrcDescription(mcdLink, getNrc(result)));
            throw new JobException(createNegResponseError(result));
        }

        if (result.getResponses().getCount() == 0)
        {
            LoggerHelper.warn("No response from ECU received!");
        }

        return true;
    }

    /**
     * Check Memory routine
     * 
     * @throws MCDException
     * @throws JobException
     */
    protected final boolean checkMemoryRoutine(byte[] crc, byte[] signature, boolean flashDataCheck)
            throws MCDException, JobException
    {
        // The check request is the routine prefix, one mode byte, a two-byte CRC length with the
        // CRC, and a two-byte signature length with the signature.
        byte[] routine = KwpDiagServices.ROUTINE_CONTROL_CHECK_MEMORY;
        byte[] checkMemoryRequest = null;
        boolean isCrcUsed = false;
        boolean isSignatureUsed = false;
        // Vorbereitungen und Kontrollen
        if (crc != null)
        {
            // The CRC is sent only when it is non-empty and the active variant enables CRC use; a
            // non-empty signature is always sent.
            if (crc.length != 0 && activeDiagVariant.useCrc())
            {
                isCrcUsed = true;
            }
        }
        if (signature != null)
        {
            if (signature.length != 0)
            {
                isSignatureUsed = true;
            }
        }
        // 1 Byte fuer Mode + Routine-Byte + 2 Byte fuer CRC-Laenge + CRC
        int totalLength;
        int crcIndex;

        // Lengths are fixed first; fields that are not written stay zero from array
        // initialisation. Example: a 2-byte prefix, 4-byte CRC and 20-byte signature give
        // 1+2+2+4+2+20 = 31 bytes.
        totalLength = 1 + routine.length + 2;
        // crcIndex is the position of the mode byte plus one, which is where the CRC length field
        // starts.
        crcIndex = routine.length + 1;
        if (isCrcUsed)
        {
            totalLength += crc.length;
        }
        // +2 Byte fuer Laenge der Signatur + Signatur
        totalLength += 2;
        if (isSignatureUsed)
        {
            totalLength += signature.length;
        }
        checkMemoryRequest = new byte[totalLength];

        int i;
        // After this loop i equals the prefix length, which is the index of the mode byte.
        for (i = 0; i < routine.length; i++)
        {
            checkMemoryRequest[i] = routine[i];
        }
        int crcDataLen = 0;
        int signatureDataLen = 0;
        // Flash data checks use modes 0x02 and 0x04, SWIL checks 0x01 and 0x03; the lower of each
        // pair is used when neither CRC nor signature is sent.
        if (flashDataCheck)
        {
            if (!isCrcUsed && !isSignatureUsed)
            {
                // alle Data packets werden benutzt
                checkMemoryRequest[i] = (byte) 0x02;
            }
            else
            {
                // Checksumme oder Signatur werden mitgeschickt
                checkMemoryRequest[i] = (byte) 0x04;

                // CRC packet length
                if (isCrcUsed)
                {
                    crcDataLen = crc.length;
                }
                // Lengths are written big-endian over two bytes, so lengths above 65535 lose their
                // upper bits.
                checkMemoryRequest[i + 1] = (byte) ((crcDataLen & 0xFF00) >> 8);
                checkMemoryRequest[i + 2] = (byte) (crcDataLen & 0xFF);
                if (crcDataLen > 0)
                {
                    System.arraycopy(crc, 0, checkMemoryRequest, i + 3, crc.length);
                }
                // Signature packet length
                if (isSignatureUsed)
                {
                    signatureDataLen = signature.length;
                }
                // The signature length follows the CRC bytes. Example: a 2-byte prefix and 4-byte
                // CRC put the CRC length at 3 and 4, the CRC at 5 to 8, the signature length at 9
                // and 10 and the signature from 11.
                checkMemoryRequest[i + 3 + crcDataLen] = (byte) ((signatureDataLen & 0xFF00) >> 8);
                checkMemoryRequest[i + 4 + crcDataLen] = (byte) (signatureDataLen & 0xFF);
                if (signatureDataLen > 0)
                {
                    System.arraycopy(signature, 0, checkMemoryRequest, i + 5 + crcDataLen,
                            signature.length);
                }
            }
        }
        else
        {
            // check memory routine
            if (!isCrcUsed && !isSignatureUsed)
            {
                // alle Data packets werden benutzt
                checkMemoryRequest[i] = (byte) 0x1;
            }
            else
            {
                // Checksumme oder Signatur werden mitgeschickt
                checkMemoryRequest[i] = (byte) 0x3;

                // CRC packet length
                if (isCrcUsed)
                {
                    crcDataLen = crc.length;
                    checkMemoryRequest[i + 1] = (byte) ((crcDataLen & 0xFF00) >> 8);
                    checkMemoryRequest[i + 2] = (byte) (crcDataLen & 0xFF);
                    // CRC data
                    if (crcDataLen > 0)
                    {
                        System.arraycopy(crc, 0, checkMemoryRequest, i + 3, crc.length);
                    }
                }
                else
                {
                    // With only a signature the CRC length field keeps its zero bytes from array
                    // initialisation.
                    crcDataLen = 0;
                }
                // Signature packet length
                if (isSignatureUsed)
                {
                    signatureDataLen = signature.length;
                    // the signature length follows the CRC packet, whose length field stays 0 if no
                    // CRC is sent
                    int signatureIndex = crcIndex + 2 + crcDataLen;
                    checkMemoryRequest[signatureIndex] = (byte) ((signatureDataLen & 0xFF00) >> 8);
                    checkMemoryRequest[signatureIndex + 1] = (byte) (signatureDataLen & 0xFF);
                    // Signature data
                    if (signatureDataLen > 0)
                    {
                        System.arraycopy(signature, 0, checkMemoryRequest, signatureIndex + 2,
                                signatureDataLen);
                    }
                }
            }
        }

        step = "Check Memory routine";
        // step is overwritten here, so later messages in execute's catch name the check routine.
        setJobInfo(step + " started.");

        // send the request
        result = sendRequest(checkMemoryRequest, true);

        if (result.hasError())
        {
            throw new JobException(result.getError());
        }
        if (isNegResponse(result))
        {
            throw new JobException(createNegResponseError(result));
        }

        // evaluate response
        MCDResponses responses = result.getResponses();
        MCDResponse response = responses.getItemByIndex(0);
        MCDValue responseMsg = response.getResponseMessage();
        byte[] responsePdu = responseMsg.getBytefield();
        // A positive check response must be exactly six bytes; bytes 2, 3 and 4 are the CRC,
        // signature and decryption flags.
        if ((responsePdu == null) || (responsePdu.length != 6))
        {
            throw new JobException(createError(step + " failed! Protokoll-Fehler (falsche Antwort)"));
        }

        // The flags are tested in order and the first one equal to 1 decides the error; any other
        // value counts as passed.
        if (responsePdu[2] == 0x1)
        {
            // Problem mit CRC check
            throw new JobException(createError(step + " failed! CRC Check Failed"));
        }
        else if (responsePdu[3] == 0x1)
        {
            // Problem mit Signature check
            throw new JobException(createError(step + " failed! Signature Check Failed"));
        }
        else if (responsePdu[4] == 0x1)
        {
            // Problem mit Decryption check
            throw new JobException(createError(step + " failed! Decryption Check Failed"));
        }

        LoggerHelper.info("Check Routine has been successful");
        return true;
    }

    /**
     * Download Data (SWIL, Bootware and Flashware download)
     */
    protected final boolean downloadData(long startAddress, byte[] dataBlock, int totalNoBytes,
            boolean downloadBootware, float baseProgress, float progressRange)
            throws MCDException, JobException
    {
        // Request download for the target address and size; a negative response gives a message
        // naming the flash key instead of the ECU's NRC.
        result = sendRequestDownload(startAddress, totalNoBytes);

        if (result.hasError())
        {
            throw new JobException(result.getError());
        }

        if (isNegResponse(result))
        {
            throw new JobException(createError(step + " failed! "
                    + "Please verify that the partnumber " + mcdFlashSession.getFlashKey()
                    + " is compatible to your ECU!"));
        }

        // get maxNumberOfBlockLength out of response
        MCDResponses responses = result.getResponses();
        MCDResponse response = responses.getItemByIndex(0);
        MCDValue responseMsg = response.getResponseMessage();
        byte[] responsePdu = responseMsg.getBytefield();

        int maxNumberOfBlockLength = 0;
        // Every byte after the first is read as one big-endian value. Example: a response 74 01 02
        // yields 0x0102, which is 258.
        for (int i = 1; i < responsePdu.length; i++)
        {
            maxNumberOfBlockLength <<= 8;
            maxNumberOfBlockLength += responsePdu[i] & 0xFF;
        }

        LoggerHelper.info("MaxNumberOfBlockLength: " + maxNumberOfBlockLength);

        // real max block length = maxNumberOfBlockLength-1
        if (totalNoBytes <= (maxNumberOfBlockLength - 1))
        {
            maxNumberOfBlockLength = totalNoBytes;
        }
        else
        {
            maxNumberOfBlockLength = maxNumberOfBlockLength - 1;
        }

        LoggerHelper.info("Download Data - maxNumberOfBlockLength: " + maxNumberOfBlockLength);

        step = "Download Data - Start Transfer Data";
        LoggerHelper.info(step);
        LoggerHelper.info("Will download: " + totalNoBytes + " bytes");

        byte[] data = new byte[maxNumberOfBlockLength];
        // When the data fits in a single block, the block length equals totalNoBytes and one full
        // block is sent with no remainder.
        int noOfIter = totalNoBytes / maxNumberOfBlockLength;
        int counter;

        LoggerHelper.info("Transferring Data...");

        for (int i = 0; i < noOfIter; i++)
        {
            // fill data
            for (counter = 0; counter < maxNumberOfBlockLength; counter++)
            {
                data[counter] = dataBlock[i * maxNumberOfBlockLength + counter];
            }
            // transfer block of data
            result = transferData(data);

            if (result.hasError())
            {
                throw new JobException(result.getError());
            }

            if (isNegResponse(result))
            {
                throw new JobException(createNegResponseError(result));
            }

            // Progress is spread over the full blocks only; the remainder transfer below does not
            // move the progress value.
            baseProgress += (progressRange / noOfIter);
            setProgress(baseProgress);
        }

        // transfer the remaining bytes
        int rest = dataBlock.length % maxNumberOfBlockLength;

        if (rest > 0)
        {
            data = new byte[rest];
            Arrays.fill(data, (byte) 0);

            step = "Download Data - Transferring remaining bytes: " + rest;
            LoggerHelper.info(step);

            for (int i = 0; i < rest; i++)
            {
                data[i] = dataBlock[(dataBlock.length / maxNumberOfBlockLength) * maxNumberOfBlockLength
                        + i];
            }

            LoggerHelper.info("Transferring Data...");

            result = transferData(data);

            if (result.hasError())
            {
                throw new JobException(result.getError());
            }

            if (isNegResponse(result))
            {
                throw new JobException(createNegResponseError(result));
            }
        }

        // send transferExitRequest
        step = "Download Data - Start Transfer Exit";
        LoggerHelper.info(step);

        // Transfer exit closes the download; it is sent after the remainder, and an error or
        // negative response still aborts the job.
        result = sendRequest(new byte[]
        { (byte) 0x37 }, true);

        if (result.hasError())
        {
            throw new JobException(result.getError());
        }

        if (isNegResponse(result))
        {
            throw new JobException(createNegResponseError(result));
        }

        return true;
    }

    /**
     * Transfers one block of data
     * 
     * @param data to transfer
     * @return MCDResult the response of the ECU
     * @throws MCDException
     */
    private MCDResult transferData(byte[] data) throws MCDException
    {
        result = null;

        // Each transfer is one service byte followed by the block, so the PDU is one byte longer
        // than the data.
        ByteBuffer buf = ByteBuffer.allocate(data.length + 1);
        buf.put((byte) 0x36);
        buf.put(data);

        // Sent without request logging, so block transfers only log errors, empty responses and
        // negative responses.
        result = sendRequest(buf.array(), false);

        // Bytes are counted once sent, before the caller checks the response.
        totalBytesTransferred += data.length;
        return result;
    }

    /**
     * Send request download with given address and no bytes
     * 
     * @param startAddress
     * @param noOfBytes
     * @return the result of the request
     * @throws MCDException
     */
    private MCDResult sendRequestDownload(long startAddress, long noOfBytes) throws MCDException
    {
        /* Construct the packet with the given address, mode and size Initialize Mode = 0 */
        int modeByte = 0;
        // Address and size are three bytes each, big-endian, with mode byte 0 between them.
        // Example: address 0x012345 and size 1000 give 34 01 23 45 00 00 03 E8, eight bytes in
        // all.
        int addressLength = 3;
        int length = 3;
        // service byte, address, mode byte and memory size
        ByteBuffer buf = ByteBuffer.allocate(2 + addressLength + length);

        buf.put((byte) 0x34);
        for (int i = 0; i < addressLength; i++)
        {
            // The byte cast keeps only the low eight bits of each shift, so address bits above 24
            // are dropped.
            buf.put((byte) (startAddress >> (((addressLength - 1) - i) * 8)));
        }
        buf.put((byte) modeByte);
        for (int i = 0; i < length; i++)
        {
            buf.put((byte) (noOfBytes >> ((length - 1 - i) * 8)));
        }

        step = "Download Data - Sending request download";
        setJobInfo(step);

        // send the request
        result = sendRequest(buf.array(), true);
        return result;
    }

    /**
     * Erase the memory
     * 
     * @throws MCDException
     * @throws JobException
     */
    protected final boolean eraseMemorry() throws MCDException, JobException
    {
        // The erase routine request is sent with logging; an error or a negative response throws
        // before the status byte is read.
        result = sendRequest(KwpDiagServices.ROUTINE_CONTROL_ERASE_MEMORY, true);

        if (result.hasError())
        {
            throw new JobException(result.getError());
        }

        if (isNegResponse(result))
        {
            throw new JobException(createNegResponseError(result));
        }

        // An empty response, or one of two bytes or fewer, skips the status check and counts as
        // success.
        if (result.getResponses().getCount() > 0)
        {
            MCDResponse response = result.getResponses().getItemByIndex(0);
            MCDValue responseMsg = response.getResponseMessage();
            byte[] responsePdu = responseMsg.getBytefield();
            // erase start response ok?
            if ((responsePdu != null) && (responsePdu.length > 2))
            {
                // Byte 2 of the positive response must be 0; any other value aborts with the raw
                // PDU in the message.
                if (responsePdu[2] != 0x0) // Success?
                {
                    throw new JobException(createError("Unknown response from erase memory!: "
                            + getResponsePdu(result)));
                }

                LoggerHelper.info("Erase Completed Successfully");

            }
        }
        return true;
    }

    /**
     * Download Flash Data
     * 
     * @return false if no segments are available or a segment could not be downloaded
     */
    private boolean downloadFlashData(float baseProgress, float progressRange)
            throws MCDException, JobException
    {
        // Only the first data block of the session is flashed.
        MCDDbFlashDataBlock flashDataBlock = mcdFlashSession.getDbDataBlocks().getItemByIndex(0);
        long dataBlockStartOffset;

        LoggerHelper.info("Flashing DataBlock " + flashDataBlock.getShortName());
        LoggerHelper.info("DataBlockType: " + flashDataBlock.getDataBlockType());
        LoggerHelper.info("Partnumber: " + mcdFlashSession.getFlashKey());
        MCDDbFlashSegments flashSegments;
        // The total is kept as a float so each segment's progress share below is computed in
        // floating point.
        float totalNoBytes = 0;

        // get the start offset of the given data block
        dataBlockStartOffset = flashDataBlock.getAddressOffset();
        // get all flash segments
        flashSegments = flashDataBlock.getDbFlashSegments();
        // get the count of flash segment to download
        long noOfSegments = flashSegments.getCount();

        LoggerHelper.info("Available number of Flash Segments: " + flashSegments.getCount());
        // With no segments the method returns false before any request, so neither transfer nor
        // memory check is sent.
        if (noOfSegments == 0)
        {
            LoggerHelper.error("No flash segments are available for download!");
            return false;
        }
        // get total no. of bytes to download for the data block
        for (long i = 0; i < noOfSegments; i++)
        {
            MCDDbFlashSegment flashSegment = flashSegments.getItemByIndex(i);

            totalNoBytes += flashSegment.getUncompressedSize();
        }

        LoggerHelper.info("Will download totalNoBytes: " + totalNoBytes);

        long flashingStartTime = System.currentTimeMillis();
        // loop through segments of the data block
        for (long i = 0; i < noOfSegments; i++)
        {
            MCDDbFlashSegment flashSegment;
            long flashDataStart;

            flashSegment = flashSegments.getItemByIndex(i);
            // get the start offset of the flash segment to download
            flashDataStart = flashSegment.getSourceStartAddress();

            // Each segment's share follows its size. Example: a 90 percent range with segments of
            // 300 and 600 bytes gives 30 and 60.
            float progressSegment = (flashSegment.getUncompressedSize() / (totalNoBytes * 1f))
                    * progressRange;
            // The target address is the segment's source start plus the data block's address
            // offset.
            boolean downloadFlashSegmentOk = downloadFlashSegment(flashDataStart
                    + dataBlockStartOffset, flashSegment.getUncompressedSize(), flashSegment
                    .getBinaryData(), baseProgress, progressSegment);

            if (!downloadFlashSegmentOk)
            {
                return false;
            }
            else
            {
                baseProgress += progressSegment;
            }
        }

        long flashingDuration = System.currentTimeMillis() - flashingStartTime;
        LoggerHelper.info("Download of data block finished in " + (flashingDuration / 1000) + "s");

        FlashSecurity flashSecurity = getFlashSecurity(flashDataBlock);

        if (flashSecurity == null)
        {
            return false;
        }

        // The final check runs once per data block after all segments, with flashDataCheck true so
        // the flash data modes are used.
        return checkMemoryRoutine(flashSecurity.getChecksum(), flashSecurity.getSignature(), true);
    }

    private boolean downloadFlashSegment(long startAddress, long noOfBytes, byte[] dataBlock,
            float baseProgress, float progressRange) throws MCDException, JobException
    {
        // Same request download, block-length and transfer exit sequence as downloadData, but the
        // size comes from the segment's uncompressed size.
        result = sendRequestDownload(startAddress, noOfBytes);

        if (result == null)
        {
            return false;
        }

        if (result.hasError())
        {
            throw new JobException(result.getError());
        }

        if (isNegResponse(result))
        {
            throw new JobException(createNegResponseError(result));
        }

        // get maxNumberOfBlockLength out of response

        MCDResponses responses = result.getResponses();
        MCDResponse response = responses.getItemByIndex(0);
        MCDValue responseMsg = response.getResponseMessage();
        byte[] responsePdu = responseMsg.getBytefield();
        int maxNumberOfBlockLength = 0;

        for (int i = 1; i < responsePdu.length; i++)
        {
            maxNumberOfBlockLength <<= 8;
            maxNumberOfBlockLength += responsePdu[i] & 0xFF;
        }

        // real max block length = maxNumberOfBlockLength-1
        if (noOfBytes <= (maxNumberOfBlockLength - 1))
        {
            // The cast is safe here because noOfBytes is not larger than a value that already fits
            // in int.
            maxNumberOfBlockLength = (int) noOfBytes;
        }
        else
        {
            maxNumberOfBlockLength = maxNumberOfBlockLength - 1;
        }

        LoggerHelper.info("Download Data - maxNumberOfBlockLength: " + maxNumberOfBlockLength);
        LoggerHelper.info("Will download: " + noOfBytes + " bytes");

        step = "Download Data - Start Transfer Data";
        LoggerHelper.info(step);

        // calculate no. of iterations to download
        int noOfIter = (int) (noOfBytes / maxNumberOfBlockLength);

        LoggerHelper.info("Transferring Data...");

        byte[] data = new byte[maxNumberOfBlockLength];
        int counter;

        for (int i = 0; i < noOfIter; i++)
        {
            // fill data
            for (counter = 0; counter < maxNumberOfBlockLength; counter++)
            {
                data[counter] = dataBlock[i * maxNumberOfBlockLength + counter];
            }
            // transfer block of data
            result = transferData(data);

            if (result.hasError())
            {
                throw new JobException(result.getError());
            }

            if (isNegResponse(result))
            {
                throw new JobException(createNegResponseError(result));
            }

            baseProgress += (progressRange / noOfIter);
            setProgress(baseProgress);
        }

        // transfer the remaining bytes

        int rest = dataBlock.length % maxNumberOfBlockLength;
        if (rest > 0)
        {
            data = new byte[rest];
            Arrays.fill(data, (byte) 0);
            step = "Download Data - Transferring remaining bytes: " + rest;
            LoggerHelper.info(step);
            for (int i = 0; i < rest; i++)
            {
                data[i] = dataBlock[(dataBlock.length / maxNumberOfBlockLength)
                        * maxNumberOfBlockLength + i];
            }

            LoggerHelper.info("Transferring Data...");

            result = transferData(data);

            if (result.hasError())
            {
                throw new JobException(result.getError());
            }

            if (isNegResponse(result))
            {
                throw new JobException(createNegResponseError(result));
            }
        }
        // send transferExitRequest
        step = "Download Data - Start Transfer Exit";
        LoggerHelper.info(step);

        result = sendRequest(new byte[]
        { (byte) 0x37 }, true);

        if (result.hasError())
        {
            throw new JobException(result.getError());
        }
        if (isNegResponse(result))
        {
            throw new JobException(createNegResponseError(result));
        }

        return true;
    }

    private FlashSecurity getFlashSecurity(MCDDbFlashDataBlock dblkFlash) throws MCDException,
            JobException
    {

        MCDDbFlashSecurities flashsecurities_c = null;
        byte[] flashwareSignature = null;
        byte[] flashwareChecksum = null;
        MCDValue signature = null;
        MCDValue checksum = null;

        // Securities are looked up through the library factory for this link and the given data
        // block.
        flashsecurities_c = LibraryFactory.instance(mcdLink).securitiesFrom(dblkFlash);

        LoggerHelper.info(flashsecurities_c.getCount() + " flash securities found!");

        // determine CRC and signature
        final long count_fg_c = flashsecurities_c.getCount();

        // With two entries the signature is taken from index 0 for PRODUCTION keys and index 1 for
        // DEVELOPMENT keys, while the checksum always comes from index 1; any other count leaves
        // both arrays null.
        if (count_fg_c == 2)
        {
            // es gibt mehr als ein Flash Security Entry

            if (activeDiagVariant.getSignatureKeyType().equals(ProductionStatus.PRODUCTION))
            {
                signature = getFlashWareSignature(flashsecurities_c.getItemByIndex(0));
                // Only values of data type 3 are read as byte fields; any other type leaves the
                // signature null.
                if (signature != null && signature.getDataType() == 3)
                {
                    flashwareSignature = signature.getBytefield();
                }
            }
            else if (activeDiagVariant.getSignatureKeyType().equals(ProductionStatus.DEVELOPMENT))
            {
                signature = getFlashWareSignature(flashsecurities_c.getItemByIndex(1));
                if (signature != null && signature.getDataType() == 3)
                {
                    flashwareSignature = signature.getBytefield();
                }
            }
            checksum = flashsecurities_c.getItemByIndex(1).getFlashwareChecksum();
            if (checksum != null && checksum.getDataType() == 3)
            {
                flashwareChecksum = checksum.getBytefield();
            }
        }
        else if (count_fg_c == 1)
        {
            MCDDbFlashSecurity flashsecurity_c = flashsecurities_c.getItemByIndex(0);

            // dann nur ein Eintrag
            signature = getFlashWareSignature(flashsecurity_c);
            if (signature != null && signature.getDataType() == 3)
            {
                flashwareSignature = signature.getBytefield();
            }
            checksum = flashsecurity_c.getFlashwareChecksum();
            if (checksum != null && checksum.getDataType() == 3)
            {
                flashwareChecksum = checksum.getBytefield();
            }
        }

        SecurityClass securityClass = activeDiagVariant.getSecurityClass();

        LoggerHelper.info("Using security class " + securityClass);

        // CLASS_C needs a 20-byte signature and CLASS_CCC a 128-byte one; for any other class a
        // missing signature passes.
        if (securityClass == SecurityClass.CLASS_C)
        {
            String error = null;

            if (flashwareSignature == null)
            {
                error = "No flashware signature available!";
            }
            else if (flashwareSignature.length != 20)
            {
                error = "Flashware signature has wrong size. Needs to be 20 bytes long but has "
                        + flashwareSignature.length + " bytes.";
            }
            if (error != null)
            {
                throw new JobException(createError(error));
            }
        }
        else if (securityClass == SecurityClass.CLASS_CCC)
        {
            String error = null;
            if (flashwareSignature == null)
            {
                error = "No flashware signature available!";
            }
            else if (flashwareSignature.length != 128)
            {
                error = "Flashware signature has wrong size. Needs to be 128 bytes long but has "
                        + flashwareSignature.length + " bytes.";
            }
            if (error != null)
            {
                throw new JobException(createError(error));
            }
        }
        // The arrays may be null; checkMemoryRoutine treats null or empty arrays as not sent.
        return new FlashSecurity(flashwareSignature, flashwareChecksum);
    }

    /**
     * Sends the given start session request.
     * 
     * @throws MCDException
     */
    private MCDResult startSession(byte[] request) throws MCDException
    {
        // Session start is a plain logged request; the caller checks for errors and negative
        // responses.
        return sendRequest(request, true);
    }

    private boolean initialize()
    {
        initLogFile();

        logLocationInfo();

        // Replaces the field with the subclass table; initialize reports true whatever that table
        // holds.
        diagVariants = getDiagVariants();

        return true;
    }

    /**
     * Uses the method sendRequest(byte[] requestParams, boolean expectPositiveResponse, boolean
     * logMessages) to send a request.
     * 
     * @param requestParams the bytes of the request
     * @return The result of the request
     */
    protected final MCDResult sendRequest(byte[] requestParams, boolean logMessages)
            throws MCDException
    {
        // Passes expectPositiveResponse as false, so an empty response always logs a warning.
        return sendRequest(requestParams, false, logMessages);
    }

    /**
     * Method to send requests. The answer of the ECU will not be interpreted!
     * 
     * @param requestParams the bytes of the request
     * @param expectPositiveResponse if false, a missing response leads to a warning message
     * @param logMessages decides whether the messages will be logged or not
     * @return The result of the request
     */
    protected final MCDResult sendRequest(byte[] requestParams, boolean expectPositiveResponse,
            boolean logMessages) throws MCDException
    {
        result = null;

        // A new hex service primitive is created for each request, filled with the raw bytes as
        // its PDU, and removed after executeSync.
        MCDHexService hexService = (MCDHexService) mcdLink.createDiagComPrimitiveByType(1190);
        MCDValue hexRequestParameter = mcdJobHandler.createValue(3);
        MCDRequest request = hexService.getRequest();

        hexRequestParameter.setBytefield(requestParams);
        request.enterPDU(hexRequestParameter);

        if (logMessages)
        {
            logRequest(request);
        }

        result = hexService.executeSync();
        mcdLink.removeDiagComPrimitive(hexService);

        // Only one message is logged per request: an MCD error, else an empty response when no
        // positive response is expected, else a negative response, else the positive PDU when
        // logging is on. The result is returned uninterpreted for the caller to check.
        if (result.hasError())
        {
            LoggerHelper.error(getMcdErrorAsString(result.getError()));
        }
        else if (result.getResponses().getCount() == 0 && !expectPositiveResponse)
        {
            LoggerHelper.warn("\tNo response from ECU received!");
        }
        else if (isNegResponse(result))
        {
            LoggerHelper.error("\tNegative Response from ECU. " + getResponsePdu(result) + " "
                    + NegResponseResolver.getNrcDescription(mcdLink, getNrc(result)));
        }
        else if (logMessages)
        {
            LoggerHelper.info("\tPositive Response from ECU. " + getResponsePdu(result));
        }

        return result;
    }

    /**
     * Add ComParam to save local ComParam to Tool
     * 
     * @param comParamSet
     */
    private void addComParams(ArrayList comParamSet)
    {
        if (comParamSet == null)
            return;
        // wenn bereits vorhanden -> ersetzen, dies existiert wenn der Eintrag sich aus dem Set
        // gelöscht wurde oder andere getauscht wurden, sonst wird bei
        // resetComParams der letzte Wert aus comparams gesetzt, der nicht der
        // Urprungswert sein muss
        for (int i = 0; i < comParamSet.size(); i++)
        {
            // remove relies on ComParam.equals; an equal entry is dropped and re-added at the end,
            // so the later set wins. Variant entries are added after the global ones.
            if (comParams.remove(comParamSet.get(i)))
            {
                LoggerHelper.info("Remove ComParameter: " + comParamSet.get(i).toString());
            }
            comParams.add(comParamSet.get(i));
        }
    }

    /**
     * Sets ComParam according to ECUVariant (after Set, the old parameters are still stored)
     */
    protected final boolean changeComParameter() throws MCDException
    {
        try
        {
            // set ComParamSet local (CAN Tool) - afterwards Reset Method
            addComParams(getGlobalComParamSet());
            // The variant set needs activeDiagVariant, so this must run after
            // readDataByIdentifier.
            addComParams(activeDiagVariant.getComParamSet());

            result = setComParameter();
            if (result == null || result.hasError())
            {
                if (result.hasError())
                {
                    LoggerHelper.warn("Error by " + step + " :"
                            + result.getError().getVendorCodeDescription());
                }
                // The negative response check is only reached inside the error branch.
                if (isNegResponse(result))
                {
                    LoggerHelper.warn("NegativeResponse by " + step + " :"
                            + NegResponseResolver.getNrcDescription(mcdLink, getNrc(result)));
                }
                return false;
            }
            else
            {
                return true;
            }
        }
        catch (MCDException ex)
        {
            // nothing to do, error while setting Value
            LoggerHelper.warn("Could not set Protocol Parameter Set!");
            logException(ex);
            // An MCDException while applying the set is logged and reported as true.
            return true;
        }

    }

    /**
     * Set new ComParameter for Communication
     * 
     * @throws MCDException
     */
    private MCDResult setComParameter() throws MCDException
    {
        result = null;

        MCDProtocolParameterSet parameterSet = (MCDProtocolParameterSet) mcdLink.createDiagComPrimitiveByType(1193);
        // Current interface values are fetched first so the values recorded below reflect what the
        // link was using.
        parameterSet.fetchValuesFromInterface();
        MCDRequest request = parameterSet.getRequest();

        LoggerHelper
                .info("Count to Set ComParameter: " + comParams.size());

        Iterator it = comParams.iterator();
        while (it.hasNext())
        {
            ComParam comParam = (ComParam) it.next();
            MCDRequestParameter pars = null;

            try
            {
                pars = ComParams.get(request, comParam.getName());
                LoggerHelper.info(" ComParameter: " + comParam.getName());
            }
            catch (MCDException e)
            {
                LoggerHelper.warn(" Could not find ComParam " + comParam.getName());
                logException(e);
            }

            if (pars == null)
            {
                continue;
            }

            // get the Max/Min from the params
            MCDValue paramMax = null;
            MCDValue paramMin = null;
            try
            {
                MCDInterval interval = pars.getDbObject().getInterval();
                paramMax = interval.getUpperLimit();
                paramMin = interval.getLowerLimit();

                // The current value is recorded before the new one is set, so resetComParams can
                // restore it; if the interval lookup throws, the catch also skips this recording
                // and reset later skips the entry.
                comParam.setOriginalValue(pars.getValue());
                comParam.setUnit(pars.getUnit());
            }
            catch (MCDException ex)
            {
                // nothing
            }

            MCDValue parsValue = pars.createValue();
            LoggerHelper.info(" DataType ComParameter: " + comParam.getDataType());
            // Numeric types are clamped into the database interval when limits exist. Example:
            // type 7 with value 500 and upper limit 255 sends 255. Strings, bit fields, byte
            // fields and booleans are not clamped.
            switch (comParam.getDataType())
            {
            case 1:
                parsValue.setValueAsString((String) comParam.getValue());
                break;
            case 2:
                parsValue.setBitfield((byte[]) comParam.getValue());
                break;
            case 3:
                parsValue.setBytefield((byte[]) comParam.getValue());
                break;
            case 4:
                float fValue32 = ((Float) comParam.getValue()).floatValue();
                if (paramMax != null && fValue32 > paramMax.getFloat32())
                {
                    parsValue.setFloat32(paramMax.getFloat32());
                }
                else if (paramMin != null && fValue32 < paramMin.getFloat32())
                {
                    parsValue.setFloat32(paramMin.getFloat32());
                }
                else
                {
                    parsValue.setFloat32(fValue32);
                }
                break;
            case 5:
                double fValue64 = ((Double) comParam.getValue()).doubleValue();
                if (paramMax != null && fValue64 > paramMax.getFloat64())
                {
                    parsValue.setFloat64(paramMax.getFloat64());
                }
                else if (paramMin != null && fValue64 < paramMin.getFloat64())
                {
                    parsValue.setFloat64(paramMin.getFloat64());
                }
                else
                {
                    parsValue.setFloat64(fValue64);
                }
                break;
            case 6:
                short value16 = ((Short) comParam.getValue()).shortValue();
                if (paramMax != null && value16 > paramMax.getInt16())
                {
                    parsValue.setInt16(paramMax.getInt16());
                }
                else if (paramMin != null && value16 < paramMin.getInt16())
                {
                    parsValue.setInt16(paramMin.getInt16());
                }
                else
                {
                    parsValue.setInt16(value16);
                }
                break;
            case 7:
                int iValue32 = ((Integer) comParam.getValue()).intValue();
                if (paramMax != null && iValue32 > paramMax.getInt32())
                {
                    parsValue.setInt32(paramMax.getInt32());
                }
                else if (paramMin != null && iValue32 < paramMin.getInt32())
                {
                    parsValue.setInt32(paramMin.getInt32());
                }
                else
                {
                    parsValue.setInt32(iValue32);
                }
                break;
            case 8:
                long lValue64 = ((Long) comParam.getValue()).longValue();
                if (paramMax != null && lValue64 > paramMax.getInt64())
                {
                    parsValue.setInt64(paramMax.getInt64());
                }
                else if (paramMin != null && lValue64 < paramMin.getInt64())
                {
                    parsValue.setInt64(paramMin.getInt64());
                }
                else
                {
                    parsValue.setInt64(lValue64);
                }
                break;
            case 9:
                byte value8 = ((Byte) comParam.getValue()).byteValue();
                if (paramMax != null && value8 > paramMax.getInt8())
                {
                    parsValue.setInt8(paramMax.getInt8());
                }
                else if (paramMin != null && value8 < paramMin.getInt8())
                {
                    parsValue.setInt8(paramMin.getInt8());
                }
                else
                {
                    parsValue.setInt8(value8);
                }
                break;
            case 10:
                int value16U = ((Integer) comParam.getValue()).intValue();
                if (paramMax != null && value16U > paramMax.getUint16())
                {
                    parsValue.setUint16(paramMax.getUint16());
                }
                else if (paramMin != null && value16U < paramMin.getUint16())
                {
                    parsValue.setUint16(paramMin.getUint16());
                }
                else
                {
                    parsValue.setUint16(value16U);
                }
                break;
            case 11:
                long lValue32U = ((Long) comParam.getValue()).longValue();
                if (paramMax != null && lValue32U > paramMax.getUint32())
                {
                    parsValue.setUint32(paramMax.getUint32());
                }
                else if (paramMin != null && lValue32U < paramMin.getUint32())
                {
                    parsValue.setUint32(paramMin.getUint32());
                }
                else
                {
                    parsValue.setUint32(lValue32U);
                }
                break;
            case 12:
                BigInteger bigValue = (BigInteger) comParam.getValue();
                if (paramMax != null && bigValue.compareTo(paramMax.getUint64()) > 0)
                {
                    parsValue.setUint64(paramMax.getUint64());
                }
                else if (paramMin != null && bigValue.compareTo(paramMin.getUint64()) < 0)
                {
                    parsValue.setUint64(paramMin.getUint64());
                }
                else
                {
                    parsValue.setUint64(bigValue);
                }
                break;
            case 13:
                short value8U = ((Short) comParam.getValue()).shortValue();
                if (paramMax != null && value8U > paramMax.getUint8())
                {
                    parsValue.setUint8(paramMax.getUint8());
                }
                else if (paramMin != null && value8U < paramMin.getUint8())
                {
                    parsValue.setUint8(paramMin.getUint8());
                }
                else
                {
                    parsValue.setUint8(value8U);
                }
                break;
            case 14:
                parsValue.setValueAsString((String) comParam.getValue());
                break;
            case 19:
                parsValue.setBoolean(((Boolean) comParam.getValue()).booleanValue());
                break;
            default:
                // For an unknown type the fresh value is still written below without being filled.
                LoggerHelper.warn("unknown MCDDataType " + comParam.getDataType());
            }

            pars.setValue(parsValue);

            LoggerHelper.info("Set Com Parameter " + comParam.toString());
        }

        // All entries go to the interface in one executeSync; an error is logged and returned, not
        // thrown.
        result = parameterSet.executeSync();
        mcdLink.removeDiagComPrimitive(parameterSet);

        if (result.hasError())
        {
            LoggerHelper.error(getMcdErrorAsString(result.getError()));
        }

        return result;
    }

    /**
     * Reset ComParam after Flashing
     */
    private void resetComParams()
    {
        result = null;

        try
        {
            // Restores every entry with a recorded value in one executeSync; lookup failures skip
            // that entry, and an MCDException for the whole set is only logged so the finally
            // block continues.
            MCDProtocolParameterSet parameterSet = (MCDProtocolParameterSet) mcdLink.createDiagComPrimitiveByType(1193);
            parameterSet.fetchValuesFromInterface();
            MCDRequest request = parameterSet.getRequest();

            Iterator it = comParams.iterator();
            while (it.hasNext())
            {
                ComParam comParam = (ComParam) it.next();
                MCDRequestParameter pars = null;

                try
                {
                    pars = ComParams.get(request, comParam.getName());
                }
                catch (MCDException e)
                {
                    LoggerHelper.warn("Could not find ComParam " + comParam.getName());
                    logException(e);
                }

                if (pars == null)
                {
                    continue;
                }

                MCDValue originalValue = comParam.getOriginalValue();
                if (originalValue == null)
                {
                    continue;
                }
                pars.setValue(originalValue);
                LoggerHelper.info("Reset Com Parameter " + comParam.getName() + " = "
                        + pars.getValue().getValueAsString() + " " + pars.getUnit());
            }

            result = parameterSet.executeSync();
            mcdLink.removeDiagComPrimitive(parameterSet);

            if (result.hasError())
            {
                LoggerHelper.error(getMcdErrorAsString(result.getError()));
            }
        }
        catch (MCDException ex)
        {
            // nothing to do, error while setting Value
            LoggerHelper.warn("Could not reset Protocol Parameter Set!");
            logException(ex);
        }
    }

    /**
     * @param result the negative response
     * @return the status byte of the negative response
     */
    private int getNrc(MCDResult result)
    {
        try
        {
            // A null result yields -1, which is the value passed on to NegResponseResolver for
            // description.
            if (result == null)
            {
                return -1;
            }

            MCDResponses responses = result.getResponses();
            MCDResponse response = responses.getItemByIndex(0);
            MCDValue responseMsg = response.getResponseMessage();
            byte[] responsePdu = responseMsg.getBytefield();

            if (responsePdu.length < 3)
            {
                return -1;
            }

            // The NRC is byte 2 of the 7F SID NRC response, read unsigned. -1 means no result or
            // a response shorter than 3 bytes.
            return responsePdu[2] & 0xFF;
        }
        catch (MCDException ex)
        {
            logException(ex);
            return -1;
        }
    }

    /**
     * Method to display the PDU in message format [...]
     * 
     * @param result the response of a request
     */
    private String getResponsePdu(MCDResult result)
    {
        try
        {
            // An empty response list, or any MCDException, is shown as "[]".
            if (result.getResponses().getCount() == 0)
            {
                return "[]";
            }

            MCDResponses responses = result.getResponses();
            MCDResponse response = responses.getItemByIndex(0);
            MCDValue responseMsg = response.getResponseMessage();

            return "[" + responseMsg.getValueAsString() + "]";
        }
        catch (MCDException ex)
        {
            return "[]";
        }
    }

    /**
     * @param description as text of the error
     * @return An MCDError object with the given description and a predefined job execution error
     *         type
     * @throws MCDException
     */
    protected final MCDError createError(String description) throws MCDException
    {
        // All job errors share code 53315 and severity 2051, which getMcdErrorAsString labels
        // eERROR; only the description differs.
        return mcdJobHandler.createError(53315, "Job failed!",
                0, description, 2051);
    }

    /**
     * Same as method createError(String description) but with given automatically generated
     * description out of the given result object.
     * 
     * @return An MCDError object with an predefined error.
     */
    protected final MCDError createNegResponseError(MCDResult result) throws MCDException
    {
        // The description comes from NegResponseResolver for the NRC in byte 2, or for -1 when
        // none can be read.
        String description = "Negative response from ECU received: "
                + NegResponseResolver.getNrcDescription(mcdLink, getNrc(result));
        MCDError error = createError(description);

        return error;
    }

    /**
     * @param result Object of type MCDResult
     * @return true if the result contains an NRC otherwise false.
     */
    public final boolean isNegResponse(MCDResult result)
    {
        try
        {
            // A null result or one without responses counts as not negative; an MCDException while
            // reading counts as negative.
            if (result == null || result.getResponses().getCount() == 0)
            {
                return false;
            }

            // get response byte value
            MCDResponses responses = result.getResponses();
            MCDResponse response = responses.getItemByIndex(0);
            MCDValue responseMsg = response.getResponseMessage();
            byte[] responsePdu = responseMsg.getBytefield();
            byte respValue = responsePdu[0];

            // if the response value equals 0x7F then we have a negative response
            if ((respValue == 0x7F)
                    || ((0xFF & respValue) == 0x7F))
            {
                return true;
            }
        }
        catch (MCDException ex)
        {
            logException(ex);
            return true;
        }

        return false;
    }

    /**
     * sets the actual progresbar value
     * 
     * @param value
     */
    private void setProgress(float value)
    {
        try
        {
            // Progress is truncated to a whole percent and unchanged values are not resent.
            // Example: 12.4 then 12.9 both give 12, so the second call returns early.
            if (previousProgess == (short) value)
            {
                return;
            }
            else
            {
                previousProgess = (short) value;
            }

            mcdJobHandler.setProgress(mcdLink, mcdApiJobObject, (short) value);
        }
        catch (Exception ex)
        {
            logException(ex);
        }
    }

    /**
     * sets the message with job info
     * 
     * @param value
     */
    private void setJobInfo(String value)
    {
        try
        {
            // A blank log line separates each phase before the text goes to the log and to the job
            // handler; failures are only logged.
            LoggerHelper.info("");
            LoggerHelper.info(value);
            mcdJobHandler.setJobInfo(mcdLink, mcdApiJobObject, value);
        }
        catch (Exception ex)
        {
            logException(ex);
        }
    }

    /**
     * Entries are added before the variant's own set, so equal variant entries replace them; a
     * null return is ignored by addComParams.
     */
    public abstract ArrayList getGlobalComParamSet();

    /**
     * Hashtable mit allen BootloaderDescriptors, der Key entspricht den Diagnosevariantenbytes
     */
    public abstract Hashtable getDiagVariants();

    /**
     * Written as byte 4 of the fingerprint request.
     */
    public abstract byte getToolSupplierIdentification();

    private void logLocationInfo()
    {
        try
        {
            // Logs the variant and protocol from the link's access key; any MCDException is
            // ignored.
            MCDDbLocation dbLocation = mcdLink.getDbObject().getDbLocation();
            MCDAccessKey accessKey = dbLocation.getAccessKey();

            LoggerHelper.info("ECUBaseVariant = " + accessKey.getEcuBaseVariant());
            LoggerHelper.info("ECUVariant     = " + accessKey.getEcuVariant());
            LoggerHelper.info("Protocol       = " + accessKey.getProtocol());

        }
        catch (MCDException ex)
        {
            // nothing to do
        }
    }

    private void logStatistics(long start)
    {
        try
        {
            long flashingDuration = System.currentTimeMillis() - start;
            final long total = flashingDuration / 1000;

            // Splits the run time into parts. Example: 3725400 ms gives 3725 s, so 1h 2m 5s 400ms.
            int ms = (int) (flashingDuration % 1000);
            byte s = (byte) (total % 60);
            byte m = (byte) ((total / 60) % 60);
            byte h = (byte) ((total / 60 / 60) % 24);

            LoggerHelper.info("Total number of bytes transfered: "
                    + NumberFormat.getInstance().format(totalBytesTransferred));

            LoggerHelper.info("FlashJob duration: " + h + "h " + m + "m " + s + "s " + ms + "ms");

            // Integer division by total throws ArithmeticException for runs under one second; the
            // catch swallows it and the performance line is not logged.
            LoggerHelper.info("Flash performance: " + (totalBytesTransferred / total)
                    + " bytes/s ;-)");
        }
        catch (Exception ex)
        {
            // nothing to do
        }
    }

    private void logException(Exception ex)
    {
        LoggerHelper.info("");

        if (ex instanceof MCDException)
        {
            LoggerHelper.error("----- MCDException -----");
            LoggerHelper.error(getMcdErrorAsString(((MCDException) ex).getError()));
            LoggerHelper.error("----- MCDException -----");
        }
        else
        {
            LoggerHelper.error("Exception StackTrace");
        }

        LoggerHelper.info("");
    }

    private static String getMcdErrorAsString(MCDError error)
    {
        // A null error gives an empty string, so callers can log results without an error.
        if (error == null)
        {
            return "";
        }

        StringBuffer message = new StringBuffer();

        // severity
        message.append("Severity: ");
        // Severity codes 2049 to 2053 are mapped to names; any other value is shown as unknown
        // severity.
        switch (error.getSeverity())
        {
        case 2049:
            message.append("eMESSAGE");
            break;
        case 2050:
            message.append("eWARNING");
            break;
        case 2051:
            message.append("eERROR");
            break;
        case 2052:
            message.append("eFATAL_ERROR");
            break;
        case 2053:
            message.append("eTERMINATE");
            break;
        default:
            message.append("unknown severity");
            break;
        }

        message.append("\n");
        message.append("\t\t\t");
        message.append("Code: ");
        message.append(error.getCode());
        message.append(", ");
        message.append("CodeDescription: ");
        message.append(error.getCodeDescription());
        message.append("\n");
        message.append("\t\t\t");
        message.append("VenderCode: ");
        message.append(error.getVendorCode());
        message.append(", ");
        message.append("VendorCodeDescription: ");
        message.append(error.getVendorCodeDescription());
        return message.toString();
    }

    private void logRequest(MCDRequest request)
    {
        try
        {
            String text = "Request PDU: [";

            if (request == null)
            {
                return;
            }

            String pduRequestString = request.getPDU().getValueAsString();
            // PDUs longer than 100 characters are shortened to the first 15 and last 15 characters
            // around "...", so large transfer requests stay readable.
            if (pduRequestString.length() <= 100)
            {
                LoggerHelper.info(text.concat(pduRequestString).concat("]"));
            }
            else
            {

                LoggerHelper.info(text.concat(pduRequestString.substring(0, 15)).concat("...")
                        .concat(
                                pduRequestString.substring(pduRequestString.length() - 15,
                                        pduRequestString.length())).concat("]"));
            }
        }
        catch (MCDException ex)
        {
            LoggerHelper.warn("Error logging request message!");
        }

    }

    private MCDValue getFlashWareSignature(MCDDbFlashSecurity security)
    {
        MCDValue value;
        try
        {
            // An MCDException here becomes null, which getFlashSecurity treats as no signature.
            value = security.getFlashwareSignature();
        }
        catch (MCDException e)
        {
            value = null;
        }
        return value;
    }

}
