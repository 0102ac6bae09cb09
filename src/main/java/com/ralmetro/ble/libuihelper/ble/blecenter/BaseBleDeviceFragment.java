/*
 * Binds a fragment to one BLE device, given as a BleItem or only as an address that BleCenter
 * resolves. Until the view exists, the setters just record the target. onViewCreated then takes
 * the stored item or resolves the address and calls changeDevice, which disposes the previous
 * device's listeners before calling onDeviceChanged. onDestroyView drops both listener sets. The
 * address can also come from the fragment arguments under BluetoothDevice.EXTRA_DEVICE.
 */
package com.ralmetro.ble.libuihelper.ble.blecenter;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralmetro.ble.libble.center.BleCenter;
import com.ralmetro.ble.libble.center.BleItem;
import com.ralmetro.ble.libcomx.event.EventDisposer;
import com.ralmetro.ble.libuihelper.fragment.ClosableTabFragment;

/**
 * A tab or dialog about one BLE device, given as BleItem or by address. onDeviceChanged runs once
 * the view exists, and again on each later change.
 */
public class BaseBleDeviceFragment extends ClosableTabFragment {
    protected BleItem targetDevice;
    protected String targetAddress;
    // listeners registered while the view exists
    protected final EventDisposer uiEventDisposer = new EventDisposer();
    // listeners on the current device
    protected final EventDisposer deviceEventDisposer = new EventDisposer();
    /**
     * True between onViewCreated and onDestroyView; it decides whether a setter applies the change
     * at once or leaves it for onViewCreated.
     */
    private boolean viewCreated = false;

    /**
     * The device is looked up through BleCenter when the view is created.
     */
    public BaseBleDeviceFragment setTargetAddress(String address) {
        targetAddress = address;
        // Drops any earlier item so that onViewCreated resolves the new address instead of reusing
        // the old device.
        targetDevice = null;
        if (viewCreated) changeDevice(resolve());
        return this;
    }

    public String getTargetAddress() {
        return targetAddress;
    }

    public BaseBleDeviceFragment setTargetDevice(BleItem device) {
        // Keeps the address in step with the item, so getTargetAddress matches it; a null device
        // gives a null address.
        targetAddress = device != null ? device.getGatt().getAddress() : null;
        // With a view, changeDevice stores the item itself after disposing the old listeners;
        // without one, the item is only kept.
        if (viewCreated) changeDevice(device);
        else targetDevice = device;
        return this;
    }

    public BleItem getTargetDevice() {
        return targetDevice;
    }

    /**
     * Hook: the device changed (null: none); listeners go to deviceEventDisposer.
     */
    public void onDeviceChanged(BleItem device) {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The arguments fill in the address only when no setter has already given one.
        if (targetAddress == null && args != null) targetAddress = args.getString(BluetoothDevice.EXTRA_DEVICE);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
        // An item set before the view existed wins; otherwise the address is resolved, which gives
        // null when no address is known.
        changeDevice(targetDevice != null ? targetDevice : resolve());
    }

    @Override
    public void onDestroyView() {
        viewCreated = false;
        // Both listener sets are disposed so none outlive the view; after this, the setters only
        // store until the next onViewCreated.
        uiEventDisposer.disposeAll(this);
        deviceEventDisposer.disposeAll(this);
        super.onDestroyView();
    }

    private BleItem resolve() {
        if (targetAddress == null) return null;
        return BleCenter.get().addDevice(targetAddress);
    }

    private void changeDevice(BleItem device) {
        // The old device's listeners go first, so the hook registers only listeners for the new
        // device.
        deviceEventDisposer.disposeAll(this);
        targetDevice = device;
        onDeviceChanged(device);
    }
}
