/*
 * Unit tests of the PPK wire format, run through Transceiver with the command and data frame
 * handlers and no Android or board involved. Sent frames are captured by the send lambda. Received
 * chunks go in through onRcvData, and each frame decoded from them is collected from evtRcvFrame
 * into one list. The byte arrays spell out each frame, including stray bytes and splits across
 * notifications, so the assertions pin down how frames are found again and how each field's byte
 * order is read.
 */
package com.ralmetro.ble.gr.toolbox.app.ppk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralmetro.ble.gr.toolbox.app.ppk.profile.cmd.CmdFrameHandler;
import com.ralmetro.ble.gr.toolbox.app.ppk.profile.cmd.Cmds;
import com.ralmetro.ble.gr.toolbox.app.ppk.profile.dat.AdcS;
import com.ralmetro.ble.gr.toolbox.app.ppk.profile.dat.DatFrameHandler;
import com.ralmetro.ble.libcomx.transceiver.Transceiver;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The PPK wire rules: command frames out, frames split over notifications in, field byte orders.
 */
public class PpkFrameRulesTest {
    private static byte[] b(int... v) {
        byte[] out = new byte[v.length];
        // Only the low eight bits of each int are kept, so values such as 0xFE can be written
        // unsigned.
        for (int i = 0; i < v.length; i++) out[i] = (byte) v[i];
        return out;
    }

    @Test
    public void commandFramesAreBuiltAsTheBoardReadsThem() {
        List<byte[]> sent = new ArrayList<>();
        CmdFrameHandler h = new CmdFrameHandler();
        // The same handler fills all three handler roles, and each encoded frame lands in sent.
        Transceiver t = new Transceiver(256, h, h, h, f -> sent.add(f));
        Cmds.SamplingFrequency f = new Cmds.SamplingFrequency();
        f.setFreq(Cmds.SamplingFrequency.FREQ_33K3);
        t.send(Cmds.TYPE_CONFIG_SAMPLING_FREQUENCY, f);
        t.send(Cmds.TYPE_TEST_CURRENT_MODE, new Cmds.TestCurrentMode().setMode(3).setParam(0x0102, 0x0304, 0x0506, 0x0708));
        // Each frame starts with 0x44 0x47 and ends with 0x45 0x48, with the type after the start;
        // the next four bytes are the big-endian payload length, here 1 for the single frequency
        // byte.
        assertArrayEquals(b(0x44, 0x47, 0x27, 0, 0, 0, 1, 4, 0x45, 0x48), sent.get(0));
        // range, start, stop, then step before div
        assertArrayEquals(b(0x44, 0x47, 0x2A, 0, 0, 0, 9, 3, 2, 1, 4, 3, 8, 7, 6, 5, 0x45, 0x48), sent.get(1));
    }

    @Test
    public void framesSplitOverNotificationsAreJoined() {
        List<Object> rx = new ArrayList<>();
        CmdFrameHandler h = new CmdFrameHandler();
        // No send function is given because this transceiver only receives.
        Transceiver cmd = new Transceiver(4096, h, h, h, null);
        cmd.evtRcvFrame().register((s, type, sdu) -> rx.add(type + ":" + value(sdu)));
        // noise, ack, then resistances (BE) split mid-frame, then a negative zero offset (LE)
        cmd.onRcvData(b(0x00, 0x44, 0x47, 0x02, 0, 0, 0, 0, 0x45, 0x48, 0x44, 0x47, 0x44, 0, 0, 0, 12, 0, 0x4D));
        // This chunk completes the three 4-byte big-endian resistance fields and then starts the
        // zero offset frame, type 7 with length 2.
        cmd.onRcvData(b(0xD1, 0xE0, 0, 4, 0xBA, 0xB9, 0, 0, 0x42, 0x74, 0x45, 0x48, 0x44, 0x47, 0x07, 0, 0, 0, 2, 0xFE));
        // The offset bytes 0xFE 0xFF are read little-endian as 0xFFFE, which is -2 as a signed
        // 16-bit value.
        cmd.onRcvData(b(0xFF, 0x45, 0x48));
        // an ADC slope keeps its range in the type's top two bits
        cmd.onRcvData(b(0x44, 0x47, 0xC8, 0, 0, 0, 4, 1, 0, 2, 0, 0x45, 0x48));
        // The stray byte produced no frame, and the frames keep their arrival order even when
        // split.
        assertEquals(List.of("2:ack", "4:510.0/30.9945/1.7012", "7:-2", "200:range 3"), rx);

        DatFrameHandler d = new DatFrameHandler();
        Transceiver dat = new Transceiver(4096, d, d, d, null);
        // Data frames go into the same list after the four command results, so the sample frame
        // ends up at index 4.
        dat.evtRcvFrame().register((s, type, sdu) -> rx.add(sdu));
        // noise, then the frame split after its first two bytes and within its samples
        dat.onRcvData(b(0x00, 0xFA, 0x07));
        dat.onRcvData(b(6, 1, 2, 0x34));
        // The samples are little-endian pairs, so 0x34 and 0x12 give 0x1234 even though the pair
        // is split across two notifications.
        dat.onRcvData(b(0x12, 0xFF, 0x1F));
        AdcS s = (AdcS) rx.get(4);
        assertEquals(3, s.getRange());
        assertEquals(1, s.getFirstPadding());
        assertEquals(2, s.getLastPadding());
        assertArrayEquals(new int[]{0x1234, 0x1FFF}, s.getValues());
    }

    private static String value(Object sdu) {
        if (sdu instanceof Cmds.Resistance) {
            Cmds.Resistance r = (Cmds.Resistance) sdu;
            return r.getR1Value() + "/" + r.getR2Value() + "/" + r.getR3Value();
        }
        if (sdu instanceof Cmds.AdcSlope) return "range " + ((Cmds.AdcSlope) sdu).getRange();
        // Any other payload, which here is only the ack, maps to "ack".
        return sdu instanceof Cmds.ZeroOffset ? String.valueOf(((Cmds.ZeroOffset) sdu).getValue()) : "ack";
    }
}
