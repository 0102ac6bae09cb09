/*
 * Takes the image list that GetImgListTask publishes under "imgInfoList", so that task must run
 * first in the same queue. It builds a copy of the list in which every valid entry whose footprint
 * overlaps the new firmware's range is replaced by an all-0xFF entry. The footprint is the app
 * size plus signature and tail. The list keeps its order and length. With no overlap the task
 * finishes at once; otherwise, when allowed, it writes the whole copy back with one SystemConfig
 * update and waits for the device's reply.
 */
package com.ralmetro.ble.gr.libdfu.task.sub;

import com.ralmetro.ble.gr.libdfu.define.MemoryLayout;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.Cmd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XSystemConfig;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XSystemConfigResponse;
import com.ralmetro.ble.gr.libdfu.dfu.entity.DfuFile;
import com.ralmetro.ble.gr.libdfu.dfu.entity.ImgInfo;
import com.ralmetro.ble.libcomx.event.Event;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.task.TaskParameter;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.transceiver.ITransceiver;
import com.ralmetro.ble.libcomx.util.HexReader;
import com.ralmetro.ble.libcomx.util.IntUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds image list entries whose range overlaps the new image. Without leave to overwrite it
 * fails with ERROR_OVERLAP; with it, those entries are erased (0xFF) and the list is written back.
 */
public class TidyImgInfoListTask extends Task implements IEventListener<IFrameSdu4Rx> {
    public static final int ERROR_OVERLAP = 230;

    @TaskParameter
    private ITransceiver txrx;
    @TaskParameter
    private MemoryLayout chipLayout;
    @TaskParameter
    private DfuFile dfuFile;

    /**
     * Defaults to false, so unless setCanOverwrite(true) is called, any overlap ends in
     * ERROR_OVERLAP.
     */
    private boolean canOverwrite;
    private Event<IFrameSdu4Rx> rxEvent;

    public TidyImgInfoListTask setCanOverwrite(boolean canOverwrite) {
        this.canOverwrite = canOverwrite;
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected int doWork() {
        List<ImgInfo> list = (List<ImgInfo>) getInputParameter(GetImgListTask.OUTPUT_IMG_LIST);
        int base = dfuFile.getImgInfo().getBootInfo().getLoadAddr();
        int size = dfuFile.getFirmware().length;
        // Template for an erased slot: ImgInfo.SIZE bytes of 0xFF, deserialized into a fresh
        // ImgInfo for each hit.
        byte[] erased = new byte[ImgInfo.SIZE];
        Arrays.fill(erased, (byte) 0xFF);

        List<ImgInfo> tidy = new ArrayList<>();
        boolean overlap = false;
        for (ImgInfo info : list) {
            // Entries without the pattern are kept as they are and never count as overlapping.
            // Example: a new image of 0x8000 bytes at some base overlaps an entry loaded at base +
            // 0x4000, since the two share the bytes from base + 0x4000 up to base + 0x7FFF.
            if (info.getPatern() == ImgInfo.PATTERN && IntUtil.memoryOverlap(base, size,
                    info.getBootInfo().getLoadAddr(), info.getBootInfo().getAppSize() + DfuFile.SIGN_SIZE + DfuFile.TAIL_SIZE)) {
                overlap = true;
                // Only the loop variable is replaced, so the input list keeps its entries and only
                // tidy holds the erased one.
                info = new ImgInfo();
                info.deserialize(new HexReader(erased));
            }
            tidy.add(info);
        }
        // Without an overlap nothing is written, and the device's list stays as it was.
        if (!overlap) {
            finishedWithDone();
            return 0;
        }
        if (!canOverwrite) {
            finishedWithError(ERROR_OVERLAP, "The firmware overlaps an existing firmware.");
            return 0;
        }

        // The listener is registered before sending, as in GetImgListTask, so the reply cannot be
        // missed.
        rxEvent = txrx.evtRcvFrame().subEvent();
        rxEvent.setExecutor(getExecutor());
        rxEvent.register(this);
        XSystemConfig sdu = Cmd.SystemConfig.getTxSdu();
        // true makes this an update: the tidied list is written starting at IMG_LIST.address.
        sdu.opUdate = true;
        sdu.address = chipLayout.IMG_LIST.address;
        sdu.imgInfos.addAll(tidy);
        if (!txrx.send(Cmd.SystemConfig.CODE, sdu)) {
            finishedWithError(876, "Failed to send command.");
            return 0;
        }
        // The task waits up to 5000 for onEvent to report the device's answer.
        return 5000;
    }

    @Override
    public void onEvent(Object sender, int type, IFrameSdu4Rx rx) {
        // Only response 1 confirms the write; any other value fails the task.
        if (type == Cmd.SystemConfig.CODE) {
            if (((XSystemConfigResponse) rx).response == 1) {
                finishedWithDone();
            } else {
                finishedWithError(67, "Failed to update the image list.");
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
