/*
 * Lets the user pick one of four themes. setGui highlights the currently saved choice in the theme
 * accent color and binds each color label to a fixed index. A tap stores that index through
 * SettingSave and then restarts the app at MainActivity, so the new theme takes effect through the
 * restart rather than in place.
 */
package com.ralmetro.ble.gr.toolbox.main.setting;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.ralmetro.ble.gr.toolbox.common.base.BaseActivity;
import com.ralmetro.ble.gr.toolbox.common.util.AppUtils;
import com.ralmetro.ble.gr.toolbox.common.util.SettingSave;
import com.ralmetro.ble.gr.toolbox.main.MainActivity;
import com.ralmetro.ble.gr.toolbox.main.R;

public class ThemeSetActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_set);
        setGui();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen, and the item is still passed to the superclass
        // afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setGui() {
        // This needs the activity theme to provide an action bar, since the result is used without
        // a null check.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.setting_theme);
        TextView blue = findViewById(R.id.text_blue);
        TextView pink = findViewById(R.id.text_pink);
        TextView green = findViewById(R.id.text_green);
        TextView red = findViewById(R.id.text_red);
        int select = SettingSave.getInstance(this).getSelectTheme();
        // Indices map 0 to blue, 1 to pink, 2 to green and 3 to red, matching the listeners below;
        // any other stored value leaves every label in its layout color.
        switch (select) {
            case 0:
                blue.setTextColor(AppUtils.getThemeAccentColor(this));
                break;
            case 1:
                pink.setTextColor(AppUtils.getThemeAccentColor(this));
                break;
            case 2:
                green.setTextColor(AppUtils.getThemeAccentColor(this));
                break;
            case 3:
                red.setTextColor(AppUtils.getThemeAccentColor(this));
                break;
            default:
                break;
        }
        // Each label passes its fixed index; for example, tapping red saves 3.
        blue.setOnClickListener(v -> selectTheme(0));
        pink.setOnClickListener(v -> selectTheme(1));
        green.setOnClickListener(v -> selectTheme(2));
        red.setOnClickListener(v -> selectTheme(3));
    }

    private void selectTheme(int select) {
        // Saving comes before the restart so that the restarted app reads the new index.
        SettingSave.getInstance(this).saveTheme(select);
        AppUtils.restartApp(this, MainActivity.class);
    }

}
