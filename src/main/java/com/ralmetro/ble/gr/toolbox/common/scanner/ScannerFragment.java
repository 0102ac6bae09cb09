/*
 * Shows a dialog listing devices found by a timed scan and hands the tapped one to a listener. The
 * filter travels as fragment arguments from Builder, is read back in onCreateDialog and is applied
 * by match to each report the adapter receives. Scanning starts in onStart and stops in onStop or
 * on a pick. Dismissing without a pick reports onDialogCanceled instead.
 */
package com.ralmetro.ble.gr.toolbox.common.scanner;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmetro.ble.gr.toolbox.common.R;
import com.ralmetro.ble.gr.toolbox.main.device.scan.ADVStructParse;
import com.ralmetro.ble.libuihelper.ble.scanner.EasyLeScannerAdapter;
import com.ralmetro.ble.libuihelper.ble.scanner.LeScannerReport;
import com.ralmetro.ble.libuihelper.ble.scanner.ScannedDeviceItem;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Scans and lists devices; the pick goes to the parent fragment (or else the activity) as an
 * {@link OnDeviceSelectedListener}. Devices are kept when they advertise the filter service,
 * or when they match one of the names or addresses of the builder.
 */
public class ScannerFragment extends DialogFragment {
    private static final int SCAN_TIME_OUT = 10 * 1000;
    /**
     * Argument keys. The UUID is stored in its string form and parsed back in onCreateDialog.
     */
    private static final String ARG_UUID = "uuid";
    private static final String ARG_NAMES = "names";
    private static final String ARG_ADDRESSES = "addresses";

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(ExtendedBluetoothDevice device, String name, byte[] scanByte);

        void onDialogCanceled();
    }

    private UUID mUuid;
    private ArrayList<String> mNames;
    private ArrayList<String> mAddresses;
    /**
     * Set on a pick, so that onDismiss can tell a pick from a cancel.
     */
    private boolean mSelected = false;

    /**
     * The adapter's onMatch calls match, which reads the filter fields set in onCreateDialog.
     */
    private final EasyLeScannerAdapter mAdapter = new EasyLeScannerAdapter(0) {
        @Override
        protected VH onCreateViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
            return new VH(this, inflater.inflate(R.layout.item_scanner_device, parent, false));
        }

        @Override
        protected void onBindViewHolder(VH holder, ScannedDeviceItem item, int position) {
            holder.getTextView(R.id.scanner_name_tv).setText(item.name);
            holder.getTextView(R.id.scanner_address_tv).setText(item.report.address);
            holder.getTextView(R.id.scanner_rssi_tv).setText(item.report.rssi + "dBm");
        }

        @Override
        protected boolean onMatch(LeScannerReport report) {
            return match(report);
        }

        @Override
        protected void onViewHolderClickListener(VH holder, View v, ScannedDeviceItem item, int position) {
            // Taps that deliver no item are ignored.
            if (item != null) {
                select(item);
            }
        }
    };

    /**
     * @param uuid     the service the devices must advertise, or null for any device
     * @param unused   kept for the callers' form
     * @param name     the name the devices must advertise, or null
     */
    public static ScannerFragment getInstance(UUID uuid, boolean unused, String name) {
        Builder builder = new Builder();
        builder.mUuid = uuid;
        // A null name adds no name filter. With a null uuid as well, every device is listed.
        if (name != null) {
            builder.addDeviceName(name);
        }
        return builder.build();
    }

    public static class Builder {
        private UUID mUuid;
        private final ArrayList<String> mNames = new ArrayList<>();
        private final ArrayList<String> mAddresses = new ArrayList<>();

        public Builder() {
        }

        public Builder addDeviceName(String name) {
            mNames.add(name);
            return this;
        }

        public Builder addDeviceAddr(String mac) {
            mAddresses.add(mac);
            return this;
        }

        public ScannerFragment build() {
            ScannerFragment fragment = new ScannerFragment();
            Bundle args = new Bundle();
            // For a null UUID no key is written, and onCreateDialog reads the missing key back as
            // null.
            if (mUuid != null) {
                args.putString(ARG_UUID, mUuid.toString());
            }
            // Both lists are always stored, even when empty, so onCreateDialog gets non-null
            // lists.
            args.putStringArrayList(ARG_NAMES, mNames);
            args.putStringArrayList(ARG_ADDRESSES, mAddresses);
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * The checks run in order: no filter at all passes every report, then the advertised service
     * UUID, then the address ignoring case, then the advertised name. Any single hit keeps the
     * device, so adding filters widens the list rather than narrowing it.
     */
    boolean match(LeScannerReport report) {
        if (mUuid == null && mNames.isEmpty() && mAddresses.isEmpty()) {
            return true;
        }
        byte[] payload = report.getPayload();
        if (mUuid != null && ADVStructParse.hasServiceUuid(payload, mUuid)) {
            return true;
        }
        for (String address : mAddresses) {
            if (address.equalsIgnoreCase(report.address)) {
                return true;
            }
        }
        // Matches when the advertised name equals one of the listed names; with no names listed
        // nothing matches at this step.
        return mNames.contains(ADVStructParse.findName(payload));
    }

    private OnDeviceSelectedListener getListener() {
        // The parent fragment is tried first, because AbstractBleFragment opens the scanner as a
        // child. The activity is the fallback, and with neither the pick goes nowhere.
        if (getParentFragment() instanceof OnDeviceSelectedListener) {
            return (OnDeviceSelectedListener) getParentFragment();
        }
        return getActivity() instanceof OnDeviceSelectedListener ? (OnDeviceSelectedListener) getActivity() : null;
    }

    private void select(ScannedDeviceItem item) {
        // Set before dismiss, so the onDismiss that follows does not report a cancel.
        mSelected = true;
        mAdapter.stopScan();
        OnDeviceSelectedListener listener = getListener();
        if (listener != null) {
            listener.onDeviceSelected(new ExtendedBluetoothDevice(item.report.device),
                    item.name, item.report.getPayload());
        }
        dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The filters are read here, before onStart starts the scan, so match never sees null
        // lists.
        Bundle args = requireArguments();
        String uuid = args.getString(ARG_UUID);
        mUuid = uuid != null ? UUID.fromString(uuid) : null;
        mNames = args.getStringArrayList(ARG_NAMES);
        mAddresses = args.getStringArrayList(ARG_ADDRESSES);

        @SuppressLint("InflateParams") RecyclerView list = (RecyclerView) LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_scanner, null);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(mAdapter);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.scanner_title)
                .setView(list)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Guards against starting a second scan when the dialog comes back to the foreground while
        // a scan still runs.
        if (!mAdapter.isScanning()) {
            mAdapter.startScan(SCAN_TIME_OUT);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Scanning stops whenever the dialog leaves the foreground; onStart starts it again with
        // the full timeout.
        mAdapter.stopScan();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        OnDeviceSelectedListener listener = getListener();
        if (!mSelected && listener != null) {
            listener.onDialogCanceled();
        }
    }
}
