/*
 * Sends each ILogger level straight to the android.util.Log method of the same level, with the
 * same tag and message.
 */
package com.ralmetro.ble.libuihelper.logger;

import com.ralmetro.ble.libcomx.ILogger;

/**
 * An ILogger writing to android.util.Log.
 */
public class AndroidLogger implements ILogger {
    /**
     * One shared instance; the class keeps no state.
     */
    private static final AndroidLogger INSTANCE = new AndroidLogger();

    public static AndroidLogger getInstance() {
        return INSTANCE;
    }

    @Override
    public void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    @Override
    public void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    @Override
    public void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    @Override
    public void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    @Override
    public void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
