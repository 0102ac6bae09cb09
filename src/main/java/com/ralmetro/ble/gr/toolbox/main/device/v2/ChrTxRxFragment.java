/*
 * Fragment tab for exercising one GATT characteristic of the connected device. The user picks a
 * service and then a characteristic from dialogs, and the characteristic's properties decide which
 * of the transmit, receive-record and data-rate panels are shown. Sending builds a byte stream
 * from typed text, hex input or a chosen file and hands it to a ChrTxCtrlHolder, which writes it
 * to the selected characteristic. Written, notified and indicated bytes come back through onEvent,
 * feed the DataRateMeter and the counters, and received bytes are appended to a file while the
 * record switch is on. The meter's update events arrive on the UI executor and redraw the chart
 * and the instant and average rate labels.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.ralmetro.ble.gr.toolbox.common.chart.LineChartScrollData;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.gr.toolbox.main.R;
import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuidDatabase;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattService;
import com.ralmetro.ble.libcomx.event.EventDisposer;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.file.DelayedStreamWriter;
import com.ralmetro.ble.libcomx.util.DataRateMeter;
import com.ralmetro.ble.libuihelper.ble.blecenter.BaseBleDeviceFragment;
import com.ralmetro.ble.libuihelper.dialog.EasySelectDialog;
import com.ralmetro.ble.libuihelper.sublayout.FileSelectorHolder;
import com.ralmetro.ble.libuihelper.sublayout.GenericSelectHolder;
import com.ralmetro.ble.libuihelper.sublayout.ValueEditorHolder;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.util.List;
import java.util.UUID;

/**
 * The fragment is its own click, event, radio-group and switch listener, so each callback
 * dispatches by comparing the source view or event source by identity.
 */
