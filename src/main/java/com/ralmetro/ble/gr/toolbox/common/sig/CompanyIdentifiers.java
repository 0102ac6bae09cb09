/*
 * Maps a company identifier to a display name through a fixed sparse table, built once when the
 * class loads.
 */
package com.ralmetro.ble.gr.toolbox.common.sig;

import android.util.SparseArray;

/**
 * Names of some Bluetooth SIG company identifiers, as found in manufacturer data.
 */
public final class CompanyIdentifiers {
    /**
     * SparseArray keeps the int keys unboxed, and a lookup is a binary search over the sorted
     * keys.
     */
    private static final SparseArray<String> NAMES = new SparseArray<>();

    static {
        NAMES.put(0x0000, "Ericsson Technology Licensing");
        NAMES.put(0x0002, "Intel Corp.");
        NAMES.put(0x0006, "Microsoft");
        NAMES.put(0x000A, "Qualcomm Technologies International, Ltd. (QTIL)");
        NAMES.put(0x000D, "Texas Instruments Inc.");
        NAMES.put(0x000F, "Broadcom Corporation");
        NAMES.put(0x004C, "Apple, Inc.");
        NAMES.put(0x0059, "Nordic Semiconductor ASA");
        NAMES.put(0x0075, "Samsung Electronics Co. Ltd.");
        NAMES.put(0x0087, "Garmin International, Inc.");
        NAMES.put(0x00E0, "Google");
        NAMES.put(0x0157, "Anhui Huami Information Technology Co., Ltd.");
        NAMES.put(0x02E5, "Espressif Incorporated");
        NAMES.put(0x038F, "Xiaomi Inc.");
        NAMES.put(0xFFFF, "Reserved for testing");
    }

    private CompanyIdentifiers() {
    }

    /**
     * Never null: unknown ids give "Unknown".
     */
    public static String get(int companyId) {
        // Ids missing from the table, including negative ones and ones above 0xFFFF, give the
        // default instead of null, so callers can print the result directly.
        return NAMES.get(companyId, "Unknown");
    }
}
