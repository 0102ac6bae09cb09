/*
 * Sends one SystemConfig read for a memory bank and waits on the transceiver's receive event for
 * the reply, then passes the decoded response to onResponse before finishing. Subclasses change
 * what is read by overriding getBank and what is published by overriding onResponse. The receive
 * subscription lasts from doWork until onCleanup, and replies are handled on the task's executor.
 */
package com.ralmetro.ble.gr.libdfu.task.sub;

import com.ralmetro.ble.gr.libdfu.define.MemoryLayout;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.Cmd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XSystemConfig;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XSystemConfigResponse;
import com.ralmetro.ble.libcomx.event.Event;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.task.TaskParameter;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.transceiver.ITransceiver;

/**
 * Reads the image list (all entries, invalid ones included) with a SystemConfig read and
 * publishes it as "imgInfoList".
 */
public class GetImgListTask extends Task implements IEventListener<IFrameSdu4Rx> {
    public static final String OUTPUT_IMG_LIST = "imgInfoList";

    @TaskParameter
    protected ITransceiver txrx;
    @TaskParameter
    protected MemoryLayout chipLayout;

    /**
     * A per-run sub-event of the transceiver's receive event; onCleanup clears it and drops the
     * reference.
     */
    private Event<IFrameSdu4Rx> rxEvent;

    protected MemoryLayout.Bank getBank() {
        return chipLayout.IMG_LIST;
    }

    protected void onResponse(XSystemConfigResponse response) {
        setOutputParameter(OUTPUT_IMG_LIST, response.imgInfos);
    }

    @Override
    protected int doWork() {
        // The listener is registered before the command goes out, so a reply that arrives at once
        // is still caught.
        rxEvent = txrx.evtRcvFrame().subEvent();
        rxEvent.setExecutor(getExecutor());
        rxEvent.register(this);

        XSystemConfig sdu = Cmd.SystemConfig.getTxSdu();
        // false makes this a read of length bytes from address, not an update of the bank.
        sdu.opUdate = false;
        sdu.address = getBank().address;
        sdu.length = getBank().size;
        if (!txrx.send(Cmd.SystemConfig.CODE, sdu)) {
            finishedWithError(876, "Failed to send command.");
            return 0;
        }
        // The task now waits for onEvent to finish it; 5000 is the time allowed for the reply.
        return 5000;
    }

    @Override
    public void onEvent(Object sender, int type, IFrameSdu4Rx rx) {
        // Frames of other commands are ignored; of the SystemConfig replies, only response 1
        // counts as success.
        if (type == Cmd.SystemConfig.CODE) {
            XSystemConfigResponse response = (XSystemConfigResponse) rx;
            if (response.response == 1) {
                onResponse(response);
                finishedWithDone();
            } else {
                finishedWithError(67, "Failed to read the system configuration.");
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
}
