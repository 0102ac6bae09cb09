/*
 * Drives the throughput screen against the board stub, starting every test with the screen already
 * connected to the board. On connect the screen shows an apply dialog, and the helpers read its
 * result rows. changeSetting stores a preference directly and then returns RESULT_OK from the
 * settings screen, which makes the activity apply the change and show a new dialog. Time moves
 * only when idle advances the main looper, so every check that waits on a timer or a board reply
 * follows an idle call. The last test builds the settings screen on its own and checks its change
 * listeners.
 */
package com.ralmetro.ble.gr.toolbox.app.ths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.ralmetro.ble.gr.toolbox.app.ths.settings.SettingsActivity;
import com.ralmetro.ble.libble.center.BleCenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import stubs.board.Board;
import stubs.board.ThroughputService;

/**
 * The throughput tool against the stand-in board's throughput firmware.
 */
@RunWith(RobolectricTestRunner.class)
public class ThroughputTest {
    /**
     * The screen under test, built again for every test and already connected to the board when
     * the test body runs.
     */
    private ThroughputActivity mActivity;
    /**
     * The board's throughput service stub, read to check which settings and test runs actually
     * reached the board.
     */
    private ThroughputService mThs;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Board board = Board.get();
        board.powerOn();
        mThs = board.getService(ThroughputService.class);
        mActivity = Robolectric.buildActivity(ThroughputActivity.class).setup().get();
        ThroughputFragment fragment = (ThroughputFragment) mActivity.getSupportFragmentManager().getFragments().get(0);
        // The fragment is pointed at the board's BLE item and connected by hand; the idle(0) below
        // runs the queued main-looper work, so the connect and the apply dialog finish before a
        // test starts.
        fragment.setTargetDevice(BleCenter.get().addDevice(board.getAddress()));
        fragment.connectDevice();
        idle(0);
    }

    /**
     * Advances Robolectric's main-looper clock by ms and runs everything that falls due, so
     * timer-driven screen updates happen only inside this call.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /**
     * The results column of the apply dialog, for the rows shown.
     */
    private static String results(AlertDialog dialog) {
        LinearLayout rows = dialog.findViewById(R.id.ths_task_ll);
        StringBuilder s = new StringBuilder();
        // Starts at index 1 and steps by two, so every second child is read as a result cell.
        // Hidden cells are skipped, which is why a dialog that applies a single command yields one
        // entry such as "Done;".
        for (int i = 1; i < rows.getChildCount(); i += 2) {
            if (rows.getChildAt(i).getVisibility() == View.VISIBLE) {
                s.append(((TextView) rows.getChildAt(i)).getText()).append(';');
            }
        }
        return s.toString();
    }

    /**
     * Stores a setting as the settings screen does, then comes back from it.
     */
    private AlertDialog changeSetting(int keyResId, String value) {
        // commit rather than apply, so the value is already stored when the activity reacts to the
        // returned result.
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
                .putString(mActivity.getString(keyResId), value).commit();
        shadowOf(mActivity).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The data intent is null; the new value reaches the activity only through the shared
        // preferences written above.
        shadowOf(mActivity).receiveResult(settings, Activity.RESULT_OK, null);
        idle(0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void appliesTheSettingsOnConnectWithARowEach() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Six rows, all Done, for the settings applied on connect.
        assertEquals("Done;Done;Done;Done;Done;Done;", results(dialog));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ths_all_done_tv).getVisibility());
        // The board's interval of 6 is shown in milliseconds: 6 × 1.25 ms = 7.5 ms.
        assertEquals("CI:7.5ms", text(R.id.ths_connect_interval_tv));
        assertEquals("MTU:247", text(R.id.ths_mtu_tv));
        assertEquals("PDU:251", text(R.id.ths_pdu_tv));
        assertEquals("PHY:1M", text(R.id.ths_phy_tv));
        assertEquals("MODE:0", text(R.id.ths_mode_tv));
        assertEquals(6, mThs.getInterval());
        assertEquals(251, mThs.getTxOctets());

        // A changed setting sends only that command; the board refuses +20 dBm.
        dialog = changeSetting(R.string.ths_setting_tx_power_key, "-8");
        assertEquals("Done;", results(dialog));
        assertEquals(-8, mThs.getTxPower());
        // The refused value leaves the power at -8, and the row shows the board's error text with
        // its code.
        dialog = changeSetting(R.string.ths_setting_tx_power_key, "20");
        assertEquals("Value not allowed (0x13);", results(dialog));
        assertEquals(-8, mThs.getTxPower());
    }

    @Test
    public void runsATestInEachModeWithRatesCountersAndRssi() {
        SwitchCompat start = mActivity.findViewById(R.id.ths_start_switch);
        // Mode 0 only receives from the board, mode 1 only sends to it and mode 2 does both, as
        // the rx and tx checks below require. Mode 0 is in effect after connect, so the setting is
        // changed only from mode 1 on.
        for (int mode = 0; mode <= 2; mode++) {
            if (mode > 0) changeSetting(R.string.ths_setting_mode_key, String.valueOf(mode));
            assertEquals("MODE:" + mode, text(R.id.ths_mode_tv));
            start.setChecked(true);
            // The test runs for 4 s; the average-rate check below divides by this duration.
            idle(4000);
            assertTrue(mThs.isRunning());
            start.setChecked(false);
            // The 300 ms give the stop command time to reach the board before its running flag is
            // checked.
            idle(300);
            assertFalse(mThs.isRunning());
            long rx = Long.parseLong(text(R.id.ths_rx_bytes_tv));
            long tx = Long.parseLong(text(R.id.ths_tx_bytes_tv));
            // what the board sent and received
            assertEquals(mode != 1, rx > 0);
            // The screen's received count may not exceed what the board sent, and its sent count
            // may not fall below what the board received.
            assertTrue(rx <= mThs.getTxBytes());
            assertEquals(mode != 0, tx > 0);
            assertTrue(tx >= mThs.getRxBytes());
            // Packets are counted as sent bytes over 244, the payload left by the 247-byte MTU
            // after the 3-byte ATT header.
            assertEquals(tx / 244, Long.parseLong(text(R.id.ths_tx_packets_tv)));
            // both directions feed the rate, in 1024-bit units per second over the 4 s
            int avg = Integer.parseInt(text(R.id.ths_avg_speed_tv).replace(" kbps", ""));
            // Worked example: 512000 bytes in total give 512000 × 8 / 1024 / 4 = 1000 kbps, and
            // avg/20 (5 %) is allowed either way.
            assertEquals((rx + tx) * 8 / 1024 / 4, avg, avg / 20);
        }
        // the RSSI curve follows the board's RSSI once read
        LineChart chart = mActivity.findViewById(R.id.ths_line_chart);
        // The chart's third data set holds the RSSI points, and its last point must equal the
        // board's -50.
        List<?> rssi = ((LineDataSet) chart.getData().getDataSets().get(2)).getValues();
        assertEquals(-50f, ((com.github.mikephil.charting.data.Entry) rssi.get(rssi.size() - 1)).getY(), 0);
    }

    @Test
    public void recordsTheGraphToACsvFile() throws Exception {
        View graph = (View) mActivity.findViewById(R.id.ths_csv_file_ll).getParent();
        // Eight clicks on the graph area make the hidden CSV row appear.
        for (int i = 0; i < 8; i++) graph.performClick();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.ths_csv_file_ll).getVisibility());
        File csv = new File(mActivity.getCacheDir(), "ths.csv");
        mActivity.findViewById(R.id.ths_csv_file_name_tv).performClick();
        Intent pick = shadowOf(mActivity).getNextStartedActivity();
        // The picked document is a file in the cache directory, so the CSV can be read back with
        // Files.
        shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(csv)));
        idle(0);
        SwitchCompat record = mActivity.findViewById(R.id.ths_csv_file_record_switch);
        record.setChecked(true);
        ((SwitchCompat) mActivity.findViewById(R.id.ths_start_switch)).setChecked(true);
        // Running for 3.5 s gives three one-second rows.
        idle(3500);
        record.setChecked(false);
        List<String> lines = Files.readAllLines(csv.toPath());
        // 5 lines = the settings line, the column header and three data rows, the last with id 3.
        assertTrue(lines.get(0).startsWith("CI: 6, MTU: 247, PDU: 251, PHY: 1, MODE: 0, txPower: 0,"));
        assertEquals("id,ths_1s,ths_avg,rssi,time", lines.get(1));
        assertEquals(5, lines.size());
        assertTrue(lines.get(4).startsWith("3,"));
    }

    @Test
    public void settingsScreenRefusesValuesOutOfRange() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
        EditTextPreference ci = fragment.findPreference(getString(R.string.ths_setting_ci_key));
        // callChangeListener returns false when the listener refuses the value: a CI of 5 is
        // refused with a toast, while 3200 is accepted.
        assertFalse(ci.callChangeListener("5"));
        assertEquals(mActivity.getString(R.string.ths_error_ci_out_range), ShadowToast.getTextOfLatestToast());
        assertTrue(ci.callChangeListener("3200"));
        EditTextPreference mtu = fragment.findPreference(getString(R.string.ths_setting_mtu_key));
        // An MTU of 513 and a PDU of 26 are both refused; only the PDU toast text is checked.
        assertFalse(mtu.callChangeListener("513"));
        EditTextPreference pdu = fragment.findPreference(getString(R.string.ths_setting_pdu_key));
        assertFalse(pdu.callChangeListener("26"));
        assertEquals(mActivity.getString(R.string.ths_error_pdu_out_range), ShadowToast.getTextOfLatestToast());
    }

    private String getString(int id) {
        return mActivity.getString(id);
    }
}
