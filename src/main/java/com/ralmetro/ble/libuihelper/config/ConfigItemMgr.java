/*
 * Holds config panels in insertion order for one fragment and passes host events on to them.
 * onCreate records the fragment and container and creates every item added so far; add creates
 * later items at once with the same host. attachTo adds the created views to a container. The
 * annotated methods relay resume, pause and destroy once the manager is added as an observer of a
 * lifecycle, while the host must call onActivityResult itself.
 */
package com.ralmetro.ble.libuihelper.config;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered list of config items sharing one host. As a lifecycle observer it forwards resume,
 * pause and destroy to the items.
 */
public class ConfigItemMgr implements LifecycleObserver {
    private final List<IConfigItem> items = new ArrayList<>();
    /**
     * null until onCreate; add checks it to decide whether to create the item now or leave it to
     * onCreate.
     */
    private Fragment host;
    private ViewGroup container;

    /**
     * After onCreate, the item is created at once but not attached; its owner adds its view.
     */
    public void add(IConfigItem item) {
        items.add(item);
        // Items added before the host is known are created in onCreate instead, so each item is
        // created either way.
        if (host != null) item.onCreate(host, container);
    }

    public int getCount() {
        return items.size();
    }

    public IConfigItem getItem(int index) {
        return items.get(index);
    }

    public void onCreate(Fragment host, ViewGroup container) {
        this.host = host;
        this.container = container;
        for (IConfigItem item : items) item.onCreate(host, container);
    }

    /**
     * Views that already have a parent (items that added themselves) are skipped.
     */
    public void attachTo(ViewGroup container) {
        for (IConfigItem item : items) {
            View v = item.getContentView();
            // Views still null, from items that never called setContentView, are skipped too;
            // views are added in add order.
            if (v != null && v.getParent() == null) container.addView(v);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        for (IConfigItem item : items) item.onResume();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        for (IConfigItem item : items) item.onPause();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every item receives every result and must check requestCode itself.
        for (IConfigItem item : items) item.onActivityResult(requestCode, resultCode, data);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        for (IConfigItem item : items) item.onDestroy();
    }
}
