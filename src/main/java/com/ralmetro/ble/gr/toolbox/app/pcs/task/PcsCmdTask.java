/*
 * Sends one PCS command, built by the caller in cmd, and waits for the indication that reports its
 * result. doWork subscribes to connection state, indications and the write-finished event on the
 * task's executor, all tied to one disposer. It then starts the write and returns the timeout as
 * the time to wait. onEvent ends the task with done or with an error, and onCleanup removes every
 * subscription. Subclasses see each raw indication through handleResponse.
 */
package com.ralmetro.ble.gr.toolbox.app.pcs.task;

import com.ralmetro.ble.gr.toolbox.app.pcs.PcsProfile;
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

public class PcsCmdTask extends Task implements IEventListener {
    private PcsProfile profile;
    /**
     * The caller fills this before the task runs; its first byte is the command code that an
     * indication must echo.
     */
    public final HexBuilder cmd;

    // internal use
    private EventDisposer disposer = new EventDisposer();
    /**
     * Returned from doWork as the time to wait for a matching indication.
     */
    private int timeout = 60000;
    /**
     * Holds the last indication received, even one for a different command, and stays readable
     * after the task ends.
     */
    public byte [] response;

    /**
     * cmdSize fixes the size of the command buffer.
     */
    public PcsCmdTask(PcsProfile profile, int cmdSize) {
        super();
        this.cmd = new HexBuilder(cmdSize);
        this.profile = profile;
    }

    /**
     * Returns this so calls can be chained; it has to be called before the task runs, because
     * doWork reads the value then.
     */
    public PcsCmdTask setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    @Override
    protected int doWork() {
        // Drops any subscriptions left by an earlier run, so a rerun does not listen twice.
        disposer.disposeAll(this);
        // find device first
        GBRemoteDevice device = profile.getPcsCmd().getService().getRemoteDevice();

        // is connected?
        if (device.isConnected()) {
            // register connection state change event
            device.evtStateChanged().subEvent(this).setExecutor(getExecutor()).setDisposer(disposer).register(this);

            // register indicate event
            profile.getPcsCmd().evtIndicate().subEvent(this).setExecutor(getExecutor()).setDisposer(disposer).register(this);

            // send cmd
            GBGattProcedureWrite procedureWrite = profile.getPcsCmd().writeByCommand(cmd.getBuffer(), false);
            // All listeners are registered before the write starts, so an indication that arrives
            // right after the write is still caught.
            procedureWrite.evtFinished().subEvent(this).setExecutor(getExecutor()).setDisposer(disposer).register(this);
            procedureWrite.startProcedure();
        } else {
            finishedWithError("Connection has been lost.");
            // Returning 0 means no wait, since the task has already finished.
            return 0;
        }

        // wait for the response until timeout
        return timeout;
    }

    @Override
    protected void onCleanup() {
        // The profile check guards against a null profile before the indication listener is
        // cleared.
        if (profile != null) {
            // un-register indicate event
            profile.getPcsCmd().evtIndicate().clear(this);
        }
        // un-register the connection state and write events too
        disposer.disposeAll(this);
    }

    @Override
    public void onEvent(Object sender, int event, Object object) {
        // Events that arrive after the task has finished, or before it started, are ignored.
        if (taskState != STATE_RUNNING) {
            return;
        }

        // 44: write procedure finished
        if (event == 44) {
            // report error if failed to send command
            ITaskResult result = (ITaskResult) object;
            TaskError error = result.getError();
            // A successful write ends nothing; the task keeps waiting for the indication.
            if (error != null) {
                finishedWithError("Failed to write cmd: " + cmd.getBuffer()[0] + "  " + error.getRawMessage(), error);
            }
        } else if (event == GBRemoteDevice.EVT_STATE_CHANGED) {
            // Any state other than connected, such as disconnecting, ends the task with an error.
            if ((int) object != GBRemoteDevice.STATE_CONNECTED) {
                finishedWithError("Connection has been lost.");
            }
        } else if (event == GBGattCharacteristic.EVT_INDICATE) {
            // parser result
            response = (byte[]) object;
            Logger.v(logger, getName(), "Response: " + new HexStringBuilder().put(response));
            // The hook runs for every indication, before the check below decides whether the
            // indication belongs to this command.
            handleResponse(response);
            // An empty indication, or one whose first byte differs from the command code, is
            // ignored, and the task keeps waiting until it times out.
            if (response.length > 0 && response[0] == cmd.getBuffer()[0]) {
                switch (response[0]) {
                    case PcsProfile.CMD_SET_PHY:
                    case PcsProfile.CMD_SET_ADV_DATA_SIZE:
                    case PcsProfile.CMD_SET_TX_POWER:
                    case PcsProfile.CMD_SET_SYS_FREQ:
                        // A second byte of 0 means success; any other value ends the task with a
                        // generic failure.
                        if (response[1] == 0) {
                            finishedWithDone();
                        } else {
                            finishedWithError("Failed");
                        }
                        break;
                    case PcsProfile.CMD_SET_ADV_INTERVAL:
                        if (response[1] == 0) {
                            finishedWithDone();
                        } else {
                            finishedWithError("Failed");
                        }
                        break;
                    case PcsProfile.CMD_SET_CI:
                        // For CI the length decides the result: a 2-byte reply such as {1, x}
                        // fails, while a reply of 3 or more bytes succeeds.
                        if (response.length != 2) {
                            finishedWithDone();
                        } else {
                            finishedWithError("Failed");
                        }
                        break;
                }
            }
        }
    }

    protected void handleResponse(final byte[] response) {
    }
}
