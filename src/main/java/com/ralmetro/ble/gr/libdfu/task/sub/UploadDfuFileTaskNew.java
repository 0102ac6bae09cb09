/*
 * Uploads a DFU file's firmware to a device as a task, running a ProgramStart, data and ProgramEnd
 * command exchange over a transceiver and finishing with done or an error. One of the three setAs
 * methods must run before the task starts, because doWork rejects a mode of 0; they set the mode,
 * the fast flag and the target address. doWork checks inputs, subscribes to events and sends
 * ProgramStart, and every later step runs in onEvent, which dispatches on which object sent the
 * event. In normal mode each reply triggers the next ProgramFlash chunk from sendData; in fast
 * mode the device reports erase progress, then the whole image streams through one characteristic
 * write.
 */
package com.ralmetro.ble.gr.libdfu.task.sub;

import android.util.Log;

import com.ralmetro.ble.gr.libdfu.define.EncryptAndSignState;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.Cmd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XEmptyResponse;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XProgramEnd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XProgramEndResponse;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XProgramFlash;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XProgramStart;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XProgramStartResponse;
import com.ralmetro.ble.gr.libdfu.dfu.entity.DfuFile;
import com.ralmetro.ble.gr.libdfu.dfu.entity.ImgInfo;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.procedure.GBGattProcedureWrite;
import com.ralmetro.ble.libble.v2.impl.procedure.CharacteristicWrite;
import com.ralmetro.ble.libcomx.event.Event;
import com.ralmetro.ble.libcomx.event.EventDisposer;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.ITaskResult;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.task.TaskParameter;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.transceiver.ITransceiver;
import com.ralmetro.ble.libcomx.util.HexBuilder;
import com.ralmetro.ble.libcomx.util.HexReader;

/**
 * Acts as its own listener for transceiver frames and, in fast mode, for write progress, write
 * completion and written-packet events; onEvent tells them apart by comparing the sender with
 * transceiver, writeTask and tx.
 */
public class UploadDfuFileTaskNew extends Task implements IEventListener<Object> {
    public static int DFU_MODE_SINGLE = 1;
    public static int DFU_MODE_DOUBLE = 2;
    public static int DFU_MODE_RESOURCE = 3;
    public static final int EVT_SPEED_UPDATED = 0x000000AE;

    @TaskParameter
    private DfuFile dfuFile;
    @TaskParameter
    private ITransceiver transceiver;
    @TaskParameter
    private GBGattCharacteristic tx;

    /**
     * Built only in fast mode and stays null otherwise, which onCleanup checks before clearing its
     * listeners.
     */
    private GBGattProcedureWrite writeTask;

    private int dfuMode = 0;
    private boolean fastMode = false;
    private boolean wroteToExtFlash = false;
    private Event<IFrameSdu4Rx> evtRcv = null;


    /**
     * Flash address of the first firmware byte; each normal-mode chunk goes to saveAddress +
     * byteCountSent. For firmware modes doWork replaces it with the image's load address.
     */
    private int saveAddress = 0;
    private int eraseTotalPages = 0;

    /**
     * In normal mode counts chunk data and gives the next offset and percent; in fast mode sums
     * bytes from written-packet events. Both paths reset it to 0 when data transfer begins.
     */
    private int byteCountSent = 0;
    private long programStartTime = 0;
    /**
     * Bytes per second since programStartTime, recomputed after every chunk or written packet.
     */
    private int avgSpeedNow = 0;

    private final int upperLimitOfPacket  = 244; //要写入fastWriteBuffer区域，避免超过内部buffer区域。
    private final int ProgramFlashPacketLenExceptData =15; //ProgramFlash除数据外的报文长度

    final private EventDisposer eventDisposer = new EventDisposer();

    /**
     * Single mode writes the image to its own load address, so the address is cleared here and
     * later taken from ImgInfo.
     */
    public void setAsDfuMode(boolean fastMode) {
        dfuMode = DFU_MODE_SINGLE;
        this.fastMode = fastMode;
        wroteToExtFlash = false;
        saveAddress = 0;
    }

    /**
     * destAddr becomes the load address sent in ProgramStart and the base for chunk addresses.
     */
    public void setAsCopyMode(int destAddr, boolean fastMode) {
        dfuMode = DFU_MODE_DOUBLE;
        this.fastMode = fastMode;
        wroteToExtFlash = false;
        saveAddress = destAddr;
    }

    /**
     * The only mode where wroteToExtFlash can be true; startAddr is used as given because resource
     * uploads skip the ImgInfo step.
     */
    public void setAsResourceMode(boolean wroteToExtFlash, int startAddr, boolean fastMode) {
        dfuMode = DFU_MODE_RESOURCE;
        this.fastMode = fastMode;
        this.wroteToExtFlash = wroteToExtFlash;
        saveAddress = startAddr;
    }

