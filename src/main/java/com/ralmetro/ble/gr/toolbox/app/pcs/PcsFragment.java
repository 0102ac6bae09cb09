/*
 * Configures a BLE device through the PCS profile from a settings screen. The scanner lists
 * devices named Ralmetro_Power, plus the last connected MAC when one is stored. On bind, the
 * fragment subscribes to notifications from the profile's TX characteristic and queues an MTU
 * request of 247. Most settings rows open a dialog whose confirmed value is saved to
 * SharedPreferences and redrawn by updateSummary. For device settings, that value is also packed
 * into a PcsCmdTask as one command byte plus parameter bytes and run through executeCmd. TX mode
 * and matching circuit are kept only in preferences and decide which TX power list the power
 * dialog offers, while a switch turns TX notifications on or off and received data is shown as
 * hex.
 */
package com.ralmetro.ble.gr.toolbox.app.pcs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralmetro.ble.gr.toolbox.app.pcs.task.PcsCmdTask;
import com.ralmetro.ble.gr.toolbox.common.base.AbstractBleFragment;
import com.ralmetro.ble.gr.toolbox.common.scanner.ScannerFragment;
import com.ralmetro.ble.gr.toolbox.common.util.HexUtil;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.libble.center.BleItem;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.procedure.GBProcedure;
import com.ralmetro.ble.libcomx.event.EventDisposer;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.TaskQueue;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Implements IEventListener so onEvent receives the notifications registered on the PCS TX
 * characteristic in onBindTo.
 */
public class PcsFragment extends AbstractBleFragment implements IEventListener {

    /**
     * View references are filled by initView, which runs from onCreateContentView; they are null
     * before that.
     */
    private Switch aSwitch;
    private TextView textAdvInterval, textAdvData, textConParam, textPhy, textPower, textNotifyData, textTxMode, textMatchCircuit;
    private TextView macOfLastDeviceTv, sysFreqTv;
    private LinearLayout lineAdvInterval, lineAdvData, lineConParam, linePhy, linePower, lineTxMode, lineMatchCircuit;

    /**
     * Opened in onCreateContentView before initView, because initView and updateSummary read from
     * it straight away.
     */
    private SharedPreferences mSharedPreferences;
    private static final String shareP = "PCSActivityShare";
    /**
     * Holds the advertising interval as a count of 0.625 ms steps, not milliseconds; 160 means 100
     * ms.
     */
    private static final String ADV_CON_KEY = "advConnectKey";

    /**
     * Holds the advertising data length in bytes, one of 3, 10, 17, 24 or 31.
     */
    private static final String ADV_DATA_KEY = "advDataKey";

    /**
     * Holds the connection interval as a count of 1.25 ms steps; 6 means 7.5 ms.
     */
    private static final String CON_PARAM_KEY = "conParamKey";

    /**
     * PHY values are 1 or 2, which updateSummary shows as "1M" or "2M".
     */
    private static final String TX_PHY_KEY = "txPhyKey";
    private static final String RX_PHY_KEY = "rxPhyKey";

    /**
     * MAC address of the most recently connected device, written in onDeviceConnected.
     */
    private static final String LAST_DEVICE = "lastDeviceMac";

    /**
     * Signed TX power in dB; it must be one of the values in the list showSetPower builds for the
     * current mode and circuit.
     */
    private static final String TX_POWER_KEY = "txPowerKey";
    /**
     * 0 means LP and 1 means ULP; it is stored only locally and is never sent to the device.
     */
    private static final String TX_MODE_KEY = "txModeKey";
    /**
     * 0 means 25 ohm and 1 means 100 ohm; it is stored only locally and, with TX_MODE_KEY, picks
     * the TX power list.
     */
    private static final String MATCH_CIRCUIT_KEY = "matchCircuitKey";
    /**
     * Stores the device frequency code sent in the command, not the dialog position; updateSummary
     * uses the code as an index into its own list.
     */
    private static final String SYS_FREQ_KEY = "sysFreqKey";

