/*
 * The base of every screen: it wraps the base context with the saved locale before anything else
 * and sets the chosen theme in onCreate.
 */
package com.ralmetro.ble.gr.toolbox.common.base;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ralmetro.ble.gr.toolbox.common.util.AppUtils;
import com.ralmetro.ble.gr.toolbox.common.util.LocalManageUtil;

/**
 * Base of every screen: applies the chosen language and colour theme. It sets no content, so
 * subclasses may still request window features.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocalManageUtil.setLocal(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, so the theme is in place before the window and action
        // bar are built.
        setTheme(AppUtils.getThemeStyle(this));
        super.onCreate(savedInstanceState);
    }
}
