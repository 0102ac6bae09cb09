/*
 * Shows speed, cadence, total distance and running status from a running speed and cadence sensor.
 * It also estimates distance and step count between reports with a local timer. onBindTo
 * subscribes to RscProfile reports on the UI executor, and onEvent forwards each report to
 * onMeasurementReceived. That method stores the cadence and stride length and starts
 * mUpdateStridesTask if no timer is running. The task then adds one step and one stride length on
 * each tick and reschedules itself at the cadence rate. Every display converts units using the
 * preference read from SettingsFragment. setDefaultUI and onDeviceReady reset the counters and
 * labels.
 */
package com.ralmetro.ble.gr.toolbox.profile.rsc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmetro.ble.gr.toolbox.common.base.AbstractBleFragment;
import com.ralmetro.ble.gr.toolbox.profile.rsc.settings.SettingsActivity;
import com.ralmetro.ble.gr.toolbox.profile.rsc.settings.SettingsFragment;
import com.ralmetro.ble.libble.center.BleItem;
import com.ralmetro.ble.libcomx.event.EventDisposer;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.TaskQueue;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

import java.util.Locale;

public class RscFragment extends AbstractBleFragment implements IEventListener {

    private TextView speedTv;
    private TextView speedUnitTv;
    private TextView cadenceTv;
    private TextView distanceTv;
    private TextView distanceUnitTv;
    private TextView totalDistanceTv;
    private TextView totalDistanceUnitTv;
    private TextView stepTv;
    private TextView runningStatusTv;
    private ImageView runningStatusIv;

    private RscProfile rscProfile;

    // dynamic strides data
    private float mCadence, mStrideLength, mDistance;
    private int mStepsNumber;
    /**
     * This flag guards against posting a second copy of the timer while one is still scheduled.
     */
    private boolean mTaskInProgress;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mUpdateStridesTask = new Runnable() {
        @Override
        public void run() {
            // The timer also ends once the screen is gone, as it writes to the screen's views.
            if (!isConnected() || !isAdded()) {
                // Clearing the flag lets the next report with a positive cadence start the timer
                // again.
                mTaskInProgress = false;
                return;
            }

            // Increase current values
            mStepsNumber++;
            // Each tick counts one step and adds the latest stride length, whatever report
            // supplied it.
            mDistance += mStrideLength;
            onStridesUpdate(mDistance, mStepsNumber);

            // Post this method again with a delay dependent on the current cadence
            if (mCadence > 0) {
                // The cadence is treated as steps per minute, so 120 gives a 500 ms delay. A
                // cadence of zero stops the loop instead of dividing by zero.
                final long delay =  (long) (60f * 1000 / mCadence);
                mHandler.postDelayed(mUpdateStridesTask, delay);
            } else
                mTaskInProgress = false;
        }
    };

    public RscFragment() {
        super();
        fragmentConfig.filterUUID = RscProfile.RSC_SERVICE_UUID;
        fragmentConfig.toolBarTitle = R.string.rsc_feature_title;
        fragmentConfig.supportBatteryService = true;
        fragmentConfig.aboutInfo = R.string.rsc_about;
        // This menu provides the action_settings item handled in onOptionsItemSelected.
        fragmentConfig.menu = R.menu.settings_and_about;
    }

    @Override
    protected void onBindTo(BleItem targetDevice, TaskQueue setupSteps, EventDisposer deviceDisposer) {
        // The subscription uses the UI executor, so onEvent can update views directly. It is tied
        // to deviceDisposer.
        rscProfile = targetDevice.requireProfile(RscProfile.class);
        if (rscProfile != null) {
            rscProfile.evtReport().subEvent(this).setDisposer(deviceDisposer).setExecutor(UiExecutor.getDefault()).register(this);
        }
    }

