/*
 * Drives the DFU activity and its pages against the simulated board under Robolectric. It presses
 * buttons, types into fields, answers file pickers with local files, and advances virtual time so
 * the BLE exchanges can finish. It then checks what the board received or what the screen shows.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmetro.ble.gr.toolbox.app.dfu.fragment.PowerDfuFragment;
import com.ralmetro.ble.gr.toolbox.common.base.FragmentWrapperActivity;
import com.ralmetro.ble.gr.toolbox.common.scanner.ExtendedBluetoothDevice;
import com.ralmetro.ble.libble.center.BleCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import stubs.board.Board;
import stubs.board.DfuChip;
import stubs.board.DfuService;

/**
 * The DFU screen against the board.
 */
@RunWith(RobolectricTestRunner.class)
public class DfuScreenTest {
    /**
     * Advances the main looper's virtual clock, running everything due within ms milliseconds.
     */
    private static void waitFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // presses Dump and picks a file for it
    private static File dump(Activity a, String name) {
        a.findViewById(R.id.dfu_dump_btn).performClick();
        waitFor(500);
        File file = new File(a.getFilesDir(), name);
        // The file picker is never shown; the test takes the intent it was started with and
        // returns the chosen file as its result.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Gives the dump two seconds to read from the board and write the file.
        waitFor(2000);
        return file;
    }

