package asam.d;

/*
 * Stand-in for the ASAM MCD-3 D Java API (asam.d), which cannot be had here: only the members this
 * project calls. Implemented by the stand-in server in package standin.
 */
public interface MCDResult {
	MCDResponses getResponses() throws MCDException;
	boolean hasError() throws MCDException;
	MCDError getError() throws MCDException;
	void setError(MCDError error) throws MCDException;
	String getServiceShortName() throws MCDException;
}