    @Override
    protected void onCreateContentView(LayoutInflater inflater, View contentView, FrameLayout baseContainer, Bundle savedInstanceState) {
        setContentViewInScroll(R.layout.rsc_fragment_main);

        speedTv = findViewById(R.id.rsc_speed_tv);
        speedUnitTv = findViewById(R.id.rsc_speed_unit_tv);
        cadenceTv = findViewById(R.id.rsc_cadence_tv);
        distanceTv = findViewById(R.id.rsc_distance_tv);
        distanceUnitTv = findViewById(R.id.rsc_distance_unit_tv);
        totalDistanceTv = findViewById(R.id.rsc_total_distance_tv);
        totalDistanceUnitTv = findViewById(R.id.rsc_total_distance_unit_tv);
        stepTv = findViewById(R.id.rsc_step_tv);
        runningStatusTv = findViewById(R.id.rsc_running_status_tv);
        runningStatusIv = findViewById(R.id.rsc_running_status_iv);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Units are reapplied on every resume, so labels follow a unit changed in SettingsActivity
        // once the user returns.
        setUnits();
    }

    @Override
    protected boolean onOptionsItemSelected(Menu menu, MenuItem item, int itemId) {
        if (itemId == R.id.action_settings) {
            // Start the settings activity
            startActivity(new Intent(requireContext(), SettingsActivity.class));
            return true;
        }
        return false;
    }

    /**
     * Resets the step and distance counters and every label. mCadence and mTaskInProgress are left
     * as they are, so a running timer continues from zero.
     */
    @Override
    protected void setDefaultUI() {
        setUnits();
        mDistance = 0;
        mStepsNumber = 0;

        speedTv.setText(R.string.rsc_zero);
        cadenceTv.setText(R.string.rsc_zero);
        distanceTv.setText(R.string.rsc_zero);
        totalDistanceTv.setText(R.string.rsc_zero);
        stepTv.setText(R.string.rsc_zero);
        runningStatusTv.setText(R.string.rsc_running);
        runningStatusIv.setImageResource(R.mipmap.ic_running);
    }

    @Override
    public void onDeviceReady() {
        super.onDeviceReady();
        // Each time the device becomes ready, the display starts again from zeros.
        setDefaultUI();
    }

    /**
     * This method updates the data unit labels according to user preferences
     */
    private void setUnits() {
        // 0: m/s, 1: km/h, 2: imperial
        switch (SettingsFragment.getUnit(PreferenceManager.getDefaultSharedPreferences(requireContext()))) {
            // Any unit value other than 0, 1 or 2 leaves the labels unchanged.
            case 0 -> {
                speedUnitTv.setText(R.string.rsc_speed_unit_m_s);
                totalDistanceUnitTv.setText(R.string.rsc_total_distance_unit_km);
            }
            case 1 -> {
                speedUnitTv.setText(R.string.rsc_speed_unit_km_h);
                totalDistanceUnitTv.setText(R.string.rsc_total_distance_unit_km);
            }
            case 2 -> {
                speedUnitTv.setText(R.string.rsc_speed_unit_mph);
                totalDistanceUnitTv.setText(R.string.rsc_total_distance_unit_mile);
            }
        }
    }

