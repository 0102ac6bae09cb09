/*
 * Builds a tool page around one bound device. onCreateView lays out the shared header and hands a
 * container to the subclass. onDeviceChanged subscribes to the new device's state, error and
 * battery events and lets the subclass queue its setup tasks. connectDevice then chains connect,
 * service discovery and those queued tasks. mReady becomes true only when that chain finishes with
 * code 0, and it is cleared on every device change or disconnect. All event callbacks run on
 * uiExecutor and are registered with the inherited deviceEventDisposer.
 */
package com.ralmetro.ble.gr.toolbox.common.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralmetro.ble.gr.toolbox.common.AboutAlert;
import com.ralmetro.ble.gr.toolbox.common.R;
import com.ralmetro.ble.gr.toolbox.common.scanner.ExtendedBluetoothDevice;
import com.ralmetro.ble.gr.toolbox.common.scanner.ScannerFragment;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libble.center.BleCenter;
import com.ralmetro.ble.libble.center.BleItem;
import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libcomx.event.EventDisposer;
import com.ralmetro.ble.libcomx.task.TaskQueue;
import com.ralmetro.ble.libuihelper.ble.ConnectionStateHelper;
import com.ralmetro.ble.libuihelper.ble.blecenter.BaseBleDeviceFragment;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

import java.util.UUID;

/**
 * Base of the tool pages: a header with the device, its state, its battery level and the
 * connect button, above the tool's own content. Connecting runs connect, service discovery and
 * the tool's setup steps; then the device is ready.
 */
public abstract class AbstractBleFragment extends BaseBleDeviceFragment implements ScannerFragment.OnDeviceSelectedListener {
    /**
     * The 16-bit ids are expanded by BleUuid.from and are used only when batteryServiceSupport
     * returns true.
     */
    private static final UUID BATTERY_SERVICE = BleUuid.from(0x180F);
    private static final UUID BATTERY_LEVEL = BleUuid.from(0x2A19);

    /**
     * Per-tool settings, filled in the subclass constructors.
     */
    public static class FragmentConfig {
        /**
         * The service the scanner filters on; null, with no names given, lets every scanned device
         * into the list.
         */
        public UUID filterUUID;
        /**
         * This and menu are resource ids where 0 means none: no title is set and no tool menu is
         * inflated.
         */
        public int toolBarTitle;
        /**
         * When true, onDeviceChanged subscribes to battery reads and onDeviceReady issues one
         * read.
         */
        public boolean supportBatteryService = false;
        public int aboutInfo;
        public int menu;
    }

    protected final FragmentConfig fragmentConfig = new FragmentConfig();
    protected final UiExecutor uiExecutor = UiExecutor.getDefault();
    protected View mRoot;
    protected Menu mMenu;

    private View mPage;
    private TextView mDeviceNameTv;
    private TextView mBatteryTv;
    private final ConnectionStateHelper mStateHelper = new ConnectionStateHelper();
    /**
     * Rebuilt for each bound device by onDeviceChanged and filled by the subclass in onBindTo,
     * then run as the last task of every connect attempt.
     */
    private TaskQueue mSetupSteps;
    private GBGattCharacteristic mBatteryLevel;
    /**
     * Set only when a connect queue finishes with code 0; cleared on device change and on
     * disconnect.
     */
    private boolean mReady = false;
    /**
     * The previous state, so that a repeated event of the same state does not run the connect or
     * disconnect handling twice.
     */
    private int mLastState = GBRemoteDevice.STATE_DISCONNECTED;

    public AbstractBleFragment() {
    }

    /**
     * Called once per bound device and before any connect. The subclass subscribes with the given
     * disposer and adds its steps to setupSteps, which run after service discovery.
     */
    protected abstract void onBindTo(BleItem device, TaskQueue setupSteps, EventDisposer deviceDisposer);

    /**
     * The subclass either adds views to container, which then scrolls, or sets mRoot, for example
     * through setContentViewInScroll, to fill the content area.
     */
    protected abstract void onCreateContentView(LayoutInflater inflater, View root, FrameLayout container, Bundle savedInstanceState);

    /**
     * Called after onCreateContentView.
     */
    protected void onViewCreated(Bundle savedInstanceState) {
    }

    /**
     * Shows the content without data.
     */
    protected void setDefaultUI() {
    }

    protected int getToolBarTitle() {
        return fragmentConfig.toolBarTitle;
    }

    protected int getMenuResId() {
        return fragmentConfig.menu;
    }

    protected int onGetAboutInfo() {
        return fragmentConfig.aboutInfo;
    }

    protected UUID getFilterUUID() {
        return fragmentConfig.filterUUID;
    }

