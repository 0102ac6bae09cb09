/*
 * Downloads the firmware log. doWork subscribes to notifications from both characteristics,
 * empties the profile's buffers and writes the read command. onEvent then handles three inputs:
 * the acknowledgement carrying the log size, the data chunks, and the closing checksum event,
 * which ends the task as done or with an error. During a non-empty transfer the device's logger is
 * detached; onCleanup restores it, drops the subscriptions and posts the final text.
 */
package com.ralmetro.ble.gr.toolbox.app.fwlog;

import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libcomx.ILogger;
import com.ralmetro.ble.libcomx.event.EventDisposer;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.util.HexEndian;
import com.ralmetro.ble.libcomx.util.HexReader;

public class FwLogReadTask extends Task implements IEventListener<Object> {
    final EventDisposer disposer = new EventDisposer();
    FwLogProfile logProfile;

    public FwLogReadTask(FwLogProfile logProfile) {
        this.logProfile = logProfile;
    }

    private GBGattCharacteristic cmdChr;
    private GBGattCharacteristic datChr;
    private int logSize = 0;
    private ILogger storedLogger;

    @Override
    protected int doWork() {
        cmdChr = logProfile.getCmd();
        datChr = logProfile.getDat();

        // Both subscriptions share the disposer so onCleanup can remove them in one call; they are
        // registered before the command is written, so the first notification cannot arrive
        // unheard.
        cmdChr.evtNotify().subEvent(this).setDisposer(disposer).register(this);
        datChr.evtNotify().subEvent(this).setDisposer(disposer).register(this);
        logSize = 0;
        logProfile.clearLogBuffer();
        cmdChr.writeByCommand(new byte[]{(byte) FwLogProfile.CMD_READ_LOG}, false).startProcedure();
        // Cleared here so that onCleanup restores a logger only when a non-empty transfer has
        // detached one.
        storedLogger = null;
        return 3000;
    }

    @Override
    protected void onCleanup() {
        disposer.disposeAll(this);
        logProfile.evtUpdate.postEvent(logProfile.logString);
        if (storedLogger != null) {
            logProfile.getCmd().getService().getRemoteDevice().setLogger(storedLogger);
            storedLogger.i(getName(), "Recover the logger of BLE.");
            storedLogger = null;
        }
    }

    @Override
    public void onEvent(Object src, int type, Object data) {
        switch (type) {
            // characteristic value notification
            case GBGattCharacteristic.EVT_NOTIFY: {
                byte[] buf = (byte[])data;
                // A command notification needs an ack byte and a status byte; ACK_READ_LOG then
                // reads a 4-byte size from bytes 2 to 5.
                if (src == cmdChr && buf.length > 1) {
                    int ack = buf[0] & 0xFF;
                    if (ack == FwLogProfile.ACK_READ_LOG) {
                        int errorCode = buf[1] & 0xFF;
                        if (errorCode != 0) {
                            finishedWithError("ERROR: " + errorCode);
                        } else {
                            this.logSize = (int) HexEndian.fromByte(buf, 2, 4, false);
                            // A size of zero or less means there is nothing to fetch, so the task
                            // ends done at once.
                            if (this.logSize < 1) {
                                finishedWithDone();
                            } else {
                                refreshTaskTimeout();
                                logProfile.ensureLogBufferSize(this.logSize);
                                GBRemoteDevice device = cmdChr.getService().getRemoteDevice();
                                // The logger comes off the device for the transfer and waits in
                                // storedLogger until onCleanup puts it back.
                                storedLogger = device.getLogger();
                                device.setLogger(null);
                                if (storedLogger != null)
                                    storedLogger.i(getName(), "Remove the logger of BLE temporarily.");
                            }
                        }
                    } else if (ack == FwLogProfile.EVT_READ_LOG) {
                        // The end carries the byte sum of the log; a log that does not match it fails.
                        if (HexEndian.fromByte(buf, 1, 4, false) != HexReader.calcChecksum(logProfile.getLogBuffer(), 0, logProfile.getLogBufferSize())) {
                            finishedWithError("Checksum error");
                        } else {
                            finishedWithDone();
                        }
                    }
                } else if (src == datChr) {
                    // Chunks are appended without notifying; the single update for the text is
                    // posted in onCleanup.
                    logProfile.appendLog(buf, false);
                    if (this.logSize > 0) {
                        // Percent of the announced size received: 3000 of 12000 bytes gives 300000
                        // / 12000 = 25. The long cast stops the product from overflowing int once
                        // more than about 21 million bytes have arrived.
                        publishProgress((int) ((long) logProfile.getLogBufferSize() * 100 / this.logSize));
                    }
                }
            } break;
        }
    }
}
