/*
 * Blood pressure screen that binds a BpsProfile to the connected device and subscribes to the
 * profile's report event. It fills its text views from each report on the UI thread. The
 * constructor gives the shared BLE fragment base its title, about text, battery support and a
 * filter on the BPS service UUID. The content view starts with the current time as a placeholder
 * timestamp until the first report arrives.
 */
package com.ralmetro.ble.gr.toolbox.profile.bps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralmetro.ble.gr.toolbox.common.base.AbstractBleFragment;
import com.ralmetro.ble.libble.center.BleItem;
import com.ralmetro.ble.libcomx.event.EventDisposer;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.TaskQueue;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BpsFragment extends AbstractBleFragment implements IEventListener {

    private BpsProfile bpsProfile;

    private TextView systolicTv;
    private TextView diastolicTv;
    private TextView averageTv;
    private TextView systolicUnitTv;
    private TextView diastolicUnitTv;
    private TextView averageUnitTv;
    private TextView pulseRateTv;
    private TextView timestampTv;

    public BpsFragment() {
        fragmentConfig.aboutInfo = R.string.bps_about;
        fragmentConfig.toolBarTitle = R.string.bps_feature_title;
        fragmentConfig.supportBatteryService = true;
        fragmentConfig.filterUUID = BpsProfile.BPS_SERVICE_UUID;
    }

    @Override
    protected void onBindTo(BleItem targetDevice, TaskQueue setupSteps, EventDisposer deviceDisposer) {
        // The profile is kept in a field because onEvent compares each event source against it and
        // ignores events from any other profile instance.
        bpsProfile = targetDevice.requireProfile(BpsProfile.class);
        if (bpsProfile != null) {
            // The device disposer ties this subscription to the device binding, and the UI
            // executor makes onEvent run where views may be touched.
            bpsProfile.evtReport().subEvent(this).setDisposer(deviceDisposer).setExecutor(UiExecutor.getDefault()).register(this);
        }
    }

    @Override
    protected void onCreateContentView(LayoutInflater inflater, View parentView, FrameLayout container, Bundle savedInstanceState) {
        setContentViewInScroll(R.layout.bps_fragment_main);

        systolicTv = findViewById(R.id.bps_systolic_tv);
        diastolicTv = findViewById(R.id.bps_diastolic_tv);
        averageTv = findViewById(R.id.bps_average_tv);
        systolicUnitTv = findViewById(R.id.bps_systolic_unit_tv);
        diastolicUnitTv = findViewById(R.id.bps_diastolic_unit_tv);
        averageUnitTv = findViewById(R.id.bps_average_unit_tv);
        pulseRateTv = findViewById(R.id.bps_pulse_rate_tv);
        timestampTv = findViewById(R.id.bps_timestamp_tv);
        if (timestampTv != null) {
            timestampTv.setText(getCurrentTime());
        }
    }

    private String getCurrentTime() {
        // The pattern uses 24-hour HH and the default locale and time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(new Date(System.currentTimeMillis()));
    }

    /**
     * All three pressure values share one unit, so the same string resource is set on each unit
     * label.
     */
    private void setUnit(int resourceID) {
        systolicUnitTv.setText(resourceID);
        diastolicUnitTv.setText(resourceID);
        averageUnitTv.setText(resourceID);
    }

    @Override
    public void onEvent(Object src, int evtType, Object evtData) {
        if (bpsProfile != null && src == bpsProfile) {
            if (evtType == BpsProfile.EVT_REPORT) {
                BpsProfile.Report report = (BpsProfile.Report) evtData;
                // Floats print with a decimal point, so a systolic value of 120 shows as "120.0".
                systolicTv.setText(String.valueOf(report.systolic));
                diastolicTv.setText(String.valueOf(report.diastolic));
                averageTv.setText(String.valueOf(report.average));
                // unitKpa comes from flag bit 0 of the packet; when it is false the plain
                // bps_blood_unit string is used.
                setUnit(report.unitKpa ? R.string.bps_blood_unit_kpa : R.string.bps_blood_unit);
                if (report.time != null) {
                    timestampTv.setText(report.time);
                } else {
                    timestampTv.setText(R.string.common_not_available);
                }
                // -1 marks a packet without a pulse rate, and a null time marks one without a
                // timestamp; both show the not-available text instead of keeping the previous
                // reading.
                if (report.pulseRate != -1) {
                    pulseRateTv.setText(String.valueOf(report.pulseRate));
                } else {
                    pulseRateTv.setText(R.string.common_not_available);
                }
            }
        }
    }
}
