/*
 * Builds and drives a firmware-update screen for a device exposing the DFU service. It stacks
 * configuration panels in a vertical container, and addItem links each panel to this fragment as
 * transceiver provider, to a shared progress indicator and to the target device. On binding, it
 * queues an MTU request and then a check of whether the control characteristic supports
 * indication; if it does, the new OTA protocol is flagged and a DFU-enter task is queued.
 * onDeviceReady reads that flag to choose which upgrade panel is visible and to set the fast-mode
 * and copy-address defaults in both the menu and the panels. Menu items create the read/write
 * panels on demand and add or remove them from the container.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.fragment;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmetro.ble.gr.libdfu.define.DfuUuid;
import com.ralmetro.ble.gr.toolbox.app.dfu.R;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.AbsCfg;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.CfgImgInfo;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.CfgRwBootInfo;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.CfgRwEfuse;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.CfgRwFlash;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.CfgRwNvds;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.CfgRwRam;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.CfgRwReg;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.CfgUpdateRes;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.CfgUpgrade;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.CfgUpgradeNew;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.util.ITxRxProvidor;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.util.ProgressIndicator;
import com.ralmetro.ble.gr.toolbox.app.libfastdfu.DfuProfile;
import com.ralmetro.ble.gr.toolbox.app.libfastdfu.task.SetDfuEnterTask;
import com.ralmetro.ble.gr.toolbox.common.base.AbstractBleFragment;
import com.ralmetro.ble.gr.toolbox.common.base.FragmentWrapperActivity;
import com.ralmetro.ble.gr.toolbox.common.ui.RoundProgressBar;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.libble.center.BleItem;
import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libcomx.event.EventDisposer;
import com.ralmetro.ble.libcomx.task.TaskQueue;
import com.ralmetro.ble.libcomx.transceiver.ITransceiver;
import com.ralmetro.ble.libcomx.util.SimpleTask;
import com.ralmetro.ble.libuihelper.config.ConfigItemMgr;
import com.ralmetro.ble.libuihelper.input.CountedClickListener;

import java.util.UUID;

/**
 * DFU screen fragment that also serves as the transceiver source handed to every panel through
 * addItem.
 */
public class DfuFragment extends AbstractBleFragment implements ITxRxProvidor {
    private CfgImgInfo cfgImgInfo;
    private CfgUpgrade cfgUpgrade;
    private CfgUpgradeNew cfgUpgradeNew;
    private CfgUpdateRes cfgUpdateRes;
    private CfgRwRam cfgRwRam;
    private CfgRwFlash cfgRwFlash;
    private CfgRwReg cfgRwReg;
    private CfgRwEfuse cfgRwEfuse;
    private CfgRwNvds cfgRwNvds;
    private CfgRwBootInfo cfgRwBootInfo;

    /**
     * Set only while the bind tasks run, from the control characteristic's properties; it stays
     * false until then, which keeps both protocol menu items disabled.
     */
    private boolean isNewOTAVersion = false;
    /**
     * Starts true to match the legacy-protocol default that onDeviceReady applies.
     */
    private boolean isManuCopyAddress = true;
    /**
     * When false, disconnect notices and errors from the base class are swallowed.
     */
    private boolean isShowDisconnected = true;
    private boolean isFastMode = false;


    protected LinearLayout containerLL;
    private View indicatorLL;
    private RoundProgressBar progressBar;
    private TextView progressTv;
    private Button connectButton;
    protected ConfigItemMgr configItemMgr = new ConfigItemMgr();
    protected CountedClickListener hackClickListener = new CountedClickListener();

    /**
     * Cached by onPrepareOptionsMenu and null before it runs; onDeviceReady dereferences them, so
     * the menu must already be prepared.
     */
    private MenuItem fastModeItem = null;
    private MenuItem manuCopyAddrItem = null;

