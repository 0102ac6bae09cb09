// Stand-in: the power-profiler firmware of the stand-in development board (test scope).
package stubs.board;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * The profiler: framed commands in on 0203, framed replies out on 0202
 * (44 47 | type u16 LE | 00 | length u16 BE | SDU | 45 48), ADC sample frames out on 0205
 * (FA | range | length | first padding | last padding | samples u16 LE) every 10 ms while sampling.
 * The samples are computed from the current set with setCurrent: the most sensitive shunt that
 * keeps the code in 13 bits is used, adcS = adcP + zeroOffset + I[A] * R * 11 * 8191 / 6.
 * The profiler is a firmware image of its own that shares the UART service's UUID: the board
 * offers it only while setOn(true), and it is registered before the UART so that it is found first.
 */
public class PpkService extends BoardService {
    static final UUID SERVICE = UUID.fromString("a6ed0201-d344-460a-8075-b9e8ec90d71b");
    private static final int TICK_MS = 10;

    private final BluetoothGattCharacteristic mCmdOut;
    private final BluetoothGattCharacteristic mDat;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream mRx = new ByteArrayOutputStream();
    // shunts in 1/10000 ohm: R1, R2, R3
    private final int[] mR = {5100000, 309945, 17012};
    private int mAdcP = 1000;
    private int mZeroOffset = 0;
    private int mInterval = 32;
    private double mCurrent = 5;
    private boolean mOn;
    private boolean mSampling;
    private int mTestMode;
    private int mTestStart, mTestStop, mTestStep, mTestCode;
    private final Runnable mTick = this::tick;

