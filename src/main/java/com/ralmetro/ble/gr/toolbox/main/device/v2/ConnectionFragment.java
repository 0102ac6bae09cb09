/*
 * Shows one BLE device in a tab: it connects to the device, animates service discovery, lists the
 * discovered GATT services, and offers menu actions such as bonding, MTU and connection-interval
 * requests, RSSI reads, PHY setup, firmware-log dumps and a jump into DFU. State events from the
 * device reach onEvent on the UI executor and drive the view. On connect, a task queue discovers
 * services and can re-read every CCCD; when it finishes, onFoundService rebuilds the service list
 * and the feature flags that onCreateOptionsMenu reads once the menu is invalidated. A bond-state
 * receiver, registered in onCreateView and removed in onDestroy, keeps the bond menu item in step,
 * and a RingLogger built in initView feeds the log drawer, so the view must exist before
 * onDeviceChanged hands that logger to the device.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.billy.android.swipe.SmartSwipeWrapper;
import com.billy.android.swipe.SwipeConsumer;
import com.billy.android.swipe.calculator.ScaledCalculator;
import com.billy.android.swipe.consumer.SlidingConsumer;
import com.ralmetro.ble.gr.libdfu.define.DfuUuid;
import com.ralmetro.ble.gr.toolbox.app.dfu.DfuActivity;
import com.ralmetro.ble.gr.toolbox.app.fwlog.FwLogActivity;
import com.ralmetro.ble.gr.toolbox.app.fwlog.FwLogDialog;
import com.ralmetro.ble.gr.toolbox.app.fwlog.FwLogProfile;
import com.ralmetro.ble.gr.toolbox.app.libfastdfu.DfuProfile;
import com.ralmetro.ble.gr.toolbox.common.ui.DottedProgressBar;
import com.ralmetro.ble.gr.toolbox.common.util.AppUtils;
import com.ralmetro.ble.gr.toolbox.common.util.BLERequest;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.gr.toolbox.main.R;
import com.ralmetro.ble.gr.toolbox.main.device.connect.LnsDialog;
import com.ralmetro.ble.gr.toolbox.main.device.connect.LnsProfile;
import com.ralmetro.ble.gr.toolbox.main.device.v2.ctrl.ServiceCtrl;
import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libble.center.BleItem;
import com.ralmetro.ble.libble.misc.FindDeviceTask;
import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattDescriptor;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattService;
import com.ralmetro.ble.libble.v2.gb.procedure.GBProcedureRssiRead;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.logger.RingLogger;
import com.ralmetro.ble.libcomx.task.ITask;
import com.ralmetro.ble.libcomx.task.ITaskResult;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.task.TaskQueue;
import com.ralmetro.ble.libcomx.task.util.DelayTask;
import com.ralmetro.ble.libcomx.util.SimpleTask;
import com.ralmetro.ble.libuihelper.ble.blecenter.BaseBleDeviceFragment;
import com.ralmetro.ble.libuihelper.dialog.TaskBusyDialog;
import com.ralmetro.ble.libuihelper.input.DebouncedClickListener;
import com.ralmetro.ble.libuihelper.logger.AndroidLogger;
import com.ralmetro.ble.libuihelper.logger.Log;
import com.ralmetro.ble.libuihelper.logger.LogRecyclerViewHelper;
import com.ralmetro.ble.libuihelper.sublayout.list.MvcAdapter;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

import java.io.File;
import java.util.List;
import java.util.UUID;

public class ConnectionFragment extends BaseBleDeviceFragment implements IEventListener<Object>, View.OnClickListener {
    /**
     * Period in milliseconds between frames of the service-discovery icon animation, passed to
     * Handler.postDelayed.
     */
    private static final int FIND_SERVICE_DELAY = 300;

    /**
     * Platform handle used for bond state and bond broadcasts; when not given to newInstance it is
     * resolved from targetAddress in onDeviceChanged.
     */
    private BluetoothDevice mBluetoothDevice = null;
    private TextView connStateText;
    /**
     * Mirrors the checkable menu item; onCreateOptionsMenu copies it back when the menu is
     * rebuilt, while onEvent reads the item's checked state.
     */
    private boolean mAutoRecoverNtf = false;

    private MenuItem bondMenuItem = null;

    private RelativeLayout mConnectLine;
    private LinearLayout connectStateLine, findServiceLine;
    private ImageView service0, service1;
    private MenuItem mStateItem = null;
    private MenuItem mAutoRecoverNtfItem = null;
    /**
     * Title of the connect/disconnect menu item, kept so the menu can restore it after being
     * recreated.
     */
    private int mStateItemStr = R.string.common_connect;

    /**
     * Which of the two service icons is highlighted in the current animation frame.
     */
    private boolean serviceImgFlag = false;
    protected MenuItem dfuMenuItem, lnsMenuItem, fwLogMenuItem;
    protected Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by onFoundService when the device exposes the DFU service; controls the DFU menu item's
     * visibility.
     */
    protected boolean dfuFindFlag = false;
    private boolean lnsFindFlag = false;
    private boolean fwLogFindFlag = false;
    private DottedProgressBar mConnectProgressBar;
    private TextView mStateText;
    private ImageView mConnectImg;
    private RecyclerView gattRv;
    private LogRecyclerViewHelper logRecyclerViewHelper;
    /**
     * First DFU service found on the device, or null; dfu_start reads its control characteristic.
     */
    private GBGattService dfuService;
    private final UiExecutor uiExecutor = UiExecutor.getDefault();
    private MvcAdapter mvcAdapter;
    private SwipeConsumer logLayoutSwipeConsumer;
    TaskBusyDialog taskBusyDialog = new TaskBusyDialog();

    /**
     * Stores the device and, when it is not null, its address as the target so the base fragment
     * can bind the matching BleItem.
     */
    public static ConnectionFragment newInstance(BluetoothDevice targetDevice) {
        ConnectionFragment fragment = new ConnectionFragment();
        fragment.mBluetoothDevice = targetDevice;
        if (targetDevice != null) {
            fragment.setTargetAddress(targetDevice.getAddress());
        }
        return fragment;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    /**
     * Falls back to "N/A" while no BleItem is bound.
     */
    public String getBluetoothDeviceName() {
        if (targetDevice != null) {
            return targetDevice.getGatt().getName();
        }
        return "N/A";
    }

    @Override
    public void onDeviceChanged(BleItem device) {
        // A null device resets the tab labels and skips all event registration and connection.
        if (device == null) {
            Context context = getContext();
            if (context != null) {
                setTabTitle(context.getString(R.string.libuihelper_na));
                setTabDesc(context.getString(R.string.libuihelper_na));
            }
            return;
        }
        GBRemoteDevice remoteDevice = device.getGatt();
        // Relies on initView having created logRecyclerViewHelper, so the view must exist before a
        // device is bound.
        remoteDevice.setLogger(logRecyclerViewHelper.getRingLogger());
        // Every subscription shares deviceEventDisposer and runs on the UI executor, so handlers
        // may touch views directly and are removed together.
        remoteDevice.evtStateChanged().subEvent(this).setDisposer(deviceEventDisposer).setExecutor(uiExecutor).register(this);
        remoteDevice.evtMtuUpdated().subEvent(this).setDisposer(deviceEventDisposer).setExecutor(uiExecutor).register2((sender, evtType, mtu) -> {
            Context c = getContext();
            if (c != null) {
                ToastUtil.success(c, getString(R.string.connect_mtu_change_to) + mtu).show();
            }
        });
        remoteDevice.evtError().subEvent(this).setDisposer(deviceEventDisposer).setExecutor(uiExecutor).register2((sender, evtType, e) -> {
            Context c = getContext();
            if (c != null) {
                ToastUtil.error(c, e.getMessage() + ":(" + e.getErrorCode() + ")").show();
            }
        });
        setTabTitle(remoteDevice.getName());
        setTabDesc(remoteDevice.getAddress());

        // The address can be known without a BluetoothDevice, so the platform device is looked up
        // from the default adapter.
        if (mBluetoothDevice == null && targetAddress != null) {
            mBluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(targetAddress);
        }

        // Binding a device starts a connection at once; without a platform device only the
        // disconnected view is shown.
        if (mBluetoothDevice != null) {
            connectDevice();
        } else {
            showDisconnection();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.toolbox_fragment_connection, container, false);
        setHasOptionsMenu(true);
        // Add a confirmation dialog on tab close.
        confirmClose = true;

        if (!BLERequest.isBLEEnabled(requireContext()))
            BLERequest.showBLEDialog(this);
        initView(view);
        // Unregistered in onDestroy; the two calls must stay paired or the receiver leaks or
        // unregistering throws.
        requireContext().registerReceiver(mBondingBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        return view;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.connect_activity, menu);
        // Each feature item is shown only when its service was found and the link is still up, so
        // a stale flag alone shows nothing.
        boolean isConnected = targetDevice != null && targetDevice.getGatt().isConnected();
        mStateItem = menu.findItem(R.id.connect_state);
        dfuMenuItem = menu.findItem(R.id.dfu_start).setVisible(dfuFindFlag && isConnected);
        lnsMenuItem = menu.findItem(R.id.toolbox_menu_read_device_log).setVisible(lnsFindFlag && isConnected);
        fwLogMenuItem = menu.findItem(R.id.toolbox_menu_dump_fw_log).setVisible(fwLogFindFlag && isConnected);
        bondMenuItem = menu.findItem(R.id.toolbox_menu_create_bond);
        mAutoRecoverNtfItem = menu.findItem(R.id.toolbox_menu_auto_restore_ntf);
        mAutoRecoverNtfItem.setChecked(mAutoRecoverNtf);

        // bondMenuItem is assigned just above, so the bond update must come after the lookup.
        updateBondMenu(mBluetoothDevice);

        if (mStateItem != null) {
            mStateItem.setTitle(mStateItemStr);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Context context = getContext();
        if (context == null) {
            return false;
        }

        // With no bound device every item, including home, returns false before any action runs.
        if (targetDevice == null) {
            ToastUtil.info(context, R.string.common_no_device).show();
            return false;
        }
        GBRemoteDevice remoteDevice = targetDevice.getGatt();
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.connect_state) {
            // isConnecting is true for any state except disconnected, so the item also cancels a
            // connection in progress.
            if (isConnecting()) {
                disconnectDevice();
            } else {
                if (!BLERequest.isBLEEnabled(context)) {
                    BLERequest.showBLEDialog(this);
                } else {
                    connectDevice();
                }
            }
        } else if (id == R.id.toolbox_menu_auto_restore_ntf) {
            // Only the flag and check mark change here; the choice takes effect at the next
            // connection, when onEvent reads the item.
            boolean newState = !mAutoRecoverNtf;
            mAutoRecoverNtf = newState;
            item.setChecked(newState);
        } else if (id == R.id.toolbox_menu_chr_tx_rx) {
            ChrTxRxFragment f = new ChrTxRxFragment();
            f.setTargetAddress(targetAddress);
            // Opens inside the tab container when there is one, otherwise as a dialog child of
            // this fragment.
            if (getTabContainer() != null) {
                getTabContainer().openFragment(f);
            } else {
                f.show(getChildFragmentManager(), "ChrTxRx");
            }
        } else if (id == R.id.dfu_start) {
            // The DFU item is visible only after onFoundService set dfuService, and only when the
            // service has a control characteristic does anything start.
            if (!dfuService.getCharacteristic(DfuUuid.DFU_CONTROL_CHARACTERISTIC_UUID).isEmpty()) {
                DfuProfile dfuProfile = targetDevice.requireProfile(DfuProfile.class);
                if (dfuProfile != null) {
                    // A control characteristic that supports indications leads to the jump flow
                    // that restarts the device; otherwise the DFU dialog opens directly.
                    boolean jumpDfuFlag = (dfuProfile.getCtrl().getProperty() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
                    if (jumpDfuFlag) {
                        JumpDfu(targetDevice);
                    } else {
                        new StartDfuFragment()
                                .setTargetDevice(targetDevice)
                                .show(getChildFragmentManager(), "StartDFU");
                    }
                }
            }
        } else if (id == R.id.toolbox_menu_read_device_log) {
            LnsDialog.show(context, remoteDevice);
        } else if (id == R.id.toolbox_menu_dump_fw_log) {
            new FwLogDialog()
                    .setTargetAddress(remoteDevice.getAddress())
                    .setFullWidth()
                    .show(getChildFragmentManager(), "FwLog");
        } else if (id == R.id.toolbox_menu_fw_log_page) {
            // Passes the address only when the firmware-log service was found; otherwise the page
            // opens with null.
            FwLogActivity.start(requireActivity(), fwLogFindFlag ? remoteDevice.getAddress() : null);
        } else if (id == R.id.toolbox_menu_set_phy) {
            new SetPhyFragment()
                    .setTargetDevice(targetDevice)
                    .show(getChildFragmentManager(), "SetPhy");
        } else if (id == R.id.toolbox_menu_create_bond) {
            // A bonded device is unbonded whether connected or not, but creating a bond needs a
            // live connection.
            if (mBluetoothDevice != null) {
                if (mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    createBusyDialog(remoteDevice.removeBond()).startTask();
                } else {
                    if (remoteDevice.isConnected()) {
                        createBusyDialog(remoteDevice.createBond()).startTask();
                    } else {
                        ToastUtil.info(context, R.string.common_please_connect_device).show();
                    }
                }
            }
        } else if (remoteDevice.isConnected()) {
            if (id == R.id.request_ci) {
                new RequestAlerts(context, taskBusyDialog).showRequestConnectInterval(remoteDevice);
            } else if (id == R.id.request_mtu) {
                new RequestAlerts(context, taskBusyDialog).showRequestMtuAlert(remoteDevice);
            } else if (id == R.id.read_rssi) {
                GBProcedureRssiRead rssiRead = remoteDevice.readRemoteRssi();
                rssiRead.evtFinished().setExecutor(uiExecutor).register2((sender, evtType, result) -> {
                    // Reads the value from the finished procedure itself and shows it with a dBm
                    // suffix.
                    ToastUtil.success(context, getString(R.string.connect_rssi_value) + ((GBProcedureRssiRead) sender).getRssi() + "dBm").show();
                });
                rssiRead.startProcedure();
            }
        } else {
            ToastUtil.warning(context, R.string.device_please_connect_device).show();
        }
        return super.onOptionsItemSelected(item);
    }

    private void JumpDfu(BleItem bleItem) {
        // Waits at least 4000 ms plus a 2000 ms margin; for example a timeout of 500 gives
        // max(5000, 4000) + 2000 = 7000 ms, and one of 200 gives 4000 + 2000 = 6000 ms.
        int waitConnectionTimeout = Math.max(bleItem.getGatt().getConnectionParameter().timeout * 10, 4000) + 2000;
        int waitAdvTimeout = 20000;
        int systemRebootTime = 3000;
        TaskQueue taskQueue = new TaskQueue();
        // The queue limit covers all three waits, e.g. 20000 + 7000 + 3000 = 30000 ms, and
        // aborting on exception stops later steps once one step fails.
        taskQueue.setQueueTimeout(waitAdvTimeout + waitConnectionTimeout + systemRebootTime)
                .setAbortOnException(true)
                .setName("StartDFU").setOneshot(true)
                .setLogger(Log.getLogger())
                .evtFinished().setExecutor(UiExecutor.getDefault()).register((sender, evtType, evtData) -> {
                    if (evtType == Task.EVT_FINISHED) {
                        ITaskResult result = (ITaskResult) evtData;
                        TaskQueue queue = (TaskQueue) sender;
                        // Only a queue that finished without error opens the DFU screen, passing
                        // the address of the device stored in the queue under the BluetoothDevice
                        // class name, and then closes this tab.
                        if (result.getError() == null) {
                            Intent intent = new Intent();
                            intent.setClass(getContext(), DfuActivity.class);
                            BluetoothDevice device = (BluetoothDevice) queue.getInputParameter(BluetoothDevice.class.getName());
                            if (device != null) {
                                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device.getAddress());
                            }
                            getContext().startActivity(intent);
                            finish();
                        }
                    }
                });
        // Steps run in order: disconnect, wait for the device's own connection timeout, then scan
        // for the same address for up to 20 s.
        taskQueue.addTask(bleItem.getGatt().disconnect(true));
        taskQueue.addTask(new DelayTask(waitConnectionTimeout).setDebug(true).setName("WaitConnectionTimeout"));
        FindDeviceTask findDeviceTask = new FindDeviceTask();
        findDeviceTask.setScanFilter(bleItem.getGatt().getAddress());
        taskQueue.addTask2(findDeviceTask).setCheckConnected(true, getContext()).setTimeout(waitAdvTimeout).setName("FindDevice");
        new TaskBusyDialog().setHost(getActivity())
                .bind(taskQueue)
                .setOneshot()
                .setAutoDismiss(true)
                .setTitle("Program jumping, please wait...")
                .startTask();
    }

    private TaskBusyDialog createBusyDialog(ITask task) {
        // Tries to reuse the shared dialog; bind throws IllegalStateException when it cannot take
        // the task, and the code then falls back to a new one-shot dialog hosted by this fragment.
        if (taskBusyDialog != null) {
            try {
                taskBusyDialog.bind(task);
                taskBusyDialog.setAutoDismiss(true).setIgnoreError(false);
                return taskBusyDialog;
            } catch (IllegalStateException e) {
                // do noting
            }
        }
        return new TaskBusyDialog().setHost(this)
                .setAutoDismiss(true).setIgnoreError(false)
                .setOneshot() // 一次性使用的Dialog
                .bind(task);
    }

    public void onBackPressed() {
        // Only closes the log drawer when it is open; logLayoutSwipeConsumer exists only after
        // initView.
        if (logLayoutSwipeConsumer.isOpened()) {
            logLayoutSwipeConsumer.smoothClose();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        requireContext().unregisterReceiver(mBondingBroadcastReceiver);
    }

    private void initView(final View root) {
        connStateText = root.findViewById(R.id.toolbox_fragment_connection_state_tv);
        // The shared dialog is hosted by this fragment and handed to RequestAlerts, ServiceCtrl
        // and createBusyDialog.
        taskBusyDialog.setHost(this);
        taskBusyDialog.setAutoDismiss(true);
        mConnectProgressBar = root.findViewById(R.id.connect_progress_bar);

        mStateText = root.findViewById(R.id.connect_status_text);
        mConnectImg = root.findViewById(R.id.img_disconnect);
        mConnectLine = root.findViewById(R.id.connect_line);
        connectStateLine = root.findViewById(R.id.img_connect_line);
        findServiceLine = root.findViewById(R.id.find_service_line);
        service0 = root.findViewById(R.id.img_service0);
        service1 = root.findViewById(R.id.img_service1);

        gattRv = root.findViewById(R.id.list_connect_info);
        gattRv.setLayoutManager(new LinearLayoutManager(gattRv.getContext(), RecyclerView.VERTICAL, false));

        SimpleItemAnimator animator = (SimpleItemAnimator) gattRv.getItemAnimator();
        if (animator != null) {
            // Turning off change animations keeps rows from cross-fading each time a
            // characteristic value updates.
            animator.setSupportsChangeAnimations(false);
        }

        ViewGroup layout = root.findViewById(R.id.toolbar_activity_connect_log_ll);
        layout.setVisibility(View.VISIBLE);

        SmartSwipeWrapper swipeWrapper = root.findViewById(R.id.toolbox_fragment_connection_wrapper);
        // The log layout becomes a right-side drawer opened by a swipe scaled to 0.6 of the
        // distance.
        logLayoutSwipeConsumer = swipeWrapper.addConsumer(new SlidingConsumer())
                .setRightDrawerView(layout)
                .setScrimColor(0x2f000000)
                .setShadowColor(0x80000000)
                .setSwipeDistanceCalculator(new ScaledCalculator(0.6f));

        // Keeps up to 5000 entries and batches view refreshes every 50 ms, also forwarding each
        // entry to the Android logger.
        RingLogger logger = new RingLogger(5000).setUpdateDelay(50).setLogger(AndroidLogger.getInstance());
        logRecyclerViewHelper = new LogRecyclerViewHelper(logger)
                .attachView(layout,
                        R.id.toolbar_activity_connect_log_rv,
                        R.id.toolbar_activity_connect_log_level_spinner,
                        0,
                        R.id.toolbar_activity_connect_clear_btn,
                        R.id.toolbar_activity_connect_bottom_btn,
                        R.id.toolbar_activity_connect_log_search_ed).setHideTag(true);

        layout.findViewById(R.id.toolbar_activity_connect_save_btn).setOnClickListener(new DebouncedClickListener(view -> {
            Context context = view.getContext();
            // A null file means saving failed, which shows a warning instead of the path.
            File file = logRecyclerViewHelper.saveLog(context);
            if (file != null) {
                ToastUtil.info(context, context.getString(R.string.toolbox_save_log_done, file.getAbsolutePath())).show();
            } else {
                ToastUtil.warning(context, R.string.toolbox_save_log_failed).show();
            }
        }));
    }

    private void connectDevice() {
        if (targetDevice == null) {
            Context context = getContext();
            if (context != null) {
                ToastUtil.info(context, R.string.common_no_device).show();
            }
            return;
        }
        GBRemoteDevice remoteDevice = targetDevice.getGatt();
        // An already connected device skips connecting and goes straight to listing its services.
        if (remoteDevice.isConnected()) {
            onFoundService();
        } else {
            remoteDevice.connect(0).startProcedure();
            mConnectImg.setVisibility(View.INVISIBLE);
            mConnectProgressBar.startProgress();
        }
        // Set in both branches, because the device is either connected or now connecting.
        setConnectMenu(R.string.common_disconnect);
    }

    private boolean isConnecting() {
        return targetDevice != null && !targetDevice.getGatt().isDisconnected();
    }

    private void disconnectDevice() {
        if (targetDevice == null) {
            Context context = getContext();
            if (context != null) {
                ToastUtil.info(context, R.string.common_no_device).show();
            }
            return;
        }
        targetDevice.getGatt().disconnect(true).startProcedure();
    }

    @Override
    public void onEvent(Object src, int evtType, Object evtData) {
        if (targetDevice == null) return;
        GBRemoteDevice device = targetDevice.getGatt();
        // Ignores events from any device other than the one currently bound.
        if (src != device) return;
        // 106: connection state changed
        if (evtType == GBRemoteDevice.EVT_STATE_CHANGED) {
            switch ((Integer) evtData) {
                case GBRemoteDevice.STATE_CONNECTING:
                    connStateText.setText(R.string.common_connecting);
                    mStateText.setText(R.string.common_connecting);
                    setConnectMenu(R.string.common_disconnect);
                    break;
                case GBRemoteDevice.STATE_CONNECTED:
                    connStateText.setText(R.string.common_connected);
                    // Showing findServiceLine keeps discoveryServiceAnimator reposting itself
                    // until onFoundService or showDisconnection hides it.
                    findServiceLine.setVisibility(View.VISIBLE);
                    connectStateLine.setVisibility(View.INVISIBLE);
                    mConnectProgressBar.stopProgress();
                    mStateText.setText(R.string.device_find_service);
                    AppUtils.setImageViewColor(service0, service0.getContext());    // 先恢复其颜色 后续才修改service1状态
                    service1.setImageResource(R.mipmap.ic_service);
                    // Resetting the flag makes the first frame highlight service1, matching the
                    // colours set just above.
                    serviceImgFlag = false;
                    mHandler.postDelayed(discoveryServiceAnimator, FIND_SERVICE_DELAY);
                    TaskQueue taskQueue = new TaskQueue().setAbortOnException(true);
                    taskQueue.setName("GetServices");
                    taskQueue.addTask(device.discoverServices());
                    // The menu item's check state decides the CCCD refresh; with no menu yet, no
                    // refresh is queued.
                    if (mAutoRecoverNtfItem != null && mAutoRecoverNtfItem.isChecked()) {
                        TaskQueue refreshCccdQueue = new TaskQueue().setAbortOnException(true);
                        refreshCccdQueue.setName("RefreshCCCD");
                        taskQueue.addTask(new DelayTask(2000)).setName("DelayBeforeReadCCCD");
                        // Runs after discovery and the 2000 ms delay, so it sees the discovered
                        // services, and it fills refreshCccdQueue while the outer queue runs.
                        taskQueue.addTask(new SimpleTask("List CCCD", 0, (task, input) -> {
                            // UUIDs are compared to this one built from a short form; matching
                            // services are skipped.
                            UUID bridgeService = BleUuid.from(6162); // 0x1812服务尽量不动
                            for (GBGattService service : device.getServices()) {
                                if (service.getUuid().equals(bridgeService)) {
                                    continue;
                                }
                                for (GBGattCharacteristic characteristic : service.getCharacteristics()) {
                                    for (GBGattDescriptor cccd : characteristic.getDescriptors()) {
                                        if (cccd.getUuid().equals(BleUuid.CCCD)) {
                                            // Each read has its own 2000 ms limit, and since the
                                            // inner queue aborts on exception one failed read
                                            // stops the remaining ones.
                                            refreshCccdQueue.addTask(cccd.read().setTimeout(2000));
                                        }
                                    }
                                }
                            }
                        }));
                        // Added after the listing task so the inner queue starts only once it has
                        // been filled.
                        taskQueue.addTask(refreshCccdQueue);
                    }
                    // onFoundService runs whenever the queue finishes, whether or not discovery
                    // succeeded. It checks the connection again itself. The listener goes with the
                    // view, so a queue that finishes after the tab is closed calls nothing.
                    taskQueue.evtFinished().setDisposer(deviceEventDisposer).setExecutor(uiExecutor).register2((sender, evtType1, evtData1) -> {
                        onFoundService();
                    });
                    // One-shot with no input; the queue runs once and is not reused.
                    taskQueue.setOneshot(true).start(null, null);
                    break;
                case GBRemoteDevice.STATE_DISCONNECTED:
                    connStateText.setText(R.string.common_disconnected);
                    // Hides the feature items directly because onCreateOptionsMenu is not called
                    // again here.
                    showDisconnection();
                    if (dfuMenuItem != null) {
                        dfuMenuItem.setVisible(false);
                    }
                    if (lnsMenuItem != null) {
                        lnsMenuItem.setVisible(false);
                    }
                    if (fwLogMenuItem != null) {
                        fwLogMenuItem.setVisible(false);
                    }
                    if (mvcAdapter != null) {
                        // Disposes the adapter and refreshes the list so rows for the dropped
                        // connection stop updating.
                        mvcAdapter.dispose();
                        mvcAdapter.notifyDataSetChanged();
                    }
                    break;
                case GBRemoteDevice.STATE_DISCONNECTING:
                    connStateText.setText(R.string.common_disconnecting);
                    break;
            }
        }
    }

    /**
     * Resets the view to the disconnected layout; making findServiceLine invisible also stops the
     * discovery animation.
     */
    private void showDisconnection() {
        findServiceLine.setVisibility(View.INVISIBLE);
        connectStateLine.setVisibility(View.VISIBLE);
        mConnectProgressBar.stopProgress();
        setConnectMenu(R.string.common_connect);
        mStateText.setText(R.string.common_disconnected);
        mConnectImg.setVisibility(View.VISIBLE);
        mConnectLine.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the title as well so a later onCreateOptionsMenu shows the same text.
     */
    private void setConnectMenu(int stringResId) {
        mStateItemStr = stringResId;
        if (mStateItem != null) {
            mStateItem.setTitle(stringResId);
        }
    }

    // Alternates the two service icons while services are being discovered.
    private final Runnable discoveryServiceAnimator = new Runnable() {
        @Override
        public void run() {
            Context context = findServiceLine.getContext();
            // Swaps highlights each frame: with the flag false, service1 is coloured and service0
            // shows the plain icon, and the flag turns true.
            if (serviceImgFlag) {
                serviceImgFlag = false;
                AppUtils.setImageViewColor(service0, context);
                service1.setImageResource(R.mipmap.ic_service);
            } else {
                serviceImgFlag = true;
                AppUtils.setImageViewColor(service1, context);
                service0.setImageResource(R.mipmap.ic_service);
            }
            // Reposts only while the discovery line is visible, so hiding it ends the loop after
            // at most one more frame.
            if (findServiceLine.getVisibility() == View.VISIBLE) {
                mHandler.postDelayed(this, FIND_SERVICE_DELAY);
            }
        }
    };

    private void onFoundService() {
        mConnectLine.setVisibility(View.GONE);
        // Hiding the discovery line stops the animation no matter which branch follows.
        findServiceLine.setVisibility(View.GONE);
        if (mvcAdapter != null) {
            // The previous adapter is disposed before any early return so no stale list keeps
            // working.
            mvcAdapter.dispose();
        }
        if (targetDevice == null) {
            ToastUtil.info(mConnectLine.getContext(), R.string.common_no_device).show();
            return;
        }
        GBRemoteDevice remoteDevice = targetDevice.getGatt();
        // Reached also when discovery failed or the link dropped, so it checks the connection
        // itself.
        if (!remoteDevice.isConnected()) {
            showDisconnection();
            return;
        }
        mvcAdapter = new MvcAdapter(remoteDevice.getServices(), new ServiceCtrl(taskBusyDialog));
        gattRv.setAdapter(mvcAdapter);
        List<GBGattService> dfuServices = remoteDevice.getService(DfuUuid.DFU_SERVICE_UUID);
        if (!dfuServices.isEmpty()) {
            // With several DFU services only the first is used.
            dfuService = dfuServices.get(0);
            dfuFindFlag = true;
        } else {
            dfuService = null;
            dfuFindFlag = false;
        }
        lnsFindFlag = !remoteDevice.getService(LnsProfile.LNS_SERVICE_UUID).isEmpty();
        fwLogFindFlag = !remoteDevice.getService(FwLogProfile.UUID_SERVICE).isEmpty();
        // Rebuilding the menu lets onCreateOptionsMenu apply the new flags to the item visibility.
        requireActivity().invalidateOptionsMenu();
    }

    @Override
    public void onClick(View v) { }

    /**
     * The label is found through getView, so before the view exists only the menu item changes.
     */
    private void updateBondMenu(BluetoothDevice device) {
        TextView bondStateText = null;
        if (getView() != null) {
            bondStateText = getView().findViewById(R.id.toolbox_fragment_connection_bond_state_tv);
        }

        // With no platform device the bond item is hidden; otherwise its title offers removal for
        // a bonded device and creation for any other state.
        if (device != null) {
            bondMenuItem.setVisible(true);
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                bondMenuItem.setTitle(R.string.toolbox_remove_bond);
                if (bondStateText != null) {
                    bondStateText.setText(R.string.toolbox_bonded);
                }
            } else {
                bondMenuItem.setTitle(R.string.toolbox_create_bond);
                if (bondStateText != null) {
                    bondStateText.setText(null);
                }
            }
        } else {
            bondMenuItem.setVisible(false);
            if (bondStateText != null) {
                bondStateText.setText(null);
            }
        }
    }

    private final BroadcastReceiver mBondingBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // -1 is the default when the extra is absent, which matches none of the handled cases.
            final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            final int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);

            // Broadcasts for other devices, or arriving before a device is known, are ignored.
            if (mBluetoothDevice == null || device == null || !device.getAddress().equals(mBluetoothDevice.getAddress())) {
                return;
            }
            switch (bondState) {
                case BluetoothDevice.BOND_BONDING:
                    ToastUtil.info(context, R.string.toolbox_bonding).show();
                    break;
                case BluetoothDevice.BOND_BONDED:
                    ToastUtil.info(context, R.string.toolbox_bond_done).show();
                    break;
                case BluetoothDevice.BOND_NONE:
                    // A return to BOND_NONE is reported as failed bonding or as bond removal
                    // depending on the previous state; any other previous state shows no toast.
                    if (previousBondState == BluetoothDevice.BOND_BONDING) {
                        ToastUtil.info(context, R.string.toolbox_bond_failed).show();
                    } else if (previousBondState == BluetoothDevice.BOND_BONDED) {
                        ToastUtil.info(context, R.string.toolbox_bond_removed).show();
                    }
                    break;
            }
            // Runs for every state of the bound device, so the menu title and label follow each
            // change.
            updateBondMenu(device);
        }
    };
}
