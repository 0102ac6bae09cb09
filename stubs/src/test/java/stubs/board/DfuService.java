// Stand-in: the DFU service of the stand-in development board (test scope); the chip behind it is DfuChip.
package stubs.board;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import com.ralmetro.ble.gr.libdfu.define.DfuUuid;

import java.util.Arrays;

/**
 * Frames written to the write characteristic go to the chip; its replies go back as notifications
 * of at most MTU-3 bytes on the receive characteristic. The control characteristic can indicate
 * only on a "new OTA" board (setNewOta). When the chip reboots the link drops and the board comes
 * back; after SetDfuMode(2) it comes back at the DFU address (last address byte + 1, no carry)
 * until the next reboot.
 */
public class DfuService extends BoardService implements DfuChip.Output {
    private static final int REBOOT_DELAY_MS = 100;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BluetoothGattCharacteristic mReceive;
    private BluetoothGattCharacteristic mCtrl;
    private final DfuChip mChip = new DfuChip(this);
    private String mNormalAddress;
    private long mAirTime;

    public DfuService() {
        super(DfuUuid.DFU_SERVICE_UUID);
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        addCharacteristic(DfuUuid.DFU_WRITE_CHARACTERISTIC_UUID, write, null);
        mReceive = addCharacteristic(DfuUuid.DFU_RECEIVE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        setNewOta(true);
    }

    public DfuChip getChip() {
        return mChip;
    }

    /**
     * The chip's running bank (GetFwInfo): 1 makes the app update through DFU mode or copy mode.
     */
    public void setPosition(int position) {
        mChip.position = position;
    }

    /**
     * true: the control point can indicate and takes "DOOG" (new OTA protocol); takes effect at the
     * next connection.
     */
    public void setNewOta(boolean newOta) {
        getGattService().getCharacteristics().remove(mCtrl);
        int props = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                | (newOta ? BluetoothGattCharacteristic.PROPERTY_INDICATE : 0);
        mCtrl = addCharacteristic(DfuUuid.DFU_CONTROL_CHARACTERISTIC_UUID, props, null);
    }

    /**
     * Milliseconds the link takes to carry each write to the write characteristic (0: at once).
     */
    public void setAirTime(long ms) {
        mAirTime = ms;
    }

    @Override
    protected long writeAirTime(BluetoothGattCharacteristic c, byte[] value) {
        return DfuUuid.DFU_WRITE_CHARACTERISTIC_UUID.equals(c.getUuid()) ? mAirTime : 0;
    }

    @Override
    protected boolean isAdvertised() {
        return true;
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic c, byte[] value) {
        if (DfuUuid.DFU_WRITE_CHARACTERISTIC_UUID.equals(c.getUuid())) {
            mChip.onWrite(value);
        }
        // Control point writes ("DOOG", or a jump command) need no answer: the chip takes
        // commands on this link either way.
    }

    @Override
    public void reply(byte[] frame) {
        int chunk = getBoard().getMaxMtu() - 3;
        for (int i = 0; i < frame.length; i += chunk) {
            notify(mReceive, Arrays.copyOfRange(frame, i, Math.min(frame.length, i + chunk)));
        }
    }

    @Override
    public void reboot(boolean dfuMode) {
        Board board = getBoard();
        if (mNormalAddress == null) mNormalAddress = board.getAddress();
        String address = mNormalAddress;
        if (dfuMode) {
            int last = Integer.parseInt(address.substring(15), 16);
            address = address.substring(0, 15) + String.format("%02X", (last + 1) & 0xFF);
        }
        String next = address;
        mHandler.postDelayed(() -> {
            board.powerOff();
            board.setAddress(next);
            board.powerOn();
        }, REBOOT_DELAY_MS);
    }
}