public class ChrTxRxFragment extends BaseBleDeviceFragment implements
        View.OnClickListener, IEventListener<Object>, RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Characteristic that is written to and listened to; it is null until one is picked, and it is
     * replaced only through setChr.
     */
    private GBGattCharacteristic selectedChr;
    private TextView chrPropertyTv;
    private GenericSelectHolder chrHolder;

    /**
     * Holds the subscriptions to the selected characteristic's events, so they can be dropped
     * together when another characteristic is chosen or the fragment is destroyed.
     */
    private final EventDisposer chrDisposer = new EventDisposer();
    /**
     * Writer for the receive record file; it is non-null only while the record switch is on and an
     * output stream could be opened.
     */
    private DelayedStreamWriter streamWriter;
    private SwitchCompat recordSwitch;

    // Data Rate meter & Rx Tx data cnt.
    private View dataRateLayout;
    private TextView dataRateTv;
    private TextView dataRateAvgTv;
    private Button clearBtn;
    private LineChart dataRateLineChart;
    private TextView rxCntTv;
    private TextView txCntTv;

    /**
     * Accumulates byte counts from both directions; it runs between onResume and onPause, and its
     * update events drive the chart and the rate labels.
     */
    private final DataRateMeter dataRateMeter = new DataRateMeter();
    /**
     * Chart entries created with a capacity argument of 60, which matches the x axis range of 1 to
     * 60 set in onCreateView; onEvent also iterates it directly to compute the average.
     */
    private final LineChartScrollData chartData = new LineChartScrollData(60).setOffset(1, 1);
    private Spinner writeTypeSpinner;
    private ValueEditorHolder repeatHolder;
    private ValueEditorHolder txDataHolder;
    /**
     * Runs the transmit loop. Its configuration fields are filled from the UI just before start in
     * onClick, and its started event locks or unlocks the controls.
     */
    private final ChrTxCtrlHolder txCtrlHolder = new ChrTxCtrlHolder();
    private ValueEditorHolder dataRateLimitHolder;
    private View txLayout;
    private FileSelectorHolder rxHolder;
    private FileSelectorHolder txFileHolder;

    private CheckBox repeatCb;
    private Button sendBtn;
    private RadioGroup txDataTypeRg;

    /**
     * Formats KB/s values with one decimal place, e.g. 12.36 becomes 12.4 and 0.04 becomes 0.0.
     */
    public static final DecimalFormat RATE_FORMATTER = new DecimalFormat("#0.0");
    /**
     * Reused buffers, so each rate update formats into the same StringBuffer; each buffer is
     * cleared before use because this DecimalFormat.format overload appends to it.
     */
    public final StringBuffer BUF_DATA_RATE = new StringBuffer(6);
    public final StringBuffer BUF_DATA_RATE_AVG = new StringBuffer(6);
    /**
     * Required by the appending DecimalFormat.format overload; the position it reports is never
     * read.
     */
    public final FieldPosition RATE_FIELD_POS = new FieldPosition(0);

    /**
     * Gates writing of notified or indicated bytes to streamWriter.
     */
    private boolean recordingRx = false;
    /**
     * These flags record whether the characteristic supports write with response and write without
     * response; the write type spinner is enabled only when both are true.
     */
    private boolean writeReq = false, writeCmd = false;

    /**
     * Byte totals sent and received since the last clear; onEvent updates them and the clear
     * button resets them.
     */
    private int txCnt = 0, rxCnt = 0;

    /**
     * Builds all panels and wires the listeners. The transmit, receive and data-rate panels start
     * hidden until setChr shows the ones the chosen characteristic supports.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = inflater.getContext();
        View view = inflater.inflate(R.layout.toolbox_fragment_chr_tx_rx, container, false);
        this.setTabTitle(getString(R.string.toolbox_chr_util));

        // The action button of the characteristic row opens the service and characteristic
        // selector through onClick.
        chrHolder = new GenericSelectHolder().attachView(view.findViewById(R.id.toolbox_chr_info_layout));
        chrHolder.actionBtn.setOnClickListener(this);
        chrPropertyTv = chrHolder.root.findViewById(R.id.toolbox_chr_property_tv);

        // Data Rate meter & Rx Tx data cnt.
        dataRateLayout = view.findViewById(R.id.toolbox_data_rate_layout);
        dataRateLineChart = dataRateLayout.findViewById(R.id.toolbox_data_rate_line_chart);
        // Line Chart
        dataRateLineChart.getAxisRight().setEnabled(false);
        dataRateLineChart.getDescription().setText("KB/s");
        YAxis axisLeft = dataRateLineChart.getAxisLeft();
        axisLeft.setAxisMinimum(0);
        axisLeft.setAxisMaximum(200);
        XAxis xAxis = dataRateLineChart.getXAxis();
        xAxis.setAxisMinimum(1);
        xAxis.setAxisMaximum(60);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // Data set
        LineDataSet set = new LineDataSet(this.chartData, this.getString(R.string.toolbox_data_rate_instant_legend));
        set.setColor(ContextCompat.getColor(ctx, R.color.colorAccentBlue));
        set.setCircleColor(ContextCompat.getColor(ctx, R.color.colorAccentBlue));
        dataRateLineChart.setData(new LineData(set));
        dataRateLineChart.invalidate();
        // data rate value
        this.dataRateTv = dataRateLayout.findViewById(R.id.toolbox_data_rate_tv);
        this.dataRateAvgTv = dataRateLayout.findViewById(R.id.toolbox_avg_data_rate_tv);
        this.clearBtn = dataRateLayout.findViewById(R.id.toolbox_clear_btn);
        clearBtn.setOnClickListener(this);
        // rx, tx data count.
        rxCntTv = dataRateLayout.findViewById(R.id.toolbox_rx_count_tv);
        txCntTv = dataRateLayout.findViewById(R.id.toolbox_tx_count_tv);
        //
        dataRateMeter.setMaxIdleCnt(1);
        // Because the subscription uses the UI executor and uiEventDisposer, onEvent for the meter
        // runs on the main thread and can update views directly.
        dataRateMeter.evtUpdated().subEvent(this).setDisposer(uiEventDisposer).setExecutor(UiExecutor.getDefault()).register(this);

        // The receive holder selects a file to write to. Its selection event reaches onEvent,
        // which turns recording off, so the new file is opened the next time the switch is turned
        // on.
        rxHolder = new FileSelectorHolder()
                .setHost(this)
                .attachView(view.findViewById(R.id.toolbox_chr_rx_layout))
                .setWriteFile(true);
        rxHolder.evtSelected().register(this);
        // The record switch is looked up only when the holder found its root view.
        if (rxHolder.root != null) {
            recordSwitch = rxHolder.root.findViewById(R.id.toolbox_record_rx_switch);
            recordSwitch.setOnCheckedChangeListener(this);
        }

        txLayout = view.findViewById(R.id.toolbox_chr_tx_layout);
        // This holder is not attached to a layout. Its file name view is the same edit text used
        // for typed data, so one field shows the text, the hex or the chosen file name, depending
        // on the data type.
        txFileHolder = new FileSelectorHolder().setHost(this);
        txFileHolder.fileNameTv = txLayout.findViewById(R.id.toolbox_tx_data_ed);
        txFileHolder.selectBtn = txLayout.findViewById(R.id.toolbox_select_file_btn);
        txFileHolder.selectBtn.setOnClickListener(txFileHolder);
        txDataHolder = new ValueEditorHolder()
                .attachView(txFileHolder.fileNameTv)
                .enableTextInput();
        txDataTypeRg = txLayout.findViewById(R.id.toolbox_tx_data_type_rg);
        txDataTypeRg.setOnCheckedChangeListener(this);
        RadioButton strRb = txLayout.findViewById(R.id.toolbox_tx_data_type_str_rb);
        // Checking the string button after the listener is registered runs onCheckedChanged once,
        // which sets the field to text input limited to 1024.
        strRb.setChecked(true);

        writeTypeSpinner = txLayout.findViewById(R.id.toolbox_write_type_spinner);
        writeTypeSpinner.setSelection(1); // Write Command type default.
        // The rate limit field accepts up to 3 digits, so at most 999; the repeat interval field
        // accepts up to 9 digits.
        dataRateLimitHolder = new ValueEditorHolder()
                .attachView(txLayout.findViewById(R.id.toolbox_data_rate_limit_ed))
                .enableNumInput()
                .setInputLengthLimit(3);
        repeatHolder = new ValueEditorHolder()
                .attachView(txLayout.findViewById(R.id.toolbox_repeat_interval_ed))
                .enableNumInput()
                .setInputLengthLimit(9);
        repeatCb = txLayout.findViewById(R.id.toolbox_repeat_cb);
        sendBtn = txLayout.findViewById(R.id.toolbox_send_btn);
        sendBtn.setOnClickListener(this);

        // Started events from the transmit holder arrive on the UI thread, where onEvent locks or
        // unlocks the settings controls.
        txCtrlHolder.evtStarted.subEvent(this).setDisposer(uiEventDisposer).setExecutor(UiExecutor.getDefault()).register(this);


        txLayout.setVisibility(View.GONE);
        rxHolder.setVisibility(View.GONE);
        dataRateLayout.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTabDesc(getTargetAddress());
        // The meter runs only while the fragment is resumed, so no rate updates arrive while it is
        // paused.
        dataRateMeter.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        dataRateMeter.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ChrTxCtrlHolder h = txCtrlHolder;
        // A running transmission is stopped before the characteristic subscriptions and the record
        // file are released.
        if (h.isStarted()) h.stop();
        // Leaves the selected characteristic and closes the record file.
        chrDisposer.disposeAll(this);
        if (streamWriter != null) {
            streamWriter.close();
            streamWriter = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == chrHolder.actionBtn) {
            showChrSelector(v);
        } else if (v == clearBtn) {
            // Clear resets the chart, both counters and the rate labels; the meter itself keeps
            // running.
            chartData.clear();
            dataRateLineChart.invalidate();
            rxCnt = 0;
            txCnt = 0;
            updateDataCntTv();
            dataRateTv.setText(R.string.libuihelper_na);
            dataRateAvgTv.setText(R.string.libuihelper_na);
        } else if (v == sendBtn) {
            // The send button toggles: while a transmission is running, a click only stops it.
            ChrTxCtrlHolder h = txCtrlHolder;
            if (h.isStarted()) {
                h.stop();
                return;
            }
            if (targetDevice == null || !targetDevice.getGatt().isConnected()) {
                ToastUtil.info(v.getContext(), R.string.device_please_connect_device).show();
                return;
            }
            // In file mode the field holds the file name or the no-file text, so this non-empty
            // check also passes there.
            if (txDataHolder.valueEd.length() <= 0) {
                ToastUtil.info(v.getContext(), R.string.dfu_please_input_data).show();
                return;
            }
            // update data stream and it's size from selected type.
            int id = txDataTypeRg.getCheckedRadioButtonId();
            if (id == R.id.toolbox_tx_data_type_str_rb) {
                byte[] data = txDataHolder.valueEd.getText().toString().getBytes();
                h.datStream = new ByteArrayInputStream(data);
                h.datSize = data.length;
            } else if (id == R.id.toolbox_tx_data_type_hex_rb) {
                byte[] data = txDataHolder.getByteValue();
                h.datStream = new ByteArrayInputStream(data);
                h.datSize = data.length;
            } else if (id == R.id.toolbox_tx_data_type_file_rb) {
                h.datStream = txFileHolder.openInputStream();
                // For files, the size comes from the holder's recorded file size, narrowed to int.
                h.datSize = (int) txFileHolder.selectedFileSize;
            } else return;
            // update data stream and it's size finished.
            if (h.datStream == null) {
                ToastUtil.info(v.getContext(), R.string.libuihelper_no_selected_file).show();
                return;
            }

            // Settings are copied into the holder at start. Spinner position 0 selects write with
            // response, matching setChr, which selects position 1 for the command type.
            h.spdLimitKBps = dataRateLimitHolder.getValue();
            h.repeat = repeatCb.isChecked();
            h.repeatInterval = repeatHolder.getValue();
            h.start(selectedChr, writeTypeSpinner.getSelectedItemPosition() == 0);
        }
    }

    /**
     * A single handler serves four sources, compared by identity: the selected characteristic, the
     * rate meter, the receive file holder and the transmit holder.
     */
    @Override
    public void onEvent(Object src, int evtType, Object evtData) {
        if (src == selectedChr) {
            if (evtType == GBGattCharacteristic.EVT_WRITTEN) { // when write event happens, update write length. ex. command type
                // Written bytes count toward the meter and the transmit total.
                byte[] data = (byte[]) evtData;
                if (data != null) {
                    dataRateMeter.addDataLength(data.length);
                    txCnt += data.length;
                }
            } else if (evtType == GBGattCharacteristic.EVT_NOTIFY || evtType == GBGattCharacteristic.EVT_INDICATE) { //when notify or indicate, update read length.
                // Received bytes feed the same meter, so the plotted rate combines both
                // directions.
                byte[] data = (byte[]) evtData;
                if (data != null) {
                    dataRateMeter.addDataLength(data.length);
                    rxCnt += data.length;
                    // Bytes are recorded only while the switch is on and the writer is open.
                    if (recordingRx && streamWriter != null) {
                        streamWriter.write(data);
                    }
                }
            }
        } else if (src == dataRateMeter) { // update data rate report in MAIN UI.
            // The meter speed is divided by 1024 to get KB/s, e.g. a speed of 51200 gives 50.0.
            float dataRate = dataRateMeter.getSpeed() / 1024f;
            chartData.add(dataRate);
            dataRateLineChart.notifyDataSetChanged();
            dataRateLineChart.invalidate();
            //
            BUF_DATA_RATE.delete(0, BUF_DATA_RATE.length());
            dataRateTv.setText(RATE_FORMATTER.format(dataRate, BUF_DATA_RATE, RATE_FIELD_POS));
            //
            float count = 0;
            float sum = 0;
            for (Entry entry : chartData) {
                float val = entry.getY();
                if (val > 0) {
                    sum += val;
                    count++;
                }
            }
            dataRate = count > 0 ? sum / count : 0;
            BUF_DATA_RATE_AVG.delete(0, BUF_DATA_RATE_AVG.length());
            dataRateAvgTv.setText(RATE_FORMATTER.format(dataRate, BUF_DATA_RATE_AVG, RATE_FIELD_POS));
            //
            updateDataCntTv();
        } else if (src == rxHolder && evtType == 236) { // file selected
            // A newly chosen record file turns the switch off, which closes any writer on the old
            // file through onCheckedChanged.
            recordSwitch.setChecked(false);
        } else if (src == txCtrlHolder) {
            // While sending, every setting is locked. When sending stops, the spinner is
            // re-enabled only if the characteristic supports both write types.
            boolean started = txCtrlHolder.isStarted();
            boolean enable = !started;
            chrHolder.setEnabled(enable);
            repeatCb.setEnabled(enable);
            repeatHolder.setEnabled(enable);
            dataRateLimitHolder.setEnabled(enable);
            txFileHolder.setEnabled(enable);
            writeTypeSpinner.setEnabled(writeReq && writeCmd && enable);
            txDataTypeRg.setEnabled(enable);
            for (int i = 0, n = txDataTypeRg.getChildCount(); i < n; i++)
                txDataTypeRg.getChildAt(i).setEnabled(enable);
            // In file mode the data field stays disabled as a name display, so it is not
            // re-enabled here.
            if (txDataTypeRg.getCheckedRadioButtonId() != R.id.toolbox_tx_data_type_file_rb)
                txDataHolder.setEnabled(enable);
            // update button txt
            if (started) sendBtn.setText(R.string.libuihelper_stop);
            else sendBtn.setText(R.string.connect_send);
        }
    }

    /**
     * A counter shows N/A when its direction's panel is hidden, e.g. the receive count for a
     * characteristic without notify or indicate.
     */
    private void updateDataCntTv() {
        if (rxHolder.root != null && rxHolder.root.getVisibility() == View.VISIBLE)
            rxCntTv.setText(String.valueOf(rxCnt));
        else rxCntTv.setText(R.string.libuihelper_na);
        if (txLayout.getVisibility() == View.VISIBLE)
            txCntTv.setText(String.valueOf(txCnt));
        else txCntTv.setText(R.string.libuihelper_na);
    }

    /**
     * Switching the data type converts the field contents. Text to hex keeps the same bytes shown
     * as hex, e.g. "AB" becomes 0x41 0x42, and hex to text decodes the bytes as a string. Leaving
     * file mode clears the field, because it held a file name.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        EditText ed = txDataHolder.valueEd;
        int visible = View.GONE;
        if (checkedId == R.id.toolbox_tx_data_type_hex_rb) {
            if (!ed.isEnabled()) {
                ed.setEnabled(true);
                txDataHolder.enableHexInput(1024, false);
                ed.setText("");
            } else {
                String str = ed.getText().toString();
                txDataHolder.enableHexInput(1024, false);
                txDataHolder.setValue(str.getBytes());
            }
            visible = View.GONE;
        } else if (checkedId == R.id.toolbox_tx_data_type_str_rb) {
            if (!ed.isEnabled()) {
                ed.setEnabled(true);
                txDataHolder.enableTextInput();
                ed.setText("");
            } else {
                byte[] bytes = txDataHolder.getByteValue();
                txDataHolder.enableTextInput();
                ed.setText(new String(bytes));
            }
            txDataHolder.setInputLengthLimit(1024);
            visible = View.GONE;
        } else if (checkedId == R.id.toolbox_tx_data_type_file_rb) {
            // File mode disables editing and shows the selected file name or the no-file text;
            // only this mode shows the file select button.
            ed.setEnabled(false);
            txDataHolder.enableTextInput();
            String name = txFileHolder.getSelectedFileName();
            if (name != null) ed.setText(name);
            else ed.setText(R.string.libuihelper_no_selected_file);
            visible = View.VISIBLE;
        }
        if (txFileHolder.selectBtn != null)
            txFileHolder.selectBtn.setVisibility(visible);
    }

    /**
     * Two chained dialogs: picking a service opens a list of its characteristics, and picking one
     * of those calls setChr and fills the name, UUID and property row.
     */
    private void showChrSelector(View view) {
        if (targetDevice == null || !targetDevice.getGatt().isConnected()) {
            ToastUtil.info(view.getContext(), R.string.device_please_connect_device).show();
            return;
        }
        List<GBGattService> svcs = targetDevice.getGatt().getServices();
        // Each item shows the known name from DefinedUuidDatabase, or N/A, with the UUID as its
        // description.
        new EasySelectDialog<GBGattService>(view).setItemList(svcs).setConverter((i, svc, nameStr, descStr) -> {
            UUID uuid = svc.getUuid();
            DefinedUuid defUuid = DefinedUuidDatabase.get(uuid);
            if (defUuid != null) nameStr.append(defUuid.name);
            else nameStr.append("N/A");
            descStr.append(uuid.toString());
        }).setListener((i, svc) -> {
            List<GBGattCharacteristic> chrList = svc.getCharacteristics();
            new EasySelectDialog<GBGattCharacteristic>(view).setItemList(chrList).setConverter((ii, chr, nameStr, descStr) -> {
                UUID uuid = chr.getUuid();
                DefinedUuid defUuid = DefinedUuidDatabase.get(uuid);
                if (defUuid != null) nameStr.append(defUuid.name);
                else nameStr.append("N/A");
                descStr.append(uuid.toString());
            }).setListener((ii, chr) -> {
                setChr(chr);
                UUID uuid = chr.getUuid();
                DefinedUuid defUuid = DefinedUuidDatabase.get(uuid);
                String name = "N/A";
                if (defUuid != null) name = defUuid.name;
                chrHolder.setNameValue(name, uuid.toString());
                final int property = chr.getProperty();
                // Builds a comma-separated list of supported properties and trims the trailing
                // comma and space, e.g. READ and NOTIFY give "READ, NOTIFY", and no flags give an
                // empty string.
                StringBuilder proper = new StringBuilder();
                if ((property & BluetoothGattCharacteristic.PROPERTY_READ) != 0) proper.append("READ, ");
                if ((property & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)
                    proper.append("WRITE NO RESPONSE, ");
                if ((property & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) proper.append("WRITE, ");
                if ((property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) proper.append("NOTIFY, ");
                if ((property & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) proper.append("INDICATE, ");
                if (proper.length() > 0) {
                    proper.deleteCharAt(proper.length() - 1);
                    proper.deleteCharAt(proper.length() - 1);
                }
                chrPropertyTv.setText(proper.toString());
            }).setTitle(R.string.toolbox_select_chr_title).show();
        }).setTitle(R.string.toolbox_select_svc_title).show();
    }

    /**
     * Moves the event subscriptions from the previous characteristic to the new one and shows only
     * the panels its properties allow.
     */
    private void setChr(GBGattCharacteristic chr) {
        GBGattCharacteristic old = this.selectedChr;
        this.selectedChr = chr;

        // Old subscriptions are dropped twice over: through the disposer, and by removing this
        // listener from each event of the old characteristic.
        chrDisposer.disposeAll(this);
        if (old != null) {
            old.evtIndicate().remove(this);
            old.evtNotify().remove(this);
            old.evtWritten().remove(this);
        }
        // New subscriptions go to chrDisposer, so the next setChr or onDestroy can release them.
        chr.evtIndicate().subEvent(this).setDisposer(chrDisposer).register(this);
        chr.evtNotify().subEvent(this).setDisposer(chrDisposer).register(this);
        chr.evtWritten().subEvent(this).setDisposer(chrDisposer).register(this);

        final int property = chr.getProperty();
        // The rate panel is hidden first, then shown again if either writing or notify/indicate
        // applies.
        dataRateLayout.setVisibility(View.GONE);
        writeReq = (property & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0; // write
        writeCmd = (property & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0; // write without response
        // When both write types exist, the spinner defaults to position 1 and stays enabled; with
        // only one type, it is locked on that type's position.
        if (writeReq || writeCmd) {
            txLayout.setVisibility(View.VISIBLE);
            dataRateLayout.setVisibility(View.VISIBLE);
            writeTypeSpinner.setEnabled(writeReq && writeCmd);
            writeTypeSpinner.setSelection(writeCmd ? 1 : 0);  //default select CMD
        } else txLayout.setVisibility(View.GONE);

        // notify or indicate
        if ((property & 0x30) != 0) {
            rxHolder.setVisibility(View.VISIBLE);
            dataRateLayout.setVisibility(View.VISIBLE);
        } else rxHolder.setVisibility(View.GONE);
    }

    /**
     * Turning the record switch on opens the receive file through the holder, and falls back to
     * off with a message when no stream is available. Turning it off stops recording and closes
     * the writer.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == recordSwitch) {
            if (isChecked) {
                OutputStream outputStream = rxHolder.openOutputStream(true);
                if (outputStream != null) {
                    streamWriter = new DelayedStreamWriter(outputStream);
                    recordingRx = true;
                } else {
                    ToastUtil.error(buttonView.getContext(), R.string.libuihelper_no_selected_file).show();
                    // Unchecking here calls this method again with false, which finds no writer to
                    // close.
                    buttonView.setChecked(false);
                }
            } else {
                // The flag is cleared before the writer is closed and released.
                recordingRx = false;
                if (streamWriter != null) {
                    streamWriter.close();
                    streamWriter = null;
                }
            }
        }
    }

}
