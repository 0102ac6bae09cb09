/*
 * Copies the output of "logcat -d -v time" (the log buffer as it stands, one time per line) into a
 * file under the app's log directory and returns that file. It returns null when the directory
 * can't be made, the command throws, or it exits nonzero.
 */
package com.ralmetro.ble.libuihelper.logger;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Saves the system log of this app.
 */
public class LogcatUtil {
    /**
     * Writes "logcat -d" to a file in the app's storage; null on failure.
     */
    public static File saveAndroidLog(Context ctx) {
        File dir = ctx.getExternalFilesDir("log");
        if (dir == null) dir = new File(ctx.getFilesDir(), "log");
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        // The "logcat_" prefix keeps these files apart from the ones LogRecyclerViewHelper.saveLog
        // writes to the same directory.
        File file = new File(dir, "logcat_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".log");
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time"});
            try (InputStream in = process.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            // On a nonzero exit the partly written file stays on disk, though null is returned.
            return process.waitFor() == 0 ? file : null;
        } catch (Exception e) {
            return null;
        }
    }
}
