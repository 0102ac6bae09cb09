package com.ralmetro.ble.gr.toolbox.common.util;

import android.os.Environment;

/**
 * Where log files are written.
 */
public final class FileUtil {
    public static final String SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    private FileUtil() {
    }
}