    /**
     * Stays null until onBindTo finds the profile; the notify switch checks for null, but the
     * command dialogs pass it straight to PcsCmdTask.
     */
    private PcsProfile pcsProfile;

    /**
     * Working PHY choices for the open PHY dialog; they are seeded from preferences and read when
     * the dialog is confirmed.
     */
    private int txPhyValue;
    private int rxPhyValue;
    /**
     * Shared by the advertising data and TX power dialogs, which each reset it from preferences
     * when they open and read it on confirm.
     */
    private int selectedValue = 0;

    /**
     * Loaded from preferences in initView and replaced on each connection;
     * showSetDeviceScanningDialog adds it as an extra address filter.
     */
    private String macOfLastDevice;

    /**
     * No UUID filter, no battery service and no menu, so discovery relies on the name and address
     * filters set in showDeviceScanningDialog.
     */
    public PcsFragment() {
        fragmentConfig.filterUUID = null;
        fragmentConfig.toolBarTitle = R.string.pcs_title;
        fragmentConfig.supportBatteryService = false;
        fragmentConfig.aboutInfo = R.string.pcs_about;
        fragmentConfig.menu = 0;
    }

    /**
     * Runs while the device is being bound; deviceDisposer ties the notification listener's
     * lifetime to this device.
     */
    @Override
    protected void onBindTo(BleItem device, TaskQueue setupSteps, EventDisposer deviceDisposer) {
        pcsProfile = device.requireProfile(PcsProfile.class);
        if (pcsProfile != null) {
            // UiExecutor delivers the notifications, so onEvent can update textNotifyData
            // directly.
            pcsProfile.getPcsTx().evtNotify()
                    .subEvent(this)
                    .setDisposer(deviceDisposer)
                    .setExecutor(UiExecutor.getDefault())
                    .register(this);
        }
        // The MTU request is added to the setup steps even when the profile is missing.
        setupSteps.addTask(device.getGatt().setMtu(247));
    }

    /**
     * Prefs must be opened before initView, since initView reads the last MAC and calls
     * updateSummary.
     */
    @Override
    protected void onCreateContentView(LayoutInflater inflater, View parent, FrameLayout rawContainer, Bundle savedInstanceState) {
        Context context = requireContext();
        setContentViewInScroll(R.layout.pcs_fragment_main);
        mSharedPreferences = context.getSharedPreferences(shareP, Context.MODE_PRIVATE);
        initView();
    }

    /**
     * Saves targetAddress as the last device, so the next scan can offer it even after the app
     * restarts.
     */
    @Override
    public void onDeviceConnected() {
        super.onDeviceConnected();
        macOfLastDevice = targetAddress;
        macOfLastDeviceTv.setText(macOfLastDevice);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(LAST_DEVICE, macOfLastDevice);
        // apply() writes in the background, so the UI thread is not blocked on disk.
        editor.apply();
    }

    /**
     * Enables only the rows for advertising interval, advertising data, connection parameters, PHY
     * and power, plus the switch. The TX mode, matching circuit and frequency rows are not touched
     * here.
     */
    @Override
    public void onDeviceReady() {
        super.onDeviceReady();
        lineAdvInterval.setEnabled(true);
        lineAdvData.setEnabled(true);
        lineConParam.setEnabled(true);
        linePhy.setEnabled(true);
        linePower.setEnabled(true);
        aSwitch.setEnabled(true);
    }

