/*
 * Builds a new one-shot TaskQueue for each session. The queue holds an optional FlashSelectTask
 * for resources, then the EraseWriteTask, then StartCopyTask in copy mode or WirteBootInfoTask for
 * a plain image. Queue and write events reach the callback through a UiExec. The finished handler
 * clears busy, stops the profile's speedometer, detaches the write task's listeners and turns the
 * result into exactly one callback. busy and runningTask are the only state that outlives a call,
 * and cancel aborts the queue held in runningTask.
 */
package com.ralmetro.ble.gr.toolbox.app.libfastdfu;

import android.content.Context;

import com.ralmetro.ble.gr.libdfu.dfu.entity.DfuFile;
import com.ralmetro.ble.gr.libdfu.dfu.entity.ImgInfo;
import com.ralmetro.ble.gr.libdfu.task.util.UiExec;
import com.ralmetro.ble.gr.toolbox.app.libfastdfu.task.FastDfuProfile;
import com.ralmetro.ble.gr.toolbox.app.libfastdfu.task.FlashSelectTask;
import com.ralmetro.ble.gr.toolbox.app.libfastdfu.task.StartCopyTask;
import com.ralmetro.ble.gr.toolbox.app.libfastdfu.task.WirteBootInfoTask;
import com.ralmetro.ble.libble.v2.impl.procedure.CharacteristicWrite;
import com.ralmetro.ble.libcomx.ILogger;
import com.ralmetro.ble.libcomx.event.Event;
import com.ralmetro.ble.libcomx.event.EventDisposer;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.ITask;
import com.ralmetro.ble.libcomx.task.ITaskResult;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.task.TaskQueue;
import com.ralmetro.ble.libcomx.util.HexBuilder;
import com.ralmetro.ble.libcomx.util.HexReader;

import java.io.InputStream;

/**
 * Runs one fast DFU session over the fast DFU service of a connected device as a single task
 * queue: erase (with progress), raw data straight to flash, the device's byte sum checked against
 * the file, then the image is booted (or copied from the copy address). A second session is
 * refused while one runs.
 */
public class FastDfu {
    /**
     * Reported instead of the queue's own code when the flash selection step has an error.
     */
    public static final int ERR_NO_EXT_FLASH = 114;
    /**
     * Raised by EraseWriteTask when the range at the copy address intersects the range at the load
     * address.
     */
    public static final int ERR_COPY_COLLISION = 115;
    /**
     * Raised by EraseWriteTask when the device answers the erase with a status other than 1.
     */
    public static final int ERR_OVERLAP = 230;

    private ILogger logger;
    private FastDfuProgressCallback listener;
    /**
     * Set just before the queue starts and cleared only in the finished handler, so it covers the
     * whole session.
     */
    private boolean busy;
    /**
     * Still points at the last queue after that queue finishes; busy being false then keeps cancel
     * from aborting it.
     */
    private ITask runningTask;

    public void setLogger(ILogger logger) {
        this.logger = logger;
    }

    public void setListener(FastDfuProgressCallback listener) {
        this.listener = listener;
    }

    /**
     * With no copy address and no resource flag, the image is written at its load address and
     * WirteBootInfoTask follows.
     */
    public boolean startDfu(Context context, FastDfuProfile profile, InputStream is) {
        return start(profile, is, null, false, false, 0);
    }

    /**
     * The image is written at copyAddr, then the device copies it to its load address.
     */
    public boolean startDfuInCopyMode(Context context, FastDfuProfile profile, InputStream is, int copyAddr) {
        // copyAddr becomes both the write address and the source that StartCopyTask is given.
        return start(profile, is, copyAddr, false, false, 0);
    }

    /**
     * The whole file is written as raw data at startAddr of the internal or external flash.
     */
    public boolean startUpdateResource(Context context, FastDfuProfile profile, InputStream is, boolean extFlash, int startAddr) {
        return start(profile, is, null, true, extFlash, startAddr);
    }

    /**
     * Returns false when no session is running. An abort ends in onDfuError(-2, "ABORT", ..).
     */
    public boolean cancel() {
        if (busy && runningTask != null) {
            runningTask.abort();
            return true;
        }
        return false;
    }

