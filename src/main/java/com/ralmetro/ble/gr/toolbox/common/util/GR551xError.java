package com.ralmetro.ble.gr.toolbox.common.util;

/**
 * ATT error codes of the Bluetooth core specification, with readable text.
 */
public class GR551xError {
    private static final String[] ATT_ERRORS = {
            "Success", "Invalid handle", "Read not permitted", "Write not permitted", "Invalid PDU",
            "Insufficient authentication", "Request not supported", "Invalid offset",
            "Insufficient authorization", "Prepare queue full", "Attribute not found",
            "Attribute not long", "Insufficient encryption key size", "Invalid attribute value length",
            "Unlikely error", "Insufficient encryption", "Unsupported group type",
            "Insufficient resources", "Database out of sync", "Value not allowed"};

    public final int code;
    public final String message;

    private GR551xError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Never null: unknown codes give an "Application error" or "Unknown error" entry.
     */
    public static GR551xError getAttError(int status) {
        if (status >= 0 && status < ATT_ERRORS.length) {
            return new GR551xError(status, ATT_ERRORS[status]);
        }
        if (status >= 0x80 && status <= 0x9F) {
            return new GR551xError(status, "Application error");
        }
        return new GR551xError(status, "Unknown error");
    }

    @Override
    public String toString() {
        return message + " (0x" + Integer.toHexString(code & 0xFF).toUpperCase() + ")";
    }
}
