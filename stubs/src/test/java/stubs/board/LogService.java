// Stand-in: the device-log service of the stand-in development board (test scope).
package stubs.board;

import android.bluetooth.BluetoothGattCharacteristic;

import com.ralmetro.ble.gr.toolbox.main.device.connect.LnsProfile;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The log the board keeps as text lines. A read of the log characteristic answers its latest 512
 * bytes (the longest attribute value); each new line is notified, in 20-byte pieces, while the app
 * has notifications on.
 */
public class LogService extends BoardService {
    private static final int MAX_READ = 512;
    private static final int PIECE = 20;

    private final BluetoothGattCharacteristic mLog;
    private final StringBuilder mText = new StringBuilder();

    public LogService() {
        super(LnsProfile.LNS_SERVICE_UUID);
        mLog = addCharacteristic(LnsProfile.LNS_LOG_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        log("boot");
    }

    public String getText() {
        return mText.toString();
    }

    public void log(String line) {
        mText.append(line).append('\n');
        byte[] b = (line + "\n").getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i += PIECE) {
            notify(mLog, Arrays.copyOfRange(b, i, Math.min(b.length, i + PIECE)));
        }
    }

    @Override
    protected void onConnected() {
        log("connected");
    }

    @Override
    protected void onDisconnected() {
        log("disconnected");
    }

    @Override
    protected byte[] onRead(BluetoothGattCharacteristic c) {
        byte[] all = mText.toString().getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOfRange(all, Math.max(0, all.length - MAX_READ), all.length);
    }
}
