package standin;

import asam.d.MCDError;
import asam.d.MCDException;
import asam.d.MCDParameterizationException;

/** Stand-in MCD server: an error as the server hands it out, and the exceptions that carry one. */
public class Err implements MCDError {
	/** Error codes of the stand-in server. */
	public static final int GENERAL = 0xE000;
	public static final int INTERPRETATION = 0xE519;
	public static final int PARAMETERIZATION = 0xE100;

	private final int code;
	private final String codeDescription;
	private final int vendorCode;
	private final String vendorCodeDescription;
	private final int severity;

	public Err(int code, String codeDescription, int vendorCode, String vendorCodeDescription, int severity) {
		this.code = code;
		this.codeDescription = codeDescription;
		this.vendorCode = vendorCode;
		this.vendorCodeDescription = vendorCodeDescription;
		this.severity = severity;
	}

	public int getCode() {
		return code;
	}

	public String getCodeDescription() {
		return codeDescription;
	}

	public int getVendorCode() {
		return vendorCode;
	}

	public String getVendorCodeDescription() {
		return vendorCodeDescription;
	}

	public int getSeverity() {
		return severity;
	}

	public String toString() {
		return "code " + code + " (" + codeDescription + "), vendor code " + vendorCode + " (" + vendorCodeDescription
				+ "), severity " + severity;
	}

	static MCDException fail(String message) {
		return new MCDException(new Err(GENERAL, message, 0, "", 2051));
	}

	static MCDParameterizationException unknown(String what) {
		return new MCDParameterizationException(new Err(PARAMETERIZATION, "unknown " + what, 0, "", 2051));
	}
}
