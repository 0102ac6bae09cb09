/*
 * Runs one GATT operation per instance, chosen by op: execute() issues the BluetoothGatt or
 * BluetoothDevice request and returns whether it was accepted, and onGattResult() filters
 * callbacks by kind and attribute and ends the run. Descriptor ops and discovery share
 * mDescriptor, which the callbacks match by identity. Discovery chains CCCD writes: bindServices
 * yields the characteristics to enable, and each write callback starts the next one through
 * nextAutoCccd. Bonding waits on a broadcast receiver that onCleanup unregisters, and a started
 * disconnect also arms a fallback timer.
 */
package com.ralmetro.ble.libble.v2.impl.procedure;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothStatusCodes;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattDescriptor;
import com.ralmetro.ble.libble.v2.gb.procedure.GBProcedure;
import com.ralmetro.ble.libble.v2.impl.BleCharacteristicX;
import com.ralmetro.ble.libble.v2.impl.BleRemoteDevice;

import java.util.List;

/**
 * The GATT procedures of BleRemoteDevice other than writes and RSSI reads, one op each.
 */
public class GattProcedure extends GBProcedure {
    /**
     * execute() and onGattResult() both switch on mOp; an unknown op makes execute() return false.
     */
    public static final int CONNECT = 1;
    public static final int DISCONNECT = 2;
    public static final int DISCOVER = 3;
    public static final int READ = 4;
    public static final int DESC_READ = 5;
    public static final int DESC_WRITE = 6;
    /** notification/indication on or off: setCharacteristicNotification and a CCCD write */
    public static final int CCCD = 7;
    public static final int MTU = 8;
    public static final int PHY = 9;
    public static final int PHY_READ = 10;
    public static final int PRIORITY = 11;
    public static final int BOND = 12;
    public static final int UNBOND = 13;

    /**
     * After DISCONNECT_WAIT ms without a state callback, onTimeout reports the link as down.
     */
    private static final int TIMER_DISCONNECT = 2;
    private static final int DISCONNECT_WAIT = 2000;

    private final BleRemoteDevice mDev;
    private final int mOp;
    /** BleCharacteristicX or GBGattDescriptor */
    private final Object mTarget;
    private final byte[] mValue;
    /**
     * CONNECT passes mArgs[0] to openGatt, DISCONNECT reads a nonzero mArgs[0] as a flag, MTU and
     * PRIORITY send mArgs[0], and PHY takes tx, rx and option bits from mArgs[0..2]; those ops
     * need these entries.
     */
    private final int[] mArgs;
    private BluetoothGatt mGatt;
    /** the descriptor being written or read */
    private BluetoothGattDescriptor mDescriptor;
    /**
     * Value of the CCCD write in flight; the write callback's own value is not used, and this one
     * is recorded instead.
     */
    private byte[] mCccdValue;
    private List<GBGattCharacteristic> mAutoCccd;
    private BroadcastReceiver mBondReceiver;

    public GattProcedure(GBRemoteDevice device, int op, Object target, byte[] value, int... args) {
        super(device);
        mDev = (BleRemoteDevice) device;
        mOp = op;
        mTarget = target;
        mValue = value;
        mArgs = args;
    }

    @Override
    protected boolean needsConnection() {
        return mOp != CONNECT && mOp != DISCONNECT && mOp != UNBOND;
    }

