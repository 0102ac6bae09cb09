/*
 * Installs a default uncaught-exception handler that first writes the thread name and stack trace
 * into a timestamped file under the app's files directory, then calls the handler that was
 * installed before.
 */
package com.ralmetro.ble.libuihelper.thread;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the trace of an uncaught exception to a log file, then hands it on to the handler that
 * was installed before.
 */
public class CrashLogger {
    public static void intercept(Context ctx) {
        // Falls back to the given context when getApplicationContext returns null.
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // Read once at install time. The new handler chains to it so that the default crash
        // handling still runs.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            File dir = new File(app.getFilesDir(), "crash");
            // Names are unique only to the second. FileWriter truncates, so two crashes in the
            // same second leave one file.
            String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".log";
            // If the directory can neither be found nor made, nothing is written, but the previous
            // handler is still called.
            if (dir.isDirectory() || dir.mkdirs()) {
                try (PrintWriter pw = new PrintWriter(new FileWriter(new File(dir, name)))) {
                    pw.println("Thread: " + thread.getName());
                    e.printStackTrace(pw);
                } catch (Exception ignored) {
                    // nothing more can be done while crashing
                }
            }
            if (previous != null) previous.uncaughtException(thread, e);
        });
    }
}
