/*
 * Two independent actions share the transceiver and listener. start runs a queue that identifies
 * the chip and fetches the image list, then hands only the entries with a valid pattern to the
 * listener. reset sends a Reset command carrying a chosen image's boot info and reports whether
 * the device accepted it. Both deliver listener calls through uiExec, and reset needs no prior
 * start, only a transceiver.
 */
package com.ralmetro.ble.gr.libdfu.task;

import com.ralmetro.ble.gr.libdfu.dfu.cmd.Cmd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XEmptyResponse;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XReset;
import com.ralmetro.ble.gr.libdfu.dfu.entity.ImgInfo;
import com.ralmetro.ble.gr.libdfu.task.sub.ChipSelectionTask;
import com.ralmetro.ble.gr.libdfu.task.sub.GetChipInfoTask;
import com.ralmetro.ble.gr.libdfu.task.sub.GetImgListTask;
import com.ralmetro.ble.gr.libdfu.task.util.UiExec;
import com.ralmetro.ble.libcomx.ILogger;
import com.ralmetro.ble.libcomx.task.TaskQueue;
import com.ralmetro.ble.libcomx.transceiver.ITransceiver;
import com.ralmetro.ble.libcomx.util.TransceiverTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the valid images on the device and boots a chosen one (Reset with its boot info).
 * Listener calls run on the main thread.
 */
public class DeviceImgSelect {
    public interface Listener {
        void onUpdateImgList(List<ImgInfo> imgList);

        void onResetComplete();

        void onError(String msg, Error err);
    }

    private final UiExec uiExec = new UiExec();
    private ILogger logger;
    private Listener listener;
    private ITransceiver transceiver;
    /**
     * start reads this to pick GetChipInfoTask instead of ChipSelectionTask.
     */
    private boolean newOTAVersion;

    /**
     * Returns this so the setters can be chained; setTransceiver does not.
     */
    public DeviceImgSelect setLogger(ILogger logger) {
        this.logger = logger;
        return this;
    }

    public DeviceImgSelect setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public void setTransceiver(ITransceiver transceiver) {
        this.transceiver = transceiver;
    }

    /**
     * The new OTA protocol reads the chip with GetChipInfoTask.
     */
    public void setNewOTAVersion(boolean newOTAVersion) {
        this.newOTAVersion = newOTAVersion;
    }

    @SuppressWarnings("unchecked")
    public void start() {
        TaskQueue queue = new TaskQueue();
        queue.setLogger(logger);
        queue.setAbortOnException(true);
        queue.setOneshot(true);
        // The transceiver goes to the queue as an output parameter rather than to the tasks
        // themselves.
        queue.setOutputParameter(ITransceiver.class, transceiver);
        if (newOTAVersion) {
            queue.addTask2(new GetChipInfoTask()).setName("GetChipInfo");
        } else {
            queue.addTask2(new ChipSelectionTask()).setName("GetChipType");
        }
        queue.addTask2(new GetImgListTask()).setName("GetImgList");
        queue.evtFinished().setExecutor(uiExec).register2((sender, type, result) -> {
            if (listener == null) return;
            // On an error the list is not read at all.
            if (result.getError() != null) {
                listener.onError(result.getError().getMessage(), result.getError());
                return;
            }
            List<ImgInfo> valid = new ArrayList<>();
            // The list comes from the queue's input parameters under
            // GetImgListTask.OUTPUT_IMG_LIST, and the cast is unchecked. Entries whose pattern is
            // not 0x4744, such as erased ones reading 0xFFFF, are dropped, so four entries with
            // two erased yield two.
            for (ImgInfo info : (List<ImgInfo>) queue.getInputParameter(GetImgListTask.OUTPUT_IMG_LIST)) {
                if (info.getPatern() == ImgInfo.PATTERN) valid.add(info);
            }
            listener.onUpdateImgList(valid);
        });
        queue.start(null, null);
    }

    public void reset(ImgInfo img) {
        XReset sdu = Cmd.Reset.getTxSdu();
        // Only the boot info of the chosen image is sent; its pattern, version and comment are
        // not.
        sdu.info = img.getBootInfo();
        TransceiverTask task = new TransceiverTask();
        task.setTransceiver(transceiver).setRequest(Cmd.Reset.CODE, sdu).setExpectResponseCode(Cmd.Reset.CODE);
        task.setLogger(logger);
        task.evtFinished().setExecutor(uiExec).register2((sender, type, result) -> {
            if (listener == null) return;
            if (result.getError() != null) {
                listener.onError(result.getError().getMessage(), result.getError());
            } else if (((XEmptyResponse) task.getResponse()).response != 1) {
                listener.onError("Reset failed.", null);
            } else {
                listener.onResetComplete();
            }
        });
        task.start(null, null);
    }
}
