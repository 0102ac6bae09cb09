/*
 * Sends the SetDfuMode command with the copy-mode flag from the constructor and finishes straight
 * away.
 */
package com.ralmetro.ble.gr.libdfu.task.sub;

import android.util.Log;

import com.ralmetro.ble.gr.libdfu.dfu.cmd.Cmd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XSetDfuMode;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.task.TaskParameter;
import com.ralmetro.ble.libcomx.transceiver.ITransceiver;

public class SetDfuModeTask extends Task {
    @TaskParameter
    private ITransceiver txrx;

    private boolean isCopyMode;

    public SetDfuModeTask(boolean isCopyMode) {
        this.isCopyMode = isCopyMode;
    }

    @Override
    protected int doWork() {

        Log.d("DFU_DEBUG", getClass().getName());

        XSetDfuMode tx = Cmd.SetDfuMode.getTxSdu();
        tx.CfgDfuMode(isCopyMode);
        // No reply is awaited: the task is done once send accepts the frame, fails with 876
        // otherwise, and returns 0 either way.
        if (txrx.send(Cmd.SetDfuMode.CODE, tx)) {
            finishedWithDone();
        } else {
            finishedWithError(876, "Failed to send command.");
        }
        return 0;
    }
}
