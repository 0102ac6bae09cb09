package com.ralmetro.ble.gr.toolbox.main.device.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralmetro.ble.gr.toolbox.main.MainActivity;
import com.ralmetro.ble.gr.toolbox.main.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.board.Board;

/**
 * The device page: a tab per connected board with its GATT browser and menus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h4000dp")
public class DevicePageTest {
    private Board mBoard;
    private MainActivity mMain;
    private ConnectionFragment mTab;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Every shown TextView under root whose text contains s. */
    private static List<TextView> texts(View root, String s, List<TextView> out) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().contains(s)) {
            out.add((TextView) root);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) texts(((ViewGroup) root).getChildAt(i), s, out);
        }
        return out;
    }

    private static TextView text(View root, String s) {
        List<TextView> found = texts(root, s, new ArrayList<>());
        assertFalse("no text " + s, found.isEmpty());
        return found.get(0);
    }

    /** The row (characteristic or service item) that shows the name. */
    private static View row(View root, String name) {
        View v = text(root, name);
        while (v.findViewById(R.id.toolbox_item_gatt_value_ll) == null && v.findViewById(R.id.toolbox_item_gatt_expand_ll) == null) {
            v = (View) v.getParent();
        }
        return v;
    }

    private View page() {
        return mTab.requireView();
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
        wait(500);
        RecyclerView scanList = mMain.findViewById(R.id.list_view);
        View row = text(scanList, mBoard.getAddress());
        while (row.getParent() != scanList) row = (View) row.getParent();
        row.findViewById(R.id.btn_connect).performClick();
        wait(500);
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
        row(page(), "Battery Service").findViewById(R.id.toolbox_item_gatt_expand_ll).performClick();
        text(page(), "Battery Level");

        shadowOf(mMain).clickMenuItem(R.id.connect_state);
        wait(500);
        assertFalse(mBoard.isConnected());
        assertEquals(mMain.getString(R.string.common_disconnected),
                ((TextView) page().findViewById(R.id.toolbox_fragment_connection_state_tv)).getText().toString());
        shadowOf(mMain).clickMenuItem(R.id.connect_state);
        wait(500);
        assertTrue(mBoard.isConnected());
        text(page(), "Device Information");

        mTab.getTabContainer().closeFragment(mTab);
        idle();
        assertNotNull(mTab);
    }
}
