/*
 * Displays live cycling speed, cadence, distance and gear ratio from a CSC sensor. onBindTo
 * subscribes to the device's CscProfile report event, and onEvent sends each report's wheel block
 * and then its crank block to separate handlers. Each handler keeps the previous counter and
 * event-time values in fields, with -1 meaning none yet. It computes rates from the difference to
 * that previous sample and writes formatted text into the views. Units and wheel size are read
 * from SettingsFragment preferences on each update, and onDeviceReady clears every stored sample
 * and resets the labels.
 */
package com.ralmetro.ble.gr.toolbox.profile.csc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralmetro.ble.gr.toolbox.common.base.AbstractBleFragment;
import com.ralmetro.ble.gr.toolbox.profile.csc.settings.SettingsActivity;
import com.ralmetro.ble.gr.toolbox.profile.csc.settings.SettingsFragment;
import com.ralmetro.ble.libble.center.BleItem;
import com.ralmetro.ble.libcomx.event.EventDisposer;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.TaskQueue;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

import java.util.Locale;

public class CscFragment extends AbstractBleFragment implements IEventListener {
	// report data
	private int mFirstWheelRevolutions = -1;
	/**
	 * Every sample field starts at -1, meaning no sample yet, and onDeviceReady puts them back to
	 * -1; mFirstWheelRevolutions holds the wheel count that session distance is measured from.
	 */
	private int mLastWheelRevolutions  = -1;
	private int mLastWheelEventTime    = -1;
	/**
	 * Latest wheel revolutions per minute, kept so onCrankMeasurementReceived can divide it by the
	 * crank cadence to get the gear ratio.
	 */
	private float mWheelCadence        = -1;
	private int mLastCrankRevolutions  = -1;
	private int mLastCrankEventTime    = -1;
	/**
	 * Set in onBindTo; onEvent compares the event source against it, so only this profile's
	 * reports are handled.
	 */
	private CscProfile cscProfile;

	private TextView speedTv;
	private TextView speedUnitTv;
	private TextView cadenceTv;
	private TextView distanceTv;
	private TextView distanceUnitTv;
	private TextView totalDistanceTv;
	private TextView totalDistanceUnitTv;
	private TextView gearRatioTv;

	public CscFragment() {
		fragmentConfig.filterUUID = CscProfile.CSC_SERVICE_UUID;
		fragmentConfig.toolBarTitle = R.string.csc_feature_title;
		fragmentConfig.supportBatteryService = true;
		fragmentConfig.aboutInfo = R.string.csc_about_text;
		fragmentConfig.menu = R.menu.settings_and_about;
	}

	@Override
	protected void onBindTo(BleItem targetDevice, TaskQueue setupSteps, EventDisposer deviceDisposer) {
		// When no profile is returned, no subscription is made; otherwise the subscription is tied
		// to deviceDisposer and delivered through the default UiExecutor.
		cscProfile = targetDevice.requireProfile(CscProfile.class);
		if ( cscProfile != null) {
			cscProfile.evtReport().subEvent(this).setDisposer(deviceDisposer).setExecutor(UiExecutor.getDefault()).register(this);
		}
	}

	@Override
	protected void onCreateContentView(LayoutInflater inflater, View root, FrameLayout group, Bundle savedInstanceState) {
		setContentViewInScroll(R.layout.csc_fragment_main);
		speedTv = findViewById(R.id.csc_speed_tv);
		speedUnitTv = findViewById(R.id.csc_speed_unit_tv);
		cadenceTv = findViewById(R.id.csc_cadence_tv);
		distanceTv = findViewById(R.id.csc_distance_tv);
		distanceUnitTv = findViewById(R.id.csc_distance_unit_tv);
		totalDistanceTv = findViewById(R.id.csc_total_distance_tv);
		totalDistanceUnitTv = findViewById(R.id.csc_total_distance_unit_tv);
		gearRatioTv = findViewById(R.id.csc_gear_ratio_tv);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Labels are zeroed and units re-read on every resume, so a unit changed in
		// SettingsActivity shows on return.
		setDefaultUI();	}

	@Override
	protected boolean onOptionsItemSelected(Menu menu, MenuItem item, int itemId){
		if (itemId == R.id.action_settings) {
			startActivity(new Intent(requireContext(), SettingsActivity.class));
			return true;
		}
		return false;
	}

	@Override
	protected void setDefaultUI() {
		// Only the value labels are zeroed here; unit labels come from setUnits according to the
		// stored preference.
		speedTv.setText(R.string.csc_zero);
		cadenceTv.setText(R.string.csc_zero);
		distanceTv.setText(R.string.csc_zero);
		totalDistanceTv.setText(R.string.csc_zero);
		gearRatioTv.setText(R.string.csc_zero);
		setUnits();
	}