    private boolean start(FastDfuProfile profile, InputStream is, Integer copyAddr, boolean resource, boolean extFlash, int startAddr) {
        // A call made while a session runs is refused without reading the stream.
        if (busy) return false;
        // The file is read now: callers close the stream when this returns.
        DfuFile dfuFile = new DfuFile();
        // The file is loaded on the calling thread, before any task exists.
        dfuFile.load(is);
        // In resource mode imgInfo is never dereferenced, so a file without image info can still
        // be written.
        ImgInfo imgInfo = dfuFile.getImgInfo();
        byte[] data = dfuFile.getFirmware();

        TaskQueue taskQueue = new TaskQueue();
        taskQueue.setLogger(logger);
        taskQueue.setAbortOnException(true);
        taskQueue.setOneshot(true);
        // The profile is published as a queue parameter keyed by its class, for tasks that take it
        // as an input.
        taskQueue.setOutputParameter(FastDfuProfile.class, profile);

        // The write task is present in every mode; only its address and copyDest change.
        final EraseWriteTask writeTask = new EraseWriteTask(profile, data, dfuFile.getFileChecksum());
        final FlashSelectTask flashSelectTask = resource ? new FlashSelectTask(extFlash) : null;
        if (resource) {
            taskQueue.addTask2(flashSelectTask).setName("FlashSelect");
            // Resource data goes to startAddr, and FlashSelect runs before the write.
            writeTask.address = startAddr;
        } else if (copyAddr != null) {
            // Copy mode writes at copyAddr and records the load address so EraseWriteTask can
            // reject overlapping ranges.
            writeTask.address = copyAddr;
            writeTask.copyDest = imgInfo.getBootInfo().getLoadAddr();
        } else {
            writeTask.address = imgInfo.getBootInfo().getLoadAddr();
        }
        taskQueue.addTask2(writeTask).setName("EraseWrite");
        if (copyAddr != null) {
            // Copy mode hands the copy over to StartCopyTask with the source address and length; a
            // resource session ends after the write.
            taskQueue.addTask2(new StartCopyTask(profile, imgInfo, copyAddr, data.length)).setName("StartCopy");
        } else if (!resource) {
            taskQueue.addTask2(new WirteBootInfoTask(profile, imgInfo)).setName("WriteBootInfo");
        }

        UiExec uiExec = new UiExec();
        // listener is read when each event fires, so setListener can change or clear the callback
        // during a session.
        taskQueue.evtStart().setExecutor(uiExec).register2((IEventListener<Void>) (sender, type, v) -> {
            if (listener != null) listener.onDfuStart();
        });
        taskQueue.evtFinished().setExecutor(uiExec).register2((IEventListener<ITaskResult>) (sender, type, result) -> {
            // Runs on every outcome, abort included, so a later start is accepted again.
            busy = false;
            profile.getSpeedometer().stop();
            // Drops the erase and progress listeners registered below so they do not stay on the
            // finished task.
            writeTask.evtErase.clear();
            writeTask.evtProgress().clear();
            if (listener == null) return;
            if (result.getError() == null) {
                listener.onDfuComplete();
            } else if (result.getCode() == Task.CODE_ABORTED) {
                // A cancel lands here with the queue's abort code and the fixed message "ABORT".
                listener.onDfuError(result.getCode(), "ABORT", result.getError());
            } else {
                // the device leaves the flash selection unanswered when it has no such flash
                int code = flashSelectTask != null && flashSelectTask.getError() != null ? ERR_NO_EXT_FLASH : result.getCode();
                listener.onDfuError(code, result.getError().getMessage(), result.getError());
            }
        });
        writeTask.evtErase.setExecutor(uiExec).register2((IEventListener<Integer>) (sender, type, percent) -> {
            if (listener != null) listener.onDfuErase(percent);
        });
        writeTask.evtProgress().setExecutor(uiExec).register2((IEventListener<Integer>) (sender, type, percent) -> {
            if (listener != null) listener.onDfuProgress(percent);
        });

        // busy is set only after every listener has been registered, right before the queue
        // starts.
        busy = true;
        runningTask = taskQueue;
        taskQueue.start(null, null);
        // true only means the session started; its outcome arrives later through the callback.
        return true;
    }

    /**
     * CMD_ERASE for the target range (answered sector by sector), the data written without
     * response on the data characteristic, then CMD_END, whose byte sum must match the file's.
     */
    private static class EraseWriteTask extends Task implements IEventListener {
        /**
         * Upper limit for each packet of the large write; the data is sent in packets no larger
         * than this.
         */
        private static final int MAX_PACKET = 244;

        /**
         * Posts with the same EVT_PROGRESS id as the task's own progress event; FastDfu tells the
         * two apart by subscribing to each event object separately.
         */
        final Event<Integer> evtErase = new Event<>(this, EVT_PROGRESS);
        /**
         * Flash address where both the erase and the data start; FastDfu sets it before the queue
         * starts.
         */
        int address;
        /** the load address a copy goes to, null when not copying */
        Integer copyDest;
        private final FastDfuProfile profile;
        private final byte[] data;
        private final int checksum;
        private final EventDisposer eventDisposer = new EventDisposer();
        private CharacteristicWrite dataWrite;

