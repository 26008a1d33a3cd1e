package asam.d;

/*
 * Stand-in for the ASAM MCD-3 D Java API (asam.d), which cannot be had here: only the members this
 * project calls. Implemented by the stand-in server in package standin.
 */
public class MCDException extends Exception {
	private final MCDError error;

	public MCDException(MCDError error) {
		super(error.getCodeDescription());
		this.error = error;
	}

	public MCDError getError() {
		return error;
	}
}
