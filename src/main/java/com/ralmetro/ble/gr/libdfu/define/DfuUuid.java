/*
 * Fixed GATT UUIDs that locate the DFU service and its write, receive and control characteristics
 * on the peer. Each one is parsed once with UUID.fromString when the class loads, and all users
 * share it.
 */
package com.ralmetro.ble.gr.libdfu.define;

import java.util.UUID;

/**
 * GATT UUIDs of the DFU service.
 */
public class DfuUuid {
    public static final UUID DFU_SERVICE_UUID = UUID.fromString("a6ed0c01-d344-460a-8075-b9e8ec90d71b");
    /** App to device: command frames, and raw data in fast mode. */
    public static final UUID DFU_WRITE_CHARACTERISTIC_UUID = UUID.fromString("a6ed0c02-d344-460a-8075-b9e8ec90d71b");
    /** Device to app: reply frames as notifications. */
    public static final UUID DFU_RECEIVE_CHARACTERISTIC_UUID = UUID.fromString("a6ed0c03-d344-460a-8075-b9e8ec90d71b");
    /** Control point; it can indicate on devices with the new OTA protocol. */
    public static final UUID DFU_CONTROL_CHARACTERISTIC_UUID = UUID.fromString("a6ed0c04-d344-460a-8075-b9e8ec90d71b");
}
