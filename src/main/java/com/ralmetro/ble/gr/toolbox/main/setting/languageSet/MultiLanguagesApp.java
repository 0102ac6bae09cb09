/*
 * Application class that applies the user's language choice to the process and adds diagnostic
 * logging. Before the base context is attached, it records the system's current language and then
 * attaches the context returned by LocalManageUtil.setLocal. Configuration changes and onCreate
 * hand the language back to LocalManageUtil. onCreate also logs every activity lifecycle callback,
 * installs the crash logger and gives the BLE center the application object; the memory callbacks
 * only log.
 */
package com.ralmetro.ble.gr.toolbox.main.setting.languageSet;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.ralmetro.ble.gr.toolbox.common.base.BaseApp;
import com.ralmetro.ble.gr.toolbox.common.util.LocalManageUtil;
import com.ralmetro.ble.libble.center.BleCenter;
import com.ralmetro.ble.libuihelper.thread.CrashLogger;

public class MultiLanguagesApp extends BaseApp {

    @Override
    protected void attachBaseContext(Context base) {
        // This call gets the unwrapped base context, and the context wrapped by setLocal is what
        // the application keeps as its base.
        LocalManageUtil.saveSystemCurrentLanguage(base);
        super.attachBaseContext(LocalManageUtil.setLocal(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This runs after the superclass has taken the new configuration, so LocalManageUtil deals
        // with the language again after each system change.
        LocalManageUtil.onConfigurationChanged(getApplicationContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LocalManageUtil.setApplicationLanguage(this);
        // Each callback logs the activity's hash code and simple class name at error level, so two
        // instances of the same class can be told apart, for example "@12345 MainActivity --
        // Created".
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.e("ActivityLifecycle", "@" + activity.hashCode() + " " + activity.getClass().getSimpleName() + " -- Created");
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.e("ActivityLifecycle", "@" + activity.hashCode() + " " + activity.getClass().getSimpleName() + " -- Started");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.e("ActivityLifecycle", "@" + activity.hashCode() + " " + activity.getClass().getSimpleName() + " -- Resumed");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.e("ActivityLifecycle", "@" + activity.hashCode() + " " + activity.getClass().getSimpleName() + " -- Paused");
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.e("ActivityLifecycle", "@" + activity.hashCode() + " " + activity.getClass().getSimpleName() + " -- Stopped");
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Log.e("ActivityLifecycle", "@" + activity.hashCode() + " " + activity.getClass().getSimpleName() + " -- SaveInstanceState");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.e("ActivityLifecycle", "@" + activity.hashCode() + " " + activity.getClass().getSimpleName() + " -- Destroyed");
            }
        });
        // Both run after the language is applied and the lifecycle logger is registered, and
        // BleCenter gets the application object rather than an activity as its context.
        CrashLogger.intercept(this);
        BleCenter.setContext(this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.e("Memory", "onTrimMemory: " + level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.e("Memory", "onLowMemory()");
    }
}
