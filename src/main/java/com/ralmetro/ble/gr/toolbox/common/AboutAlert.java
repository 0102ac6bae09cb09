/*
 * Shows a modal dialog titled with the about string, holding the given message and an OK button
 * that only closes it. The resource-id form resolves the text and then calls the String form.
 */
package com.ralmetro.ble.gr.toolbox.common;

import android.content.Context;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

/**
 * The "about" dialog of a page or tool.
 */
public final class AboutAlert {
    private AboutAlert() {
    }

    public static void showAboutAlert(Context ctx, @StringRes int messageResId) {
        showAboutAlert(ctx, ctx.getString(messageResId));
    }

    public static void showAboutAlert(Context ctx, String message) {
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.about)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
