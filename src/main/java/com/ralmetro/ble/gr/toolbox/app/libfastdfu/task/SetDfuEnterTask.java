/*
 * Sends only the four-byte command magic word, with no command number, over a DfuProfile's control
 * characteristic, then finishes with success at once. The write is started with no listener, so
 * neither its result nor any reply affects the task.
 */
package com.ralmetro.ble.gr.toolbox.app.libfastdfu.task;

import android.util.Log;

import com.ralmetro.ble.gr.toolbox.app.libfastdfu.DfuProfile;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.util.HexBuilder;

public class SetDfuEnterTask extends Task {
    private final DfuProfile dfuProfile;

    public SetDfuEnterTask(DfuProfile dfuProfile) {
        this.dfuProfile = dfuProfile;
    }

    private byte[] serialize() {
        HexBuilder hexBuilder = new HexBuilder(4);
        // command magic word
        hexBuilder.put(FastDfuProfile.CMD_MAGIC, 4);
        return hexBuilder.getBuffer();
    }

    @Override
    protected int doWork() {
        Log.d("DFU_DEBUG", this.getClass().getName());
        dfuProfile.getCtrl().writeByCommand(serialize(), false).start(null, null);
        finishedWithDone();
        return 0;
    }
}
