/*
 * Unlocks an ECU: it calls startExtendedSession and, unless the ECU has one specific short name,
 * startProgrammingSession, then runs the separate JobSecurityAccess job and writes "yes" or "no"
 * to the success response parameter. Before the security access, getEcuIdentInfo reads raw
 * identification bytes and sets the serienstand field, which doSecurityAccess sends as the SERIE
 * request value, so the ident read has to come first. A failed session step sets an error in
 * jobResult, returns early and leaves success unset.
 */
package com.ixtatia.uds;

import asam.d.MCDDiagComPrimitive;
import asam.d.MCDException;
import asam.d.MCDHexService;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequest;
import asam.d.MCDRequestParameter;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponse;
import asam.d.MCDResponseMessage;
import asam.d.MCDResponseParameter;
import asam.d.MCDResponseParameters;
import asam.d.MCDResult;
import asam.d.MCDSingleEcuJob;
import asam.d.MCDValue;

import com.ixtatia.common.AbstractEcuJobTemplate;

public class JobUnlockECU extends AbstractEcuJobTemplate
{
	/**
	 * Set by getEcuIdentInfo and read by doSecurityAccess; it starts false and keeps its last
	 * value when the ident read is invalid.
	 */
	private boolean serienstand = false;

	public final void executeJobTask(final MCDRequestParameters pars, final MCDJobApi aji, final MCDLogicalLink l) throws MCDException, Exception
	{
		MCDResult result = null;
		MCDResult result2 = null;
		MCDValue v = null;
		try
		{
			result = startExtendedSession(l);
		}
		catch (MCDException e)
		{
			// A thrown MCD error becomes a job error with the service vendor code; a returned
			// result is checked below, first for a flagged error and then for validity.
			String errorText = getMCDError("Error executing service ", e);
			jobResult.setError(aji.createError(JOB_ERRORCODE, "", VENDORCODE_SERVICE,errorText,2051));
			return;
		}

		if (result.hasError())
		{
			jobResult.setError(result.getError());
			return;
		}

		if (!isValidResult(result))
		{
			// For a rejected result, convertBytefieldToInt converts the whole response message
			// bytefield, and that number becomes the error's vendor code.
			int negResponseCode = convertBytefieldToInt(result.getResponses().getItemByIndex(0L).getResponseMessage().getBytefield());
			String errorText = "Negative Response: "+ result.getServiceShortName();
			jobResult.setError(aji.createError(JOB_ERRORCODE, "", negResponseCode,errorText,2051));
			return;
		}
		
		// ECUs other than MMPC906 additionally need the programming session
		if (!"MMPC906".equals(getEcuShortName(l)))
		{
			try
			{
				result2 = startProgrammingSession(l);
			}
			catch (MCDException e)
			{
				String errorText = getMCDError("Error executing service ", e);
				jobResult.setError(aji.createError(JOB_ERRORCODE, "", VENDORCODE_SERVICE,errorText,2051));
				return;
			}

			if (result2.hasError())
			{
				jobResult.setError(result2.getError());
				return;
			}
			
			if (!isValidResult(result2))
			{
				int negResponseCode = convertBytefieldToInt(result2.getResponses().getItemByIndex(0L).getResponseMessage().getBytefield());
				String errorText = "Negative Response: "+ result2.getServiceShortName();
				jobResult.setError(aji.createError(JOB_ERRORCODE, "", negResponseCode,errorText,2051));
				return;
			}
		}

		// The success flag is written on both outcomes; a failed security access also sets a job
		// error.
		MCDResponseParameter resp1 = responseParameters.getItemByName("success");
		v = aji.createValue (14);
		if (doSecurityAccess (aji, l, jobResult))
		{
			v.setValueAsString ("yes");
		}
		else
		{
			v.setValueAsString ("no");
			jobResult.setError(aji.createError(JOB_ERRORCODE, "", VENDORCODE_SECURITYACCESS, "Error executing SecurityAccess ", 2051));
		}
		resp1.setValue (v);
	}

