/*
 * Failure record for a task that keeps a numeric code and the message exactly as the task gave it;
 * the exception text comes from that message, else the cause, else "Error <code>".
 */
package com.ralmetro.ble.libcomx.task;

/**
 * Why a task failed.
 */
public class TaskError extends Error {
    private final int mCode;
    private final String mRawMessage;

    public TaskError(int code, String rawMessage, Throwable cause) {
        // Example: code 5 with no message and no cause gives the text "Error 5", while
        // getRawMessage still returns null.
        super(rawMessage != null ? rawMessage : (cause != null ? cause.toString() : "Error " + code), cause);
        mCode = code;
        mRawMessage = rawMessage;
    }

    public int getCode() {
        return mCode;
    }

    /**
     * The message exactly as the task gave it.
     */
    public String getRawMessage() {
        return mRawMessage;
    }
}
