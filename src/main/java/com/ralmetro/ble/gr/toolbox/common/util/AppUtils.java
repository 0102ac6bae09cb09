package com.ralmetro.ble.gr.toolbox.common.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.ralmetro.ble.gr.toolbox.common.R;

/**
 * Theme colours, image tinting and a few app-wide helpers.
 */
public final class AppUtils {
    /**
     * Indexed by the theme choice: 0 blue, 1 pink, 2 green, 3 red.
     */
    private static final int[] ACCENT_COLORS = {R.color.colorAccentBlue, R.color.colorAccentPink,
            R.color.colorAccentGreen, R.color.colorAccentRed};
    private static final int[] THEME_NAMES = {R.string.setting_theme_blue, R.string.setting_theme_pink,
            R.string.setting_theme_green, R.string.setting_theme_red};
    private static final int[] THEMES = {R.style.AppTheme_Blue, R.style.AppTheme_Pink,
            R.style.AppTheme_Green, R.style.AppTheme_Red};

    private AppUtils() {
    }

    private static int themeIndex(Context ctx) {
        return SettingSave.getInstance(ctx).getSelectTheme();
    }

    /**
     * The style of the chosen theme.
     */
    public static int getThemeStyle(Context ctx) {
        return THEMES[themeIndex(ctx)];
    }

    @ColorInt
    public static int getThemeAccentColor(Context ctx) {
        return ContextCompat.getColor(ctx, ACCENT_COLORS[themeIndex(ctx)]);
    }

    public static String getSelectThemeString(Context ctx) {
        return ctx.getString(THEME_NAMES[themeIndex(ctx)]);
    }

    /**
     * Tints the view's current drawable (not the view) with the accent colour, so a later
     * setImageResource shows the plain image again.
     */
    public static void setImageViewColor(ImageView iv, Context ctx) {
        setImageViewColor(iv, getThemeAccentColor(ctx));
    }

    public static void setImageViewColor(ImageView iv) {
        setImageViewColor(iv, iv.getContext());
    }

    public static void setImageViewColor(ImageView iv, @ColorInt int color) {
        Drawable drawable = iv.getDrawable();
        if (drawable == null) {
            return;
        }
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(drawable, color);
        iv.setImageDrawable(drawable);
    }

    public static void setImageSource(ImageView iv, @DrawableRes int resId, Context ctx) {
        iv.setImageResource(resId);
        setImageViewColor(iv, ctx);
    }

    public static void showCenterToast(Context ctx, String msg) {
        Toast toast = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Starts cls as the only activity of a new task, so every screen is built again with the
     * saved theme and language.
     */
    public static void restartApp(Context ctx, Class<?> cls) {
        Intent intent = new Intent(ctx, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(intent);
    }

    public static void hideSoftInputFromWindow(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
