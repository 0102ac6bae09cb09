package com.ralmetro.ble.gr.toolbox.common.util;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

/**
 * Toasts by level, returned for the caller to show, and a message dialog builder.
 */
public final class ToastUtil {
    private ToastUtil() {
    }

    public static Toast info(Context ctx, @StringRes int resId) {
        return info(ctx, ctx.getString(resId));
    }

    public static Toast info(Context ctx, String msg) {
        return Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
    }

    public static Toast success(Context ctx, @StringRes int resId) {
        return success(ctx, ctx.getString(resId));
    }

    public static Toast success(Context ctx, String msg) {
        return Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
    }

    /**
     * Warnings and errors stay longer on screen.
     */
    public static Toast warning(Context ctx, @StringRes int resId) {
        return warning(ctx, ctx.getString(resId));
    }

    public static Toast warning(Context ctx, String msg) {
        return Toast.makeText(ctx, msg, Toast.LENGTH_LONG);
    }

    public static Toast error(Context ctx, @StringRes int resId) {
        return error(ctx, ctx.getString(resId));
    }

    public static Toast error(Context ctx, String msg) {
        return Toast.makeText(ctx, msg, Toast.LENGTH_LONG);
    }

    public static AlertDialog.Builder dialog(Context ctx, @StringRes int messageResId) {
        return new AlertDialog.Builder(ctx).setMessage(messageResId);
    }

    public static AlertDialog.Builder dialog(Context ctx, String message) {
        return new AlertDialog.Builder(ctx).setMessage(message);
    }
}
