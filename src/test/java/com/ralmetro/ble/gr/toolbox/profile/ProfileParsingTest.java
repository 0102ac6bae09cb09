/*
 * Drives HrsProfile and HtsProfile against the Board stub under Robolectric. setUp powers the
 * board and registers its address with BleCenter. Each test binds a profile and its report
 * listener, then connect() runs connection and discovery. The test then changes the board's values
 * between one-second idles of the main looper. Each report is flattened to a string, so the whole
 * sequence is checked in order.
 */
package com.ralmetro.ble.gr.toolbox.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralmetro.ble.gr.toolbox.profile.hrs.HrsProfile;
import com.ralmetro.ble.gr.toolbox.profile.hts.HtsProfile;
import com.ralmetro.ble.libble.center.BleCenter;
import com.ralmetro.ble.libble.center.BleItem;
import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libcomx.task.TaskQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.board.Board;
import stubs.board.HeartRateService;
import stubs.board.ThermometerService;

/**
 * The profile parsers against the board's measurements: flag bits that add or drop fields, and
 * the SFLOAT / FLOAT values.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileParsingTest {
    private Board mBoard;
    private BleItem mItem;

    @Before
    public void setUp() {
        // BleCenter gets the application context before addDevice is called on it.
        BleCenter.setContext(RuntimeEnvironment.getApplication());
        mBoard = Board.get();
        mBoard.powerOn();
        mItem = BleCenter.get().addDevice(mBoard.getAddress());
    }

    private void connect() {
        GBRemoteDevice gatt = mItem.getGatt();
        // Connection and discovery run as one queue. Idling the main looper for zero seconds still
        // runs the due callbacks, so the gatt is ready right after.
        new TaskQueue().addTask(gatt.connect(0)).addTask(gatt.discoverServices()).start(null, null);
        seconds(0);
        assertTrue(gatt.isReady());
    }

    private static void seconds(int s) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    @Test
    public void heartRateFlags() {
        HeartRateService hrs = mBoard.getService(HeartRateService.class);
        // Values set before connect() appear in the first report, which arrives within the first
        // second of idling.
        hrs.setHeartRate(300);
        hrs.setEnergyExpended(12);
        HrsProfile profile = mItem.requireProfile(HrsProfile.class);
        List<String> reports = new ArrayList<>();
        profile.evtReport().register2((s, id, r) -> reports.add(r.heartRate + " " + r.sensorContact + " "
                + r.energyExpandedKj + " " + r.rrIntervalCount + " " + r.rrIntervals[0]));
        connect();
        seconds(1);
        hrs.setHeartRate(60);
        // -1 for energy and null for contact tell the board to leave those fields out, and the
        // second report shows the same values.
        hrs.setEnergyExpended(-1);
        hrs.setContact(null);
        seconds(1);
        // 16-bit rate, contact, energy, RR 204/1024 s; then 8-bit rate, no contact support, no energy
        assertEquals(List.of("300 true 12 1 199.21875", "60 null -1 1 1000.0"), reports);
    }

    @Test
    public void temperatureFloatUnitAndTimestamp() {
        ThermometerService hts = mBoard.getService(ThermometerService.class);
        HtsProfile profile = mItem.requireProfile(HtsProfile.class);
        List<String> reports = new ArrayList<>();
        profile.evtReport().register2((s, id, r) -> reports.add(String.format("%.2f %b %b",
                r.temperature, r.unitFahrenheit, r.hasTimestamp)));
        connect();
        seconds(1);
        // -5.25 goes out as mantissa -525 with exponent -2; the report before this is the board's
        // starting 36.50 in Celsius with a time stamp.
        hts.setTemperature(-5.25);
        hts.setFahrenheit(true);
        hts.setTimestamp(false);
        seconds(1);
        // exponent -2, and a negative 24-bit mantissa
        assertEquals(List.of("36.50 false true", "-5.25 true false"), reports);
    }
}