	@Override
	public void onDeviceReady() {
		super.onDeviceReady();
		// Clearing all stored samples makes the next wheel and crank reports count as first
		// samples, so no rate is computed across a reconnect and session distance restarts.
		mFirstWheelRevolutions = -1;
		mLastWheelRevolutions = -1;
		mLastWheelEventTime = -1;
		mWheelCadence = -1;
		mLastCrankRevolutions = -1;
		mLastCrankEventTime = -1;
		setDefaultUI();
	}

	/**
	 * This method Show wheel and speed information
	 * @param wheelRevolutions the wheel revolution
	 * @param lastWheelEventTime the last wheel revolution time
	 * */
	private void onWheelMeasurementReceived(int wheelRevolutions, int lastWheelEventTime) {
		// Wheel size is read on every report, so a settings change applies from the next
		// measurement; distances below divide it by 1000 to get metres.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
		int wheelCircumference = SettingsFragment.getWheelSize(preferences);
		// The session baseline is taken from the first report, even when that report is then
		// skipped as a repeat.
		if (mFirstWheelRevolutions < 0)
			mFirstWheelRevolutions = wheelRevolutions;

		// if the values haven't changed don't do any calculations
		if (mLastWheelEventTime == lastWheelEventTime)
			return;

		// calculate the speed only if there is the previous values
		if (mLastWheelRevolutions >= 0) {
			// calculate the time difference
			float timeDifference; // can be more than 1 event
			// Event times are 1/1024 s ticks in a 2-byte field; e.g. previous 65000 and new 500
			// give 65535 + 500 - 65000 = 1035 ticks, about 1.01 s.
			if (lastWheelEventTime < mLastWheelEventTime) { // value overflow
				timeDifference = 65535 + lastWheelEventTime - mLastWheelEventTime;
			} else {
				timeDifference = lastWheelEventTime - mLastWheelEventTime;
			}
			timeDifference /= 1024; // convert to seconds

			// calculate the instantaneous speed
			final float distance = (wheelRevolutions - mLastWheelRevolutions) * wheelCircumference / (float) 1000; // in meters
			// Total distance uses the sensor's cumulative count, while session distance subtracts
			// the first-report baseline.
			final float totalDistance = wheelRevolutions * (float) wheelCircumference / 1000; // total distance in meters
			final float totalSessionDistance = (wheelRevolutions - mFirstWheelRevolutions) * (float) wheelCircumference / 1000; // in meters
			// Example: 2 new revolutions, a 2100 mm wheel and 1024 ticks give 4.2 m, a speed of
			// 4.2 m/s and a wheel cadence of 2 * 60 / 1 = 120 rpm.
			mWheelCadence = (wheelRevolutions - mLastWheelRevolutions) * 60f / timeDifference; // revolutions per minute;
			// Speed is passed in m/s and distances in metres; onMeasurementReceived converts them
			// to the chosen unit.
			onMeasurementReceived(distance / timeDifference, totalSessionDistance, totalDistance);
		}

		// Stored even on the first report, so the next report has a previous value to compare
		// against.
		mLastWheelRevolutions = wheelRevolutions;
		mLastWheelEventTime = lastWheelEventTime;
	}

	/**
	 * This method Show crank and gear ratio information
	 * @param crankRevolutions the crank revolution
	 * @param lastCrankEventTime the last crank revolution time
	 * */
	private void onCrankMeasurementReceived(int crankRevolutions, int lastCrankEventTime) {
		// if the values haven't changed don't do any calculations
		if (mLastCrankEventTime == lastCrankEventTime)
			return;

		// if there are previous values calculate the cadence
		if (mLastCrankRevolutions >= 0) {
			// calculate the time difference
			float timeDifference;
			// Same 2-byte tick wraparound handling as for the wheel event time.
			if (lastCrankEventTime < mLastCrankEventTime) { // value overlapped
				timeDifference = 65535 + lastCrankEventTime - mLastCrankEventTime;
			} else {
				timeDifference = lastCrankEventTime - mLastCrankEventTime;
			}
			timeDifference /= 1024; // convert to seconds
			// calculate the crank cadence in revolutions per minute
			final float crankCadence = (crankRevolutions - mLastCrankRevolutions) * 60f / timeDifference;

			// A zero crank cadence, meaning no new crank revolutions, is skipped; this keeps the
			// division finite and leaves the previous labels shown.
			if (crankCadence > 0) {
				// Uses the wheel cadence from the most recent wheel calculation; e.g. a 120 rpm
				// wheel over a 60 rpm crank shows 2.0.
				final float gearRatio = mWheelCadence / crankCadence;
				gearRatioTv.setText(String.format(Locale.US, "%.1f", gearRatio));
				// The cadence is truncated to an integer, so 89.7 rpm shows as 89.
				cadenceTv.setText(String.format(Locale.US, "%d", (int)crankCadence));
			}
		}

		mLastCrankRevolutions = crankRevolutions;
		mLastCrankEventTime = lastCrankEventTime;
	}

