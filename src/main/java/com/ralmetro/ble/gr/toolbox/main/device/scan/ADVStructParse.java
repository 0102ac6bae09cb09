/*
 * Decodes advertising payloads. getHumanReadableAdValue renders one structure by its AD type;
 * findAdData walks a raw payload by its length and type bytes; findName and hasServiceUuid build
 * on findAdData for the scan filter. All multi-byte fields are read little-endian through le16 or
 * parseUuids. A type without a decoder, or data shorter than its type needs, falls back to "0x"
 * plus hex.
 */
package com.ralmetro.ble.gr.toolbox.main.device.scan;

import com.ralmetro.ble.gr.toolbox.common.sig.AppearanceValues;
import com.ralmetro.ble.gr.toolbox.common.sig.CompanyIdentifiers;
import com.ralmetro.ble.gr.toolbox.common.util.HexUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Turns one advertising data structure into readable text. Data too short for its type is
 * shown as hex.
 */
public final class ADVStructParse {
    private static final String[] FLAG_NAMES = {"LE Limited Discoverable Mode",
            "LE General Discoverable Mode", "BR/EDR Not Supported",
            "Simultaneous LE and BR/EDR (Controller)", "Simultaneous LE and BR/EDR (Host)"};

    private ADVStructParse() {
    }

    public static String getHumanReadableAdValue(int adType, byte[] data) {
        // A null buffer gives an empty string rather than the hex fallback.
        if (data == null) {
            return "";
        }
        switch (adType) {
            case 0x01:
                if (data.length >= 1) {
                    return flags(data[0] & 0xFF);
                }
                break;
            case 0x02:
            case 0x03:
            case 0x04:
            case 0x05:
            case 0x06:
            case 0x07:
                if (data.length > 0) {
                    return join(parseUuids(adType, data));
                }
                break;
            case 0x08:
            case 0x09:
                // Names are decoded whole, with no length check; an empty buffer gives an empty
                // string.
                return new String(data, StandardCharsets.UTF_8);
            case 0x0A:
                if (data.length >= 1) {
                    // The byte is signed, so 0xF4 reads as -12 dBm.
                    return data[0] + " dBm";
                }
                break;
            case 0x16:
                if (data.length >= 2) {
                    // Service data puts the 16-bit UUID first and the rest in hex: bytes 0x0F 0x18
                    // 0x64 give "UUID: 0x180F Data: 0x64".
                    return String.format("UUID: 0x%04X Data: 0x%s", le16(data, 0),
                            HexUtil.encodeHexStr(copy(data, 2)));
                }
                break;
            case 0x19:
                if (data.length >= 2) {
                    return AppearanceValues.get(le16(data, 0));
                }
                break;
            case 0xFF:
                if (data.length >= 2) {
                    int company = le16(data, 0);
                    return String.format("Company: %s <0x%04X> Data: 0x%s", CompanyIdentifiers.get(company),
                            company, HexUtil.encodeHexStr(copy(data, 2)));
                }
                break;
            default:
                break;
        }
        return "0x" + HexUtil.encodeHexStr(data);
    }

    /**
     * The service UUIDs of a UUID list structure (AD types 0x02 to 0x07), in full form.
     */
    public static List<UUID> parseUuids(int adType, byte[] data) {
        List<UUID> uuids = new ArrayList<>();
        // Types 0x02 and 0x03 hold 16-bit UUIDs, 0x04 and 0x05 32-bit and 0x06 and 0x07 128-bit;
        // trailing bytes too few for a whole UUID are ignored.
        int size = adType <= 0x03 ? 2 : adType <= 0x05 ? 4 : 16;
        for (int i = 0; i + size <= data.length; i += size) {
            if (size == 16) {
                long lsb = 0, msb = 0;
                for (int k = 0; k < 8; k++) {
                    // A 128-bit UUID is sent least significant byte first, so bytes 0 to 7 build
                    // the low half and 8 to 15 the high half.
                    lsb |= (data[i + k] & 0xFFL) << (8 * k);
                    msb |= (data[i + 8 + k] & 0xFFL) << (8 * k);
                }
                uuids.add(new UUID(msb, lsb));
            } else {
                long v = 0;
                for (int k = 0; k < size; k++) {
                    v |= (data[i + k] & 0xFFL) << (8 * k);
                }
                // Short UUIDs are expanded on the SIG base: bytes 0x0F 0x18 give 0x180F, so the
                // result is 0000180f-0000-1000-8000-00805f9b34fb.
                uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", v)));
            }
        }
        return uuids;
    }

    /**
     * The data of the first AD structure of the type in an advertising payload, or null.
     */
    public static byte[] findAdData(byte[] payload, int type) {
        int pos = 0;
        while (payload != null && pos < payload.length) {
            int length = payload[pos] & 0xFF;
            // A zero length ends the walk, and so does a length running past the end, instead of
            // reading out of bounds.
            if (length == 0 || pos + 1 + length > payload.length) {
                break;
            }
            if ((payload[pos + 1] & 0xFF) == type) {
                // Data starts after the length and type bytes and is length - 1 long: for 02 01 06
                // it is the single byte 06.
                return copy(payload, pos + 2, length - 1);
            }
            // Skips the length byte plus length bytes to reach the next structure.
            pos += length + 1;
        }
        return null;
    }

    /**
     * The complete or else the shortened local name of an advertising payload, or null.
     */
    public static String findName(byte[] payload) {
        // The complete name (0x09) is preferred over the shortened one (0x08).
        byte[] data = findAdData(payload, 0x09);
        if (data == null) {
            data = findAdData(payload, 0x08);
        }
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Whether any UUID list of an advertising payload holds the service UUID.
     */
    public static boolean hasServiceUuid(byte[] payload, UUID uuid) {
        // Every UUID list type is searched, since a UUID can sit in a list of any size; only the
        // first structure of each type is checked.
        for (int type = 0x02; type <= 0x07; type++) {
            byte[] data = findAdData(payload, type);
            if (data != null && parseUuids(type, data).contains(uuid)) {
                return true;
            }
        }
        return false;
    }

    private static String join(List<UUID> uuids) {
        StringBuilder sb = new StringBuilder();
        for (UUID uuid : uuids) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            String s = uuid.toString();
            // SIG base UUIDs are shown in their short form.
            sb.append(s.endsWith("-0000-1000-8000-00805f9b34fb")
                    ? "0x" + s.substring(0, 8).replaceFirst("^0000", "").toUpperCase() : s);
        }
        return sb.toString();
    }

    private static String flags(int flags) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < FLAG_NAMES.length; i++) {
            // Bit i names FLAG_NAMES[i]: 0x06 gives "LE General Discoverable Mode, BR/EDR Not
            // Supported". Bits above bit 4 are not named.
            if ((flags & (1 << i)) != 0) {
                sb.append(sb.length() > 0 ? ", " : "").append(FLAG_NAMES[i]);
            }
        }
        // With none of the five named bits set, the raw byte is shown, e.g. 0x00 as "0x00".
        return sb.length() > 0 ? sb.toString() : String.format("0x%02X", flags);
    }

    private static int le16(byte[] data, int offset) {
        // Little-endian: bytes 0x0F, 0x18 give 0x180F.
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    private static byte[] copy(byte[] data, int from) {
        return copy(data, from, data.length - from);
    }

    private static byte[] copy(byte[] data, int from, int length) {
        byte[] out = new byte[length];
        System.arraycopy(data, from, out, 0, length);
        return out;
    }
}
