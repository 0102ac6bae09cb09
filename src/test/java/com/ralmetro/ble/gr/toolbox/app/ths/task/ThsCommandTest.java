/*
 * Checks the byte frames ThroughputProfile builds for each throughput command, and how SetCiTask
 * parses the board's connection-interval reply, with no device or Android runtime involved.
 */
package com.ralmetro.ble.gr.toolbox.app.ths.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralmetro.ble.gr.toolbox.app.ths.ThroughputProfile;

import org.junit.Test;

/**
 * The throughput command frames: opcode first, fields little-endian, and the CI reply.
 */
public class ThsCommandTest {

    /**
     * Truncates each int to a byte, so values such as 0xFB and 0x80 can be written as positive
     * literals.
     */
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    @Test
    public void framesCarryTheOpcodeThenLittleEndianFields() {
        ThroughputProfile p = new ThroughputProfile();
        // timeout = 12.5 x interval, clamped to 10..3200
        assertArrayEquals(bytes(0, 6, 0, 6, 0, 0, 0, 0x4B, 0), p.ciTask.setCI(6, 6, 0, 0).cmd.getBuffer());
        // 3200 = 0x0C80; 12.5 × 3200 = 40000 exceeds 3200, so the timeout is clamped to 0x0C80.
        assertArrayEquals(bytes(0, 0x80, 0x0C, 0x80, 0x0C, 0, 0, 0x80, 0x0C), p.ciTask.setCI(3200, 3200, 0, 0).cmd.getBuffer());
        // 251 = 0xFB and 2120 = 0x0848, each written low byte first.
        assertArrayEquals(bytes(2, 0xFB, 0, 0x48, 8), p.setPdu(251, 2120).cmd.getBuffer());
        assertArrayEquals(bytes(3, 2, 2, 1), p.setPhy(2, 2, 1).cmd.getBuffer());
        assertArrayEquals(bytes(4, 2), p.setMode(2).cmd.getBuffer());
        // Tx power is a sign byte followed by the magnitude: -8 gives 1, 8 and 4 gives 0, 4.
        assertArrayEquals(bytes(5, 1, 8), p.setTxPower(-8).cmd.getBuffer());
        assertArrayEquals(bytes(5, 0, 4), p.setTxPower(4).cmd.getBuffer());
    }

    @Test
    public void ciReplyGivesTheIntervalTheBoardChose() {
        SetCiTask task = new ThroughputProfile().ciTask;
        // After two leading bytes come interval 12, latency 1 and timeout 0x012C = 300.
        task.handleResponse(bytes(0, 0, 12, 0, 1, 0, 0x2C, 1));
        assertEquals(12, task.resultInterval);
        assertEquals(1, task.resultLatency);
        assertEquals(300, task.resultSupervisionTimeout);
    }
}
