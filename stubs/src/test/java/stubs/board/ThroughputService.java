// Stand-in: the throughput service of the stand-in development board (test scope).
package stubs.board;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import com.ralmetro.ble.gr.toolbox.app.ths.ThroughputProfile;

import java.util.UUID;

/**
 * The throughput firmware. Commands on CMD (first byte the opcode, fields little-endian) set the
 * link parameters it models: 00 connection interval (min, max, latency, timeout; replied with the
 * 8-byte 00 status interval latency timeout), 01 MTU, 02 PDU (tx octets, tx time), 03 PHY
 * (tx, rx, option), 04 mode (0 board to app, 1 app to board, 2 both), 05 TX power (sign,
 * magnitude); each other reply is opcode, status (0 done, 0x13 value not allowed, 0x06 not
 * supported). TOGGLE 01 starts and 00 stops a test: in modes 0 and 2 the board notifies MTU-3
 * byte packets on NOTIFY at each connection event, as many as fit in the interval at the set PDU
 * and PHY; in modes 1 and 2 it counts what the app writes on WRITE, each write taking its air time.
 */
public class ThroughputService extends BoardService {
    public static final UUID NOTIFY = UUID.fromString("a6ed0302-d344-460a-8075-b9e8ec90d71b");
    public static final UUID WRITE = UUID.fromString("a6ed0303-d344-460a-8075-b9e8ec90d71b");
    public static final UUID CMD = UUID.fromString("a6ed0304-d344-460a-8075-b9e8ec90d71b");
    public static final UUID TOGGLE = UUID.fromString("a6ed0305-d344-460a-8075-b9e8ec90d71b");
    private static final int NOT_ALLOWED = 0x13;

    private final BluetoothGattCharacteristic mNotify;
    private final BluetoothGattCharacteristic mCmd;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mEvent = this::connectionEvent;
    private int mInterval = 24;
    private int mLatency;
    private int mTimeout = 400;
    private int mTxOctets = 27;
    private int mPhy = 1;
    private int mMode;
    private int mTxPower;
    private boolean mRunning;
    private long mTxBytes;
    private long mTxPackets;
    private long mRxBytes;
    private long mRxPackets;