    protected boolean batteryServiceSupport() {
        return fragmentConfig.supportBatteryService;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu must exist before the device can become ready.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mPage = inflater.inflate(R.layout.toolbox_fragment_ble_base, container, false);
        FrameLayout content = mPage.findViewById(R.id.profile_content);
        mDeviceNameTv = mPage.findViewById(R.id.profile_device_name);
        mBatteryTv = mPage.findViewById(R.id.profile_battery_tv);
        View connectBtn = mPage.findViewById(R.id.profile_connect_button);
        mStateHelper.setStateTv(mPage.findViewById(R.id.profile_state_tv));
        mStateHelper.setConnectBtn(connectBtn);
        // The button toggles: any state other than disconnected, connecting included, starts a
        // disconnect. Otherwise the scanner opens, and the device picked there is connected in
        // onDeviceSelected.
        connectBtn.setOnClickListener(v -> {
            if (targetDevice != null && !targetDevice.getGatt().isDisconnected()) {
                targetDevice.getGatt().disconnect(true).start(null, null);
            } else {
                showDeviceScanningDialog(getFilterUUID());
            }
        });

        // Panels a page adds to the container itself (the DFU pages) scroll; a page's own root fills the content.
        ScrollView panelScroll = new ScrollView(content.getContext());
        FrameLayout panels = new FrameLayout(content.getContext());
        panelScroll.addView(panels);
        content.addView(panelScroll);
        // mPage is already set when the subclass runs, so findViewById and setContentViewInScroll
        // work inside this call.
        onCreateContentView(inflater, mPage, panels, savedInstanceState);
        // No panels were added, so the empty scroll view is dropped and a root set by the page
        // gets the whole area.
        if (panels.getChildCount() == 0) {
            content.removeView(panelScroll);
        }
        // A root with no parent was inflated but never placed. A root from setContentViewInScroll
        // already sits in its scroll view and is skipped, since adding a view that has a parent
        // throws.
        if (mRoot != null && mRoot.getParent() == null) {
            content.addView(mRoot);
        }
        if (getToolBarTitle() != 0) {
            requireActivity().setTitle(getToolBarTitle());
        }
        return mPage;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs the subclass hook after the base setup, so the hook sees the complete view tree.
        onViewCreated(savedInstanceState);
    }

    /**
     * Finds views of the content, then of the header; works inside onCreateContentView too.
     */
    @SuppressWarnings("unchecked")
    protected <T extends View> T findViewById(@IdRes int id) {
        // Content is searched first, so an id in the content shadows the same id in the header;
        // the result is null when neither has it.
        View v = mRoot != null ? mRoot.findViewById(id) : null;
        if (v == null && mPage != null) {
            v = mPage.findViewById(id);
        }
        return (T) v;
    }

    /**
     * Puts the layout in a vertical scroll view in the content area.
     */
    protected View setContentViewInScroll(@LayoutRes int layoutResId) {
        // Needs mPage from onCreateView, so call it from onCreateContentView or later.
        FrameLayout content = mPage.findViewById(R.id.profile_content);
        ScrollView scrollView = new ScrollView(content.getContext());
        // Lets a short layout stretch to the full height instead of wrapping its content.
        scrollView.setFillViewport(true);
        mRoot = LayoutInflater.from(content.getContext()).inflate(layoutResId, scrollView, false);
        scrollView.addView(mRoot);
        content.addView(scrollView);
        return mRoot;
    }

    @Override
    public void onDeviceChanged(BleItem device) {
        // Reset first so that after a switch the old device is never reported as ready and its
        // battery is never shown.
        mReady = false;
        mBatteryLevel = null;
        mStateHelper.setTargetDevice(device);
        mDeviceNameTv.setText(device != null ? device.getGatt().getName() : getString(R.string.profile_no_device));
        mBatteryTv.setVisibility(View.GONE);
        setDefaultUI();
        if (device == null) {
            return;
        }
        GBRemoteDevice gatt = device.getGatt();
        // Seeded with the live state, so the first state event is compared with reality and not
        // with the disconnected default.
        mLastState = gatt.getState();
        gatt.evtStateChanged().subEvent(this).setExecutor(uiExecutor).setDisposer(deviceEventDisposer)
                .register2((src, evtType, state) -> onStateChanged(state));
        gatt.evtError().subEvent(this).setExecutor(uiExecutor).setDisposer(deviceEventDisposer)
                .register2((src, evtType, e) -> onError(e.getMessage(), e.getErrorCode()));
        if (batteryServiceSupport()) {
            // Gets handles for the battery characteristic; onDeviceReady reads it only when its
            // property value is non-zero.
            mBatteryLevel = gatt.requireService(BATTERY_SERVICE, false).requireCharacteristic(BATTERY_LEVEL, false, false, false);
            mBatteryLevel.evtRead().subEvent(this).setExecutor(uiExecutor).setDisposer(deviceEventDisposer)
                    .register2((src, evtType, value) -> {
                        // Empty reads are ignored, and byte 0 is shown unsigned, so a raw byte of
                        // -1 shows as 255.
                        if (value.length > 0) {
                            mBatteryTv.setText(getString(R.string.profile_battery, value[0] & 0xFF));
                            mBatteryTv.setVisibility(View.VISIBLE);
                        }
                    });
        }
        // A fresh queue per device, so the setup steps of the previous device never run for this
        // one.
        mSetupSteps = new TaskQueue().setAbortOnException(true);
        onBindTo(device, mSetupSteps, deviceEventDisposer);
        // When the device is already connected only onDeviceConnected runs here, and mReady stays
        // false until a connectDevice queue finishes.
        if (gatt.isConnected()) {
            onDeviceConnected();
        }
    }

