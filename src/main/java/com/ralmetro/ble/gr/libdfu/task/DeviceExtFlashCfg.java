/*
 * Runs a two-step queue: a ConfigExtFlash request with the caller's settings, then a GetExtFlashId
 * request for the external flash, each expecting a reply with its own command code. When the queue
 * finishes, the outcome is sorted into cancel, error, bad status or success and passed to the
 * listener through uiExec. setTranceiver must be called before start, because both tasks take the
 * transceiver when they are built.
 */
package com.ralmetro.ble.gr.libdfu.task;

import com.ralmetro.ble.gr.libdfu.dfu.cmd.Cmd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XConfigExtFlash;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XEmptyResponse;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XGetFlashInfoResponse;
import com.ralmetro.ble.gr.libdfu.task.util.UiExec;
import com.ralmetro.ble.libcomx.ILogger;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.task.TaskQueue;
import com.ralmetro.ble.libcomx.transceiver.ITransceiver;
import com.ralmetro.ble.libcomx.util.TransceiverTask;

/**
 * Configures the external flash pins (ConfigExtFlash), then reads the flash id to prove it works.
 * Listener calls run on the main thread.
 */
public class DeviceExtFlashCfg {
    public interface Listener {
        void onExtFlashCfgStart();

        void onExtFlashCfgComplete(int flashId);

        void onExtFlashCfgCanceled();

        void onExtFlashCfgError(String message, Error error);
    }

    private final UiExec uiExec = new UiExec();
    private ILogger logger;
    private Listener listener;
    private ITransceiver transceiver;

    public void setLogger(ILogger logger) {
        this.logger = logger;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setTranceiver(ITransceiver transceiver) {
        this.transceiver = transceiver;
    }

    /**
     * Each call builds new tasks and a new queue and keeps no reference to them.
     */
    public void start(XConfigExtFlash cfg) {
        TransceiverTask cfgTask = new TransceiverTask().setTransceiver(transceiver)
                .setRequest(Cmd.ConfigExtFlash.CODE, cfg).setExpectResponseCode(Cmd.ConfigExtFlash.CODE);
        TransceiverTask idTask = new TransceiverTask().setTransceiver(transceiver)
                .setRequest(Cmd.GetExtFlashId.CODE, Cmd.GetExtFlashId.getTxSdu().setFlashType(true))
                .setExpectResponseCode(Cmd.GetExtFlashId.CODE);
        TaskQueue queue = new TaskQueue();
        queue.setLogger(logger);
        queue.setAbortOnException(true);
        queue.setOneshot(true);
        queue.addTask2(cfgTask).setName("ConfigExtFlash");
        queue.addTask2(idTask).setName("GetExtFlashId");
        queue.evtStart().setExecutor(uiExec).register2((sender, type, data) -> {
            if (listener != null) listener.onExtFlashCfgStart();
        });
        queue.evtFinished().setExecutor(uiExec).register2((sender, type, result) -> {
            // The listener is read when the event fires, so it can be set or replaced after start.
            if (listener == null) return;
            // Abort is checked before the error, so a cancel is reported as a cancel whatever
            // error it carries.
            if (result.getCode() == Task.CODE_ABORTED) {
                listener.onExtFlashCfgCanceled();
            } else if (result.getError() != null) {
                listener.onExtFlashCfgError(result.getError().getMessage(), result.getError());
            } else if (((XEmptyResponse) cfgTask.getResponse()).response != 1
                    || ((XGetFlashInfoResponse) idTask.getResponse()).response != 1) {
                listener.onExtFlashCfgError("The external flash does not answer.", null);
            } else {
                listener.onExtFlashCfgComplete(((XGetFlashInfoResponse) idTask.getResponse()).id);
            }
        });
        queue.start(null, null);
    }
}
