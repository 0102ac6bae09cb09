/*
 * Turns a four-byte feature word into text: one line per supported-feature bit from 0 to 10, then
 * weight resolution from bits 11 to 14 and height resolution from bits 15 to 17, each looked up in
 * a table or shown as RFU with its index.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libcomx.util.HexEndian;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;

import java.util.UUID;

public class BodyCompositionFeature extends DefinedUuid {
    private static final String[] WEIGHT_RESOLUTION = {
            "Not specified", "0.5 kg or 1 lb", "0.2 kg or 0.5 lb", "0.1 kg or 0.2 lb", "0.05 kg or 0.1 lb", "0.02 kg or 0.05 lb", "0.01 kg or 0.02 lb", "0.005 kg or 0.01 lb"
    };

    private static final String[] HEIGHT_RESOLUTION = {
            "Not specified", "0.01 meter or 1 inch", "0.005 meter or 0.5 inch", "0.001 meter or 0.1 inch"
    };

    private static final String[] SUPPORTED_FEATURES = {
            "Time Stamp Supported", "Multiple Users Supported", "Basal Metabolism Supported", "Muscle Percentage Supported", "Muscle Mass Supported", "Fat Free Mass Supported",
            "Soft Lean Mass Supported", "Body Water Mass Supported", "Impedance Supported", "Weight Supported", "Height Supported"
    };

    public BodyCompositionFeature() {
        super(BleUuid.from(0x2A9B), "Body Composition Feature", true);
    }

    @Override
    public String parse(final UUID childUuid, final byte[] value) {
        if (value == null) {
            return "NULL";
        }
        final int features = HexEndian.fromByte(value, 0, 4, false);
        final HexStringBuilder builder = new HexStringBuilder();

        // 未知bit不解析
        int mask = 1;
        // mask doubles on each pass, so entry i of SUPPORTED_FEATURES tests bit i; features 0x201
        // give Time Stamp Supported and Weight Supported.
        for (String s : SUPPORTED_FEATURES) {
            if ((features & mask) != 0) {
                builder.append(s).newLine();
            }
            mask <<= 1;
        }

        builder.append("Weight Measurement Resolution: ");
        // Four bits over only eight table entries, so indexes 8 to 15 print as RFU. E.g. 0x1800
        // shifted right by 11 gives 3, which is "0.1 kg or 0.2 lb".
        int idx = (features >> 11) & 0b1111;
        if (idx < WEIGHT_RESOLUTION.length) {
            builder.append(WEIGHT_RESOLUTION[idx]);
        } else {
            builder.append("RFU(").append(idx).append(")");
        }

        builder.newLine();
        builder.append("Height Measurement Resolution: ");
        // Three bits over four entries: 0x10000 gives index 2, "0.005 meter or 0.5 inch", and 4 to
        // 7 print as RFU.
        idx = (features >> 15) & 0b111;
        if (idx < HEIGHT_RESOLUTION.length) {
            builder.append(HEIGHT_RESOLUTION[idx]);
        } else {
            builder.append("RFU(").append(idx).append(")");
        }
        return builder.toString();
    }
}
