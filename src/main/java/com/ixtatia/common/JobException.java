/*
 * Checked exception that wraps an MCD error and takes its message from the error's vendor code
 * description.
 */
package com.ixtatia.common;

import asam.d.MCDError;

public final class JobException extends Exception {

	private final MCDError fError;
	private static final long serialVersionUID = 1L;

	/**
	 * inError must be non-null, because its description is read to build the message before it is
	 * stored.
	 */
	public JobException(MCDError inError) {
		super(inError.getVendorCodeDescription());
		this.fError = inError;
	}

	public MCDError getError() {
		return this.fError;
	}

	public boolean hasMCDError() {
		return this.fError != null;
	}

	public MCDError getMCDError() {
		return this.fError;
	}
}
