/*
 * Shows a Valid Range descriptor as a lower and an upper bound, each taking half of the value's
 * bytes.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuidDatabase;
import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libcomx.util.HexEndian;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;

import java.util.UUID;

public class ValidRange extends DefinedUuid {
    public ValidRange() {
        super(BleUuid.from(0x2906), "Valid Range", true);
    }

    @Override
    public String parse(UUID uuid, byte[] data) {
        // An odd length leaves the last byte unused: 5 bytes give a lower bound from bytes 0-1 and
        // an upper bound from bytes 2-3.
        int half = data.length / 2;
        int rawLower = HexEndian.fromByte(data, 0, half, false);
        int rawUpper = HexEndian.fromByte(data, 0 + half, half, false);
        HexStringBuilder sb = new HexStringBuilder(256);
        if (uuid != null) {
            DefinedUuid du = DefinedUuidDatabase.get(uuid);
            // When the characteristic that owns the descriptor has a translatable definition, each
            // half is decoded as if it were that characteristic's own value.
            if (du != null && du.translatable && half > 0) {
                byte[] item = new byte[half];
                System.arraycopy(data, 0, item, 0, half);
                String lower = du.parse(null, item);
                System.arraycopy(data, half, item, 0, half);
                String upper = du.parse(null, item);
                // If either decoded half is null, the raw hex output below is used instead.
                if (lower != null && upper != null) {
                    sb.append("Lower inclusive value: ").append(lower).newLine();
                    sb.append("Upper inclusive value: ").append(upper);
                    return sb.toString();
                }
            }
        }
        // Also reached for unknown UUIDs, a null UUID or an empty half; prints each raw bound as
        // hex, with half passed to put as the byte count.
        sb.append("Lower inclusive value: ").Ox().put(rawLower, half).newLine();
        sb.append("Upper inclusive value: ").Ox().put(rawUpper, half);
        return sb.toString();
    }
}
