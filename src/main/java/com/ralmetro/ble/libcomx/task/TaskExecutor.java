/*
 * Wraps an Android Handler as an Executor so tasks and their timers all run on one looper.
 * getDefault lazily builds the shared instance, on a dedicated background looper thread or, under
 * Robolectric, on the main looper. postDelayed and cancel pair up through the same Runnable
 * instance.
 */
package com.ralmetro.ble.libcomx.task;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Executor over a Handler; the default one runs tasks and their timers on a background looper
 * (the main looper under Robolectric, so tests drive it).
 */
public class TaskExecutor implements Executor {
    private static TaskExecutor sDefault;
    private static final Executor IMMEDIATE = Runnable::run;

    private final Handler mHandler;

    public TaskExecutor(Looper looper) {
        mHandler = new Handler(looper);
    }

    /**
     * The class-level lock makes the lazy creation happen once, so concurrent first callers share
     * one thread and looper.
     */
    public static synchronized TaskExecutor getDefault() {
        if (sDefault == null) {
            Looper looper;
            if ("robolectric".equals(Build.FINGERPRINT)) {
                looper = Looper.getMainLooper();
            } else {
                HandlerThread thread = new HandlerThread("TaskExecutor");
                thread.start();
                looper = thread.getLooper();
            }
            sDefault = new TaskExecutor(looper);
        }
        return sDefault;
    }

    /**
     * Runs each runnable at once on the calling thread.
     */
    public static Executor getImmediateExecutor() {
        return IMMEDIATE;
    }

    @Override
    public void execute(Runnable command) {
        mHandler.post(command);
    }

    public void postDelayed(Runnable r, long delayMs) {
        mHandler.postDelayed(r, delayMs);
    }

    /**
     * Removes only pending posts of this exact Runnable object, so callers must keep the instance
     * they posted.
     */
    public void cancel(Runnable r) {
        mHandler.removeCallbacks(r);
    }
}
