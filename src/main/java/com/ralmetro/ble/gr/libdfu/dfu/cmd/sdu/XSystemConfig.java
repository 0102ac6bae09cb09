/*
 * Request for reading or updating the system configuration area, with the public fields set by the
 * caller. On an update the length field is computed from imgInfos and the length field member is
 * ignored.
 */
package com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu;

import com.ralmetro.ble.gr.libdfu.dfu.entity.ImgInfo;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Tx;
import com.ralmetro.ble.libcomx.util.HexBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * System configuration access: op u8 (bit 0 = update) | address u32 | length u16 | data.
 * A read sends no data; an update sends every ImgInfo of imgInfos (its length comes from them).
 */
public class XSystemConfig implements IFrameSdu4Tx {
    public boolean opUdate;
    public int address;
    public int length;
    public final List<ImgInfo> imgInfos = new ArrayList<>();

    private int dataSize() {
        int size = 0;
        for (ImgInfo info : imgInfos) size += info.getSerializeSize();
        return size;
    }

    @Override
    public void serialize(HexBuilder sdu) {
        sdu.put(opUdate ? 1 : 0, 1);
        sdu.put(address, 4);
        if (opUdate) {
            // Each entry adds getSerializeSize bytes, so two entries give 80 here and an 87-byte
            // body.
            sdu.put(dataSize(), 2);
            for (ImgInfo info : imgInfos) info.serialize(sdu);
        } else {
            sdu.put(length, 2);
        }
    }

    @Override
    public int getSduSize() {
        // The 7 covers op, address and length.
        return 7 + (opUdate ? dataSize() : 0);
    }
}
