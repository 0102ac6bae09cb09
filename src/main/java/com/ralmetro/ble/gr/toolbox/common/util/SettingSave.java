package com.ralmetro.ble.gr.toolbox.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's theme and language choices, kept in the "setting" preferences.
 */
public class SettingSave {
    private static final String SP_NAME = "setting";
    private static final String KEY_THEME = "select_theme";
    private static final String KEY_LANGUAGE = "select_language";

    private final SharedPreferences mPreferences;

    private SettingSave(Context ctx) {
        mPreferences = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The system keeps one preferences object per file, so every instance sees the same values.
     * Any context works, also the base context the application attaches.
     */
    public static SettingSave getInstance(Context ctx) {
        return new SettingSave(ctx);
    }

    /**
     * 0 blue, 1 pink, 2 green, 3 red.
     */
    public int getSelectTheme() {
        return mPreferences.getInt(KEY_THEME, 0);
    }

    public void saveTheme(int index) {
        mPreferences.edit().putInt(KEY_THEME, index).commit();
    }

    /**
     * 0 follow system, 1 Simplified Chinese, 2 Traditional Chinese, 3 English.
     */
    public int getSelectLanguage() {
        return mPreferences.getInt(KEY_LANGUAGE, 0);
    }

    public void saveLanguage(int code) {
        mPreferences.edit().putInt(KEY_LANGUAGE, code).commit();
    }
}
