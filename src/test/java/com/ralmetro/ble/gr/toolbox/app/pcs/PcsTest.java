/*
 * Drives the power settings screen against the board's PCS service and checks both what the screen
 * shows and what the board stored. setUp names the board, opens the activity, presses connect and
 * picks the board through the PPK test's scanner helper. A setting is changed by clicking its row,
 * then either typing into the dialog field or choosing a list item. result waits and then reads
 * the result dialog. The service's status and silence switches decide whether the board confirms,
 * refuses or ignores a request.
 */
package com.ralmetro.ble.gr.toolbox.app.pcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralmetro.ble.gr.toolbox.app.ppk.PpkTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.board.Board;
import stubs.board.PcsService;

/**
 * The power settings tool: each setting confirmed, refused or timed out as the board answers.
 */
@RunWith(RobolectricTestRunner.class)
public class PcsTest {
    private Board mBoard;
    private PcsService mPcs;
    /**
     * The controller is kept so the third test can destroy the activity and then build a new one
     * with open.
     */
    private ActivityController<PCSActivity> mCtrl;
    private PcsFragment mFrag;

    private void open() {
        mCtrl = Robolectric.buildActivity(PCSActivity.class).setup();
        // The screen's first fragment is the PCS fragment; calling open again replaces both fields
        // with the new instances.
        mFrag = (PcsFragment) mCtrl.get().getSupportFragmentManager().getFragments().get(0);
    }

    private <T extends View> T text(int id) {
        // The view type is inferred from the caller's target, so a wrong target type fails only
        // where the view is used.
        return mFrag.requireView().findViewById(id);
    }

    private static AlertDialog dialog() {
        // Returns whichever dialog was shown last; the cast fails if that dialog is not an
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks a list item of the open dialog and confirms it. */
    private static void choose(int index) {
        AlertDialog d = dialog();
        // The item is clicked by position alone, with no row view.
        d.getListView().performItemClick(null, index, index);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PpkTest.idle(100);
    }

    /** Types into the open dialog's field and confirms it. */
    private static EditText type(String value) {
        // The field is looked up on the current dialog each time, so calling type again after a
        // refused value edits the same dialog that is still open.
        EditText ed = dialog().findViewById(R.id.edit_data);
        ed.setText(value);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The field is returned so callers can read the error set on a refused value.
        return ed;
    }

    private String result(int waitMs) {
        PpkTest.idle(waitMs);
        // After the wait the latest dialog is the result dialog, and its result text tells whether
        // the board confirmed, refused or timed out.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.pcs_result_tv)).getText().toString();
    }

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        // The name is set before the board is powered on.
        mBoard = Board.get().setName(PcsService.NAME);
        mPcs = mBoard.getService(PcsService.class);
        mBoard.powerOn();
        open();
        text(R.id.profile_connect_button).performClick();
        PpkTest.pickBoard(mFrag, mBoard.getAddress());
    }

    @Test
    public void settingsAreConfirmedOrFailedAsTheBoardAnswers() {
        // After the pick, the screen shows the board's address as the last device.
        assertEquals(mBoard.getAddress(), ((TextView) text(R.id.pcs_last_device_mac)).getText().toString());
        String done = mFrag.getString(R.string.pcs_apply_done);

        text(R.id.lineAdvInterval).performClick();
        type("320");
        assertEquals(done, result(500));
        assertEquals(320, mPcs.getSetting(0));
        // 320 advertising units of 0.625 ms each give the 200.0 ms shown on the row.
        assertEquals("200.0ms", ((TextView) text(R.id.textAdvInterval)).getText().toString());

        text(R.id.lineConParam).performClick();
        type("80");
        assertEquals(done, result(500));
        assertEquals(80, mPcs.getSetting(1));

        text(R.id.linePhy).performClick();
        dialog().findViewById(R.id.tx_bt1).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(done, result(500));
        // Choosing tx_bt1 alone stores 0x0201 as setting 2.
        assertEquals(0x0201, mPcs.getSetting(2));

        text(R.id.lineAdvData).performClick();
        choose(4);
        assertEquals(done, result(500));
        // List item 4 of the advertising data dialog stores 31.
        assertEquals(31, mPcs.getSetting(3));

        text(R.id.pcs_sys_freq_ll).performClick();
        choose(2);
        assertEquals(done, result(500));
        // List item 2 of the system frequency dialog stores 5.
        assertEquals(5, mPcs.getSetting(5));

        // With status 2 the board refuses the power request: the result differs from the done text
        // and setting 4 keeps 0.
        mPcs.setStatus(2);
        text(R.id.linePower).performClick();
        choose(0);
        assertNotEquals(done, result(500));
        assertEquals(0, mPcs.getSetting(4));
        // With status back at 0 the same choice is applied, and the board stores -58.
        mPcs.setStatus(0);
        text(R.id.linePower).performClick();
        choose(0);
        assertEquals(done, result(500));
        assertEquals(-58, mPcs.getSetting(4));
    }

    @Test
    public void outOfRangeRefusedAndSilentBoardTimesOut() {
        text(R.id.lineAdvInterval).performClick();
        EditText ed = type("20");
        // A value of 20 is refused on the field itself, and the dialog stays open for the next
        // attempt.
        assertEquals(mFrag.getString(R.string.pcs_error_adv_interval_out_of_range), ed.getError().toString());
        type("");
        assertEquals(mFrag.getString(R.string.pcs_error_empty_input), ed.getError().toString());
        // The dialog is dismissed so the next row click opens a fresh one.
        dialog().dismiss();
        text(R.id.lineConParam).performClick();
        // 3201 is one past what the connection parameter field accepts.
        assertEquals(mFrag.getString(R.string.pcs_error_conn_param_outof_range), type("3201").getError().toString());
        dialog().dismiss();

        // A silent board never answers, so the screen waits until its timeout, within the 61
        // seconds advanced, and then reports it.
        mPcs.setSilent(true);
        text(R.id.lineAdvInterval).performClick();
        type("400");
        assertEquals(mFrag.getString(R.string.pcs_set_time_out), result(61000));
        // The board keeps 160 because it never applied the 400.
        assertEquals(160, mPcs.getSetting(0));
    }

    @Test
    public void switchShowsNotificationsAndLocalSettingsAreKept() {
        Switch sw = text(R.id.start_switch);
        sw.setChecked(true);
        PpkTest.idle(2500);
        // Four bytes of notification data are shown as hex once the switch has been on for a
        // while.
        assertEquals("02000000", ((TextView) text(R.id.textNotifyData)).getText().toString());
        sw.setChecked(false);
        PpkTest.idle(2500);
        // Turning the switch off leaves the last received data on screen.
        assertEquals("02000000", ((TextView) text(R.id.textNotifyData)).getText().toString());

        text(R.id.lineTxMode).performClick();
        choose(1);
        assertEquals("ULP", ((TextView) text(R.id.textTxMode)).getText().toString());
        text(R.id.lineMatchCircuit).performClick();
        choose(1);
        // The activity is torn down completely, so the values seen after open must have been
        // stored outside it.
        mCtrl.pause().stop().destroy();
        open();
        assertEquals("ULP", ((TextView) text(R.id.textTxMode)).getText().toString());
        assertEquals("100 ohm", ((TextView) text(R.id.textMatchCircuit)).getText().toString());
    }
}
