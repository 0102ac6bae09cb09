/*
 * Sends a write procedure's value through the BluetoothGatt it was started with and tracks in
 * mSent how far a large value has got. onGattResult acknowledges each packet and posts a copy of
 * it on the characteristic's written event. It then either finishes or schedules the next packet,
 * and any failed packet fails the whole procedure.
 */
package com.ralmetro.ble.libble.v2.impl.procedure;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;

import com.ralmetro.ble.libble.v2.gb.procedure.GBGattProcedureWrite;
import com.ralmetro.ble.libble.v2.impl.BleCharacteristicX;

import java.util.Arrays;

/**
 * Writes a characteristic. A plain value goes in one write; a large value (setLargeValue) goes as
 * consecutive packets of at most min(upper limit, MTU - 3) bytes, each after the previous one was
 * acknowledged, with progress; each acknowledged packet restarts the time-out.
 */
public class CharacteristicWrite extends GBGattProcedureWrite {
    private final BleCharacteristicX mCharacteristic;
    private final int mWriteType;
    private int mOffset;
    /** length of a large value, -1 for a plain value */
    private int mLength = -1;
    private int mUpperLimit;
    private int mSent;
    private byte[] mPacket;
    /**
     * Kept from execute so packets written later from the executor use the same connection.
     */
    private BluetoothGatt mGatt;

    public CharacteristicWrite(BleCharacteristicX characteristic, byte[] value, int writeType) {
        super(characteristic.getService().getRemoteDevice(), value);
        mCharacteristic = characteristic;
        mWriteType = writeType;
    }

    @Override
    public void setValue(byte[] value) {
        super.setValue(value);
        // A plain value turns off a large-value mode set earlier.
        mLength = -1;
    }

    public void setLargeValue(byte[] data, int offset, int length) {
        mValue = data;
        mOffset = offset;
        mLength = length;
    }

    public void setUpperLimitOfPacket(int maxBytes) {
        mUpperLimit = maxBytes;
    }

    @Override
    protected boolean execute(BluetoothGatt gatt) {
        mGatt = gatt;
        // Starting from 0 lets a retry resend a large value from its first packet.
        mSent = 0;
        return writePacket();
    }

    private boolean writePacket() {
        BluetoothGattCharacteristic c = mCharacteristic.getGattCharacteristic();
        // The start fails when the characteristic is a placeholder or no value was set.
        if (c == null || mValue == null) return false;
        if (mLength < 0) {
            mPacket = mValue;
        } else {
            // e.g. MTU 23 with upper limit 16 gives 16-byte packets; a 40-byte value goes as 16,
            // 16 and 8 with progress 40, 80 and 100.
            int max = mDevice.getMtu() - 3;
            if (mUpperLimit > 0) max = Math.min(max, mUpperLimit);
            int start = mOffset + mSent;
            mPacket = Arrays.copyOfRange(mValue, start, start + Math.min(max, mLength - mSent));
        }
        // From API 33 the value is passed with the call and a status code comes back; before that
        // it is set on the shared characteristic object first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return mGatt.writeCharacteristic(c, mPacket, mWriteType) == BluetoothStatusCodes.SUCCESS;
        }
        c.setWriteType(mWriteType);
        c.setValue(mPacket);
        return mGatt.writeCharacteristic(c);
    }

    @Override
    public void onGattResult(int cb, Object attr, int status, Object value) {
        // Identity check against the bound Android characteristic, so write results for other
        // characteristics are ignored.
        if (cb != CB_WRITE || attr != mCharacteristic.getGattCharacteristic()) return;
        if (status != 0) {
            finishWithStatus(status, "Write");
            return;
        }
        mCharacteristic.evtWritten().postEvent(mPacket.clone());
        if (mLength < 0) {
            finishedWithDone();
            return;
        }
        mSent += mPacket.length;
        // The long multiply keeps values above about 21 million bytes from overflowing, and the
        // max with 1 avoids dividing by zero for an empty value.
        publishProgress((int) (mSent * 100L / Math.max(mLength, 1)));
        refreshTaskTimeout();
        if (mSent >= mLength) {
            finishedWithDone();
            return;
        }
        // The next packet goes from the executor, so a stack that answers inside the write call
        // does not nest one call per packet.
        getExecutor().execute(() -> {
            // isStarted drops the packet when the procedure was stopped in between.
            if (isStarted() && !writePacket()) finishedWithError("Write failed at " + mSent + ".");
        });
    }
}
