/*
 * Sends a read-RAM request through a Transceiver that uses the DFU detector, parser and builder
 * and collects outgoing frames in a list, then checks the frame's bytes. It then feeds back a
 * reply that follows noise and arrives in two pieces, and checks the parsed XReadRamResponse.
 */
package com.ralmetro.ble.libcomx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralmetro.ble.gr.libdfu.dfu.DfuCmdBuilder;
import com.ralmetro.ble.gr.libdfu.dfu.DfuCmdDetector;
import com.ralmetro.ble.gr.libdfu.dfu.DfuCmdParser;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XReadRam;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XReadRamResponse;
import com.ralmetro.ble.libcomx.transceiver.Transceiver;
import com.ralmetro.ble.libcomx.util.HexBuilder;
import com.ralmetro.ble.libcomx.util.TransceiverTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransceiverTest {
    /**
     * Used both as the request type and as the response code that the task waits for.
     */
    private static final int READ_RAM = 0x12;

    @Test
    public void readRamRequestAndSplitReply() {
        List<byte[]> sent = new ArrayList<>();
        Transceiver txrx = new Transceiver(256, new DfuCmdDetector(), new DfuCmdParser(), new DfuCmdBuilder(), null)
                .setSender(frame -> sent.add(frame));

        XReadRam request = new XReadRam();
        request.address = 0x20001000;
        request.length = 2;
        TransceiverTask task = new TransceiverTask().setTransceiver(txrx)
                .setRequest(READ_RAM, request).setExpectResponseCode(READ_RAM);
        task.start(null, null);
        shadowOf(Looper.getMainLooper()).idle();

        // 'D' 'G', type, size, address, length, checksum (sum of type..SDU = 0x18 + 0x20 + 0x10 + 2)
        assertArrayEquals(new byte[]{0x44, 0x47, 0x12, 0, 6, 0, 0, 0x10, 0, 0x20, 2, 0, 0x4A, 0},
                sent.get(0));

        // 3 noise bytes plus a 17-byte frame: magic 2, type 2, size 2, SDU 9 and checksum 2.
        HexBuilder reply = new HexBuilder(3 + 17);
        reply.put(0x55AA00, 3); // noise before the frame
        // The 9-byte SDU matches the size field: a 1-byte 1, the 4-byte address, the 2-byte length
        // and 2 bytes of data.
        reply.put(0x4744, 2).put(READ_RAM, 2).put(9, 2).put(1, 1).put(0x20001000, 4).put(2, 2).put(0xBEEF, 2);
        // Offset 5 skips the noise and the magic, and 13 bytes cover type, size and SDU, as in the
        // request.
        reply.put(DfuCmdBuilder.calcChecksum(reply.getBuffer(), 5, 13), 2);
        byte[] bytes = reply.getBuffer();
        // The split falls right after the size field, so the Transceiver must hold the partial
        // frame until the rest arrives.
        txrx.onRcvData(Arrays.copyOfRange(bytes, 0, 9));
        txrx.onRcvData(Arrays.copyOfRange(bytes, 9, bytes.length));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, task.getCode());
        XReadRamResponse rsp = (XReadRamResponse) task.getResponse();
        assertEquals(0x20001000, rsp.address);
        assertArrayEquals(new byte[]{(byte) 0xEF, (byte) 0xBE}, rsp.data);
    }
}
