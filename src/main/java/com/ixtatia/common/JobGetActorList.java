/*
 * Builds the actorList response for a link. It scans the VW_IO_Control functional class of the
 * link's database location for services that end in "_Control" and that isSerivceAvailable
 * accepts, and records each one in actorVector. Subclasses can then append their own entries
 * through addAdditionalActorJobs. Finally one actorList element, holding an mcdName and a
 * securityLevel, is written per vector entry into the inherited responseParameters.
 */
package com.ixtatia.common;

import asam.d.MCDDbDataPrimitive;
import asam.d.MCDDbDataPrimitives;
import asam.d.MCDDbFunctionalClass;
import asam.d.MCDDbFunctionalClasses;
import asam.d.MCDException;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequestParameters;
import asam.d.MCDResponseParameter;
import asam.d.MCDResponseParameters;
import asam.d.MCDValue;

import java.util.Vector;

public class JobGetActorList extends AbstractEcuJobTemplate {
	/**
	 * Each element is a two-string array holding the actor name and then its security level, as
	 * text that is later parsed with Long.parseLong.
	 */
	protected Vector actorVector = new Vector();

	public final void executeJobTask(final MCDRequestParameters inRequestParameters,
			final MCDJobApi inApi,
			final MCDLogicalLink inLogLink) throws MCDException {
		MCDDbDataPrimitives dbServices = null;
		long nrDBServices = 0L;

		MCDDbFunctionalClasses functClasses
				= inLogLink.getDbObject().getDbLocation().getDbFunctionalClasses();
		try {
			MCDDbFunctionalClass functClass = functClasses.getItemByName("VW_IO_Control");
			dbServices = functClass.getDbDataPrimitives();
			nrDBServices = dbServices.getCount();
		} catch (MCDException ex) {
			// If the class or its services can't be read, the count becomes zero so the scan loop
			// is skipped and only subclass entries are written.
			nrDBServices = 0L;
			info(getMCDError("No VW_IO_Controls found=: ", ex));
		}

		for (int idx = 0; (idx < nrDBServices); ++idx) {
			String serviceName = "";
			MCDDbDataPrimitive dbService = dbServices.getItemByIndex(idx);
			serviceName = dbService.getShortName();
			if (serviceName.endsWith("_Control") && (isSerivceAvailable(serviceName))) {
				String info[] = new String[2];
				// For example, "Fan_Control" gives "JobActorFan"; every entry found by this scan
				// gets security level "0".
				info[0] = "JobActor" + serviceName.substring(0, serviceName.lastIndexOf("_Control"));

				info[1] = "0";
				actorVector.addElement(info);
			}
		}
		// Runs after the scan, so subclass entries follow the database ones and are written in the
		// same pass; the default adds nothing.
		addAdditionalActorJobs(inLogLink);
		MCDResponseParameter outParam = this.responseParameters.getItemByName("actorList");

		info("ECU has " + this.actorVector.size() + " IO Control services.");
		MCDResponseParameter curParam = null;
		MCDValue mcdNameValue = null;
		MCDResponseParameters curRParams = null;
		for (int i = 0; i < this.actorVector.size(); i++) {
			info("- " + ((String[]) this.actorVector.elementAt(i))[0]);

			curParam = outParam.getParameters().addElement();

			mcdNameValue = inApi.createValue(14);
			mcdNameValue.setValueAsString(((String[]) this.actorVector.elementAt(i))[0]);

			MCDValue value = inApi.createValue(11);
			// The stored level must parse as a long, so any entry a subclass adds needs a decimal
			// string at index 1.
			value.setUint32(Long.parseLong(((String[]) this.actorVector.elementAt(i))[1]));

			curRParams = curParam.getParameters();
			curRParams.setParameterWithName("securityLevel", value);
			curRParams.setParameterWithName("mcdName", mcdNameValue);
		}
	}

	/**
	 * Hook for subclasses to append String[2] entries to actorVector before the response is built.
	 */
	public void addAdditionalActorJobs(MCDLogicalLink inLogLink) throws MCDException {
	}
}
