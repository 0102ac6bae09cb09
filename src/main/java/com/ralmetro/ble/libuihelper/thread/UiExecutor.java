/*
 * Executor that posts each runnable to the main looper's queue, where runnables posted one after
 * another run in that order.
 */
package com.ralmetro.ble.libuihelper.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs each runnable later on the main thread, in the order given.
 */
public class UiExecutor implements Executor {
    /**
     * One shared instance. The class holds no state, so callers can all use getDefault.
     */
    private static final UiExecutor DEFAULT = new UiExecutor();

    public static UiExecutor getDefault() {
        return DEFAULT;
    }

    @Override
    public void execute(Runnable r) {
        // Always posted, so a listener never runs inside the caller's own call.
        new Handler(Looper.getMainLooper()).post(r);
    }
}
