/*
 * Renders a temperature measurement as text: a flags byte, a 4-byte float value, then an optional
 * 7-byte time stamp and an optional type byte, each switched on by its own flag bit.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libble.misc.BleValueFormat;

import java.util.Locale;
import java.util.UUID;

/**
 * <variable name="value" encoding="float" size="4" key="Temperature Measurement Value"/>
 * <variable name="timestamp" size="7" key="Time Stamp"/>
 * <variable name="value" size="1" key="Type"/>
 */
public class TemperatureMeasurement extends DefinedUuid {
    public TemperatureMeasurement() {
        super(BleUuid.from(0x2A1C), "Temperature Measurement", true);
    }

    @Override
    public String parse(UUID uuid, byte[] data) {
        return parse(data, 0);
    }

    /**
     * Static, so the same layout can be read from any offset inside a larger buffer; the
     * characteristic's own value starts at 0.
     */
    public static String parse(byte[] data, int offset) {
        if (data == null || data.length <= offset) {
            return "NULL";
        }
        StringBuilder sb = new StringBuilder();
        int pos = offset + 1;
        int flags = data[offset] & 0xFF;
        boolean fahrenheit = (flags & 0x01) != 0;
        boolean timePresent = (flags & 0x02) != 0;
        boolean typePresent = (flags & 0x04) != 0;
        // get temperature
        float temperature = BleValueFormat.getFloatValue(data, pos, 4);
        // The read position moves past each field in order, so with flags 0x06 the time starts at
        // offset+5 and the type at offset+12.
        pos += 4;

        // Locale.US keeps a dot as the decimal sign whatever the device locale is, so 36.5 prints
        // as "36.50".
        sb.append(String.format(Locale.US, "%.02f", temperature));
        sb.append(fahrenheit ? "°F" : "°C");
        if (timePresent) {
            sb.append("\nTime: ");
            sb.append(DateTimeParser.parse(data, pos));
            pos += 7;
        }
        if (typePresent) {
            sb.append("\nType: ");
            sb.append(TemperatureType.parse(data, pos));
        }
        return sb.toString();
    }
}
