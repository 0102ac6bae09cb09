/*
 * Asks the device for firmware information and returns where the image sits and its save address.
 * It uses the same pattern as the chip-info query: doWork subscribes to received frames, sends an
 * empty GetFwInfo command and waits. onEvent takes the matching reply and ends the task. onCleanup
 * removes the subscription.
 */
package com.ralmetro.ble.gr.libdfu.task.sub;

import android.util.Log;

import com.ralmetro.ble.gr.libdfu.dfu.cmd.Cmd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XEmpty;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XGetFwInfoResponse;
import com.ralmetro.ble.gr.libdfu.dfu.entity.ImgInfo;
import com.ralmetro.ble.libcomx.event.Event;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.task.TaskParameter;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.transceiver.ITransceiver;

public class GetFwInfoTask extends Task implements IEventListener<IFrameSdu4Rx> {
    @TaskParameter
    private ITransceiver txrx;

    private Event<IFrameSdu4Rx> rxEvent;

    /**
     * These three fields are set only by a successful reply; the same values are published as the
     * named outputs "position", "saveAddress" and "appFwImgInfo".
     */
    public int position;
    public int saveAddress;
    public ImgInfo appInfo;

    @Override
    protected int doWork() {
        Log.d("DFU_DEBUG", getClass().getName());

        rxEvent = txrx.evtRcvFrame().subEvent();
        rxEvent.setExecutor(getExecutor());
        // Registering before the send keeps an early reply from being lost.
        rxEvent.register(this);

        XEmpty tx = Cmd.GetFwInfo.getTxSdu();
        if (!txrx.send(Cmd.GetFwInfo.CODE, tx)) {
            finishedWithError(876, "Failed to send command.");
            return 0;
        }
        // A wait of 5000 is allowed for the reply, longer than the 3000 used by the chip-info
        // query.
        return 5000;
    }

    @Override
    public void onEvent(Object sender, int what, IFrameSdu4Rx rx) {
        // Replies to other commands are ignored, so the task keeps waiting.
        if (what == Cmd.GetFwInfo.CODE) {
            XGetFwInfoResponse response = (XGetFwInfoResponse) rx;
            // A status other than 1 ends the task with error 67 and leaves the fields unchanged.
            if (response.response == 1) {
                position = response.position;
                saveAddress = response.saveAddress;

                appInfo = response.appInfo;
                setOutputParameter("position", response.position);
                setOutputParameter("saveAddress", response.saveAddress);
                setOutputParameter("appFwImgInfo", response.appInfo);
                Log.d("DFU_DEBUG", "position=" + this.position + "  saveAddress=" + this.saveAddress + "  appInfo.LoadAddr=" + appInfo.getBootInfo().getLoadAddr());
                finishedWithDone();
            } else {
                finishedWithError(67, "Failed to get info.");
            }
        }
    }

    @Override
    protected void onCleanup() {
        // The null check lets cleanup run even when doWork never created the sub-event.
        if (rxEvent != null) {
            rxEvent.clear();
            rxEvent = null;
        }
        super.onCleanup();
    }


}
