/*
 * Robolectric tests that drive the fast DFU screen against the simulated board and then read the
 * board's chip to check the result. setUp powers the board, builds the activity and hands the
 * board to the fragment as if it had been picked in the scanner. It then advances the main looper
 * so the connection can settle. Each test presses views, feeds a file through pick, advances
 * virtual time with waitFor, and checks toasts, dialog text and the chip's flash. pick must follow
 * a click that starts the file picker, because it answers the next activity started for a result.
 */
package com.ralmetro.ble.gr.toolbox.app.fastdfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralmetro.ble.gr.toolbox.common.scanner.ExtendedBluetoothDevice;
import com.ralmetro.ble.libble.center.BleCenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import stubs.board.Board;
import stubs.board.DfuChip;
import stubs.board.DfuService;
import stubs.board.FastDfuService;

/**
 * The fast DFU screen against the board.
 */
@RunWith(RobolectricTestRunner.class)
public class FastDfuScreenTest {
    private Board board;
    private DfuChip chip;
    private FastDfuActivity activity;

    @Before
    public void setUp() {
        BleCenter.setContext(RuntimeEnvironment.getApplication());
        // The adapter shadow reports LE 2M PHY support before the activity is built; the first
        // test then chooses 2M for both directions.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsLe2MPhySupported(true);
        board = Board.get();
        board.powerOn();
        // The chip is kept so tests can read its flash and boot information directly instead of
        // going through the screen.
        chip = board.getService(DfuService.class).getChip();
        activity = Robolectric.buildActivity(FastDfuActivity.class).setup().get();
        // the board picked in the scanner dialog
        FastDfuFragment fragment = (FastDfuFragment) activity.getSupportFragmentManager().getFragments().get(0);
        fragment.onDeviceSelected(new ExtendedBluetoothDevice(board.getDevice()), board.getName(), null);
        // Three seconds of virtual time let the connection work that onDeviceSelected queued run
        // before any test touches the screen.
        waitFor(3000);
    }

    private static void waitFor(long ms) {
        // idleFor advances the looper's clock by ms and runs every task posted or delayed within
        // that span, so all asynchronous work in these tests moves forward only here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void pick(byte[] content) throws IOException {
        // Every pick writes the same cache file, so a new pick overwrites the last one; the
        // resource test depends on this when it deletes the file by name.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        // This takes the picker intent that the preceding click started; if that click started
        // nothing, there is no intent to answer and the helper fails.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(100);
    }

    private static String texts(View v) {
        // A TextView (buttons and fields included) ends the recursion; each text gets a newline so
        // the texts of neighbouring views do not run together.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    private static String latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // With no dialog shown this yields an empty string, so a contains check fails with a
        // readable message rather than a null dereference.
        return d == null ? "" : texts(d.getWindow().getDecorView());
    }

