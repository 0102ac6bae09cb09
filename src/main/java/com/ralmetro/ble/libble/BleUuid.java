/*
 * Converts between SIG short UUIDs and full 128-bit UUIDs. from packs the short value into the top
 * 32 bits over the fixed base, and the two readers undo that.
 */
package com.ralmetro.ble.libble;

import java.util.UUID;

/**
 * UUID helpers on the Bluetooth base UUID 0000xxxx-0000-1000-8000-00805f9b34fb.
 */
public final class BleUuid {
    /**
     * These are the low 64 bits of the base UUID and the low 32 bits of its high half; only the
     * top 32 bits vary.
     */
    private static final long BASE_LSB = 0x800000805F9B34FBL;
    private static final long BASE_MSB_LOW = 0x00001000L;

    /** Client Characteristic Configuration descriptor */
    public static final UUID CCCD = from(0x2902);

    private BleUuid() {
    }

    /**
     * Expands a 16-bit or 32-bit SIG UUID, e.g. 0x180D.
     */
    public static UUID from(int shortUuid) {
        // For example, 0x2902 gives high bits 0x0000290200001000, that is
        // 00002902-0000-1000-8000-00805f9b34fb.
        return new UUID(((shortUuid & 0xFFFFFFFFL) << 32) | BASE_MSB_LOW, BASE_LSB);
    }

    /**
     * Parses a full 128-bit UUID string, upper or lower case.
     */
    public static UUID from(String uuid) {
        return UUID.fromString(uuid);
    }

    /**
     * True when the UUID sits on the Bluetooth base UUID.
     */
    public static boolean is16bit32bitUuid(UUID uuid) {
        // The short value itself is not checked; any top 32 bits over the base count.
        return uuid.getLeastSignificantBits() == BASE_LSB
                && (uuid.getMostSignificantBits() & 0xFFFFFFFFL) == BASE_MSB_LOW;
    }

    /**
     * The short value of a base UUID, or -1 for any other UUID.
     */
    public static int get16bit32bitUuid(UUID uuid) {
        // The unsigned shift brings the top 32 bits down, so the CCCD UUID gives 0x2902.
        return is16bit32bitUuid(uuid) ? (int) (uuid.getMostSignificantBits() >>> 32) : -1;
    }
}
