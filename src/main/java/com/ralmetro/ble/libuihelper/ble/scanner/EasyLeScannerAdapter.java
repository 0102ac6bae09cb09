/*
 * Runs an Android BLE scan and shows the results as a RecyclerView list with one row per device
 * address. startScan checks the Bluetooth adapter, starts the platform scanner with scanCallback
 * and posts stopTask for the timeout. Each result becomes a LeScannerReport for onReport, which
 * filters with onMatch, then updates or creates a ScannedDeviceItem and notifies its row. stopScan
 * and every failure path end in endScan, which clears the scanning flag, removes pending stop and
 * sort tasks and calls onStopScan once per scan.
 */
package com.ralmetro.ble.libuihelper.ble.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter that runs a BLE scan and lists one item per device address.
 */
public abstract class EasyLeScannerAdapter extends RecyclerView.Adapter<EasyLeScannerAdapter.VH> {
    private static final String TAG = "EasyLeScannerAdapter";

    protected Context mContext;
    private final int reportDelayMs;
    private final List<ScannedDeviceItem> items = new ArrayList<>();
    /**
     * A main-looper handler, so the timeout and the delayed sort run on the UI thread that owns
     * the list.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as fields so removeCallbacks can cancel exactly these posted runnables.
     */
    private final Runnable stopTask = this::stopScan;
    private final Runnable sortTask = () -> sortByRssi(0);
    /**
     * The last scanner started; stopScanner stops it with the same callback.
     */
    private BluetoothLeScanner scanner;
    /**
     * Guards onReport and makes the start and stop hooks fire once per scan.
     */
    private boolean scanning = false;

    /**
     * One callback instance for all scans, because stopping needs the same object that started the
     * scan.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onReport(new LeScannerReport(result));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) onReport(new LeScannerReport(result));
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Stops first, so onStopScan runs before the error is reported.
            stopScan();
            onError("error code " + errorCode);
        }
    };

    /**
     * reportDelayMs: 0 reports each result at once; more batches them (where supported).
     */
    public EasyLeScannerAdapter(int reportDelayMs) {
        this.reportDelayMs = reportDelayMs;
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Starts a scan that stops by itself after timeoutMs; a running scan starts over.
     */
    public void startScan(int timeoutMs) {
        // The old timeout is dropped first, so it cannot stop the new scan.
        handler.removeCallbacks(stopTask);
        // A restart does not count as stop and start for the hooks.
        if (scanning) stopScanner();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A missing or disabled adapter gives no scanner, which is reported as "Bluetooth is off".
        BluetoothLeScanner leScanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (leScanner == null) {
            // endScan acts only if a scan was marked running, so onStopScan fires here only when a
            // restart found Bluetooth gone.
            endScan();
            onError("Bluetooth is off");
            return;
        }
        scanner = leScanner;
        // SCAN_MODE_LOW_LATENCY scans with the highest duty cycle, giving the fastest results at
        // the cost of power.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(reportDelayMs)
                .build();
        // Marked first: results may arrive inside startScan.
        if (!scanning) {
            // On a restart the flag is already true, so onStartScan is not called a second time.
            scanning = true;
            onStartScan();
        }
        try {
            // A null filter list reports every advertiser; selection is left to onMatch.
            scanner.startScan(null, settings, scanCallback);
        } catch (SecurityException e) {
            // Android throws SecurityException when the app lacks the Bluetooth scan permission.
            endScan();
            onError(e.getMessage());
            return;
        }
        // The timer is armed only after a successful start; startScan(10000) stops after 10 s
        // unless it is started again.
        handler.postDelayed(stopTask, timeoutMs);
    }

    public void stopScan() {
        // Repeated calls do nothing.
        if (!scanning) return;
        stopScanner();
        endScan();
    }

    private void stopScanner() {
        try {
            scanner.stopScan(scanCallback);
        } catch (SecurityException | IllegalStateException e) {
            // Only logged, because the scan is ending anyway and endScan still runs after this.
            Log.w(TAG, "stopScan: " + e.getMessage());
        }
    }

    private void endScan() {
        // Makes endScan idempotent, so stopScan and the failure paths can all call it.
        if (!scanning) return;
        scanning = false;
        handler.removeCallbacks(stopTask);
        handler.removeCallbacks(sortTask);
        onStopScan();
    }

    /**
     * 0: sort by average RSSI (strongest first) now; more: once after that many ms of scanning.
     */
    public void sortByRssi(int ms) {
        handler.removeCallbacks(sortTask);
        if (ms > 0) {
            // Replaces any pending sort; sortByRssi(3000) sorts once 3 s later, unless endScan
            // cancels it first.
            handler.postDelayed(sortTask, ms);
            return;
        }
        // Comparing b with a gives descending order, so an average of -40 comes before -70.
        items.sort((a, b) -> Integer.compare(b.getRssiAvg(), a.getRssiAvg()));
        // Sorting can move every row, so the whole list is refreshed.
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * null when the position is out of range.
     */
    public ScannedDeviceItem getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void onReport(LeScannerReport report) {
        // Reports arriving after the scan stopped, such as a late batch, are dropped.
        if (!scanning || !onMatch(report)) return;
        int index = -1;
        // Rows are keyed by address, so repeated adverts from one device update a single row.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).report.address.equals(report.address)) index = i;
        }
        ScannedDeviceItem item = index >= 0 ? items.get(index) : onCreateDeviceItem(report);
        item.report = report;
        String name = report.advName;
        // Falls back to the name cached on the device, and to "N/A" when neither source has one.
        if (name == null) name = report.device.getName();
        item.name = name != null ? name : "N/A";
        item.addRssi(report.rssi);
        // Wall-clock time in ms of the latest report for this row.
        item.lastUpdate = System.currentTimeMillis();
        onUpdateDeviceItem(item, report);
        if (index >= 0) {
            // A known device only refreshes its row; a new one is appended and inserted at the
            // end.
            notifyItemChanged(index);
        } else {
            items.add(item);
            notifyItemInserted(items.size() - 1);
        }
    }

    protected void onStartScan() {
    }

    protected void onStopScan() {
    }

    protected void onError(String errorMessage) {
        Log.e(TAG, "Failed to scan: " + errorMessage);
        // The toast needs mContext, which is set only once the adapter is attached to a
        // RecyclerView.
        if (mContext != null) Toast.makeText(mContext, "Failed to scan: " + errorMessage, Toast.LENGTH_SHORT).show();
    }

    protected abstract VH onCreateViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType);

