/*
 * Scans for the board alongside a second device that is fed straight into the scan callbacks. The
 * test then checks the sorted rows, the expanded advertising rows and the raw-bytes dialog, the
 * favourite mark and the favourites-only filter. Rows are laid out by hand before they are read,
 * and the main looper is idled after each step that posts work. The test ends by toggling the scan
 * off.
 */
package com.ralmetro.ble.gr.toolbox.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmetro.ble.gr.toolbox.main.device.scan.FavoriteDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import stubs.board.Board;

/**
 * Scanning the stand-in board, its advertising rows and raw bytes, sorting, the filter
 * and favourites.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanPageTest {

    /**
     * A second, weaker device nearby.
     */
    private static void advertiseOther() {
        // Sends the result to every registered callback by hand. The list is copied first, so a
        // callback that starts or stops a scan during delivery doesn't change the list being
        // iterated.
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // The -80 in the rssi argument is weaker than the board's -42, so after the resort below
        // the board row comes first and this one second.
        ScanResult other = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:00:00:00:00:02"),
                0x13, 1, 0, 0xFF, 0, -80, 0, ScanRecord.parseFromBytes(new byte[]{6, 9, 'O', 't', 'h', 'e', 'r'}), 0);
        for (ScanCallback cb : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            cb.onScanResult(1, other);
        }
    }

    /**
     * A RecyclerView binds no view holders until it is measured and laid out. Without the fixed
     * 480 by 2000 pixel pass, findViewHolderForAdapterPosition returns null and itemView throws.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void scanShowsTheBoardSortedWithItsDataAndFilterAndFavouritesWork() {
        // Permissions and an enabled adapter must be in place before the activity is built, since
        // the scan menu item acts at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Board board = Board.get();
        board.powerOn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.list_view);

        // The first click on the scan item starts scanning; the same item clicked at the end stops
        // it.
        shadowOf(main).clickMenuItem(R.id.action_scan);
        advertiseOther();
        board.setRssi(-42);
        shadowOf(Looper.getMainLooper()).idle();
        // Two rows: the board and the device sent by advertiseOther.
        assertEquals(2, list.getAdapter().getItemCount());
        shadowOf(main).clickMenuItem(R.id.toolbox_menu_resort);
        View boardRow = row(list, 0);
        assertEquals(board.getName(), text(boardRow, R.id.text_name));
        assertEquals(board.getAddress(), text(boardRow, R.id.text_address));
        assertEquals("-42dBm", text(boardRow, R.id.text_rssi));
        assertEquals("Other", text(row(list, 1), R.id.text_name));

        // The advertising rows: three state rows, then flags, name, UUIDs and manufacturer data.
        boardRow.performClick();
        boardRow = row(list, 0);
        assertEquals(View.VISIBLE, boardRow.findViewById(R.id.line_adv_info).getVisibility());
        RecyclerView advRows = boardRow.findViewById(R.id.list_adv_info);
        // At least three state rows plus three advertising structures, as the comment above lists.
        assertTrue(advRows.getAdapter().getItemCount() >= 3 + 3);
        boardRow.findViewById(R.id.adv_info_but_raw).performClick();
        AlertDialog raw = (AlertDialog) ShadowDialog.getLatestDialog();
        // The raw dialog prints the advertising bytes as hex with a 0x prefix; only the start is
        // compared.
        assertTrue(((TextView) raw.findViewById(R.id.adv_raw_alert_txt_data)).getText().toString().startsWith("0x0201"));
        raw.dismiss();

        // Favourite mark, kept across starts.
        boardRow.findViewById(R.id.img_device).performClick();
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.imgDeviceMark).getVisibility());
        assertTrue(new FavoriteDevice().isFavorite(board.getDevice()));

        // "Favourites only" hides the other device.
        shadowOf(main).clickMenuItem(R.id.filter);
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) filter.findViewById(R.id.filter_favor_cb)).setChecked(true);
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The other device advertises again after the filter is applied, and it is kept out of the
        // list while the filter tip shows.
        advertiseOther();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbox_fragment_device_filter_tips_tv).getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(board.getName(), text(row(list, 0), R.id.text_name));

        shadowOf(main).clickMenuItem(R.id.action_scan);
        // Stopping a scan leaves no registered callbacks, or no scanner at all.
        assertTrue(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner() == null
                || shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
