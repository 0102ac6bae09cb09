/*
 * Tests the settings tab's rows and the theme and language screens. settingsPage builds
 * MainActivity and switches to the settings tab, and nextActivity pops the intent started last.
 * The second test chooses green and Simplified Chinese, then rebuilds MainActivity from the
 * restart intent to check that both choices take effect when the activity is created.
 */
package com.ralmetro.ble.gr.toolbox.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.ralmetro.ble.gr.toolbox.common.util.AppUtils;
import com.ralmetro.ble.gr.toolbox.main.guide.GuideActivity;
import com.ralmetro.ble.gr.toolbox.main.guide.PolicyDialog;
import com.ralmetro.ble.gr.toolbox.main.setting.ThemeSetActivity;
import com.ralmetro.ble.gr.toolbox.main.setting.languageSet.LanguageSetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/**
 * The settings rows, and theme and language choices that apply after the restart.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Idling after the tab click lets the settings fragment's views be created before rows are
     * clicked.
     */
    private static MainActivity settingsPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_tab_setting).performClick();
        shadowOf(main.getMainLooper()).idle();
        return main;
    }

    /**
     * Each call takes the next started intent off the shadow's queue, so every click must be
     * followed by exactly one call, in order.
     */
    private static String nextActivity(MainActivity main) {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void rowsOpenTheirScreensAndDialogs() {
        MainActivity main = settingsPage();
        main.findViewById(R.id.set_layout_theme).performClick();
        assertEquals(ThemeSetActivity.class.getName(), nextActivity(main));
        main.findViewById(R.id.set_layout_language).performClick();
        assertEquals(LanguageSetActivity.class.getName(), nextActivity(main));
        main.findViewById(R.id.set_layout_guide).performClick();
        Intent guide = shadowOf(main).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        // GUIDE_SHOW makes the guide show its pages even after the policy was agreed.
        assertTrue(guide.getBooleanExtra(GuideActivity.GUIDE_SHOW, false));

        main.findViewById(R.id.set_layout_qa).performClick();
        // The Q&A row only shows a toast with the about text; it starts no activity.
        assertEquals(main.getString(R.string.about_app), ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.set_layout_feedbacks).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        // Feedback goes out as a SENDTO mail intent, and its body contains a line starting with
        // "Android: ".
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@support.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Android: "));
        // performLongClick returns true, so the long click is handled, but nothing is started.
        assertTrue(main.findViewById(R.id.set_layout_feedbacks).performLongClick());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.set_layout_about_app).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        // The about dialog shows the version name followed by the version code in parentheses,
        // spaced as asserted.
        assertTrue(((TextView) about.findViewById(android.R.id.message)).getText().toString().contains("1.0 ( 1 )"));
        about.dismiss();

        main.findViewById(R.id.user_agreement_ll).performClick();
        shadowOf(main.getMainLooper()).idle();
        // The policy dialog is added by the settings fragment's child manager, not the activity's,
        // so it is looked up there.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("setting").getChildFragmentManager()
                .findFragmentByTag("PolicyDialog") instanceof PolicyDialog);
    }

    @Test
    public void themeAndLanguageAreSavedAndTheAppRestartsInThem() {
        ThemeSetActivity theme = Robolectric.buildActivity(ThemeSetActivity.class).setup().get();
        theme.findViewById(R.id.text_green).performClick();
        Intent restart = shadowOf(theme).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // CLEAR_TASK makes the restart replace the whole task, so no activity keeps the old theme.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        LanguageSetActivity language = Robolectric.buildActivity(LanguageSetActivity.class).setup().get();
        language.findViewById(R.id.text_cn).performClick();
        // Choosing a language restarts MainActivity too; both choices must be saved before the
        // rebuild below.
        assertEquals(MainActivity.class.getName(), shadowOf(language).getNextStartedActivity().getComponent().getClassName());

        // Building from the restart intent applies the saved theme and locale at creation. The
        // accent is checked both through AppUtils and through the theme attribute.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(main.getColor(R.color.colorAccentGreen), AppUtils.getThemeAccentColor(main));
        android.util.TypedValue accent = new android.util.TypedValue();
        main.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorAccent, accent, true);
        assertEquals(main.getColor(R.color.colorAccentGreen), accent.data);
        assertEquals(Locale.SIMPLIFIED_CHINESE, main.getResources().getConfiguration().getLocales().get(0));
        // The tab label is compared with its translated text, so the resources really follow the
        // saved locale.
        assertEquals("设置", ((TextView) main.findViewById(R.id.main_tab_setting)).getText().toString());
        main.findViewById(R.id.main_tab_setting).performClick();
        // The language row on the settings page names the chosen language.
        assertEquals(main.getString(R.string.setting_language_cn), ((TextView) main.findViewById(R.id.set_text_language)).getText());
    }
}
