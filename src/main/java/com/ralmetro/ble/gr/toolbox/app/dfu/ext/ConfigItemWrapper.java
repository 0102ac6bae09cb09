/*
 * Decorates another IConfigItem with a name label. On creation it inflates a wrapper layout, lets
 * the wrapped item build its view inside the wrapper's inner container, adds that view and shows
 * the item's name. Every lifecycle call and the name lookup go straight to the wrapped item, while
 * getContentView returns the wrapper view instead.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.ext;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralmetro.ble.gr.toolbox.app.dfu.R;
import com.ralmetro.ble.libuihelper.config.IConfigItem;

/**
 * A wrapper to wrap a IConfigItem with a name TV.
 */
public class ConfigItemWrapper implements IConfigItem {
    private IConfigItem configItem;
    private View view;
    private TextView nameTv;
    private LinearLayout containerLL;

    public ConfigItemWrapper(IConfigItem wrapped) {
        configItem = wrapped;
    }

    public IConfigItem getConfigItem() {
        return configItem;
    }

    @Override
    public void onCreate(Activity host, ViewGroup container) {
        // The wrapper must exist first, because the wrapped item is created against containerLL
        // and its content view is then added there.
        createWrapperView(host, container);
        configItem.onCreate(host, containerLL);
        containerLL.addView(configItem.getContentView());
        nameTv.setText(configItem.getName());
    }

    @Override
    public void onCreate(Fragment host, ViewGroup container) {
        createWrapperView(host.requireContext(), container);
        configItem.onCreate(host, containerLL);
        containerLL.addView(configItem.getContentView());
        nameTv.setText(configItem.getName());
    }

    @Override
    public View getContentView() {
        return view;
    }

    @Override
    public String getName() {
        return configItem.getName();
    }

    @Override
    public void onResume() {
        configItem.onResume();
    }

    @Override
    public void onPause() {
        configItem.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        configItem.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        configItem.onDestroy();
    }

    private void createWrapperView(Context host, ViewGroup container) {
        // Inflating with a root attaches the layout to container and returns the container, so the
        // new wrapper root is located by its tag. Clearing the tag afterwards stops the next
        // wrapper inflated into the same container from finding this one.
        LayoutInflater.from(host).inflate(R.layout.dfu_cfg_item_wrapper, container);
        view = container.findViewWithTag("tmpTag");
        view.setTag(null);

        nameTv = view.findViewById(R.id.dfu_cfg_item_wrapper_name_tv);
        containerLL = view.findViewById(R.id.dfu_cfg_item_wrapper_container_ll);
    }
}
