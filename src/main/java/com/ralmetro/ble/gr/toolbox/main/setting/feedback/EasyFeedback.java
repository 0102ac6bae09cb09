/*
 * Sends user feedback by mail. The Builder gathers the recipient and, on request, device and app
 * details, and build() fixes the body text once. start() then sends an ACTION_SENDTO intent with
 * that address, the subject string and the body, and it can be called again with the same body.
 * When no app handles the intent, an error toast is shown instead.
 */
package com.ralmetro.ble.gr.toolbox.main.setting.feedback;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.gr.toolbox.main.R;

/**
 * Opens the user's mail app with a feedback message, optionally with device and app details.
 */
public class EasyFeedback {
    private final Context mContext;
    private final String mEmail;
    private final String mBody;

    private EasyFeedback(Context ctx, String email, String body) {
        mContext = ctx;
        mEmail = email;
        mBody = body;
    }

    public void start() {
        // A mailto URI combined with ACTION_SENDTO means only mail apps offer to handle the
        // intent.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mEmail));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mEmail});
        intent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.feedback_subject));
        intent.putExtra(Intent.EXTRA_TEXT, mBody);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // startActivity throws when no mail app exists, and this toast is shown instead of a
            // crash.
            ToastUtil.error(mContext, R.string.feedback_no_mail_app).show();
        }
    }

    public static class Builder {
        private final Context mContext;
        /**
         * Empty by default, which gives the URI "mailto:" with no recipient.
         */
        private String mEmail = "";
        private boolean mSystemInfo = false;

        public Builder(Context ctx) {
            mContext = ctx;
        }

        public Builder withEmail(String to) {
            mEmail = to;
            return this;
        }

        public Builder withSystemInfo() {
            mSystemInfo = true;
            return this;
        }

        public EasyFeedback build() {
            // Two leading newlines leave room for the user's own text above the details; without
            // system info the body is just those two newlines.
            StringBuilder body = new StringBuilder("\n\n");
            if (mSystemInfo) {
                body.append("-----\n")
                        .append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
                        .append("Android: ").append(Build.VERSION.RELEASE)
                        .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
                try {
                    // Looks up this app's own package; a failure here drops only the App line, and
                    // the Device and Android lines stay.
                    PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                    body.append("App: ").append(info.versionName).append(" (").append(info.versionCode).append(")\n");
                } catch (Exception e) {
                    // the app details are left out
                }
            }
            // The body is a snapshot, so later builder calls do not reach this object.
            return new EasyFeedback(mContext, mEmail, body.toString());
        }
    }
}
