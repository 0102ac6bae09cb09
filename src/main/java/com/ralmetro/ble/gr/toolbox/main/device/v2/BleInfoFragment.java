/*
 * A fragment that lists which Bluetooth LE features this phone supports, one row per feature.
 * onCreateView checks the package manager and the default Bluetooth adapter, guarded by API level,
 * and gets a yes/no or a number for each feature. It then adds one row per result to bleInfoLL
 * through the two addItem overloads. When the fragment is shown as a dialog, onStart widens its
 * window to the full screen width.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmetro.ble.gr.toolbox.main.R;
import com.ralmetro.ble.libuihelper.fragment.ClosableTabFragment;

/**
 * 显示本机蓝牙相关的功能支持情况
 */
public class BleInfoFragment extends ClosableTabFragment {

    /**
     * Row container that both addItem overloads append to, so onCreateView must assign it before
     * the first addItem call.
     */
    private LinearLayout bleInfoLL;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = requireContext();
        View view = inflater.inflate(R.layout.toolbox_fragment_ble_info, container, false);
        bleInfoLL = view.findViewById(R.id.toolbox_ble_info_ll);
        // Clears any child views the layout may declare, so the list holds only the rows added
        // below.
        bleInfoLL.removeAllViews();

        PackageManager packageManager = ctx.getPackageManager();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        boolean bleHardSupport = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        // True only when a default adapter exists, since getDefaultAdapter returns null on devices
        // without Bluetooth.
        boolean nordicSupport = bluetoothAdapter != null;
        boolean lollipopApi = false;
        boolean offloadedFilteringSupported = false; //是否支持硬件加速的服务端过滤
        boolean offloadedScanBatchingSupported = false; //是否支持硬件加速的扫描结果缓存
        boolean peripheralSupport = false; //是否支持Peripheral功能
        boolean multipleAdvSupport = false; //是否支持多广播功能
        boolean le2MPhy = false;
        boolean codedPhy = false;
        boolean periodicAdv = false;
        boolean leExtendedAdvSupport = false;
        // Stays 0 below API 26 or without an adapter, and the int overload of addItem shows 0 as
        // N/A.
        int advDataBytes = 0;
        // These adapter methods exist from API 21. The adapter must also be non-null before any
        // of its calls are made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && nordicSupport) {
            lollipopApi = true;
            offloadedFilteringSupported = bluetoothAdapter.isOffloadedFilteringSupported();
            offloadedScanBatchingSupported = bluetoothAdapter.isOffloadedScanBatchingSupported();
            // A null advertiser is taken to mean that peripheral mode is not available.
            peripheralSupport = bluetoothAdapter.getBluetoothLeAdvertiser() != null;
            multipleAdvSupport = bluetoothAdapter.isMultipleAdvertisementSupported();
            // The PHY, periodic and extended advertising queries exist only from API 26.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                le2MPhy = bluetoothAdapter.isLe2MPhySupported();
                codedPhy = bluetoothAdapter.isLeCodedPhySupported();
                periodicAdv = bluetoothAdapter.isLePeriodicAdvertisingSupported();
                leExtendedAdvSupport = bluetoothAdapter.isLeExtendedAdvertisingSupported();
                advDataBytes = bluetoothAdapter.getLeMaximumAdvertisingDataLength();
            }
        }

        // Rows appear in the order of these calls, each showing supported, or N/A in gray.
        addItem(inflater, "Bluetooth Low Energy", bleHardSupport);
        addItem(inflater, "Lollipop API", lollipopApi);
        addItem(inflater, "Scanning Filtering", offloadedFilteringSupported);
        addItem(inflater, "Scanning Batching", offloadedScanBatchingSupported);
        addItem(inflater, "Peripheral Mode", peripheralSupport);
        addItem(inflater, "Multiple Advertisement", multipleAdvSupport);
        addItem(inflater, "2M PHY", le2MPhy);
        addItem(inflater, "Coded PHY", codedPhy);
        addItem(inflater, "Periodic Advertising", periodicAdv);
        addItem(inflater, "Extended Advertising", leExtendedAdvSupport);
        // The int overload is used here, so a real byte count such as 1650 is shown as the number
        // itself.
        addItem(inflater, "Advertising Data Length", advDataBytes);
        return view;
    }

    /**
     * Inflates without attaching (false) so the row can be added explicitly at the end, and greys
     * out unsupported rows.
     */
    private void addItem(LayoutInflater inflater, String caption, boolean supported) {
        View view = inflater.inflate(R.layout.toolbox_item_ble_info, bleInfoLL, false);
        TextView captionTv = view.findViewById(R.id.toolbox_ble_info_caption_tv);
        TextView valueTv = view.findViewById(R.id.toolbox_ble_info_value_tv);
        captionTv.setText(caption);
        valueTv.setText(supported ? R.string.toolbox_supported : R.string.libuihelper_na);
        if (!supported) {
            valueTv.setTextColor(Color.GRAY);
        }
        bleInfoLL.addView(view);
    }

    /**
     * A value of 0 is treated as unknown and shown as gray N/A, while any other value is shown in
     * decimal, e.g. 31 shows "31".
     */
    private void addItem(LayoutInflater inflater, String caption, int value) {
        View view = inflater.inflate(R.layout.toolbox_item_ble_info, bleInfoLL, false);
        TextView captionTv = view.findViewById(R.id.toolbox_ble_info_caption_tv);
        TextView valueTv = view.findViewById(R.id.toolbox_ble_info_value_tv);
        captionTv.setText(caption);
        if (value == 0) {
            valueTv.setText(R.string.libuihelper_na);
            valueTv.setTextColor(Color.GRAY);
        } else {
            valueTv.setText(String.valueOf(value));
        }
        bleInfoLL.addView(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog is null when the fragment is not shown as a dialog, and then the window is
        // left alone.
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
                WindowManager.LayoutParams params = window.getAttributes();
                // Only the width is changed, so the dialog spans the full display width and keeps
                // its height.
                params.width = displayMetrics.widthPixels;
                window.setAttributes(params);
            }
        }
    }
}
