/*
 * Abstract holder of the GetInfo reply's status and its stack and SDK version fields. It declares
 * no deserialize, leaving that to a subclass.
 */
package com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu;

import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;

/**
 * Version fields of the GetInfo reply (read by XGetInfoResponse).
 */
public abstract class XGetInfo implements IFrameSdu4Rx {
    public int response;
    public int stackMajor;
    public int stackMinor;
    public int stackBuild;
    public int stackSvn;
    public int sdkMajor;
    public int sdkMinor;
    public int sdkBuild;
    public int sdkSvn;
}
