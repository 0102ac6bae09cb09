/*
 * Shows live throughput on a three-series line chart and can log each sample to a CSV file. A
 * DataRateMeter raises update events on the UI executor, and each update converts its average and
 * instant rates into whole numbers, appends them and the public currentRssi to scrolling 60-point
 * series, and refreshes the two speed labels. While the record switch is checked, each update also
 * becomes a GraphRecorder row. The switch can only be enabled after a file is chosen, and checking
 * it opens that file for writing. onCreate must run before start, stop or the event handlers,
 * because it creates the views, the meter and the series.
 */
package com.ralmetro.ble.gr.toolbox.app.ths.cfg;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.ralmetro.ble.gr.toolbox.app.ths.GraphRecorder;
import com.ralmetro.ble.gr.toolbox.app.ths.R;
import com.ralmetro.ble.gr.toolbox.common.chart.LineChartScrollData;
import com.ralmetro.ble.gr.toolbox.common.chart.ZeroLineFillFormatter;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.util.DataRateMeter;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;
import com.ralmetro.ble.libuihelper.config.AbsConfigItem;
import com.ralmetro.ble.libuihelper.input.CountedClickListener;
import com.ralmetro.ble.libuihelper.sublayout.FileSelectorHolder;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ThsCfgGraph extends AbsConfigItem implements IEventListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Each series keeps this many points, and the X axis runs from 1 up to this value.
     */
    private static final int MAX_SAMPLE_CNT = 60;
    private TextView avgSpeedTv;
    private TextView insSpeedTv;
    private LineChart lineChart;
    private LineChartScrollData insData;
    private LineChartScrollData avgData;
    private LineChartScrollData rssiData;

    private HexStringBuilder avgSpeedStr = new HexStringBuilder(16);
    private HexStringBuilder insSpeedStr = new HexStringBuilder(16);
    private DataRateMeter dataRateMeter;

    private FileSelectorHolder csvFileSelector;
    private SwitchCompat recordSwitch;
    private LinearLayout csvLinearLayout;
    private GraphRecorder graphRecorder = new GraphRecorder();

    /**
     * -100 is the right axis minimum, so an unknown RSSI is drawn along the bottom edge.
     */
    public int currentRssi = -100;

    @Override
    protected void onCreate(ViewGroup container) {
        setContentView(R.layout.ths_cfg_graph);

        avgSpeedTv = findViewById(R.id.ths_avg_speed_tv);
        insSpeedTv = findViewById(R.id.ths_ins_speed_tv);
        lineChart = findViewById(R.id.ths_line_chart);
        dataRateMeter = new DataRateMeter();
        // Updates are delivered on the UI executor, so onEvent can change the chart and labels
        // directly.
        dataRateMeter.evtUpdated().subEvent(this).setExecutor(UiExecutor.getDefault()).register(this);
        dataRateMeter.setMaxIdleCnt(0);
        setupLineChart();

        csvLinearLayout = findViewById(R.id.ths_csv_file_ll);
        recordSwitch = csvLinearLayout.findViewById(R.id.ths_csv_file_record_switch);
        // The switch starts disabled and unchecked, and its listener is set only after
        // setChecked(false), so that call cannot trigger onCheckedChanged.
        recordSwitch.setEnabled(false);
        recordSwitch.setChecked(false);
        recordSwitch.setOnCheckedChangeListener(this);

        // File selector
        csvFileSelector = new FileSelectorHolder().setHost((FragmentActivity) getHostActivity())
                .attachView(csvLinearLayout.findViewById(R.id.ths_csv_file_name_tv));
        // No file is selected at first; the selection event enables the switch only when a file
        // URI is present and disables it otherwise.
        csvFileSelector.clearSelection();
        csvFileSelector.evtSelected().setExecutor(UiExecutor.getDefault())
                .register2((o, i, o2) -> {
                    if (csvFileSelector.getSelectedFileUri() != null) {
                        recordSwitch.setEnabled(true);
                    } else {
                        recordSwitch.setEnabled(false);
                    }
                });

        // Toggle the recorder row after repeated clicks
        getContentView().setOnClickListener(new CountedClickListener(2000, 8, v -> {
            // The recorder row is shown when it is GONE and hidden in every other state.
            setShowRecorder(csvLinearLayout.getVisibility() == View.GONE);
        }));
    }

    public DataRateMeter getDataRateMeter() {
        return dataRateMeter;
    }

    public GraphRecorder getGraphRecorder() {
        return graphRecorder;
    }

    /**
     * Clears all series, undoes any zoom with fitScreen and shows placeholder speed labels before
     * the meter starts, so no point from an earlier run remains.
     */
    public void start() {
        currentRssi = -100;
        avgData.clear();
        insData.clear();
        rssiData.clear();
        lineChart.fitScreen();
        lineChart.invalidate();
        avgSpeedTv.setText(R.string.ths_kbps_na);
        insSpeedTv.setText(R.string.ths_kbps_na);

        dataRateMeter.start();
    }

    public void stop() {
        dataRateMeter.stop();
    }

    public void setShowRecorder(boolean showRecorder) {
        if (showRecorder) {
            csvLinearLayout.setVisibility(View.VISIBLE);
        } else {
            csvLinearLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onEvent(Object src, int evtType, Object evtData) {
        // Only meter updates are handled; events from any other source are ignored.
        if (src == dataRateMeter) {
            // Rates are multiplied by 8 and divided by 1024 in float, then truncated: 256000 gives
            // 2000, the left axis maximum, and 1000 gives 7.
            int speedAvg = (int) (dataRateMeter.getSpeedAvg() * 8 / 1024F);
            int speedIns = (int) (dataRateMeter.getSpeed() * 8 / 1024F);

            // Update chart
            avgData.add(speedAvg);
            insData.add(speedIns);
            // RSSI is sampled at each update, so its series moves in step with the speed series.
            rssiData.add(currentRssi);
            lineChart.invalidate();

            avgSpeedStr.clear().append(speedAvg).append(getString(R.string.ths_kbps_unit));
            avgSpeedTv.setText(avgSpeedStr);
            insSpeedStr.clear().append(speedIns).append(getString(R.string.ths_kbps_unit));
            insSpeedTv.setText(insSpeedStr);

            // Record to csv file
            if (recordSwitch.isChecked()) {
                graphRecorder.putRecord(speedIns, speedAvg, currentRssi);
            }
        }
    }

    private void setupLineChart() {
        // No description text
        lineChart.getDescription().setEnabled(false);
        lineChart.setTouchEnabled(false);

        YAxis leftAxis = lineChart.getAxisLeft();
        // Speeds use the left axis from 0 to 2000, and RSSI uses the right axis from -100 to 0.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setAxisMaximum(2000f);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);

        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setAxisMinimum(-100);
        rightAxis.setAxisMaximum(0);
        rightAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setAxisMinimum(1f);
        xAxis.setAxisMaximum(MAX_SAMPLE_CNT);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        LegendEntry[] legendEntries = new LegendEntry[3];

        // The average series is added first and filled down to the zero line with its own colour.
        LineDataSet set2 = new LineDataSet(avgData = new LineChartScrollData(MAX_SAMPLE_CNT).setOffset(1, 1), getString(R.string.ths_ave));
        set2.setColor(ContextCompat.getColor(getContext(), R.color.colorThsAve));
        set2.setFillFormatter(new ZeroLineFillFormatter());
        set2.setFillColor(ContextCompat.getColor(getContext(), R.color.colorThsAve));
        set2.setDrawFilled(true);
        set2.setDrawCircles(false);
        set2.setDrawValues(false);
        legendEntries[0] = new LegendEntry(set2.getLabel(), Legend.LegendForm.LINE, 10, 1, null, set2.getColor());

        // The instant series is drawn the same way as the average one, with its own colour.
        LineDataSet set1 = new LineDataSet(insData = new LineChartScrollData(MAX_SAMPLE_CNT).setOffset(1, 1), getString(R.string.ths_ins));
        set1.setColor(ContextCompat.getColor(getContext(), R.color.colorThsIns));
        set1.setFillFormatter(new ZeroLineFillFormatter());
        set1.setFillColor(ContextCompat.getColor(getContext(), R.color.colorThsIns));
        set1.setDrawFilled(true);
        set1.setDrawCircles(false);
        set1.setDrawValues(false);
        legendEntries[1] = new LegendEntry(set1.getLabel(), Legend.LegendForm.LINE, 10, 1, null, set1.getColor());

        // The RSSI series is not filled and is tied to the right axis, so its negative values fit
        // the -100 to 0 range.
        LineDataSet set3 = new LineDataSet(rssiData = new LineChartScrollData(MAX_SAMPLE_CNT).setOffset(1, 1), getString(R.string.ths_rssi));
        set3.setColor(ContextCompat.getColor(getContext(), R.color.colorThsRssi));
        set3.setDrawCircles(false);
        set3.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set3.setDrawValues(false);
        legendEntries[2] = new LegendEntry(set3.getLabel(), Legend.LegendForm.LINE, 10, 1, null, set3.getColor());

        // create a data object with the data sets
        LineData data = new LineData(set2, set1, set3);

        // set data
        lineChart.setData(data);

        // A custom legend shows one line-shaped entry per series, using each series' label and
        // colour.
        lineChart.getLegend().setCustom(legendEntries);
        lineChart.invalidate(); // refresh
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // OnCheck -> find file
            if (csvFileSelector.getSelectedFileUri() == null) {
                buttonView.setChecked(false);
                ToastUtil.info(buttonView.getContext(), R.string.libuihelper_no_selected_file).show();
                return;
            }
            // The input stream is used only to test for existing content: if available() is above
            // 0, the file counts as not new.
            InputStream inputStream = csvFileSelector.openInputStream();
            boolean newFile = true;
            if (inputStream != null) {
                // The stream only gives the size, so it is closed at once.
                try (inputStream) {
                    if (inputStream.available() > 0) {
                        newFile = false;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Passes !newFile, so a file that already has content is opened with true and a new or
            // empty one with false.
            OutputStream outputStream = csvFileSelector.openOutputStream(!newFile);
            if (outputStream == null) {
                buttonView.setChecked(false);
                ToastUtil.error(buttonView.getContext(), "Can not write the file.").show();
                return;
            }
            // The newFile flag goes to the recorder together with the stream.
            graphRecorder.startRecord(outputStream, newFile);
        } else {
            // OnUnCheck
            graphRecorder.stopRecord();
        }
    }

    @Override
    public void onDestroy() {
    }

    public void setDefaultFileName(String fileName) {
        // The selector exists only after onCreate, so a call made earlier is ignored.
        if (csvFileSelector != null) {
            csvFileSelector.setDefaultName(fileName);
        }
    }
}
