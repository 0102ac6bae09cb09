package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libcomx.util.HexEndian;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;

import java.util.UUID;

public class WeightScaleMeasurement extends DefinedUuid {

    public WeightScaleMeasurement() {
        super(BleUuid.from(0x2A9D), "Weight Measurement", true);
    }

    /**
     * <variable name="flags" encoding="bits" size="1">
     *      <enum bit="0" key="Measurement Units">
     *          <enum value="0" key="SI"/>
     *          <enum value="1" key="Imperial"/>
     *      </enum>
     *      <enum bit="1" key="Time Stamp Present">
     *          <enum value="0" key="False"/>
     *          <enum value="1" key="True"/>
     *      </enum>
     *      <enum bit="2" key="User ID Present">
     *          <enum value="0" key="False"/>
     *          <enum value="1" key="True"/>
     *      </enum>
     *      <enum bit="3" key="BMI and Height Present">
     *          <enum value="0" key="False"/>
     *          <enum value="1" key="True"/>
     *      </enum>
     * </variable>
     * <variable name="weight" value="uint16" unit="unit:kg" key="Weight
     Measurement Value" scale="0.005 if flags bit0 == 0"/>
     * <variable name="weight" value="uint16" unit="unit:lb" key="Weight
     Measurement Value" scale="0.01 if flags bit0 == 1"/>
     * <variable name="timestamp" requires="flags bit1 == 1"/>
     * <variable name="userid" requires="flags bit2 == 1" format="uint8"/>
     * <variable name="bmi" requires="flags bit3 == 1" format="uint16" scale="0.1"/>
     * <variable name="height" requires="flags bit3 == 1" format="uint16" scale="0.001 if flags bit0 == 0" unit="unit:m"/>
     * <variable name="height" requires="flags bit3 == 1" format="uint16" scale="0.1 if flags bit0 == 1" unit="unit:inch"/>
     */
    @Override
    public String parse(UUID uuid, byte[] data) {
        if (data == null || data.length == 0)
            return "NULL";

        // Layout: flags byte, uint16 weight at bytes 1-2, then an optional 7-byte time stamp, a
        // user ID byte, and BMI and height as two uint16 values, in that order.
        boolean pounds = (data[0] & 0x01) != 0;
        boolean timePresent = (data[0] & 0x02) != 0;
        boolean userIdPresent = (data[0] & 0x04) != 0;
        boolean bmiAndHeightPresent = (data[0] & 0x08) != 0;
        int weight = HexEndian.fromByte(data, 1, 2, false);
        int pos = 3;
        // read date and time if present
        HexStringBuilder b = new HexStringBuilder();
        b.append("Weight: ");
        // Weight unit depends on flags bit 0. Raw 14000 gives "140.00 pounds" or "70.000
        // kilograms".
        if (pounds)
            b.format("%.2f pounds", (double) weight * 0.01);
        else
            b.format("%.3f kilograms", (double) weight * 0.005);

        // More than 9 bytes means the 7-byte time stamp at bytes 3-9 is complete. DateTimeParser
        // writes straight into this builder.
        if (timePresent && data.length > 9) {
            b.newLine();
            b.append("Time: ");
            DateTimeParser.parse(b.getStringBuilder(), data, pos);
            pos += 7;
        }

        // read user id
        if (userIdPresent && data.length > pos) {
            b.newLine();
            b.append("User ID: ");
            int id = data[pos] & 0xFF;
            if (id == 0xFF) {
                b.append("Unknown");
            } else {
                b.append(id);
            }
            pos++;
        }

        // read BMI and height
        if (bmiAndHeightPresent && data.length >= pos + 4) {
            // BMI comes before height. BMI is in tenths, so raw 235 prints 23.5.
            int bmi = HexEndian.fromByte(data, pos, 2, false);
            pos += 2;
            int height = HexEndian.fromByte(data, pos, 2, false);
            b.newLine();
            b.append("BMI: ").append((double) bmi / 10);
            b.newLine();
            b.append("Height: ");
            // Height in inches is in tenths and in meters in thousandths, so raw 1750 gives "175.0
            // inches" or "1.750 meters".
            if (pounds)
                b.format("%.1f inches", (double) height * 0.1);
            else
                b.format("%.3f meters", (double) height * 0.001);
        }
        return b.toString();
    }

}
