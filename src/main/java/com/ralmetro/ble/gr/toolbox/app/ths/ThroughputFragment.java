/*
 * Runs a BLE throughput test against a device that exposes the throughput service, and keeps the
 * device's link settings in step with the user's preferences. On binding, it wires the profile's
 * notify and written events into the graph's data rate meter and the statistics item, and it
 * listens on the UI executor for RSSI read results and MTU updates. A switch toggles the test: it
 * writes a one-byte command to the device, starts a repeating RSSI poll and the meters, starts the
 * data emitter for modes 1 and 2, and detaches the device logger while the test runs. Preference
 * values are compared with the values last applied in `settings`, and only the ones that differ
 * are queued as tasks. Each applied task updates `settings` and the labels, and when the queue
 * finishes, the recorder's file name and description are rebuilt.
 */
package com.ralmetro.ble.gr.toolbox.app.ths;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.ralmetro.ble.gr.toolbox.app.ths.cfg.ThsCfgGraph;
import com.ralmetro.ble.gr.toolbox.app.ths.cfg.ThsCfgStatistic;
import com.ralmetro.ble.gr.toolbox.app.ths.settings.SettingsActivity;
import com.ralmetro.ble.gr.toolbox.common.base.AbstractBleFragment;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.libble.center.BleItem;
import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libcomx.event.EventDisposer;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.logger.RingLogger;
import com.ralmetro.ble.libcomx.task.ITask;
import com.ralmetro.ble.libcomx.task.TaskQueue;
import com.ralmetro.ble.libcomx.util.DataRateMeter;
import com.ralmetro.ble.libuihelper.config.ConfigItemMgr;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.UUID;

/**
 * Throughput测试
 */
