/*
 * Scans for Bluetooth LE devices and lists each one in a tab, with an expandable panel that shows
 * its parsed advertising data. One EasyLeScannerAdapter subclass holds the list and the scan
 * state: the menu, swipe-to-refresh and filter dialog start, stop and restart it, and its
 * callbacks update the menu title, the empty-list tips and each row. Before any scan,
 * startScanWithPermission checks permissions and whether Bluetooth is on, and later retries from
 * the permission and enable-Bluetooth results. A filter dialog and a favorites store decide which
 * reports are kept, and row buttons open or reuse a connection tab for a device.
 */
package com.ralmetro.ble.gr.toolbox.main.device.scan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.ralmetro.ble.gr.libdfu.define.DfuUuid;
import com.ralmetro.ble.gr.toolbox.common.AboutAlert;
import com.ralmetro.ble.gr.toolbox.common.ui.MineDividerItemDecoration;
import com.ralmetro.ble.gr.toolbox.common.util.AppUtils;
import com.ralmetro.ble.gr.toolbox.common.util.BLERequest;
import com.ralmetro.ble.gr.toolbox.common.util.HexUtil;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.gr.toolbox.main.R;
import com.ralmetro.ble.gr.toolbox.main.device.v2.BleInfoFragment;
import com.ralmetro.ble.gr.toolbox.main.device.v2.ConnectionFragment;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;
import com.ralmetro.ble.libuihelper.ble.scanner.EasyLeScannerAdapter;
import com.ralmetro.ble.libuihelper.ble.scanner.LeScannerReport;
import com.ralmetro.ble.libuihelper.ble.scanner.ScannedDeviceItem;
import com.ralmetro.ble.libuihelper.dialog.EasySelectDialog;
import com.ralmetro.ble.libuihelper.fragment.ClosableTabFragment;
import com.ralmetro.ble.libuihelper.fragment.TabContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceScanFragment extends ClosableTabFragment {
    private final String TAG = "DeviceScanFragment";
    /**
     * Passed to startScan as the scan timeout on every scan this fragment starts (30 * 1000 =
     * 30000).
     */
    private final int DEFAULT_SCAN_TIME_OUT = 30 * 1000;
    /**
     * Passed to sortByRssi only when startScanWithPermission is called with isSorting true.
     */
    private final int DEFAULT_SORT_TIME_OUT = 2000;

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayout noDeviceLayout;
    private TextView filterTipsTv;
    private ScanDeviceFilterDialog filterDialog;
    private MenuItem scanItem;
    private FavoriteDevice favoriteDevice;

    /**
     * Created with the fragment, not with the view, so the list and scan state live until the
     * fragment goes away; its callbacks reach the fragment's views and fields.
     */
    private final EasyLeScannerAdapter mDeviceAdapter = new MyAdapter();

    /**
     * Cleared the first time the options menu is built, so the optional automatic scan below
     * happens at most once per fragment instance.
     */
    private boolean firstStart = true;
    //Remembers whether to sort by RSSI once scanning resumes after the enable-BT request returns.
    private boolean needSortAfterEnablingBT = false;

    /**
     * Only when this is false does the first menu creation start a scan by itself; otherwise the
     * user has to start it.
     */
    private boolean buildForAppStore = true;
    /**
     * Runs the delayed end of a resort on the main thread, where the RecyclerView may be touched.
     */
    private final Handler sortingTimer = new Handler(Looper.getMainLooper());
    /**
     * True for the 450 ms after a resort; a resort request in that window is ignored.
     */
    private boolean sorting = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device, container, false);
        setHasOptionsMenu(true);
        initView(view);
        // The favorites store is read by onMatch and onCreateDeviceItem, which only run once a
        // scan has started.
        favoriteDevice = new FavoriteDevice();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the scan whenever the fragment leaves the foreground, so no scan keeps running in
        // the background.
        stopScanDevice();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        requireActivity().getMenuInflater().inflate(R.menu.devcie_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
        scanItem = menu.findItem(R.id.action_scan);
        // The menu can be rebuilt while a scan runs, so the title is taken from the adapter's
        // current state instead of a default.
        scanItem.setTitle(mDeviceAdapter.isScanning() ? R.string.device_stop_scan : R.string.device_scan);

        // Depends on buildForAppStore: with it true, the first creation only clears the flag.
        if (firstStart) {
            firstStart = false;
            if(!buildForAppStore) {
                refreshScanDevice();
            }
        }

        Toolbar toolbar = requireActivity().findViewById(R.id.toolbar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Replaces the toolbar's overflow icon; only done on API 21 and later.
            Drawable drawable = ContextCompat.getDrawable(requireContext(), R.mipmap.three_point);
            toolbar.setOverflowIcon(drawable);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_scan) {
            // The scan menu item toggles: it stops a running scan, or goes through the permission
            // and Bluetooth checks to start one without sorting.
            if (mDeviceAdapter.isScanning()) {
                mDeviceAdapter.stopScan();
            } else {
                startScanWithPermission(false);
            }
        } else if (itemId == R.id.filter) {
            showDeviceScanningDialog();
        } else if (itemId == R.id.refresh) {
            refreshScanDevice();
        } else if (itemId == R.id.about_dj) {
            AboutAlert.showAboutAlert(getContext(), R.string.about_connect);
        } else if (itemId == R.id.toolbox_menu_resort) {
            // Sorts at once (delay 0), then after 450 ms clears the flag and scrolls to the top so
            // the strongest signal is visible; taps within those 450 ms do nothing.
            if (!sorting) {
                mDeviceAdapter.sortByRssi(0);
                ToastUtil.info(requireContext(), R.string.toolbox_resort_device).show();
                sorting = true;
                //加入刷新计时器，在其中修改当前滚动状态
                sortingTimer.postDelayed(() -> {
                    sorting = false;
                    mRecyclerView.smoothScrollToPosition(0);
                }, 450);
            }
        } else if (itemId == R.id.toolbox_menu_bonded_devices) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            EasySelectDialog<BluetoothDevice> dialog = new EasySelectDialog<>(requireContext());
            dialog.setTitle(R.string.toolbox_connect_bonded_device);
            // Bonded devices come as a set, so they are copied into a list for the dialog; picking
            // one opens a connection tab for it.
            dialog.setItemList(new ArrayList<>(adapter.getBondedDevices()));
            dialog.setConverter((pos, device, caption, description) -> {
                caption.append(device.getName());
                description.append(device.getAddress());
            });
            dialog.setListener((pos, device) -> openConnection(device, device.getName()));
            dialog.show();
        } else if (itemId == R.id.toolbox_menu_connected_devices) {
            Context context = requireContext();
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            // Lists devices with a GATT connection; without a BluetoothManager the dialog gets an
            // empty list.
            List<BluetoothDevice> connectedDevices = manager != null ? manager.getConnectedDevices(BluetoothProfile.GATT) : Collections.emptyList();
            EasySelectDialog<BluetoothDevice> dialog = new EasySelectDialog<>(context);
            dialog.setTitle(R.string.toolbox_connected_device);
            dialog.setItemList(connectedDevices);
            dialog.setConverter((pos, device, caption, description) -> {
                caption.append(device.getName());
                description.append(device.getAddress());
            });
            dialog.setListener((pos, device) -> openConnection(device, device.getName()));
            dialog.show();
        } else if (itemId == R.id.toolbox_menu_ble_info) {
            new BleInfoFragment().show(getChildFragmentManager(), "BleInfo");
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView(View view) {
        mRecyclerView = view.findViewById(R.id.list_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // Lets up to 16 recycled holders of view type 0 be kept, so fewer rows are inflated while
        // scrolling.
        mRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 16);
        mRecyclerView.setAdapter(mDeviceAdapter);

        mSwipeRefreshLayout = view.findViewById(R.id.id_swipe_ly);
        mSwipeRefreshLayout.setColorSchemeColors(AppUtils.getThemeAccentColor(requireContext()));
        noDeviceLayout = view.findViewById(R.id.no_devices);
        filterTipsTv = view.findViewById(R.id.toolbox_fragment_device_filter_tips_tv);

        // A pull to refresh clears the list and rescans, the same as the refresh menu item.
        mSwipeRefreshLayout.setOnRefreshListener(() -> refreshScanDevice());

        filterDialog = new ScanDeviceFilterDialog(requireContext());
        // Passes the DFU service UUID to the filter dialog, for use in its filtering.
        filterDialog.setServiceUuid(DfuUuid.DFU_SERVICE_UUID);
        // Each time the filter changes, the tip shows whether any filter is active and the scan
        // restarts on an empty list, so rows from the old filter don't remain.
        filterDialog.setListener(dialog -> {
            filterTipsTv.setVisibility(dialog.hasFilter() ? View.VISIBLE : View.GONE);
            refreshScanDevice();
        });
    }


    /**
     * 扫描刷新：清空列表并重新开始扫描
     */
    private void refreshScanDevice() {
        Log.i(TAG, "onRefresh");
        // The spinner is hidden at once; scan progress is shown by the menu title instead.
        mSwipeRefreshLayout.setRefreshing(false);
        showNoDeviceTips(true);
        // clear is overridden in MyAdapter to show the tips as well, so the call above also
        // happens here.
        mDeviceAdapter.clear();
        startScanWithPermission(false);
    }

    private void showDeviceScanningDialog() {
        if (filterDialog != null) {
            filterDialog.show();
        }
    }

    /**
     * Hiding uses INVISIBLE, not GONE, so the layout keeps its space; visibility is set only when
     * it changes.
     */
    private void showNoDeviceTips(boolean show) {
        if (show) {
            if (noDeviceLayout.getVisibility() != View.VISIBLE) {
                noDeviceLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (noDeviceLayout.getVisibility() != View.INVISIBLE) {
                noDeviceLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

   public void stopScanDevice() {
       mDeviceAdapter.stopScan();

    }

    /**
     * Checks once whether the location service is enabled and, if no device was found,
     * offers to open the location settings page.
     */
    private boolean checkedLocationService = false;

    /**
     * Runs from onStopScan, but the flag limits it to the first scan stop of this fragment
     * instance.
     */
    private void checkLocationService() {
        if (checkedLocationService) return;
        checkedLocationService = true;

        //Devices were found, no need to alert the user
        if (mDeviceAdapter.getItemCount() > 0) return;

        LocationManager lm = (LocationManager) requireActivity().getSystemService(Context.LOCATION_SERVICE);
        // Only the network provider is checked; with no LocationManager, location is treated as
        // enabled and no dialog is shown.
        boolean locationDisabled = lm != null && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (locationDisabled) {
            //location is disabled, send user to settings page
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle(R.string.main_permission_title)
                    .setMessage(R.string.main_permission_location_alert)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.common_set, (dialog, which) -> {
                        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        requireActivity().startActivity(i);
                    });
            builder.show();
        }
    }


    /**
     * 检测是否有ble权限的方法
     *
     * @return boolean 权限是否已经打开
     */
    @SuppressLint("ObsoleteSdkInt")
    private boolean blePermissionsCheck(Context context, boolean show) {
        ArrayList<String> permissionArray = new ArrayList<>();
        ArrayList<String> deniedArray = new ArrayList<>();

        // Up to API 30 only fine location is needed; above that, the Bluetooth scan, advertise and
        // connect permissions are checked along with both location permissions.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            //Must have Location permission
            permissionArray.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            permissionArray.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            permissionArray.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            permissionArray.add(android.Manifest.permission.BLUETOOTH_SCAN);
            permissionArray.add(android.Manifest.permission.BLUETOOTH_ADVERTISE);
            permissionArray.add(android.Manifest.permission.BLUETOOTH_CONNECT);
        }

        for (String permission : permissionArray) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                deniedArray.add(permission);
            }
        }

        // When any permission is missing it returns false, either showing a toast if the
        // "rejected" preference is "true" or, when show is true, requesting the missing
        // permissions; if all are granted it stores "false".
        if (!deniedArray.isEmpty()) {
            //Whether the user has rejected the permissions before
            SharedPreferences preferences = getContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
            String status = preferences.getString("rejected", "null");
            if (status.equals("true")) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                    ToastUtil.info(requireContext(), R.string.main_permission_location_alert).show();
                } else {
                    ToastUtil.info(requireContext(), R.string.main_permission_ble_alert).show();
                }
            } else {
                if (show) {
                    //need to open Permission alert
                    String[] notPermissionArray = new String[deniedArray.size()];
                    deniedArray.toArray(notPermissionArray);
                    requestPermissions(notPermissionArray, BLERequest.REQUEST_PERMISSIONS);
                }
            }
            return false;
        } else {
            SharedPreferences preferences = getContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("rejected", "false");
            editor.commit();
            return true;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == BLERequest.REQUEST_PERMISSIONS) {
            //Here means asking ble permissions
            if (grantResults.length > 0) {
                boolean hasPermissionsDenied = false;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        hasPermissionsDenied = true;
                        break;
                    }
                }
                // One denial is enough to store "rejected" as "true", after which
                // startScanWithPermission shows a toast instead of the explanation dialog; when
                // all are granted the scan is retried without sorting.
                if (hasPermissionsDenied) {
                    SharedPreferences preferences = getContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("rejected", "true");
                    editor.commit();
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                        ToastUtil.info(requireContext(), R.string.main_permission_location_alert).show();
                    } else {
                        ToastUtil.info(requireContext(), R.string.main_permission_ble_alert).show();
                    }
                } else {
                    startScanWithPermission(false);
                }
            }
        }
    }

    /**
     * Has three outcomes: start the scan; if Bluetooth is off, ask to enable it and save isSorting
     * for onActivityResult; or, without permissions, a toast if the user denied before and an
     * explanation dialog otherwise.
     */
    public void startScanWithPermission(boolean isSorting) {
        if (BLERequest.checkBlePermission(this, false)) {
            if (BLERequest.isBLEEnabled(requireActivity())) {
                // Sorting only happens after startScan, so the sort applies to the scan just
                // started.
                mDeviceAdapter.startScan(DEFAULT_SCAN_TIME_OUT);
                if (isSorting) {
                    mDeviceAdapter.sortByRssi(DEFAULT_SORT_TIME_OUT);
                }
            } else {
                // Kept in a field because the scan resumes in onActivityResult, which receives
                // nothing about sorting.
                needSortAfterEnablingBT = isSorting;
                BLERequest.showBLEDialog(this);
            }
        } else {
            SharedPreferences preferences = getContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
            String status = preferences.getString("rejected", "null");
            if (status.equals("true")) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                    ToastUtil.info(requireContext(), R.string.main_permission_location_alert).show();
                } else {
                    ToastUtil.info(requireContext(), R.string.main_permission_ble_alert).show();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                builder.setTitle(R.string.main_permission_spec);
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                    builder.setMessage(R.string.main_permission_location_spec);
                } else {
                    builder.setMessage(R.string.main_permission_ble_spec);
                }
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Its return value is discarded here.
                        BLERequest.checkBlePermission(DeviceScanFragment.this, true);
                    }
                });
                builder.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_CANCELED counts as consent and retries the scan with the
        // sort choice saved before the enable request.
        if (requestCode == BLERequest.REQUEST_ENABLE_BT) {
            if (resultCode != Activity.RESULT_CANCELED) {
                //User selected OK button
                startScanWithPermission(needSortAfterEnablingBT);
            }
        }
    }

    /**
     * Each row holds its own nested list of ADVInfo entries; the nested adapter starts with no
     * data and gets the item's list in onBindViewHolder.
     */
    static class MyVH extends EasyLeScannerAdapter.VH implements com.chad.library.adapter.base.listener.OnItemClickListener {
        final ADVInfoListAdapter adapter = new ADVInfoListAdapter(null);
        final RecyclerView recyclerView = findViewById(R.id.list_adv_info);

        public MyVH(MyAdapter hostAdapter, View itemView) {
            super(hostAdapter, itemView);
            // A layout manager is set only if the layout did not already supply one.
            if (recyclerView.getLayoutManager() == null) {
                recyclerView.setLayoutManager(new LinearLayoutManager(itemView.getContext(),
                        RecyclerView.VERTICAL, false));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
            }
            recyclerView.setAdapter(adapter);

            adapter.setOnItemClickListener(this);

            // The raw-data button reports its clicks to this holder, which sends them to
            // onViewHolderClickListener in MyAdapter.
            findViewById(R.id.adv_info_but_raw).setOnClickListener(this);
        }

        @Override
        public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
            // Looks up the scanned device for this row via the row's position in the outer list; a
            // null item means the row is gone, so the click is dropped.
            ScanDeviceInfo deviceInfo = (ScanDeviceInfo) hostAdapter.getItem(getAdapterPosition());
            if (deviceInfo == null) {
                return;
            }
            // The nested list shows the item's ADVInfo list itself, so the clicked position
            // indexes it directly; the first two entries and any flag other than 8, 9 or 255
            // ignore clicks.
            if (position > 1) {
                ADVInfo bean = deviceInfo.getAdvInfoArrayList().get(position);
                int flag = deviceInfo.getAdvInfoArrayList().get(position).getFlag();
                if (flag != 8 && flag != 9 && flag != 255) {
                    return;
                }
                ((MyAdapter) hostAdapter).showByteCharSelectAlert(bean, position, adapter, deviceInfo, flag);
            }
        }
    }


    /**
     * An inner class so its callbacks can use the fragment's views, filter dialog and favorites
     * store.
     */
    private class MyAdapter extends EasyLeScannerAdapter {
        /**
         * Stands in for a null payload so getBytes stays non-null after the first update.
         */
        private final byte[] EMPTY_RAW_DATA = new byte[0];

        MyAdapter() {
            super(0);
        }

        @Override
        public void clear() {
            super.clear();
            showNoDeviceTips(true);
        }

        @Override
        protected void onStartScan() {
            // Relies on scanItem having been set in onCreateOptionsMenu.
            scanItem.setTitle(R.string.device_stop_scan);
        }

        @Override
        protected void onStopScan() {
            scanItem.setTitle(R.string.device_scan);
            checkLocationService(); //If no device is scanned, tip user to check location service
        }

        @Override
        protected void onError(String errorMessage) {
            // A null context means the fragment is detached, so no dialog can be shown and the
            // base class's error handling runs instead.
            Context context = DeviceScanFragment.this.getContext();
            if (context != null) {
                new AlertDialog.Builder(context).setTitle(R.string.libuihelper_error).setMessage(context.getString(R.string.libuihelper_failed_to_scan, errorMessage)).setPositiveButton(android.R.string.ok, null).show();
            } else {
                super.onError(errorMessage);
            }
        }

        @Override
        protected EasyLeScannerAdapter.VH onCreateViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_list_scan, parent, false);
            return new MyVH(this, view);
        }

        @SuppressLint("MissingPermission")
        @Override
        protected void onBindViewHolder(EasyLeScannerAdapter.VH helper, ScannedDeviceItem deviceItem, int pos) {
            ScanDeviceInfo scanDeviceInfo = (ScanDeviceInfo) deviceItem;
            // Items with no bytes yet keep the generic icon; otherwise the icon is chosen from the
            // parsed advertising entries.
            int resourceId = R.mipmap.ic_device_other;
            if (scanDeviceInfo.getBytes() != null) {
                resourceId = ScanDeviceImgMatch.getDeviceImageId(scanDeviceInfo.getAdvInfoArrayList());
            }
            helper.getTextView(R.id.text_name).setText(scanDeviceInfo.getDeviceName());
            helper.getTextView(R.id.text_address).setText(scanDeviceInfo.getDeviceAddr());
            ((ImageView) helper.findViewById(R.id.img_device)).setImageResource(resourceId);
            helper.findViewById(R.id.btn_connect).setOnClickListener(helper);
            helper.findViewById(R.id.img_device).setOnClickListener(helper);

            // When the row shows the find-my icon and the name is "N/A" or empty, the first
            // non-zero value from the entries' find-my check names the row; 0 is passed if none
            // match.
            if (resourceId == R.mipmap.icon_findmy) {
                //If appleDevice is findmy accessory and name is "N/A", mention user its name with nickname
                if (scanDeviceInfo.getDeviceName().equals("N/A") || scanDeviceInfo.getDeviceName().equals("")) {
                    int nickNameValue = 0;
                    for (ADVInfo item : scanDeviceInfo.getAdvInfoArrayList()) {
                        nickNameValue = item.checkIsAppleFindMyAccessory();
                        if (nickNameValue != 0) break;
                    }
                    String nickName = ADVInfo.defaultFindMyAccessoryName(nickNameValue);
                    helper.getTextView(R.id.text_name).setText(nickName);
                }
            } else if (resourceId == R.mipmap.ic_beacon) {
                // Beacon rows without a real name are labeled "Beacon".
                if (scanDeviceInfo.getDeviceName().equals("N/A") || scanDeviceInfo.getDeviceName().equals("")) {
                    helper.getTextView(R.id.text_name).setText("Beacon");
                }
            }
            helper.getTextView(R.id.text_rssi).setText(scanDeviceInfo.getDeviceRssi() + "dBm");
            ImageView deviceMarkImg = helper.findViewById(R.id.imgDeviceMark);

            // The red mark reflects the item's favorite flag, which onCreateDeviceItem sets and
            // the device icon click toggles.
            if (scanDeviceInfo.isFavoriteDevice()) {
                helper.findViewById(R.id.imgDeviceMark).setVisibility(View.VISIBLE);
                AppUtils.setImageViewColor(deviceMarkImg, ContextCompat.getColor(mContext, R.color.red));
            } else {
                helper.findViewById(R.id.imgDeviceMark).setVisibility(View.GONE);
            }
            ImageView imgAdvInfo = helper.findViewById(R.id.img_adv_info);
            // Expanded rows turn the arrow to -180 degrees and show the nested list; collapsed
            // rows turn it back to 0, each over 200 ms.
            if (scanDeviceInfo.getAdvInfoShow()) {
                imgAdvInfo.animate().setDuration(200L).rotation(-180.0F).start();
                helper.findViewById(R.id.line_adv_info).setVisibility(View.VISIBLE);
            } else {
                imgAdvInfo.animate().setDuration(200L).rotation(0.0F).start();
                helper.findViewById(R.id.line_adv_info).setVisibility(View.GONE);
            }
            MyVH myVH = (MyVH) helper;
            // Holders are reused across devices, so the nested list is reset to this item's
            // entries on every bind.
            myVH.adapter.setNewData(scanDeviceInfo.getAdvInfoArrayList());
            // The connect button is shown only when the report's pduType is 0; INVISIBLE keeps its
            // space so the row layout doesn't shift.
            helper.findViewById(R.id.btn_connect).setVisibility(!(scanDeviceInfo.report.pduType == 0) ? View.INVISIBLE : View.VISIBLE);
        }

        @Override
        protected ScannedDeviceItem onCreateDeviceItem(LeScannerReport report) {
            // The favorite flag is read once here, when the device is first seen; after that only
            // the icon click changes it.
            ScanDeviceInfo deviceItem = new ScanDeviceInfo();
            deviceItem.setDeviceAddress(report.address);
            if (favoriteDevice.isFavorite(report.device)) {
                deviceItem.setFavoriteDevice(true);
            }
            return deviceItem;
        }

        @Override
        @SuppressLint("MissingPermission")
        protected void onUpdateDeviceItem(ScannedDeviceItem deviceItem, LeScannerReport report) {
            ScanDeviceInfo deviceInfo = (ScanDeviceInfo) deviceItem;
            // Runs for each accepted report and replaces the payload, timestamp, device type and
            // bond state with the latest, so rows show the newest advertisement.
            byte[] rawDataBytes = report.getPayload();
            deviceInfo.setBytes(rawDataBytes == null ? EMPTY_RAW_DATA : rawDataBytes);
            deviceInfo.setTimeStamp(System.currentTimeMillis());
            deviceInfo.setDeviceType(report.device.getType());
            deviceInfo.setBondState(report.device.getBondState());
            // Any accepted report means the list is no longer empty, so the tips are hidden.
            showNoDeviceTips(false);
        }

        @Override
        @SuppressLint("MissingPermission")
        protected boolean onMatch(LeScannerReport report) {
            // A report must pass the dialog's filter and, with favorites-only checked, must also
            // come from a favorite; with no dialog every report is kept.
            if (filterDialog != null) {
                boolean bleDeviceMatch = filterDialog.match(report);
                if (!bleDeviceMatch) {
                    return false;
                }
                if (filterDialog.isCheckFavor()) {
                    return favoriteDevice.isFavorite(report.device);
                }
            }
            return true;
        }


        /**
         * show string or hex alert
         */

        private void showByteCharSelectAlert(ADVInfo bean, int position, ADVInfoListAdapter adapter, ScanDeviceInfo deviceInfo, int flag) {
            // Choice 0 shows the entry's bytes as "0x" plus hex, choice 1 as text from
            // ADVStructParse; the choice is saved per flag on the device, and only the clicked
            // nested row is redrawn.
            final String[] items = new String[]{mContext.getString(R.string.device_byte), mContext.getString(R.string.device_string)};
            final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            builder.setTitle(R.string.device_format_select);
            // The preselected option comes from the choice last saved for this flag.
            int checkedItem = deviceInfo.getShowType(flag);

            builder.setSingleChoiceItems(items, checkedItem, (dialog, which) -> {
                if (which == 0) {
                    deviceInfo.setShowType(flag, 0);
                    bean.setShowValue("0x" + HexUtil.encodeHexStr(bean.getDataBytes()));
                    adapter.notifyItemChanged(position);
                } else {
                    deviceInfo.setShowType(flag, 1);
                    bean.setShowValue(ADVStructParse.getHumanReadableAdValue(bean.getFlag(), bean.getDataBytes()));
                    adapter.notifyItemChanged(position);
                }
                dialog.dismiss();
            });
            builder.show();
        }

        private void showAdvRawAlert(ScanDeviceInfo info) {
            AlertDialog.Builder dialogAdv = new AlertDialog.Builder(mContext);
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            @SuppressLint("InflateParams") LinearLayout layoutAdvInfo = (LinearLayout) layoutInflater.inflate(R.layout.item_alert_adv_raw, null);
            TextView txtDataRaw = layoutAdvInfo.findViewById(R.id.adv_raw_alert_txt_data);
            RecyclerView rawList = layoutAdvInfo.findViewById(R.id.adv_raw_alert_list);

            dialogAdv.setNegativeButton(R.string.common_sure, null);

            // A list of two or fewer entries shows the empty-list text instead of raw bytes.
            if (info.getAdvInfoArrayList().size() <= 2) {
                txtDataRaw.setText(R.string.libuihelper_empty_list);
            } else {
                byte[] bytes = info.getBytes();
                if (bytes != null) {
                    // Walk the AD structures until a zero or 0xFF length byte; the end offset is the shown length
                    int length;
                    for (length = 0; length < bytes.length; length += (bytes[length] & 0xFF) + 1) {
                        if ((bytes[length] & 0xFF) == 0 || (bytes[length] & 0xFF) == 0xFF) break;
                    }
                    HexStringBuilder sb = new HexStringBuilder(128);
                    sb.Ox().put(bytes, 0, length);
                    txtDataRaw.setText(sb);
                }
            }

            rawList.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
            rawList.setItemAnimator(new DefaultItemAnimator());
            rawList.addItemDecoration(new MineDividerItemDecoration(mContext, RecyclerView.VERTICAL));

            // A clone is edited so the item's own list, which the row still shows, stays
            // unchanged.
            ArrayList<ADVInfo> advInfoArrayList = (ArrayList<ADVInfo>) info.getAdvInfoArrayList().clone();
            // Index 2 is removed before index 0 because removing 0 first would shift the third
            // entry down; [a,b,c,d] becomes [a,b,d] and then [b,d].
            advInfoArrayList.remove(2);
            advInfoArrayList.remove(0);
            ADVRawInfoAdapter advRawInfoAdapter = new ADVRawInfoAdapter(advInfoArrayList);
            rawList.setAdapter(advRawInfoAdapter);

            dialogAdv.setView(layoutAdvInfo);
            // The dialog can only be closed with its button.
            dialogAdv.setCancelable(false);
            dialogAdv.show();
        }

        @Override
        protected void onViewHolderClickListener(EasyLeScannerAdapter.VH helper, View v, ScannedDeviceItem deviceItem, int position) {
            // A click on a child view (connect button, device icon or raw button) is handled by
            // its id; a click on the row itself toggles the advertising panel.
            if (v != helper.itemView) {
                //Not ViewHolder , means click on child
                if (deviceItem == null) {
                    return; //No item at this position, do nothing
                }
                if (v.getId() == R.id.btn_connect) {
                    // The scan is stopped before connecting; if Bluetooth is off only the enable
                    // dialog is shown and no connection tab opens.
                    mDeviceAdapter.stopScan(); //Stop scanning before connecting
                    if (!BLERequest.isBLEEnabled(requireContext())) {
                        BLERequest.showBLEDialog(DeviceScanFragment.this);
                    } else {
                        openConnection(deviceItem.report.device, deviceItem.name);
                    }
                } else if (v.getId() == R.id.img_device) {
                    ScanDeviceInfo deviceInfo = (ScanDeviceInfo) deviceItem;
                    // The favorites store and the item's flag are both updated, then only this row
                    // is redrawn to show or hide the mark.
                    if (deviceInfo.isFavoriteDevice()) {
                        favoriteDevice.removeDevice(deviceItem.report.device);
                        deviceInfo.setFavoriteDevice(false);
                    } else {
                        favoriteDevice.addDevice(deviceItem.report.device);
                        deviceInfo.setFavoriteDevice(true);
                    }
                    mDeviceAdapter.notifyItemChanged(position);
                } else if (v.getId() == R.id.adv_info_but_raw) {
                    // adv raw data button
                    showAdvRawAlert((ScanDeviceInfo) deviceItem);
                }
            } else { // click ViewHolder, means click on list item
                ScanDeviceInfo deviceInfo = (ScanDeviceInfo) deviceItem;
                if (deviceInfo == null) return;
                deviceInfo.triggerShowDeviceADVInfo();
                mDeviceAdapter.notifyItemChanged(position);
            }
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    private void openConnection(BluetoothDevice device, String deviceName) {
        // With no tab container nothing happens. Among open connection tabs, one whose device
        // equals this device is brought forward (the last match if several), else a new tab is
        // created.
        TabContainer container = getTabContainer();
        if (container != null) {
            ConnectionFragment findFragment = null;
            List<ConnectionFragment> connectionFragments = container.getFragments(ConnectionFragment.class, null);
            for (ConnectionFragment fragment : connectionFragments) {
                BluetoothDevice tabDevice = fragment.getBluetoothDevice();
                if (tabDevice != null && tabDevice.equals(device)) {
                    findFragment = fragment;
                }
            }
            container.openFragment(findFragment != null ? findFragment : ConnectionFragment.newInstance(device));
        }
    }

}