    protected abstract void onBindViewHolder(VH holder, ScannedDeviceItem item, int position);

    protected ScannedDeviceItem onCreateDeviceItem(LeScannerReport report) {
        return new ScannedDeviceItem();
    }

    protected void onUpdateDeviceItem(ScannedDeviceItem item, LeScannerReport report) {
    }

    /**
     * Filter: only matching reports are listed.
     */
    protected boolean onMatch(LeScannerReport report) {
        return true;
    }

    /**
     * A click on the row (v == holder.itemView) or on a child wired to the holder; item may be
     * null.
     */
    protected void onViewHolderClickListener(VH holder, View v, ScannedDeviceItem item, int position) {
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        mContext = recyclerView.getContext();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Hands the abstract form an inflater built from the parent's context.
        return onCreateViewHolder(LayoutInflater.from(parent.getContext()), parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        // The position indexes items directly, in the current sort order.
        onBindViewHolder(holder, items.get(position), position);
    }

    public static class VH extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected final EasyLeScannerAdapter hostAdapter;

        public VH(EasyLeScannerAdapter hostAdapter, View itemView) {
            super(itemView);
            this.hostAdapter = hostAdapter;
            // Only the row view is wired here; a child view reaches onClick only if it is given
            // this holder as its listener.
            itemView.setOnClickListener(this);
        }

        public <T extends View> T findViewById(int id) {
            return itemView.findViewById(id);
        }

        public TextView getTextView(int id) {
            return itemView.findViewById(id);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be NO_POSITION (-1) while the layout changes; getItem then
            // returns null, which is why item may be null.
            int pos = getAdapterPosition();
            hostAdapter.onViewHolderClickListener(this, v, hostAdapter.getItem(pos), pos);
        }
    }
}
