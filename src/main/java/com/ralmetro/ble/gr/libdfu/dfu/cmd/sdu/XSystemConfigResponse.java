/*
 * Parses the system configuration reply into flags, an address and a list of image infos. The data
 * length decides between one bare boot info and whole image info records.
 */
package com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu;

import com.ralmetro.ble.gr.libdfu.dfu.entity.BootInfo;
import com.ralmetro.ble.gr.libdfu.dfu.entity.ImgInfo;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.util.HexReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply: status u8 | op u8 (bit 0 updated, bit 1 encrypted) | address u32 | length u16 | data.
 * Data of one BootInfo (24 bytes) gives one ImgInfo holding it; otherwise length/40 ImgInfo
 * entries, invalid ones included.
 */
public class XSystemConfigResponse implements IFrameSdu4Rx {
    public int response;
    public boolean opUdated;
    public boolean opEncrypted;
    public int address;
    public List<ImgInfo> imgInfos = new ArrayList<>();

    @Override
    public void deserialize(HexReader sdu) {
        response = sdu.get(1);
        // Fewer than 7 bytes cannot hold op, address and length, so only the status is kept.
        if (sdu.getRemainSize() < 7) {
            return;
        }
        int op = sdu.get(1);
        opUdated = (op & 0x01) != 0;
        opEncrypted = (op & 0x02) != 0;
        address = sdu.get(4);
        // The length is clamped to the bytes left, so a reply that declares 40 but has only 24
        // left is read as one boot info.
        int length = Math.min(sdu.get(2), sdu.getRemainSize());
        if (length == BootInfo.SIZE) {
            ImgInfo info = new ImgInfo();
            info.getBootInfo().deserialize(sdu);
            imgInfos.add(info);
        } else {
            // Only whole 40-byte records are read: length 80 gives two entries, while 50 gives one
            // and leaves the last 10 bytes unread. Entries are appended to imgInfos.
            for (int i = 0; i + ImgInfo.SIZE <= length; i += ImgInfo.SIZE) {
                ImgInfo info = new ImgInfo();
                info.deserialize(sdu);
                imgInfos.add(info);
            }
        }
    }
}