public class ThroughputFragment extends AbstractBleFragment implements
        CompoundButton.OnCheckedChangeListener,
        IEventListener,
        Runnable {
    /**
     * Request code checked in onActivityResult so settings are reapplied when SettingsActivity
     * returns.
     */
    private static final int REQUEST_SETTING = 543;

    private SwitchCompat startSwitch;

    ConfigItemMgr configItemMgr = new ConfigItemMgr();
    private ThsCfgGraph cfgGraph;
    private ThsCfgStatistic cfgStatistic;
    private ThroughputProfile throughputProfile;
    private RingLogger targetDeviceLogger;
    /**
     * Started only when the mode is 1 or 2, but stopped every time the switch turns off.
     */
    private ThsDataEmitter dataEmitter = new ThsDataEmitter();
    /**
     * Holds the values last confirmed on the device (MTU comes from the device itself).
     * applySettings diffs each field against newSettings.
     */
    private ThsSettings settings = new ThsSettings();
    /**
     * Filled from shared preferences by loadSettings; any field with no stored preference keeps
     * its previous value.
     */
    private ThsSettings newSettings = new ThsSettings();
    /**
     * Posts this fragment's run() on the main thread as the RSSI poll; all of its callbacks are
     * removed when the switch turns off.
     */
    private Handler rssiReadTimer = new Handler(Looper.getMainLooper());
    /**
     * Gives a fixed 15-character date_time stamp for record file names.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    // Settings text view
    private TextView ciTv;
    private TextView mtuTv;
    private TextView pduTv;
    private TextView phyTv;
    private TextView modeTv;

    @Override
    protected void onBindTo(BleItem targetDevice, TaskQueue setupSteps, EventDisposer deviceDisposer) {
        // Receive newly selected device
        throughputProfile = targetDevice.requireProfile(ThroughputProfile.class);
        if (throughputProfile != null) {
            // Feed data to the chart's data rate meter
            if (cfgGraph != null) {
                DataRateMeter dataRateMeter = cfgGraph.getDataRateMeter();
                // Notifications received and packets written both go to the same meter, and each
                // subscription is tied to deviceDisposer.
                throughputProfile.channelNotify.evtNotify().subEvent(this).setDisposer(deviceDisposer).register(dataRateMeter);
                throughputProfile.channelWrite.evtWritten().subEvent(this).setDisposer(deviceDisposer).register(dataRateMeter);
            }
            // Feed data to the statistics controller
            if (cfgStatistic != null) {
                throughputProfile.channelNotify.evtNotify().subEvent(this).setDisposer(deviceDisposer).register(cfgStatistic);
                throughputProfile.channelWrite.evtWritten().subEvent(this).setDisposer(deviceDisposer).register(cfgStatistic);
            }



            // Task captions come from string resources, so the setting tasks carry readable names.
            throughputProfile.ciTask.setName(getString(R.string.ths_ci_caption));
            throughputProfile.pduTask.setName(getString(R.string.ths_pdu_caption));
            throughputProfile.phyTask.setName(getString(R.string.ths_phy_caption));
            throughputProfile.modeTask.setName(getString(R.string.ths_mode_caption));
            throughputProfile.txPowerTask.setName(getString(R.string.ths_setting_tx_power_title));

            // RSSI Update request
            throughputProfile.rssiRead.setTimeout(2000);
            throughputProfile.rssiRead.setDebug(false);
            throughputProfile.rssiRead.evtFinished().subEvent(this)
                    .setDisposer(deviceDisposer)
                    .setExecutor(UiExecutor.getDefault())
                    .register(this);
        }

        // Register MTU change to retrieve MTU if user changes MTU
        GBRemoteDevice device = targetDevice.getGatt();

        // Get MTU
        updateMtu(device.getMtu());

        // Register MTU change
        device.evtMtuUpdated()
                .subEvent(this)
                .setDisposer(deviceDisposer)
                .setExecutor(UiExecutor.getDefault())
                .register(this);
    }

    @Override
    protected int getToolBarTitle() {
        return R.string.ths_title;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.ths_settings;
    }

    @Override
    protected int onGetAboutInfo() {
        return R.string.ths_about;
    }

    @Override
    protected boolean batteryServiceSupport() {
        return false;
    }

    @Override
    protected void onCreateContentView(LayoutInflater inflater, View layout, FrameLayout container, Bundle savedInstanceState) {
        ViewGroup contentView = (ViewGroup) setContentViewInScroll(R.layout.ths_fragment_main);

        // 添加各配置项
        getLifecycle().addObserver(configItemMgr);
        cfgGraph = new ThsCfgGraph();
        cfgStatistic = new ThsCfgStatistic();

        configItemMgr.add(cfgGraph);
        configItemMgr.add(cfgStatistic);

        // Items are created against the content view before being attached to it.
        configItemMgr.onCreate(this, contentView);
        configItemMgr.attachTo(contentView);

        LinearLayout profileInfoLl = layout.findViewById(R.id.profile_info_ll);
        profileInfoLl.removeAllViews();
        // Replaces whatever the profile info area held with the start switch layout.
        inflater.inflate(R.layout.ths_sub_switch, profileInfoLl, true);
        startSwitch = profileInfoLl.findViewById(R.id.ths_start_switch);
        startSwitch.setOnCheckedChangeListener(this);
        // Stays disabled until onDeviceReady.
        startSwitch.setEnabled(false);

        // Get TextView for connect params
        ciTv = findViewById(R.id.ths_connect_interval_tv);
        mtuTv = findViewById(R.id.ths_mtu_tv);
        pduTv = findViewById(R.id.ths_pdu_tv);
        phyTv = findViewById(R.id.ths_phy_tv);
        modeTv = findViewById(R.id.ths_mode_tv);

        settings.reset();
    }

    @Override
    protected boolean onOptionsItemSelected(Menu menu, MenuItem item, int itemId) {
        // Opening settings stops a running test. The new values are applied in onActivityResult.
        if (itemId == R.id.action_settings) {
            // Open device setting
            Intent intent = new Intent(requireContext(), SettingsActivity.class);
            startActivityForResult(intent, REQUEST_SETTING);

            // Stop throughput test
            if (startSwitch.isChecked()) {
                startSwitch.setChecked(false);
            }

            return true;
        }

        return false;
    }

    @Override
    protected UUID getFilterUUID() {
        return ThroughputProfile.THS_SERVICE_UUID;
    }

    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
    }

    @Override
    public void onDeviceReady() {
        super.onDeviceReady();

        // After the reset, applySettings pushes every preference that differs from the reset
        // values.
        startSwitch.setEnabled(true);
        settings.reset();
        applySettings();
    }

    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();

        // Unchecking runs the stop branch of onCheckedChanged, which halts the timer, the meters
        // and the emitter. The toggle write is skipped because the device is no longer connected.
        startSwitch.setEnabled(false);
        startSwitch.setChecked(false);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Requires the profile and cfgGraph; cfgStatistic is used afterwards without its own
        // check.
        if (buttonView == startSwitch && throughputProfile != null && cfgGraph != null) {
            // Enable/disable throughput test
            if (throughputProfile.device.isConnected()) {
                // Byte 1 starts the test on the device and byte 0 stops it. The write happens only
                // while connected, but local start and stop run either way.
                throughputProfile.toggle.writeByCommand(new byte[]{(byte) (isChecked ? 1 : 0)}, false)
                        .setName("ThsToggle")
                        .start(null, null);
            }

            if (isChecked) {
                // Start read rssi timer
                rssiReadTimer.post(this);

                // Start data measuring
                cfgStatistic.start();
                cfgGraph.start();

                // Start emit data
                if (settings.mode == 2 || settings.mode == 1) {
                    dataEmitter.start(throughputProfile.channelWrite);
                }

                // Disable log
                if (targetDevice != null) {
                    // The current logger is saved and cleared for the duration of the test, then
                    // restored in the stop branch.
                    targetDeviceLogger = targetDevice.getLogger();
                    targetDevice.setLogger(null);
                }
            } else {
                // Re-enable log
                if (targetDevice != null) {
                    targetDevice.setLogger(targetDeviceLogger);

                }

                // Stop read rssi timer
                rssiReadTimer.removeCallbacksAndMessages(null);

                // Stop data measuring
                cfgStatistic.stop();
                cfgGraph.stop();

                dataEmitter.stop();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTING) {
            // Runs whatever resultCode the settings screen returned.
            applySettings();
        }
    }

    /**
     * 设置设备参数(如果存在改变的)
     */
    private void applySettings() {
        // Get device settings
        loadSettings(newSettings);
        ThroughputProfile throughputProfile = this.throughputProfile;
        if (!isConnected() || throughputProfile == null) {
            return;
        }

        // Create setting queue
        TaskQueue taskQueue = new TaskQueue();
        taskQueue.setName("SendSettings");

        // CI
        if (newSettings.ci != settings.ci) {
            // Update CI
            ITask task = throughputProfile.ciTask.setCI(newSettings.ci, newSettings.ci, 0, 0);
            taskQueue.addTask2(task);
        }

        // MTU
        if (newSettings.mtu != settings.mtu) {
            // Check MTU support
            GBRemoteDevice device = throughputProfile.channelCmd.getService().getRemoteDevice();
            // MTU is requested only while still at DEFAULT_MTU. Otherwise the user is told to
            // reconnect and settings.mtu stays unchanged, so it will differ again on the next
            // apply.
            if (device.getMtu() != GBRemoteDevice.DEFAULT_MTU) {
                ToastUtil.info(requireContext(), R.string.ths_reconnect_to_apply_mtu).show();
            } else {
                taskQueue.addTask2(device.setMtu(newSettings.mtu))
                        .setName(getString(R.string.ths_mtu_caption));
            }
        }

        // PDU
        if (newSettings.pdu != settings.pdu) {
            // The PDU octets go with a fixed txTime of 2120.
            ITask task = throughputProfile.setPdu(newSettings.pdu, 2120);
            taskQueue.addTask2(task);
        }

        // PHY
        if (newSettings.phy != settings.phy) {
            // The same PHY is used for TX and RX, with option 1.
            ITask task = throughputProfile.setPhy(newSettings.phy, newSettings.phy, 1);
            taskQueue.addTask2(task);
        }

        // MODE
        if (newSettings.mode != settings.mode) {
            ITask task = throughputProfile.setMode(newSettings.mode);
            taskQueue.addTask2(task);
        }

        // TX Power
        if (newSettings.txPower != settings.txPower) {
            ITask task = throughputProfile.setTxPower(newSettings.txPower);
            taskQueue.addTask2(task);
        }

        // The dialog and the finish hook are set up only when at least one setting changed.
        if (taskQueue.getTaskCount() > 0) {
            // Create a progress dialog to apply setting
            ApplySettingsDialog settingsDialog = new ApplySettingsDialog(requireContext());
            // This fragment receives EVT_SETTING_APPLIED for each completed task through onEvent,
            // which updates settings.
            settingsDialog.evtSettingApplied().register(this);
            settingsDialog.start(taskQueue);

            // Runs after the queue ends, so the file name and description reflect every setting
            // onEvent has copied into settings.
            taskQueue.evtFinished().subEvent(this, true)
                    .setExecutor(UiExecutor.getDefault())
                    .register2((src, type, result) -> {
                        if (cfgGraph != null) {
                            GraphRecorder graphRecorder = cfgGraph.getGraphRecorder();
                            cfgGraph.setDefaultFileName(buildRecordFileName());
                            graphRecorder.setDescription(buildDescription());
                        }
                    });
        }
    }

    private void loadSettings(ThsSettings target) {
        // A null target is ignored, leaving newSettings untouched.
        if (target == null) {
            return;
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());

        target.ci = readSetting(sharedPreferences, R.string.ths_setting_ci_key, target.ci);
        target.mtu = readSetting(sharedPreferences, R.string.ths_setting_mtu_key, target.mtu);
        target.pdu = readSetting(sharedPreferences, R.string.ths_setting_pdu_key, target.pdu);
        target.phy = readSetting(sharedPreferences, R.string.ths_setting_phy_key, target.phy);
        target.mode = readSetting(sharedPreferences, R.string.ths_setting_mode_key, target.mode);
        target.txPower = readSetting(sharedPreferences, R.string.ths_setting_tx_power_key, target.txPower);
    }

    /**
     * Preferences are stored as strings. A missing key returns defaultValue; a non-numeric value
     * such as "abc" logs the exception and also returns defaultValue.
     */
    private int readSetting(SharedPreferences sharedPreferences, int keyResId, int defaultValue) {
        String value = sharedPreferences.getString(getString(keyResId), null);
        if (value != null) {
            try {
                defaultValue = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }


    private void updateSettingsTextView() {
        // MTU
        updateMtu(settings.mtu);

        // CI
        if (settings.ci == -1) {
            ciTv.setText("CI:");
        } else {
            // ci is in 1.25 ms units, and the font shrinks as the text lengthens: 6 → "7.5" (size
            // 14), 100 → "125.0" (size 12), 1000 → "1250.0" (size 11).
            String ciStr = String.valueOf((1.25f * settings.ci));
            if (ciStr.length() > 5) {
                ciTv.setTextSize(11);
            } else if (ciStr.length() > 4) {
                ciTv.setTextSize(12);
            } else {
                ciTv.setTextSize(14);
            }
            ciTv.setText("CI:" + ciStr + "ms");
        }

        // PDU
        if (settings.pdu == -1) {
            pduTv.setText("PDU:");
        } else {
            pduTv.setText("PDU:" + settings.pdu);
        }

        // PHY
        if (settings.phy == -1) {
            phyTv.setText("PHY:");
        } else {
            // For example, phy 2 shows as "PHY:2M".
            phyTv.setText("PHY:" + settings.phy + "M");
        }

        // MODE
        if (settings.mode == -1) {
            modeTv.setText("MODE:");
        } else {
            modeTv.setText("MODE:" + settings.mode);
        }
    }


    @Override
    public void onEvent(Object src, int evtType, Object evtData) {
        // A local copy keeps every check in this call on the same profile, even if the field is
        // reassigned.
        ThroughputProfile p = throughputProfile;
        boolean consumed = false;
        if (p != null) {
            if (src == p.rssiRead) {
                // RSSI is stored only when the read finished without error; the event counts as
                // handled either way.
                if (cfgGraph != null && p.rssiRead.getResult().getError() == null) {
                    cfgGraph.currentRssi = p.rssiRead.getRssi();
                }
                return;
            } else if (src == p.device) {
                // MTU updated
                if (evtType == GBRemoteDevice.EVT_MTU_UPDATED) {
                    updateMtu((Integer) evtData);
                }
                consumed = true;
            }
            if (consumed) {
                return;
            }
        }
        // Task finished
        if (evtType == ApplySettingsDialog.EVT_SETTING_APPLIED) {
            ITask task = (ITask) evtData;
            if (p != null) {
                if (task == p.ciTask) {
                    // CI is taken from the task's resultInterval rather than the requested value;
                    // the other fields copy newSettings. MTU is not here because it arrives via
                    // EVT_MTU_UPDATED.
                    settings.ci = p.ciTask.resultInterval;
                } else if (task == p.pduTask) {
                    settings.pdu = newSettings.pdu;
                } else if (task == p.phyTask) {
                    settings.phy = newSettings.phy;
                } else if (task == p.modeTask) {
                    settings.mode = newSettings.mode;
                } else if (task == p.txPowerTask) {
                    settings.txPower = newSettings.txPower;
                }
                // Labels are refreshed after each applied task, not once per queue.
                updateSettingsTextView();
            }
        }
    }

    private void updateMtu(int mtu) {
        // -1 clears the label to its bare caption, matching the other fields.
        settings.mtu = mtu;
        if (settings.mtu == -1) {
            mtuTv.setText("MTU:");
        } else {
            mtuTv.setText("MTU:" + settings.mtu);
        }
    }

    @Override
    public void run() {
        // Keeps rescheduling itself every 1900 ms while the switch is checked and the device is
        // connected. If either check fails, the chain ends until onCheckedChanged posts it again.
        if (startSwitch.isChecked()) {
            if (isConnected()) {
                rssiReadTimer.postDelayed(this, 1900);
                ThroughputProfile p = throughputProfile;
                // Skips this tick if the previous read is still in progress.
                if (p != null && !p.rssiRead.isStarted()) {
                    p.rssiRead.startProcedure();
                }
            }
        }
    }

    /**
     * Example: mode 1, phy 2, ci 6, txPower -4 gives "W_2M_06_N04_" plus the time stamp and
     * ".csv".
     */
    private String buildRecordFileName() {
        int ci = settings.ci;
        int phy = settings.phy;
        int mode = settings.mode;
        int txPower = settings.txPower;
        StringBuilder str = new StringBuilder(64);

        // -1 and mode 0 both yield 'N'.
        if (mode == -1) {
            str.append("N");
        } else {
            str.append("NWB".charAt(mode));
        }

        str.append("_").append(phy).append("M");
        str.append("_");
        // The Formatter appends straight into the same StringBuilder.
        Formatter formatter = new Formatter(str);

        formatter.format("%02d", ci);

        // The sign becomes the letter N or P, and the magnitude is zero-padded to two digits.
        if (txPower < 0) {
            str.append("_N");
            formatter.format("%02d", -txPower);
        } else {
            str.append("_P");
            formatter.format("%02d", txPower);
        }

        String time = timeFormat.format(new Date());
        str.append("_").append(time).append(".csv");

        return str.toString();
    }

    /**
     * Produces "tag: value, " pairs in fixed order, e.g. "CI: 6, MTU: 247, …", with a trailing ",
     * " after the last item.
     */
    private String buildDescription() {
        final int ci = settings.ci;
        final int mtu = settings.mtu;
        final int pdu = settings.pdu;
        final int phy = settings.phy;
        final int mode = settings.mode;
        final int txPower = settings.txPower;
        StringBuilder str = new StringBuilder(64);

        putInfoItem(str, "CI", ci);
        putInfoItem(str, "MTU", mtu);
        putInfoItem(str, "PDU", pdu);
        putInfoItem(str, "PHY", phy);
        putInfoItem(str, "MODE", mode);
        putInfoItem(str, "txPower", txPower);
        putInfoItem(str, "Brand", Build.BRAND);
        putInfoItem(str, "Model", Build.MODEL);
        putInfoItem(str, "Release", Build.VERSION.RELEASE);
        // targetAddress is inherited from the base fragment.
        putInfoItem(str, "Device", targetAddress);

        return str.toString();
    }

    private void putInfoItem(StringBuilder str, String tag, int value) {
        str.append(tag).append(": ").append(value).append(", ");
    }

    private void putInfoItem(StringBuilder str, String tag, String value) {
        str.append(tag).append(": ").append(value).append(", ");
    }

    @Override
    protected void setDefaultUI() {
        // nothing
    }
}
