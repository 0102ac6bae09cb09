/*
 * Drives a firmware download as one queue: chip type, current boot info, image list, overlap
 * check, image list tidying and finally the upload. The transceiver and DfuFile are placed in the
 * queue as output parameters for those tasks. The settings from the setters are read when start
 * runs, except the listener, which is read as each event arrives. The upload task is one
 * long-lived instance whose progress reaches the listener on the main thread.
 */
package com.ralmetro.ble.gr.libdfu.task;

import com.ralmetro.ble.gr.libdfu.dfu.entity.DfuFile;
import com.ralmetro.ble.gr.libdfu.task.sub.ChipSelectionTask;
import com.ralmetro.ble.gr.libdfu.task.sub.CheckOverlayTask;
import com.ralmetro.ble.gr.libdfu.task.sub.GetCurrentBootInfoTask;
import com.ralmetro.ble.gr.libdfu.task.sub.GetImgListTask;
import com.ralmetro.ble.gr.libdfu.task.sub.TidyImgInfoListTask;
import com.ralmetro.ble.gr.libdfu.task.sub.UploadDfuFileTask;
import com.ralmetro.ble.gr.libdfu.task.util.UiExec;
import com.ralmetro.ble.libcomx.ILogger;
import com.ralmetro.ble.libcomx.task.ITaskResult;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.task.TaskQueue;
import com.ralmetro.ble.libcomx.transceiver.ITransceiver;

/**
 * Firmware download over the old protocol: chip type, boot info, image list, overlap checks,
 * then the download. Listener calls run on the main thread.
 */
public class DeviceFirmwareUpdate {
    public interface Listener {
        void onDfuStart();

        void onDfuProgressUpdate(int percent);

        void onDfuComplete();

        void onDfuCanceled();

        void onDfuErrorFirmwareOverlap();

        void onDfuError(String message, Error error);
    }

    private final UiExec uiExec = new UiExec();
    /**
     * Created once so its progress handler is registered only a single time in the constructor,
     * however many starts follow; getUploadDfuFileTask exposes this same instance.
     */
    private final UploadDfuFileTask uploadTask = new UploadDfuFileTask();
    private ILogger logger;
    private Listener listener;
    private ITransceiver transceiver;
    private DfuFile dfuFile;
    private boolean overwriteFw;
    /**
     * null selects DFU mode; a value selects copy mode at that address.
     */
    private Integer copyAddress;
    private boolean reset = true;
    private TaskQueue queue;

    public DeviceFirmwareUpdate() {
        uploadTask.evtProgress().setExecutor(uiExec).register2((sender, type, percent) -> {
            if (listener != null) listener.onDfuProgressUpdate(percent);
        });
    }

    public void setLogger(ILogger logger) {
        this.logger = logger;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setTransceiver(ITransceiver transceiver) {
        this.transceiver = transceiver;
    }

    public void setDfuFile(DfuFile dfuFile) {
        this.dfuFile = dfuFile;
    }

    public void setOverwriteFw(boolean overwriteFw) {
        this.overwriteFw = overwriteFw;
    }

    /**
     * The image is written at address (4K aligned) instead of its load address.
     */
    public void setAsCopyMode(int address) {
        copyAddress = address;
    }

    public void setAsDfuMode(boolean reset) {
        copyAddress = null;
        // Only this method changes reset, which starts as true; setAsCopyMode leaves it as it was.
        this.reset = reset;
    }

    public UploadDfuFileTask getUploadDfuFileTask() {
        return uploadTask;
    }

    public void start() {
        // A new queue replaces the previous one, so cancel aborts only the latest run.
        queue = new TaskQueue();
        queue.setLogger(logger);
        queue.setAbortOnException(true);
        queue.setOneshot(true);
        // The transceiver and file go to the queue as output parameters, not to the tasks
        // directly.
        queue.setOutputParameter(ITransceiver.class, transceiver);
        queue.setOutputParameter(DfuFile.class, dfuFile);
        queue.addTask2(new ChipSelectionTask()).setName("GetChipType");
        queue.addTask2(new GetCurrentBootInfoTask()).setName("GetCurrentBootInfo");
        queue.addTask2(new GetImgListTask()).setName("GetImgList");
        // copyAddress is null here in DFU mode.
        queue.addTask2(new CheckOverlayTask().setStartAddressInFlash(copyAddress, false, false)).setName("CheckOverlay");
        queue.addTask2(new TidyImgInfoListTask().setCanOverwrite(overwriteFw)).setName("TidyImgInfoList");
        // The mode is set on the shared upload task at every start, so a mode chosen for an
        // earlier run does not linger.
        if (copyAddress != null) {
            uploadTask.setAsCopyMode(copyAddress);
        } else {
            uploadTask.setAsDfuMode(reset);
        }
        queue.addTask2(uploadTask).setName("BurnDfuFile");
        queue.evtStart().setExecutor(uiExec).register2((sender, type, data) -> {
            if (listener != null) listener.onDfuStart();
        });
        queue.evtFinished().setExecutor(uiExec).register2((sender, type, result) -> onFinished(result));
        queue.start(null, null);
    }

    private void onFinished(ITaskResult result) {
        if (listener == null) return;
        // A result without an error is a success. Otherwise the code checks, in this order, for a
        // cancel, the tidy task's overlap code, and then falls back to a generic error.
        if (result.getError() == null) {
            listener.onDfuComplete();
        } else if (result.getCode() == Task.CODE_ABORTED) {
            listener.onDfuCanceled();
        } else if (result.getCode() == TidyImgInfoListTask.ERROR_OVERLAP) {
            listener.onDfuErrorFirmwareOverlap();
        } else {
            listener.onDfuError(result.getError().getMessage(), result.getError());
        }
    }

    public void cancel() {
        // Does nothing before the first start.
        if (queue != null) queue.abort();
    }
}
