/*
 * Runs one download as a chain paced by replies. doWork sends ProgramStart, and each successful
 * reply to ProgramStart or ProgramFlash makes onEvent call sendNext, which sends the next block
 * or, once every byte is out, ProgramEnd. A successful ProgramEnd reply finishes the task, while
 * any failed reply or failed send ends it with an error. One of the setAs...Mode methods must be
 * called before the task starts, because mode 0 is rejected. Progress is published after each
 * block, and a speed figure is posted after each ProgramFlash reply.
 */
package com.ralmetro.ble.gr.libdfu.task.sub;

import com.ralmetro.ble.gr.libdfu.define.EncryptAndSignState;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.Cmd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XEmptyResponse;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XProgramEnd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XProgramFlash;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XProgramStart;
import com.ralmetro.ble.gr.libdfu.dfu.entity.DfuFile;
import com.ralmetro.ble.gr.libdfu.dfu.entity.ImgInfo;
import com.ralmetro.ble.libcomx.event.Event;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.task.TaskParameter;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.transceiver.ITransceiver;
import com.ralmetro.ble.libcomx.util.HexBuilder;
import com.ralmetro.ble.libcomx.util.HexReader;

/**
 * Old protocol download in normal mode: ProgramStart, ProgramFlash blocks of up to 1 KiB (each
 * sent after the reply to the previous one), then ProgramEnd with the file checksum.
 */
public class UploadDfuFileTask extends Task implements IEventListener<IFrameSdu4Rx> {
    /**
     * Event id of evtSpeedUpdated, whose payload is instantaneousSpeed in bytes per second.
     */
    public static final int EVT_SPEED_UPDATED = 0x000000AE;
    public static final int BLOCK_SIZE = 1024;
    /**
     * Mode values; mode stays 0 until one of the setAs...Mode methods runs, and doWork rejects 0.
     */
    private static final int MODE_DFU = 1;
    private static final int MODE_COPY = 2;
    private static final int MODE_RESOURCE = 3;

    @TaskParameter
    private DfuFile dfuFile;
    @TaskParameter
    private ITransceiver transceiver;

    private final Event<Integer> evtSpeedUpdated = new Event<>(this, EVT_SPEED_UPDATED);
    private Event<IFrameSdu4Rx> evtRcv;

    private int mode;
    /**
     * Used only outside resource mode, where it picks the ProgramEnd reset flag.
     */
    private boolean reset;
    /**
     * Sent with ProgramStart and every ProgramFlash; the DFU and copy modes set it to false.
     */
    private boolean extFlash;
    /**
     * Flash address of the first byte. doWork replaces it with the image's load address in DFU
     * mode; in copy mode that value equals destAddr.
     */
    private int saveAddress;
    /**
     * Bytes handed to the transceiver so far, which is also the offset of the next block.
     */
    private int byteCountSent;
    private int instantaneousSpeed;
    /**
     * Time the last ProgramFlash was sent, the start point of the speed measurement.
     */
    private long lastSendTime;

    /**
     * @param reset true: the device boots the new firmware and reboots after ProgramEnd
     */
    public void setAsDfuMode(boolean reset) {
        mode = MODE_DFU;
        this.reset = reset;
        extFlash = false;
    }

    /**
     * The image is written to destAddr instead of its load address.
     */
    public void setAsCopyMode(int destAddr) {
        mode = MODE_COPY;
        // Copy mode always asks for a reset at ProgramEnd.
        reset = true;
        extFlash = false;
        saveAddress = destAddr;
    }

    /**
     * reset is left unchanged because in resource mode the ProgramEnd flag depends only on
     * extFlash.
     */
    public void setAsResourceMode(boolean extFlash, int startAddr) {
        mode = MODE_RESOURCE;
        this.extFlash = extFlash;
        saveAddress = startAddr;
    }

    public Event<Integer> evtSpeedUpdated() {
        return evtSpeedUpdated;
    }

    /**
     * Bytes per second of the last block.
     */
    public int getInstantaneousSpeed() {
        return instantaneousSpeed;
    }

