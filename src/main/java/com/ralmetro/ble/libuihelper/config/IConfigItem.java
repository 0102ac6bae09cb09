/*
 * Contract for a settings panel: created against an activity or a fragment host, asked for its
 * content view, then driven by the host's resume, pause, activity-result and destroy events.
 */
package com.ralmetro.ble.libuihelper.config;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * A settings panel hosted by an activity or a fragment.
 */
public interface IConfigItem {
    void onCreate(Activity host, ViewGroup container);

    void onCreate(Fragment host, ViewGroup container);

    View getContentView();

    String getName();

    void onResume();

    void onPause();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();
}
