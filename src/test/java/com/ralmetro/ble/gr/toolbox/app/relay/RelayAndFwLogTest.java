package com.ralmetro.ble.gr.toolbox.app.relay;

import static com.ralmetro.ble.gr.toolbox.profile.ProfileToolsTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmetro.ble.gr.toolbox.app.fwlog.FwLogActivity;
import com.ralmetro.ble.gr.toolbox.app.fwlog.FwLogFragment;
import com.ralmetro.ble.gr.toolbox.common.R;
import com.ralmetro.ble.gr.toolbox.common.scanner.ExtendedBluetoothDevice;
import com.ralmetro.ble.libble.center.BleCenter;
import com.ralmetro.ble.libble.center.BleItem;
import com.ralmetro.ble.libcomx.task.TaskQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import stubs.board.Board;
import stubs.board.FwLogService;
import stubs.board.HeartRateService;
import stubs.board.RelayService;
import stubs.board.RscService;

/**
 * The relay tool against the board's relay service, and the firmware-log page reading and clearing
 * the board's log.
 */
@RunWith(RobolectricTestRunner.class)
public class RelayAndFwLogTest {
    private Board mBoard;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mBoard = Board.get();
        mBoard.powerOn();
    }

    private static void seconds(double s) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (s * 1000)));
    }

    private static String text(AppCompatActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(AppCompatActivity a, int id) {
        a.findViewById(id).performClick();
        seconds(0.5);
    }

    @Test
    public void relayLinksSensorsAndForwardsTheirValues() {
        mBoard.getService(HeartRateService.class).setHeartRate(95);
        mBoard.getService(HeartRateService.class).setSensorLocation(1);
        mBoard.getService(RscService.class).setSpeed(2.5f);
        mBoard.getService(RscService.class).setTotalDistance(12000);
        RelayActivity a = Robolectric.buildActivity(RelayActivity.class).setup().get();
        click(a, R.id.profile_connect_button);
        DialogFragment scanner = (DialogFragment) a.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentByTag("scanner");
        RecyclerView list = find(scanner.getDialog().getWindow().getDecorView(), RecyclerView.class);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        seconds(1);
        SwitchCompat hrsSwitch = a.findViewById(R.id.relay_notify_hrs_switch);
        assertFalse(hrsSwitch.isEnabled());

        // link the heart-rate sensor, then forward it
        click(a, R.id.relay_connect_hrs_tv);
        assertTrue(mBoard.getService(RelayService.class).isHrsConnected());
        assertEquals("Disconnect HRS", text(a, R.id.relay_connect_hrs_tv));
        assertTrue(hrsSwitch.isEnabled());
        seconds(2);
        assertEquals("", text(a, R.id.relay_hrs_bpm_tv));
        hrsSwitch.setChecked(true);
        seconds(2);
        assertEquals("95", text(a, R.id.relay_hrs_bpm_tv));
        click(a, R.id.relay_hrs_sensor_location_btn);
        assertEquals("Chest", text(a, R.id.relay_hrs_sensor_location_tv));

        // the running sensor: speed in km/h and the total distance in km
        click(a, R.id.relay_connect_rsc_tv);
        ((SwitchCompat) a.findViewById(R.id.relay_notify_rsc_switch)).setChecked(true);
        seconds(2);
        assertEquals("9.00", text(a, R.id.relay_speed_tv));
        assertTrue(text(a, R.id.relay_total_distance_tv).startsWith("12.0"));

        // the sensor drops out of range: the row goes back to "connect" and the switch turns off
        mBoard.getService(RelayService.class).setSensorsInRange(false, true);
        seconds(0.5);
        assertEquals("Connect HRS", text(a, R.id.relay_connect_hrs_tv));
        assertFalse(hrsSwitch.isChecked());
        // connecting an unreachable sensor fails
        click(a, R.id.relay_connect_hrs_tv);
        assertEquals("Connect HRS", text(a, R.id.relay_connect_hrs_tv));
    }

    @Test
    public void firmwareLogIsReadSavedAndCleared() throws Exception {
        FwLogService log = mBoard.getService(FwLogService.class);
        log.append("line two\u0001\n");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FwLogActivity.class)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, mBoard.getAddress());
        FwLogActivity a = Robolectric.buildActivity(FwLogActivity.class, intent).setup().get();
        seconds(2);
        click(a, com.ralmetro.ble.gr.toolbox.app.fwlog.R.id.fwlog_read_ll);
        seconds(1);
        // bytes outside the printable range show as '.'
        assertEquals("firmware started\nline two.\n", text(a, com.ralmetro.ble.gr.toolbox.app.fwlog.R.id.fwlog_log_ed));

        // save: the file picked for writing receives the log
        click(a, com.ralmetro.ble.gr.toolbox.app.fwlog.R.id.fwlog_save_ll);
        File file = new File(a.getFilesDir(), "fw.log");
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        seconds(1);
        assertEquals("firmware started\nline two\u0001\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII));
        // a full disk: the save fails and says so
        Uri full = Uri.parse("content://disk/full.log");
        shadowOf(a.getContentResolver()).registerOutputStream(full, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        });
        click(a, com.ralmetro.ble.gr.toolbox.app.fwlog.R.id.fwlog_save_ll);
        picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(full));
        seconds(1);
        assertEquals("Write failed: No space left on device",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.libuihelper_tip_tv)).getText().toString());

        click(a, com.ralmetro.ble.gr.toolbox.app.fwlog.R.id.fwlog_delete_ll);
        seconds(1);
        assertEquals(0, log.getLog().length);
        // an empty log says so and shows nothing
        click(a, com.ralmetro.ble.gr.toolbox.app.fwlog.R.id.fwlog_read_ll);
        seconds(1);
        assertEquals("", text(a, com.ralmetro.ble.gr.toolbox.app.fwlog.R.id.fwlog_log_ed));
    }

    @Test
    public void firmwareLogPageSetsUpAnAlreadyConnectedBoard() {
        // the device page has connected the board; the MTU is still the default
        BleItem item = BleCenter.get().addDevice(mBoard.getAddress());
        new TaskQueue().addTask(item.getGatt().connect(0)).addTask(item.getGatt().discoverServices()).start(null, null);
        seconds(1);
        FwLogActivity a = Robolectric.buildActivity(FwLogActivity.class).setup().get();
        ((FwLogFragment) a.getSupportFragmentManager().getFragments().get(0))
                .onDeviceSelected(new ExtendedBluetoothDevice(mBoard.getDevice()), mBoard.getName(), null);
        seconds(2);
        assertEquals(247, mBoard.getMtu());
        click(a, com.ralmetro.ble.gr.toolbox.app.fwlog.R.id.fwlog_read_ll);
        seconds(1);
        assertEquals("firmware started\n", text(a, com.ralmetro.ble.gr.toolbox.app.fwlog.R.id.fwlog_log_ed));
    }
}