    @Override
    protected int doWork() {
        // mode 0 means no setAs...Mode method was called.
        if (dfuFile == null || transceiver == null || mode == 0 || dfuFile.getFirmware() == null) {
            finishedWithError("Input parameter missing.");
            return 0;
        }
        // Resources are raw data, so only the DFU and copy modes require a valid DFU file.
        if (mode != MODE_RESOURCE && !dfuFile.isValidDfuFile()) {
            finishedWithError("The firmware is not available.");
            return 0;
        }
        XProgramStart cmdTx = Cmd.ProgramStart.getTxSdu();
        if (mode == MODE_RESOURCE) {
            cmdTx.programResourceToFlash(extFlash, saveAddress, dfuFile.getFirmware().length, false);
        } else {
            ImgInfo imgInfo = dfuFile.getImgInfo();
            if (mode == MODE_COPY) {
                // Copy through serialize so the file's own ImgInfo keeps its load address.
                HexBuilder builder = new HexBuilder(imgInfo.getSerializeSize());
                imgInfo.serialize(builder);
                imgInfo = new ImgInfo();
                imgInfo.deserialize(new HexReader(builder.getBuffer()));
                imgInfo.getBootInfo().setLoadAddr(saveAddress);
            }
            // An unsigned file goes out as None; a signed file goes out as ENCRYPT_AND_SIGN_STATE
            // when it is encrypted, and as SIGN_ONLY otherwise.
            EncryptAndSignState es = !dfuFile.isSigned() ? EncryptAndSignState.None
                    : dfuFile.isEncrypted() ? EncryptAndSignState.ENCRYPT_AND_SIGN_STATE : EncryptAndSignState.SIGN_ONLY;
            cmdTx.programFirmwareFlash(imgInfo, false, false, es);
            // Keeps the block addresses in step with what ProgramStart announced: the load address
            // in DFU mode and destAddr in copy mode.
            saveAddress = imgInfo.getBootInfo().getLoadAddr();
        }
        // Reset before the chain starts, because sendNext uses it as the offset of the next block.
        byteCountSent = 0;
        evtRcv = transceiver.evtRcvFrame().subEvent();
        evtRcv.setExecutor(getExecutor());
        evtRcv.register(this);
        if (!transceiver.send(Cmd.ProgramStart.CODE, cmdTx)) {
            finishedWithError(876, "Failed to send ProgramStart command.");
            return 0;
        }
        // ProgramStart gets 10000 to be answered; after that, sendNext renews the timeout on each
        // send.
        return 10000;
    }

    @Override
    public void onEvent(Object sender, int type, IFrameSdu4Rx rx) {
        // Frames of any other command are ignored.
        if (type != Cmd.ProgramStart.CODE && type != Cmd.ProgramFlash.CODE && type != Cmd.ProgramEnd.CODE) {
            return;
        }
        // All three replies are read as an empty response with a status, and anything other than 1
        // ends the download.
        if (((XEmptyResponse) rx).response != 1) {
            finishedWithError("Download failed: command 0x" + Integer.toHexString(type) + " reply failed.");
        } else if (type == Cmd.ProgramEnd.CODE) {
            finishedWithDone();
        } else {
            if (type == Cmd.ProgramFlash.CODE) {
                long now = System.currentTimeMillis();
                // The full BLOCK_SIZE is used even for a shorter last block. A reply 50 ms after
                // the send gives 1024 * 1000 / 50 = 20480 bytes per second, and max(1, ...) avoids
                // dividing by zero when the reply comes within the same millisecond.
                instantaneousSpeed = (int) (BLOCK_SIZE * 1000L / Math.max(1, now - lastSendTime));
                evtSpeedUpdated.postEvent(instantaneousSpeed);
            }
            sendNext();
        }
    }

    private void sendNext() {
        byte[] firmware = dfuFile.getFirmware();
        boolean sent;
        // Example: a 2500-byte file goes out as blocks of 1024, 1024 and 452 bytes at offsets 0,
        // 1024 and 2048, and the fourth call sends ProgramEnd.
        if (byteCountSent < firmware.length) {
            int size = Math.min(BLOCK_SIZE, firmware.length - byteCountSent);
            XProgramFlash cmdTx = Cmd.ProgramFlash.getTxSdu();
            cmdTx.setType(extFlash, 1);
            cmdTx.address = saveAddress + byteCountSent;
            cmdTx.setData(firmware, byteCountSent, size);
            lastSendTime = System.currentTimeMillis();
            sent = transceiver.send(Cmd.ProgramFlash.CODE, cmdTx);
            // The count advances before the send result is checked; a failed send ends the task
            // just below, so this value is never used again.
            byteCountSent += size;
            // Integer percent: after the first block of a 2500-byte file it is 100 * 1024 / 2500 =
            // 40, then 81, then 100.
            publishProgress(100 * byteCountSent / firmware.length);
        } else {
            XProgramEnd cmdTx = Cmd.ProgramEnd.getTxSdu();
            cmdTx.checksum = dfuFile.getFileChecksum();
            // Resource mode picks its flag from extFlash alone; the other modes send 0x01 or 0x00
            // according to reset.
            cmdTx.resetFlag = mode == MODE_RESOURCE ? (extFlash ? 0x12 : 0x02) : (reset ? 0x01 : 0x00);
            sent = transceiver.send(Cmd.ProgramEnd.CODE, cmdTx);
        }
        if (sent) {
            // Each accepted send renews the timeout, so a long file is not cut off by the 10000
            // set in doWork.
            refreshTaskTimeout();
        } else {
            finishedWithError("Download failed: send aborted.");
        }
    }

    @Override
    protected void onCleanup() {
        if (evtRcv != null) {
            evtRcv.clear();
            evtRcv = null;
        }
        super.onCleanup();
    }
}
