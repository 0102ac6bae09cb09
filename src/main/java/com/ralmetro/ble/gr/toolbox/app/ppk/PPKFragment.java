/*
 * Runs the live current-measurement screen. It binds a PPKCtrl to the device's PPK profile,
 * receives batches of points on the UI executor and feeds them into a LineChartHelper. After each
 * batch it recomputes time, charge, average and maximum over an index window. Chart gestures,
 * onPause and connection changes pause the stream through pauseUpdateChart, and the controller's
 * ready event resumes it. The buffered data can be exported as "x,y" CSV, and a CSV in that layout
 * can be loaded back while disconnected. The sampling frequency is lowered at construction when
 * the Bluetooth stack is limited, and can be picked from the menu while stopped.
 */
package com.ralmetro.ble.gr.toolbox.app.ppk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.ralmetro.ble.gr.toolbox.app.ppk.profile.PpkProfile;
import com.ralmetro.ble.gr.toolbox.common.base.AbstractBleFragment;
import com.ralmetro.ble.gr.toolbox.common.ui.ClickDebounceHelper;
import com.ralmetro.ble.gr.toolbox.common.util.AppUtils;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.libble.center.BleItem;
import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libcomx.event.EventDisposer;
import com.ralmetro.ble.libcomx.task.TaskQueue;
import com.ralmetro.ble.libuihelper.dialog.BusyDialog;
import com.ralmetro.ble.libuihelper.dialog.EasySelectDialog;
import com.ralmetro.ble.libuihelper.input.CountedClickListener;
import com.ralmetro.ble.libuihelper.logger.AndroidLogger;
import com.ralmetro.ble.libuihelper.sublayout.FileSelectorHolder;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class PPKFragment extends AbstractBleFragment implements View.OnClickListener {

    /**
     * Capacity given to the chart helper and the most points a loaded CSV may supply; it is also
     * the default exclusive end of the statistics window.
     */
    private int MAX_LENGTH = 40000;
    /**
     * Index window [start, end) of chart points that updateTextValue summarises; gesture end
     * narrows it to the visible x range and restore resets it to the whole buffer.
     */
    private int startPointIndex = 0, endPointIndex = MAX_LENGTH;

    private LineChart lineChart;
    private LineChartHelper chartHelper;

    private TextView timeTv, minValueTv, maxValueTv, avgValueTv, dataRateTv;
    private ImageView startIv;
    private Animation touchAnimation;
    private BusyDialog busyDialog;
    private TextView loadedDataFileNameTv;
    private boolean testMode;

    private float currentMaxValue = 0f;

    /**
     * Both totals are recomputed from zero on every updateTextValue call; the fields only hold the
     * last result.
     */
    float timeValue = 0f;
    float cuValue = 0f;

    /**
     * Time in milliseconds of the last overflow toast, read by the throttle in the error handler.
     */
    private long lastOverflowTime = 0;

    // tip about a lowered sampling rate, shown once the fragment has a context
    private int freqTipsResId = 0;

    private FileSelectorHolder loadDataSelector = new FileSelectorHolder();
    private FileSelectorHolder saveDataSelector = new FileSelectorHolder();
    private SimpleDateFormat defaultFileNameFormatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    /**
     * These registrations run at construction, before onCreateContentView; the handlers use
     * chartHelper, busyDialog and dataRateTv, which only exist once that method has run.
     */
    PPKCtrl ppkCtrl = new PPKCtrl();
    {
        ppkCtrl.evtRcvPoints().subEvent(this).setExecutor(uiExecutor).register((sender, index, value) -> {
            PPKPoint[] points = (PPKPoint[]) value;
            chartHelper.putData(points);
            updateTextValue();
        });
        ppkCtrl.evtDataRate().subEvent(this).setExecutor(uiExecutor).register2((sender, index, rate) -> {
            // The rate is divided by 1000 for display, e.g. 25000 shows as "25.00 kB/s".
            dataRateTv.setText(String.format(Locale.US, "%.2f kB/s", rate / 1000f));
        });
        ppkCtrl.evtError().subEvent(this).setExecutor(uiExecutor).register2((sender, index, error) -> {
            if (error.getCode() == PpkCtrlError.ERR_OVERFLOW) {
                // show the overflow warning at most once every 2 seconds
                long now = System.currentTimeMillis();
                if (now - lastOverflowTime > 2000) {
                    lastOverflowTime = now;
                    ToastUtil.warning(requireContext(), R.string.ppk_err_overflow).show();
                }
            } else {
                ToastUtil.error(requireContext(), error.getMsg()).show();
            }
        });
        ppkCtrl.evtBusy().subEvent(this).setExecutor(uiExecutor).register2((sender, index, busy) -> {
            if (busy) {
                busyDialog.show();
            } else {
                busyDialog.dismiss();
            }
        });
        ppkCtrl.evtReady().subEvent(this).setExecutor(uiExecutor).register2((sender, index, o) -> {
            // Once the controller reports ready, the stream restarts, but only if it is paused,
            // because resumeUpdateChart checks isPaused.
            resumeUpdateChart();
        });

        // The frequency depends on Bluetooth capability: Android O and later without LE 2M PHY
        // drop to 16.6 kHz, and older releases drop to 8.33 kHz; the tip is recorded only when
        // setFreq reports success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean le2MPhySupported = BluetoothAdapter.getDefaultAdapter().isLe2MPhySupported();
            if (!le2MPhySupported) {
                if (ppkCtrl.setFreq(PPKCtrl.SamplingFreq.FREQ_16K6)) {
                    freqTipsResId = R.string.ppk_tips_use_lower_sample_rate;
                }
            }
        } else {
            if (ppkCtrl.setFreq(PPKCtrl.SamplingFreq.FREQ_8K3)) {
                freqTipsResId = R.string.ppk_tips_low_os_version;
            }
        }
    }

    @Override
    protected void onCreateContentView(LayoutInflater inflater, View parent, FrameLayout container,
                                       Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.ppk_fragment_main, container, false);
        dataRateTv = findViewById(R.id.ppk_data_rate_tv);
        busyDialog = new BusyDialog(requireContext());
        busyDialog.setTips(R.string.ppk_please_wait);

        loadDataSelector.setHost(this);
        saveDataSelector.setHost(this);

        initView();
        initChart();

        // The tip is reset to 0 after showing, so a re-created view does not show it again.
        if (freqTipsResId != 0) {
            ToastUtil.dialog(requireContext(), freqTipsResId).show();
            freqTipsResId = 0;
        }
    }

    @Override
    protected boolean batteryServiceSupport() {
        return false;
    }

    @Override
    protected void onBindTo(BleItem targetDevice, TaskQueue initTasks, EventDisposer disposer) {
        // The MTU request is added to the bind's init task queue rather than sent directly, and
        // the command channel logs through AndroidLogger.
        PpkProfile profile = targetDevice.requireProfile(PpkProfile.class);
        initTasks.addTask(targetDevice.getGatt().setMtu(247));
        profile.getCmdTxrx().setLogger(AndroidLogger.getInstance());

        // Any connection state change pauses the chart; only a disconnect also clears the rate text.
        targetDevice.getGatt().evtStateChanged().subEvent(this).setDisposer(disposer).setExecutor(uiExecutor).register2((sender, index, state) -> {
            pauseUpdateChart();
            if (state == GBRemoteDevice.STATE_DISCONNECTED) {
                dataRateTv.setText(null);
            }
        });
        // The controller is bound after the state listener is registered and receives uiExecutor.
        ppkCtrl.bindTo(profile, uiExecutor);
    }

    @Override
    protected void setDefaultUI() {
    }

    private void initChart() {
        lineChart = findViewById(R.id.ppk_line_chart);
        // The helper keeps up to MAX_LENGTH points for lineChart.
        chartHelper = new LineChartHelper(lineChart, MAX_LENGTH);
        lineChart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                // Visible x values serve as point indices, and the end gets +1 so the last visible
                // point is included; e.g. visible x 100.0 to 250.7 gives the window [100, 251).
                endPointIndex = (int) lineChart.getHighestVisibleX() + 1;
                startPointIndex = (int) lineChart.getLowestVisibleX();
                updateTextValue();
            }

            @Override
            public void onChartLongPressed(MotionEvent me) {
            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {
                // A tap, double tap, scale or drag pauses the stream through pauseUpdateChart;
                // only gesture end recalculates the statistics.
                pauseUpdateChart();
            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {
                pauseUpdateChart();
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
                pauseUpdateChart();
            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
                pauseUpdateChart();
            }
        });
    }

    /**
     * Acts only when paused, so repeated triggers from the ready event and the start button never
     * resume twice or reset the icon.
     */
    private void resumeUpdateChart() {
        if (ppkCtrl.isPaused()) {
            AppUtils.setImageSource(startIv, R.mipmap.ic_ppk_play, requireContext());
            ppkCtrl.resume();
        }
    }

    /**
     * Changes the icon and the controller only on a real running-to-paused transition, so
     * lifecycle, gesture and connection callbacks may call it freely.
     */
    private void pauseUpdateChart() {
        if (!ppkCtrl.isPaused()) {
            AppUtils.setImageSource(startIv, R.mipmap.ic_ppk_pause, requireContext());
            ppkCtrl.pause();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen pauses the stream; nothing here resumes it when the screen returns.
        pauseUpdateChart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The controller is a field created with the fragment, not with its view, so it is
        // destroyed here rather than with the view.
        ppkCtrl.destroy();
    }

    @Override
    protected boolean onOptionsItemSelected(Menu menu, MenuItem item, int itemId) {
        // This item opens the CSV load picker, which is allowed only while disconnected, and
        // reports the item as handled with true.
        if (itemId == R.id.show_save) {
            if (isConnected()) {
                ToastUtil.warning(requireContext(), R.string.ppk_connec).show();
            } else {
                promptLoadData();
            }
            return true;
        } else if (itemId == R.id.ppk_menu_set_freq) {
            // The frequency can change only while stopped and idle; the four labels map by list
            // index 0..3 through SamplingFreq.fromIdx, fastest first.
            if (ppkCtrl.isRunning() || ppkCtrl.isBusy()) {
                ToastUtil.error(requireContext(), R.string.ppk_please_stop).show();
            } else {
                new EasySelectDialog<String>(requireContext())
                        .setItemList(new String[]{"66.6KHz", "33.3KHz", "16.6KHz", "8.33KHz"})
                        .setTitle(R.string.ppk_set_freq)
                        .setListener((index, item1) -> {
                            if (!ppkCtrl.setFreq(PPKCtrl.SamplingFreq.fromIdx(index))) {
                                ToastUtil.error(requireContext(), R.string.libuihelper_error).show();
                            }
                        })
                        .show();
            }
        }
        // The frequency item also reaches this line, so it returns false even when handled.
        return false;
    }

    @Override
    protected UUID getFilterUUID() {
        return PpkProfile.UART_SERVICE_UUID;
    }

    @Override
    protected int getToolBarTitle() {
        return R.string.ppk_feature_title;
    }

    @Override
    protected int getMenuResId() {
        return R.menu.ppk_activity;
    }

    @Override
    protected int onGetAboutInfo() {
        return R.string.ppk_about_text;
    }

    private void initView() {
        ImageView clearIv = findViewById(R.id.ppk_clear_iv);
        ImageView saveIv = findViewById(R.id.ppk_save_iv);
        ImageView restoreIv = findViewById(R.id.ppk_restore_iv);
        startIv = findViewById(R.id.ppk_start_iv);
        touchAnimation = AnimationUtils.loadAnimation(requireContext(), R.anim.touch);

        // One debounce helper forwards clicks from all four chart buttons to this fragment's
        // onClick.
        ClickDebounceHelper clickDebounceHelper = new ClickDebounceHelper(this);
        startIv.setOnClickListener(clickDebounceHelper);
        clearIv.setOnClickListener(clickDebounceHelper);
        saveIv.setOnClickListener(clickDebounceHelper);
        restoreIv.setOnClickListener(clickDebounceHelper);

        timeTv = findViewById(R.id.ppk_time_tv);
        avgValueTv = findViewById(R.id.ppk_avg_value_tv);
        minValueTv = findViewById(R.id.ppk_min_value_tv);
        maxValueTv = findViewById(R.id.ppk_max_value_tv);

        loadedDataFileNameTv = findViewById(R.id.profile_device_name);
        // The file name label goes through CountedClickListener instead of the debounce helper;
        // its clicks reach onClick and toggle test mode.
        loadedDataFileNameTv.setOnClickListener(new CountedClickListener(5000, 10, this));
    }

    /**
     * Statistics cover [startPointIndex, endPointIndex) clipped to the data length: time is the
     * sum of x, charge the sum of x*y, average the plain mean of y, and max the largest y,
     * starting from 0. For points (0.1, 2) and (0.1, 4) this gives time 0.2, charge 0.6, average 3
     * and max 4.
     */
    private void updateTextValue() {
        float currentAvgValue;

        float accumulate = 0;
        timeValue = 0;
        cuValue = 0;
        PPKPoint[] values = chartHelper.getAllData();
        int length = values.length;

        // The i >= 0 term ends the loop at once when the start is negative, leaving every total at
        // zero.
        for (int i = startPointIndex; i >= 0 && i < endPointIndex && i < length; i++) {
            timeValue += values[i].getX();
            cuValue += values[i].getX() * values[i].getY();
        }

        currentAvgValue = 0;
        currentMaxValue = 0;
        int count = 0;

        for (int i = startPointIndex; i >= 0 && i < endPointIndex && i < length; i++) {
            count++;
            accumulate += values[i].getY();
            if (values[i].getY() > currentMaxValue) {
                currentMaxValue = values[i].getY();
            }
        }
        // For an empty window count stays 0, so the average stays 0 instead of dividing by zero.
        if (count > 0) {
            currentAvgValue = accumulate / count;
        }

        // Values use four decimal places, e.g. 0.2 shows as "0.2000ms".
        DecimalFormat df = new DecimalFormat("0.0000");
        timeTv.setText(df.format(timeValue) + "ms");
        maxValueTv.setText(df.format(currentMaxValue) + "mA");
        minValueTv.setText(df.format(cuValue) + "uC");
        avgValueTv.setText(df.format(currentAvgValue) + "mA");
    }

    private void promptSaveData(PPKPoint[] saveValue) {
        // Listeners from an earlier save are cleared first, so only this call's array is written.
        saveDataSelector.evtSelected().clear();
        saveDataSelector.setWriteFile(true)
                .setMimeType("text/csv")
                .setDefaultName(defaultFileNameFormatter.format(new Date(System.currentTimeMillis())) + ".csv")
                .evtSelected()
                .subEvent(this, true).register2((sender, index, ok) -> {
            Context ctx = requireContext();
            if (!ok) {
                ToastUtil.error(ctx, getString(R.string.ppk_input_null)).show();
                return;
            }
            OutputStream out = saveDataSelector.openOutputStream(false);
            BufferedOutputStream bfOutput = null;
            try {
                bfOutput = new BufferedOutputStream(out);
                // CSV is a header line, then one "x,y" row per point with CRLF endings;
                // promptLoadData reads this layout back.
                bfOutput.write("x,y\r\n".getBytes());

                // Each row holds the float string forms of x and y, e.g. "0.08,1.5".
                for (PPKPoint v : saveValue) {
                    StringBuffer sb = new StringBuffer();
                    sb.append(v.xValueOffset)
                            .append(",").append(v.yValue).append("\r\n");
                    bfOutput.write(sb.toString().getBytes());
                }
                // The success toast appears only after every row is written; an IOException shows
                // its message instead, and the stream is closed in either case.
                ToastUtil.success(ctx, android.R.string.ok).show();
            } catch (IOException e) {
                e.printStackTrace();
                ToastUtil.error(ctx, getString(R.string.libuihelper_err_msg, e.getMessage())).show();
            } finally {
                if (bfOutput != null) {
                    try {
                        bfOutput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        saveDataSelector.show();
    }

    private void promptLoadData() {
        // Listeners are cleared as when saving, so one pick runs one handler.
        loadDataSelector.evtSelected().clear();
        loadDataSelector.setWriteFile(false)
                .setMimeType("text/comma-separated-values")
                .evtSelected()
                .subEvent(this, true)
                .register2((sender, index, ok) -> {
                    Context ctx = requireContext();
                    if (!ok) return;
                    loadedDataFileNameTv.setText(loadDataSelector.getSelectedFileName());
                    InputStream in = loadDataSelector.openInputStream();
                    InputStreamReader inputStreamReader = new InputStreamReader(in);
                    BufferedReader reader = new BufferedReader(inputStreamReader);
                    String line;
                    int count = 0;
                    int lineCount = 0;
                    // The array holds MAX_LENGTH points and reading stops when it is full, so
                    // extra rows are ignored.
                    PPKPoint[] arr = new PPKPoint[MAX_LENGTH];
                    try {
                        // Each data line needs at least two comma-separated numbers; a missing
                        // column or a non-number throws and is caught below.
                        while ((line = reader.readLine()) != null && count < arr.length) {
                            String itemStr[] = line.split(",");
                            // the first line is the CSV header
                            if (lineCount > 0) {
                                arr[count] = new PPKPoint(Float.parseFloat(itemStr[0]),
                                        Float.parseFloat(itemStr[1]));
                                count++;
                            }
                            lineCount++;
                        }
                    } catch (Exception e) {
                        // After a read failure the label shows an error, but execution continues:
                        // points parsed before the failure still replace the chart data.
                        loadedDataFileNameTv.setText(R.string.libuihelper_err_can_not_read_file);
                        ToastUtil.error(ctx, getString(R.string.libuihelper_err_msg, e.getMessage())).show();
                    } finally {
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The view is reset to full width, then zoomed 3x horizontally, before the
                    // loaded points replace the old data.
                    lineChart.fitScreen();
                    lineChart.getViewPortHandler().getMatrixTouch().postScale(3, 1);
                    chartHelper.clearData();
                    chartHelper.putData(arr);
                    updateTextValue();
                });
        loadDataSelector.show();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // The touch animation plays on every click, even when the action is refused.
        v.startAnimation(touchAnimation);
        if (viewId == R.id.ppk_start_iv) {
            // Start toggles pause only while connected.
            if (isConnected()) {
                if (ppkCtrl.isPaused()) {
                    resumeUpdateChart();
                } else {
                    pauseUpdateChart();
                }
            } else {
                ToastUtil.info(requireContext(), R.string.ppk_connect_device_first).show();
            }
        }
        if (viewId == R.id.ppk_clear_iv) {
            chartHelper.clearData();
        }

        if (viewId == R.id.ppk_save_iv) {
            // An empty buffer is refused; otherwise the stream is paused first and the current
            // points are handed to the save picker.
            if (chartHelper.getAllData().length == 0) {
                ToastUtil.warning(requireContext(), R.string.ppk_error_empty_data).show();
            } else {
                pauseUpdateChart();
                promptSaveData(chartHelper.getAllData());
            }
        }
        if (viewId == R.id.ppk_restore_iv) {
            // Restore pauses the stream, resets zoom and widens the statistics window back to the
            // whole buffer.
            pauseUpdateChart();
            lineChart.fitScreen();
            startPointIndex = 0;
            endPointIndex = MAX_LENGTH;
            updateTextValue();
        }
        if (viewId == R.id.profile_device_name) {
            // testMode flips only when setTestMode accepts the change; a refusal leaves it
            // unchanged and shows an error.
            boolean enable = !testMode;
            if (ppkCtrl.setTestMode(enable)) {
                testMode = enable;
                ToastUtil.info(requireContext(), enable ? "开启测试模式" : "关闭测试模式").show();
            } else {
                ToastUtil.error(requireContext(), "请先启动采集").show();
            }
        }
    }
}
