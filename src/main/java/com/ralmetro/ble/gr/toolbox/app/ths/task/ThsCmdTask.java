/*
 * Runs one command on the throughput profile's command characteristic as a Task. doWork writes the
 * cmd buffer, and the task completes when a notification arrives whose first byte equals the
 * command byte. Success or failure is read from that reply's second byte; a failed write or a lost
 * connection also ends the task. The state, notification and write-finished listeners are all
 * registered through one EventDisposer and removed in onCleanup. Subclasses fill cmd before the
 * task starts and may override handleResponse to parse replies.
 */
package com.ralmetro.ble.gr.toolbox.app.ths.task;

import com.ralmetro.ble.gr.toolbox.app.ths.ThroughputProfile;
import com.ralmetro.ble.gr.toolbox.common.util.GR551xError;
import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.procedure.GBGattProcedureWrite;
import com.ralmetro.ble.libcomx.event.EventDisposer;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.logger.Logger;
import com.ralmetro.ble.libcomx.task.ITaskResult;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.task.TaskError;
import com.ralmetro.ble.libcomx.util.HexBuilder;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;

public class ThsCmdTask extends Task implements IEventListener {
    private EventDisposer disposer = new EventDisposer();
    private ThroughputProfile profile;
    public final HexBuilder cmd;
    public byte[] response;
    /**
     * Defaults to 60000 and is returned by doWork; setTimeout changes it for later runs.
     */
    private int timeout = 60000;

    public ThsCmdTask(ThroughputProfile profile, int cmdSize) {
        cmd = new HexBuilder(cmdSize);
        this.profile = profile;
    }

    public ThsCmdTask setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    @Override
    protected int doWork() {
        // Listeners from an earlier run are dropped first, so a rerun does not register them
        // twice.
        disposer.disposeAll(this);
        GBRemoteDevice device = profile.channelCmd.getService().getRemoteDevice();
        if (!device.isConnected()) {
            finishedWithError("Connection has been lost.");
            return 0;
        }
        // All three registrations use the task's executor and the shared disposer, so one
        // disposeAll removes them together.
        device.evtStateChanged()
                .subEvent(this)
                .setExecutor(getExecutor())
                .setDisposer(disposer)
                .register(this);
        profile.channelCmd.evtNotify()
                .subEvent(this)
                .setExecutor(getExecutor())
                .setDisposer(disposer)
                .register(this);
        GBGattProcedureWrite task = profile.channelCmd.writeByCommand(cmd.getBuffer(), false);
        task.evtFinished()
                .subEvent(this)
                .setExecutor(getExecutor())
                .setDisposer(disposer)
                .register(this);
        task.startProcedure();
        return timeout;
    }

    @Override
    protected void onCleanup() {
        // Every listener of the run is removed here, so a finished task is no longer called.
        if (profile != null) {
            profile.channelCmd.evtNotify().clear(this);
        }
        disposer.disposeAll(this);
    }

    @Override
    public void onEvent(Object src, int what, Object arg) {
        // only react while the task is running
        if (taskState != STATE_RUNNING) return;
        switch (what) {
            // write procedure finished
            case 44: {
                ITaskResult task = (ITaskResult) arg;
                TaskError error = task.getError();
                // A successful write does not finish the task; it keeps waiting for the matching
                // notification.
                if (error != null) {
                    finishedWithError("Failed to write cmd: " + cmd.getBuffer()[0] + "  " + error.getRawMessage(), error);
                }
            }
            break;
            // notification from the command channel
            case GBGattCharacteristic.EVT_NOTIFY:
                byte[] rsp = (byte[]) arg;
                // Every notification is stored and passed to handleResponse before the command
                // byte is checked. Overrides therefore see unrelated replies too and must filter
                // them, as SetCiTask does.
                response = rsp;
                Logger.v(logger, getName(), "Response: " + new HexStringBuilder().put(rsp));
                handleResponse(rsp);
                int currentCmd = cmd.getBuffer()[0];
                // Both sides are sign-extended bytes, so the comparison also holds for command
                // bytes above 0x7F.
                if (rsp.length > 0 && rsp[0] == currentCmd) {
                    // 第一字节为命令，第二字节为状态码
                    if (rsp.length > 1) {
                        // The mask turns the status into a value from 0 to 255 before the lookup,
                        // so a byte 0x81 gives 129 rather than -127.
                        int status = rsp[1] & 0xFF;
                        if (status == 0) {
                            finishedWithDone();
                        } else {
                            finishedWithError(GR551xError.getAttError(status).toString());
                        }
                    } else {
                        // A reply holding only the command byte counts as success.
                        finishedWithDone();
                    }
                }
                break;
            // connection state changed
            case GBRemoteDevice.EVT_STATE_CHANGED:
                int state = (int) arg;
                // Any state other than connected ends the task with an error.
                if (state != GBRemoteDevice.STATE_CONNECTED) {
                    finishedWithError("Connection has been lost.");
                }
                break;
            default:
                break;
        }
    }

    protected void handleResponse(final byte[] rsp) {

    }
}
