/*
 * Shows the latest health-thermometer reading from a bound device. On binding, onBindTo takes the
 * device's HtsProfile and subscribes this fragment to the profile's report event. onEvent then
 * turns each report into both Celsius and Fahrenheit values and writes them to the two buttons and
 * the thermometer widget. It also shows the measurement timestamp, or a not-available text when
 * the report has none. The views it writes to are the ones looked up in onCreateContentView.
 */
package com.ralmetro.ble.gr.toolbox.profile.hts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.biansemao.widget.ThermometerView;
import com.ralmetro.ble.gr.toolbox.common.base.AbstractBleFragment;
import com.ralmetro.ble.libble.center.BleItem;
import com.ralmetro.ble.libcomx.event.EventDisposer;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.TaskQueue;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

import java.text.DecimalFormat;
import java.util.Locale;

public class HtsFragment extends AbstractBleFragment implements IEventListener {

    private HtsProfile htsProfile;

    private ThermometerView thermometerView;
    private TextView timestampTv;
    private Button celsiusBtn;
    private Button fahrenheitBtn;

    public HtsFragment() {
        super();
        // Only devices advertising the health thermometer service match this screen's filter.
        fragmentConfig.filterUUID = HtsProfile.HTS_SERVICE_UUID;
        fragmentConfig.toolBarTitle = R.string.hts_feature_title;
        fragmentConfig.supportBatteryService = true;
        fragmentConfig.aboutInfo = R.string.hts_about;
        fragmentConfig.menu = 0;
    }

    @Override
    protected void onBindTo(BleItem targetDevice, TaskQueue setupSteps, EventDisposer deviceDisposer) {
        htsProfile = targetDevice.requireProfile(HtsProfile.class);
        if (htsProfile != null) {
            // The subscription uses the UI executor, so onEvent can write to views directly.
            // Passing deviceDisposer ties the subscription to that device's disposer.
            htsProfile.evtReport().subEvent(this).setDisposer(deviceDisposer).setExecutor(UiExecutor.getDefault()).register(this);
        }
    }

    @Override
    protected void onCreateContentView(LayoutInflater inflater, View contentView, FrameLayout baseContainer, Bundle savedInstanceState) {
        setContentViewInScroll(R.layout.hts_fragment_main);
        thermometerView = findViewById(R.id.ths_thermometer);
        timestampTv = findViewById(R.id.time_value_view);
        celsiusBtn = findViewById(R.id.hts_celsius_btn);
        fahrenheitBtn = findViewById(R.id.hts_fahrenheit_btn);

        // init test case
        thermometerView.setCurValue(38);
        // These values stay on screen until the first report arrives; 38 °C and 100.4 °F are the
        // same temperature (38 × 9/5 + 32).
        thermometerView.setCurFValue(100.4f);
    }

    /**
     * The pattern always prints two decimals but may leave the integer part empty; for example,
     * 0.5 prints as ".50".
     */
    private DecimalFormat tempFormat = new DecimalFormat("#.00");
    @Override
    public void onEvent(Object src, int evtType, Object evtData) {
        // Events from any other source or of any other type are ignored.
        if (src == htsProfile && evtType == HtsProfile.EVT_REPORT) {
            HtsProfile.Report report = (HtsProfile.Report) evtData;
            double temperatureF;
            double temperatureC;
            if (report.unitFahrenheit) {
                // The double literal 9.0 avoids integer division, since 5 / 9 would give 0. For
                // example, 98.6 °F becomes (98.6 - 32) × 0.5556 = 37.0 °C.
                temperatureC = (report.temperature - 32) * (5 / 9.0);
                temperatureF = report.temperature;
            } else {
                temperatureC = report.temperature;
                // For example, 37 °C becomes 32 + 37 × 1.8 = 98.6 °F.
                temperatureF = 32.0 + report.temperature * (9 / 5.0);
            }
            celsiusBtn.setText(tempFormat.format(temperatureC) + "\u2103");
            fahrenheitBtn.setText(tempFormat.format(temperatureF) + "\u2109");
            thermometerView.setCurValue((float) temperatureC);
            thermometerView.setCurFValue((float) temperatureF);
            if (report.hasTimestamp) {
                // Locale.US keeps the digits ASCII. Month through second are zero-padded to two
                // places, so 2024, 3, 5, 9, 7, 1 prints as "2024-03-05 09:07:01".
                String time = String.format(Locale.US, "%d-%02d-%02d %02d:%02d:%02d", report.year, report.month, report.day, report.hour, report.minute, report.second);
                timestampTv.setText(time);
            } else {
                timestampTv.setText(R.string.libuihelper_na);
            }
        }
    }
}
