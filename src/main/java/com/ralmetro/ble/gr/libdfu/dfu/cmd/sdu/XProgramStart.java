/*
 * Builds the request that opens a firmware or resource download. A program method sets the type
 * bits and either an image info or a start and length, and serialize picks the layout by whether
 * info is set. Call a program method first: until then info is null and type is 0, so the resource
 * layout goes out.
 */
package com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu;

import com.ralmetro.ble.gr.libdfu.define.EncryptAndSignState;
import com.ralmetro.ble.gr.libdfu.dfu.entity.ImgInfo;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Tx;
import com.ralmetro.ble.libcomx.util.HexBuilder;

/**
 * Start of programming: type u8 | es u8 | firmware: ImgInfo (40) | resource: start u32 | length u32.
 * type bits 0-3: 1 firmware, 2 resource; bit 4: external flash; bit 5: fast mode.
 * A firmware download spans appSize + 48 bytes (+ 856 when signed).
 */
public class XProgramStart implements IFrameSdu4Tx {
    public static final int TYPE_FIRMWARE = 0x01;
    public static final int TYPE_RESOURCE = 0x02;
    public static final int TYPE_EXT_FLASH = 0x10;
    public static final int TYPE_FAST = 0x20;

    private int type;
    private int es;
    private ImgInfo info;
    private int startAddress;
    private int length;

    public void programFirmwareFlash(ImgInfo info, boolean extFlash, boolean fastMode, EncryptAndSignState es) {
        // Example: firmware to external flash in fast mode gives 0x01 | 0x10 | 0x20 = 0x31.
        type = TYPE_FIRMWARE | (extFlash ? TYPE_EXT_FLASH : 0) | (fastMode ? TYPE_FAST : 0);
        this.es = es.value;
        this.info = info;
    }

    public void programFirmwareFlash(ImgInfo info, boolean extFlash, boolean fastMode) {
        programFirmwareFlash(info, extFlash, fastMode, EncryptAndSignState.None);
    }

    public void programResourceToFlash(boolean extFlash, int startAddress, int length, boolean fastMode) {
        type = TYPE_RESOURCE | (extFlash ? TYPE_EXT_FLASH : 0) | (fastMode ? TYPE_FAST : 0);
        es = 0;
        // Clearing info is what makes serialize and getSduSize use the 8-byte start and length
        // instead of the 40-byte image info.
        info = null;
        this.startAddress = startAddress;
        this.length = length;
    }

    @Override
    public void serialize(HexBuilder sdu) {
        sdu.put(type, 1);
        sdu.put(es, 1);
        if (info != null) {
            info.serialize(sdu);
        } else {
            sdu.put(startAddress, 4);
            sdu.put(length, 4);
        }
    }

    @Override
    public int getSduSize() {
        return 2 + (info != null ? info.getSerializeSize() : 8);
    }
}