    public PpkService() {
        super(SERVICE);
        mCmdOut = addCharacteristic(UUID.fromString("a6ed0202-d344-460a-8075-b9e8ec90d71b"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        addCharacteristic(UUID.fromString("a6ed0203-d344-460a-8075-b9e8ec90d71b"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE, null);
        mDat = addCharacteristic(UUID.fromString("a6ed0205-d344-460a-8075-b9e8ec90d71b"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
    }

    /**
     * Runs the profiler image (takes effect at the next connection).
     */
    public PpkService setOn(boolean on) {
        mOn = on;
        return this;
    }

    /**
     * The current drawn by the device under test, in mA.
     */
    public PpkService setCurrent(double mA) {
        mCurrent = mA;
        return this;
    }

    public PpkService setZeroOffset(int zeroOffset) {
        mZeroOffset = zeroOffset;
        return this;
    }

    public boolean isSampling() {
        return mSampling;
    }

    /**
     * The sample period code of the chosen frequency (16, 32, 64, 128).
     */
    public int getInterval() {
        return mInterval;
    }

    public int getTestMode() {
        return mTestMode;
    }

    /**
     * The sample buffer ran over: reported with a buffer-overflow frame.
     */
    public void overflow() {
        reply(0x3E, new byte[0]);
    }

    @Override
    protected boolean isOffered() {
        return mOn;
    }

    @Override
    protected boolean isAdvertised() {
        return true;
    }

    @Override
    protected void onDisconnected() {
        mSampling = false;
        mRx.reset();
        mHandler.removeCallbacks(mTick);
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic c, byte[] value) {
        if (!c.getUuid().toString().startsWith("a6ed0203")) return;
        mRx.write(value, 0, value.length);
        byte[] b = mRx.toByteArray();
        int pos = 0;
        while (b.length - pos >= 9) {
            if ((b[pos] & 0xFF) != 0x44 || (b[pos + 1] & 0xFF) != 0x47) {
                pos++;
                continue;
            }
            int len = ((b[pos + 5] & 0xFF) << 8) | (b[pos + 6] & 0xFF);
            if (b.length - pos < 9 + len) break;
            byte[] sdu = new byte[len];
            System.arraycopy(b, pos + 7, sdu, 0, len);
            command((b[pos + 2] & 0xFF) | ((b[pos + 3] & 0xFF) << 8), sdu);
            pos += 9 + len;
        }
        mRx.reset();
        mRx.write(b, pos, b.length - pos);
    }

    private void command(int type, byte[] sdu) {
        switch (type) {
            case 0x11: // stop
                mSampling = false;
                mHandler.removeCallbacks(mTick);
                reply(0x02, new byte[0]);
                break;
            case 0x10: // start
                reply(0x02, new byte[0]);
                reply(0x01, le(mAdcP, 2));
                if (!mSampling) {
                    mSampling = true;
                    mHandler.postDelayed(mTick, TICK_MS);
                }
                break;
            case 0x27: // sampling frequency: 1 8.33k, 2 16.6k, 4 33.3k, 8 66.6k
                int f = sdu.length > 0 ? sdu[0] & 0xFF : 0;
                if (f == 1 || f == 2 || f == 4 || f == 8) mInterval = 128 / f;
                reply(0x02, new byte[0]);
                reply(0x05, le(mInterval, 2));
                break;
            case 0x19: // current resistances
                reply(0x02, new byte[0]);
                byte[] r = new byte[12];
                for (int i = 0; i < 3; i++) {
                    for (int k = 0; k < 4; k++) r[i * 4 + k] = (byte) (mR[i] >>> (24 - 8 * k));
                }
                reply(0x04, r);
                break;
            case 0x20: // zero offset
                reply(0x02, new byte[0]);
                reply(0x07, le(mZeroOffset, 2));
                break;
            case 0x1A: // time interval
                reply(0x02, new byte[0]);
                reply(0x05, le(mInterval, 2));
                break;
            case 0x2A: // test current mode: range, start, stop, step, div
                mTestMode = sdu.length > 0 ? sdu[0] & 0xFF : 0;
                mTestStart = get(sdu, 1);
                mTestStop = get(sdu, 3);
                mTestStep = Math.max(1, get(sdu, 5));
                mTestCode = mTestStart;
                break;
            default:
                break;
        }
    }

    private void tick() {
        if (!mSampling) return;
        int n = Math.min(119, 4000 / (3 * mInterval));
        int range;
        int code;
        if (mTestMode != 0) {
            range = Math.min(3, Math.max(1, mTestMode));
            code = -1;
        } else {
            // the most sensitive shunt whose code stays below 8191
            range = 1;
            code = adcS(mR[0]);
            while (range < 3 && code > 8191) {
                range++;
                code = adcS(mR[range - 1]);
            }
            code = Math.min(8191, code);
        }
        byte[] frame = new byte[5 + 2 * n];
        frame[0] = (byte) 0xFA;
        frame[1] = (byte) range;
        frame[2] = (byte) (2 + 2 * n);
        frame[3] = 8;
        frame[4] = 8;
        for (int i = 0; i < n; i++) {
            int v = code;
            if (code < 0) {
                // test mode sweeps the code from start to stop
                v = mTestCode;
                mTestCode += mTestStep;
                if (mTestCode > mTestStop) mTestCode = mTestStart;
            }
            frame[5 + 2 * i] = (byte) v;
            frame[6 + 2 * i] = (byte) (v >> 8);
        }
        notify(mDat, frame);
        mHandler.postDelayed(mTick, TICK_MS);
    }

    private int adcS(int r) {
        return (int) Math.round(mAdcP + mZeroOffset + mCurrent / 1000 * (r / 10000.0) * 11 * 8191 / 6);
    }

    private void reply(int type, byte[] sdu) {
        byte[] f = new byte[9 + sdu.length];
        f[0] = 0x44;
        f[1] = 0x47;
        f[2] = (byte) type;
        f[3] = (byte) (type >> 8);
        f[5] = (byte) (sdu.length >> 8);
        f[6] = (byte) sdu.length;
        System.arraycopy(sdu, 0, f, 7, sdu.length);
        f[7 + sdu.length] = 0x45;
        f[8 + sdu.length] = 0x48;
        notify(mCmdOut, f);
    }

    private static byte[] le(int v, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (v >> (8 * i));
        return b;
    }

    private static int get(byte[] b, int off) {
        return off + 1 < b.length ? (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) : 0;
    }
}
