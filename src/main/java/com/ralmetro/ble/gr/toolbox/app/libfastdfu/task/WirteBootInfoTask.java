/*
 * Sends an image's boot information to the device as command 4 on the command characteristic and
 * ends with the write procedure's result. The command is built once in the constructor, so
 * repeated runs send the same bytes. doWork subscribes to the write's finished event before
 * starting the write, and onCleanup releases that subscription.
 */
package com.ralmetro.ble.gr.toolbox.app.libfastdfu.task;

import com.ralmetro.ble.gr.libdfu.dfu.entity.ImgInfo;
import com.ralmetro.ble.libble.v2.gb.procedure.GBGattProcedureWrite;
import com.ralmetro.ble.libcomx.event.EventDisposer;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.ITaskResult;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.util.HexBuilder;

public class WirteBootInfoTask extends Task implements IEventListener<ITaskResult> {
    private static final int CMD_BOOT = 4;

    private FastDfuProfile profile;
    private EventDisposer eventDisposer = new EventDisposer();
    private HexBuilder payload;

    public WirteBootInfoTask(FastDfuProfile profile, ImgInfo imgInfo) {
        this.profile = profile;
        // The four magic bytes, the command byte and the serialized image info fill the buffer
        // exactly, so this relies on serialize writing getSerializeSize() bytes.
        payload = new HexBuilder(imgInfo.getSerializeSize() + 4 + 1);
        // command magic word
        payload.put(FastDfuProfile.CMD_MAGIC, 4);
        payload.put(CMD_BOOT, 1);
        imgInfo.serialize(payload);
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
        // The code and error are passed on unchanged, so a failed write fails this task.
        finished(result.getCode(), result.getError());
    }

}
