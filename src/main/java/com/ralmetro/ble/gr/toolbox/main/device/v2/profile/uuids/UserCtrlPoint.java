package com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.DefinedUuid;
import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;

import java.util.UUID;

/**
 * The User Control Point characteristic is used to allow external devices to configure or control a feature in another device or service.
 *
 * <variable name="requestOpCode" encoding="uint8" size="1" key="Request Op Code" hidden="true"/>
 * <value size="1" requires="requestOpCode == 0x20">
 *     <enum value="0x00" key="Reserved for Future Use"/>
 *     <enum value="0x01" key="Success"/>
 *     <enum value="0x02" key="Op Code not supported"/>
 *     <enum value="0x03" key="Invalid Parameter"/>
 *     <enum value="0x04" key="Operation Failed"/>
 *     <enum value="0x05" key="User Not Authorized"/>
 * </value>
 */
public class UserCtrlPoint extends DefinedUuid {

    /**
     * Indexed by the response value byte; values 6 and above fall outside the table and print as
     * hex.
     */
    private static final String[] RESPONSE_VALUES = {
            "RFU",
            "Success",
            "Op Code not supported",
            "Invalid Parameter",
            "Operation Failed",
            "User Not Authorized",
    };

    /**
     * <value size="1">
     *      <enum value="0x00" key="Reserved for Future Use"/>
     *      <enum value="0x01" key="Register New User"/>
     *      <enum value="0x02" key="Consent"/>
     *      <enum value="0x03" key="Delete User Data"/>
     *      <enum value="0x04" key="List All Users"/>
     *      <enum value="0x05" key="Delete User(s)"/>
     *      <enum value="0x20" key="Response Code"/>
     *      <variable name="requestOpCode" type="opCode"/>
     * </value>
     */
    private static final String[] OP_CODES = {
            "RFU",
            "Register New User",
            "Consent",
            "Delete User Data",
            "List All Users",
            "Delete User(s)",
    };

    public UserCtrlPoint() {
        super(BleUuid.from(0x2A9F), "User Control Point", true);
    }

    @Override
    public String parse(UUID uuid, byte[] data) {
        // A response needs at least three bytes; a shorter one, or an empty value, returns "NULL".
        if (data == null || data.length == 0 || (data[0] & 0xff) == 0x20 && data.length <= 2)
            return "NULL";

        int opCode = data[0] & 0xff;
        HexStringBuilder b = new HexStringBuilder();
        b.append("Op Code: ");
        // Response layout: byte 0 is 0x20, byte 1 the request op code, byte 2 the response value,
        // and byte 3 an optional parameter whose meaning depends on the request op code.
        if (opCode == 0x20) { // Response code
            b.append("Response Code");
            int requestOpCode = data[1] & 0xFF;
            int responseValue = data[2] & 0xFF;
            b.newLine().append("Request Op Code: ");
            // OP_CODES covers only 0x00 to 0x05; any other request op code, 0x20 included, prints
            // as hex.
            if (requestOpCode < OP_CODES.length) {
                b.append(OP_CODES[requestOpCode]);
            } else {
                b.Ox().put(requestOpCode, 1);
            }
            b.newLine().append("Response Value: ");
            if (responseValue < RESPONSE_VALUES.length) {
                b.append(RESPONSE_VALUES[responseValue]);
            } else {
                b.Ox().put(responseValue, 1);
            }

            // Byte 3 is shown only when present. For 0x01 it is the new user's index, for 0x04 a
            // count, and for 0x05 an index where 0xFF means all users.
            if (requestOpCode == 0x01) { // Register new user
                if (data.length > 3) {
                    b.newLine().append("User Index: ").append(data[3] & 0xFF);
                }
            } else if (requestOpCode == 0x04) { // List all users
                if (data.length > 3) {
                    b.newLine().append("Number of Users: ").append(data[3] & 0xFF);
                }
            } else if (requestOpCode == 0x05) { // Delete user
                if (data.length > 3) {
                    int index = data[3] & 0xFF;
                    b.newLine().append("User Index: ");
                    if (index == 0xFF)
                        b.append("All Users");
                    else
                        b.append(index);
                }
            }
        } else {
            // A request has no fixed parameter layout here, so only the op code name is printed,
            // and bytes after it are ignored.
            if (opCode < OP_CODES.length) {
                b.append(OP_CODES[opCode]);
            } else {
                b.Ox().put(opCode, 1);
            }
        }
        return b.toString();
    }
}
