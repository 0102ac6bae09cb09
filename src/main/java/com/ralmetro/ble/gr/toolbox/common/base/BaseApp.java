/*
 * Initialises Hawk once at process start, storing values without encryption; every Hawk call
 * elsewhere needs this to have run.
 */
package com.ralmetro.ble.gr.toolbox.common.base;

import android.app.Application;

import com.orhanobut.hawk.Hawk;
import com.orhanobut.hawk.NoEncryption;

/**
 * Application base: sets up the Hawk store that keeps favourites and write histories.
 */
public class BaseApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Hawk.init(this).setEncryption(new NoEncryption()).build();
    }
}
