package com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu;

import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Tx;
import com.ralmetro.ble.libcomx.util.HexBuilder;

public class XGetFlashInfo implements IFrameSdu4Tx {
    /**
     * Defaults to false, so the internal flash is queried unless setFlashType(true) is called.
     */
    private boolean extFlash;

    /**
     * @param isExtFlash true for the external flash, false for the internal flash
     */
    public XGetFlashInfo setFlashType(boolean isExtFlash) {
        this.extFlash = isExtFlash;
        return this;
    }

    @Override
    public void serialize(HexBuilder sdu) {
        // Writes one byte: 1 for external flash, 0 for internal.
        sdu.put(extFlash?1:0, 1);// 只传输是否为外扩FLASH，默认只写内存FLASH
    }

    @Override
    public int getSduSize() {
        // This must equal the single byte written in serialize.
        return 1;
    }
}
