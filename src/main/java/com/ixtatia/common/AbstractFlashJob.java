package com.ixtatia.common;

import asam.d.MCDLogicalLink;
import asam.job.FlashJobTemplate;

import java.text.DateFormat;
import java.util.Date;

public abstract class AbstractFlashJob implements FlashJobTemplate {

	/**
	 * initLogFile writes nothing unless this is true, so setDebug must be called before
	 * initLogFile.
	 */
	private boolean debug = false;

	/**
	 * Stays null until setEcuName is called; the log header then receives null.
	 */
	private String ecuName = null;

	/**
	 * MCDLogicalLink to communicate with the ECU.
	 */
	protected MCDLogicalLink mcdLink;

	/**
	 * @return ecuName
	 */
	protected String getEcuName() {
		return this.ecuName;
	}

	/**
	 * @param ecuName
	 */
	protected final void setEcuName(String ecuName) {
		this.ecuName = ecuName;
	}

	/**
	 * @param debug
	 */
	protected final void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Initiates the log file if debug-mode is activated.
	 */
	protected final void initLogFile() {
		if (this.debug) {
			// The logger is named after this abstract class, not after the concrete subclass.
			LoggerHelper.initLogger(AbstractFlashJob.class.toString());
			// write header information to logger
			LoggerHelper.printHeader(this.getEcuName(), AbstractFlashJob.class.toString());
			// get current date
			DateFormat format = DateFormat.getDateInstance(DateFormat.FULL);
			LoggerHelper.info(format.format(new Date()));
			// get current time
			format = DateFormat.getTimeInstance(DateFormat.FULL);
			LoggerHelper.info("FlashJob started at: " + format.format(new Date()));
			// get name of current user
			LoggerHelper.info("Logfile created by " + System.getProperty("user.name"));
			// get java version
			LoggerHelper.info("JRE version number " + System.getProperty("java.version"));
		}
	}
}
