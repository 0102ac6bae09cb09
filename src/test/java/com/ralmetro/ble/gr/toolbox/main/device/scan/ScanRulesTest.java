/*
 * Checks advertising-data parsing, device-image matching and scan-filter matching without any
 * activity. The report helper wraps advertising bytes in a ScanResult from a fixed address, so
 * only the bytes and the signal strength vary. The parsing tests set both report and raw bytes on
 * ScanDeviceInfo before reading its rows.
 */
package com.ralmetro.ble.gr.toolbox.main.device.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.ralmetro.ble.gr.toolbox.main.R;
import com.ralmetro.ble.libuihelper.ble.scanner.LeScannerReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The rules the scan page rests on: advertising-data parsing and filter matching.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest {
    /**
     * Advertising payload whose parsed rows the first test expects: four structures, checked one
     * by one after the state rows.
     */
    private static final byte[] ADV = {2, 1, 6, 6, 9, 'B', 'o', 'a', 'r', 'd', 3, 3, 0x0D, 0x18,
            6, (byte) 0xFF, 0x4C, 0x00, 0x12, 0x19, 0x10, 0, 0};

    /**
     * The address ends in EE:01, which the filter test's "ee:0" matches. rssi is the only other
     * value callers change.
     */
    private static LeScannerReport report(byte[] adv, int rssi) {
        return new LeScannerReport(new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01"),
                0x11, 1, 0, 0xFF, 127, rssi, 0, ScanRecord.parseFromBytes(adv), 0));
    }

    @Test
    public void advertisingDataGivesStateRowsThenOneRowPerStructure() {
        ScanDeviceInfo info = new ScanDeviceInfo();
        info.report = report(ADV, -50);
        info.setBytes(ADV);
        ArrayList<ADVInfo> rows = info.getAdvInfoArrayList();

        // The rows are three state rows followed by one row for each advertising structure.
        assertEquals(3 + 4, rows.size());
        assertEquals("LE General Discoverable Mode, BR/EDR Not Supported", rows.get(3).getShowValue());
        assertEquals("Board", rows.get(4).getShowValue());
        assertEquals("0x180D", rows.get(5).getShowValue());
        assertEquals("Company: Apple, Inc. <0x004C> Data: 0x121910", rows.get(6).getShowValue());
        // The device image is chosen from the parsed rows; here the manufacturer row selects the
        // findmy icon.
        assertEquals(R.mipmap.icon_findmy, ScanDeviceImgMatch.getDeviceImageId(rows));
    }

    @Test
    public void structureRunningPastTheEndStopsParsingAndShortDataShowsHex() {
        ScanDeviceInfo info = new ScanDeviceInfo();
        info.report = report(ADV, -50);
        info.setBytes(new byte[]{2, 1, 6, 9, 9, 'x'});
        // The second structure runs past the end of the array, so parsing stops and only the first
        // structure adds a row after the three state rows.
        assertEquals(3 + 1, info.getAdvInfoArrayList().size());
        // Manufacturer data of a single byte is too short to show as company and data, so it is
        // shown as plain hex.
        assertEquals("0x01", ADVStructParse.getHumanReadableAdValue(0xFF, new byte[]{1}));
        // With no recognisable rows the image falls back to the generic device icon.
        assertEquals(R.mipmap.ic_device_other, ScanDeviceImgMatch.getDeviceImageId(info.getAdvInfoArrayList()));
    }

    @Test
    public void filterMatchesNameAddressRssiAndService() {
        ScanDeviceFilterDialog filter = new ScanDeviceFilterDialog(RuntimeEnvironment.getApplication());
        // The service UUID is set ahead of time; it is used only once the fourth argument of apply
        // is true.
        filter.setServiceUuid(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"));
        LeScannerReport board = report(ADV, -50);
        // With nothing applied yet, hasFilter is false and every report matches.
        assertFalse(filter.hasFilter());
        assertTrue(filter.match(board));

        // The name part matches "Board" regardless of case, and the address part matches the start
        // of "EE:01", so both conditions pass.
        filter.apply("bOA", "ee:0", -100, false, false);
        assertTrue(filter.hasFilter());
        assertTrue(filter.match(board));
        filter.apply("other", "", -100, false, false);
        assertFalse(filter.match(board));
        // A threshold of -40 rejects the board's -50, so the signal must be at least the threshold
        // to match.
        filter.apply("", "", -40, false, false);
        assertFalse(filter.match(board));
        filter.apply("", "", -100, true, false);
        assertTrue(filter.match(board));
        // With the service condition on, the board's payload matches but a flags-only payload does
        // not.
        assertFalse(filter.match(report(new byte[]{2, 1, 6}, -50)));
    }
}
