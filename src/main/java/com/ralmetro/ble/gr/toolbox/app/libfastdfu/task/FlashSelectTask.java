/*
 * Asks the device to choose between external and internal flash, then waits for the device's
 * notification on the command characteristic rather than for the write to complete. doWork
 * subscribes to notifications and sends a six-byte command. onEvent finishes the task once a
 * notification echoes the command number, and onCleanup drops the subscription.
 */
package com.ralmetro.ble.gr.toolbox.app.libfastdfu.task;

import com.ralmetro.ble.libcomx.event.EventDisposer;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.task.TaskParameter;
import com.ralmetro.ble.libcomx.util.HexBuilder;

public class FlashSelectTask extends Task implements IEventListener<byte[]> {

    private static final int CMD_FLASH_TYPE = 5;
    @TaskParameter
    private FastDfuProfile profile;
    private EventDisposer eventDisposer = new EventDisposer();
    private boolean extFlash;

    public FlashSelectTask(boolean extFlash) {
        this.extFlash = extFlash;
    }

    @Override
    protected int doWork() {
        // The subscription is made before the write goes out, so a reply that arrives quickly
        // still reaches onEvent.
        profile.getFdsCmd().evtNotify().subEvent()
                .setExecutor(getExecutor())
                .setDisposer(eventDisposer)
                .register2(this);
        // The six bytes are four for the magic word, one for command number 5 and one flag byte: 1
        // selects external flash and 0 selects internal.
        HexBuilder hexBuilder = new HexBuilder(6);
        // command magic word
        hexBuilder.put(FastDfuProfile.CMD_MAGIC, 4);
        hexBuilder.put(CMD_FLASH_TYPE, 1);
        hexBuilder.put(extFlash ? 1 : 0, 1);
        profile.getFdsCmd()
                .writeByCommand(hexBuilder.getBuffer(), false)
                .start(this, null);
        // The task does not finish here. Unlike the other tasks in this package, which return 0,
        // it returns 10_000 while its outcome still waits on the notification.
        return 10_000;
    }

    @Override
    protected void onCleanup() {
        super.onCleanup();
        eventDisposer.disposeAll(this);
    }

    @Override
    public void onEvent(Object sender, int type, byte[] bytes) {
        // Only a notification whose first byte is 5 ends the task. Any other notification is
        // ignored and the task keeps waiting.
        if (bytes[0] == CMD_FLASH_TYPE) {
            finishedWithDone();
        }
    }
}
