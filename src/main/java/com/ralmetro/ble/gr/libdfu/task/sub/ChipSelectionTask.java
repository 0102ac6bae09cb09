/*
 * Asks the connected device for its chip information and chooses the flash memory layout to use.
 * doWork subscribes to received frames and then sends GetInfo. onEvent waits for the GetInfo
 * reply, maps its stackSvn to a chip type and layout, publishes the layout as the task output and
 * finishes. If the send fails, or no reply arrives before the task expires, the task finishes with
 * an error. onCleanup drops the frame subscription.
 */
package com.ralmetro.ble.gr.libdfu.task.sub;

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

public class ChipSelectionTask extends Task implements IEventListener<IFrameSdu4Rx> {
    @TaskParameter
    private ITransceiver txrx;

    @TaskOutput
    protected MemoryLayout chipLayout = MemoryLayout.GR552x; // Default chip memory layout, use this if try reading frame fails.
    public ChipType chipType = ChipType.UNKNOWN_CHIP;
    private Event<IFrameSdu4Rx> rxEvent;
    public int dfuVersion;

    public MemoryLayout getChipLayout() {
        return chipLayout;
    }

    public ChipType getChipType(){
        return chipType;
    }

    @Override
    protected int doWork() {
        // The task subscribes before sending, so a reply that arrives quickly still reaches
        // onEvent.
        rxEvent = txrx.evtRcvFrame().subEvent();
        rxEvent.setExecutor(getExecutor());
        rxEvent.register(this);

        // Query chip information with the GetInfo command.
        XEmpty sdu = Cmd.GetInfo.getTxSdu();
        if(txrx.send(Cmd.GetInfo.CODE, sdu)){
            // After a successful send the task returns 3*1000 and waits for the reply;
            // onTaskExpired reports the timeout.
            return 3*1000;
        }else {
            // Command send error, quit immediately.
            finishedWithError(876, "Failed to send command.");
            return 0;
        }
    }

    @Override
    protected void onTaskExpired() {
        finishedWithError("Upgrade failed: command reply timed out, please connect to the device and try again.");
    }

    @Override
    protected void onCleanup() {
        // rxEvent is null when doWork never subscribed or cleanup already ran, so repeated cleanup
        // is harmless.
        if (rxEvent != null) {
            rxEvent.clear();
            rxEvent = null;
        }
        super.onCleanup();
    }

    @Override
    public void onEvent(Object sender, int eventType, IFrameSdu4Rx frame) {
        // Frames with other codes are ignored, and the task keeps waiting.
        if (eventType == Cmd.GetInfo.CODE) {
            // Received GetInfo response. If response is a failure, quit immediately.
            XGetInfoResponse response = (XGetInfoResponse) frame;
            // A response value of 1 means success; any other value ends the task with error 67 and
            // no output.
            if (response.response == 1) {
                svnNumber2ChipType(response.stackSvn);
                // The layout is published only here, after svnNumber2ChipType has set chipLayout.
                setOutputParameter(MemoryLayout.class, chipLayout);
                finishedWithDone();
            } else {
                finishedWithError(67, "Failed to get info.");
            }
        }
    }

    /**
     * Compares stackSvn against each known chip's SvnNumber in turn and takes the first match.
     * Only the two GR5515 variants give GR551x. Every other known chip, and any unknown value
     * (which also sets UNKNOWN_CHIP), falls back to GR552x.
     */
    private void svnNumber2ChipType(int stackSvn){
        if(stackSvn == ChipType.GR5515_C1.SvnNumber){
            chipType = ChipType.GR5515_C1;
            chipLayout = MemoryLayout.GR551x;
        }else if(stackSvn == ChipType.GR5515_C4.SvnNumber){
            chipType = ChipType.GR5515_C4;
            chipLayout = MemoryLayout.GR551x;
        }else if(stackSvn == ChipType.GR5525_A0.SvnNumber){
            chipType = ChipType.GR5525_A0;
            chipLayout = MemoryLayout.GR552x;
        }else if(stackSvn == ChipType.GR5526_B0.SvnNumber){
            chipType = ChipType.GR5526_B0;
            chipLayout = MemoryLayout.GR552x;
        }else if(stackSvn == ChipType.GR5526_B1_B2.SvnNumber){
            chipType = ChipType.GR5526_B1_B2;
            chipLayout = MemoryLayout.GR552x;
        }else if(stackSvn == ChipType.GR5332_A0.SvnNumber){
            chipType = ChipType.GR5332_A0;
            chipLayout = MemoryLayout.GR552x;
        }else if(stackSvn == ChipType.GR5332_B0.SvnNumber){
            chipType = ChipType.GR5332_B0;
            chipLayout = MemoryLayout.GR552x;
        }else if(stackSvn == ChipType.GR5332_B0_1.SvnNumber){
            chipType = ChipType.GR5332_B0_1;
            chipLayout = MemoryLayout.GR552x;
        } else {
            chipType = ChipType.UNKNOWN_CHIP;
            chipLayout = MemoryLayout.GR552x;
        }
    }

    /**
     * Static form of the layout rule that leaves the fields unchanged. For example, an svn equal
     * to GR5515_C4.SvnNumber gives GR551x, and any other value gives GR552x.
     */
    public static MemoryLayout stackSvn2Layout(int svn) {
        // Is 5515 or 5512?
        if (svn == ChipType.GR5515_C4.SvnNumber || svn == ChipType.GR5515_C1.SvnNumber) {
            return MemoryLayout.GR551x;
        } else {
            return MemoryLayout.GR552x;
        }
    }
}
