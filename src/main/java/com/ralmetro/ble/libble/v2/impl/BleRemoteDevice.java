/*
 * Drives one remote device over android.bluetooth and feeds the procedure queue with what the
 * stack reports. The public factory methods only build GattProcedure or GBProcedureRssiRead
 * objects, and the running procedures call back into openGatt, startDisconnect, abortConnect and
 * bindServices. Each callback of the single BluetoothGattCallback is first checked against mGatt,
 * so events from a BluetoothGatt that was closed or replaced are dropped. The rest go to deliver
 * with a GBProcedure.CB_ code. Link loss runs through onDisconnected, which clears per-link state,
 * posts an error event when the loss was not requested and fails the pending procedures.
 */
package com.ralmetro.ble.libble.v2.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattDescriptor;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattService;
import com.ralmetro.ble.libble.v2.gb.pojo.GBError;
import com.ralmetro.ble.libble.v2.gb.pojo.GBPhy;
import com.ralmetro.ble.libble.v2.gb.procedure.GBProcedure;
import com.ralmetro.ble.libble.v2.gb.procedure.GBProcedureRssiRead;
import com.ralmetro.ble.libble.v2.impl.procedure.GattProcedure;
import com.ralmetro.ble.libcomx.task.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * GBRemoteDevice over android.bluetooth: one BluetoothGatt per connection and its callback.
 */
public class BleRemoteDevice extends GBRemoteDevice {
    private final Context mContext;
    private BluetoothDevice mBluetoothDevice;
    /**
     * The only BluetoothGatt whose callbacks are acted on; null when no connection is open.
     */
    private volatile BluetoothGatt mGatt;
    /**
     * Set by startDisconnect and read when the link goes down, possibly on a stack thread.
     */
    private volatile boolean mCloseOnDisconnect;

    public BleRemoteDevice(Context context) {
        mContext = context;
    }

