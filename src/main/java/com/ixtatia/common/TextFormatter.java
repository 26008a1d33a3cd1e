/*
 * Java logging formatter. Each record becomes a "LEVEL: message" line, followed by the stack trace
 * if one is attached. The head holds the start time and user name, and the tail holds the end
 * time.
 */
package com.ixtatia.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class TextFormatter extends Formatter {

    /**
     * formatMessage applies the record's localization and parameters. Failures while printing the
     * stack trace are swallowed, so the message line is still returned.
     */
    public final String format(LogRecord record) {
        StringBuffer message = new StringBuffer();

        message.append(record.getLevel().getLocalizedName())
                .append(": ") //$NON-NLS-1$
                .append(formatMessage(record)).append(LINE_SEPARATOR);

        if (record.getThrown() != null) {
            try {
                StringWriter stacktrace = new StringWriter();
                PrintWriter pw = new PrintWriter(stacktrace);
                record.getThrown().printStackTrace(pw);
                pw.close();
                message.append(stacktrace.toString());
            } catch (Exception ex) {
            }
        }

        return message.toString();
    }

    public final String getHead(Handler h) {
        String head = new StringBuffer().append("startTime: ").append(calcDate()).toString(); //$NON-NLS-1$
        head = new StringBuffer().append(head).append(LINE_SEPARATOR).append("user: ").append(System.getProperty("user.name")).toString(); //$NON-NLS-1$ //$NON-NLS-2$
        head = new StringBuffer().append(head).append(LINE_SEPARATOR).toString();
        return head;
    }

    /**
     * Unlike the head, the tail has no trailing line separator.
     */
    public final String getTail(Handler h) {
        String tail = new StringBuffer().append("endTime: ").append(calcDate()).toString(); //$NON-NLS-1$
        return tail;
    }

    private static String calcDate() {
        // Day, short month name, year and 24-hour time, in the default locale and time zone. A new
        // formatter per call avoids sharing a SimpleDateFormat.
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm");
        return format.format(new Date());
    }

    private static final String LINE_SEPARATOR = System.getProperty("line.separator"); //$NON-NLS-1$
}
