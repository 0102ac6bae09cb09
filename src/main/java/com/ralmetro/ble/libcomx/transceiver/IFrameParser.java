/*
 * Maps a frame type and its SDU bytes to a typed received-SDU object.
 */
package com.ralmetro.ble.libcomx.transceiver;

import com.ralmetro.ble.libcomx.util.HexReader;

public interface IFrameParser {
    /**
     * The SDU object of frameType read from sdu, or null for an unknown type.
     */
    IFrameSdu4Rx parseSdu(int frameType, HexReader sdu);
}
