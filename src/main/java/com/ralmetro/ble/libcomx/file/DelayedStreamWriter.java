/*
 * A single-thread executor performs writes in call order. After the first IOException, later
 * writes are skipped silently, and close() queues the close behind the pending writes.
 */
package com.ralmetro.ble.libcomx.file;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes to a stream on a background thread, so callers never wait for the file.
 */
public class DelayedStreamWriter {
    private final OutputStream mOut;
    private final ExecutorService mWriter = Executors.newSingleThreadExecutor();
    private IOException mError;

    public DelayedStreamWriter(OutputStream out) {
        mOut = out;
    }

    /**
     * Queue a copy of data.
     */
    public void write(byte[] data) {
        // The copy lets the caller reuse its array at once.
        byte[] copy = data.clone();
        mWriter.execute(() -> {
            if (mError != null) return;
            try {
                mOut.write(copy);
            } catch (IOException e) {
                mError = e;
            }
        });
    }

    /**
     * Write what is queued, then close the stream.
     */
    public void close() {
        mWriter.execute(() -> {
            try {
                mOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        // Queued work still runs; a write after this is rejected by the executor with
        // RejectedExecutionException.
        mWriter.shutdown();
    }
}
