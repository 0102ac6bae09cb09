// Stand-in: one GATT service of the stand-in development board (test scope, Robolectric shadows).
package stubs.board;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * A firmware service of the stand-in board. To add one: extend this class in package stubs.board,
 * build the characteristics in the constructor with addCharacteristic, answer the app in onWrite /
 * onRead, send values with notify / indicate, and register it with one line in Board's constructor
 * (or Board.get().addService(...) from a test). Values and behaviour the phone or tests change are
 * plain setters of the subclass; Board.get().getService(MyService.class) finds it.
 */
public abstract class BoardService {
    private final BluetoothGattService mService;
    private Board mBoard;

    protected BoardService(UUID uuid) {
        mService = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    public BluetoothGattService getGattService() {
        return mService;
    }

    public Board getBoard() {
        return mBoard;
    }

    void attach(Board board) {
        mBoard = board;
    }

    /**
     * Adds a characteristic with the permissions its properties need, and a CCCD when it can
     * notify or indicate. A null value reads as empty.
     */
    @SuppressWarnings("deprecation")
    protected BluetoothGattCharacteristic addCharacteristic(UUID uuid, int properties, byte[] value) {
        int permissions = 0;
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
            permissions |= BluetoothGattCharacteristic.PERMISSION_READ;
        }
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
            permissions |= BluetoothGattCharacteristic.PERMISSION_WRITE;
        }
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, permissions);
        c.setValue(value != null ? value : new byte[0]);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(Board.CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
            cccd.setValue(new byte[] {0, 0});
            c.addDescriptor(cccd);
        }
        mService.addCharacteristic(c);
        return c;
    }

    /**
     * False while the board's firmware image leaves this service out (not offered, not advertised).
     */
    protected boolean isOffered() {
        return true;
    }

    /**
     * True to list this service's UUID in the advertising data.
     */
    protected boolean isAdvertised() {
        return false;
    }

    /**
     * The app connected (the link is up, before discovery).
     */
    protected void onConnected() {
    }

    protected void onDisconnected() {
    }

    /**
     * The app wrote value to c (with or without response); runs on the main looper after the
     * write was acknowledged, so answers arrive like a device's: after the write completed.
     */
    protected void onWrite(BluetoothGattCharacteristic c, byte[] value) {
    }

    /**
     * Milliseconds the link takes to carry a write of value to c before the app hears it went out;
     * 0 (the default): at once.
     */
    protected long writeAirTime(BluetoothGattCharacteristic c, byte[] value) {
        return 0;
    }

    /**
     * The app wrote c's CCCD: bit 0 notifications on, bit 1 indications on (main looper, after
     * the write completed).
     */
    protected void onSubscribe(BluetoothGattCharacteristic c, int cccdBits) {
    }

    /**
     * The app reads c: the value to answer, or null to leave the read unanswered.
     */
    @SuppressWarnings("deprecation")
    protected byte[] onRead(BluetoothGattCharacteristic c) {
        return c.getValue();
    }

    /**
     * Sends value as a notification; false when not connected or the app has not enabled it.
     */
    protected boolean notify(BluetoothGattCharacteristic c, byte[] value) {
        return mBoard != null && mBoard.send(c, value, false);
    }

    /**
     * Sends value as an indication; false when not connected or the app has not enabled it.
     */
    protected boolean indicate(BluetoothGattCharacteristic c, byte[] value) {
        return mBoard != null && mBoard.send(c, value, true);
    }

    /**
     * Sends value as the app enabled it: indication when its CCCD says so, else notification.
     */
    protected boolean send(BluetoothGattCharacteristic c, byte[] value) {
        return mBoard != null && mBoard.send(c, value, (Board.cccdBits(c) & 2) != 0);
    }
}
