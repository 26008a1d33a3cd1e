package com.ixtatia.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

/**
 * Log of the flash jobs, written through java.util.logging with {@link TextFormatter}.
 * <p>
 * The file is the one named by the system property {@link ILibrary#COM_MBTECH_DEBUG_FILE}
 * (<code>com.mbtech.debugFile</code>) when it is set and not empty, else the plain default
 * {@link #DEFAULT_LOG_FILE} in the working directory. Each initLogger appends one run, framed by
 * the formatter's head and tail, so both phases of a two-phase flash job stay in the file.
 * <p>
 * Until initLogger has opened the file, and again after logClose, info, warn and error write
 * nothing. No method throws; a file that cannot be opened leaves the log closed.
 */
public final class LoggerHelper {

	/**
	 * Log file used when the system property is not set.
	 */
	public static final String DEFAULT_LOG_FILE = "flashjob.log";

	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	private static Logger logger = null;

	private static Handler handler = null;

	private LoggerHelper() {
	}

	/**
	 * Opens the log file. An open log is closed first, so a second call replaces the handler
	 * instead of doubling the output.
	 */
	public static synchronized void initLogger(String loggerName) {
		logClose();
		OutputStream out = null;
		try {
			String fileName = System.getProperty(ILibrary.COM_MBTECH_DEBUG_FILE);
			if (fileName == null || fileName.trim().length() == 0)
				fileName = DEFAULT_LOG_FILE;
			File logFile = new File(fileName);
			boolean neueDatei = !logFile.exists() || logFile.length() == 0;
			out = new FileOutputStream(logFile, true);
			// The tail of the previous run has no line separator.
			if (!neueDatei)
				out.write(LINE_SEPARATOR.getBytes());
			Handler fileHandler = new StreamHandler(out, new TextFormatter());
			fileHandler.setLevel(Level.INFO);
			Logger log = Logger.getLogger(loggerName != null ? loggerName : LoggerHelper.class.getName());
			log.setUseParentHandlers(false);
			log.setLevel(Level.INFO);
			log.addHandler(fileHandler);
			logger = log;
			handler = fileHandler;
		} catch (Exception e) {
			try {
				if (out != null)
					out.close();
			} catch (Exception e2) {
				// ignore
			}
			logger = null;
			handler = null;
		}
	}

	/**
	 * Writes the header lines: ECU name (may be null) and logger name.
	 */
	public static void printHeader(String ecuName, String loggerName) {
		info("========================================");
		info("ECU: " + ecuName);
		info("Logger: " + loggerName);
		info("========================================");
	}

	public static void info(String message) {
		log(Level.INFO, message);
	}

	public static void warn(String message) {
		log(Level.WARNING, message);
	}

	public static void error(String message) {
		log(Level.SEVERE, message);
	}

	/**
	 * Writes the tail and closes the file. Does nothing when the log is not open.
	 */
	public static synchronized void logClose() {
		try {
			if (logger != null && handler != null) {
				logger.removeHandler(handler);
				handler.close();
			}
		} catch (Exception e) {
			// ignore, the log is given up in any case
		} finally {
			logger = null;
			handler = null;
		}
	}

	private static synchronized void log(Level level, String message) {
		if (logger == null)
			return;
		try {
			logger.log(level, message);
			handler.flush();
		} catch (Exception e) {
			// logging must never break a job
		}
	}
}
