package com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu;

import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.util.HexReader;

/**
 * GetInfo reply: status u8 | stack major u8, minor u8, build u16, svn u32 | sdk the same.
 */
public class XGetInfo implements IFrameSdu4Rx {
    public int response;
    public int stackMajor;
    public int stackMinor;
    public int stackBuild;
    public int stackSvn;
    public int sdkMajor;
    public int sdkMinor;
    public int sdkBuild;
    public int sdkSvn;

    @Override
    public void deserialize(HexReader sdu) {
        response = sdu.get(1);
        if (response != 0x01) {
            return;
        }
        stackMajor = sdu.get(1);
        stackMinor = sdu.get(1);
        stackBuild = sdu.get(2);
        stackSvn = sdu.get(4);
        sdkMajor = sdu.get(1);
        sdkMinor = sdu.get(1);
        sdkBuild = sdu.get(2);
        sdkSvn = sdu.get(4);
    }
}
