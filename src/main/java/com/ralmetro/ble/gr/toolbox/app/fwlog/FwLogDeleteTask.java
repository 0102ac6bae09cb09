/*
 * Erases the device log. It empties the profile's local buffer, writes the clear command to the
 * command characteristic, and finishes when that characteristic notifies the matching
 * acknowledgement.
 */
package com.ralmetro.ble.gr.toolbox.app.fwlog;

import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libcomx.event.EventDisposer;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.Task;

public class FwLogDeleteTask extends Task implements IEventListener<Object> {
    final EventDisposer disposer = new EventDisposer();
    FwLogProfile logProfile;
    private GBGattCharacteristic cmdChr;

    public FwLogDeleteTask(FwLogProfile logProfile){
        this.logProfile = logProfile;
    }

    @Override
    protected int doWork() {
        cmdChr = logProfile.getCmd();
        // The subscription is registered before the command is written, so the acknowledgement
        // cannot arrive unheard. onCleanup releases it through the same disposer.
        cmdChr.evtNotify()
                .subEvent(this)
                .setDisposer(disposer)
                .register(this);

        logProfile.clearLogBuffer();

        cmdChr.writeByCommand(new byte[]{(byte) FwLogProfile.CMD_CLEAR_LOG}, false).startProcedure();

        return 3000;
    }

    @Override
    protected void onCleanup() {
        disposer.disposeAll(this);
    }

    @Override
    public void onEvent(Object sender, int what, Object param) {
        // Notification from the command characteristic
        if (what == GBGattCharacteristic.EVT_NOTIFY) {
            byte[] value = (byte[]) param;
            // The notification needs at least two bytes: the first must equal ACK_CLEAR_LOG and
            // the second is a status. So {ACK_CLEAR_LOG, 0} finishes done, {ACK_CLEAR_LOG, 5}
            // fails with "ERROR: 5", and shorter or unrelated notifications are ignored.
            if (sender == cmdChr && value.length > 1 && (value[0] & 0xff) == FwLogProfile.ACK_CLEAR_LOG) {
                int errorCode = value[1] & 0xff;
                if (errorCode != 0) {
                    finishedWithError("ERROR: " + errorCode);
                } else {
                    finishedWithDone();
                }
            }
        }
    }
}
