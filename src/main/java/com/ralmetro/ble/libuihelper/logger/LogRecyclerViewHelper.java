/*
 * Shows a RingLogger's entries in a RecyclerView, filtered by a minimum level and a search text.
 * attachView wires the optional controls and subscribes to the logger's update event with
 * UiExecutor's default executor. Every update, level change or search edit runs refresh, which
 * rebuilds shown from logger.getEntries(). The adapter and saveLog both read shown, so the rows on
 * screen and the saved file hold the same entries. attachView must come first, since refresh uses
 * rv.
 */
package com.ralmetro.ble.libuihelper.logger;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmetro.ble.libcomx.logger.RingLogger;
import com.ralmetro.ble.libuihelper.R;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shows a RingLogger's entries in a RecyclerView, with a minimum level, a search text, clear and
 * "scroll to bottom". Each view id of attachView may be 0 (absent).
 */
public class LogRecyclerViewHelper implements TextWatcher {
    /**
     * Level letters in the same order as the spinner items, so a spinner position is also the
     * index of the lowest level shown; e.g. position 3 (Warn) keeps W and E.
     */
    private static final String LEVELS = "VDIWE";
    private final RingLogger logger;
    private final List<RingLogger.Entry> shown = new ArrayList<>();
    private final LogAdapter adapter = new LogAdapter();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    private RecyclerView rv;
    private TextView countTv;
    private int minLevel = 0;
    private String search = "";
    private boolean hideTag = false;

    public LogRecyclerViewHelper(RingLogger logger) {
        this.logger = logger;
    }

    /**
     * countTvId: a TextView showing how many entries are shown.
     */
    public LogRecyclerViewHelper attachView(View root, int recyclerViewId, int levelSpinnerId, int countTvId,
                                            int clearBtnId, int scrollBottomBtnId, int searchEditId) {
        // Unlike the other ids this one is not checked against 0, so it must exist in root.
        rv = root.findViewById(recyclerViewId);
        rv.setLayoutManager(new LinearLayoutManager(root.getContext(), RecyclerView.VERTICAL, false));
        rv.setAdapter(adapter);
        if (levelSpinnerId != 0) {
            Spinner spinner = root.findViewById(levelSpinnerId);
            spinner.setAdapter(new ArrayAdapter<>(root.getContext(), android.R.layout.simple_spinner_dropdown_item,
                    new String[]{"Verbose", "Debug", "Info", "Warn", "Error"}));
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 shows every level in LEVELS.
                    minLevel = position;
                    refresh();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        if (countTvId != 0) countTv = root.findViewById(countTvId);
        if (clearBtnId != 0) root.findViewById(clearBtnId).setOnClickListener(v -> logger.clear());
        if (scrollBottomBtnId != 0) root.findViewById(scrollBottomBtnId).setOnClickListener(v -> scrollToBottom());
        if (searchEditId != 0) ((EditText) root.findViewById(searchEditId)).addTextChangedListener(this);
        logger.evtUpdated().subEvent(this).setExecutor(UiExecutor.getDefault()).register((sender, evtType, data) -> refresh());
        // Fills the list at once, so entries logged before attaching show without waiting for an
        // update.
        refresh();
        return this;
    }

    public LogRecyclerViewHelper setHideTag(boolean hide) {
        hideTag = hide;
        // Rebinding the rows is enough, as hideTag changes only how rows are formatted, not which
        // rows are shown.
        adapter.notifyDataSetChanged();
        return this;
    }

    public RingLogger getRingLogger() {
        return logger;
    }

    /**
     * Writes the shown entries to a file in the app's storage; null on failure.
     */
    public File saveLog(Context ctx) {
        // Falls back to internal storage when getExternalFilesDir returns null.
        File dir = ctx.getExternalFilesDir("log");
        if (dir == null) dir = new File(ctx.getFilesDir(), "log");
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        // Named by the current time to the second; a second save within the same second reuses the
        // name, and FileWriter replaces that file.
        File file = new File(dir, new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".log");
        try (FileWriter w = new FileWriter(file)) {
            // Always written with the tag, even when the view hides it.
            for (RingLogger.Entry e : shown) w.write(format(e, false) + "\n");
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    private void refresh() {
        // Taken before the list changes, so the view follows new entries only if the user was
        // already at the bottom and stays put when scrolled up.
        boolean atBottom = !rv.canScrollVertically(1);
        shown.clear();
        for (RingLogger.Entry e : logger.getEntries()) {
            // A level missing from LEVELS gives indexOf -1, which is below every minLevel, so such
            // an entry never shows. The search is case-sensitive and runs on the full line with
            // time, level and tag, so it can match text that hideTag hides.
            if (LEVELS.indexOf(e.level) >= minLevel && (search.isEmpty() || format(e, false).contains(search))) shown.add(e);
        }
        adapter.notifyDataSetChanged();
        if (countTv != null) countTv.setText(String.valueOf(shown.size()));
        if (atBottom) scrollToBottom();
    }

    private void scrollToBottom() {
        if (!shown.isEmpty()) rv.scrollToPosition(shown.size() - 1);
    }

    /**
     * noTag true gives "time level: msg", false gives "time level/tag: msg".
     */
    private String format(RingLogger.Entry e, boolean noTag) {
        String time = timeFormat.format(new Date(e.time));
        return noTag ? time + " " + e.level + ": " + e.msg : time + " " + e.level + "/" + e.tag + ": " + e.msg;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit of the search field filters the whole log again.
        search = s.toString();
        refresh();
    }

    private class LogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.libuihelper_item_log, parent, false);
            // onBindViewHolder casts itemView to TextView, so the root of libuihelper_item_log
            // must be a TextView.
            return new RecyclerView.ViewHolder(v) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            RingLogger.Entry e = shown.get(position);
            TextView tv = (TextView) holder.itemView;
            tv.setText(format(e, hideTag));
            tv.setTextColor(e.level == 'E' ? Color.RED : e.level == 'W' ? 0xFFE65100 : e.level == 'I' ? 0xFF1565C0 : Color.DKGRAY);
        }

        @Override
        public int getItemCount() {
            return shown.size();
        }
    }
}