    public void setBluetoothDevice(BluetoothDevice device) {
        mBluetoothDevice = device;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public String getName() {
        String name = mBluetoothDevice != null ? mBluetoothDevice.getName() : null;
        // Falls back to "N/A" when no device is set or the stack has no name.
        return name != null ? name : "N/A";
    }

    @Override
    public String getAddress() {
        return mBluetoothDevice != null ? mBluetoothDevice.getAddress() : "";
    }

    @Override
    protected BluetoothGatt getBluetoothGatt() {
        return mGatt;
    }

    @Override
    public GBProcedure connect(int phyMask) {
        return new GattProcedure(this, GattProcedure.CONNECT, null, null, phyMask);
    }

    @Override
    public GBProcedure disconnect(boolean close) {
        // The close flag is passed to the procedure as 1 or 0.
        return new GattProcedure(this, GattProcedure.DISCONNECT, null, null, close ? 1 : 0);
    }

    @Override
    public GBProcedure discoverServices() {
        return new GattProcedure(this, GattProcedure.DISCOVER, null, null);
    }

    @Override
    public GBProcedure setMtu(int mtu) {
        return new GattProcedure(this, GattProcedure.MTU, null, null, mtu);
    }

    @Override
    public GBProcedureRssiRead readRemoteRssi() {
        return new GBProcedureRssiRead(this);
    }

    @Override
    public GBProcedure setPreferredPhy(int txPhyMask, int rxPhyMask, int codedPhyOption) {
        return new GattProcedure(this, GattProcedure.PHY, null, null, txPhyMask, rxPhyMask, codedPhyOption);
    }

    @Override
    public GBProcedure readCurrentPhy() {
        return new GattProcedure(this, GattProcedure.PHY_READ, null, null);
    }

    @Override
    public GBProcedure setConnectionPriority(int priority) {
        return new GattProcedure(this, GattProcedure.PRIORITY, null, null, priority);
    }

    @Override
    public GBProcedure createBond() {
        return new GattProcedure(this, GattProcedure.BOND, null, null);
    }

    @Override
    public GBProcedure removeBond() {
        return new GattProcedure(this, GattProcedure.UNBOND, null, null);
    }

    // ---- used by GattProcedure ----

    /**
     * Opens a new connection, closing the previous BluetoothGatt.
     */
    public boolean openGatt(int phyMask) {
        // Closing first means callbacks of the old BluetoothGatt no longer match mGatt and are
        // ignored. setBluetoothDevice must have been called before this.
        closeGatt();
        // a retry stays in the connecting state
        if (mState != STATE_CONNECTING) setState(STATE_CONNECTING);
        BluetoothGatt gatt;
        // The PHY variant of connectGatt exists only from API 26, and a zero mask uses the plain
        // call on every version; autoConnect is false, so this is a direct attempt.
        if (phyMask != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            gatt = mBluetoothDevice.connectGatt(mContext, false, mCallback, BluetoothDevice.TRANSPORT_LE, phyMask);
        } else {
            gatt = mBluetoothDevice.connectGatt(mContext, false, mCallback, BluetoothDevice.TRANSPORT_LE);
        }
        // The callback may already have stored this connection's BluetoothGatt before connectGatt
        // returns, so it is assigned here only when that has not happened.
        if (mGatt == null) mGatt = gatt;
        // A null result means the attempt could not start, so the state does not stay at
        // connecting.
        if (gatt == null) setState(STATE_DISCONNECTED);
        return gatt != null;
    }

    /**
     * Gives up a connection attempt that did not complete.
     */
    public void abortConnect() {
        // Only an attempt in progress is given up; a connected or idle device is left untouched.
        if (mState != STATE_CONNECTING) return;
        closeGatt();
        setState(STATE_DISCONNECTED);
    }

    private void closeGatt() {
        BluetoothGatt gatt = mGatt;
        // Cleared before close so a callback that races the close is dropped by the mGatt check.
        mGatt = null;
        if (gatt != null) gatt.close();
    }

    public boolean startDisconnect(boolean close) {
        BluetoothGatt gatt = mGatt;
        // With nothing open the caller's procedure fails at once instead of waiting for a
        // callback.
        if (gatt == null) return false;
        mCloseOnDisconnect = close;
        // Set before disconnect so onDisconnected sees a requested disconnection and posts no
        // error for status 0.
        setState(STATE_DISCONNECTING);
        gatt.disconnect();
        return true;
    }

    /**
     * The link is down: reset the link state, post the events and fail what was pending.
     */
    public void onDisconnected(int status) {
        // Both flags are taken before the early return and before setState changes mState.
        boolean requested = mState == STATE_DISCONNECTING;
        boolean connecting = mState == STATE_CONNECTING;
        // A second disconnection report for the same link is ignored.
        if (mState == STATE_DISCONNECTED) return;
        // An unrequested loss or a failed attempt always closes the BluetoothGatt; a requested
        // disconnect keeps it open only when close was false.
        if (mCloseOnDisconnect || !requested) closeGatt();
        mCloseOnDisconnect = false;
        // The MTU and CCCD values belong to the link, so they start fresh on the next connection.
        mMtu = DEFAULT_MTU;
        for (GBGattService s : mServices) {
            for (GBGattCharacteristic c : s.getCharacteristics()) c.setCccdValue(null);
        }
        setState(STATE_DISCONNECTED);
        setReady(false);
        // e.g. a loss with status 8 posts "Connection lost, status 8."; a requested disconnect
        // with status 0 posts nothing.
        if (status != 0 || !requested) {
            String msg = connecting ? "Connection failed" : status != 0 ? "Connection lost" : "Disconnected by the device";
            evtError().postEvent(new GBError(status, msg + (status != 0 ? ", status " + status : "") + "."));
        }
        deliver(GBProcedure.CB_STATE, null, status, STATE_DISCONNECTED);
        // Without a GATT status the procedures fail with Task.CODE_ERROR.
        failProcedures(status != 0 ? status : Task.CODE_ERROR, "Device " + getAddress() + " disconnected.");
    }

    public void setReadyState(boolean ready) {
        setReady(ready);
    }

    /**
     * Rebuilds the attribute tree from a discovery, binding the required placeholders.
     *
     * @return the characteristics whose notification or indication the profiles asked for
     */
    public List<GBGattCharacteristic> bindServices(BluetoothGatt gatt) {
        // Shared with every GBGattService.bind of this discovery so each placeholder service and
        // characteristic is bound at most once.
        Set<Object> used = new HashSet<>();
        List<GBGattService> services = new ArrayList<>();
        for (BluetoothGattService bs : gatt.getServices()) {
            GBGattService s = null;
            for (GBGattService e : mRequiredServices) {
                // The first unused required service with the UUID is reused; a second service with
                // the same UUID gets a new object.
                if (s == null && e.getUuid().equals(bs.getUuid()) && !used.contains(e)) s = e;
            }
            if (s == null) s = new GBGattService(this, bs.getUuid());
            used.add(s);
            s.bind(bs, used);
            services.add(s);
        }
        List<GBGattCharacteristic> auto = new ArrayList<>();
        for (GBGattService s : mRequiredServices) {
            if (!used.contains(s)) {
                // A required service the device lacks is unbound together with its
                // characteristics, so it no longer points at an earlier connection.
                s.bind(null, used);
                if (s.isMandatory()) missing(s.getUuid().toString());
                continue;
            }
            for (GBGattCharacteristic c : s.getRequiredCharacteristics()) {
                // A characteristic is in used only if this discovery bound it.
                if (!used.contains(c)) {
                    if (c.isMandatory()) missing(c.getUuid().toString());
                } else if (c.isAutoIndicate() || c.isAutoNotify()) {
                    auto.add(c);
                }
            }
        }
        mServices = Collections.unmodifiableList(services);
        return auto;
    }

    /**
     * A missing mandatory attribute is logged, not fatal: one device item serves every tool, so a
     * profile bound earlier must not stop the others; its placeholder stays unbound.
     */
    private void missing(String uuid) {
        log("Mandatory attribute " + uuid + " not found");
    }

    private GBGattCharacteristic find(BluetoothGattCharacteristic c) {
        for (GBGattService s : mServices) {
            for (GBGattCharacteristic e : s.getCharacteristics()) {
                // Matched by identity against the Android object bound at the last discovery; null
                // when the characteristic is not in mServices.
                if (e instanceof BleCharacteristicX && ((BleCharacteristicX) e).getGattCharacteristic() == c) return e;
            }
        }
        return null;
    }

    public GBGattDescriptor find(BluetoothGattDescriptor d) {
        // The descriptor is found through its characteristic, so a descriptor of an unknown
        // characteristic yields null.
        GBGattCharacteristic c = find(d.getCharacteristic());
        if (c != null) {
            for (GBGattDescriptor e : c.getDescriptors()) {
                if (e.getGattDescriptor() == d) return e;
            }
        }
        return null;
    }

    private void onPhy(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        if (gatt != mGatt) return;
        // The PHY values and event change only on success, but the running procedure gets the
        // callback either way so it can finish with the status.
        if (status == 0) {
            // Android reports 1, 2 or 3; e.g. 3 for Coded is stored as mask 4.
            mPhy.txPhy = GBPhy.fromAndroidPhy(txPhy);
            mPhy.rxPhy = GBPhy.fromAndroidPhy(rxPhy);
            evtPhyUpdated().postEvent(mPhy);
        }
        deliver(GBProcedure.CB_PHY, null, status, mPhy);
    }

    private final BluetoothGattCallback mCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // While connecting with no mGatt, the BluetoothGatt of this callback is adopted,
            // because the stack may call back before openGatt stores it.
            if (mGatt == null && mState == STATE_CONNECTING) mGatt = gatt;
            if (gatt != mGatt) return;
            log("Connection state " + newState + ", status " + status);
            if (newState == BluetoothProfile.STATE_CONNECTED && status == 0) {
                // A new link starts on LE 1M in both directions until a PHY update reports
                // otherwise.
                mPhy.txPhy = mPhy.rxPhy = BluetoothDevice.PHY_LE_1M_MASK;
                setState(STATE_CONNECTED);
                deliver(GBProcedure.CB_STATE, null, status, STATE_CONNECTED);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != 0) {
                onDisconnected(status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt == mGatt) deliver(GBProcedure.CB_DISCOVERED, null, status, null);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            if (gatt == mGatt) deliver(GBProcedure.CB_READ, c, status, value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // Versions before API 33 call this form; it forwards the value held in the
            // characteristic so both forms are handled in one place.
            onCharacteristicRead(gatt, c, c.getValue(), status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            if (gatt == mGatt) deliver(GBProcedure.CB_WRITE, c, status, null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
            // Notifications go to the characteristic object, not to the running procedure, and are
            // dropped when no bound characteristic matches.
            GBGattCharacteristic chr = gatt == mGatt ? find(c) : null;
            if (chr != null && value != null) chr.onValueChanged(value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            onCharacteristicChanged(gatt, c, c.getValue());
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor d, int status, byte[] value) {
            if (gatt == mGatt) deliver(GBProcedure.CB_DESC_READ, d, status, value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            onDescriptorRead(gatt, d, status, d.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            if (gatt == mGatt) deliver(GBProcedure.CB_DESC_WRITE, d, status, null);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (gatt != mGatt) return;
            // As with PHY, the stored MTU and the event change only on success, while the
            // procedure always gets the result.
            if (status == 0) {
                mMtu = mtu;
                evtMtuUpdated().postEvent(mtu);
            }
            deliver(GBProcedure.CB_MTU, null, status, mtu);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            onPhy(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            onPhy(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (gatt == mGatt) deliver(GBProcedure.CB_RSSI, null, status, rssi);
        }

        // hidden in the SDK, called by the stack when the connection parameters change
        @Override
        public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
            // Failed updates are ignored, so the last good parameters stay.
            if (gatt != mGatt || status != 0) return;
            mConnectionParameter.interval = interval;
            mConnectionParameter.latency = latency;
            mConnectionParameter.timeout = timeout;
        }
    };
}
