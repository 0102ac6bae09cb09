// Stand-in: the power-consumption settings firmware of the stand-in development board (test scope).
package stubs.board;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Settings written to 0503 (opcode first) are checked against the chip's limits, kept, and answered
 * by an indication on 0503: opcode then status (0 done). A taken connection-parameter command is
 * answered with the parameters in effect (8 bytes), a refused one with 2 bytes. While the app has
 * notifications of 0502 on, the board notifies a 4-byte counter every second. The PCS tool finds
 * the board by name: Board.get().setName(PcsService.NAME).
 */
public class PcsService extends BoardService {
    public static final String NAME = "Ralmetro_Power";

    private final BluetoothGattCharacteristic mTx;
    private final BluetoothGattCharacteristic mSet;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final int[] mSettings = {160, 6, 0x0101, 3, 0, 0};
    private int mStatus;
    private boolean mSilent;
    private int mCount;
    private final Runnable mTick = this::tick;

    public PcsService() {
        super(UUID.fromString("a6ed0501-d344-460a-8075-b9e8ec90d71b"));
        mTx = addCharacteristic(UUID.fromString("a6ed0502-d344-460a-8075-b9e8ec90d71b"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        mSet = addCharacteristic(UUID.fromString("a6ed0503-d344-460a-8075-b9e8ec90d71b"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_INDICATE, null);
    }

    /**
     * The setting of an opcode in effect: 0 adv interval, 1 conn interval, 2 PHY (tx << 8 | rx),
     * 3 adv data length, 4 TX power dB, 5 system clock code.
     */
    public int getSetting(int opcode) {
        return mSettings[opcode];
    }

    /**
     * A non-zero status makes the board refuse every setting with it.
     */
    public PcsService setStatus(int status) {
        mStatus = status;
        return this;
    }

    /**
     * A silent board takes commands but never answers them.
     */
    public PcsService setSilent(boolean silent) {
        mSilent = silent;
        return this;
    }

    @Override
    protected void onDisconnected() {
        mHandler.removeCallbacks(mTick);
    }

    @Override
    protected void onSubscribe(BluetoothGattCharacteristic c, int cccdBits) {
        if (c != mTx) return;
        mHandler.removeCallbacks(mTick);
        if ((cccdBits & 1) != 0) mHandler.postDelayed(mTick, 1000);
    }

    private void tick() {
        mCount++;
        if (notify(mTx, new byte[] {(byte) mCount, (byte) (mCount >> 8), (byte) (mCount >> 16), (byte) (mCount >> 24)})) {
            mHandler.postDelayed(mTick, 1000);
        }
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic c, byte[] v) {
        if (c != mSet || v.length == 0 || mSilent) return;
        int op = v[0] & 0xFF;
        int value;
        boolean ok;
        switch (op) {
            case 0:
                value = u16(v, 1);
                ok = v.length >= 3 && value >= 32 && value <= 16384;
                break;
            case 1:
                value = u16(v, 1);
                ok = v.length >= 9 && value >= 6 && value <= 3200 && u16(v, 3) == value && u16(v, 7) >= 10;
                break;
            case 2:
                value = v.length >= 3 ? (v[1] & 0xFF) << 8 | (v[2] & 0xFF) : 0;
                ok = value == 0x0101 || value == 0x0102 || value == 0x0201 || value == 0x0202;
                break;
            case 3:
                value = v.length >= 2 ? v[1] & 0xFF : -1;
                ok = value >= 0 && value <= 31;
                break;
            case 4:
                value = v.length >= 3 ? (v[1] != 0 ? -(v[2] & 0xFF) : v[2] & 0xFF) : 99;
                ok = value >= -59 && value <= 15;
                break;
            case 5:
                value = v.length >= 2 ? v[1] & 0xFF : -1;
                ok = value >= 0 && value <= 5;
                break;
            default:
                return;
        }
        int status = !ok ? 1 : mStatus;
        if (status == 0) mSettings[op] = value;
        if (op == 1 && status == 0) {
            // opcode, status, interval, latency, timeout
            indicate(mSet, new byte[] {1, 0, v[1], v[2], v[5], v[6], v[7], v[8]});
        } else {
            indicate(mSet, new byte[] {(byte) op, (byte) status});
        }
    }

    private static int u16(byte[] b, int off) {
        return off + 1 < b.length ? (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 : -1;
    }
}
