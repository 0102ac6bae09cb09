/*
 * Parses the reply to a program-start command: a response code, then, in longer frames, an
 * erase-state byte that selects whether the next two bytes hold the total page count or the pages
 * erased so far.
 */
package com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu;

import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.util.HexReader;

public class XProgramStartResponse extends XEmptyResponse {

    /**
     * 擦除状态:
     * 1:后跟擦除页总数
     * 2:后跟已擦除的页数
     */
    public int eraseState;

    /**
     * 擦除页总数.
     */
    public int totalPages;

    /**
     * 已擦除完的页数.
     */
    public int erasedPages;

    @Override
    public void deserialize(HexReader sdu) {
        response = sdu.get(1);
        // Frames of nine bytes or fewer carry only the response code, and the erase fields are
        // left untouched.
        if (sdu.getBuffer().length > 9) {
            eraseState = sdu.get(1);
            // Any other state reads nothing more, and whichever page field is not selected keeps
            // its previous value.
            if (eraseState == 1) {
                totalPages = sdu.get(2);
            } else if (eraseState == 2) {
                erasedPages = sdu.get(2);
            }
        }
    }
}
