/*
 * Parses a firmware info reply: a status byte, then, only if it is 0x01, a 4-byte save address, a
 * 1-byte position and a 48-byte image block.
 */
package com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu;

import com.ralmetro.ble.gr.libdfu.dfu.entity.ImgInfo;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.util.HexReader;

public class XGetFwInfoResponse implements IFrameSdu4Rx {
    public int response;
    public int saveAddress;
    public int position;
    public ImgInfo appInfo;

    @Override
    public void deserialize(HexReader sdu) {
        this.response = sdu.get(1);
        if (response != 0x01) {
            return;
        }
        this.saveAddress = sdu.get(4);
        this.position = sdu.get(1);
        byte[] imgInfo = new byte[48];
        sdu.get(imgInfo);
        // A separate reader limits ImgInfo to those 48 bytes; when the status is not 0x01, appInfo
        // stays null.
        HexReader img = new HexReader(imgInfo);
        this.appInfo = new ImgInfo();
        appInfo.deserialize(img);
    }
}