    private void showStage(String message) {
        Log.d("DFU_DEBUG", message);
    }


    @Override
    protected int doWork() {
        // 参数检查
        showStage("UploadDfuFileTaskNew");
        // Each failure path reports through a finished method and returns 0 instead of a timeout.
        if(dfuFile==null || transceiver==null || dfuMode ==0 || tx == null)
        {
            finishedWithError("dfuFile==null || transceiver==null || dfuMode ==0 || tx == null.");
            return 0;
        }

        byte[] firmware = dfuFile.getFirmware();
        // Missing or empty firmware ends the task at once with code 0 and no error, before
        // anything is subscribed or sent.
        if (firmware == null || firmware.length == 0) {
            finished(0,null);
            return 0;
        }

        // Resource uploads skip the DFU validity check; only single and copy modes need a valid
        // image.
        if (dfuMode == DFU_MODE_SINGLE || dfuMode == DFU_MODE_DOUBLE) {
            if (!dfuFile.isValidDfuFile()) {
                finishedWithError("The firmware is not available.");
                return 0;
            }
        }

        // The write procedure gets the whole firmware now but is started only when the
        // erase-finished reply arrives; packets are capped at 244 bytes.
        if (fastMode) {
            writeTask = tx.writeByCommand(null,false);
            ((CharacteristicWrite)writeTask).setLargeValue(firmware,0,firmware.length);
            ((CharacteristicWrite)writeTask).setUpperLimitOfPacket(upperLimitOfPacket);
            writeTask.evtProgress().subEvent().setExecutor(getExecutor()).setDisposer(eventDisposer).register(this);
            writeTask.evtFinished().subEvent().setExecutor(getExecutor()).setDisposer(eventDisposer).register(this);
            // Debouncing is off so every progress step reaches onEvent and refreshes the timeout.
            writeTask.setDebounceProgressEvent(false);
            tx.evtWritten().subEvent().setExecutor(getExecutor()).setDisposer(eventDisposer).register(this);
        }

        // Subscribing before ProgramStart is sent means its reply cannot arrive unheard.
        evtRcv = transceiver.evtRcvFrame().subEvent();
        evtRcv.setExecutor(getExecutor());
        evtRcv.register(this);


        XProgramStart cmdTx = Cmd.ProgramStart.getTxSdu();
        if (dfuMode == DFU_MODE_RESOURCE)//资源文件下载
        {
            cmdTx.programResourceToFlash(wroteToExtFlash, saveAddress, dfuFile.getFirmware().length, fastMode);
        } else {
            ImgInfo imgInfo = dfuFile.getImgInfo();
            // Serializing and deserializing yields a separate ImgInfo, so changing its load
            // address leaves the copy held by dfuFile unchanged.
            if (dfuMode == DFU_MODE_DOUBLE) { //发送复制模式的ProgramStart指令时，修改ImgInfo中加载地址为准备CopyImg到的地址
                int serializeSize = imgInfo.getSerializeSize();
                HexBuilder hexBuilder = new HexBuilder(serializeSize);
                imgInfo.serialize(hexBuilder);
                imgInfo = new ImgInfo();
                imgInfo.deserialize(new HexReader(hexBuilder.getBuffer()));
                imgInfo.getBootInfo().setLoadAddr(saveAddress);
            }

            // An encrypted but unsigned file matches no branch and keeps None.
            EncryptAndSignState es = EncryptAndSignState.None;
            if ((!dfuFile.isEncrypted()) && (!dfuFile.isSigned()))
                es = EncryptAndSignState.None;
            else if ((!dfuFile.isEncrypted()) && dfuFile.isSigned())
                es = EncryptAndSignState.SIGN_ONLY;
            else if (dfuFile.isEncrypted() && dfuFile.isSigned())
                es = EncryptAndSignState.ENCRYPT_AND_SIGN_STATE;

            cmdTx.programFirmwareFlash(imgInfo,
                    wroteToExtFlash,
                    fastMode, es);
            // Single mode picks up the file's load address; copy mode reads back the destAddr set
            // above.
            saveAddress = imgInfo.getBootInfo().getLoadAddr();
        }

        showStage("ProgramStart");
        if (!transceiver.send(Cmd.ProgramStart.CODE, cmdTx)) {
            finishedWithError(CODE_ERROR, "Failed to send ProgramStart command.");
            return 0;
        }

        // Timeout for the ProgramStart reply; each refreshTaskTimeout call in onEvent restarts it.
        return 5000; //5 seconds timeout
    }

