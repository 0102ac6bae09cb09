package com.ralmetro.ble.gr.toolbox.common.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.ralmetro.ble.gr.toolbox.common.R;

import java.util.Locale;

/**
 * Applies the chosen language: 0 follows the system, 1 Simplified Chinese, 2 Traditional
 * Chinese, 3 English.
 */
public final class LocalManageUtil {
    private static Locale sSystemLocale = Locale.getDefault();

    private LocalManageUtil() {
    }

    /**
     * Records the system language, used while the choice is "follow system".
     */
    public static void saveSystemCurrentLanguage(Context base) {
        sSystemLocale = base.getResources().getConfiguration().locale;
    }

    private static Locale getSetLanguageLocale(Context ctx) {
        switch (SettingSave.getInstance(ctx).getSelectLanguage()) {
            case 1:
                return Locale.SIMPLIFIED_CHINESE;
            case 2:
                return Locale.TRADITIONAL_CHINESE;
            case 3:
                return Locale.ENGLISH;
            default:
                return sSystemLocale;
        }
    }

    /**
     * The display name of the current choice.
     */
    public static String getSelectLanguage(Context ctx) {
        int[] names = {R.string.setting_language_auto, R.string.setting_language_cn,
                R.string.setting_language_tra, R.string.setting_language_en};
        return ctx.getString(names[SettingSave.getInstance(ctx).getSelectLanguage()]);
    }

    /**
     * Returns a context whose configuration uses the chosen locale.
     */
    public static Context setLocal(Context ctx) {
        Configuration config = new Configuration(ctx.getResources().getConfiguration());
        config.setLocale(getSetLanguageLocale(ctx));
        return ctx.createConfigurationContext(config);
    }

    /**
     * Switches the application resources to the chosen locale.
     */
    public static void setApplicationLanguage(Context ctx) {
        Resources resources = ctx.getApplicationContext().getResources();
        Configuration config = resources.getConfiguration();
        Locale locale = getSetLanguageLocale(ctx);
        config.setLocale(locale);
        Locale.setDefault(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static void onConfigurationChanged(Context appCtx) {
        sSystemLocale = Resources.getSystem().getConfiguration().locale;
        setApplicationLanguage(appCtx);
    }

    public static void saveSelectLanguage(Context ctx, int code) {
        SettingSave.getInstance(ctx).saveLanguage(code);
        setApplicationLanguage(ctx);
    }
}
