/*
 * Finds one Bluetooth LE device for the task framework. When asked, doWork first checks devices
 * already connected over GATT; otherwise it starts an unfiltered low-latency scan and tests each
 * result in the callback. The first match is stored as output and finishes the task, while a scan
 * error or a missing scanner finishes it with an error. onCleanup stops the scan that doWork
 * started. Since doWork and the callback read the filters, the setters belong before the task
 * runs.
 */
package com.ralmetro.ble.libble.misc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.ralmetro.ble.libcomx.task.Task;

import java.util.List;

/**
 * Scans until a device matches the filters (address, name, RSSI) and outputs it under the key
 * BluetoothDevice.class.getName(). Fails when the time-out ends the scan.
 */
public class FindDeviceTask extends Task {
    private static final int DEFAULT_TIMEOUT = 30000;

    private String mAddress;
    private String mName;
    /**
     * MIN_VALUE lets every RSSI pass until setScanFilter(int) raises it; for example -70 drops a
     * result at -80.
     */
    private int mMinRssi = Integer.MIN_VALUE;
    private boolean mCheckConnected;
    private Context mContext;
    private BluetoothLeScanner mScanner;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
            // The advertised name is preferred, and matches falls back to the cached device name
            // when the record has none.
            if (result.getRssi() >= mMinRssi && matches(result.getDevice(), name)) found(result.getDevice());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results go through the same filter one by one.
            for (ScanResult r : results) onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // The scan error code becomes the task's error code.
            finishedWithError(errorCode, "Scan failed, error " + errorCode + ".");
        }
    };

    public FindDeviceTask setScanFilter(String macAddress) {
        mAddress = macAddress;
        return this;
    }

    public FindDeviceTask setScanFilter(int minRssi) {
        mMinRssi = minRssi;
        return this;
    }

    public FindDeviceTask setNameFilter(String name) {
        mName = name;
        return this;
    }

    /**
     * With check, a device already connected to this phone matches at once (it does not
     * advertise).
     */
    public FindDeviceTask setCheckConnected(boolean check, Context ctx) {
        mCheckConnected = check;
        mContext = ctx;
        return this;
    }

    private boolean matches(BluetoothDevice device, String name) {
        // Addresses compare ignoring case, so a lower-case filter matches the adapter's upper-case
        // form.
        if (mAddress != null && !mAddress.equalsIgnoreCase(device.getAddress())) return false;
        if (name == null) name = device.getName();
        // Without a name filter any name matches, including a device with no name.
        return mName == null || mName.equals(name);
    }

    private void found(BluetoothDevice device) {
        setOutputParameter(BluetoothDevice.class, device);
        finishedWithDone();
    }

    @Override
    protected int doWork() {
        // This path skips the RSSI filter, since there is no scan result, and it needs the context
        // given to setCheckConnected.
        if (mCheckConnected && mContext != null) {
            BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            for (BluetoothDevice d : manager.getConnectedDevices(BluetoothProfile.GATT)) {
                if (matches(d, null)) {
                    found(d);
                    return 0;
                }
            }
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        // A null adapter and a null scanner, which is what getBluetoothLeScanner returns while
        // Bluetooth is off, both end the task here with an error.
        if (scanner == null) {
            finishedWithError("Bluetooth is off.");
            return 0;
        }
        mScanner = scanner;
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // No ScanFilter is passed, so every advertisement reaches the callback and matches does
        // all the filtering.
        scanner.startScan(null, settings, mScanCallback);
        // Returned as the task's time-out while the scan runs; the early paths return 0 after
        // finishing the task themselves.
        return DEFAULT_TIMEOUT;
    }

    @Override
    protected void onCleanup() {
        super.onCleanup();
        // The field is cleared before stopping, so a second cleanup finds null and stops nothing.
        BluetoothLeScanner scanner = mScanner;
        mScanner = null;
        if (scanner != null) scanner.stopScan(mScanCallback);
    }
}