	private void setUnits() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
		int unit = SettingsFragment.getUnit(preferences);
		// Only unit labels are set here. For 0 and 1 the distance unit is left to
		// onMeasurementReceived, which picks m or km per value, and any other stored value changes
		// no label.
		switch (unit) {
			case 0: { // m/s, km
				speedUnitTv.setText(R.string.csc_speed_unit_m_s);
				totalDistanceUnitTv.setText(R.string.csc_total_distance_unit_km);
				break;
			}
			case 1: { // km/h, km
				speedUnitTv.setText(R.string.csc_speed_unit_km_h);
				totalDistanceUnitTv.setText(R.string.csc_total_distance_unit_km);
				break;
			}
			case 2: { // mph, yd, mile
				speedUnitTv.setText(R.string.csc_speed_unit_mph);
				distanceUnitTv.setText(R.string.csc_distance_unit_yd);
				totalDistanceUnitTv.setText(R.string.csc_total_distance_unit_mile);
			}
			break;
		}
	}

	/**
	 * This method should be called when a new speed and distance values are calculated.
	 *
	 * @param speed speed in m/s
	 * @param distance distance in meters
	 * @param totalDistance total distance in meters
	 */
	private void onMeasurementReceived(float speed, float distance, float totalDistance) {
		// The unit is re-read per measurement, so speed and distance follow the current
		// preference.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
		int unit = SettingsFragment.getUnit(preferences);

		switch (unit){
			case 0:{
				break;
			}
			case 1:{
				// Converts m/s to km/h: 4.2 m/s becomes 15.12 and is shown as 15.1.
				speed = speed * 3.6f;
				break;
			}
			case 2:{
				// Converts m/s to mph; session distance below 1760 yd shows in yards, larger in
				// miles, e.g. 2000 m is 2187.2 yd and shows as 1.24 mile.
				speed = speed * 2.2369f;
				distance = distance * 1.0936f; // metres to yards
				if (distance < 1760) {
					distanceTv.setText(String.format(Locale.US, "%.0f", distance));
					distanceUnitTv.setText(R.string.csc_distance_unit_yd);
				} else {
					distanceTv.setText(String.format(Locale.US, "%.2f", distance / 1760));
					distanceUnitTv.setText(R.string.csc_distance_unit_mile);
				}
				// Total distance goes straight from metres to miles, e.g. 16093.1 m shows as
				// 10.00.
				totalDistanceTv.setText(String.format(Locale.US, "%.2f", totalDistance / 1609.31f));
				speedTv.setText(String.format(Locale.US, "%.1f", speed));
				// Returning here keeps the metric formatting below from overwriting the imperial
				// labels.
				return;
			}
			default:{
				// unknown unit: only the raw speed is shown
				speedTv.setText(String.format(Locale.US, "%.1f", speed));
				return;
			}
		}

		// Reached only for units 0 and 1: session distance shows in metres below 1000 and in km
		// otherwise, e.g. 1500 m gives 1.50 km.
		if (distance < 1000) {
			distanceTv.setText(String.format(Locale.US, "%.0f", distance));
			distanceUnitTv.setText(R.string.csc_distance_unit_m);
		} else {
			distanceTv.setText(String.format(Locale.US, "%.2f", distance / 1000));
			distanceUnitTv.setText(R.string.csc_distance_unit_km);
		}
		totalDistanceTv.setText(String.format(Locale.US, "%.2f", totalDistance / 1000));
		speedTv.setText(String.format(Locale.US, "%.1f", speed));
	}

	@Override
	public void onEvent(Object src, int evtType, Object evtData) {
		// Reports from any other source or event type are ignored.
		if (src == cscProfile && evtType == CscProfile.EVT_REPORT) {
			CscProfile.Report report = (CscProfile.Report)evtData;

			// Wheel data is handled before crank data, so the gear ratio for the same report uses
			// the wheel cadence just computed.
			if (report.hasWheelData) {
				onWheelMeasurementReceived(report.wheelRevolutions, report.wheelLastEventTime);
			}
			if (report.hasCrankData) {
				onCrankMeasurementReceived(report.crankRevolutions, report.crankLastEventTime);
			}
		}

	}
}
