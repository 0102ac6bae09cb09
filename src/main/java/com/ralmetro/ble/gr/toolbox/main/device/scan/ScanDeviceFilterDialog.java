/*
 * Holds the scan filter criteria, edits them in a dialog and acts as the scanner's
 * ILeScannerFilter through match. show copies the current criteria into the dialog's controls.
 * Only the confirm and reset buttons call apply, which stores the new values and notifies the
 * listener; cancel leaves everything unchanged. The service check can only be turned on after
 * setServiceUuid has given a UUID, which match then looks for.
 */
package com.ralmetro.ble.gr.toolbox.main.device.scan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralmetro.ble.gr.toolbox.main.R;
import com.ralmetro.ble.libuihelper.ble.scanner.ILeScannerFilter;
import com.ralmetro.ble.libuihelper.ble.scanner.LeScannerReport;

import java.util.UUID;

/**
 * The scan filter: name and address parts, a minimum RSSI, "advertises the service" and
 * "favourites only". The criteria change when the user applies the dialog.
 */
public class ScanDeviceFilterDialog implements ILeScannerFilter {
    /**
     * The RSSI bar runs from -100 dBm (no limit) to 0 dBm.
     */
    private static final int RSSI_MIN = -100;

    public interface Listener {
        void onChanged(ScanDeviceFilterDialog dialog);
    }

    private final Context mContext;
    private Listener mListener;
    /**
     * Null hides the service checkbox and keeps mCheckService false.
     */
    private UUID mServiceUuid;

    private String mName = "";
    private String mAddress = "";
    private int mMinRssi = RSSI_MIN;
    private boolean mCheckService = false;
    private boolean mCheckFavor = false;

    public ScanDeviceFilterDialog(Context ctx) {
        mContext = ctx;
    }

    public void setServiceUuid(UUID uuid) {
        mServiceUuid = uuid;
    }

    public void setListener(Listener l) {
        mListener = l;
    }

    public boolean hasFilter() {
        // True when any criterion differs from its default, e.g. a minimum RSSI of -99 dBm or
        // higher.
        return !mName.isEmpty() || !mAddress.isEmpty() || mMinRssi > RSSI_MIN || mCheckService || mCheckFavor;
    }

    public boolean isCheckFavor() {
        return mCheckFavor;
    }

    public void show() {
        @SuppressLint("InflateParams") View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_scan_filter, null);
        EditText nameEd = view.findViewById(R.id.filter_name_ed);
        EditText addressEd = view.findViewById(R.id.filter_address_ed);
        SeekBar rssiSb = view.findViewById(R.id.filter_rssi_sb);
        TextView rssiTv = view.findViewById(R.id.filter_rssi_tv);
        CheckBox serviceCb = view.findViewById(R.id.filter_service_cb);
        CheckBox favorCb = view.findViewById(R.id.filter_favor_cb);

        nameEd.setText(mName);
        addressEd.setText(mAddress);
        // Seek bar progress is the offset from RSSI_MIN, so progress 0 to 100 maps to -100 to 0
        // dBm.
        rssiSb.setMax(-RSSI_MIN);
        rssiSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keeps the label in step while dragging: progress 30 shows -70.
                rssiTv.setText(mContext.getString(R.string.filter_rssi, progress + RSSI_MIN));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        rssiSb.setProgress(mMinRssi - RSSI_MIN);
        // Also set directly, since setProgress to an unchanged value, such as 0 for -100 dBm,
        // fires no change callback.
        rssiTv.setText(mContext.getString(R.string.filter_rssi, mMinRssi));
        serviceCb.setVisibility(mServiceUuid != null ? View.VISIBLE : View.GONE);
        serviceCb.setChecked(mCheckService);
        favorCb.setChecked(mCheckFavor);

        // Reset applies the defaults; confirm reads the controls, trimming the text and mapping
        // progress back to dBm.
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.filter_title)
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton(R.string.filter_reset, (d, w) -> apply("", "", RSSI_MIN, false, false))
                .setPositiveButton(R.string.common_sure, (d, w) -> apply(nameEd.getText().toString().trim(),
                        addressEd.getText().toString().trim(), rssiSb.getProgress() + RSSI_MIN,
                        serviceCb.isChecked(), favorCb.isChecked()))
                .show();
    }

    void apply(String name, String address, int minRssi, boolean checkService, boolean checkFavor) {
        mName = name;
        mAddress = address;
        mMinRssi = minRssi;
        // A service check with no UUID to test is dropped.
        mCheckService = checkService && mServiceUuid != null;
        mCheckFavor = checkFavor;
        if (mListener != null) {
            mListener.onChanged(this);
        }
    }

    /**
     * Name and address match as case-insensitive parts. The name is the advertised one.
     */
    @Override
    public boolean match(LeScannerReport report) {
        // The report's own fields are checked first; the payload is parsed only once those pass.
        if (report.rssi < mMinRssi) {
            return false;
        }
        // An empty string means no address filter; once one is set, a report without an address
        // fails.
        if (!mAddress.isEmpty() && (report.address == null
                || !report.address.toUpperCase().contains(mAddress.toUpperCase()))) {
            return false;
        }
        byte[] payload = report.getPayload();
        if (!mName.isEmpty()) {
            String name = ADVStructParse.findName(payload);
            // A payload with no name fails any name filter.
            if (name == null || !name.toLowerCase().contains(mName.toLowerCase())) {
                return false;
            }
        }
        return !mCheckService || ADVStructParse.hasServiceUuid(payload, mServiceUuid);
    }
}