    @Override
    protected void onCleanup() {
        // Listener removal mirrors doWork: fast-mode subscriptions only when fastMode is set, then
        // the frame subscription, set to null so a second cleanup skips it.
        if(fastMode)
        {
            if(tx != null)tx.evtWritten().clear(this);
            if(writeTask != null)
            {
                writeTask.evtProgress().clear(this);
                writeTask.evtFinished().clear(this);
            }
        }

        if (evtRcv != null) {
            evtRcv.clear();
            evtRcv = null;
        }
    }

    @Override
    public void onEvent(Object sender, int evtAction, Object evtData) {
        if (sender == transceiver) {
            if (Cmd.ProgramStart.CODE == evtAction) {
                XProgramStartResponse cmdRx = (XProgramStartResponse) evtData;
                // Normal mode sends the first chunk straight away; fast mode waits for the erase
                // states that follow in later ProgramStart replies.
                if (cmdRx.response == 1) {
                    if (!fastMode) {
                        showStage("ProgramFlash");
                        programStartTime = System.currentTimeMillis();
                        byteCountSent = 0;
                        // The timeout is refreshed only when sendData actually sent something; on
                        // a send failure it has already finished the task.
                        if (sendData())
                            refreshTaskTimeout();
                    } else {
                        if (cmdRx.eraseState == 1)//开始擦除
                        {
                            showStage("EraseFlash: start");
                            eraseTotalPages = cmdRx.totalPages;
                            refreshTaskTimeout();
                        } else if (cmdRx.eraseState == 2) {
                            // Example: 30 of 120 pages gives 3000 / 120 = 25%. If no eraseState 1
                            // reply came first, eraseTotalPages is 0 and the float division gives
                            // Infinity or NaN, which casts to Integer.MAX_VALUE or 0.
                            int percent = (int) ((float) (cmdRx.erasedPages * 100) / eraseTotalPages);
                            showStage("EraseFlash:" + percent + "%");
                            refreshTaskTimeout();
                        } else if (cmdRx.eraseState == 3)  //擦除完毕，开始写
                        {
                            showStage("EraseFlash: end");
                            showStage("FastWrite: start");
                            programStartTime = System.currentTimeMillis();
                            byteCountSent = 0;
                            // Timing and the byte counter reset here so the speed covers only the
                            // streamed data, not the erase.
                            writeTask.start(this, null);
                            refreshTaskTimeout();
                        }
                    }
                } else {
                    finishedWithError("Download failed: ProgramStart command reply failed.");
                }
            } else if (Cmd.ProgramFlash.CODE == evtAction) {
                XEmptyResponse cmdRx = (XEmptyResponse) evtData;
                if (cmdRx.response == 1) {
                    // Each accepted chunk triggers the next one, or ProgramEnd once every byte is
                    // sent.
                    if (sendData())
                        refreshTaskTimeout();
                } else {
                    finishedWithError("Download failed: ProgramFlash command reply failed.");
                }
            } else if (Cmd.ProgramFlashFast.CODE == evtAction) {
                XEmptyResponse cmdRx = (XEmptyResponse) evtData;
                if (cmdRx.response == 1) {
                    showStage("received ProgramFlashFast command reply.");
                    XProgramEnd cmdTx = Cmd.ProgramEnd.getTxSdu();
                    cmdTx.checksum = dfuFile.getFileChecksum();
                    // resetFlag depends only on mode and wroteToExtFlash, the same selection
                    // sendData makes.
                    if (dfuMode == DFU_MODE_RESOURCE) {
                        cmdTx.resetFlag = wroteToExtFlash ? 0x12 : 0x02;
                    } else {
                        cmdTx.resetFlag = 0x01;
                    }

                    showStage("ProgramEnd");
                    if (transceiver.send(Cmd.ProgramEnd.CODE, cmdTx)) {
                        publishProgress(100);
                        refreshTaskTimeout();
                    } else {
                        finishedWithError("Download failed: ProgramEnd command send failed.");
                    }

                } else {
                    finishedWithError("Download failed: ProgramFlashFast command reply failed.");
                }
            } else if (Cmd.ProgramEnd.CODE == evtAction) {
                XProgramEndResponse cmdRx = (XProgramEndResponse) evtData;
                if (cmdRx.response == 1) {
                    // Measured from the start of data transfer, not from doWork.
                    float totalSeconds = (float) (System.currentTimeMillis() - programStartTime) / 1000;
                    if (fastMode) {
                        long checksumFile = dfuFile.getFileChecksum();
                        // Only fast mode compares the device's checksum with the file's; normal
                        // mode finishes on any accepted ProgramEnd reply.
                        if (checksumFile == cmdRx.checksum) {
                            showStage("checksum verification succeeded.");
                            // Speed is logged in KiB/s; for example avgSpeedNow 4580 prints about
                            // 4.47.
                            showStage("Download succeeded.Total time: " + totalSeconds + "s, average speed: " + (float) avgSpeedNow / 1024 + "kb/s.");
                            finishedWithDone();
                        } else {
                            finishedWithError("Download failed: checksum verification failed.");
                        }
                    } else {
                        showStage("Download succeeded.Total time: " + totalSeconds + "s, average speed: " + (float) avgSpeedNow / 1024 + "kb/s.");
                        finishedWithDone();
                    }
                } else {
                    finishedWithError("Download failed: ProgramEnd command reply failed.");
                }
            }
        } else if (sender == writeTask) {
            if (evtAction == EVT_PROGRESS) { // 进度更新
                Integer percent = (Integer) evtData;
                showStage("FastWrite: " + percent + "%");
                publishProgress(percent);
                // Each written packet restarts the timeout, so a long stream does not expire the task.
                refreshTaskTimeout();
            } else if (evtAction == EVT_FINISHED) { // 写入任务结束
                ITaskResult res = (ITaskResult) evtData;
                if (res.getError() != null) {
                    // A failed write finishes the task with the write's own code and error.
                    finished(res.getCode(), res.getError());
                } else {
                    showStage("FastWrite: completed");
                    // Does not finish the task; completion still needs the ProgramFlashFast and
                    // ProgramEnd replies.
                    publishProgress(100); //设置成100%
                }
            }
        } else if (sender == tx) {
            // Speed example: 2290 bytes reported 500 ms after the start gives 2290 * 1000 / 500 =
            // 4580 bytes/s. At 0 ms elapsed the float division gives Infinity, cast to
            // Integer.MAX_VALUE.
            int byteSent = ((byte[]) evtData).length;
            byteCountSent += byteSent;
            avgSpeedNow = (int) (byteCountSent * 1000f / (System.currentTimeMillis() - programStartTime));
        }
    }