    private void onStateChanged(int state) {
        // Acts only on transitions: while mLastState is CONNECTED, another CONNECTED event does
        // nothing.
        if (state == GBRemoteDevice.STATE_CONNECTED && mLastState != GBRemoteDevice.STATE_CONNECTED) {
            onDeviceConnected();
        } else if (state == GBRemoteDevice.STATE_DISCONNECTED && mLastState != GBRemoteDevice.STATE_DISCONNECTED) {
            // The disconnect warning appears only for a device that had become ready, so a failed
            // connect attempt does not show it.
            boolean wasReady = mReady;
            mReady = false;
            onDeviceDisconnected();
            if (wasReady) {
                showDeviceDisconnected();
            }
            setDefaultUI();
        }
        mLastState = state;
    }

    public void onDeviceConnected() {
    }

    /**
     * The base version issues the single battery read, so an override should call super to keep
     * the battery display.
     */
    public void onDeviceReady() {
        if (mBatteryLevel != null && mBatteryLevel.getProperty() != 0) {
            mBatteryLevel.read().start(null, null);
        }
    }

    public void onDeviceDisconnected() {
    }

    protected void showDeviceDisconnected() {
        ToastUtil.warning(requireContext(), R.string.profile_device_disconnected).show();
    }

    public void onError(String msg, int errCode) {
        // Errors can arrive after the fragment is detached; with no context there is nothing to
        // show a toast on, so they are dropped.
        if (getContext() != null) {
            ToastUtil.error(getContext(), msg + " (" + errCode + ")").show();
        }
    }

    public boolean isConnected() {
        return targetDevice != null && targetDevice.getGatt().isConnected();
    }

    /**
     * Connected and the setup steps have finished.
     */
    protected boolean isReady() {
        // mReady is cleared only by a state event, so the live connection state is checked as
        // well.
        return isConnected() && mReady;
    }

    public boolean isDisconnected() {
        // Having no device counts as disconnected, so isConnected and isDisconnected are both
        // false only while a bound device is between states.
        return targetDevice == null || targetDevice.getGatt().isDisconnected();
    }

    /**
     * Connects the bound device, or lets the user pick one when there is none.
     */
    public void connectDevice() {
        if (targetDevice == null) {
            showDeviceScanningDialog(getFilterUUID());
            return;
        }
        GBRemoteDevice gatt = targetDevice.getGatt();
        // A new queue per attempt runs connect(0), then discovery, then the subclass's steps as
        // one nested task. This order lets the steps use the discovered services.
        TaskQueue queue = new TaskQueue().setAbortOnException(true).setOneshot(true);
        queue.addTask(gatt.connect(0));
        queue.addTask(gatt.discoverServices());
        if (mSetupSteps != null) {
            queue.addTask(mSetupSteps);
        }
        queue.evtFinished().subEvent(this).setExecutor(uiExecutor).setDisposer(deviceEventDisposer)
                .register2((src, evtType, result) -> {
                    // Code 0 marks the device ready. Any other code is shown with its error
                    // message, and a non-zero code with no error object shows nothing.
                    if (result.getCode() == 0) {
                        mReady = true;
                        onDeviceReady();
                    } else if (result.getError() != null) {
                        onError(result.getError().getRawMessage(), result.getCode());
                    }
                });
        queue.start(null, null);
    }

    public void showDeviceScanningDialog(UUID uuid) {
        // The scanner is a child fragment, so the device picked there comes back to this fragment
        // through getParentFragment.
        ScannerFragment.getInstance(uuid, false, null).show(getChildFragmentManager(), "scanner");
    }

    @Override
    public void onDeviceSelected(ExtendedBluetoothDevice device, String name, byte[] scanByte) {
        // Binds the device obtained from BleCenter for the picked platform device, then connects
        // to it at once.
        setTargetDevice(BleCenter.get().addDevice(device.device));
        connectDevice();
    }

    @Override
    public void onDialogCanceled() {
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        if (getMenuResId() != 0) {
            inflater.inflate(getMenuResId(), menu);
        }
        // Every tool page offers its about text.
        if (menu.findItem(R.id.about_dj) == null) {
            inflater.inflate(R.menu.about, menu);
        }
        // Kept so that the tool's item handler receives the menu and can change its items.
        mMenu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Tool menu items; returns true when handled.
     */
    protected boolean onOptionsItemSelected(Menu menu, MenuItem item, int itemId) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The tool sees each item first, so it can take over about and home.
        if (onOptionsItemSelected(mMenu, item, item.getItemId())) {
            return true;
        }
        if (item.getItemId() == R.id.about_dj) {
            AboutAlert.showAboutAlert(getContext(), onGetAboutInfo());
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // Up finishes the hosting activity instead of popping a back stack.
            requireActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
