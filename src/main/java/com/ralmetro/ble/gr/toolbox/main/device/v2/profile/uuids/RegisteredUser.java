/*
 * Turns Registered User values into text and joins a value that arrives split over several
 * notifications. Bit 0 of the first byte marks a first segment, which carries its own flags byte
 * and a user index. Bit 1 marks the segment that completes the name. The output text and the name
 * bytes are kept in instance fields, so pieces that arrive within one second of each other add to
 * the same text.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libcomx.util.HexBuilder;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;

import java.nio.charset.Charset;
import java.util.UUID;

public class RegisteredUser extends DefinedUuid {
    public RegisteredUser() {
        super(BleUuid.from(0x2B37), "Registered User", true);
    }

    long lastRxTime = 0;
    HexStringBuilder sb = new HexStringBuilder();
    HexBuilder nameBuffer = new HexBuilder(256);

    @Override
    public String parse(UUID uuid, byte[] data) {
        if (data == null || data.length <= 2) {
            return "NULL";
        }
        int flags = data[0] & 0xFF;
        boolean flagsPresent = (flags & 0x01) != 0;
        boolean namePresent = (flags & 0x02) != 0;
        long now = System.currentTimeMillis();
        // A gap of more than one second starts a fresh text, while closer calls keep adding to the
        // text they already built.
        if (now - lastRxTime > 1000) {
            sb.clear();
        }
        lastRxTime = now;
        if (flagsPresent) {
            int realFlags = data[1] & 0xFF;
            sb.append("Flags: ");
            if ((realFlags & 0x01) != 0) {
                sb.append("Name Presented, ");
            }
            if ((realFlags & 0x02) != 0) {
                sb.append("Name is Truncated, ");
            }
            if (realFlags != 0) {
                // Removes the trailing ", " left behind by the last flag label.
                sb.getStringBuilder().deleteCharAt(sb.length() - 1);
                sb.getStringBuilder().deleteCharAt(sb.length() - 1);
            } else {
                sb.append(" 0x00");
            }
            sb.newLine();
            sb.append("User Index: 0x").put(data[2]);
            sb.newLine();
            nameBuffer.setPos(0);
            nameBuffer.put(data, 3, data.length - 3);
        } else {
            // A continuation segment appends after the earlier name bytes, because the buffer
            // position is not reset on this path.
            nameBuffer.put(data, 1, data.length - 1);
        }
        if (namePresent) {
            sb.append("User Name: ");
            int len = nameBuffer.getPos();
            if (len > 0) {
                // A final zero byte ends the name and is left out, so the bytes "Bob" followed by
                // 0 give "Bob".
                if (nameBuffer.getBuffer()[len - 1] == 0)
                    sb.append(new String(nameBuffer.getBuffer(), 0, len - 1, Charset.defaultCharset()));
                else
                    sb.append(new String(nameBuffer.getBuffer(), 0, len, Charset.defaultCharset()));
            }
            sb.newLine();
            nameBuffer.setPos(0);
        }
        return sb.toString();
    }
}
