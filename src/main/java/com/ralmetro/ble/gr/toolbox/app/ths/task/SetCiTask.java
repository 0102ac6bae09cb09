/*
 * Builds a 9-byte connection-parameter command for the throughput profile and reads back the
 * parameters in the device's reply. setCI fills the buffer in this order: one command byte 0, then
 * the 2-byte min interval, max interval, latency and derived timeout, giving 1+2+2+2+2 = 9 bytes.
 * handleResponse stores the three 2-byte values that start at offset 2.
 */
package com.ralmetro.ble.gr.toolbox.app.ths.task;

import com.ralmetro.ble.gr.toolbox.app.ths.ThroughputProfile;
import com.ralmetro.ble.libcomx.util.HexBuilder;
import com.ralmetro.ble.libcomx.util.HexReader;

public class SetCiTask extends ThsCmdTask {
    public int resultInterval;
    public int resultLatency;
    public int resultSupervisionTimeout;

    public SetCiTask(ThroughputProfile profile) {
        super(profile, 9);
    }

    public ThsCmdTask setCI(int connIntervalMin, int connIntervalMax, int slaveLatency, int supervisionTimeout) {
        HexBuilder cmd = this.cmd;
        cmd.setPos(0);
        cmd.put(0, 1);
        cmd.put(connIntervalMin, 2);
        cmd.put(connIntervalMax, 2);
        cmd.put(slaveLatency, 2);
        // supervision timeout derived from the max interval, clamped to 10..3200
        int timeout = (int) (connIntervalMax * 2 * 1.25 * 50 / 10);
        // The timeout is connIntervalMax × 12.5. For 80 this is 80·2·1.25·50/10 = 1000; for 300 it
        // would be 3750 and is cut to 3200.
        if (timeout > 3200) timeout = 3200;
        if (timeout < 10) timeout = 10;
        cmd.put(timeout, 2);
        return this;
    }

    @Override
    protected void handleResponse(byte[] response) {
        // Every notification comes here: only a full reply to this command sets the results.
        if (response.length < 8 || response[0] != cmd.getBuffer()[0]) return;
        HexReader accessor = new HexReader(response);
        accessor.setPos(2);
        resultInterval = accessor.get(2);
        resultLatency = accessor.get(2);
        resultSupervisionTimeout = accessor.get(2);
    }
}
