package asam.job;

import asam.d.MCDDbFlashSession;
import asam.d.MCDException;
import asam.d.MCDFlashJob;
import asam.d.MCDJobApi;
import asam.d.MCDLogicalLink;
import asam.d.MCDRequestParameters;

/*
 * Stand-in for the ASAM MCD-3 D Java API (asam.job), which cannot be had here: only the members this
 * project calls. Implemented by the stand-in server in package standin.
 */
public interface FlashJobTemplate {
	void execute(MCDRequestParameters parameters, MCDJobApi jobApi, MCDLogicalLink link, MCDFlashJob job, MCDDbFlashSession session) throws MCDException;
}
