/*
 * Shows heart rate measurements from a device's heart rate service. onBindTo gets the HrsProfile
 * and subscribes this fragment to its report event and to the sensor location read event; both are
 * delivered on the UI executor and disposed with the device. onCreateContentView builds the views
 * and the chart. onDeviceReady starts the one-time location read, and onEvent renders each result.
 * Each report updates the number, the chart and a heart animation that runs from the first report
 * until disconnect. It also fills two two-color text blocks with the raw bytes and a readable
 * breakdown.
 */
package com.ralmetro.ble.gr.toolbox.profile.hrs;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralmetro.ble.gr.toolbox.common.base.AbstractBleFragment;
import com.ralmetro.ble.gr.toolbox.common.util.HexUtil;
import com.ralmetro.ble.libble.center.BleItem;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libcomx.event.EventDisposer;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.TaskQueue;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

import java.util.Locale;

public class HrsFragment extends AbstractBleFragment implements IEventListener {
    /**
     * Reports whose heartRate lies between these bounds, inclusive, are shown and charted. Others
     * display the not-available text but still fill the parsed and raw blocks.
     */
    private static final int MIN_POSITIVE_VALUE = 0; //min positive value for heart rate data
    private static final int MAX_HR_VALUE = 65535; //max positive value for heart rate data

    private TextView hrTv;
    private TextView sensorLocationTv;
    private TextView rawBytesTv;
    private TextView parsedDataTv;
    private ImageView heartIv;
    private LineChartView lineChartView;

    private Animation zoomAnim;
    private HrsProfile hrsProfile;
    /**
     * Set on the first in-range report so the heart animation starts only once; cleared on
     * disconnect so the next report restarts it.
     */
    private boolean animationStarted = false;

    /**
     * Configures the base fragment: the filter UUID is the heart rate service, and it sets the
     * toolbar title, battery service support, the about text and no menu resource.
     */
    public HrsFragment() {
        fragmentConfig.filterUUID = HrsProfile.HR_SERVICE_UUID;
        fragmentConfig.toolBarTitle = R.string.hrs_feature_title;
        fragmentConfig.supportBatteryService = true;
        fragmentConfig.aboutInfo = R.string.hrs_about;
        fragmentConfig.menu = 0;
    }

    @Override
    protected void onBindTo(BleItem targetDevice, TaskQueue setupSteps, EventDisposer deviceDisposer) {
        // Without an HrsProfile the method returns before subscribing and hrsProfile stays null,
        // which makes onDeviceReady and onEvent do nothing.
        hrsProfile = targetDevice.requireProfile(HrsProfile.class);
        if (hrsProfile == null) return;

        // Reports arrive through UiExecutor so onEvent can update views, and the device disposer
        // ties the subscription to this device.
        hrsProfile.evtReport().subEvent(this)
                .setDisposer(deviceDisposer)
                .setExecutor(UiExecutor.getDefault())
                .register(this);

        // The location read result comes back here as an EVT_READ event from the characteristic,
        // not as a callback of the read started in onDeviceReady.
        hrsProfile.getSensorLocation().evtRead().subEvent(this)
                .setDisposer(deviceDisposer)
                .setExecutor(UiExecutor.getDefault())
                .register(this);
    }

