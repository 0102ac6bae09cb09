package com.ralmetro.ble.gr.toolbox.main;

import android.os.Bundle;
import android.view.Window;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralmetro.ble.gr.toolbox.common.base.BaseActivity;
import com.ralmetro.ble.gr.toolbox.main.apps.AppToolFragment;
import com.ralmetro.ble.gr.toolbox.main.device.v2.DevicePageFragment;
import com.ralmetro.ble.gr.toolbox.main.profiles.ProfileFragment;
import com.ralmetro.ble.gr.toolbox.main.setting.SettingFragment;

/**
 * The main screen: the device, profile, app-tool and settings pages, switched by the tabs at
 * the bottom. Only the shown page adds its menu to the toolbar.
 */
public class MainActivity extends BaseActivity {
    private static final String KEY_PAGE = "page";
    private static final String[] TAGS = {"device", "profile", "app", "setting"};
    private static final int[] TAB_IDS = {R.id.main_tab_device, R.id.main_tab_profile, R.id.main_tab_app, R.id.main_tab_setting};
    private static final int[] TITLES = {R.string.main_tab_device, R.string.main_tab_profile, R.string.main_tab_app, R.string.main_tab_setting};

    private final Fragment[] mPages = new Fragment[TAGS.length];
    private int mCurrent = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar of the layout is the action bar, so the window has none.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FragmentManager fm = getSupportFragmentManager();
        for (int i = 0; i < TAGS.length; i++) {
            mPages[i] = fm.findFragmentByTag(TAGS[i]);
        }
        if (mPages[0] == null) {
            mPages[0] = new DevicePageFragment();
            mPages[1] = new ProfileFragment();
            mPages[2] = new AppToolFragment();
            mPages[3] = new SettingFragment();
            FragmentTransaction ft = fm.beginTransaction();
            for (int i = 0; i < TAGS.length; i++) {
                ft.add(R.id.main_content, mPages[i], TAGS[i]).hide(mPages[i]);
            }
            ft.commitNow();
        }

        RadioGroup tabs = findViewById(R.id.main_tabs);
        tabs.setOnCheckedChangeListener((group, checkedId) -> {
            for (int i = 0; i < TAB_IDS.length; i++) {
                if (TAB_IDS[i] == checkedId) {
                    showPage(i);
                }
            }
        });
        tabs.check(TAB_IDS[savedInstanceState != null ? savedInstanceState.getInt(KEY_PAGE) : 0]);
    }

    private void showPage(int index) {
        if (index == mCurrent) {
            return;
        }
        // Leaving the device page stops its scan.
        if (mCurrent == 0) {
            ((DevicePageFragment) mPages[0]).stopScanDevice();
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < mPages.length; i++) {
            if (i == index) {
                ft.show(mPages[i]);
            } else {
                ft.hide(mPages[i]);
            }
        }
        ft.commitNow();
        mCurrent = index;
        setTitle(TITLES[index]);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_PAGE, mCurrent);
    }
}