    @Test
    public void listsTheImagesOnTheBoard() throws IOException {
        BleCenter.setContext(RuntimeEnvironment.getApplication());
        Board board = Board.get();
        board.powerOn();
        // The device is passed as an address string.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DfuActivity.class)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, board.getAddress());
        // setup runs the activity through create, start and resume.
        DfuActivity a = Robolectric.buildActivity(DfuActivity.class, intent).setup().get();
        waitFor(3000);
        // the board speaks the new OTA protocol: fast mode is on, and shown so
        assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.dfu_menu_fastmode).isChecked());
        a.findViewById(R.id.dfu_v3_cfg_info_get_img_btn).performClick();
        waitFor(3000);
        // the page is on screen again once the progress overlay is gone
        assertTrue(a.findViewById(R.id.profile_content).getHeight() > 0);
        RecyclerView list = a.findViewById(R.id.recy_get_img);
        // A RecyclerView creates its child views only when it is laid out, so it is measured and
        // laid out by hand before getChildAt(0) is read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        assertEquals(1, list.getAdapter().getItemCount());
        TextView name = list.getChildAt(0).findViewById(R.id.dfu_name_tv);
        assertEquals("app", name.getText().toString());

        // a hidden page from the menu: read a register of the board
        shadowOf(a).clickMenuItem(R.id.dfu_menu_rw_reg);
        ((TextView) a.findViewById(R.id.dfu_start_address_ed)).setText("A000C508");
        a.findViewById(R.id.dfu_read_btn).performClick();
        waitFor(1000);
        TextView view = a.findViewById(R.id.dfu_data_view_tv);
        // The text itself is passed as the message, so a mismatch shows what was read.
        assertTrue(view.getText().toString(), view.getText().toString().startsWith("0x00000001"));

        // RAM (the register page is closed first, its views share the ids): a read shows the
        // bytes, a dump writes them to the picked file; then the same dump from flash
        shadowOf(a).clickMenuItem(R.id.dfu_menu_rw_reg);
        shadowOf(a).clickMenuItem(R.id.dfu_menu_rw_ram);
        ((TextView) a.findViewById(R.id.dfu_start_address_ed)).setText("30000000");
        ((TextView) a.findViewById(R.id.dfu_length_ed)).setText("16");
        a.findViewById(R.id.dfu_read_btn).performClick();
        waitFor(1000);
        view = a.findViewById(R.id.dfu_data_view_tv);
        assertTrue(view.getText().toString(), view.getText().toString().startsWith("00 01 02 03"));
        // The dump file holds exactly the requested 16 bytes.
        assertEquals(16, dump(a, "ram.bin").length());
        shadowOf(a).clickMenuItem(R.id.dfu_menu_rw_ram);
        shadowOf(a).clickMenuItem(R.id.dfu_menu_rw_flash);
        ((TextView) a.findViewById(R.id.dfu_start_address_ed)).setText("01004000");
        ((TextView) a.findViewById(R.id.dfu_length_ed)).setText("1500");
        // A length of "1500" gives a 1500-byte file, so the length field is read as decimal while
        // the address fields are read as hex.
        assertEquals(1500, dump(a, "flash.bin").length());

        // the advanced page reads the chip info
        shadowOf(a).clickMenuItem(R.id.dfu_menu_advanced);
        // The menu starts a wrapper activity, which is built here from the started intent.
        Activity ext = Robolectric.buildActivity(FragmentWrapperActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        waitFor(1000);
        ext.findViewById(R.id.libuihelper_action_btn).performClick();
        waitFor(1000);
        String info = ((TextView) ext.findViewById(R.id.libuihelper_value_tv)).getText().toString();
        // Java turns the int into decimal text, so the expected text is "stackSVN: 7848".
        assertTrue(info, info.contains("stackSVN: " + 0x1EA8));
        // its last panel, eFuse, lies below the screen until the page is scrolled
        View efuse = ext.findViewById(R.id.dfu_cfg_efuse_offset);
        assertFalse(efuse.getGlobalVisibleRect(new Rect()));
        View scroll = efuse;
        // Walks up the parents to the first ScrollView that holds the eFuse panel.
        while (!(scroll instanceof ScrollView)) {
            scroll = (View) scroll.getParent();
        }
        // ScrollView limits the scroll to its content, so this large value goes to the bottom.
        scroll.scrollTo(0, 100000);
        waitFor(100);
        assertTrue(efuse.getGlobalVisibleRect(new Rect()));

        // a firmware file programmed into the external flash lands at its offset 0
        byte[] extFlash = board.getService(DfuService.class).getChip().extFlash = new byte[DfuChip.EXT_FLASH_SIZE];
        byte[] fw = DfuChip.makeFirmware(DfuChip.FLASH_BASE + 0x40000, 3000, 2, "ext");
        File file = new File(ext.getFilesDir(), "ext.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(fw);
        }
        ext.findViewById(R.id.dfu_cfg_program_file).findViewById(R.id.libuihelper_select_btn).performClick();
        Intent picker = shadowOf(ext).getNextStartedActivityForResult().intent;
        shadowOf(ext).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(100);
        View type = ext.findViewById(R.id.dfu_cfg_program_type);
        ((RadioButton) ((ViewGroup) type.findViewById(R.id.libuihelper_radio_group)).getChildAt(1)).setChecked(true);
        type.findViewById(R.id.libuihelper_action_btn).performClick();
        waitFor(2000);
        assertArrayEquals(fw, Arrays.copyOf(extFlash, fw.length));

        // the power DFU page opens from the menu
        shadowOf(a).clickMenuItem(R.id.dfu_menu_power);
        Intent next = shadowOf(a).getNextStartedActivity();
        Activity power = Robolectric.buildActivity(FragmentWrapperActivity.class, next).setup().get();
        assertNotNull(power.findViewById(R.id.dfu_fragment_power_dfu_advance));
    }

    @Test
    public void powerDfuWritesAResource() throws IOException {
        BleCenter.setContext(RuntimeEnvironment.getApplication());
        Board board = Board.get();
        board.powerOn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentWrapperActivity.class)
                .putExtra("fragment_class", PowerDfuFragment.class.getName());
        FragmentWrapperActivity a = Robolectric.buildActivity(FragmentWrapperActivity.class, intent).setup().get();
        // the board picked in the scanner dialog, then Connect
        PowerDfuFragment f = (PowerDfuFragment) a.getSupportFragmentManager().getFragments().get(0);
        // Calls the fragment's scanner callback directly, as if the board had been picked in the
        // dialog.
        f.onDeviceSelected(new ExtendedBluetoothDevice(board.getDevice()), board.getName(), null);
        a.findViewById(R.id.dfu_fragment_power_dfu_device).findViewById(R.id.libuihelper_action_btn).performClick();
        waitFor(3000);

        byte[] res = new byte[3000];
        Arrays.fill(res, (byte) 0xA5);
        File file = new File(a.getFilesDir(), "res.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(res);
        }
        // a file that cannot be read is reported, then the real one is picked
        a.findViewById(R.id.dfu_v3_cfg_resource_select_btn).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        // Answers with a file that does not exist, so the read fails and a toast is shown.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(a.getFilesDir(), "gone.bin"))));
        assertEquals(a.getString(R.string.libuihelper_err_can_not_read_file), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.dfu_v3_cfg_resource_select_btn).performClick();
        picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ((TextView) a.findViewById(R.id.dfu_v3_cfg_resource_start_addr_ed)).setText(Integer.toHexString(DfuChip.FLASH_BASE + 0x80000));
        a.findViewById(R.id.dfu_v3_cfg_resource_update_btn).performClick();
        // Gives the write five seconds of virtual time to finish.
        waitFor(5000);
        byte[] flash = board.getService(DfuService.class).getChip().flash;
        assertArrayEquals(res, Arrays.copyOfRange(flash, 0x80000, 0x80000 + res.length));
    }
}