    @Override
    protected boolean execute(BluetoothGatt gatt) {
        mGatt = gatt;
        switch (mOp) {
            case CONNECT:
                if (mDev.isConnected()) {
                    finishedWithDone();
                    return true;
                }
                return mDev.openGatt(mArgs[0]);
            case DISCONNECT:
                // Already down, or a disconnect that cannot start: any pending connect is aborted
                // and the run is done.
                if (mDev.isDisconnected() || !mDev.startDisconnect(mArgs[0] != 0)) {
                    mDev.abortConnect();
                    finishedWithDone();
                    return true;
                }
                // Some stacks never report the disconnection of a link they still hold.
                if (isStarted()) startTimer(TIMER_DISCONNECT, DISCONNECT_WAIT);
                // Stays running until a CB_STATE callback reports STATE_DISCONNECTED.
                return true;
            case DISCOVER:
                // Ready is set again only by nextAutoCccd, after the last automatic CCCD write.
                mDev.setReadyState(false);
                return gatt.discoverServices();
            case READ: {
                BluetoothGattCharacteristic c = ((BleCharacteristicX) mTarget).getGattCharacteristic();
                return c != null && gatt.readCharacteristic(c);
            }
            case DESC_READ:
                mDescriptor = ((GBGattDescriptor) mTarget).getGattDescriptor();
                return gatt.readDescriptor(mDescriptor);
            case DESC_WRITE:
                mDescriptor = ((GBGattDescriptor) mTarget).getGattDescriptor();
                return writeDescriptor(mValue);
            case CCCD:
                return writeCccd((BleCharacteristicX) mTarget, mValue);
            case MTU:
                return gatt.requestMtu(mArgs[0]);
            case PHY: {
                // Bit 0x10000 selects coded S2 and 0x20000 coded S8, with S2 winning if both are
                // set; e.g. 0x30000 gives S2 and 0 gives no preference. The & 7 keeps the low
                // three bits of the tx and rx PHY masks.
                int opt = mArgs[2];
                int option = (opt & 0x10000) != 0 ? BluetoothDevice.PHY_OPTION_S2
                        : (opt & 0x20000) != 0 ? BluetoothDevice.PHY_OPTION_S8 : BluetoothDevice.PHY_OPTION_NO_PREFERRED;
                gatt.setPreferredPhy(mArgs[0] & 7, mArgs[1] & 7, option);
                // setPreferredPhy and readPhy return nothing, so the request always counts as
                // accepted and the run ends on CB_PHY.
                return true;
            }
            case PHY_READ:
                gatt.readPhy();
                return true;
            case PRIORITY:
                // No callback is awaited: an accepted priority request is done at once.
                if (!gatt.requestConnectionPriority(mArgs[0])) return false;
                finishedWithDone();
                return true;
            case BOND:
            case UNBOND:
                return bond(mOp == BOND);
        }
        return false;
    }

    /**
     * Turns the local registration on when value[0] is nonzero (the disable value starts with 0)
     * before writing the CCCD; a missing characteristic or CCCD, or a refused registration,
     * returns false with nothing written.
     */
    private boolean writeCccd(BleCharacteristicX c, byte[] value) {
        BluetoothGattCharacteristic bc = c.getGattCharacteristic();
        mDescriptor = bc != null ? bc.getDescriptor(BleUuid.CCCD) : null;
        if (mDescriptor == null || !mGatt.setCharacteristicNotification(bc, value[0] != 0)) return false;
        mCccdValue = value;
        return writeDescriptor(value);
    }

