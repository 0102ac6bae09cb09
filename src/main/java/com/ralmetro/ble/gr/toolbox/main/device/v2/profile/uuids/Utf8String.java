/*
 * Shows a value as UTF-8 text and flags it when its byte length falls outside the bounds set at
 * construction.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * UTF-8 string with defined min and max size.
 */
public class Utf8String extends DefinedUuid {

    private final int minSize;
    private final int maxSize;

    public Utf8String(UUID uuid, String name, int min, int max) {
        super(uuid, name, true);
        // Negative bounds become 0, and a max below min is raised to min; a max of 0 turns the
        // size check off.
        if (min < 0) min = 0;
        if (max < 0) max = 0;
        if (max < min) max = min;
        minSize = min;
        maxSize = max;
    }

    @Override
    public String parse(UUID uuid, byte[] data) {
        if (data == null || data.length < 1)
            return "NULL";

        int size = data.length;
        if (data[size - 1] == 0) {// check zero at end
            size--; // get before zero
        }
        String s = new String(data, 0, size, StandardCharsets.UTF_8);
        // The length is checked on the raw array, so a trailing zero counts; with bounds 1-20, a
        // 25-byte value gives the text plus " (ERROR! Required Size: 1-20)".
        if (maxSize > 0 && (data.length < minSize || data.length > maxSize)) { // check size
            if (minSize == maxSize)
                s += " (ERROR! Required Size: " + maxSize + ")";
            else
                s += " (ERROR! Required Size: " + minSize + "-" + maxSize + ")";
        }
        return s;
    }
}
