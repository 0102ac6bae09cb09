/*
 * Opens each profile tool activity under Robolectric with the Board stub, goes through its connect
 * button and scanner dialog, then reads TextViews after idling the main looper. connect() and
 * find() walk the UI, seconds() moves simulated time and text() reads a view. The cycling and
 * running cases change unit preferences and cycle the activity through pause and resume before
 * reading converted values. The last case checks each tool's about dialog and an empty scanner
 * with the board left off.
 */
package com.ralmetro.ble.gr.toolbox.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmetro.ble.gr.toolbox.common.R;
import com.ralmetro.ble.gr.toolbox.profile.bps.BpsActivity;
import com.ralmetro.ble.gr.toolbox.profile.csc.CSCActivity;
import com.ralmetro.ble.gr.toolbox.profile.hrs.HRSActivity;
import com.ralmetro.ble.gr.toolbox.profile.hts.HTSActivity;
import com.ralmetro.ble.gr.toolbox.profile.rsc.RSCActivity;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import stubs.board.BloodPressureService;
import stubs.board.Board;
import stubs.board.CscService;
import stubs.board.HeartRateService;
import stubs.board.RscService;
import stubs.board.ThermometerService;

/**
 * Each profile tool from its screen: pick the board in the scanner, then the board's
 * measurements show.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileToolsTest {
    private Board mBoard;

    @Before
    public void setUp() {
        // The shadow adapter is enabled so the tools can scan. Each test powers the board itself,
        // which lets the last test leave it off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mBoard = Board.get();
    }

    private static void seconds(double s) {
        // The time is converted to milliseconds before the cast, so 0.5 idles 500 ms instead of
        // truncating to zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (s * 1000)));
    }

    private static Fragment fragment(AppCompatActivity a) {
        // The first fragment is taken as the tool's own; the scanner dialog lives in its child
        // fragment manager.
        return a.getSupportFragmentManager().getFragments().get(0);
    }

    /**
     * Opens the tool, presses connect and picks the first device the scanner lists.
     */
    private <T extends AppCompatActivity> ActivityController<T> connect(Class<T> tool) {
        ActivityController<T> c = Robolectric.buildActivity(tool).setup();
        T a = c.get();
        a.findViewById(R.id.profile_connect_button).performClick();
        seconds(0.5);
        DialogFragment scanner = (DialogFragment) fragment(a).getChildFragmentManager().findFragmentByTag("scanner");
        RecyclerView list = find(scanner.getDialog().getWindow().getDecorView(), RecyclerView.class);
        // Without measure and layout the RecyclerView has bound no view holders, so the lookup at
        // position 0 would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        seconds(0.5);
        return c;
    }

    public static <V> V find(View v, Class<V> type) {
        // Searches depth-first in child order, starting with v itself, and returns the first view
        // of the type, or null when none matches.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void heartRate() throws Exception {
        mBoard.powerOn();
        mBoard.getService(HeartRateService.class).setHeartRate(80);
        mBoard.getService(HeartRateService.class).setSensorLocation(2);
        HRSActivity a = connect(HRSActivity.class).get();
        seconds(2);
        assertEquals("80", text(a, R.id.hrs_heart_rate_tv));
        assertEquals("Wrist", text(a, R.id.hrs_sensor_location_tv));
        assertTrue(text(a, R.id.hrs_parsed_data_tv).contains("Contact is Detected"));
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.hrs_chart)).getChildCount());
        // the chart keeps its x axis 0..49 while the first reports fill it from the left
        Field dataset = GraphicalView.class.getDeclaredField("mDataset");
        dataset.setAccessible(true);
        XYSeries points = ((XYMultipleSeriesDataset) dataset.get(((ViewGroup) a.findViewById(R.id.hrs_chart)).getChildAt(0))).getSeriesAt(0);
        // Point 0 holds the first report at x 0, while point 49 is still 0, so the series already
        // spans 50 points before the reports fill it.
        assertEquals("80 at 0, 0 at 49", (int) points.getY(0) + " at " + (int) points.getX(0) + ", "
                + (int) points.getY(49) + " at " + (int) points.getX(49));
        assertNotNull(a.findViewById(R.id.hrs_heart_iv).getAnimation());
        // disconnect: the heart stops
        a.findViewById(R.id.profile_connect_button).performClick();
        // One second of idling lets the disconnect reach both the board and the screen before the
        // animation is checked.
        seconds(1);
        assertFalse(mBoard.isConnected());
        assertNull(a.findViewById(R.id.hrs_heart_iv).getAnimation());
    }

    @Test
    public void thermometer() {
        mBoard.powerOn();
        mBoard.getService(ThermometerService.class).setTemperature(37.0);
        HTSActivity a = connect(HTSActivity.class).get();
        seconds(1);
        // 37 × 9 / 5 + 32 = 98.60, so both buttons and the thermometer's content description show
        // the same reading in two units.
        assertEquals("37.00\u2103", text(a, R.id.hts_celsius_btn));
        assertEquals("98.60\u2109", text(a, R.id.hts_fahrenheit_btn));
        assertEquals("37.00\u2103 / 98.60\u2109", a.findViewById(R.id.ths_thermometer).getContentDescription());
        assertTrue(text(a, R.id.time_value_view).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void bloodPressure() {
        mBoard.powerOn();
        mBoard.getService(BloodPressureService.class).setKpa(true);
        BpsActivity a = connect(BpsActivity.class).get();
        seconds(1);
        // 120 / 80 / 93 mmHg in kPa, fractions shown
        assertEquals("16.0 10.7 12.4 72 kPa", text(a, R.id.bps_systolic_tv) + " " + text(a, R.id.bps_diastolic_tv) + " "
                + text(a, R.id.bps_average_tv) + " " + text(a, R.id.bps_pulse_rate_tv) + " " + text(a, R.id.bps_average_unit_tv));
        assertTrue(text(a, R.id.bps_timestamp_tv).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void cyclingWithSettings() {
        mBoard.powerOn();
        // 18 km/h on a 2100 mm wheel at 60 rpm; the event times wrap (64 s) between reports
        mBoard.getService(CscService.class).setCounters(100, 62.0);
        ActivityController<CSCActivity> c = connect(CSCActivity.class);
        CSCActivity a = c.get();
        // After four seconds, 7 revolutions × 2.1 m = 14.7 m shows as 15, and 109 × 2.1 m = 228.9
        // m shows as 0.23.
        seconds(4);
        // 18 km/h is 5.0 m/s. At that speed the 2.1 m wheel turns 142.9 times a minute, and 142.9
        // / 60 rpm gives the gear ratio 2.4.
        assertEquals("5.0 m/s 60 2.4", text(a, R.id.csc_speed_tv) + " " + text(a, R.id.csc_speed_unit_tv) + " "
                + text(a, R.id.csc_cadence_tv) + " " + text(a, R.id.csc_gear_ratio_tv));
        // 7 revolutions since the first report, 109 in all
        assertEquals("15 0.23", text(a, R.id.csc_distance_tv) + " " + text(a, R.id.csc_total_distance_tv));

        // the settings screen: a 1050 mm wheel and imperial units
        shadowOf(a).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(a).getNextStartedActivity();
        // The started intent is taken from the shadow and built by hand, because Robolectric
        // records it without launching the settings activity.
        Activity settings = Robolectric.buildActivity(com.ralmetro.ble.gr.toolbox.profile.csc.settings.SettingsActivity.class, intent).setup().get();
        PreferenceFragment f = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ((EditTextPreference) f.findPreference("settings_csc_wheel_size")).setText("1050");
        ((ListPreference) f.findPreference("settings_csc_unit")).setValue("2");
        // The test cycles the tool through pause and resume before expecting the new wheel size
        // and unit in the next two seconds of reports.
        c.pause().resume();
        seconds(2);
        // The same revolutions on the 1.05 m wheel give half the speed, 2.5 m/s, which is 5.6 mph.
        assertEquals("5.6 mph", text(a, R.id.csc_speed_tv) + " " + text(a, R.id.csc_speed_unit_tv));
        // 12 revolutions of 1.05 m = 12.6 m = 13.8 yd
        assertEquals("14 yd", text(a, R.id.csc_distance_tv) + " " + text(a, R.id.csc_distance_unit_tv));
    }

    @Test
    public void running() {
        // The unit "1" is stored before the activity is built, and the first readings are then
        // expected in km/h.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("settings_rsc_unit", "1").commit();
        mBoard.powerOn();
        ActivityController<RSCActivity> c = connect(RSCActivity.class);
        RSCActivity a = c.get();
        seconds(3);
        // 10.8 km/h is 3.0 m/s. The total distance of 9 m prints as 0.01, and 6 steps × 1.06 m =
        // 6.36 m shows as 6.
        assertEquals("10.8 km/h 170 Running", text(a, R.id.rsc_speed_tv) + " " + text(a, R.id.rsc_speed_unit_tv) + " "
                + text(a, R.id.rsc_cadence_tv) + " " + text(a, R.id.rsc_running_status_tv));
        // 9 m in all; 6 steps of 106 cm counted at the cadence since the first report
        assertEquals("0.01 6 6", text(a, R.id.rsc_total_distance_tv) + " " + text(a, R.id.rsc_step_tv) + " " + text(a, R.id.rsc_distance_tv));

        mBoard.getService(RscService.class).setRunning(false);
        // With unit "2", 3.0 m/s × 3600 / 1609.344 gives 6.7 mph, and setRunning(false) turns the
        // status to Walking.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("settings_rsc_unit", "2").commit();
        c.pause().resume();
        seconds(1);
        assertEquals("6.7 mph Walking", text(a, R.id.rsc_speed_tv) + " " + text(a, R.id.rsc_speed_unit_tv) + " "
                + text(a, R.id.rsc_running_status_tv));
        // leaving the screen while the board still runs ends the step timer
        c.pause().stop().destroy();
        // The second of idling after destroy runs any callbacks still due once the screen is gone.
        seconds(1);
    }

    @Test
    public void aboutMenusAndNoBoard() {
        // tools and abouts are parallel arrays: index i pairs a tool with the string its about
        // dialog must show.
        Class<?>[] tools = {HRSActivity.class, HTSActivity.class, BpsActivity.class, CSCActivity.class, RSCActivity.class};
        int[] abouts = {R.string.hrs_about, R.string.hts_about, R.string.bps_about,
                R.string.csc_about_text, R.string.rsc_about};
        for (int i = 0; i < tools.length; i++) {
            @SuppressWarnings("unchecked")
            AppCompatActivity a = Robolectric.buildActivity((Class<AppCompatActivity>) tools[i]).setup().get();
            shadowOf(a).clickMenuItem(R.id.about_dj);
            // ShadowDialog returns the dialog shown last, which is the about dialog the menu click
            // just opened.
            AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(a.getString(abouts[i]), ((TextView) about.findViewById(android.R.id.message)).getText().toString());
        }
        // no board in range: the scanner lists nothing and the tool has no device
        AppCompatActivity a = Robolectric.buildActivity(HRSActivity.class).setup().get();
        a.findViewById(R.id.profile_connect_button).performClick();
        // The board is never powered on in this test, and eleven seconds of idling pass before the
        // empty scanner list is checked.
        seconds(11);
        DialogFragment scanner = (DialogFragment) fragment(a).getChildFragmentManager().findFragmentByTag("scanner");
        assertEquals(0, find(scanner.getDialog().getWindow().getDecorView(), RecyclerView.class).getAdapter().getItemCount());
        assertEquals(a.getString(R.string.profile_no_device), text(a, R.id.profile_device_name));
    }
}