    /**
     * A new cadence does not reschedule a timer that is already running. The running timer picks
     * up mCadence and mStrideLength at its next tick.
     */
    private void onMeasurementReceived(float speed, int cadence, float totalDistance, boolean running, float strideLen) {
        mCadence = cadence;
        mStrideLength = strideLen;
        // If a new Cadence was received and there is no running task let's start it
        if (!mTaskInProgress && cadence > 0) {
            mTaskInProgress = true;
            // For example, a cadence of 150 schedules the first tick after 400 ms.
            mHandler.postDelayed(mUpdateStridesTask, (long) (60f * 1000 / mCadence));
        }

        // The unit is read again for every measurement, so a settings change takes effect on the
        // next report. Speed arrives in m/s.
        int unit = SettingsFragment.getUnit(PreferenceManager.getDefaultSharedPreferences(requireContext()));
        switch (unit) {
            case 2 -> {
                // 2.2369 converts m/s to mph, so 3 m/s shows as 6.7.
                speed *= 2.2369f;
                // check if total distance present
                if (totalDistance == -1) {
                    totalDistanceTv.setText("-");
                    totalDistanceUnitTv.setText(null);
                } else {
                    // Total distance is treated as metres, so 5000 shows as 3.11 miles.
                    totalDistanceTv.setText(String.format(Locale.US, "%.2f", totalDistance / 1609.31f));
                    totalDistanceUnitTv.setText(R.string.rsc_total_distance_unit_mile);
                }
            }
            case 0, 1 -> {
                if (unit == 1) {
                    // 3.6 converts m/s to km/h, so 2.5 m/s shows as 9.0. For unit 0 the speed
                    // stays in m/s.
                    speed *= 3.6f;
                }
                if (totalDistance == -1) {
                    totalDistanceTv.setText("-");
                    totalDistanceUnitTv.setText(null);
                } else {
                    // For example, 5000 m shows as "5.00" km.
                    totalDistanceTv.setText(String.format(Locale.US, "%.2f", totalDistance / 1000));
                    totalDistanceUnitTv.setText(R.string.rsc_total_distance_unit_km);
                }
            }
        }
        speedTv.setText(String.format(Locale.US, "%.1f", speed));
        cadenceTv.setText(String.format(Locale.US, "%d", cadence));
        // The walking or running label and icon follow the report's status bit on every report.
        if (running) {
            runningStatusTv.setText(R.string.rsc_running);
            runningStatusIv.setImageResource(R.mipmap.ic_running);
        } else {
            runningStatusTv.setText(R.string.rsc_walking);
            runningStatusIv.setImageResource(R.mipmap.ic_walking);
        }
    }

    private void onStridesUpdate(final float distance, final int strides) {
        // A distance of exactly -1 shows a dash instead of a number.
        if (distance == -1) {
            distanceTv.setText("-");
            distanceUnitTv.setText(null);
        } else {
            switch (SettingsFragment.getUnit(PreferenceManager.getDefaultSharedPreferences(requireContext()))) {
                case 0, 1 -> {
                    // Distance is in centimetres, and 100000 cm is 1 km. For example, 25000 shows
                    // as "250" m and 250000 shows as "2.50" km.
                    if (distance < 100000) {
                        // meters
                        distanceTv.setText(String.format(Locale.US, "%.0f", distance / 100.0f));
                        distanceUnitTv.setText(R.string.rsc_distance_unit_m);
                    } else {
                        // kilometers
                        distanceTv.setText(String.format(Locale.US, "%.2f", distance / 100000.0f));
                        distanceUnitTv.setText(R.string.rsc_distance_unit_km);
                    }
                }
                case 2 -> {
                    // 160931 cm is about one mile, and 91.4392 cm is one yard. For example, 9144
                    // cm shows as "100" yd.
                    if (distance < 160931.0f) {
                        // yards
                        distanceTv.setText(String.format(Locale.US, "%.0f", distance / 91.4392f));
                        distanceUnitTv.setText(R.string.rsc_distance_unit_yd);
                    } else {
                        // miles
                        distanceTv.setText(String.format(Locale.US, "%.2f", distance / 160931.23f));
                        distanceUnitTv.setText(R.string.rsc_distance_unit_mile);
                    }
                }
            }
        }
        // The step count is shown whether or not a distance could be shown.
        stepTv.setText(String.valueOf(strides));
    }

    @Override
    public void onEvent(Object src, int evtType, Object evtData) {
        // Each matching report is unpacked into onMeasurementReceived.
        if (src == rscProfile && evtType == RscProfile.EVT_REPORT) {
            RscProfile.Report report = (RscProfile.Report) evtData;
            onMeasurementReceived(report.instantaneousSpeed, report.instantaneousCadence, report.totalDistance, report.running, report.instantaneousStrideLength);
        }
    }
}
