/*
 * Carries a controller error as a message, a numeric code and an optional parameter; the fragment
 * compares the code with ERR_OVERFLOW to throttle overflow toasts and shows any other error's
 * message directly.
 */
package com.ralmetro.ble.gr.toolbox.app.ppk;

public class PpkCtrlError {
    public static final int ERR_ABORT = 0x241;
    public static final int ERR_BUSY = 0x1AC;
    public static final int ERR_OVERFLOW = 0xF7;

    private String msg;
    private int code;
    private Object param;

    public PpkCtrlError(String msg, int code) {
        this.msg = msg;
        this.code = code;
    }

    public PpkCtrlError(String msg, int code, Object param) {
        this.msg = msg;
        this.code = code;
        this.param = param;
    }

    public String getMsg() {
        return msg;
    }

    public int getCode() {
        return code;
    }

    public Object getParam() {
        return param;
    }
}
