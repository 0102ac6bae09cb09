/*
 * Lets the user pick a document through the system picker and keeps its Uri, name and size for
 * reading or writing later. show builds an open or create intent from the write flag, MIME type
 * and default name, then registers a one-shot callback under this holder's key with the host
 * activity's result registry and launches it. onResult stores the pick, updates the file name view
 * and posts evtSelected. A host must be set with setHost before show or the stream methods run.
 */
package com.ralmetro.ble.libuihelper.sublayout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ralmetro.ble.libcomx.event.Event;
import com.ralmetro.ble.libuihelper.R;
import com.ralmetro.ble.libuihelper.input.FileSelectionHelper;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File chooser sub-layout: caption, file name, optional file info, select button and optional
 * action button. The picker's result comes back through the host activity's result registry, so
 * nobody has to forward onActivityResult to this holder.
 */
public class FileSelectorHolder implements View.OnClickListener {
    /**
     * Shared by all holders so each gets its own registry key: the first is
     * "libuihelper_file_selector_0", the next "libuihelper_file_selector_1". Two selectors in one
     * activity therefore never share a callback.
     */
    private static int nextKey = 0;

    public View root;
    public TextView captionTv;
    public TextView fileNameTv;
    public TextView fileInfoTv;
    public View selectBtn;
    public View actionBtn;
    /**
     * Set from querySize when a file is picked, and reset to 0 by clearSelection.
     */
    public long selectedFileSize;

    private Fragment hostFragment;
    private FragmentActivity hostActivity;
    private boolean writeFile = false;
    private String mimeType = "*/*";
    private String defaultName = "file.bin";
    private Uri selectedUri;
    private String selectedName;
    private final String key = "libuihelper_file_selector_" + (nextKey++);
    // 236: file selected (true) or picker cancelled (false)
    private final Event<Boolean> evtSelected = new Event<>(this, 236);

    /**
     * Only one host is kept: setting a fragment drops the activity, and the other setHost drops
     * the fragment.
     */
    public FileSelectorHolder setHost(Fragment host) {
        hostFragment = host;
        hostActivity = null;
        return this;
    }

    public FileSelectorHolder setHost(FragmentActivity host) {
        hostActivity = host;
        hostFragment = null;
        return this;
    }

    /**
     * Takes the sub-layout root, or a bare TextView that becomes the clickable file name.
     */
    public FileSelectorHolder attachView(View view) {
        root = view;
        // A bare TextView gets no caption, info view or buttons; a click on the file name itself
        // opens the picker.
        if (view instanceof TextView && !(view instanceof ViewGroup)) {
            fileNameTv = (TextView) view;
            view.setOnClickListener(this);
            return this;
        }
        captionTv = view.findViewById(R.id.libuihelper_caption_tv);
        fileNameTv = view.findViewById(R.id.libuihelper_file_name_tv);
        fileInfoTv = view.findViewById(R.id.libuihelper_file_info_tv);
        selectBtn = view.findViewById(R.id.libuihelper_select_btn);
        actionBtn = view.findViewById(R.id.libuihelper_action_btn);
        // actionBtn only gets its enabled state from this class; its click is left to the caller.
        if (selectBtn != null) selectBtn.setOnClickListener(this);
        return this;
    }

    public FileSelectorHolder setCaption(String caption) {
        if (captionTv != null) captionTv.setText(caption);
        return this;
    }

    /**
     * true: create a document (named by setDefaultName) to write; false: open one to read.
     */
    public FileSelectorHolder setWriteFile(boolean write) {
        writeFile = write;
        return this;
    }

    public FileSelectorHolder setMimeType(String mime) {
        mimeType = mime;
        return this;
    }

    public FileSelectorHolder setDefaultName(String name) {
        defaultName = name;
        return this;
    }

    public Event<Boolean> evtSelected() {
        return evtSelected;
    }

    /**
     * Launches the system picker.
     */
    public void show() {
        // requireActivity throws if the fragment is not attached at this moment.
        FragmentActivity activity = hostFragment != null ? hostFragment.requireActivity() : hostActivity;
        Intent intent = new Intent(writeFile ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        if (writeFile) intent.putExtra(Intent.EXTRA_TITLE, defaultName);
        // A one-element array lets the callback reach the launcher, which register returns only
        // after the callback is built.
        ActivityResultLauncher<Intent>[] launcher = new ActivityResultLauncher[1];
        // Registering by key without a lifecycle owner works at any time, not only before the host
        // starts. It must then be undone by hand, which the callback does, freeing the key for the
        // next show.
        launcher[0] = activity.getActivityResultRegistry().register(key,
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    launcher[0].unregister();
                    onResult(activity, result);
                });
        launcher[0].launch(intent);
    }

    private void onResult(Context ctx, ActivityResult result) {
        Intent data = result.getData();
        // A cancel or an empty result leaves the earlier selection as it was and only posts false.
        if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
            evtSelected.postEvent(false);
            return;
        }
        selectedUri = data.getData();
        selectedName = FileSelectionHelper.queryName(ctx, selectedUri);
        selectedFileSize = FileSelectionHelper.querySize(ctx, selectedUri);
        if (fileNameTv != null) fileNameTv.setText(selectedName);
        evtSelected.postEvent(true);
    }

    @Override
    public void onClick(View v) {
        show();
    }

    public void clearSelection() {
        selectedUri = null;
        selectedName = null;
        selectedFileSize = 0;
        if (fileNameTv != null) fileNameTv.setText(R.string.libuihelper_no_selected_file);
    }

    public Uri getSelectedFileUri() {
        return selectedUri;
    }

    public String getSelectedFileName() {
        return selectedName;
    }

    /**
     * The caller closes the stream, e.g. with closeStream. Returns null when nothing is picked or
     * the resolver throws.
     */
    public InputStream openInputStream() {
        if (selectedUri == null) return null;
        try {
            return getContext().getContentResolver().openInputStream(selectedUri);
        } catch (Exception e) {
            return null;
        }
    }

    public OutputStream openOutputStream(boolean append) {
        if (selectedUri == null) return null;
        try {
            // "wt" truncates the document before writing; "wa" appends to it.
            return getContext().getContentResolver().openOutputStream(selectedUri, append ? "wa" : "wt");
        } catch (Exception e) {
            return null;
        }
    }

    public void closeStream(Closeable s) {
        if (s == null) return;
        try {
            s.close();
        } catch (Exception ignored) {
            // quiet close
        }
    }

    public void setEnabled(boolean enabled) {
        if (selectBtn != null) selectBtn.setEnabled(enabled);
        if (actionBtn != null) actionBtn.setEnabled(enabled);
        // The name view changes only in bare TextView mode, where it is the clickable root.
        if (fileNameTv != null && fileNameTv == root) fileNameTv.setEnabled(enabled);
    }

    public void setVisibility(int visibility) {
        root.setVisibility(visibility);
    }

    private Context getContext() {
        return hostFragment != null ? hostFragment.requireContext() : hostActivity;
    }
}