    public ThroughputService() {
        super(ThroughputProfile.THS_SERVICE_UUID);
        int wnr = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        mNotify = addCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        addCharacteristic(WRITE, wnr, null);
        mCmd = addCharacteristic(CMD, wnr | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        addCharacteristic(TOGGLE, wnr, null);
    }

    public int getInterval() {
        return mInterval;
    }

    public int getTxOctets() {
        return mTxOctets;
    }

    public int getPhy() {
        return mPhy;
    }

    public int getMode() {
        return mMode;
    }

    public int getTxPower() {
        return mTxPower;
    }

    public boolean isRunning() {
        return mRunning;
    }

    public long getTxBytes() {
        return mTxBytes;
    }

    public long getTxPackets() {
        return mTxPackets;
    }

    public long getRxBytes() {
        return mRxBytes;
    }

    public long getRxPackets() {
        return mRxPackets;
    }

    @Override
    protected boolean isAdvertised() {
        return true;
    }

    @Override
    protected void onDisconnected() {
        mRunning = false;
        mHandler.removeCallbacks(mEvent);
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic c, byte[] v) {
        if (WRITE.equals(c.getUuid())) {
            if (mRunning) {
                mRxBytes += v.length;
                mRxPackets++;
            }
        } else if (TOGGLE.equals(c.getUuid()) && v.length == 1) {
            mHandler.removeCallbacks(mEvent);
            mRunning = v[0] == 1;
            if (mRunning) {
                mTxBytes = mTxPackets = mRxBytes = mRxPackets = 0;
                if (mMode != 1) mHandler.postDelayed(mEvent, eventMs());
            }
        } else if (CMD.equals(c.getUuid()) && v.length > 0) {
            command(v);
        }
    }

    private static int u16(byte[] v, int off) {
        return off + 1 < v.length ? (v[off] & 0xFF) | (v[off + 1] & 0xFF) << 8 : -1;
    }

    private void command(byte[] v) {
        int op = v[0] & 0xFF;
        int status = NOT_ALLOWED;
        switch (op) {
            case 0: {
                int min = u16(v, 1), max = u16(v, 3), latency = u16(v, 5), timeout = u16(v, 7);
                // the supervision timeout (10 ms units) must outlast (1 + latency) * 2 intervals
                if (min >= 6 && max >= min && max <= 3200 && latency >= 0 && latency <= 499
                        && timeout >= 10 && timeout <= 3200 && timeout * 8L > (1 + latency) * min * 2L) {
                    mInterval = min;
                    mLatency = latency;
                    mTimeout = timeout;
                    status = 0;
                }
                notify(mCmd, new byte[] {0, (byte) status, (byte) mInterval, (byte) (mInterval >> 8),
                        (byte) mLatency, (byte) (mLatency >> 8), (byte) mTimeout, (byte) (mTimeout >> 8)});
                return;
            }
            case 1: {
                int mtu = u16(v, 1);
                if (mtu >= 23 && mtu <= 512) status = 0;
                break;
            }
            case 2: {
                int octets = u16(v, 1), time = u16(v, 3);
                if (octets >= 27 && octets <= 251 && time >= 328 && time <= 17040) {
                    mTxOctets = octets;
                    status = 0;
                }
                break;
            }
            case 3:
                if (v.length >= 4 && validPhy(v[1]) && validPhy(v[2])) {
                    mPhy = v[1];
                    status = 0;
                }
                break;
            case 4:
                if (v.length >= 2 && v[1] >= 0 && v[1] <= 2) {
                    mMode = v[1];
                    status = 0;
                }
                break;
            case 5:
                if (v.length >= 3 && (v[1] == 0 || v[1] == 1)) {
                    int power = v[1] == 1 ? -v[2] : v[2];
                    if (power >= -20 && power <= 7) {
                        mTxPower = power;
                        status = 0;
                    }
                }
                break;
            default:
                status = 0x06;
        }
        notify(mCmd, new byte[] {(byte) op, (byte) status});
    }

    private static boolean validPhy(int phy) {
        return phy > 0 && phy <= 7;
    }

    private int eventMs() {
        return Math.max(1, mInterval * 5 / 4);
    }

    /**
     * Microseconds the link needs for one ATT packet of the given payload: its link-layer
     * fragments of at most the PDU size, each with header, CRC, the peer's empty reply and the
     * two inter-frame spaces.
     */
    private long airTimeUs(int payload) {
        int bitsPerUs = (mPhy & 2) != 0 ? 2 : (mPhy & 1) != 0 ? 1 : 0;
        int l2cap = payload + 7;
        int fragments = (l2cap + mTxOctets - 1) / mTxOctets;
        long bits = (long) (l2cap + fragments * 10 + fragments * 10) * 8;
        // coded PHY S=8: one bit in 8 us
        long us = bitsPerUs == 0 ? bits * 8 : bits / bitsPerUs;
        return us + fragments * 300L;
    }

    @Override
    protected long writeAirTime(BluetoothGattCharacteristic c, byte[] value) {
        return WRITE.equals(c.getUuid()) ? Math.max(1, (airTimeUs(value.length) + 500) / 1000) : 0;
    }

    private void connectionEvent() {
        if (!mRunning) return;
        int payload = getBoard().getMtu() - 3;
        long packets = Math.max(1, mInterval * 1250L / airTimeUs(payload));
        // in mode 2 the app's writes take half of each event
        if (mMode == 2) packets = Math.max(1, packets / 2);
        for (long i = 0; i < packets; i++) {
            byte[] p = new byte[payload];
            long n = ++mTxPackets;
            for (int k = 0; k < payload; k++) p[k] = k < 4 ? (byte) (n >> (8 * k)) : (byte) k;
            if (!notify(mNotify, p)) return;
            mTxBytes += payload;
        }
        mHandler.postDelayed(mEvent, eventMs());
    }
}
