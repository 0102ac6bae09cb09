/*
 * Shared base for config panels. Either onCreate form records the host, its context and the
 * container, then calls the abstract onCreate(ViewGroup), where the subclass calls setContentView
 * and findViewById. Lifecycle callbacks default to no-ops, so subclasses override only what they
 * need. runOnUiThread and uiHandler let background work update the views.
 */
package com.ralmetro.ble.libuihelper.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Base of the settings panels: remembers the host, inflates the content view (not attached; the
 * owner adds it) and offers the host's context helpers.
 */
public abstract class AbsConfigItem implements IConfigItem {
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
     */
    protected Handler uiHandler = new Handler(Looper.getMainLooper());
    private Activity hostActivity;
    private Fragment hostFragment;
    private Context context;
    private ViewGroup container;
    private View contentView;

    @Override
    public void onCreate(Activity host, ViewGroup c) {
        hostActivity = host;
        // Cleared so that a panel created again under an activity does not keep an old fragment
        // host.
        hostFragment = null;
        context = host;
        container = c;
        onCreate(c);
    }

    @Override
    public void onCreate(Fragment host, ViewGroup c) {
        hostFragment = host;
        // getActivity can be null for a detached fragment, while requireContext throws in that
        // case.
        hostActivity = host.getActivity();
        context = host.requireContext();
        container = c;
        onCreate(c);
    }

    /**
     * Builds the panel's views.
     */
    protected abstract void onCreate(ViewGroup container);

    protected void setContentView(int layoutResId) {
        // With attachToRoot false, the view gets layout params from the container but is not added
        // to it.
        contentView = LayoutInflater.from(context).inflate(layoutResId, container, false);
    }

    @Override
    public View getContentView() {
        return contentView;
    }

    public <T extends View> T findViewById(int id) {
        // Valid only after setContentView; before that, contentView is null.
        return contentView.findViewById(id);
    }

    public Context getContext() {
        return context;
    }

    public Activity getHostActivity() {
        // Reads the fragment's activity on every call rather than the one stored in onCreate.
        return hostFragment != null ? hostFragment.getActivity() : hostActivity;
    }

    /**
     * null when hosted by an activity.
     */
    public Fragment getHostFragment() {
        return hostFragment;
    }

    public String getString(int resId) {
        return context.getString(resId);
    }

    public void runOnUiThread(Runnable r) {
        // On the main thread it runs inline, in order with the caller's code; from any other
        // thread it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else uiHandler.post(r);
    }

    @Override
    public String getName() {
        // The default name is the simple class name.
        return getClass().getSimpleName();
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onDestroy() {
    }
}
