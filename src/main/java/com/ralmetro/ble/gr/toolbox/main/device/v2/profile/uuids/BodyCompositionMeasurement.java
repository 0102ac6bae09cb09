/*
 * Decodes a body composition value: two-byte flags and body fat, then optional fields in a fixed
 * flag order, each moving offset past its bytes. When flag bit 0x1000 is set, a measurement comes
 * in two parts, and pendingStringBuilder with lastBodyFat carry the first part's text until a
 * second part with the same body fat appends to it. Bit 0 switches mass and height to imperial
 * units, and printMassValue formats each mass.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libcomx.util.HexEndian;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;

import java.util.UUID;

public class BodyCompositionMeasurement extends DefinedUuid {
    /**
     * Text of a first part still waiting for its partner, shared between calls and guarded by
     * synchronizing on this object; null when nothing is pending.
     */
    HexStringBuilder pendingStringBuilder = null;
    /**
     * Body fat of the pending part, compared to match a second part to the first; set back to 0
     * once the two are joined.
     */
    int lastBodyFat = 0;

    public BodyCompositionMeasurement() {
        super(BleUuid.from(0x2A9C), "Body Composition Measurement", true);
    }

    @Override
    public String parse(UUID childUuid, byte[] value) {
        if (value == null || value.length == 0) {
            return "NULL";
        }

        final int flags = HexEndian.fromByte(value, 0, 2, false);
        final int bodyFat = HexEndian.fromByte(value, 2, 2, false);
        final boolean isImperial = (flags & 1) != 0;
        final boolean isTimestampPresent = (flags & 2) != 0;
        final boolean isUserIdPresent = (flags & 4) != 0;
        final boolean isBasalMetabolismPresent = (flags & 8) != 0;
        final boolean isMusclePercentagePresent = (flags & 0x10) != 0;
        final boolean isMuscleMassPresent = (flags & 0x20) != 0;
        final boolean isFatFreeMassPresent = (flags & 0x40) != 0;
        final boolean isSoftLeanMassPresent = (flags & 0x80) != 0;
        final boolean isBodyWaterMassPresent = (flags & 0x100) != 0;
        final boolean isImpedancePresent = (flags & 0x200) != 0;
        final boolean isWeightPresent = (flags & 0x400) != 0;
        final boolean isHeightPresent = (flags & 0x800) != 0;
        final boolean onePartOnly = (flags & 0x1000) != 0;
        boolean bNewStringBuilder = true;
        HexStringBuilder b;

        if (onePartOnly) {
            synchronized (this) {
                b = pendingStringBuilder;
                // A part starts fresh when nothing is pending or body fat differs: e.g. pending
                // 250 with incoming 251 drops the old text. A match reuses the builder and clears
                // the pending state, so the second call returns the lines of both parts together.
                if (b == null || lastBodyFat != bodyFat) {
                    b = pendingStringBuilder = new HexStringBuilder();
                    lastBodyFat = bodyFat;
                } else {
                    bNewStringBuilder = false;
                    pendingStringBuilder = null;
                    lastBodyFat = 0;
                }
            }
        } else {
            b = new HexStringBuilder();
        }

        // Only a fresh builder gets the body fat line, so a joined second part does not repeat it.
        // Body fat is in tenths of a percent: raw 235 prints 23.5 %.
        if (bNewStringBuilder) {
            b.append("Body Fat: ");
            b.format("%.1f %%", bodyFat * 0.1);
        }

        int offset = 4;
        if (isTimestampPresent) {
            b.newLine();
            b.append("Time: ");
            // DateTimeParser writes straight into the underlying StringBuilder, and the timestamp
            // takes seven bytes.
            DateTimeParser.parse(b.getStringBuilder(), value, offset);
            offset += 7;
        }
        if (isUserIdPresent) {
            b.newLine();
            b.append("User ID: ");
            // One unsigned byte; 0xFF prints Unknown.
            int userID = value[offset++] & 0xFF;
            if (userID == 0xFF) {
                b.append("Unknown");
            } else {
                b.append(userID);
            }
        }
        if (isBasalMetabolismPresent) {
            int rawValue = HexEndian.fromByte(value, offset, 2, false);
            offset += 2;
            b.newLine();
            b.append("Basal Metabolism: ").append(rawValue).append(" kJ");
        }
        if (isMusclePercentagePresent) {
            int rawValue = HexEndian.fromByte(value, offset, 2, false);
            offset += 2;
            b.newLine();
            b.append("Muscle Percentage: ");
            b.format("%.1f %%", rawValue * 0.1);
        }
        if (isMuscleMassPresent) {
            int rawValue = HexEndian.fromByte(value, offset, 2, false);
            offset += 2;
            b.newLine();
            printMassValue(isImperial, b, rawValue, "Muscle Mass: ");
        }
        if (isFatFreeMassPresent) {
            int rawValue = HexEndian.fromByte(value, offset, 2, false);
            offset += 2;
            b.newLine();
            printMassValue(isImperial, b, rawValue, "Fat Free Mass: ");
        }
        if (isSoftLeanMassPresent) {
            int rawValue = HexEndian.fromByte(value, offset, 2, false);
            offset += 2;
            b.newLine();
            printMassValue(isImperial, b, rawValue, "Soft Lean Mass: ");
        }
        if (isBodyWaterMassPresent) {
            int rawValue = HexEndian.fromByte(value, offset, 2, false);
            offset += 2;
            b.newLine();
            printMassValue(isImperial, b, rawValue, "Body Water Mass: ");
        }
        if (isImpedancePresent) {
            int rawValue = HexEndian.fromByte(value, offset, 2, false);
            offset += 2;
            b.newLine();
            b.append("Impedance: ");
            b.format("%.1f Ohm", rawValue * 0.1);
        }
        if (isWeightPresent) {
            int rawValue = HexEndian.fromByte(value, offset, 2, false);
            offset += 2;
            b.newLine();
            printMassValue(isImperial, b, rawValue, "Weight: ");
        }
        // Height is the last field, so offset is not moved after it. Imperial uses steps of 0.1
        // inch and metric 0.001 m, e.g. raw 1750 gives 1.750 meters.
        if (isHeightPresent) {
            int rawValue = HexEndian.fromByte(value, offset, 2, false);
            b.newLine();
            b.append("Height: ");
            if (isImperial) {
                b.format("%.1f inches", rawValue * 0.1);
            } else {
                b.format("%.3f meters", rawValue * 0.001);
            }
        }
        return b.toString();
    }

    /**
     * Mass uses steps of 0.01 lb in imperial and 0.005 kg in metric: raw 14000 gives 140.00 pounds
     * or 70.000 Kg.
     */
    private void printMassValue(boolean isImperial, HexStringBuilder b, int rawValue, String label) {
        b.append(label);
        if (isImperial) {
            b.format("%.2f pounds", rawValue * 0.01);
        } else {
            b.format("%.3f Kg", rawValue * 0.005);
        }
    }
}
