/*
 * Shows a web page in an alert dialog. show stores the page's string resource id in the fragment
 * arguments; onCreateDialog resolves it to the URL, loads it in a fresh WebView and uses the URL
 * as the title. Keeping the id in the arguments lets the fragment rebuild the dialog after
 * recreation.
 */
package com.ralmetro.ble.gr.toolbox.main.guide;

import android.app.Dialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Shows the privacy policy or the user agreement page.
 */
public class PolicyDialog extends DialogFragment {
    private static final String ARG_URL = "url";

    public static void show(FragmentManager fm, @StringRes int urlResId) {
        PolicyDialog dialog = new PolicyDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_URL, urlResId);
        dialog.setArguments(args);
        dialog.show(fm, "PolicyDialog");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws when no arguments were set, so the dialog must be opened through
        // show.
        String url = getString(requireArguments().getInt(ARG_URL));
        WebView webView = new WebView(requireContext());
        // Links open inside the dialog.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        return new AlertDialog.Builder(requireContext())
                .setTitle(url)
                .setView(webView)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
