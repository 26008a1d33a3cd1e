package asam.d;

/*
 * Stand-in for the ASAM MCD-3 D Java API (asam.d), which cannot be had here: only the members this
 * project calls. Implemented by the stand-in server in package standin.
 */
public interface MCDJobApi {
	MCDValue createValue(int dataType) throws MCDException;
	MCDError createError(int code, String codeDescription, int vendorCode, String vendorCodeDescription, int severity) throws MCDException;
	void sendFinalResult(MCDResult result) throws MCDException;
	void sendIntermediateResults(MCDResults results) throws MCDException;
	void setProgress(MCDLogicalLink link, MCDFlashJob job, short progress) throws MCDException;
	void setJobInfo(MCDLogicalLink link, MCDFlashJob job, String info) throws MCDException;
}
