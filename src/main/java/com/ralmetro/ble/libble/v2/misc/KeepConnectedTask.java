/*
 * Watches a device for a set time, finishing done if it is still connected when the time runs out
 * and with an error once it is found disconnected. doWork subscribes to the device's error events,
 * checks the connection, then starts a one-shot timeout timer and, for longer timeouts, a
 * repeating progress timer. onTimeout tells the two timers apart by id, and onCleanup removes the
 * error subscription.
 */
package com.ralmetro.ble.libble.v2.misc;

import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libble.v2.gb.pojo.GBError;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.task.TaskParameter;

public class KeepConnectedTask extends Task implements IEventListener<GBError> {
    private static final int TIMEOUT_ID_TIMEOUT = 101;
    private static final int TIMEOUT_ID_PROGRESS = 102;

    @TaskParameter private GBRemoteDevice device;
    /**
     * Zero makes doWork only check the connection and finish at once.
     */
    private int timeout = 30000;

    private float updateInterval = 0.f;
    private float timeElapsing;
    public KeepConnectedTask setDevice(GBRemoteDevice device) {
        this.device = device;
        return this;
    }

    /**
     * Sets timeout. Default is 30000.
     * @param timeout Millisecond. 0 means only check if the device is still connected.
     * @return Self
     */
    public KeepConnectedTask setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    @Override
    protected int doWork() {
        if (device == null) {
            finishedWithError("Device is null.");
            return 0;
        }
        // Subscribing comes before the checks, so onCleanup's clear matches a registration on
        // every path that passes the null check.
        device.evtError().subEvent(this).setExecutor(getExecutor()).register2(this);
        if (!device.isConnected()) {
            finishedWithError("Device, " + device.getAddress() + ", is not connected. State = " + device.getState());
            return 0;
        }
        if (timeout == 0) {
            finishedWithDone();
            return 0;
        }
        startTimer(TIMEOUT_ID_TIMEOUT, timeout);
        timeElapsing = 0;
        // One percent of the timeout, but at least a second: 30000 ms gives 300, raised to 1000,
        // so progress ticks each second.
        updateInterval = timeout / 100.f;
        if (updateInterval < 1000) {
            updateInterval = 1000;
        }
        // A timeout no longer than the interval, such as 800 ms, gets no progress timer.
        if (timeout > updateInterval) {
            startTimer(TIMEOUT_ID_PROGRESS, (long)updateInterval, (long)updateInterval);
        }
        return timeout + 1000;
    }

    @Override
    protected void onCleanup() {
        super.onCleanup();
        if (device != null) device.evtError().clear(this);
    }

    @Override
    protected void onTimeout(int id) {
        if (id == TIMEOUT_ID_TIMEOUT) {
            if (device != null && device.isConnected()) {
                finishedWithDone();
            } else {
                finishedWithError("Device " + device.getAddress() + ", is disconnected. " +
                                "State = " + device.getState());
            }
        } else if (id == TIMEOUT_ID_PROGRESS) {
            if (device != null && device.isConnected()) {
                timeElapsing += updateInterval;
                // Accumulated ticks as a truncated percent: one 1000 ms tick of 30000 gives 3.
                publishProgress(((int) (timeElapsing * 100 / timeout)));
            } else {
                finishedWithError("Device " + device.getAddress() + ", is disconnected. " +
                                "State = " + device.getState());
            }
        }
    }

    @Override
    public void onEvent(Object sender, int event, GBError error) {
        // Error events while still connected are ignored.
        if (device != null && !device.isConnected()) {
            finishedWithError("Device " + device.getAddress() + ", is disconnected. " +
                            "Error = " + error.getMessage());
        }
    }

    @Override
    public void abort() {
        stopTimer();
        super.abort();
    }
}
