/*
 * Debug helpers that render the current call stack, either as a compact one-line caller chain or
 * appended to a log message.
 */
package com.ralmetro.ble.libcomx.util;

import android.util.Log;

public class CallUtil {
    private static final String TAG = "CallUtil";

    /**
     * Short text of the depth frames above the caller.
     */
    public static String trace(int depth) {
        StackTraceElement[] st = new Throwable().getStackTrace();
        StringBuilder sb = new StringBuilder();
        // st[0] is this method, st[1] the caller
        for (int i = 2; i < st.length && i < 2 + depth; i++) {
            if (sb.length() > 0) sb.append(" < ");
            // Keeps only the simple class name, so depth 2 yields text like Foo.bar:12 <
            // Baz.run:40, nearest caller first.
            sb.append(st[i].getClassName().substring(st[i].getClassName().lastIndexOf('.') + 1))
                    .append('.').append(st[i].getMethodName()).append(':').append(st[i].getLineNumber());
        }
        return sb.toString();
    }

    /**
     * Log message and the call stack at an android.util.Log priority.
     */
    public static void trace(int logPriority, String tag, CharSequence message) {
        // A fresh Throwable captures the stack at this point, and a null tag falls back to
        // CallUtil.
        Log.println(logPriority, tag != null ? tag : TAG, message + "\n" + Log.getStackTraceString(new Throwable()));
    }
}
