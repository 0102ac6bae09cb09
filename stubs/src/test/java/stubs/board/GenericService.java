// Stand-in: the generic test service of the stand-in development board (test scope).
package stubs.board;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * A readable, a writable and a notifying (or indicating) characteristic. Each write is kept and
 * echoed back on the notifying characteristic, as a notification or an indication, whichever the
 * app enabled. Reads answer the read value, or nothing when reads are set unanswered.
 */
public class GenericService extends BoardService {
    public static final UUID SERVICE = UUID.fromString("5e2b0001-9c1d-4a7e-8f30-6b1d2c3e4f50");
    public static final UUID READ = UUID.fromString("5e2b0002-9c1d-4a7e-8f30-6b1d2c3e4f50");
    public static final UUID WRITE = UUID.fromString("5e2b0003-9c1d-4a7e-8f30-6b1d2c3e4f50");
    public static final UUID NOTIFY = UUID.fromString("5e2b0004-9c1d-4a7e-8f30-6b1d2c3e4f50");

    private final BluetoothGattCharacteristic mRead;
    private final BluetoothGattCharacteristic mNotify;
    private boolean mAnswerReads = true;
    private byte[] mLastWritten;

    public GenericService() {
        super(SERVICE);
        mRead = addCharacteristic(READ, BluetoothGattCharacteristic.PROPERTY_READ, new byte[] {0x01, 0x02, 0x03});
        addCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, null);
        mNotify = addCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE, null);
    }

    @SuppressWarnings("deprecation")
    public void setReadValue(byte[] value) {
        mRead.setValue(value);
    }

    /**
     * false: reads stay unanswered (the app's read times out).
     */
    public void setAnswerReads(boolean answer) {
        mAnswerReads = answer;
    }

    public byte[] getLastWritten() {
        return mLastWritten;
    }

    @Override
    protected boolean isAdvertised() {
        return true;
    }

    @Override
    protected byte[] onRead(BluetoothGattCharacteristic c) {
        return mAnswerReads ? super.onRead(c) : null;
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic c, byte[] value) {
        if (!WRITE.equals(c.getUuid())) return;
        mLastWritten = value;
        send(mNotify, value);
    }
}
