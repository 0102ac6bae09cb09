/*
 * Lets the user pick the app language from four text options. The stored choice is highlighted in
 * the theme accent color. A tap saves the chosen index and restarts the app at MainActivity, so
 * the new language applies from a fresh start. The action bar's up arrow only closes the screen.
 */
package com.ralmetro.ble.gr.toolbox.main.setting.languageSet;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.ralmetro.ble.gr.toolbox.common.base.BaseActivity;
import com.ralmetro.ble.gr.toolbox.common.util.AppUtils;
import com.ralmetro.ble.gr.toolbox.common.util.LocalManageUtil;
import com.ralmetro.ble.gr.toolbox.common.util.SettingSave;
import com.ralmetro.ble.gr.toolbox.main.MainActivity;
import com.ralmetro.ble.gr.toolbox.main.R;

public class LanguageSetActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_set);
        setGui();
    }

    /**
     * The home (up) item finishes the activity, and every item, home included, is still passed to
     * the superclass afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setGui() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.setting_language);
        TextView textAuto = findViewById(R.id.text_auto);
        TextView textCn = findViewById(R.id.text_cn);
        TextView textTra = findViewById(R.id.text_tra);
        TextView textEn = findViewById(R.id.text_en);
        int selectLanguage = SettingSave.getInstance(this).getSelectLanguage();
        // Index order is 0 text_auto, 1 text_cn, 2 text_tra, 3 text_en, and it must match the
        // values passed in the click listeners below; a stored value outside 0 to 3 leaves every
        // option in its default color.
        switch (selectLanguage) {
            case 0:
                textAuto.setTextColor(AppUtils.getThemeAccentColor(this));
                break;
            case 1:
                textCn.setTextColor(AppUtils.getThemeAccentColor(this));
                break;
            case 2:
                textTra.setTextColor(AppUtils.getThemeAccentColor(this));
                break;
            case 3:
                textEn.setTextColor(AppUtils.getThemeAccentColor(this));
                break;
        }

        textAuto.setOnClickListener(v -> selectLanguage(0));
        textCn.setOnClickListener(v -> selectLanguage(1));
        textTra.setOnClickListener(v -> selectLanguage(2));
        textEn.setOnClickListener(v -> selectLanguage(3));
    }

    /**
     * The index is saved before the restart, so it is already stored when MainActivity is launched
     * again.
     */
    private void selectLanguage(int select) {
        LocalManageUtil.saveSelectLanguage(this, select);
        AppUtils.restartApp(this, MainActivity.class);
    }
}
