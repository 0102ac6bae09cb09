/*
 * Tells the device to copy a stored image. The constructor builds the whole command once, and
 * doWork writes it to the command characteristic and finishes with that write's own result code
 * and error. The subscription to the write's finished event is made before the write starts and is
 * released in onCleanup.
 */
package com.ralmetro.ble.gr.toolbox.app.libfastdfu.task;

import com.ralmetro.ble.gr.libdfu.dfu.entity.ImgInfo;
import com.ralmetro.ble.libble.v2.gb.procedure.GBGattProcedureWrite;
import com.ralmetro.ble.libcomx.event.EventDisposer;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.ITaskResult;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.util.HexBuilder;

public class StartCopyTask extends Task implements IEventListener<ITaskResult> {
    private static final int CMD_COPY = 8;

    private final EventDisposer eventDisposer = new EventDisposer();
    private final FastDfuProfile profile;
    private final HexBuilder payload;

    public StartCopyTask(FastDfuProfile profile, ImgInfo destImgInfo, int srcAddress, int srcSize) {
        this.profile = profile;
        // The buffer holds exactly the magic word (4 bytes), command 8 (1 byte), the serialized
        // destination image info, then the source address and source size (4 bytes each).
        // serialize must therefore write exactly getSerializeSize() bytes.
        payload = new HexBuilder(destImgInfo.getSerializeSize() + 4 + 1 + 4 + 4);
        // command magic word
        payload.put(FastDfuProfile.CMD_MAGIC, 4);
        payload.put(CMD_COPY, 1);
        destImgInfo.serialize(payload);
        payload.put(srcAddress, 4);
        payload.put(srcSize, 4);
    }

    @Override
    protected int doWork() {
        GBGattProcedureWrite write = profile.getFdsCmd()
                .writeByCommand(payload.getBuffer(), false);
        write.evtFinished().subEvent()
                .setExecutor(getExecutor())
                .setDisposer(eventDisposer)
                .register2(this);
        write.start(this, null);
        return 0;
    }

    @Override
    protected void onCleanup() {
        super.onCleanup();
        eventDisposer.disposeAll(this);
    }

    @Override
    public void onEvent(Object sender, int type, ITaskResult result) {
        // The task's outcome mirrors the write procedure, not any notification from the device.
        finished(result.getCode(), result.getError());
    }

}
