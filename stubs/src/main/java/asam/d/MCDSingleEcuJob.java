package asam.d;

/*
 * Stand-in for the ASAM MCD-3 D Java API (asam.d), which cannot be had here: only the members this
 * project calls. Implemented by the stand-in server in package standin.
 */
public interface MCDSingleEcuJob extends MCDDataPrimitive {
	MCDResult createResult(int type, int code, String codeDescription, int vendorCode, String vendorCodeDescription, int severity) throws MCDException;
	MCDResults createResultCollection() throws MCDException;
}
