/*
 * Splits a received byte stream into command frames, turns each payload into a typed object from
 * Cmds, and encodes outgoing commands in the same layout. Every frame is a 2-byte header, a 2-byte
 * type, a reserved byte, a 2-byte length, the payload and a 2-byte footer, so its size is always
 * nine bytes plus the payload. detectFrame and buildFrame must agree on this layout and on the
 * byte order flag used for the length field.
 */
package com.ralmetro.ble.gr.toolbox.app.ppk.profile.cmd;

import com.ralmetro.ble.libcomx.transceiver.IFrameBuilder;
import com.ralmetro.ble.libcomx.transceiver.IFrameDetector;
import com.ralmetro.ble.libcomx.transceiver.IFrameParser;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Tx;
import com.ralmetro.ble.libcomx.transceiver.buffer.ring.IRingBuffer;
import com.ralmetro.ble.libcomx.util.HexBuilder;
import com.ralmetro.ble.libcomx.util.HexReader;

public class CmdFrameHandler implements IFrameDetector, IFrameParser, IFrameBuilder {
    private static final int HEADER_SIZE = 2;
    private static final int TYPE_SIZE = 2;
    private static final int RSV_SIZE = 1;
    private static final int LENGTH_SIZE = 2;
    private static final int FOOTER_SIZE = 2;

    @Override
    public boolean detectFrame(IRingBuffer rcvData, ResultHolder result) {
        // Each offset is checked for the header bytes. A header whose footer is not at the
        // expected place is skipped, and the scan moves on by one byte.
        for (int i = 0; i < rcvData.getSize(); i++) {
            if (rcvData.get(i) == 0x44 && rcvData.get(i + 1) == 0x47) {
                // The payload offset is relative to the frame start: 2 + 2 + 1 = 5 bytes come
                // before the length, and adding the 2-byte length gives 7.
                result.sduPos = HEADER_SIZE + TYPE_SIZE + RSV_SIZE + LENGTH_SIZE;
                int pos = i + HEADER_SIZE + TYPE_SIZE + RSV_SIZE;
                result.sduSize = rcvData.getIntValue(pos, LENGTH_SIZE, true);
                result.framePos = i;
                // Only the low six bits of the type identify the frame. An ADC slope keeps its top
                // two bits, the range that parseSdu reads.
                int type = rcvData.getIntValue(pos - RSV_SIZE - TYPE_SIZE, TYPE_SIZE, false);
                // Example: a raw type of 0x48 has low bits 0x08, so it is kept as 0x48, while a
                // raw 0x45 is reduced to 0x05.
                result.frameType = (type & 0x3F) == Cmds.TYPE_ADC_SLOPE ? type & 0xFF : type & 0x3F;
                // With a 12-byte payload, the frame occupies 9 + 12 = 21 bytes.
                result.frameSize = HEADER_SIZE + TYPE_SIZE + RSV_SIZE + LENGTH_SIZE + FOOTER_SIZE + result.sduSize;

                // else frame need more data
                int footPos = pos + LENGTH_SIZE + result.sduSize;
                // The result fields are filled before this check, but false is returned only after
                // the whole buffer has been scanned without a matching footer.
                if (rcvData.get(footPos) == 0x45 && rcvData.get(footPos + 1) == 0x48) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public IFrameSdu4Rx parseSdu(int type, HexReader sdu) {
        IFrameSdu4Rx frame = null;
        // Types without a case, including TYPE_ADC_S, fall to the default branch and yield null.
        switch (type & 0x3F) {
            case Cmds.TYPE_ACK:
                // An ack carries no payload, so it returns before deserialize is called.
                return new Cmds.Ack();

            case Cmds.TYPE_ADC_P:
                frame = new Cmds.AdcP();
                break;

            case Cmds.TYPE_POTENTIOMETER:
                frame = new Cmds.Potentiometer();
                break;

            case Cmds.TYPE_RESISTANCE:
            case Cmds.TYPE_RESISTANCE_CALIBRATION:
                frame = new Cmds.Resistance();
                break;

            case Cmds.TYPE_TIME_INTERVAL:
                frame = new Cmds.TimeInterval();
                break;

            case Cmds.TYPE_BUFFER_OVERFLOW:
                frame = new Cmds.Empty();
                break;

            case Cmds.TYPE_ZERO_CALIBRATION:
                frame = new Cmds.ZeroOffset();
                break;

            case Cmds.TYPE_ADC_SLOPE:
                int range;
                // The top two bits select the range: 0x40 gives range 1, 0x80 gives range 2 and
                // 0xC0 gives range 3, while 0x00 also falls back to range 1.
                switch (type & 0xC0) {
                    case 0x40: range = Cmds.TestCurrentMode.MODE_RANGE_1; break;
                    case 0x80: range = Cmds.TestCurrentMode.MODE_RANGE_2; break;
                    case 0xC0: range = Cmds.TestCurrentMode.MODE_RANGE_3; break;
                    case 0x00:
                    default:   range = Cmds.TestCurrentMode.MODE_RANGE_1; break;
                }
                frame = new Cmds.AdcSlope(range);
                break;
            default:
                break;
        }

        if (frame != null) {
            frame.deserialize(sdu);
        }

        return frame;
    }

    @Override
    public int calcFrameSize(int type, IFrameSdu4Tx sdu) {
        // This must match what buildFrame writes: nine fixed bytes plus the payload size that the
        // SDU reports.
        return HEADER_SIZE + TYPE_SIZE + RSV_SIZE + LENGTH_SIZE + FOOTER_SIZE + sdu.getSduSize();
    }

    @Override
    public void buildFrame(HexBuilder frame, int type, IFrameSdu4Tx sdu) {
        frame.put(0x4447, 2, true)    // Header
                .put(type, 2)   // Frame Type
                .put(0x00, 1)   // Rsv
                .put(sdu.getSduSize(), 2, true)   // Length
        ;

        // The SDU must write exactly getSduSize bytes, because both the length field and
        // calcFrameSize were taken from that value.
        sdu.serialize(frame);

        frame.put(0x4548, 2, true);   // Foot
    }
}
