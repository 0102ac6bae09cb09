/*
 * Asks the device for its chip information and turns the reply's stack SVN into a memory layout.
 * doWork subscribes a sub-event of the transceiver's receive event, sends an empty GetInfo command
 * and then waits. onEvent handles the matching reply, stores the layout and DFU version, and ends
 * the task. onCleanup drops the subscription.
 */
package com.ralmetro.ble.gr.libdfu.task.sub;

import android.util.Log;

import com.ralmetro.ble.gr.libdfu.define.ChipType;
import com.ralmetro.ble.gr.libdfu.define.MemoryLayout;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.Cmd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XEmpty;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XGetInfoResponse;
import com.ralmetro.ble.libcomx.event.Event;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.task.TaskOutput;
import com.ralmetro.ble.libcomx.task.TaskParameter;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.transceiver.ITransceiver;

public class GetChipInfoTask extends Task implements IEventListener<IFrameSdu4Rx> {
    @TaskParameter
    private ITransceiver txrx;

    /**
     * Created afresh in each doWork and cleared in onCleanup, so this listener stops getting
     * frames once the task ends.
     */
    private Event<IFrameSdu4Rx> rxEvent;
    @TaskOutput
    protected MemoryLayout chipLayout = MemoryLayout.GR551x;
    public int dfuVersion;

    public MemoryLayout getChipLayout() {
        return chipLayout;
    }

    @Override
    protected int doWork() {
        Log.d("DFU_DEBUG", getClass().getName());

        rxEvent = txrx.evtRcvFrame().subEvent();
        rxEvent.setExecutor(getExecutor());
        // The listener is registered before the command is sent, so a reply that comes back
        // quickly is not missed.
        rxEvent.register(this);

        XEmpty tx = Cmd.GetInfo.getTxSdu();
        if (!txrx.send(Cmd.GetInfo.CODE, tx)) {
            finishedWithError(876, "Failed to send command.");
            // Returning 0 after finishedWithError means nothing is left to wait for.
            return 0;
        }
        // 3000 is the wait allowed for the reply; if it runs out, onTaskExpired fails the task
        // with the timeout message.
        return 3000;
    }

    @Override
    protected void onTaskExpired() {
        finishedWithError("Upgrade failed: command reply timed out, please connect to the device and try again.");
    }

    @Override
    public void onEvent(Object sender, int what, IFrameSdu4Rx rx) {
        // Frames with any other command code are ignored, and the task keeps waiting.
        if (what == Cmd.GetInfo.CODE) {
            XGetInfoResponse response = (XGetInfoResponse) rx;
            // Any status other than 1 fails the task with code 67, and chipLayout and dfuVersion
            // keep their earlier values.
            if (response.response == 1) {
                chipLayout = stackSvn2Layout(response.stackSvn);
                setOutputParameter(MemoryLayout.class, chipLayout);
                dfuVersion = response.dfuVersion;
                finishedWithDone();
            } else {
                finishedWithError(67, "Failed to get info.");
            }
        }
    }

    @Override
    protected void onCleanup() {
        if (rxEvent != null) {
            rxEvent.clear();
            rxEvent = null;
        }
        super.onCleanup();
    }

    // Only these stack SVNs identify a GR551x chip; anything else is treated as GR552x.
    public static MemoryLayout stackSvn2Layout(int SVN) {
        if (SVN == ChipType.GR5515_C4.SvnNumber || SVN == ChipType.GR5515_C1.SvnNumber) return MemoryLayout.GR551x;
        return MemoryLayout.GR552x;
    }
}
