/*
 * Connects to the board through the scan page in setUp, then drives the ConnectionFragment tab on
 * that connection. Tests cover GATT listing, reads and writes, notifications, menu actions, the
 * transmit tool, DFU start and refused input. mBoard, mMain and mTab are set anew before each
 * test. Helpers find views by their shown text and climb to the row or service item holding them,
 * and idle and wait advance the main looper. The tall screen qualifier lets long lists lay out
 * every row.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;

import com.ralmetro.ble.gr.toolbox.app.dfu.DfuActivity;
import com.ralmetro.ble.gr.toolbox.main.MainActivity;
import com.ralmetro.ble.gr.toolbox.main.R;

import com.orhanobut.hawk.Hawk;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import stubs.board.Board;
import stubs.board.DfuService;
import stubs.board.HeartRateService;
import stubs.board.LogService;
import stubs.board.SigValuesService;

/**
 * The device page: a tab per connected board with its GATT browser and menus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h4000dp")
public class DevicePageTest {
    /**
     * The board that setUp powers on and connects to; tests read back what it received.
     */
    private Board mBoard;
    private MainActivity mMain;
    /**
     * The connection tab found in setUp; its view is what page() returns.
     */
    private ConnectionFragment mTab;

    /**
     * Runs only tasks already due on the main looper; delayed ones stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock forward, running delayed tasks, which board replies and timed
     * UI steps need.
     */
    private static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Every shown TextView under root whose text contains s. */
    private static List<TextView> texts(View root, String s, List<TextView> out) {
        // The search is depth-first in child order, so the first match is the topmost in tree
        // order. Hidden views are skipped, and a TextView's own children are never searched.
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().contains(s)) {
            out.add((TextView) root);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) texts(((ViewGroup) root).getChildAt(i), s, out);
        }
        return out;
    }

    private static TextView text(View root, String s) {
        List<TextView> found = texts(root, s, new ArrayList<>());
        // Fails with the searched text in the message, so a missing label shows what was expected.
        assertFalse("no text " + s, found.isEmpty());
        return found.get(0);
    }

    /** The row (characteristic or service item) that shows the name. */
    private static View row(View root, String name) {
        View v = text(root, name);
        // Climbs parents until a view contains either a value area or an expand area, which marks
        // a characteristic row or a service item. If neither is found, the climb reaches a parent
        // that is not a View and the cast fails.
        while (v.findViewById(R.id.toolbox_item_gatt_value_ll) == null && v.findViewById(R.id.toolbox_item_gatt_expand_ll) == null) {
            v = (View) v.getParent();
        }
        return v;
    }

    private View page() {
        return mTab.requireView();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the write dialog's field and presses a button of it. */
    private static void enter(String text, int button) {
        ((EditText) dialog().findViewById(R.id.edit_data)).setText(text);
        // The latest dialog is looked up again so the same helper works for every dialog with an
        // edit_data field.
        dialog().getButton(button).performClick();
        // 300 ms of clock lets the written value reach the board and the result come back to the
        // row.
        wait(300);
    }

    private String value(View row) {
        return ((TextView) row.findViewById(R.id.toolbox_item_gatt_value_tv)).getText().toString();
    }

    /** The service item showing this text, expanded. */
    private View service(String text) {
        View service = text(page(), text);
        while (service.getParent() != page().findViewById(R.id.list_connect_info)) service = (View) service.getParent();
        service.findViewById(R.id.toolbox_item_gatt_expand_ll).performClick();
        // Idling after the expand click lets the characteristic rows be bound before they are
        // searched.
        idle();
        return service;
    }

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        mBoard = Board.get();
        mBoard.powerOn();
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(mMain).clickMenuItem(R.id.action_scan);
        // 500 ms of clock lets the board's advertising reach the scan list.
        wait(500);
        RecyclerView scanList = mMain.findViewById(R.id.list_view);
        View row = text(scanList, mBoard.getAddress());
        while (row.getParent() != scanList) row = (View) row.getParent();
        row.findViewById(R.id.btn_connect).performClick();
        wait(500);
        // The tab sits two fragment managers deep: the activity's first fragment, then its
        // children.
        mTab = (ConnectionFragment) mMain.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ConnectionFragment).findFirst().get();
    }

    @Test
    public void connectListsGattThenDisconnectReconnectAndClose() {
        assertTrue(mBoard.isConnected());
        assertEquals(mMain.getString(R.string.common_connected),
                ((TextView) page().findViewById(R.id.toolbox_fragment_connection_state_tv)).getText().toString());
        text(page(), "Device Information");
        text(page(), "Unknown Service");
        // Characteristics appear only after a service is expanded, so Battery Level is looked for
        // after the click.
        row(page(), "Battery Service").findViewById(R.id.toolbox_item_gatt_expand_ll).performClick();
        idle();
        text(page(), "Battery Level");

        // connect_state toggles: the first click disconnects and the second reconnects, and
        // services are listed again.
        shadowOf(mMain).clickMenuItem(R.id.connect_state);
        wait(500);
        assertFalse(mBoard.isConnected());
        assertEquals(mMain.getString(R.string.common_disconnected),
                ((TextView) page().findViewById(R.id.toolbox_fragment_connection_state_tv)).getText().toString());
        shadowOf(mMain).clickMenuItem(R.id.connect_state);
        wait(500);
        assertTrue(mBoard.isConnected());
        text(page(), "Device Information");

        RecyclerView tabs = mMain.findViewById(android.R.id.tabs);
        View tab = text(tabs, mBoard.getName());
        while (tab.getParent() != tabs) tab = (View) tab.getParent();
        // Closing a tab asks for confirmation; after the positive button the fragment is removed
        // and has no tab container.
        tab.findViewById(R.id.libuihelper_close_btn).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(mTab.getTabContainer());
        assertFalse(mTab.isAdded());
    }

    @Test
    public void tabClosedWhileServicesAreFoundAndPageRecreated() {
        // with notifications restored, discovery goes on for 2 s; the tab is closed meanwhile
        ((Toolbar) mMain.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.toolbox_menu_auto_restore_ntf, 0);
        shadowOf(mMain).clickMenuItem(R.id.connect_state);
        wait(500);
        shadowOf(mMain).clickMenuItem(R.id.connect_state);
        wait(300);
        mTab.finish();
        wait(3000);
        assertFalse(mTab.isAdded());

        // a recreated page keeps its one scanner tab
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Recreating the activity must not duplicate tabs from saved state: exactly one tab, the
        // scanner.
        main.recreate();
        idle();
        RecyclerView tabs = main.get().findViewById(android.R.id.tabs);
        assertEquals(1, tabs.getAdapter().getItemCount());
        assertEquals("SCANNER", ((TextView) tabs.getChildAt(0).findViewById(R.id.libuihelper_title_tv)).getText().toString());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void readShowsParsedAndRawAndWritesKeepHistory() {
        View service = service(SigValuesService.SERVICE.toString());
        View dateTime = row(service, "Date Time");
        dateTime.findViewById(R.id.toolbox_item_gatt_read_iv).performClick();
        wait(300);
        // The actual value is the assertion message, so a failure shows what was read.
        assertTrue(value(dateTime), value(dateTime).startsWith("2024-05-15 10:30:0"));
        dateTime.findViewById(R.id.toolbox_item_gatt_value_ll).performClick();
        // The first entry of the display-format list switches the row to raw hex.
        dialog().getListView().performItemClick(null, 0, 0);
        assertTrue(value(dateTime), value(dateTime).startsWith("0xE807050F0A1E0"));

        View writable = row(service, mMain.getString(R.string.toolbox_unknown_characteristic));
        writable.findViewById(R.id.toolbox_item_gatt_write_iv).performClick();
        // Spaces between hex bytes are accepted: "0a 0b" is written as two bytes and shown as
        // 0x0A0B.
        enter("0a 0b", DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new byte[]{0x0A, 0x0B}, mBoard.getService(SigValuesService.class).getWritableValue());
        assertEquals("0x0A0B", value(writable));

        writable.findViewById(R.id.toolbox_item_gatt_write_iv).performClick();
        ((Spinner) dialog().findViewById(R.id.write_spinner)).setSelection(1);
        ((Spinner) dialog().findViewById(R.id.write_type_spinner)).setSelection(0);
        idle();
        // The neutral button stores the text in the history saved under SAVE_CHAR_KEY and leaves
        // the dialog open, so the positive button then sends it.
        enter("hi", DialogInterface.BUTTON_NEUTRAL);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        wait(300);
        assertEquals("hi", new String(mBoard.getService(SigValuesService.class).getWritableValue()));
        assertEquals(Collections.singletonList("hi"), Hawk.get("SAVE_CHAR_KEY"));
    }

    @Test
    public void notifyIndicateAndDescriptorReadWrite() {
        View heartRate = row(service("Heart Rate"), "Heart Rate Measurement");
        heartRate.findViewById(R.id.toolbox_item_gatt_notify_iv).performClick();
        // 1100 ms of clock lets at least one notification arrive.
        wait(1100);
        assertEquals("0x16485503", value(heartRate));
        mBoard.getService(HeartRateService.class).setHeartRate(80);
        heartRate.findViewById(R.id.toolbox_item_gatt_notify_iv).performClick();
        wait(1100);
        // The second tap turns notifications off, so the changed heart rate never reaches the row
        // and the old value stays.
        assertEquals("0x16485503", value(heartRate));

        View temperature = row(service("Health Thermometer"), "Temperature Measurement");
        temperature.findViewById(R.id.toolbox_item_gatt_indicate_iv).performClick();
        wait(1100);
        // An indication is parsed into a temperature followed by a time line.
        assertTrue(value(temperature), value(temperature).startsWith("36.50°C\nTime: "));

        View service = service(SigValuesService.SERVICE.toString());
        View description = row(service, "Characteristic User Description");
        description.findViewById(R.id.toolbox_item_gatt_read_iv).performClick();
        wait(300);
        // A descriptor read shows the value followed by its text in parentheses.
        assertTrue(value(description), value(description).endsWith("(Writable value)"));
        description.findViewById(R.id.toolbox_item_gatt_write_iv).performClick();
        enter("4142", DialogInterface.BUTTON_POSITIVE);
        // The hex typed into the descriptor write is shown the same way, as raw hex followed by
        // its text.
        assertEquals("0x4142(AB)", value(description));
    }

    @Test
    public void menusReadRssiSetMtuPriorityPhyAndReadTheDeviceLog() {
        shadowOf(mMain).clickMenuItem(R.id.read_rssi);
        wait(300);
        // The signal strength is read back from the board and shown in a toast as -50dBm.
        assertEquals(mMain.getString(R.string.connect_rssi_value) + "-50dBm", ShadowToast.getTextOfLatestToast());

        shadowOf(mMain).clickMenuItem(R.id.request_mtu);
        enter("100", DialogInterface.BUTTON_POSITIVE);
        // An MTU of 100 is accepted and confirmed by a toast; 600 is refused in the last test.
        assertEquals(mMain.getString(R.string.connect_mtu_change_to) + "100", ShadowToast.getTextOfLatestToast());

        shadowOf(mMain).clickMenuItem(R.id.request_ci);
        // The first entry of the connection-priority list is chosen.
        dialog().getListView().performItemClick(null, 0, 0);
        wait(300);
        assertEquals(mMain.getString(R.string.connect_request_update_interval), ShadowToast.getTextOfLatestToast());

        // LE 2M support is reported by the adapter before the PHY dialog opens.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsLe2MPhySupported(true);
        shadowOf(mMain).clickMenuItem(R.id.toolbox_menu_set_phy);
        idle();
        View phy = mTab.getChildFragmentManager().findFragmentByTag("SetPhy").requireView();
        ((CheckBox) phy.findViewById(R.id.toolbox_tx_2m_phy_cb)).setChecked(true);
        ((CheckBox) phy.findViewById(R.id.toolbox_rx_2m_phy_cb)).setChecked(true);
        phy.findViewById(R.id.toolbox_ok_btn).performClick();
        wait(300);
        // After OK, the connection's transmit PHY is LE 2M.
        assertEquals(BluetoothDevice.PHY_LE_2M, mTab.getTargetDevice().getGatt().getPhy().txPhy);

        assertTrue(mTab.lnsMenuItem.isVisible() && mTab.fwLogMenuItem.isVisible() && mTab.dfuMenuItem.isVisible());
        shadowOf(mMain).clickMenuItem(R.id.toolbox_menu_dump_fw_log);
        idle();
        assertTrue(mTab.getChildFragmentManager().findFragmentByTag("FwLog").isAdded());

        shadowOf(mMain).clickMenuItem(R.id.toolbox_menu_read_device_log);
        wait(300);
        TextView log = dialog().findViewById(android.R.id.message);
        // Reading the device log shows the lines it already holds, one per line.
        assertTrue(log.getText().toString(), log.getText().toString().startsWith("boot\nconnected\n"));
        mBoard.getService(LogService.class).log("a line longer than twenty bytes");
        idle();
        // A line logged later is appended to the same dialog text, after the lines already shown.
        assertTrue(log.getText().toString().endsWith("connected\na line longer than twenty bytes\n"));
    }

    @Test
    public void chrTxRxTabSendsAndPlotsTheRate() throws InterruptedException {
        shadowOf(mMain).clickMenuItem(R.id.toolbox_menu_chr_tx_rx);
        idle();
        // The transmit tool is opened as a fragment in the tab container and found there by class.
        ChrTxRxFragment tool = mTab.getTabContainer().getFragments(ChrTxRxFragment.class, null).get(0);
        View root = tool.requireView();
        // The action button opens the service list; pick chooses the service and then its
        // characteristic.
        root.findViewById(R.id.libuihelper_action_btn).performClick();
        pick(SigValuesService.SERVICE);
        pick(SigValuesService.WRITABLE);
        ((EditText) root.findViewById(R.id.toolbox_tx_data_ed)).setText("hello");
        root.findViewById(R.id.toolbox_send_btn).performClick();
        // the send runs on its own thread, so the phone's time moves on in small steps meanwhile
        for (int i = 0; i < 15; i++) {
            // The send runs on its own thread, so the real sleep gives that thread time while each
            // wait moves the clock 100 ms; 15 rounds cover 1.5 s of clock.
            Thread.sleep(20);
            wait(100);
        }
        assertEquals("hello", new String(mBoard.getService(SigValuesService.class).getWritableValue()));
        assertEquals("5", ((TextView) root.findViewById(R.id.toolbox_tx_count_tv)).getText().toString());
        // 5 bytes in the first second: the chart plots 5/1024 KB/s
        LineDataSet rate = (LineDataSet) ((LineChart) root.findViewById(R.id.toolbox_data_rate_line_chart)).getData().getDataSets().get(0);
        // The chart's first point is 5 bytes in one second, 5/1024, about 0.0049 KB/s. The label
        // beside it shows "0.0" at its one-decimal precision.
        assertEquals(5 / 1024f, rate.getValues().get(0).getY(), 1e-6);
        assertEquals("0.0", ((TextView) root.findViewById(R.id.toolbox_data_rate_tv)).getText().toString());

        // with repeat, a stream that cannot be marked and reads in parts is sent from its start
        ChrTxCtrlHolder h = new ChrTxCtrlHolder();
        // A SequenceInputStream cannot be marked and returns "wo" and "rld" in separate reads.
        // datSize 5 matches their total, so the first send must gather both parts.
        h.datStream = new SequenceInputStream(new ByteArrayInputStream("wo".getBytes()), new ByteArrayInputStream("rld".getBytes()));
        h.datSize = 5;
        h.repeat = true;
        // A repeat interval of one minute is longer than the 1 s of clock the loop below advances.
        h.repeatInterval = 60000;
        h.start(mTab.getTargetDevice().getGatt().getService(SigValuesService.SERVICE).get(0)
                .getCharacteristic(SigValuesService.WRITABLE).get(0), false);
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            wait(100);
        }
        // Repeating is stopped before the check, so only the first send is compared.
        h.stop();
        assertEquals("world", new String(mBoard.getService(SigValuesService.class).getWritableValue()));
    }

    /** Picks the item with this UUID in the selection dialog shown last. */
    private static void pick(UUID uuid) {
        ListView list = dialog().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Dialog items are either services or characteristics; anything else would fail the
            // cast.
            UUID u = item instanceof GBGattService ? ((GBGattService) item).getUuid() : ((GBGattCharacteristic) item).getUuid();
            if (u.equals(uuid)) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Reached only when no item has the UUID, so the test fails naming it.
        throw new AssertionError("no " + uuid);
    }

    @Test
    public void startDfuOpensTheDfuToolAndDeviceInfoShows() {
        // The board's OTA setting is changed first and the connection is cycled before DFU is
        // started.
        mBoard.getService(DfuService.class).setNewOta(false);
        shadowOf(mMain).clickMenuItem(R.id.connect_state);
        wait(500);
        shadowOf(mMain).clickMenuItem(R.id.connect_state);
        wait(500);
        shadowOf(mMain).clickMenuItem(R.id.dfu_start);
        idle();
        View start = mTab.getChildFragmentManager().findFragmentByTag("StartDFU").requireView();
        // The start dialog opens with this hex already filled in.
        assertEquals("444F4F47", ((EditText) start.findViewById(R.id.toolbox_data_ed)).getText().toString());
        start.findViewById(R.id.toolbox_ok_btn).performClick();
        // Ten seconds of clock let the DFU start finish; the DFU tool is then launched with the
        // device and the tab is removed.
        wait(10000);
        Intent dfu = shadowOf(mMain).getNextStartedActivity();
        assertEquals(DfuActivity.class.getName(), dfu.getComponent().getClassName());
        assertNotNull(dfu.getStringExtra(BluetoothDevice.EXTRA_DEVICE));
        assertFalse(mTab.isAdded());

        // Returning to the scanner tab makes the BLE info menu act on the scanner page.
        text(mMain.findViewById(android.R.id.tabs), "SCANNER").performClick();
        idle();
        shadowOf(mMain).clickMenuItem(R.id.toolbox_menu_ble_info);
        idle();
        // The info fragment sits three fragment managers deep and is found by the BleInfo tag.
        View info = ((BleInfoFragment) ((Fragment) mMain.getSupportFragmentManager().getFragments().get(0))
                .getChildFragmentManager().getFragments().get(0).getChildFragmentManager().findFragmentByTag("BleInfo")).requireView();
        View le = text(info, "Bluetooth Low Energy");
        // The info list holds exactly 11 rows.
        assertEquals(11, ((ViewGroup) info.findViewById(R.id.toolbox_ble_info_ll)).getChildCount());
        assertNotNull(le);
    }

    @Test
    public void wrongInputsAreRefused() {
        View writable = row(service(SigValuesService.SERVICE.toString()), mMain.getString(R.string.toolbox_unknown_characteristic));
        writable.findViewById(R.id.toolbox_item_gatt_write_iv).performClick();
        // An odd count of hex digits is refused with a toast; the dialog stays open and nothing is
        // written.
        enter("0a0", DialogInterface.BUTTON_POSITIVE);
        assertEquals(mMain.getString(R.string.connect_input_hex_err_info), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        assertEquals(0, mBoard.getService(SigValuesService.class).getWritableValue().length);
        dialog().dismiss();

        shadowOf(mMain).clickMenuItem(R.id.request_mtu);
        enter("600", DialogInterface.BUTTON_POSITIVE);
        assertEquals(mMain.getString(R.string.connect_mtu_format_error), ShadowToast.getTextOfLatestToast());
        // An MTU of 600 is refused, and the MTU stays at the default of 23.
        assertEquals(23, mTab.getTargetDevice().getGatt().getMtu());
    }
}
