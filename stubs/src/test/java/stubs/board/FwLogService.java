// Stand-in: the firmware-log service of the stand-in development board (test scope).
package stubs.board;

import android.bluetooth.BluetoothGattCharacteristic;

import com.ralmetro.ble.gr.toolbox.app.fwlog.FwLogProfile;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The log the firmware keeps. Command 01 on the command characteristic answers 81 00 and the log
 * size (u32), streams the log on the data characteristic in 20-byte notifications and ends with
 * C1 and the byte sum (u32); command 02 clears it and answers 82 00.
 */
public class FwLogService extends BoardService {
    private static final int PIECE = 20;

    private final BluetoothGattCharacteristic mCmd;
    private final BluetoothGattCharacteristic mDat;
    private final ByteArrayOutputStream mLog = new ByteArrayOutputStream();

    public FwLogService() {
        super(FwLogProfile.UUID_SERVICE);
        mCmd = addCharacteristic(FwLogProfile.UUID_CHR_CMD,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        mDat = addCharacteristic(FwLogProfile.UUID_CHR_DAT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        append("firmware started\n");
    }

    public void append(String text) {
        mLog.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
    }

    public byte[] getLog() {
        return mLog.toByteArray();
    }

    @Override
    protected boolean isAdvertised() {
        return true;
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic c, byte[] value) {
        if (c != mCmd || value.length == 0) return;
        if (value[0] == FwLogProfile.CMD_READ_LOG) {
            byte[] log = getLog();
            notify(mCmd, ack(FwLogProfile.ACK_READ_LOG, log.length, 4));
            long sum = 0;
            for (int i = 0; i < log.length; i += PIECE) {
                notify(mDat, Arrays.copyOfRange(log, i, Math.min(log.length, i + PIECE)));
            }
            for (byte b : log) sum += b & 0xFF;
            if (log.length > 0) notify(mCmd, ack(FwLogProfile.EVT_READ_LOG, sum, 4));
        } else if (value[0] == FwLogProfile.CMD_CLEAR_LOG) {
            mLog.reset();
            notify(mCmd, ack(FwLogProfile.ACK_CLEAR_LOG, 0, 0));
        }
    }

    /**
     * The code, an error byte 0 (not for C1), then value in size little-endian bytes.
     */
    private static byte[] ack(int code, long value, int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(code);
        if (code != FwLogProfile.EVT_READ_LOG) out.write(0);
        MeasurementService.put(out, value, size);
        return out.toByteArray();
    }
}
