/*
 * Keeps up to 5000 log texts in memory with the time each was created, and once an output stream
 * is set, appends the entries not yet written to it in batches. log may run on any thread and
 * touches the list only under its lock. It posts store to the main looper at most once per batch,
 * so a burst of calls within one update period becomes a single write. stored is the index of the
 * first entry not yet written, and log and store share it under the same lock.
 */
package com.ralmetro.ble.libuihelper.logger;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * In-memory log list; with a stream set, new entries are written to it once per update period.
 */
public class LogListHelper {
    private static class Entry {
        final long time = System.currentTimeMillis();
        final String msg;

        Entry(String msg) {
            this.msg = msg;
        }
    }

    /**
     * Once the list is full, each new entry drops the oldest one.
     */
    private static final int MAX_ENTRIES = 5000;
    private final List<Entry> entries = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable storeTask = this::store;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    private int updatePeriod = 1000;
    private OutputStream out;
    private int stored = 0;
    private boolean storePending = false;

    public LogListHelper setUpdatePeriod(int ms) {
        updatePeriod = ms;
        return this;
    }

    public LogListHelper setAutoStoreToFile(OutputStream out) {
        this.out = out;
        return this;
    }

    /**
     * level (android.util.Log level) and color (ARGB) are not kept: the file gets time and text.
     */
    public void log(int level, int color, CharSequence msg) {
        synchronized (entries) {
            if (entries.size() >= MAX_ENTRIES) {
                entries.remove(0);
                // Removing index 0 shifts every entry left by one, so stored moves with them. E.g.
                // with all 5000 written (stored 5000), a new log removes index 0 and stored
                // becomes 4999, so the next store writes only the new entry at 4999.
                if (stored > 0) stored--;
            }
            entries.add(new Entry(msg.toString()));
        }
        if (out != null && !storePending) {
            // Set before posting so further calls in the same period don't post again; store
            // clears it first, so a log that arrives during store schedules a new run.
            storePending = true;
            handler.postDelayed(storeTask, updatePeriod);
        }
    }

    private void store() {
        storePending = false;
        StringBuilder sb = new StringBuilder();
        synchronized (entries) {
            for (; stored < entries.size(); stored++) {
                Entry e = entries.get(stored);
                // Each line is "HH:mm:ss.SSS text" in the entry's creation time.
                sb.append(timeFormat.format(new Date(e.time))).append(' ').append(e.msg).append('\n');
            }
        }
        // The text is built under the lock and written outside it, so logging threads never wait
        // on the stream. stored has already advanced, so entries from a failed write are not tried
        // again.
        try {
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            android.util.Log.w("LogListHelper", "store: " + e.getMessage());
        }
    }
}
