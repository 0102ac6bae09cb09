/*
 * Finds and decodes ADC sample frames in a byte ring buffer. Each frame is a three-byte header
 * followed by the payload: a 0xFA marker, a frame type and a payload length. detectFrame reports
 * where a complete frame sits. parseSdu turns that payload into an AdcS, taking its range and
 * noise flag from bits of the frame type.
 */
package com.ralmetro.ble.gr.toolbox.app.ppk.profile.dat;

import com.ralmetro.ble.libcomx.transceiver.IFrameBuilder;
import com.ralmetro.ble.libcomx.transceiver.IFrameDetector;
import com.ralmetro.ble.libcomx.transceiver.IFrameParser;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Tx;
import com.ralmetro.ble.libcomx.transceiver.buffer.ring.IRingBuffer;
import com.ralmetro.ble.libcomx.util.HexBuilder;
import com.ralmetro.ble.libcomx.util.HexReader;

/**
 * ADC Sample Data
 */
public class DatFrameHandler implements IFrameDetector, IFrameParser, IFrameBuilder {
    private static final int HEAD_SIZE = 3;

    @Override
    public boolean detectFrame(IRingBuffer rawData, ResultHolder result) {
        int size = rawData.getSize();
        if (size < HEAD_SIZE) {
            return false;
        }
        // Scans for the first 0xFA marker whose header is buffered and stops there.
        for (int i = 0; i + HEAD_SIZE <= size; ++i) {
            if (rawData.get(i) == 0xFA) {
                int frameType = rawData.get(i + 1);
                int sduSize = rawData.get(i + 2);
                int frameSize = sduSize + HEAD_SIZE;
                // If the frame at the first marker is not fully buffered yet, no frame is reported
                // and no later marker is tried. For example, a marker at index 1 with length 4
                // needs 1 + 7 = 8 buffered bytes.
                if (i + frameSize > size) {
                    return false;
                }
                else {
                    // The payload offset is always the header size, counted from framePos.
                    result.sduPos = HEAD_SIZE;
                    result.sduSize = sduSize;
                    result.frameType = frameType;
                    result.frameSize = frameSize;
                    result.framePos = i;
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public IFrameSdu4Rx parseSdu(int frameType, HexReader sdu) {
        int range;
        // The low two bits select the range, and values 0 and 1 both give range 1. Bit 2 marks
        // noise data, so type 0x06 gives range 2 with noise and type 0x01 gives range 1 without.
        switch (frameType & 0x03) {
            case 0x02:
                range = 2;
                break;
            case 0x03:
                range = 3;
                break;
            default:
                range = 1;
                break;
        }
        boolean noiseData = (frameType & 0x04) != 0;
        AdcS adcS = new AdcS(range, noiseData);
        // The reader's buffer is attached before deserialize advances through it.
        adcS.setRawData(sdu.getBuffer());
        adcS.deserialize(sdu);
        return adcS;
    }

    @Override
    public int calcFrameSize(int frameType, IFrameSdu4Tx sdu) {
        return sdu.getSduSize() + 2;
    }

    @Override
    public void buildFrame(HexBuilder frame, int frameType, IFrameSdu4Tx sdu) {

    }
}
