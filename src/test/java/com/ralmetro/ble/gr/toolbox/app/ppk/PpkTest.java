/*
 * Drives the power profiler screen against the board's PPK service. It also supplies the looper
 * and scanner helpers that PcsTest reuses. setUp enables the adapter, grants the scan and connect
 * permissions, turns the board's profiler on, builds the activity, presses connect and picks the
 * board. Tests then set the board's current or state, advance virtual time, and read the numbers
 * shown on screen through value. The service's getters report what the screen configured on the
 * board.
 */
package com.ralmetro.ble.gr.toolbox.app.ppk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import stubs.board.Board;
import stubs.board.PpkService;

/**
 * The power profiler against the board: set-up, live statistics, frequency, CSV, overflow, test mode.
 */
@RunWith(RobolectricTestRunner.class)
public class PpkTest {
    private Board mBoard;
    private PpkService mPpk;
    private PPKActivity mAct;
    private PPKFragment mFrag;

    /**
     * Public and static so other screens' tests can advance the main looper the same way.
     */
    public static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static View find(View root, String text) {
        // The search goes depth first and returns the first TextView whose text exactly equals
        // text, or null if none matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Picks the board in the scanner dialog the fragment shows. */
    public static void pickBoard(Fragment host, String address) {
        // Half a second lets the scanner dialog list the board before the search.
        idle(500);
        // This relies on the scanner dialog being the host's first child fragment.
        DialogFragment scanner = (DialogFragment) host.getChildFragmentManager().getFragments().get(0);
        View row = find(scanner.requireDialog().getWindow().getDecorView(), address);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        // The climb above stops at the direct child of the RecyclerView, which is the row that
        // takes clicks; it fails if find returned null because the address was never listed.
        row.performClick();
        // Two seconds cover the connection and the profiler set-up that follows it.
        idle(2000);
    }

    private float value(int id) {
        String s = ((TextView) mFrag.requireView().findViewById(id)).getText().toString();
        // Letters are stripped before parsing, so "20.0mA" becomes 20.0.
        return Float.parseFloat(s.replaceAll("[a-zA-Z]", ""));
    }

    /** The loaded-file name of the profiler's own layout (the page header has one too). */
    private View nameView() {
        // Starting from the parent of the data rate view selects the profiler layout's name view
        // rather than the page header's one with the same id.
        return ((View) mFrag.requireView().findViewById(R.id.ppk_data_rate_tv).getParent()).findViewById(R.id.profile_device_name);
    }

    private void click(int id) {
        mFrag.requireView().findViewById(id).performClick();
        // Each click is followed by 600 ms so the work it triggers can run.
        idle(600);
    }

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsLe2MPhySupported(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        mBoard = Board.get();
        // The profiler is switched on before power-up; setOn returns the service, so mPpk is
        // assigned in the same step.
        mPpk = mBoard.getService(PpkService.class).setOn(true);
        mBoard.powerOn();
        mAct = Robolectric.buildActivity(PPKActivity.class).setup().get();
        mFrag = (PPKFragment) mAct.getSupportFragmentManager().getFragments().get(0);
        click(R.id.profile_connect_button);
        pickBoard(mFrag, mBoard.getAddress());
    }

    @Test
    public void setupThenStatisticsFollowTheCurrent() {
        assertTrue(mPpk.isSampling());
        // The set-up leaves the board sampling at interval 32 when no rate has been chosen.
        assertEquals(32, mPpk.getInterval());
        mPpk.setCurrent(20);
        idle(300);
        // Clearing after the current change restarts the statistics, so the next second holds only
        // 20 mA samples.
        click(R.id.ppk_clear_iv);
        idle(1000);
        assertEquals(20, value(R.id.ppk_avg_value_tv), 0.02);
        assertEquals(20, value(R.id.ppk_max_value_tv), 0.02);
        // charge = time x current
        assertEquals(value(R.id.ppk_time_tv) * 20, value(R.id.ppk_min_value_tv), value(R.id.ppk_min_value_tv) * 0.002);
        assertTrue(value(R.id.ppk_time_tv) > 200);
    }

    @Test
    public void frequencyChangesOnlyWhenStoppedAndAppliesAtNextConnect() {
        shadowOf(mAct).clickMenuItem(R.id.ppk_menu_set_freq);
        // A rate change is refused with a toast while the board is sampling.
        assertEquals(mAct.getString(R.string.ppk_please_stop), ShadowToast.getTextOfLatestToast());
        // Pressing connect again stops the session, so the rate can be chosen now.
        click(R.id.profile_connect_button);
        idle(500);
        shadowOf(mAct).clickMenuItem(R.id.ppk_menu_set_freq);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        click(R.id.profile_connect_button);
        pickBoard(mFrag, mBoard.getAddress());
        // The rate chosen while stopped reaches the board only when the next set-up runs, giving
        // interval 16.
        assertEquals(16, mPpk.getInterval());
        assertTrue(mPpk.isSampling());
    }

    @Test
    public void savedCsvLoadsBack() throws Exception {
        mPpk.setCurrent(3);
        idle(500);
        click(R.id.ppk_save_iv);
        Uri uri = Uri.parse("content://files/ppk.csv");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output stream is registered before the result arrives, so the saved CSV is written
        // into out.
        shadowOf(mAct.getContentResolver()).registerOutputStream(uri, out);
        Intent picker = shadowOf(mAct).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        shadowOf(mAct).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle(100);
        String csv = out.toString();
        assertTrue(csv.startsWith("x,y\r\n"));
        // Rows end in CRLF; the first column is summed as time and the second as current, giving
        // the totals the reloaded screen must match.
        String[] rows = csv.split("\r\n");
        float time = 0, sum = 0;
        for (int i = 1; i < rows.length; i++) {
            time += Float.parseFloat(rows[i].split(",")[0]);
            sum += Float.parseFloat(rows[i].split(",")[1]);
        }

        click(R.id.profile_connect_button);
        idle(500);
        click(R.id.ppk_clear_iv);
        // The session is stopped and cleared first, so the figures checked below can only come
        // from the loaded file.
        shadowOf(mAct).clickMenuItem(R.id.show_save);
        picker = shadowOf(mAct).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The same Uri is reused, now backed by the bytes just saved.
        shadowOf(mAct.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(out.toByteArray()));
        shadowOf(mAct).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle(100);
        assertEquals("ppk.csv", ((TextView) nameView()).getText().toString());
        // The average must equal the plain mean of the saved y values, and the time must equal the
        // sum of the x values.
        assertEquals(sum / (rows.length - 1), value(R.id.ppk_avg_value_tv), 0.001);
        assertEquals(time, value(R.id.ppk_time_tv), 0.01);
    }

    @Test
    public void overflowWarnsAndTestModeSweeps() {
        // An overflow from the board shows a toast only.
        mPpk.overflow();
        idle(100);
        assertEquals(mAct.getString(R.string.ppk_err_overflow), ShadowToast.getTextOfLatestToast());
        View name = nameView();
        // Ten clicks on the name view turn the board's test mode on with value 3; ten more turn it
        // off again.
        for (int i = 0; i < 10; i++) name.performClick();
        idle(100);
        assertEquals(3, mPpk.getTestMode());
        // With the current at 0, every sample in this second comes from the sweep.
        mPpk.setCurrent(0);
        click(R.id.ppk_clear_iv);
        idle(1000);
        // the sweep runs from 2 mA to 8 mA
        assertTrue(value(R.id.ppk_max_value_tv) > 7);
        assertTrue(value(R.id.ppk_avg_value_tv) > 2);
        for (int i = 0; i < 10; i++) name.performClick();
        idle(100);
        assertEquals(0, mPpk.getTestMode());
    }

    @Test
    public void setupFailureIsReported() {
        // the board's firmware without the profiler: its UART image answers no profiler command
        click(R.id.profile_connect_button);
        mPpk.setOn(false);
        // a rate picked while disconnected is set by the set-up, which alone reports the failure
        shadowOf(mAct).clickMenuItem(R.id.ppk_menu_set_freq);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        click(R.id.profile_connect_button);
        pickBoard(mFrag, mBoard.getAddress());
        // A full minute lets the set-up's waits run out.
        idle(60000);
        assertEquals("Failed to setup.", ShadowToast.getTextOfLatestToast());
        // The separate frequency failure toast is never shown for this failure.
        assertFalse(ShadowToast.showedToast("Failed to set frequency."));
    }
}