    /**
     * Unchecking fires the switch listener's off branch, which sends DisableNotify only if
     * isConnected() still returns true at that moment.
     */
    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();
        aSwitch.setChecked(false);
    }

    /**
     * Scans by the fixed device name, and also by the remembered MAC when one is stored.
     */
    @Override
    public void showDeviceScanningDialog(UUID uuid) {
        ScannerFragment.Builder builder = new ScannerFragment.Builder();
        builder.addDeviceName("Ralmetro_Power");
        if (macOfLastDevice != null) {
            builder.addDeviceAddr(macOfLastDevice);
        }
        ScannerFragment scanner = builder.build();
        scanner.show(getChildFragmentManager(), "scanner_fragment");
    }

    private void initView() {
        lineAdvInterval = findViewById(R.id.lineAdvInterval);
        lineAdvData = findViewById(R.id.lineAdvData);
        lineConParam = findViewById(R.id.lineConParam);
        linePhy = findViewById(R.id.linePhy);
        linePower = findViewById(R.id.linePower);
        lineTxMode = findViewById(R.id.lineTxMode);
        lineMatchCircuit = findViewById(R.id.lineMatchCircuit);
        textAdvInterval = findViewById(R.id.textAdvInterval);
        textAdvData = findViewById(R.id.textAdvData);
        textConParam = findViewById(R.id.textConParam);
        textPhy = findViewById(R.id.textPhy);
        textPower = findViewById(R.id.textPower);
        aSwitch = findViewById(R.id.start_switch);
        textTxMode = findViewById(R.id.textTxMode);
        textMatchCircuit = findViewById(R.id.textMatchCircuit);
        textNotifyData = findViewById(R.id.textNotifyData);

        macOfLastDeviceTv = findViewById(R.id.pcs_last_device_mac);
        // Null when no device has connected before; the text view then keeps its layout text.
        macOfLastDevice = mSharedPreferences.getString(LAST_DEVICE, null);
        if (macOfLastDevice != null) {
            macOfLastDeviceTv.setText(macOfLastDevice);
        }
        sysFreqTv = findViewById(R.id.pcs_sys_freq_tv);
        findViewById(R.id.pcs_sys_freq_ll).setOnClickListener(v -> showSysFreq());

        // Must come after all the findViewById calls, because updateSummary writes into those
        // views, including sysFreqTv.
        updateSummary();
        lineAdvInterval.setOnClickListener(v -> showSetAdvInterval());
        lineAdvData.setOnClickListener(v -> showSetAdvData());
        lineConParam.setOnClickListener(v -> showSetConParam());
        linePhy.setOnClickListener(v -> showSetPhy());
        linePower.setOnClickListener(v -> showSetPower());
        lineTxMode.setOnClickListener(v -> showTxMode());
        lineMatchCircuit.setOnClickListener(v -> showMatchCircuit());
        // If the switch is turned on while disconnected, the listener sets it back to off. That
        // fires the listener again with isChecked false, and the isConnected check there stops any
        // DisableNotify from being sent.
        aSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (alertNoConnection()) {
                    buttonView.setChecked(false);
                } else {
                    // Clears the old notification text, so only data arriving after this enable is
                    // shown.
                    textNotifyData.setText(R.string.common_not_available);
                    if (pcsProfile != null) {
                        // setEnableNotify returns a procedure, which runs in a oneshot dialog that
                        // closes itself when done.
                        GBProcedure procedure = pcsProfile.getPcsTx().setEnableNotify(true);
                        procedure.setName("EnableNotify");
                        new SettingParamDialog()
                                .setHost(this)
                                .setTitle(procedure.getName())
                                .setOneshot()
                                .setAutoDismiss(true)
                                .bind(procedure)
                                .startTask();
                    }
                }
            } else {
                if (pcsProfile != null && isConnected()) {
                    GBProcedure procedure = pcsProfile.getPcsTx().setEnableNotify(false);
                    procedure.setName("DisableNotify");
                    new SettingParamDialog()
                            .setHost(this)
                            .setTitle(procedure.getName())
                            .setOneshot()
                            .setAutoDismiss(true)
                            .bind(procedure)
                            .startTask();

                }
            }
        });
    }

    /**
     * Rebuilds every summary line from preferences, so each dialog only has to save its value and
     * then call this. With nothing stored it shows 100.0ms, 3Bytes, 7.5ms, TX:1M RX:1M, 0dB, LP,
     * 25 ohm and not available.
     */
    private void updateSummary() {
        // Multiplying by a double gives text such as "100.0ms" for the default 160.
        textAdvInterval.setText(mSharedPreferences.getInt(ADV_CON_KEY, 160) * 0.625 + "ms");
        textAdvData.setText(mSharedPreferences.getInt(ADV_DATA_KEY, 3) + "Bytes");
        textConParam.setText(mSharedPreferences.getInt(CON_PARAM_KEY, 6) * 1.25 + "ms");
        textPhy.setText("TX:" + mSharedPreferences.getInt(TX_PHY_KEY, 1) + "M  RX:" + mSharedPreferences.getInt(RX_PHY_KEY, 1) + "M");
        textPower.setText(mSharedPreferences.getInt(TX_POWER_KEY, 0) + "dB");
        // Values other than 0 or 1 show as not available instead of a mode name.
        switch (mSharedPreferences.getInt(TX_MODE_KEY, 0)) {
            case 0:
                textTxMode.setText("LP");
                break;
            case 1:
                textTxMode.setText("ULP");
                break;
            default:
                textTxMode.setText(R.string.common_not_available);
                break;
        }
        switch (mSharedPreferences.getInt(MATCH_CIRCUIT_KEY, 0)) {
            case 0:
                textMatchCircuit.setText("25 ohm");
                break;
            case 1:
                textMatchCircuit.setText("100 ohm");
                break;
            default:
                textMatchCircuit.setText(R.string.common_not_available);
                break;
        }
        // The order here follows the stored device code, not the dialog order in showSysFreq; code
        // 5 gives "32MHz(cpll)" and code 2 gives "16MHz(xo)".
        String[] freqList = {"64MHz", "48MHz", "16MHz(xo)", "24MHz", "16MHz", "32MHz(cpll)"};
        // The default of -1 shows not available until a frequency has been chosen, even though
        // showSysFreq preselects code 0.
        int selected = mSharedPreferences.getInt(SYS_FREQ_KEY, -1);
        if (selected < 0 || selected >= freqList.length) {
            sysFreqTv.setText(R.string.common_not_available);
        } else {
            sysFreqTv.setText(freqList[selected]);
        }
    }

    /**
     * Shows a toast and returns true when there is no connection; callers return early on true.
     */
    private boolean alertNoConnection() {
        if (!isConnected()) {
            ToastUtil.info(requireContext(), R.string.pcs_connect_to_continue).show();
            return true;
        }
        return false;
    }

    /**
     * Accepts an advertising interval count from 32 to 16384, that is 20 ms to 10240 ms, and sends
     * it as one command byte plus a 2-byte value.
     */
    private void showSetAdvInterval() {
        if (alertNoConnection()) {
            return;
        }
        Context context = requireContext();
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.item_alert_pcs_adv_interval_set, null);
        final EditText editText = view.findViewById(R.id.edit_data);
        editText.setText(mSharedPreferences.getInt(ADV_CON_KEY, 160) + "");
        // Puts the cursor after the prefilled value.
        editText.setSelection(editText.getText().length());
        normalDialog.setTitle(R.string.pcs_adv_interval_title);
        // The null listener is replaced after show(). The default button handler would close the
        // dialog even when the input is invalid.
        normalDialog.setPositiveButton(R.string.common_sure, null);
        normalDialog.setNegativeButton(R.string.common_cancel, null);
        normalDialog.setView(view);
        final AlertDialog alertDialog = normalDialog.create();
        alertDialog.show();
        // getButton returns the button only after show(), so this listener has to be attached
        // here. It keeps the dialog open on errors and dismisses it only when the value is
        // accepted.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (TextUtils.isEmpty(editText.getText())) {
                editText.setError(getString(R.string.pcs_error_empty_input));
            } else {
                int param;
                try {
                    param = Integer.parseInt(editText.getText().toString());
                } catch (NumberFormatException e) {
                    param = -1; // too many digits for an int: out of range
                }
                if (param < 32 || param > 16384) {
                    editText.setError(getString(R.string.pcs_error_adv_interval_out_of_range));
                } else {
                    // The value is saved and the summary updated before the device answers, so the
                    // summary shows what was asked for, whatever the result.
                    alertDialog.dismiss();
                    mSharedPreferences.edit().putInt(ADV_CON_KEY, param).apply();
                    updateSummary();
                    // 3 bytes: the command byte, then the 2-byte interval; setPos(0) makes writing
                    // start at the front of the buffer.
                    PcsCmdTask task = new PcsCmdTask(pcsProfile, 3);
                    task.cmd.setPos(0);
                    task.cmd.put(PcsProfile.CMD_SET_ADV_INTERVAL, 1);
                    task.cmd.put(param, 2);// Param
                    executeCmd(task, R.string.pcs_applying_adv_interval);
                }
            }
        });
    }

    /**
     * Offers five advertising data lengths; the labels and values line up by position, so "17"
     * maps to 0x11.
     */
    private void showSetAdvData() {
        if (alertNoConnection()) {
            return;
        }
        String[] items = {"3", "10", "17", "24", "31"};
        ArrayList<Integer> valueList = new ArrayList<>();
        valueList.add(0x03);
        valueList.add(0x0a);
        valueList.add(0x11);
        valueList.add(0x18);
        valueList.add(0x1f);

        AlertDialog.Builder singleChoiceDialog = new AlertDialog.Builder(requireContext());
        singleChoiceDialog.setTitle(R.string.pcs_adv_data_len_title);
        selectedValue = mSharedPreferences.getInt(ADV_DATA_KEY, 3);
        // A stored value not in the list gives -1, so no item is checked. Confirming without a tap
        // then resends the stored value.
        int selectedIndex = valueList.indexOf(selectedValue);
        singleChoiceDialog.setSingleChoiceItems(items, selectedIndex, (dialog, which) -> selectedValue = valueList.get(which));
        singleChoiceDialog.setNegativeButton(R.string.common_cancel, null);
        singleChoiceDialog.setPositiveButton(R.string.common_sure, (dialog, which) -> {
            mSharedPreferences.edit().putInt(ADV_DATA_KEY, selectedValue).apply();
            updateSummary();
            // 2 bytes: the command byte and the 1-byte length.
            PcsCmdTask task = new PcsCmdTask(pcsProfile, 2);
            task.cmd.setPos(0);
            task.cmd.put(PcsProfile.CMD_SET_ADV_DATA_SIZE, 1);
            task.cmd.put(selectedValue, 1);// Param
            executeCmd(task, R.string.pcs_applying_adv_data_len);
        });
        singleChoiceDialog.create().show();
    }

    /**
     * Uses the advertising interval layout for a connection interval count from 6 to 3200, that is
     * 7.5 ms to 4000 ms.
     */
    private void showSetConParam() {
        if (alertNoConnection()) {
            return;
        }
        Context context = requireContext();
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.item_alert_pcs_adv_interval_set, null);
        final EditText editText = view.findViewById(R.id.edit_data);
        editText.setText(mSharedPreferences.getInt(CON_PARAM_KEY, 6) + "");
        editText.setSelection(editText.getText().length());
        normalDialog.setTitle(R.string.pcs_conn_param_title);
        normalDialog.setPositiveButton(R.string.common_sure, null);
        normalDialog.setNegativeButton(R.string.common_cancel, null);
        normalDialog.setView(view);
        final AlertDialog alertDialog = normalDialog.create();
        alertDialog.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (TextUtils.isEmpty(editText.getText())) {
                editText.setError(getString(R.string.pcs_error_empty_input));
            } else {
                int param;
                try {
                    param = Integer.parseInt(editText.getText().toString());
                } catch (NumberFormatException e) {
                    param = -1; // too many digits for an int: out of range
                }
                if (param < 6 || param > 3200) {
                    editText.setError(getString(R.string.pcs_error_conn_param_outof_range));
                } else {
                    // param * 1.25 * 2 / 10 is twice the interval, in the 10 ms units of a BLE
                    // supervision timeout, which works out to param / 4. For example, 3200 gives
                    // 800 (8 s), while 6 gives 1.
                    int connTimeout = (int) (param * 1.25 * 2 / 10);
                    // The floor is 400 (4 s), so any param up to 1600 sends 400.
                    if (connTimeout < 400) {
                        connTimeout = 400;
                    }
                    alertDialog.dismiss();
                    mSharedPreferences.edit().putInt(CON_PARAM_KEY, param).apply();
                    updateSummary();
                    // 9 bytes: the command byte, then 2 bytes each for min, max, latency and
                    // timeout. Min and max are equal, which asks for a fixed interval.
                    PcsCmdTask task = new PcsCmdTask(pcsProfile, 9);
                    task.cmd.setPos(0);
                    task.cmd.put(PcsProfile.CMD_SET_CI, 1);
                    task.cmd.put(param, 2);// Min
                    task.cmd.put(param, 2); // Max
                    task.cmd.put(0x00, 2); // Slave Latency
                    task.cmd.put(connTimeout, 2);// Supervision Timeout
                    executeCmd(task, R.string.pcs_applying_conn_param);
                }
            }
        });
    }

    /**
     * Lets the user choose TX and RX PHY separately and sends them as one 4-byte command.
     */
    private void showSetPhy() {
        if (alertNoConnection()) {
            return;
        }
        Context context = requireContext();
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.item_alert_pcs_phy_set, null);
        RadioGroup txGroup = view.findViewById(R.id.tx_group);
        RadioGroup rxGroup = view.findViewById(R.id.rx_group);

        txPhyValue = mSharedPreferences.getInt(TX_PHY_KEY, 1);
        rxPhyValue = mSharedPreferences.getInt(RX_PHY_KEY, 1);
        // Any stored value other than 1 checks the second button. The groups are checked before
        // their listeners are set, so this preset does not overwrite the fields.
        if (txPhyValue == 1) {
            txGroup.check(R.id.tx_bt0);
        } else {
            txGroup.check(R.id.tx_bt1);
        }
        if (rxPhyValue == 1) {
            rxGroup.check(R.id.rx_bt0);
        } else {
            rxGroup.check(R.id.rx_bt1);
        }
        // The first button maps to 1 and any other to 2, matching the values updateSummary shows
        // as 1M and 2M.
        txGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.tx_bt0) {
                txPhyValue = 0x01;
            } else {
                txPhyValue = 0x02;
            }
        });
        rxGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.rx_bt0) {
                rxPhyValue = 0x01;
            } else {
                rxPhyValue = 0x02;
            }
        });

        normalDialog.setTitle(R.string.pcs_phy_title);
        normalDialog.setPositiveButton(R.string.common_sure, (dialog, which) -> {
            mSharedPreferences.edit().putInt(TX_PHY_KEY, txPhyValue).putInt(RX_PHY_KEY, rxPhyValue).apply();
            updateSummary();
            // 4 bytes: the command byte, TX PHY, RX PHY and a zero reserved byte.
            PcsCmdTask task = new PcsCmdTask(pcsProfile, 4);
            task.cmd.setPos(0);
            task.cmd.put(PcsProfile.CMD_SET_PHY, 1);
            task.cmd.put(txPhyValue, 1);// Tx Phy
            task.cmd.put(rxPhyValue, 1);// Rx Phy
            task.cmd.put(0x00, 1);// reserved
            executeCmd(task, R.string.pcs_applying_phy);
        });

        normalDialog.setNegativeButton(R.string.common_cancel, null);
        normalDialog.setView(view);
        normalDialog.create().show();
    }

    /**
     * Needs no connection and sends nothing; the choice only changes which TX power list
     * showSetPower offers.
     */
    private void showTxMode() {
        String[] items = {"LP", "ULP"};
        AlertDialog.Builder singleChoiceDialog = new AlertDialog.Builder(requireContext());
        singleChoiceDialog.setTitle(R.string.pcs_set_tx_mode_title);
        int value = mSharedPreferences.getInt(TX_MODE_KEY, 0);
        // A one-element array lets the click lambda change the selection, since a captured local
        // variable cannot be reassigned.
        int[] selectedIndex = {value};
        singleChoiceDialog.setSingleChoiceItems(items, value, (dialog, which) -> selectedIndex[0] = which);
        singleChoiceDialog.setNegativeButton(R.string.common_cancel, null);
        singleChoiceDialog.setPositiveButton(R.string.common_sure, (dialog, which) -> {
            // Writes only when the choice changed, so confirming an unchanged dialog leaves
            // preferences as they are.
            if (value != selectedIndex[0]) {
                mSharedPreferences.edit().putInt(TX_MODE_KEY, selectedIndex[0]).apply();
                updateSummary();
            }
        });
        singleChoiceDialog.create().show();
    }

    /**
     * Like showTxMode, this is stored only locally, and it feeds bit 1 of the TX power list index
     * in showSetPower.
     */
    private void showMatchCircuit() {
        String[] items = {"25 ohm", "100 ohm"};
        AlertDialog.Builder singleChoiceDialog = new AlertDialog.Builder(requireContext());
        singleChoiceDialog.setTitle(R.string.pcs_set_match_circuit_title);
        int value = mSharedPreferences.getInt(MATCH_CIRCUIT_KEY, 0);
        int[] selectedIndex = {value};
        singleChoiceDialog.setSingleChoiceItems(items, value, (dialog, which) -> selectedIndex[0] = which);
        singleChoiceDialog.setNegativeButton(R.string.common_cancel, null);
        singleChoiceDialog.setPositiveButton(R.string.common_sure, (dialog, which) -> {
            if (value != selectedIndex[0]) {
                mSharedPreferences.edit().putInt(MATCH_CIRCUIT_KEY, selectedIndex[0]).apply();
                updateSummary();
            }
        });
        singleChoiceDialog.create().show();
    }

    /**
     * Offers only the TX power values allowed for the current TX mode and matching circuit, then
     * sends the choice as a sign byte and a magnitude byte.
     */
    private void showSetPower() {
        if (alertNoConnection()) {
            return;
        }
        // Bit 0 is set for ULP and bit 1 for 100 ohm. For example, ULP with 100 ohm gives 3, which
        // picks the list from -53 to 1.
        int txModeIndex = 0;
        if (mSharedPreferences.getInt(TX_MODE_KEY, 0) == 1) {
            txModeIndex |= 1;
        }
        if (mSharedPreferences.getInt(MATCH_CIRCUIT_KEY, 0) == 1) {
            txModeIndex |= 2;
        }
        int[][] txPowerList = {
                {-58, -21, -14, -11, -8, -7, -5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15},
                {-59, -14, -9, -6, -4, -2, -1, 0, 1, 2, 3, 4},
                {-51, -15, -9, -6, -4, -3, -2, -1, 0, 1, 2},
                {-53, -10, -5, -3, -2, -1, 0, 1}
        };
        int[] txPowers = txPowerList[txModeIndex];
        String[] items = new String[txPowers.length];
        for (int i = 0; i < txPowers.length; i++) {
            items[i] = String.format("%ddB", txPowers[i]);
        }
        ArrayList<Integer> powerList = new ArrayList<>();
        for (int txPower : txPowers) {
            powerList.add(txPower);
        }
        AlertDialog.Builder singleChoiceDialog = new AlertDialog.Builder(requireContext());
        singleChoiceDialog.setTitle(R.string.pcs_tx_power_title);
        selectedValue = mSharedPreferences.getInt(TX_POWER_KEY, 0);
        // After the mode or circuit changes, the stored power may be missing from the new list.
        // indexOf then gives -1, nothing is checked, and confirming without a tap resends the old
        // value.
        int selectedIndex = powerList.indexOf(selectedValue);
        singleChoiceDialog.setSingleChoiceItems(items, selectedIndex, (dialog, which) -> selectedValue = powerList.get(which));
        singleChoiceDialog.setNegativeButton(R.string.common_cancel, null);
        singleChoiceDialog.setPositiveButton(R.string.common_sure, (dialog, which) -> {
            mSharedPreferences.edit().putInt(TX_POWER_KEY, selectedValue).apply();
            updateSummary();
            PcsCmdTask task = new PcsCmdTask(pcsProfile, 4);
            task.cmd.setPos(0);
            task.cmd.put(PcsProfile.CMD_SET_TX_POWER, 1);
            // Power goes out as a sign flag and then the absolute value. For example, -21 is sent
            // as 0x01, 21 and 5 as 0x00, 5.
            if (selectedValue >= 0) {
                task.cmd.put(0x00, 1);
                task.cmd.put(selectedValue, 1);
            } else {
                task.cmd.put(0x01, 1);
                task.cmd.put(-selectedValue, 1);
            }
            executeCmd(task, R.string.pcs_applying_tx_power);
        });
        singleChoiceDialog.create().show();
    }

    /**
     * Dialog order and device codes differ: position 2, "32MHz(cpll)", stores and sends code 5,
     * and position 5, "16MHz(xo)", sends code 2.
     */
    private void showSysFreq() {
        if (alertNoConnection()) {
            return;
        }
        int[] freqValues = {0, 1, 5, 3, 4, 2};
        String[] freqStrings = {"64MHz", "48MHz", "32MHz(cpll)", "24MHz", "16MHz", "16MHz(xo)"};
        ArrayList<Integer> valueArray = new ArrayList<>();
        for (int value : freqValues) {
            valueArray.add(value);
        }
        // With nothing stored, the default 0 preselects 64MHz here, even though the summary still
        // shows not available.
        int value = mSharedPreferences.getInt(SYS_FREQ_KEY, 0);
        int[] curValue = {value};
        AlertDialog.Builder singleChoiceDialog = new AlertDialog.Builder(requireContext());
        singleChoiceDialog.setTitle(R.string.pcs_set_sys_freq_title);
        singleChoiceDialog.setSingleChoiceItems(freqStrings, valueArray.indexOf(value), (dialog, which) -> curValue[0] = valueArray.get(which));
        singleChoiceDialog.setNegativeButton(R.string.common_cancel, null);
        singleChoiceDialog.setPositiveButton(R.string.common_sure, (dialog, which) -> {
            mSharedPreferences.edit().putInt(SYS_FREQ_KEY, curValue[0]).apply();
            updateSummary();
            // 2 bytes: the command byte and the 1-byte frequency code.
            PcsCmdTask task = new PcsCmdTask(pcsProfile, 2);
            task.cmd.setPos(0);
            task.cmd.put(PcsProfile.CMD_SET_SYS_FREQ, 1);
            task.cmd.put(curValue[0], 1);
            executeCmd(task, R.string.pcs_applying_sys_freq);
        });
        singleChoiceDialog.create().show();
    }

    /**
     * Handles only notify events whose sender is this profile's TX characteristic, and shows each
     * payload as a hex string.
     */
    @Override
    public void onEvent(Object sender, int evtId, Object evtData) {
        if (pcsProfile != null && sender == pcsProfile.getPcsTx()) {
            //noinspection SwitchStatementWithTooFewBranches
            switch (evtId) {
                case GBGattCharacteristic.EVT_NOTIFY: // notification received
                    String value = HexUtil.encodeHexStr((byte[]) evtData);
                    textNotifyData.setText(value);
                    break;
            }
        }
    }

    /**
     * Every device setting command goes through here: the resource string names the task and
     * titles the dialog. Unlike the notify switch's dialogs, this one does not close itself, so
     * the user sees the result.
     */
    private void executeCmd(PcsCmdTask task, int resId) {
        String name = getString(resId);
        task.setName(name);
        new SettingParamDialog()
                .setHost(this)
                .setTitle(name)
                .setOneshot()
                .setDelay(0)
                .setAutoDismiss(false)
                .bind(task)
                .startTask();
    }
}