    /**
     * Needs mDescriptor set. From API 33 the value goes with the call and only SUCCESS counts; on
     * earlier versions it is stored on the descriptor first.
     */
    private boolean writeDescriptor(byte[] value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return mGatt.writeDescriptor(mDescriptor, value) == BluetoothStatusCodes.SUCCESS;
        }
        mDescriptor.setValue(value);
        return mGatt.writeDescriptor(mDescriptor);
    }

    /**
     * Turns on the next notification or indication that discovery must set up; finishes the
     * discovery after the last one.
     */
    private void nextAutoCccd() {
        if (mAutoCccd.isEmpty()) {
            mDev.setReadyState(true);
            finishedWithDone();
            return;
        }
        // Indication is used when the characteristic asks for it, else notification; a write that
        // cannot start ends discovery with an error, and one that starts resumes here from its
        // CB_DESC_WRITE callback.
        GBGattCharacteristic c = mAutoCccd.remove(0);
        byte[] v = c.isAutoIndicate() ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        if (!writeCccd((BleCharacteristicX) c, v)) finishedWithError("Failed to enable " + c.getUuid() + ".");
    }

    /**
     * A CCCD value was read or written: the characteristic's flags first, then the event.
     */
    private void onDescriptorDone(boolean written, byte[] value) {
        // For CCCD and discovery writes, the wrapper is looked up from mDescriptor; a null result
        // skips the flag update and the event.
        GBGattDescriptor d = mTarget instanceof GBGattDescriptor ? (GBGattDescriptor) mTarget : mDev.find(mDescriptor);
        if (BleUuid.CCCD.equals(mDescriptor.getUuid())) {
            BluetoothGattCharacteristic bc = mDescriptor.getCharacteristic();
            if (d != null) d.getCharacteristic().setCccdValue(value);
            // A read CCCD that is on also turns on the local registration.
            if (!written && value != null && value.length > 0) mGatt.setCharacteristicNotification(bc, value[0] != 0);
        }
        if (d != null && value != null) (written ? d.evtWritten() : d.evtRead()).postEvent(value);
    }

    @Override
    public void onGattResult(int cb, Object attr, int status, Object value) {
        switch (mOp) {
            case CONNECT:
                if (cb != CB_STATE) return;
                if ((Integer) value == GBRemoteDevice.STATE_CONNECTED) finishedWithDone();
                else finishedWithError(status != 0 ? status : CODE_ERROR, "Connection failed, status " + status + ".");
                return;
            case DISCONNECT:
                if (cb == CB_STATE && (Integer) value == GBRemoteDevice.STATE_DISCONNECTED) finishedWithDone();
                return;
            case DISCOVER:
                if (cb == CB_DISCOVERED) {
                    if (status != 0) {
                        finishWithStatus(status, "Service discovery");
                        return;
                    }
                    // The list must not be null: nextAutoCccd reads it, and an empty list finishes
                    // discovery at once.
                    mAutoCccd = mDev.bindServices(mGatt);
                    nextAutoCccd();
                } else if (cb == CB_DESC_WRITE && attr == mDescriptor) {
                    if (status != 0) {
                        finishWithStatus(status, "Enabling " + mDescriptor.getCharacteristic().getUuid());
                        return;
                    }
                    onDescriptorDone(true, mCccdValue);
                    nextAutoCccd();
                }
                return;
            case READ:
                // Only the read of this very characteristic object counts; the value is posted on
                // success when it is not null, and every status ends the run.
                if (cb != CB_READ || attr != ((BleCharacteristicX) mTarget).getGattCharacteristic()) return;
                if (status == 0 && value != null) ((BleCharacteristicX) mTarget).evtRead().postEvent((byte[]) value);
                finishWithStatus(status, "Read");
                return;
            case DESC_READ:
                if (cb != CB_DESC_READ || attr != mDescriptor) return;
                if (status == 0) onDescriptorDone(false, (byte[]) value);
                finishWithStatus(status, "Descriptor read");
                return;
            case DESC_WRITE:
            case CCCD:
                if (cb != CB_DESC_WRITE || attr != mDescriptor) return;
                // CCCD records the value sent by writeCccd, and DESC_WRITE records the caller's
                // value; a failed write records and posts nothing.
                if (status == 0) onDescriptorDone(true, mOp == CCCD ? mCccdValue : mValue);
                finishWithStatus(status, "Descriptor write");
                return;
            case MTU:
                if (cb == CB_MTU) finishWithStatus(status, "MTU request");
                return;
            case PHY:
            case PHY_READ:
                if (cb == CB_PHY) finishWithStatus(status, "PHY");
        }
    }

    @Override
    protected void onTimeout(int timerId) {
        // Reports a disconnection with status 0 to the device; other timer ids go to the
        // superclass.
        if (timerId == TIMER_DISCONNECT) {
            mDev.onDisconnected(0);
        } else {
            super.onTimeout(timerId);
        }
    }

    /**
     * The receiver is registered before the state is read or changed, so no broadcast is missed.
     * If the state already matches, no call is made and checkBond ends the run at once. removeBond
     * is called by reflection, and a refusal or reflection error returns false with the receiver
     * left in place for onCleanup.
     */
    private boolean bond(boolean create) {
        BluetoothDevice device = mDev.getBluetoothDevice();
        int wanted = create ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE;
        mBondReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (device.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) checkBond(device, wanted);
            }
        };
        mDev.getContext().registerReceiver(mBondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        if (device.getBondState() != wanted) {
            try {
                boolean ok = create ? device.createBond()
                        : (Boolean) device.getClass().getMethod("removeBond").invoke(device);
                if (!ok) return false;
            } catch (ReflectiveOperationException e) {
                return false;
            }
        }
        checkBond(device, wanted);
        return true;
    }

    /**
     * BOND_BONDING keeps waiting. E.g. when bonding, BONDED is done and NONE fails; when
     * unbonding, the run is done as soon as the state is NONE.
     */
    private void checkBond(BluetoothDevice device, int wanted) {
        int state = device.getBondState();
        if (state == wanted) finishedWithDone();
        else if (state == BluetoothDevice.BOND_NONE) finishedWithError("Bonding failed.");
    }

    @Override
    protected void onCleanup() {
        if (mBondReceiver != null) {
            // Nulled so a later cleanup does not unregister it twice.
            mDev.getContext().unregisterReceiver(mBondReceiver);
            mBondReceiver = null;
        }
        // abortConnect runs at every end of a CONNECT run, success included.
        if (mOp == CONNECT) mDev.abortConnect();
        super.onCleanup();
    }
}