        EraseWriteTask(FastDfuProfile profile, byte[] data, int checksum) {
            this.profile = profile;
            this.data = data;
            this.checksum = checksum;
        }

        @Override
        protected int doWork() {
            // The ranges [address, address + length) and [copyDest, copyDest + length) must not
            // intersect. For 0x10000 bytes with copyDest 0x01030000, address 0x01040000 passes
            // because 0x01040000 < 0x01040000 fails, but address 0x0103F000 collides.
            if (copyDest != null && address < copyDest + data.length && copyDest < address + data.length) {
                finishedWithError(ERR_COPY_COLLISION, "The copy address collides with the load address.");
                return 0;
            }
            // Command notifications are subscribed before anything is sent, are delivered on the
            // task's executor, and are tracked by eventDisposer so onCleanup can remove them.
            profile.getFdsCmd().evtNotify().subEvent().setExecutor(getExecutor()).setDisposer(eventDisposer).register(this);
            // The data write is prepared here but started only after the erase has been reported
            // complete.
            dataWrite = (CharacteristicWrite) profile.getFdsData().writeByCommand(null, false);
            dataWrite.setLargeValue(data, 0, data.length);
            dataWrite.setUpperLimitOfPacket(MAX_PACKET);
            // Each packet's progress is reported, and each report also renews the task timeout.
            dataWrite.setDebounceProgressEvent(false);
            dataWrite.evtProgress().subEvent().setExecutor(getExecutor()).setDisposer(eventDisposer).register(this);
            dataWrite.evtFinished().subEvent().setExecutor(getExecutor()).setDisposer(eventDisposer).register(this);
            // Erase payload is start then length, 4 bytes each; for example, address 0x01040000
            // with 0x10000 bytes.
            sendCmd(FastDfuProfile.CMD_ERASE, new HexBuilder(8).put(address, 4).put(data.length, 4).getBuffer());
            // 10000 covers waiting for the first erase answer; every later answer and every data
            // progress event renews it.
            return 10_000;
        }

        private void sendCmd(int cmd, byte[] payload) {
            // A frame is the 4-byte magic, the 1-byte command and the payload, so CMD_END is 5
            // bytes long.
            HexBuilder frame = new HexBuilder(5 + payload.length);
            frame.put(FastDfuProfile.CMD_MAGIC, 4).put(cmd, 1).put(payload);
            // Only the device's notification answer is acted on; the outcome of this command write
            // itself is not checked.
            profile.getFdsCmd().writeByCommand(frame.getBuffer(), false).start(this, null);
        }

        @Override
        protected void onCleanup() {
            super.onCleanup();
            // Removes every subscription that doWork registered through eventDisposer.
            eventDisposer.disposeAll(this);
        }

        @Override
        public void onEvent(Object sender, int evtId, Object evtData) {
            // Events from the data write are handled here; everything else is treated as a command
            // notification.
            if (sender == dataWrite) {
                if (evtId == EVT_PROGRESS) {
                    publishProgress((Integer) evtData);
                    refreshTaskTimeout();
                } else if (evtId == EVT_FINISHED) {
                    ITaskResult res = (ITaskResult) evtData;
                    if (res.getError() != null) {
                        // A failed data write ends the task with that write's own code and error.
                        finished(res.getCode(), res.getError());
                    } else {
                        // All data is written, so the device is asked for its byte sum.
                        sendCmd(FastDfuProfile.CMD_END, new byte[0]);
                    }
                }
                return;
            }
            // Each reply starts with the echoed command and a status byte, read in that order.
            HexReader reply = new HexReader((byte[]) evtData);
            int cmd = reply.get(1);
            int status = reply.get(1);
            if (cmd == FastDfuProfile.CMD_ERASE) {
                if (status != 1) {
                    finishedWithError(ERR_OVERLAP, "The device refused to erase this range.");
                    return;
                }
                // Example: erased 3 of total 8 posts 3 * 100 / 8 = 37 percent.
                int erased = reply.get(2);
                int total = reply.get(2);
                evtErase.postEvent(erased * 100 / total);
                refreshTaskTimeout();
                // Writing starts only when the last sector is reported, and the speedometer starts
                // with it so erase time is not counted.
                if (erased == total) {
                    profile.getSpeedometer().start();
                    dataWrite.start(this, null);
                }
            } else if (cmd == FastDfuProfile.CMD_END) {
                // Both the status and the 4-byte sum must match; a status other than 1 fails even
                // when the sum matches.
                if (status == 1 && reply.get(4) == checksum) {
                    finishedWithDone();
                } else {
                    finishedWithError("Download failed: checksum verification failed.");
                }
            }
        }
    }
}