    @Test
    public void upgradeAfterSettingThePhy() throws IOException {
        // PHY page from the menu: pick 2M in the dialog
        shadowOf(activity).clickMenuItem(R.id.fastdfu_menu_phy);
        activity.findViewById(R.id.fastdfu_set_phy_btn).performClick();
        // The dialog's root view is reached from its OK button, so both spinners below can be
        // found within it.
        View dlg = ShadowDialog.getLatestDialog().findViewById(R.id.fastdfu_ok_btn).getRootView();
        ((Spinner) dlg.findViewById(R.id.fastdfu_tx_phy_spinner)).setSelection(1);
        ((Spinner) dlg.findViewById(R.id.fastdfu_rx_phy_spinner)).setSelection(1);
        dlg.findViewById(R.id.fastdfu_ok_btn).performClick();
        waitFor(1000);
        // The TX PHY label changes only after the board has answered, which is why the one-second
        // wait comes first.
        assertEquals("2M PHY", ((TextView) activity.findViewById(R.id.fastdfu_tx_phy_tv)).getText().toString());

        // The image loads 0x40000 bytes past the start of flash.
        int load = DfuChip.FLASH_BASE + 0x40000;
        byte[] fw = DfuChip.makeFirmware(load, 6000, 2, "fast");
        activity.findViewById(R.id.dfu_select_file_btn).performClick();
        pick(fw);
        activity.findViewById(R.id.dfu_start_update_btn).performClick();
        // leaving is refused while the upgrade runs
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("Please wait.", ShadowToast.getTextOfLatestToast());
        waitFor(5000);
        assertEquals("Upgrade completed", ShadowToast.getTextOfLatestToast());
        // chip.flash is indexed from FLASH_BASE, so off turns the load address into an array
        // index: FLASH_BASE + 0x40000 gives off = 0x40000.
        int off = load - DfuChip.FLASH_BASE;
        assertArrayEquals(fw, Arrays.copyOfRange(chip.flash, off, off + fw.length));
        assertEquals(load, chip.bootImage().getBootInfo().getLoadAddr());

        // a transfer error: the board's byte sum does not match the file's
        activity.findViewById(R.id.dfu_select_file_btn).performClick();
        // The second image targets 0x40000 past the first one, that is FLASH_BASE + 0x80000.
        pick(DfuChip.makeFirmware(load + 0x40000, 6000, 3, "bad"));
        // corruptNext is set after the pick and before Start, so only this transfer's byte sum is
        // affected.
        board.getService(FastDfuService.class).corruptNext = true;
        activity.findViewById(R.id.dfu_start_update_btn).performClick();
        waitFor(5000);
        // The dialog text is also passed as the assertion message, so a failure shows what the
        // dialog actually said.
        assertTrue(latestDialog(), latestDialog().contains("Download failed: checksum verification failed."));
    }

    @Test
    public void resourceToTheExternalFlash() throws IOException {
        byte[] res = new byte[5000];
        // The resource is 5000 bytes, all 0x5A.
        Arrays.fill(res, (byte) 0x5A);
        activity.findViewById(R.id.dfu_v3_cfg_resource_select_btn).performClick();
        pick(res);
        ((RadioButton) activity.findViewById(R.id.dfu_v3_cfg_resource_flash_ext_rb)).setChecked(true);
        ((EditText) activity.findViewById(R.id.dfu_v3_cfg_resource_start_addr_ed)).setText("2000");
        activity.findViewById(R.id.dfu_v3_cfg_resource_update_btn).performClick();
        // The chip has no external flash array at this point; the longer wait lets the update run
        // until that error dialog appears.
        waitFor(12000);
        assertTrue(latestDialog(), latestDialog().contains("The device has no external flash."));

        // Giving the chip an external flash array of EXT_FLASH_SIZE is enough for the same choices
        // and start address to succeed on the next press.
        chip.extFlash = new byte[DfuChip.EXT_FLASH_SIZE];
        activity.findViewById(R.id.dfu_v3_cfg_resource_update_btn).performClick();
        waitFor(5000);
        assertEquals("Upgrade completed", ShadowToast.getTextOfLatestToast());
        // The typed start address "2000" ends up at offset 0x2000 of the external flash, so the
        // field is read as hexadecimal.
        assertArrayEquals(res, Arrays.copyOfRange(chip.extFlash, 0x2000, 0x2000 + res.length));

        // the picked file is gone when Update is pressed: that is told, and a later update still runs
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.bin").delete());
        activity.findViewById(R.id.dfu_v3_cfg_resource_update_btn).performClick();
        // The toast is checked without advancing the looper, so the unreadable file is reported
        // within the click itself.
        assertEquals("Cannot read the file", ShadowToast.getTextOfLatestToast());
        waitFor(500);
        activity.findViewById(R.id.dfu_v3_cfg_resource_select_btn).performClick();
        // The refill changes the data so the final write can be told apart from the earlier one at
        // the same address.
        Arrays.fill(res, (byte) 0x6B);
        pick(res);
        activity.findViewById(R.id.dfu_v3_cfg_resource_update_btn).performClick();
        waitFor(5000);
        assertArrayEquals(res, Arrays.copyOfRange(chip.extFlash, 0x2000, 0x2000 + res.length));
    }
}
