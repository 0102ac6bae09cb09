/*
 * Static helpers: a shared timestamp format for log file names and a verbose call that tolerates a
 * null logger.
 */
package com.ralmetro.ble.libcomx.logger;

import com.ralmetro.ble.libcomx.ILogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Logger {
    /** time stamp for log file names */
    public static final DateFormat DATE_FORMAT_LOG_FILE = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    /**
     * Verbose line; nothing when logger is null.
     */
    public static void v(ILogger logger, String tag, String message) {
        if (logger != null) logger.v(tag, message);
    }
}
