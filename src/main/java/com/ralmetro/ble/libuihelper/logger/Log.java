/*
 * Gives the whole app one RingLogger that writes through to AndroidLogger.
 */
package com.ralmetro.ble.libuihelper.logger;

import com.ralmetro.ble.libcomx.logger.RingLogger;

/**
 * The app-wide logger: keeps the last entries and writes them to android.util.Log.
 */
public class Log {
    private static RingLogger logger;

    public static synchronized RingLogger getLogger() {
        // Made on the first call; synchronized, so concurrent first calls still create just one
        // logger.
        if (logger == null) logger = new RingLogger(2000).setLogger(AndroidLogger.getInstance());
        return logger;
    }
}
