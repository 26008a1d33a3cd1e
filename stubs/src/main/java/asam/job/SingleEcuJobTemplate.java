package asam.job;

import asam.d.MCDException;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequestParameters;
import asam.d.MCDSingleEcuJob;

/*
 * Stand-in for the ASAM MCD-3 D Java API (asam.job), which cannot be had here: only the members this
 * project calls. Implemented by the stand-in server in package standin.
 */
public interface SingleEcuJobTemplate {
	void execute(MCDRequestParameters parameters, MCDJobApi jobApi, MCDLogicalLink link, MCDSingleEcuJob job) throws MCDException;
}
