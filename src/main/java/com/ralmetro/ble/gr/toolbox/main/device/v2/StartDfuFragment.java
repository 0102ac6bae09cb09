/*
 * Sends a user-edited hex command to the DFU control characteristic of the connected device, then
 * disconnects and scans for the device to reappear, matching by MAC or by name. If the task queue
 * finishes without error, it opens DfuActivity with the found device's address and finishes the
 * parent ConnectionFragment. onCreateView calls loadSetting to fill the fields, and onClick calls
 * saveSetting after starting the queue. Both go through static maps keyed by targetAddress, so the
 * entries outlive any single dialog and are shared by every instance in the process.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.ralmetro.ble.gr.libdfu.define.DfuUuid;
import com.ralmetro.ble.gr.toolbox.app.dfu.DfuActivity;
import com.ralmetro.ble.gr.toolbox.main.R;
import com.ralmetro.ble.libble.misc.FindDeviceTask;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattService;
import com.ralmetro.ble.libble.v2.gb.procedure.GBGattProcedureWrite;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.ITaskResult;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.task.TaskQueue;
import com.ralmetro.ble.libcomx.task.util.DelayTask;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;
import com.ralmetro.ble.libcomx.util.HexStringParser;
import com.ralmetro.ble.libuihelper.ble.blecenter.BaseBleDeviceFragment;
import com.ralmetro.ble.libuihelper.dialog.TaskBusyDialog;
import com.ralmetro.ble.libuihelper.input.DebouncedClickListener;
import com.ralmetro.ble.libuihelper.input.filter.HexInputFilter;
import com.ralmetro.ble.libuihelper.logger.Log;
import com.ralmetro.ble.libuihelper.sublayout.ValueEditorHolder;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

import java.util.HashMap;
import java.util.List;

public class StartDfuFragment extends BaseBleDeviceFragment implements View.OnClickListener, IEventListener<Object>, CompoundButton.OnCheckedChangeListener {
    /**
     * Kept from the inflater because it is still needed after dismiss(): onEvent uses it to start
     * DfuActivity, and the find task uses it for its connection check.
     */
    private Context mCtx;
    private Fragment parentFragment;

    private final ValueEditorHolder dataHolder = new ValueEditorHolder();
    private RadioButton nameRb;
    private EditText nameEd;
    private RadioButton macRb;
    private EditText macEd;
    private Button increaseBtn;
    private Button decreaseBtn;
    private Button okBtn;
    private Button cancelBtn;

    /**
     * Per-device memory of the last inputs, keyed by targetAddress. In settingForOpt, 0 means MAC
     * mode and 1 means name mode. The capacity of 8 is only an initial size, not a limit.
     */
    private static final HashMap<String, String> settingForDat = new HashMap<>(8);
    private static final HashMap<String, String> settingForName = new HashMap<>(8);
    private static final HashMap<String, String> settingForMac = new HashMap<>(8);
    private static final HashMap<String, Integer> settingForOpt = new HashMap<>(8);

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mCtx = inflater.getContext();
        parentFragment = getParentFragment();
        View root = inflater.inflate(R.layout.toolbox_fragment_start_dfu, container, false);

        nameRb = root.findViewById(R.id.toolbox_name_rb);
        nameEd = root.findViewById(R.id.toolbox_name_ed);
        macRb = root.findViewById(R.id.toolbox_mac_rb);
        macEd = root.findViewById(R.id.toolbox_mac_ed);
        increaseBtn = root.findViewById(R.id.toolbox_increase_btn);
        decreaseBtn = root.findViewById(R.id.toolbox_decrease_btn);
        okBtn = root.findViewById(R.id.toolbox_ok_btn);
        cancelBtn = root.findViewById(R.id.toolbox_cancel_btn);

        nameRb.setOnCheckedChangeListener(this);
        macRb.setOnCheckedChangeListener(this);
        // The default of 20 applies when there is no target. Otherwise the size is the MTU minus
        // the 3-byte ATT header, for example MTU 247 gives 244. This size is passed to the hex
        // editor below.
        int mtuSize = 20;
        if (targetDevice != null) {
            mtuSize = targetDevice.getGatt().getMtu() - 3;
            nameEd.setFilters(new InputFilter[] {new InputFilter.LengthFilter(254)});
            // 17 characters fits six two-digit hex bytes plus five colons. The hex filter is told
            // to also accept ':'.
            macEd.setFilters(new InputFilter[] {new InputFilter.LengthFilter(17), new HexInputFilter().setSpecialChars(':')});
            // loadSetting checks one of the radio buttons, which runs onCheckedChanged through the
            // listeners attached above. The two lines after it re-sync both edit fields
            // explicitly.
            loadSetting();
            nameEd.setEnabled(nameRb.isChecked());
            macEd.setEnabled(macRb.isChecked());
        }

        dataHolder.attachView(root.findViewById(R.id.toolbox_data_ed))
                .enableHexInput(mtuSize, false);

        DebouncedClickListener listener = new DebouncedClickListener(this);
        okBtn.setOnClickListener(listener);
        cancelBtn.setOnClickListener(listener);

        // Unlike OK and Cancel, the MAC step buttons are not debounced, so rapid taps each change
        // the address.
        increaseBtn.setOnClickListener(this);
        decreaseBtn.setOnClickListener(this);

        return root;
    }

    @Override
    public void onClick(View v) {
        if (v == okBtn) {
            dismiss();
            if (targetDevice != null) {
                List<GBGattService> svcList = targetDevice.getGatt().getService(DfuUuid.DFU_SERVICE_UUID);
                // A missing DFU service or control characteristic makes OK do nothing except close
                // the dialog, because dismiss() has already run.
                if (svcList.isEmpty()) {
                    return;
                }
                List<GBGattCharacteristic> chrList = svcList.get(0).getCharacteristic(DfuUuid.DFU_CONTROL_CHARACTERISTIC_UUID);
                if (chrList.isEmpty()) {
                    return;
                }
                GBGattProcedureWrite procedure = chrList.get(0).writeByCommand(dataHolder.getByteValue(), false);
                procedure.setName("JumpDfuCmd");
                FindDeviceTask task = new FindDeviceTask();
                if (macRb.isChecked()) {
                    // addMac(0) applies no step. It reformats the field, or fills it from
                    // targetAddress when empty, and returns the text used as the scan filter.
                    task.setScanFilter(addMac(0));
                } else {
                    CharSequence text = nameEd.getText();
                    // An empty name field falls back to the device's GATT name. That name is
                    // written back into the field, so saveSetting stores it.
                    if (text.length() < 1 && targetDevice != null) {
                        text = targetDevice.getGatt().getName();
                        nameEd.setText(text);
                    }
                    task.setNameFilter(text.toString());
                    task.setScanFilter(-60);
                }

                // The value is the connection timeout times 10, with a floor of 4000. For example,
                // 400 gives 4000, 600 gives 6000, and 100 would give 1000, which is raised to
                // 4000. The find wait then adds 2000.
                int connectionTimeout = Math.max(targetDevice.getGatt().getConnectionParameter().timeout * 10, 4000);
                int findDeviceTimeout = connectionTimeout + 2_000;
                int cancelTimeout = 20_000;
                int waitForDfuTimeout = 3_000;
                TaskQueue queue = new TaskQueue();
                // The queue's overall limit is the sum of the stages, for example 20000 + 6000 +
                // 3000 = 29000. Aborting on exception stops the queue as soon as the write or
                // disconnect fails. waitForDfuTimeout adds only to this sum.
                queue.setQueueTimeout(cancelTimeout + findDeviceTimeout + waitForDfuTimeout)
                        .setAbortOnException(true)
                        .setName("StartDFU")
                        .setOneshot(true)
                        .setLogger(Log.getLogger())
                        .evtFinished().setExecutor(UiExecutor.getDefault()).register(this);
                // The order is fixed: write the command, disconnect, wait findDeviceTimeout, then
                // search for up to 20 s. The queue result drives onEvent on the UI executor.
                queue.addTask(procedure);
                queue.addTask(targetDevice.getGatt().disconnect(true));
                queue.addTask(new DelayTask(findDeviceTimeout).setDebug(true).setName("WaitConnectionTimeout"));
                queue.addTask2(task).setCheckConnected(true, mCtx).setTimeout(cancelTimeout).setName("FindDevice");
                new TaskBusyDialog().setHost(getActivity()).bind(queue).setOneshot().setAutoDismiss(true).startTask();
                // Settings are saved only on the OK path that reaches the queue, after any name
                // fallback has been applied.
                saveSetting();
            }
        } else if (v == increaseBtn) {
            addMac(1);
        } else if (v == decreaseBtn) {
            addMac(-1);
        } else if (v == cancelBtn) {
            dismiss();
        }
    }

    @Override
    public void onEvent(Object src, int evtType, Object evtData) {
        // 342: task queue finished
        if (evtType == Task.EVT_FINISHED) {
            ITaskResult result = (ITaskResult) evtData;
            final TaskQueue queue = (TaskQueue) src;
            // On success the device is taken from the queue's input parameter, keyed by the
            // BluetoothDevice class name. If it is absent, DfuActivity starts without the address
            // extra.
            if (result.getError() == null) {
                Intent intent = new Intent();
                intent.setClass(mCtx, DfuActivity.class);
                BluetoothDevice dev = (BluetoothDevice) queue.getInputParameter(BluetoothDevice.class.getName());
                if (dev != null) {
                    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, dev.getAddress());
                }
                mCtx.startActivity(intent);

                // All done, finish the ConnectionFragment.
                if (parentFragment instanceof ConnectionFragment) {
                    ((ConnectionFragment) parentFragment).finish();
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The two radio buttons are kept mutually exclusive here. Checking one unchecks the other,
        // which calls back into this method with the opposite value and toggles its edit field.
        // The recursion stops because CompoundButton notifies only on an actual state change.
        if (buttonView == macRb) {
            macEd.setEnabled(isChecked);
            nameRb.setChecked(!isChecked);
        } else if (buttonView == nameRb) {
            nameEd.setEnabled(isChecked);
            macRb.setChecked(!isChecked);
        }
    }

    private void loadSetting() {
        if (targetDevice == null) {
            return;
        }
        String temp;
        temp = settingForDat.get(targetAddress);
        // An empty stored string counts as missing, so the fixed hex default is used instead.
        if (temp == null || temp.length() < 1) {
            temp = "444F4F47";
        }
        dataHolder.setValue(temp);

        temp = settingForName.get(targetAddress);
        if (temp == null || temp.length() < 1) {
            temp = targetDevice.getGatt().getName();
        }
        nameEd.setText(temp);

        temp = settingForMac.get(targetAddress);
        if (temp == null || temp.length() < 1) {
            temp = targetDevice.getGatt().getAddress();
        }
        macEd.setText(temp);

        // A missing or 0 option selects MAC mode, and any other stored value selects name mode.
        Integer opt = settingForOpt.get(targetAddress);
        if (opt == null) {
            macRb.setChecked(true);
        } else {
            if (opt == 0) {
                macRb.setChecked(true);
            } else {
                nameRb.setChecked(true);
            }
        }
    }

    private void saveSetting() {
        if (targetDevice == null) {
            return;
        }
        // The raw editor text is stored as it is, and loadSetting later feeds it back through
        // dataHolder.setValue.
        settingForDat.put(targetAddress, dataHolder.valueEd.getText().toString());
        settingForName.put(targetAddress, nameEd.getText().toString());
        settingForMac.put(targetAddress, macEd.getText().toString());
        settingForOpt.put(targetAddress, macRb.isChecked() ? 0 : 1);
    }

    private String addMac(int step) {
        CharSequence text = macEd.getText();
        // An empty field is filled with targetAddress and returned unchanged, ignoring the step.
        if (text.length() < 1 && targetAddress != null) {
            macEd.setText(targetAddress);
            return targetAddress;
        }

        // The address is stepped as one long value and rewritten as six separated bytes, so a step
        // of 0 only normalises the text. The cursor is moved to the end after the rewrite.
        long mac = HexStringParser.parseLong(text) + step;
        String s = new HexStringBuilder(17).setSeparator(":").put(mac, 6, true).toString();
        macEd.setText(s);
        macEd.setSelection(s.length());

        return s;
    }
}
