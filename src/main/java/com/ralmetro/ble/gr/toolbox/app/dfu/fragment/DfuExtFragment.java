/*
 * Fragment for advanced DFU operations that stacks a fixed set of DFU config items in one vertical
 * container. Items are registered in onCreateContentView, then created and attached in
 * onViewCreated, and lifecycle and activity results are forwarded to them. When a device is bound,
 * onBindTo prepares notifications and a larger MTU and hands the DFU profile's transceiver to
 * every registered item.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralmetro.ble.gr.libdfu.define.DfuUuid;
import com.ralmetro.ble.gr.toolbox.app.dfu.R;
import com.ralmetro.ble.gr.toolbox.app.dfu.ext.ConfigItemWrapper;
import com.ralmetro.ble.gr.toolbox.app.dfu.ext.config.AbsDfuConfigItem;
import com.ralmetro.ble.gr.toolbox.app.dfu.ext.config.ConfigBootInfo;
import com.ralmetro.ble.gr.toolbox.app.dfu.ext.config.ConfigEfuse;
import com.ralmetro.ble.gr.toolbox.app.dfu.ext.config.ConfigExtFlash;
import com.ralmetro.ble.gr.toolbox.app.dfu.ext.config.ConfigFlash;
import com.ralmetro.ble.gr.toolbox.app.dfu.ext.config.ConfigGetInfo;
import com.ralmetro.ble.gr.toolbox.app.dfu.ext.config.ConfigNvds;
import com.ralmetro.ble.gr.toolbox.app.dfu.ext.config.ConfigProgram;
import com.ralmetro.ble.gr.toolbox.app.dfu.ext.config.ConfigRam;
import com.ralmetro.ble.gr.toolbox.app.dfu.ext.config.ConfigReg;
import com.ralmetro.ble.gr.toolbox.app.dfu.ext.config.ConfigReset;
import com.ralmetro.ble.gr.toolbox.app.dfu.ext.config.ConfigSystemConfig;
import com.ralmetro.ble.gr.toolbox.app.libfastdfu.DfuProfile;
import com.ralmetro.ble.gr.toolbox.common.base.AbstractBleFragment;
import com.ralmetro.ble.libble.center.BleItem;
import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libcomx.event.EventDisposer;
import com.ralmetro.ble.libcomx.task.TaskQueue;
import com.ralmetro.ble.libuihelper.config.ConfigItemMgr;

public class DfuExtFragment extends AbstractBleFragment {
    protected DfuProfile dfuProfile = null;
    protected LinearLayout containerLL;
    private final ConfigItemMgr configItemMgr = new ConfigItemMgr();

    public DfuExtFragment() {
        super();
        fragmentConfig.toolBarTitle = R.string.dfu_menu_advanced;
        // Restricts device selection to peripherals with the DFU service.
        fragmentConfig.filterUUID = DfuUuid.DFU_SERVICE_UUID;
    }

    @Override
    protected void onBindTo(@NonNull BleItem targetDevice, @NonNull TaskQueue setupSteps, @NonNull EventDisposer nDeviceDisposer) {
        dfuProfile = targetDevice.requireProfile(DfuProfile.class);
        GBRemoteDevice gatt = targetDevice.getGatt();
        //Open MTU request
        setupSteps.addTask(gatt.setMtu(247));
        if (dfuProfile != null) {
            // For a device that is already connected, Rx notifications are enabled now, and the
            // MTU is raised directly when it is still the default, since these writes start right
            // away rather than in the queued steps.
            if (gatt.isConnected()) {
                if (!dfuProfile.getRx().isNotifyEnabled()) {
                    dfuProfile.getRx().setEnableNotify(true).startProcedure();
                }
                if (gatt.getMtu() == GBRemoteDevice.DEFAULT_MTU) {
                    gatt.setMtu(247).startProcedure();
                }
            }

            // Every item was added through addConfig, so each one is a ConfigItemWrapper around an
            // AbsDfuConfigItem and the casts hold. Items registered after this loop receive no
            // transceiver from it.
            for (int i = 0; i < configItemMgr.getCount(); i++) {
                ((AbsDfuConfigItem) ((ConfigItemWrapper) configItemMgr.getItem(i)).getConfigItem()).setTransceiver(dfuProfile.getTransceiver());
            }
        }
        setTabDesc(targetDevice.getGatt().getAddress());
    }

    private void addConfig(AbsDfuConfigItem config) {
        ConfigItemWrapper wrapper = new ConfigItemWrapper(config);
        configItemMgr.add(wrapper);
    }

    @Override
    protected void onCreateContentView(@NonNull LayoutInflater inflater, @NonNull View rootView, @NonNull FrameLayout addViewContainer, @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        containerLL = new LinearLayout(context);
        containerLL.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        containerLL.setOrientation(LinearLayout.VERTICAL);
        addViewContainer.addView(containerLL);

        // One ConfigSystemConfig instance is both listed and passed to ConfigReset and
        // ConfigProgram, so they get the same object that holds the image list.
        ConfigSystemConfig sysConfig = new ConfigSystemConfig();
        addConfig(new ConfigGetInfo());
        addConfig(new ConfigBootInfo());
        addConfig(sysConfig);
        addConfig(new ConfigReset(sysConfig));
        addConfig(new ConfigReg());
        addConfig(new ConfigRam());
        addConfig(new ConfigExtFlash());
        addConfig(new ConfigFlash());
        addConfig(new ConfigProgram(sysConfig));
        addConfig(new ConfigNvds());
        addConfig(new ConfigEfuse());

        // A title set earlier is kept, and the default is applied only when none exists.
        if (getTabTitle() == null) {
            setTabTitle(getString(R.string.dfu_title));
        }
    }

    @Override
    protected void onViewCreated(@Nullable Bundle savedInstanceState) {
        // Must run after onCreateContentView has registered the items and created containerLL.
        configItemMgr.onCreate(this, containerLL);
        configItemMgr.attachTo(containerLL);
    }

    @Override
    public void onResume() {
        super.onResume();
        configItemMgr.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        configItemMgr.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        configItemMgr.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        // Items are destroyed before the superclass tears the view down, while their views still
        // exist.
        configItemMgr.onDestroy();
        super.onDestroyView();
    }
}