	/**
	 * Returns true unless RETURNCODE is 0 or 2 or an exception occurs inside the try block;
	 * exceptions from getEcuIdentInfo are not caught here and leave the method.
	 */
	private boolean doSecurityAccess(MCDJobApi aji, MCDLogicalLink l, MCDResult jobResult) throws MCDException, Exception
	{
		final long ACCESS_UNLOCK = 1L;
		final long ACCESS_ENTSOORGEN = 5L;
		info("doSecurityAccess");
		getEcuIdentInfo (aji, l, jobResult);
		MCDSingleEcuJob se = null;
		try
		{
			se = (MCDSingleEcuJob)l.createDiagComPrimitiveByName ("JobSecurityAccess");
			MCDRequest req = se.getRequest();
			MCDRequestParameters pars = req.getRequestParameters();
			MCDRequestParameter par = pars.getItemByName ("ECU");
			MCDValue v = aji.createValue (3);
			// The ECU short name is passed as String.getBytes, which uses the platform default
			// charset.
			v.setBytefield (getEcuShortName(l).getBytes());
			par.setValue (v);
			par = pars.getItemByName ("SERIE");
			v = aji.createValue (11);
			if (serienstand == true)
			{
				v.setUint32 (1L);
			}
			else
			{
				v.setUint32 (0L);
			}
			par.setValue (v);

			par = pars.getItemByName ("ACCESSLEVEL");
			v = aji.createValue (11);
			// The ECU short name that skips the programming session is also the only one that gets
			// access level 1; every other ECU gets level 5.
			if ("MMPC906".equals(getEcuShortName(l)))
			{
				v.setUint32 (ACCESS_UNLOCK);
			}
			else
			{
				v.setUint32 (ACCESS_ENTSOORGEN);
			}
			par.setValue (v);

			MCDResult result = se.executeSync ();
			l.removeDiagComPrimitive (se);

			MCDResponse jres = result.getResponses().getItemByIndex (0L);
			MCDResponseParameters ergpars = jres.getResponseParameters();

			MCDResponseParameter resp = ergpars.getItemByName("RETURNCODE");
			try
			{
				// Any other return code, such as 1, counts as success.
				if (resp.getValue().getUint32() == 0)
				{
					error ("SecAccess was not successfull");
					return (false);
				}
				if (resp.getValue().getUint32() == 2)
				{
					error ("SecAccess was not successfull! FATAL ERROR");
					return (false);
				}
			}
			catch (MCDException mc)
			{
				error ("Error reading value of 'RETURNCODE': " + mc);
				error ("SecAccess was not successfull");
				return (false);
			}
			info ("SecAccess successful!!!");
			return (true);
		}
		catch (Exception e)
		{
			error ("general error: " + e);
			e.printStackTrace(System.out);
			// Only a primitive that was actually created is removed.
			if (se != null)
			{
				l.removeDiagComPrimitive (se);
			}
			return (false);
		}
	}

	private void getEcuIdentInfo(MCDJobApi aji, MCDLogicalLink l, MCDResult jobResult) throws Exception, MCDException
	{

		// Sends the three raw request bytes below through a hex service primitive; the finally
		// block removes the primitive even when executeSync throws, and that exception then leaves
		// the method.
		MCDDiagComPrimitive dcp = l.createDiagComPrimitiveByType(1190);
		MCDHexService svc = (MCDHexService)dcp;

		MCDValue val = aji.createValue (3);
		byte[] b = new byte[3];
		// 22 F1 00
		b[0] = 0x22;
		b[1] = (byte)0xF1;
		b[2] = 0x00;
		val.setBytefield (b);
		MCDRequest req = svc.getRequest();
		req.enterPDU (val);

		logTx (req);

		MCDResult result;
		try
		{
			result = svc.executeSync();
		}
		finally
		{
			l.removeDiagComPrimitive(dcp);
		}
		logRx (result);

		if (!isValidResult(result) || result.hasError())
		{
			error ("result invalid");
		}
		else
		{
			b = getResponseDataBytes (result);
			// serienstand is true when bit 7 of the second data byte is clear: 0x12 gives true and
			// 0x92 gives false.
			serienstand = ((b[1] & 0x80) == 0);
		}
		info ("serienstand: " + serienstand);
	}
	/**
	 * Returns the response message without its first three bytes, so 7 bytes in give 4 bytes out,
	 * or returns null with a warning when no response arrived.
	 */
	private byte[] getResponseDataBytes(MCDResult result) throws MCDException
	{
		byte[] temp3Byte = null;
		if (result.getResponses().getCount() != 0)
		{
			MCDResponse resp = result.getResponses().getItemByIndex(0L);
			MCDResponseMessage msg = resp.getResponseMessage();
			byte[] msgbf = msg.getBytefield();

			temp3Byte = new byte[msgbf.length-3];
			System.arraycopy(msgbf, 3, temp3Byte, 0, temp3Byte.length);
		}
		else
		{
			warn ("No response received");
		}
		return temp3Byte;
	}
}
