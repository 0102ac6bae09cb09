// Stand-in: the relay service of the stand-in development board (test scope).
package stubs.board;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * The board as a relay between the phone and two simulated sensors, a heart-rate sensor and a
 * running sensor. One-byte commands on the control point connect (01, 02), disconnect (0B, 0C),
 * ask the location of (03, 04) and start or stop forwarding (05/06, 07/08) each sensor; each is
 * answered by an indication FF cmd result (01 success, 02 failure); a disconnect is reported as
 * the link-state report 09 or 0A. Forwarded measurements go out on the board's own Heart Rate and
 * Running Speed and Cadence services, which stay silent in relay mode (from the first command
 * until the app disconnects) unless their sensor is linked and forwarded.
 */
public class RelayService extends BoardService {
    static final UUID SERVICE = UUID.fromString("A6ED0601-D344-460A-8075-B9E8EC90D71B");
    private static final int OK = 1;
    private static final int FAILED = 2;

    private final BluetoothGattCharacteristic mControl;
    private final BluetoothGattCharacteristic mResponse;
    private boolean mHrsInRange = true;
    private boolean mRscInRange = true;
    private boolean mHrsConnected;
    private boolean mRscConnected;
    private boolean mActive;

    public RelayService() {
        super(SERVICE);
        mControl = addCharacteristic(UUID.fromString("A6ED0602-D344-460A-8075-B9E8EC90D71B"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, null);
        mResponse = addCharacteristic(UUID.fromString("A6ED0603-D344-460A-8075-B9E8EC90D71B"),
                BluetoothGattCharacteristic.PROPERTY_INDICATE, null);
    }

    /**
     * Whether each simulated sensor can be reached; a sensor out of range fails its connect, and
     * a connected one that goes out of range is reported disconnected.
     */
    public void setSensorsInRange(boolean hrs, boolean rsc) {
        mHrsInRange = hrs;
        mRscInRange = rsc;
        if (!hrs && mHrsConnected) setHrs(false, 0x09);
        if (!rsc && mRscConnected) setRsc(false, 0x0A);
    }

    public boolean isHrsConnected() {
        return mHrsConnected;
    }

    public boolean isRscConnected() {
        return mRscConnected;
    }

    @Override
    protected boolean isAdvertised() {
        return true;
    }

    @Override
    protected void onDisconnected() {
        mHrsConnected = mRscConnected = mActive = false;
        mute(HeartRateService.class, false);
        mute(RscService.class, false);
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic c, byte[] value) {
        if (c != mControl || value.length != 1) return;
        int cmd = value[0];
        if (!mActive) {
            // the first relay command puts the board in relay mode: no sensor linked yet
            mActive = true;
            mute(HeartRateService.class, true);
            mute(RscService.class, true);
        }
        switch (cmd) {
            case 0x01: setHrs(mHrsInRange, cmd); break;
            case 0x0B: setHrs(false, 0x09); break;
            case 0x02: setRsc(mRscInRange, cmd); break;
            case 0x0C: setRsc(false, 0x0A); break;
            case 0x03: answer(cmd, mHrsConnected); break;
            case 0x04: answer(cmd, mRscConnected); break;
            case 0x05:
            case 0x06:
                if (mHrsConnected) mute(HeartRateService.class, cmd == 0x06);
                answer(cmd, mHrsConnected);
                break;
            case 0x07:
            case 0x08:
                if (mRscConnected) mute(RscService.class, cmd == 0x08);
                answer(cmd, mRscConnected);
                break;
            default:
                answer(cmd, false);
        }
    }

    private void setHrs(boolean connected, int cmd) {
        mHrsConnected = connected;
        if (!connected) mute(HeartRateService.class, true);
        answer(cmd, connected);
    }

    private void setRsc(boolean connected, int cmd) {
        mRscConnected = connected;
        if (!connected) mute(RscService.class, true);
        answer(cmd, connected);
    }

    private void mute(Class<? extends MeasurementService> sensor, boolean muted) {
        MeasurementService s = getBoard().getService(sensor);
        if (s != null) s.setMuted(muted);
    }

    private void answer(int cmd, boolean ok) {
        indicate(mResponse, new byte[] {(byte) 0xFF, (byte) cmd, (byte) (ok ? OK : FAILED)});
    }
}
