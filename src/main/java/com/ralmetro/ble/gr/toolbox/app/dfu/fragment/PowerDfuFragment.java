/*
 * Builds a device-firmware-update screen from two panels of configuration items, together with a
 * device picker and a connect button. The base panel holds AbsCfg items that receive this fragment
 * as their transceiver provider, the shared logger and one shared progress indicator. The advanced
 * panel holds AbsDfuConfigItem objects wrapped in ConfigItemWrapper. A device chosen in
 * ScannerFragment is registered with BleCenter and becomes the target. From then on,
 * onDeviceChanged pushes it to the base items and subscribes to its state changes, which drive the
 * button text. Connecting obtains the DfuProfile, gives its transceiver to every advanced item,
 * then queues connect, MTU and discovery tasks in a progress dialog. The fragment lifecycle
 * callbacks are forwarded to both item managers.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmetro.ble.gr.toolbox.app.dfu.R;
import com.ralmetro.ble.gr.toolbox.app.dfu.ext.ConfigItemWrapper;
import com.ralmetro.ble.gr.toolbox.app.dfu.ext.config.AbsDfuConfigItem;
import com.ralmetro.ble.gr.toolbox.app.dfu.ext.config.ConfigBootInfo;
import com.ralmetro.ble.gr.toolbox.app.dfu.ext.config.ConfigCtrlPoint;
import com.ralmetro.ble.gr.toolbox.app.dfu.ext.config.ConfigEfuse;
import com.ralmetro.ble.gr.toolbox.app.dfu.ext.config.ConfigFlash;
import com.ralmetro.ble.gr.toolbox.app.dfu.ext.config.ConfigGetInfo;
import com.ralmetro.ble.gr.toolbox.app.dfu.ext.config.ConfigNvds;
import com.ralmetro.ble.gr.toolbox.app.dfu.ext.config.ConfigRam;
import com.ralmetro.ble.gr.toolbox.app.dfu.ext.config.ConfigReg;
import com.ralmetro.ble.gr.toolbox.app.dfu.ext.config.ConfigReset;
import com.ralmetro.ble.gr.toolbox.app.dfu.ext.config.ConfigSystemConfig;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.AbsCfg;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.CfgImgInfo;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.CfgUpdateRes;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.CfgUpgrade;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.util.ITxRxProvidor;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.util.ProgressIndicator;
import com.ralmetro.ble.gr.toolbox.app.libfastdfu.DfuProfile;
import com.ralmetro.ble.gr.toolbox.common.scanner.ExtendedBluetoothDevice;
import com.ralmetro.ble.gr.toolbox.common.scanner.ScannerFragment;
import com.ralmetro.ble.gr.toolbox.common.ui.RoundProgressBar;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.libble.center.BleCenter;
import com.ralmetro.ble.libble.center.BleItem;
import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.TaskPipe;
import com.ralmetro.ble.libcomx.transceiver.ITransceiver;
import com.ralmetro.ble.libuihelper.ble.blecenter.BaseBleDeviceFragment;
import com.ralmetro.ble.libuihelper.config.ConfigItemMgr;
import com.ralmetro.ble.libuihelper.dialog.TaskPipeDialog;
import com.ralmetro.ble.libuihelper.logger.Log;
import com.ralmetro.ble.libuihelper.sublayout.GenericSelectHolder;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

public class PowerDfuFragment extends BaseBleDeviceFragment implements ITxRxProvidor, View.OnClickListener,
        ScannerFragment.OnDeviceSelectedListener, IEventListener {
    /**
     * Only AbsCfg items belong here, because onDeviceChanged casts every entry to AbsCfg; add them
     * through addConfigBase so they also get their provider, logger and indicator.
     */
    private ConfigItemMgr configItemBase = new ConfigItemMgr();
    /**
     * Every entry must be a ConfigItemWrapper around an AbsDfuConfigItem, since onClick unwraps
     * each one with casts; addConfigAdv is the only path that keeps this true.
     */
    private ConfigItemMgr configItemAdv = new ConfigItemMgr();
    private GenericSelectHolder deviceHolder;

    private Button connectBtn;
    private LinearLayout containerBaseLL;
    private LinearLayout containerAdvLL;
    private LinearLayout indicatorLL;
    private RoundProgressBar progressBar;
    private TextView progressTv;

    /**
     * Kept as a field so each connect can hand it the control-point write built from the freshly
     * obtained DfuProfile.
     */
    private ConfigCtrlPoint writeCtrlPoint;

    /**
     * Shared by all base items. It touches views that exist only after onCreateView. While it is
     * shown the connect button is invisible, so no connect or disconnect click reaches onClick
     * during an operation.
     */
    private ProgressIndicator mIndicator = new ProgressIndicator() {
        @Override
        protected void showIndicator() {
            indicatorLL.setVisibility(View.VISIBLE);
            connectBtn.setVisibility(View.INVISIBLE);
            // The bar starts full, with the wait text, until the first progress value arrives.
            progressBar.setProgress(100);
            progressTv.setText(R.string.dfu_wait);
        }

        @Override
        protected void showProgress(int percent) {
            // prvPercent comes from ProgressIndicator; when the percent has not changed, the
            // formatted text is not rebuilt.
            if (percent != prvPercent) {
                showProgress(percent, getString(R.string.dfu_percent, percent));
            }
        }

        @Override
        protected void showProgress(int percent, CharSequence msg) {
            progressBar.setProgress(percent);
            progressTv.setText(msg);
        }

        @Override
        protected void hideIndicator() {
            indicatorLL.setVisibility(View.INVISIBLE);
            connectBtn.setVisibility(View.VISIBLE);
        }
    };
    private TaskPipeDialog taskPipeDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dfu_fragment_power_dfu, container, false);

        containerBaseLL = view.findViewById(R.id.dfu_fragment_power_dfu_base);
        containerAdvLL = view.findViewById(R.id.dfu_fragment_power_dfu_advance);

        indicatorLL = view.findViewById(R.id.dfu_fragment_power_dfu_indicator);
        progressBar = view.findViewById(R.id.dfu_fragment_power_dfu_progress_bar);
        progressTv = view.findViewById(R.id.dfu_fragment_power_dfu_progress_tv);

        deviceHolder = new GenericSelectHolder().attachView(view.findViewById(R.id.dfu_fragment_power_dfu_device));
        deviceHolder.setCaption(R.string.scanner_select_device);
        connectBtn = deviceHolder.actionBtn;
        connectBtn.setText(R.string.common_connect);
        connectBtn.setOnClickListener(this);
        deviceHolder.selectBtn.setOnClickListener(this);

        // Each of these is wired up by addConfigBase before configItemBase.onCreate runs below.
        addConfigBase(new CfgImgInfo());
        addConfigBase(new CfgUpgrade());
        addConfigBase(new CfgUpdateRes());

        // Created first so that the same instance can be passed to ConfigReset.
        ConfigSystemConfig configSystemConfig = new ConfigSystemConfig();
        addConfigAdv(writeCtrlPoint = new ConfigCtrlPoint());
        addConfigAdv(new ConfigGetInfo());
        addConfigAdv(new ConfigBootInfo());
        addConfigAdv(configSystemConfig);
        addConfigAdv(new ConfigReset(configSystemConfig));
        addConfigAdv(new ConfigReg());
        addConfigAdv(new ConfigRam());
        addConfigAdv(new ConfigFlash());
        addConfigAdv(new ConfigNvds());
        addConfigAdv(new ConfigEfuse());


        // Every item must be added before onCreate, because items added later would not be created
        // or attached.
        configItemBase.onCreate(this, containerBaseLL);
        configItemBase.attachTo(containerBaseLL);
        configItemAdv.onCreate(this, containerAdvLL);
        configItemAdv.attachTo(containerAdvLL);

        // One TaskPipe serves every connect click, and its tasks queue on it.
        taskPipeDialog = new TaskPipeDialog(view.getContext()).setTaskPipe(new TaskPipe());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        configItemBase.onResume();
        configItemAdv.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        configItemBase.onPause();
        configItemAdv.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        configItemBase.onActivityResult(requestCode, resultCode, data);
        configItemAdv.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        // The items are destroyed before the base class tears down the view.
        configItemBase.onDestroy();
        configItemAdv.onDestroy();
        super.onDestroyView();
    }

    private void addConfigBase(AbsCfg item) {
        item.setTxRxProvidor(this);
        item.setLogger(Log.getLogger());
        item.setIndicator(mIndicator);
        configItemBase.add(item);
    }

    private void addConfigAdv(AbsDfuConfigItem config) {
        configItemAdv.add(new ConfigItemWrapper(config));
    }

    /**
     * Returns null when there is no target device or it has no DfuProfile module. Callers such as
     * CfgImgInfo check for null and for isReady before use.
     */
    @Override
    public ITransceiver get() {
        if (targetDevice != null) {
            DfuProfile profile = targetDevice.getModule(DfuProfile.class);
            if (profile != null) {
                return profile.getTransceiver();
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        if (v == connectBtn) {
            if (targetDevice != null) {
                GBRemoteDevice device = targetDevice.getGatt();

                // Only the disconnected state starts a connection; any other state, including
                // connecting, leads to a disconnect.
                if (device.isDisconnected()) {
                    DfuProfile profile = targetDevice.requireProfile(DfuProfile.class);
                    // The transceiver is reassigned on every connect, so the advanced items always
                    // use the profile from the latest attempt.
                    for (int i = 0; i < configItemAdv.getCount(); i++) {
                        AbsDfuConfigItem item = (AbsDfuConfigItem) ((ConfigItemWrapper) configItemAdv.getItem(i)).getConfigItem();
                        item.setTransceiver(profile.getTransceiver());
                    }
                    writeCtrlPoint.setGattCtrlPoint(profile.getCtrl().writeByCommand(null, false));

                    // The tasks run in the order they are added: connect with retry settings, then
                    // an MTU request of 247, then service discovery. The dialog shows each task's
                    // label.
                    taskPipeDialog.getTaskPipe().addTask(
                            device.connect(0).setRetry(3, 2000), "Connecting");
                    taskPipeDialog.getTaskPipe().addTask(
                            device.setMtu(247), "Exchange MTU");
                    taskPipeDialog.getTaskPipe().addTask(
                            device.discoverServices(), "Discover services");
                    taskPipeDialog.show();
                } else {
                    // The disconnect is started directly and does not go through the dialog's task
                    // pipe.
                    device.disconnect(true).startProcedure();
                }
            } else {
                ToastUtil.info(v.getContext(), R.string.common_please_connect_device).show();
            }
        } else if (v == deviceHolder.selectBtn) {
            // This fragment implements OnDeviceSelectedListener and receives the picked device in
            // onDeviceSelected.
            ScannerFragment.getInstance(null, false, null)
                    .show(getChildFragmentManager(), "DfuScanner");
        }
    }

    @Override
    public void onDeviceSelected(ExtendedBluetoothDevice device, String name, byte[] scanByte) {
        // BleCenter returns the BleItem for this Bluetooth device, and that item becomes the
        // target.
        setTargetDevice(BleCenter.get().addDevice(device.device));
    }

    @Override
    public void onDeviceChanged(BleItem device) {
        // This also runs for null, so the base items drop the previous device.
        for (int i = 0; i < configItemBase.getCount(); i++) {
            ((AbsCfg) configItemBase.getItem(i)).setBleItem(device);
        }
        if (device != null) {
            deviceHolder.setNameValue(device.getGatt().getName(), device.getGatt().getAddress());
            updateConnectionStateUI(device.getGatt().getState());
            // The state events are delivered on the UI executor, which lets onEvent update the
            // button directly; the disposer comes from the base fragment.
            device.getGatt().evtStateChanged()
                    .subEvent(this)
                    .setDisposer(deviceEventDisposer)
                    .setExecutor(UiExecutor.getDefault())
                    .register(this);
            // A logger the device already has is left in place.
            if (device.getLogger() == null) {
                device.setLogger(Log.getLogger());
            }
        } else {
            deviceHolder.nameTv.setText(R.string.libuihelper_na);
            deviceHolder.valueTv.setText(R.string.libuihelper_na);
        }
    }

    @Override
    public void onEvent(Object sender, int eventId, Object data) {
        // The current state is read from targetDevice rather than from the event data; events that
        // arrive after the target is cleared are ignored.
        if (eventId == GBRemoteDevice.EVT_STATE_CHANGED && targetDevice != null) {
            updateConnectionStateUI(targetDevice.getGatt().getState());
        }
    }

    /**
     * Updates the Connect/Disconnect button on the DFU panel.
     */
    private void updateConnectionStateUI(int state) {
        // This can run before onCreateView, when there is no button yet.
        if (connectBtn == null) return;

        switch (state) {
            case GBRemoteDevice.STATE_CONNECTED:
                connectBtn.setText(R.string.libuihelper_connected);
                break;

            case GBRemoteDevice.STATE_CONNECTING: {
                connectBtn.setText(R.string.libuihelper_connecting);
                break;
            }
            case GBRemoteDevice.STATE_DISCONNECTING: {
                connectBtn.setText(R.string.libuihelper_disconnecting);
                break;
            }
            // Disconnected and any unlisted state show the plain connect text.
            default:
                connectBtn.setText(R.string.libuihelper_connect);
                break;
        }
    }

    @Override
    public void onDialogCanceled() {
    }
}
