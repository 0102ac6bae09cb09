/*
 * Reuses DumpRamTask's chunked read loop to dump internal flash. The constructor swaps in the
 * DumpFlash request and its code before doWork registers them, and read() fills that request with
 * extFlash off, the next address and a length capped at MAX_BLOCK_SIZE.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.v3;

import com.ralmetro.ble.gr.libdfu.dfu.cmd.Cmd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XDumpFlash;

public class DumpFlashTask extends DumpRamTask {
    public DumpFlashTask() {
        super();
        sdu = Cmd.DumpFlash.getTxSdu();
        cmdCode = Cmd.DumpFlash.CODE;
    }

    @Override
    protected void read() {
        XDumpFlash sduEx = (XDumpFlash) sdu;
        sduEx.extFlash = false;
        sduEx.address = startAddress + readSize;
        sduEx.length = size - readSize;
        if (sduEx.length > 0) {
            if (sduEx.length > MAX_BLOCK_SIZE) {
                sduEx.length = MAX_BLOCK_SIZE;
            }
            transceiverTask.start(null, null);
            publishProgress(readSize * 100 / size);
        } else {
            finishedWithDone();
        }
    }
}
