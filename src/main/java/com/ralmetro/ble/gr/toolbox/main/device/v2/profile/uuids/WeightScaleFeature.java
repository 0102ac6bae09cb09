/*
 * Lists the features a weight scale reports in its 32-bit feature field: three support bits, then
 * two resolution codes mapped to readable text.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libcomx.util.HexEndian;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;

import java.util.UUID;

public class WeightScaleFeature extends DefinedUuid {

    /**
     * Indexed by the 4-bit weight resolution code; codes 8 to 15 have no entry and print as RFU.
     */
    private static final String[] WEIGHT_RESOLUTION = {
            "Not specified",
            "0.5 kg or 1 lb",
            "0.2 kg or 0.5 lb",
            "0.1 kg or 0.2 lb",
            "0.05 kg or 0.1 lb",
            "0.02 kg or 0.05 lb",
            "0.01 kg or 0.02 lb",
            "0.005 kg or 0.01 lb",
    };

    /**
     * Indexed by the 3-bit height resolution code; codes 4 to 7 print as RFU.
     */
    private static final String[] HEIGHT_RESOLUTION = {
        "Not specified",
        "0.01 meter or 1 inch",
        "0.005 meter or 0.5 inch",
        "0.001 meter or 0.1 inch",
    };

    public WeightScaleFeature() {
        super(BleUuid.from(0x2A9E), "Weight Scale Feature", true);
    }

    @Override
    public String parse(UUID uuid, byte[] data) {
        if (data == null )
            return "NULL";

        int flags = HexEndian.fromByte(data, 0, 4, false);
        HexStringBuilder sb = new HexStringBuilder();
        if ((flags & 0x01) != 0)
            sb.append("Time Stamp Supported\n");
        if ((flags & 0x02) != 0)
            sb.append("Multiple Users Supported\n");
        if ((flags & 0x04) != 0)
            sb.append("BMI Supported\n");
        sb.append("Weight Measurement Resolution: ");
        // Bits 3-6 hold the weight code: for flags 0x98, (0x98 >> 3) & 0x0F = 3, which gives "0.1
        // kg or 0.2 lb".
        int weightRes = (flags >> 3) & 0x0F;
        if (weightRes < WEIGHT_RESOLUTION.length) {
            sb.append(WEIGHT_RESOLUTION[weightRes]);
        } else {
            sb.append("RFU(").append(weightRes).append(")");
        }
        sb.newLine();
        sb.append("Height Measurement Resolution: ");
        // Bits 7-9 hold the height code: the same 0x98 gives (0x98 >> 7) & 0x07 = 1, which is
        // "0.01 meter or 1 inch".
        int heightRes = (flags >> 7) & 0x07;
        if (heightRes < HEIGHT_RESOLUTION.length) {
            sb.append(HEIGHT_RESOLUTION[heightRes]);
        } else {
            sb.append("RFU(").append(heightRes).append(")");
        }
        return sb.toString();
    }
}
