// Stand-in: the phone's pairing with the stand-in development board (test scope): a Robolectric shadow of
// BluetoothDevice whose createBond and removeBond go to the board, as a phone's Bluetooth stack pairs.
package stubs.board;

import android.bluetooth.BluetoothDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowBondingDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice mDevice;

    @Implementation
    @Override
    protected boolean createBond() {
        return Board.get().bond(mDevice, true);
    }

    @Implementation
    @Override
    protected boolean removeBond() {
        return Board.get().bond(mDevice, false);
    }
}
