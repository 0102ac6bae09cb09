/*
 * Scans a ring buffer for the first complete, valid DFU frame: 'D' then 'G', type and size read
 * low byte first, the SDU, then a 16-bit sum of the type, size and SDU bytes. A candidate failing
 * any check is skipped and scanning resumes at the next byte; it stops once fewer than 8 bytes
 * follow a header.
 */
package com.ralmetro.ble.gr.libdfu.dfu;

import com.ralmetro.ble.libcomx.transceiver.IFrameDetector;
import com.ralmetro.ble.libcomx.transceiver.buffer.ring.IRingBuffer;

/**
 * Find data in response that is in DFU command format.
 */
@SuppressWarnings("unused")
public class DfuCmdDetector implements IFrameDetector {
    @Override
    public boolean detectFrame(IRingBuffer data, ResultHolder result) {
        int sz = data.getSize();
        for (int i = 0; i < sz; i++) {
            // Search HeaderCode
            if (data.get(i) != 'D') continue;
            if (data.get(i + 1) != 'G') continue;

            // check MinSize - HeaderCode(2)+Type(2)+Size(2)+Checksum(2)
            if (i + 8 > sz) break;

            // These fields are written before the size and checksum checks, so they describe a
            // frame only when true is returned.
            result.sduPos = 6;
            result.sduSize = data.get(i + 4) + (data.get(i + 5) << 8);
            result.framePos = i;
            result.frameSize = result.sduSize + 8;
            // SDUs above 2048 bytes are treated as false headers rather than waited on.
            if (result.sduSize > 2 * 1024) continue;

            // check size
            if ((i + result.frameSize) > sz) continue;

            // now check checksum
            int cs = 0;
            for (int j = 0; j < result.sduSize + 4; j++) {
                cs += data.get(i + 2 + j);
            }
            // Only the low 16 bits of the sum are compared with the two trailing bytes, read low
            // byte first.
            cs &= 0xFFFF;
            int sum = data.get(i + 6 + result.sduSize) + (data.get(i + 7 + result.sduSize) << 8);
            if (sum != cs) continue;

            result.frameType = data.get(i + 2) + (data.get(i + 3) << 8);
            return true;
        }
        return false;
    }
}