    /**
     * Assigned in onBindTo; until then get returns null and the control-point menu entry shows a
     * toast.
     */
    protected DfuProfile dfuProfile = null;

    @Override
    protected void onCreateContentView(LayoutInflater inflater, View root, FrameLayout fragmentContainer, Bundle savedInstanceState) {
        Context ctx = inflater.getContext();
        containerLL = new LinearLayout(ctx);
        containerLL.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        containerLL.setOrientation(LinearLayout.VERTICAL);
        containerLL.setFocusable(true);
        containerLL.setFocusableInTouchMode(true);
        // Keeps the display awake while this container is shown, so a long transfer is not
        // interrupted by the screen turning off.
        containerLL.setKeepScreenOn(true);


        // Inflated without attaching and kept hidden until mIndicator shows it.
        indicatorLL = inflater.inflate(R.layout.dfu_item_indicator, fragmentContainer, false);
        progressBar = indicatorLL.findViewById(R.id.dfu_progress_bar);
        progressTv = indicatorLL.findViewById(R.id.dfu_progress_tv);
        indicatorLL.setVisibility(View.GONE);

        connectButton = findViewById(R.id.profile_connect_button);

        // add
        fragmentContainer.addView(containerLL);

        // indicator
        if (root instanceof ViewGroup) {
            ((ViewGroup) root).addView(indicatorLL);
        } else {
            // The indicator goes into the root view when the root can hold children; otherwise it
            // is stacked into the fragment container.
            fragmentContainer.addView(indicatorLL);
        }


        // Only these four panels exist from the start; the read/write panels are added later from
        // the menu, and the order of addItem calls sets their order in the manager.
        addItem(cfgImgInfo = new CfgImgInfo());
        addItem(cfgUpgrade = new CfgUpgrade());
        addItem(cfgUpgradeNew = new CfgUpgradeNew());
        addItem(cfgUpdateRes = new CfgUpdateRes());

        // The manager is created against the container before its panels are attached to it.
        configItemMgr.onCreate(this, containerLL);
        configItemMgr.attachTo(containerLL);

        if (getTabTitle() == null) {
            setTabTitle(getString(R.string.dfu_title));
        }

        // Clicking the about item several times reveals the advanced menu entry.
        hackClickListener.setTrigger(6000, 3).setListener(v -> {
            // The reveal does nothing if the menu has not been created yet.
            if (mMenu != null) {
                MenuItem item = mMenu.findItem(R.id.dfu_menu_advanced);
                if (item != null) {
                    item.setVisible(true);
                }
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        fastModeItem = menu.findItem(R.id.dfu_menu_fastmode);
        // Re-applies the current state each time the menu is prepared; both items can be toggled
        // only under the new OTA protocol.
        fastModeItem.setChecked(isFastMode);
        fastModeItem.setEnabled(isNewOTAVersion);

        manuCopyAddrItem = menu.findItem(R.id.dfu_menu_copyaddr);
        manuCopyAddrItem.setChecked(isManuCopyAddress);
        manuCopyAddrItem.setEnabled(isNewOTAVersion);
    }

    /**
     * Lets a caller silence the disconnect and error notices handled by the two overrides below.
     */
    public void setShowDisconnected(boolean isShowDisconnected) {
        this.isShowDisconnected = isShowDisconnected;
    }

    @Override
    protected void showDeviceDisconnected() {
        if (isShowDisconnected) {
            super.showDeviceDisconnected();
        }
    }

    @Override
    public void onError(String msg, int errCode) {
        if (isShowDisconnected) {
            super.onError(msg, errCode);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        configItemMgr.onResume();
        // Restores which upgrade panel is visible on every resume so it matches the detected
        // protocol: the new panel for the new protocol, the legacy panel otherwise.
        if (isNewOTAVersion) {
            cfgUpgradeNew.getContentView().setVisibility(View.VISIBLE);
            cfgUpgrade.getContentView().setVisibility(View.GONE);
        } else {
            cfgUpgradeNew.getContentView().setVisibility(View.GONE);
            cfgUpgrade.getContentView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        configItemMgr.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        configItemMgr.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        // Panels are torn down before the base class destroys the view.
        configItemMgr.onDestroy();
        super.onDestroyView();
    }

    @Override
    protected void onBindTo(BleItem targetDevice, TaskQueue performTasks, EventDisposer remover) {
        // The profile must be bound before any task below runs, because both the detection task
        // and get use it.
        dfuProfile = targetDevice.requireProfile(DfuProfile.class);

        GBRemoteDevice remote = targetDevice.getGatt();
        TaskQueue deviceTask = new TaskQueue();
        deviceTask.setName("MtuWrapperTask");
        // The MTU request of 247 runs in its own named queue, added first so it completes before
        // the detection step.
        deviceTask.addTask(remote.setMtu(247));
        performTasks.addTask(deviceTask);

        setTabDesc(targetDevice.getGatt().getAddress());
        // Cleared so that a result from a previously bound device cannot leak into this binding.
        isNewOTAVersion = false;

        // Queued empty; the detection task below appends to it while it runs, so its contents are
        // fixed only at that point.
        TaskQueue childTask = new TaskQueue();
        // Publishes the profile's transceiver as the queue's ITransceiver output for the tasks
        // that follow.
        performTasks.setOutputParameter(ITransceiver.class, dfuProfile.getTransceiver());
        performTasks.addTask(new SimpleTask(new SimpleTask.Work() {
            @Override
            public void onWork(SimpleTask simpleTask, Object taskTag) throws Throwable {
                // A control point with indication marks the new OTA protocol.
                if ((dfuProfile.getCtrl().getProperty() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                    isNewOTAVersion = true;
                    SetDfuEnterTask enterDfuModeTask = new SetDfuEnterTask(dfuProfile);
                    childTask.addTask(enterDfuModeTask);
                } else {
                    isNewOTAVersion = false;
                }
            }
        }));
        // Added after the detection task, so the DFU-enter task, if any, runs only after the check
        // has decided to add it.
        performTasks.addTask2(childTask);

    }

    @Override
    public void onDeviceReady() {
        Log.d("DfuFragment", "isNewOTAVersion: " + isNewOTAVersion);
        // Menu defaults for the new protocol: fast mode on and manual copy address off, with the
        // copy address reset to 0.
        if (isNewOTAVersion) { // new OTA protocol: fast mode and copy address options available
            fastModeItem.setEnabled(true);
            fastModeItem.setChecked(true);

            manuCopyAddrItem.setEnabled(true);
            manuCopyAddrItem.setChecked(false);

            cfgUpgradeNew.getContentView().setVisibility(View.VISIBLE);
            cfgUpgrade.getContentView().setVisibility(View.GONE);

            isFastMode = true;
            cfgUpgradeNew.setFastMode(true);
            cfgUpdateRes.setFastMode(true);

            isManuCopyAddress = false;
            cfgUpgradeNew.setCopyAddrMode(false);
            cfgUpgradeNew.setCopyAddress(0);
        } else {    // legacy OTA protocol
            fastModeItem.setEnabled(false);
            fastModeItem.setChecked(false);

            manuCopyAddrItem.setEnabled(false);
            manuCopyAddrItem.setChecked(true);

            cfgUpgradeNew.getContentView().setVisibility(View.GONE);
            cfgUpgrade.getContentView().setVisibility(View.VISIBLE);

            isFastMode = false;
            cfgUpgradeNew.setFastMode(false);
            cfgUpdateRes.setFastMode(false);

            isManuCopyAddress = true;
            cfgUpgradeNew.setCopyAddrMode(false);
        }

        // The protocol flag is passed on, and cached chip type data is cleared so that values from
        // the previous device are not reused.
        cfgUpdateRes.setOTAVersion(isNewOTAVersion);
        cfgUpdateRes.clearChipType();
        cfgImgInfo.setOTAVersion(isNewOTAVersion);

        // Only these three panels get the device here; read/write panels receive whatever
        // targetDevice held when addItem created them.
        cfgUpgradeNew.setBleItem(targetDevice);
        cfgUpgradeNew.setSingleMode();
        cfgUpgrade.setBleItem(targetDevice);
        cfgUpdateRes.setBleItem(targetDevice);

        // The base ready handling runs last, after every panel has been set up for the detected
        // protocol.
        super.onDeviceReady();
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        // Null checks cover a connection that arrives before the panels exist; stale image lists
        // and flash IDs from an earlier connection are dropped.
        if (cfgImgInfo != null) {
            cfgImgInfo.clearImgList();
        }
        if (cfgUpdateRes != null) {
            cfgUpdateRes.clearFlashId();
        }
    }

    /**
     * Empty hook left for subclasses to override.
     */
    protected void setDefaultUI() {
    }

    protected int getToolBarTitle() {
        return R.string.dfu_title;
    }

    @Override
    protected int onGetAboutInfo() {
        return R.string.about_dfu;
    }

    @Override
    protected boolean batteryServiceSupport() {
        return false;
    }

    @Override
    protected UUID getFilterUUID() {
        return DfuUuid.DFU_SERVICE_UUID;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.dfu_settings;
    }

    @Override
    protected boolean onOptionsItemSelected(Menu menu, MenuItem item, int itemId) {
        if (itemId == R.id.about_dj) {
            // Each click is counted toward revealing the advanced item; returning false leaves the
            // event unconsumed.
            hackClickListener.onClick(item.getActionView());
            return false;
        } else if (itemId == R.id.dfu_menu_advanced) {
            // The advanced screen receives the target address as the standard device extra, or no
            // arguments when none is set.
            Bundle args = null;
            if (targetAddress != null) {
                args = new Bundle();
                args.putString(BluetoothDevice.EXTRA_DEVICE, targetAddress);
            }
            FragmentWrapperActivity.start(getActivity(), DfuExtFragment.class, true, false, args);
            return true;
        } else if (itemId == R.id.dfu_menu_power) {
            FragmentWrapperActivity.start(getActivity(), PowerDfuFragment.class, true, false, null);
            return true;
        } else if (itemId == R.id.dfu_menu_rw_ram) {
            // Each read/write panel is created once on first selection; later selections only show
            // or hide the same instance, so its state survives being hidden.
            if (cfgRwRam == null) {
                addItem(cfgRwRam = new CfgRwRam());
            }
            toggleShow(cfgRwRam.getContentView(), itemId);
            return true;
        } else if (itemId == R.id.dfu_menu_rw_flash) {
            if (cfgRwFlash == null) {
                addItem(cfgRwFlash = new CfgRwFlash());
            }
            toggleShow(cfgRwFlash.getContentView(), itemId);
            return true;
        } else if (itemId == R.id.dfu_menu_rw_reg) {
            if (cfgRwReg == null) {
                addItem(cfgRwReg = new CfgRwReg());
            }
            toggleShow(cfgRwReg.getContentView(), itemId);
            return true;
        } else if (itemId == R.id.dfu_menu_rw_efuse) {
            if (cfgRwEfuse == null) {
                addItem(cfgRwEfuse = new CfgRwEfuse());
            }
            toggleShow(cfgRwEfuse.getContentView(), itemId);
            return true;
        } else if (itemId == R.id.dfu_menu_rw_nvds) {
            if (cfgRwNvds == null) {
                addItem(cfgRwNvds = new CfgRwNvds());
            }
            toggleShow(cfgRwNvds.getContentView(), itemId);
            return true;
        } else if (itemId == R.id.dfu_menu_rw_boot_info) {
            if (cfgRwBootInfo == null) {
                addItem(cfgRwBootInfo = new CfgRwBootInfo());
            }
            toggleShow(cfgRwBootInfo.getContentView(), itemId);
            return true;
        } else if (itemId == R.id.dfu_menu_write_ctrl_point) {
            BleItem bleItem = getTargetDevice();
            // The control-point dialog needs a live connection and a bound profile; otherwise a
            // toast is shown, provided the fragment still has a context.
            if (bleItem != null && bleItem.getGatt().isConnected() && dfuProfile != null) {
                new DfuCtrlPointDlg(getLayoutInflater(), dfuProfile.getCtrl()).show();
            } else {
                Context context = getContext();
                if (context != null) {
                    ToastUtil.info(context, R.string.common_please_connect_device).show();
                }
            }
            return true;
        } else if (itemId == R.id.dfu_menu_fastmode) {
            // Flips fast mode and pushes the same value to both panels that use it so they stay in
            // step.
            isFastMode = !isFastMode;
            item.setChecked(isFastMode);
            cfgUpgradeNew.setFastMode(isFastMode);
            cfgUpdateRes.setFastMode(isFastMode);
            return true;
        } else if (itemId == R.id.dfu_menu_copyaddr) {
            // Flips manual copy address and pushes it to the new upgrade panel, the only panel
            // that takes it.
            isManuCopyAddress = !isManuCopyAddress;
            item.setChecked(isManuCopyAddress);
            cfgUpgradeNew.setCopyAddrMode(isManuCopyAddress);
            return true;
        }
        return false;
    }

    private void toggleShow(View view, int itemId) {
        boolean checked;
        // A panel with no parent is not in the container, so it is added and its menu item
        // checked; otherwise it is removed and unchecked.
        if (view.getParent() == null) {
            checked = true;
            containerLL.addView(view);
        } else {
            checked = false;
            containerLL.removeView(view);
        }
        // The check mark is updated only while a menu exists.
        if (mMenu != null) {
            MenuItem item = mMenu.findItem(itemId);
            item.setChecked(checked);
        }
    }

    /**
     * One indicator is shared by every panel through addItem, so any running operation drives the
     * same overlay and hides the connect button while it is shown.
     */
    public final ProgressIndicator mIndicator = new ProgressIndicator() {
        @Override
        protected void showIndicator() {
            indicatorLL.setVisibility(View.VISIBLE);
            connectButton.setVisibility(View.INVISIBLE);
            // Starts full with the wait text until the first progress value replaces it.
            progressBar.setProgress(100);
            progressTv.setText(R.string.dfu_wait);
        }

        @Override
        protected void showProgress(int progress) {
            // Formats the percentage through the dfu_percent string, so showProgress(40) shows the
            // 40 text with the bar at 40.
            showProgress(progress, getString(R.string.dfu_percent, progress));
        }

        @Override
        protected void showProgress(int progress, CharSequence text) {
            progressBar.setProgress(progress);
            progressTv.setText(text);
        }

        @Override
        protected void hideIndicator() {
            // Hiding uses INVISIBLE rather than GONE, so after the first use the indicator keeps
            // its space in the layout.
            indicatorLL.setVisibility(View.INVISIBLE);
            connectButton.setVisibility(View.VISIBLE);
        }
    };

    private void addItem(AbsCfg item) {
        // Wires the panel to this fragment, the shared logger, the indicator and the current
        // device before the manager takes it; the device may still be null here.
        item.setTxRxProvidor(this);
        item.setLogger(com.ralmetro.ble.libuihelper.logger.Log.getLogger());
        item.setIndicator(mIndicator);
        item.setBleItem(targetDevice);
        configItemMgr.add(item);
    }

    @Override
    public ITransceiver get() {
        // Yields the profile's transceiver only when both a device and a profile are bound, and
        // null otherwise, so panels must handle a missing transceiver.
        if (targetDevice != null && dfuProfile != null) {
            return dfuProfile.getTransceiver();
        }
        return null;
    }
}
