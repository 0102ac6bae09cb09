// Stand-in: the UART service of the stand-in development board (test scope).
package stubs.board;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import com.ralmetro.ble.gr.toolbox.app.uart.UartProfile;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * A serial port whose TX is wired back to its RX: each write to RX is echoed on TX, and bytes that
 * come in on the port (serialIn) are notified on TX in MTU-3 pieces. Written bytes wait in a
 * buffer that the port drains at its baud rate (10 bits a byte); when the buffer is full the
 * flow-control characteristic notifies 00 (pause), and once half of it has drained, 01 (resume).
 */
public class UartService extends BoardService {
    public static final UUID TX = UUID.fromString("a6ed0202-d344-460a-8075-b9e8ec90d71b");
    public static final UUID RX = UUID.fromString("a6ed0203-d344-460a-8075-b9e8ec90d71b");
    public static final UUID FLOW = UUID.fromString("a6ed0204-d344-460a-8075-b9e8ec90d71b");
    private static final int DRAIN_MS = 10;

    private final BluetoothGattCharacteristic mTx;
    private final BluetoothGattCharacteristic mFlow;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mDrain = this::drain;
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
    private int mBaud = 115200;
    private int mBufferSize = 2048;
    private int mPending;
    private boolean mPaused;
    private long mAirTime;

    public UartService() {
        super(UartProfile.UART_SERVICE_UUID);
        mTx = addCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        addCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, null);
        mFlow = addCharacteristic(FLOW, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
    }

    /**
     * The UART and the power profiler are two firmware images with the same service: the UART one
     * runs unless the profiler's is switched on.
     */
    @Override
    protected boolean isOffered() {
        PpkService ppk = getBoard() == null ? null : getBoard().getService(PpkService.class);
        return ppk == null || !ppk.isOffered();
    }

    public void setBaud(int baud) {
        mBaud = baud;
    }

    public void setBufferSize(int size) {
        mBufferSize = size;
    }

    /**
     * Milliseconds a write to RX takes on the link before the app hears it went out (0: at once).
     */
    public void setAirTime(long ms) {
        mAirTime = ms;
    }

    @Override
    protected long writeAirTime(BluetoothGattCharacteristic c, byte[] value) {
        return RX.equals(c.getUuid()) ? mAirTime : 0;
    }

    /**
     * All bytes the app wrote since the last connection.
     */
    public byte[] getReceived() {
        return mReceived.toByteArray();
    }

    /**
     * Bytes arriving on the serial port go to the app.
     */
    public void serialIn(byte[] data) {
        int piece = getBoard().getMtu() - 3;
        for (int i = 0; i < data.length; i += piece) {
            notify(mTx, Arrays.copyOfRange(data, i, Math.min(data.length, i + piece)));
        }
    }

    @Override
    protected boolean isAdvertised() {
        return true;
    }

    @Override
    protected void onConnected() {
        mReceived.reset();
        mPending = 0;
        mPaused = false;
    }

    @Override
    protected void onDisconnected() {
        mHandler.removeCallbacks(mDrain);
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic c, byte[] value) {
        if (!RX.equals(c.getUuid())) return;
        mReceived.write(value, 0, value.length);
        notify(mTx, value);
        if (mPending == 0) mHandler.postDelayed(mDrain, DRAIN_MS);
        mPending += value.length;
        if (!mPaused && mPending >= mBufferSize) {
            mPaused = true;
            notify(mFlow, new byte[] {0x00});
        }
    }

    private void drain() {
        mPending = Math.max(0, mPending - Math.max(1, mBaud / 10 * DRAIN_MS / 1000));
        if (mPaused && mPending <= mBufferSize / 2) {
            mPaused = false;
            notify(mFlow, new byte[] {0x01});
        }
        if (mPending > 0) mHandler.postDelayed(mDrain, DRAIN_MS);
    }
}