    /**
     * Sends the next normal-mode chunk or, after the last one, ProgramEnd; returns true only when
     * a command went out, and always returns false in fast mode.
     */
    private boolean sendData() {
        boolean ret = false;

        if (fastMode) return ret;

        if (byteCountSent < dfuFile.getFirmware().length) {
            XProgramFlash cmdTx = Cmd.ProgramFlash.getTxSdu();
            cmdTx.setType(wroteToExtFlash, 1);
            // The device address follows the file offset, so chunk n lands at saveAddress + n *
            // 229 for every full chunk.
            cmdTx.address = saveAddress + byteCountSent;
            int dataOffset = byteCountSent;
            int byteLeft = dfuFile.getFirmware().length - dataOffset;
            // 229 equals upperLimitOfPacket minus ProgramFlashPacketLenExceptData (244 − 15).
            // Example: 500 bytes left gives 229, 40 left gives 40.
            int chunkSize = byteLeft > 229 ? 229 : byteLeft;

            cmdTx.setData(dfuFile.getFirmware(), dataOffset, chunkSize);
            if (!transceiver.send(Cmd.ProgramFlash.CODE, cmdTx)) {
                finishedWithError("Download failed: Send aborted");
                return false;
            } else {
                byteCountSent += chunkSize;
                // Integer percent of the firmware sent; for a 1000-byte file the first chunk gives
                // 100 * 229 / 1000 = 22.
                int percent = 100 * byteCountSent / dfuFile.getFirmware().length;
                showStage("ProgramFlash: " + percent + "%");
                publishProgress(percent);
                avgSpeedNow = (int) (byteCountSent * 1000f / (System.currentTimeMillis() - programStartTime));
                ret = true;
            }
        } else {
            // Reached on the reply after the last chunk, when byteCountSent equals the firmware
            // length.
            XProgramEnd cmdTx = Cmd.ProgramEnd.getTxSdu();
            cmdTx.checksum = dfuFile.getFileChecksum();
            if (dfuMode == DFU_MODE_RESOURCE) {
                cmdTx.resetFlag = wroteToExtFlash ? 0x12 : 0x02;
            } else {
                cmdTx.resetFlag = 0x01;
            }

            showStage("ProgramEnd");
            if (transceiver.send(Cmd.ProgramEnd.CODE, cmdTx)) {
                publishProgress(100);
                ret = true;
            } else {
                finishedWithError("Download failed: ProgramEnd command send failed.");
                ret = false;
            }
        }

        return ret;
    }



    /**
     * Latest bytes-per-second figure, 0 until data transfer has started.
     */
    public int getAvgSpeedNow() {
        return avgSpeedNow;
    }


}
