/*
 * Wires a select button to a system file picker (ACTION_GET_CONTENT, any type, openable documents
 * only). The host must forward onActivityResult here; the helper keeps the returned Uri, shows its
 * display name and opens fresh streams from it later. Each instance takes its own request code
 * from a shared counter, so several helpers on one host can tell their results apart. The static
 * query methods read the display name and size from the content provider.
 */
package com.ralmetro.ble.libuihelper.input;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.InputStream;

/**
 * A "select file" button and a file name TextView. The picker is started through the host's
 * startActivityForResult; the host forwards its results to onActivityResult.
 */
public class FileSelectionHelper {
    /**
     * Shared across all instances, so each new helper gets the next code.
     */
    private static int nextRequestCode = 0x5E10;

    private final Fragment hostFragment;
    private final Activity hostActivity;
    private final TextView fileNameTv;
    /**
     * Masked to 16 bits, because request codes used with startActivityForResult are restricted to
     * the lower 16 bits.
     */
    private final int requestCode = nextRequestCode++ & 0xFFFF;
    private Uri selectedUri;

    public FileSelectionHelper(Fragment host, TextView fileNameTv, Button selectBtn) {
        this(host, null, fileNameTv, selectBtn);
    }

    public FileSelectionHelper(Activity host, TextView fileNameTv, Button selectBtn) {
        this(null, host, fileNameTv, selectBtn);
    }

    private FileSelectionHelper(Fragment f, Activity a, TextView fileNameTv, Button selectBtn) {
        hostFragment = f;
        hostActivity = a;
        this.fileNameTv = fileNameTv;
        // A null button is allowed; selectFile then has no caller here.
        if (selectBtn != null) selectBtn.setOnClickListener(v -> selectFile());
    }

    private void selectFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (hostFragment != null) hostFragment.startActivityForResult(intent, requestCode);
        else hostActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * True only when this helper's request produced a file.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return false;
        }
        selectedUri = data.getData();
        // The name is looked up through the provider at once, so the TextView shows the file's
        // name and not the raw Uri.
        if (fileNameTv != null) fileNameTv.setText(queryName(getContext(), selectedUri));
        return true;
    }

    public InputStream getSelectedFileStream() {
        return openInputStream();
    }

    /**
     * A fresh stream of the selection, null if none; the caller closes it.
     */
    public InputStream openInputStream() {
        if (selectedUri == null) return null;
        try {
            // Any failure to open, such as a Uri that can no longer be read, gives null like
            // having no selection.
            return getContext().getContentResolver().openInputStream(selectedUri);
        } catch (Exception e) {
            return null;
        }
    }

    private Context getContext() {
        // A fragment host must be attached here, since requireContext throws otherwise.
        return hostFragment != null ? hostFragment.requireContext() : hostActivity;
    }

    /**
     * The display name of a picked document, or the last path segment when the provider has none.
     */
    public static String queryName(Context ctx, Uri uri) {
        String name = (String) queryColumn(ctx, uri, OpenableColumns.DISPLAY_NAME);
        return name != null ? name : uri.getLastPathSegment();
    }

    public static long querySize(Context ctx, Uri uri) {
        // A file Uri is sized from the file system; the provider columns exist only for content
        // Uris.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return new File(uri.getPath()).length();
        Object size = queryColumn(ctx, uri, OpenableColumns.SIZE);
        // A missing size, or one of another type, reads as 0.
        return size instanceof Long ? (Long) size : 0;
    }

    private static Object queryColumn(Context ctx, Uri uri, String column) {
        // Non-content Uris are not queried at all and give null.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return null;
        try (Cursor c = ctx.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                // SIZE is read as a long and every other column as a string, which is why
                // querySize checks for a Long.
                return OpenableColumns.SIZE.equals(column) ? (Object) c.getLong(0) : c.getString(0);
            }
        } catch (Exception ignored) {
            // provider without that column
        }
        return null;
    }
}