    @Override
    protected void onCreateContentView(LayoutInflater inflater, View root, FrameLayout contentContainer, Bundle savedInstanceState) {
        Context context = root.getContext();

        // The layout must be set before the findViewById calls below; zoomAnim is loaded once and
        // reused for every start.
        setContentViewInScroll(R.layout.hrs_fragment_main);
        zoomAnim = AnimationUtils.loadAnimation(context, R.anim.hrs_heart_scale);

        hrTv = findViewById(R.id.hrs_heart_rate_tv);
        sensorLocationTv = findViewById(R.id.hrs_sensor_location_tv);
        heartIv = findViewById(R.id.hrs_heart_iv);
        rawBytesTv = findViewById(R.id.hrs_raw_bytes_tv);
        parsedDataTv = findViewById(R.id.hrs_parsed_data_tv);

        LinearLayout chartLayout = findViewById(R.id.hrs_chart);
        // The chart is built only when the layout has this container; its y axis spans 0 to 300.
        if (null != chartLayout) {
            lineChartView = new LineChartView(context, 300, 0, "Heart Rate");
            chartLayout.addView(lineChartView.getShowChart(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void onDeviceReady() {
        super.onDeviceReady();
        if (hrsProfile != null) {
            // Started with null callbacks, so the location is shown only through the EVT_READ
            // branch of onEvent.
            hrsProfile.getSensorLocation().read()
                    .setName("GetSensorLocation")
                    .start(null, null);
        }
    }

    @Override
    public void onDeviceDisconnected() {
        super.onDeviceDisconnected();
        if (animationStarted) {
            animationStarted = false;
            heartIv.clearAnimation();
        }
    }

    @Override
    public void onEvent(Object src, int evtType, Object evtData) {
        if (hrsProfile != null) {
            // Events are told apart by type and by the identity of the source: the profile itself
            // for reports, the location characteristic for reads.
            if (evtType == HrsProfile.EVT_REPORT && src == hrsProfile) {

                HrsProfile.Report report = (HrsProfile.Report) evtData;
                if (report.heartRate >= MIN_POSITIVE_VALUE && report.heartRate <= MAX_HR_VALUE) {
                    hrTv.setText(String.valueOf(report.heartRate));
                    lineChartView.updateChart(report.heartRate);
                    if (!animationStarted) {
                        animationStarted = true;
                        heartIv.startAnimation(zoomAnim);
                    }
                } else {
                    hrTv.setText(R.string.common_not_available);
                }

                //show parsed data
                StringBuilder sb = new StringBuilder();
                sb.append("Heart Rate Measurement: ").append(report.heartRate).append(" bpm");

                // Display HRM Sensor Contact Detected message
                if (report.sensorContact == null) sb.append(",\nSensor Contact Not Supported");
                else sb.append(report.sensorContact ? ",\nContact is Detected" : ",\nContact is NOT Detected");

                // Display Energy Expended if available
                if (report.energyExpandedKj != -1) {
                    // energyExpandedKj is -1 when the flags lacked the energy field, so this line
                    // is then left out.
                    sb.append(",\nEnergy Expanded: ").append(report.energyExpandedKj).append(" kJ");
                }

                // Display RR-Interval if available
                if (report.rrIntervalCount > 0) {
                    sb.append(",\nRR Interval: ");
                    // Display each RR-Interval (already converted to ms)
                    for (int i = 0; i < report.rrIntervalCount; i++) {
                        // The loop is bounded by rrIntervalCount, not the array length, because
                        // the profile reuses an array that may be larger.
                        sb.append(String.format(Locale.US, "%.02f ms, ", report.rrIntervals[i]));
                    }
                    // Drops the trailing ", " after the last value, which is possible because a
                    // count above 0 means at least one was appended; for example 800.00 and 781.25
                    // end as "RR Interval: 800.00 ms, 781.25 ms".
                    sb.setLength(sb.length() - 2);
                }
                /* show raw data */
                String prefix = getString(R.string.hrs_bytes_data);
                // The raw notification bytes as one hex string after "0x".
                String value = "0x" + HexUtil.encodeHexStr(report.rawBytes);
                String rawStr = prefix + value;
                int lightColor = ContextCompat.getColor(rawBytesTv.getContext(), R.color.textColorLight);
                int darkColor = ContextCompat.getColor(rawBytesTv.getContext(), R.color.textColorDark);
                SpannableStringBuilder rawSSB = new SpannableStringBuilder(rawStr);
                // The label prefix gets the dark color and the value after it the light color; the
                // parsed block below uses the same split.
                rawSSB.setSpan(new ForegroundColorSpan(darkColor), 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                rawSSB.setSpan(new ForegroundColorSpan(lightColor), prefix.length(), rawStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                rawBytesTv.setText(rawSSB);
                prefix = getString(R.string.hrs_parsed_data);
                String parsedDataStr = prefix + sb.toString();
                SpannableStringBuilder parsedSSB = new SpannableStringBuilder(parsedDataStr);
                parsedSSB.setSpan(new ForegroundColorSpan(darkColor), 0, prefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                parsedSSB.setSpan(new ForegroundColorSpan(lightColor), prefix.length(), parsedDataStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                parsedDataTv.setText(parsedSSB);

            } else if (evtType == GBGattCharacteristic.EVT_READ && src == hrsProfile.getSensorLocation()) {
                byte[] bytes = (byte[]) evtData;
                // Empty or missing data leaves the previous location text unchanged.
                if (bytes == null || bytes.length < 1) return;
                /* Read sensor location and display it */
                int sensorLocation = bytes[0] & 0xFF;

                // The byte is read unsigned, so 0x80..0xFF index 128..255 rather than going
                // negative; any value past the end of the string array falls back to the reserved
                // text.
                String[] locations = getResources().getStringArray(R.array.hrs_locations);
                if (sensorLocation >= locations.length) {
                    sensorLocationTv.setText(R.string.hrs_location_reserved);
                } else {
                    sensorLocationTv.setText(locations[sensorLocation]);
                }
            }
        }
    }
}
