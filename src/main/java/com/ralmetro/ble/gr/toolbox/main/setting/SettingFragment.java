/*
 * Builds the settings screen: onCreateView inflates the layout and hands its root to setGui, which
 * fills in the current language and theme labels, tints the row icons and wires each row to an
 * action. Most rows open another activity or a dialog. The feedback row starts a feedback builder
 * on tap and saves the logcat to a file on long press. The about row reads the package's version
 * for its dialog. No fields hold state; everything is read again each time the view is created.
 */
package com.ralmetro.ble.gr.toolbox.main.setting;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralmetro.ble.gr.toolbox.common.AboutAlert;
import com.ralmetro.ble.gr.toolbox.common.util.AppUtils;
import com.ralmetro.ble.gr.toolbox.common.util.LocalManageUtil;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.gr.toolbox.main.R;
import com.ralmetro.ble.gr.toolbox.main.guide.GuideActivity;
import com.ralmetro.ble.gr.toolbox.main.guide.PolicyDialog;
import com.ralmetro.ble.gr.toolbox.main.setting.feedback.EasyFeedback;
import com.ralmetro.ble.gr.toolbox.main.setting.languageSet.LanguageSetActivity;
import com.ralmetro.ble.libuihelper.logger.LogcatUtil;

import java.io.File;

public class SettingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_setting, container, false);
        setGui(v);
        return v;
    }

    private void setGui(View v) {
        TextView theme_text = v.findViewById(R.id.set_text_theme);
        TextView language_text = v.findViewById(R.id.set_text_language);
        // Both labels are read only here, so they show the stored values as of when this view was
        // inflated.
        language_text.setText(LocalManageUtil.getSelectLanguage(getContext()));
        theme_text.setText(AppUtils.getSelectThemeString(getContext()));

        ImageView set_theme_img = v.findViewById(R.id.set_theme_img);
        ImageView set_language_img = v.findViewById(R.id.set_language_img);
        ImageView set_guide_img = v.findViewById(R.id.set_img_guide);
        ImageView set_qa_img = v.findViewById(R.id.set_qa_img);
        ImageView set_about_img = v.findViewById(R.id.set_img_about);

        // Each row icon gets the same treatment from AppUtils, using this fragment's context.
        AppUtils.setImageViewColor(set_theme_img, getContext());
        AppUtils.setImageViewColor(set_language_img, getContext());
        AppUtils.setImageViewColor(set_guide_img, getContext());
        AppUtils.setImageViewColor(set_qa_img, getContext());
        AppUtils.setImageViewColor(set_about_img, getContext());

        v.findViewById(R.id.set_layout_theme).setOnClickListener(clicked -> {
            Intent intent = new Intent();
            intent.setClass(getActivity(), ThemeSetActivity.class);
            startActivity(intent);
        });
        v.findViewById(R.id.set_layout_language).setOnClickListener(clicked -> {
            Intent intent = new Intent();
            intent.setClass(getActivity(), LanguageSetActivity.class);
            startActivity(intent);
        });
        v.findViewById(R.id.set_layout_guide).setOnClickListener(clicked -> {
            Intent intent = new Intent();
            intent.setClass(getActivity(), GuideActivity.class);
            // Unlike the theme and language rows, this launch carries the GUIDE_SHOW extra set to
            // true.
            intent.putExtra(GuideActivity.GUIDE_SHOW, true);
            startActivity(intent);
        });


        v.findViewById(R.id.set_layout_qa).setOnClickListener(clicked -> {
            AppUtils.showCenterToast(getContext(), getString(R.string.about_app));
        });

        v.findViewById(R.id.set_layout_feedbacks).setOnClickListener(clicked -> {
            // The builder gets the support address and system info attached before the feedback
            // flow starts.
            new EasyFeedback.Builder(getContext())
                    .withEmail("feedback@support.example")
                    .withSystemInfo()
                    .build().start();
        });

        // A long press on the same row saves the Android log through LogcatUtil: a non-null file
        // means success and its path is shown in a dialog, while null shows the save-failed error.
        v.findViewById(R.id.set_layout_feedbacks).setOnLongClickListener(clicked -> {
            File file = LogcatUtil.saveAndroidLog(clicked.getContext());
            if (file != null){
                ToastUtil.dialog(clicked.getContext(), file.getPath()).show();
            }else {
                ToastUtil.error(clicked.getContext(), R.string.toolbox_save_log_failed).show();
            }
            // Returning true consumes the long press, so the tap listener above does not also
            // fire.
            return true;
        });

        v.findViewById(R.id.set_layout_about_app).setOnClickListener(clicked -> {
            // This is the fallback text; if anything in the try block throws, the catch leaves it
            // as is and the dialog shows it.
            String about = "--";

            try {
                // requireContext throws if the fragment is detached, and that exception is also
                // caught below, leaving the fallback text.
                Context ctx = requireContext().getApplicationContext();
                String versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
                int versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
                // Example: versionName 1.2.0 and versionCode 12 give the argument "1.2.0 ( 12 )",
                // which is formatted into the about string.
                about = ctx.getString(R.string.about_gtoolbox_app, versionName + " ( " + versionCode + " )");
            } catch (Exception e) {
                // ignore
            }

            AboutAlert.showAboutAlert(getContext(), about);
        });

        v.findViewById(R.id.set_layout_about_ralmetro).setOnClickListener(clicked -> {
            Intent intent = new Intent();
            // This is an implicit VIEW intent for a web page; startActivity throws if no installed
            // app can handle it.
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse("https://www.vendor.example/about/profile/overview");
            intent.setData(content_url);
            startActivity(intent);
        });

        // Both policy rows show PolicyDialog in the child fragment manager, passing only a string
        // resource id that names the page to load.
        v.findViewById(R.id.user_agreement_ll)
                .setOnClickListener(clicked -> PolicyDialog.show(getChildFragmentManager(),
                        R.string.toolbox_url_user_agreement));

        v.findViewById(R.id.privacy_policy_ll)
                .setOnClickListener(clicked -> PolicyDialog.show(getChildFragmentManager(),
                        R.string.toolbox_url_privacy_policy));
    }
}
