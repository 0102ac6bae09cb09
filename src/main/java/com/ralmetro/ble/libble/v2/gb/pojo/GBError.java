/*
 * An immutable pair of a failure code and its message, set at construction and posted on the
 * device's error event.
 */
package com.ralmetro.ble.libble.v2.gb.pojo;

/**
 * A connection or GATT failure: the GATT/HCI status and a text.
 */
public class GBError {
    private final int mErrorCode;
    private final String mMessage;

    public GBError(int errorCode, String message) {
        mErrorCode = errorCode;
        mMessage = message;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
