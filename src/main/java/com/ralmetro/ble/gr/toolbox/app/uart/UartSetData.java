/*
 * Keeps the UART screen's receive and send options in memory and mirrors most of them to a private
 * SharedPreferences file. The constructor loads every persisted value once. After that, the
 * getters only return the cached fields, and each persisted setter updates its field and then
 * queues a write of the same key. Because reads never go back to storage, two instances created at
 * different times can hold different values.
 */
package com.ralmetro.ble.gr.toolbox.app.uart;

import android.content.Context;
import android.content.SharedPreferences;

public class UartSetData {
    /**
     * Every key below lives in this private preferences file, so renaming either this name or a
     * key makes the stored values fall back to the constructor defaults.
     */
    private static final String UART_SP_NAME = "uart_set";
    private static final String TAG_RE_TIME_FLAG = "time_flag";
    private static final String TAG_RE_HEX_FLAG = "re_hex_flag";
    private static final String TAG_SE_HEX_FLAG = "se_hex_flag";
    private static final String TAG_SE_CLEAR_FLAG = "se_clear_flag";
    private static final String TAG_SE_EMPTY_FLAG = "empty_loop_flag";
    private static final String TAG_SE_LOOP_TIME = "se_loop_time";
    private static final String TAG_SE_LOOP_FLAG = "se_loop_flag";
    private static final String TAG_SE_BAND_FLAG = "uart_band_flag";
    private static final String TAG_SE_SAVE_PATH_FLAG = "uart_save_path_flag";

    private SharedPreferences mSharedPreferences;

    private boolean showReceiveTimeFlag;
    private boolean showReceiveHexFlag;
    /**
     * This flag has no key: it starts false for every new instance and its setter only changes the
     * field, so the choice is lost when the object is recreated.
     */
    private boolean receiveSaveFileFlag = false;

    private boolean sendClearFlag;
    private boolean showSendHexFlag;
    private boolean loopSendFlag;
    private boolean emptySendFlag;
    private int looTime;
    private int uartBand;
    private String savePath;

    public UartSetData(Context context){
        mSharedPreferences = context.getSharedPreferences(UART_SP_NAME, Context.MODE_PRIVATE);
        showReceiveTimeFlag = mSharedPreferences.getBoolean(TAG_RE_TIME_FLAG, false);
        showReceiveHexFlag = mSharedPreferences.getBoolean(TAG_RE_HEX_FLAG, false);

        sendClearFlag = mSharedPreferences.getBoolean(TAG_SE_CLEAR_FLAG, false);
        showSendHexFlag = mSharedPreferences.getBoolean(TAG_SE_HEX_FLAG, false);
        loopSendFlag = mSharedPreferences.getBoolean(TAG_SE_LOOP_FLAG, false);
        emptySendFlag = mSharedPreferences.getBoolean(TAG_SE_EMPTY_FLAG, false);
        // The defaults apply only when a key was never written: 100 for the loop time and 57600
        // for the band. Stored values come back as they were saved, with no range check.
        looTime = mSharedPreferences.getInt(TAG_SE_LOOP_TIME, 100);
        uartBand = mSharedPreferences.getInt(TAG_SE_BAND_FLAG, 57600);
        // A null default means no path has been chosen yet, so callers of getSavePath must handle
        // null.
        savePath = mSharedPreferences.getString(TAG_SE_SAVE_PATH_FLAG, null);
    }

    /**
     * The field changes first, so a getter called right after sees the new value. apply() updates
     * memory at once and writes to disk in the background without reporting a failure.
     */
    public void setShowReceiveTimeFlag(boolean showReceiveTimeFlag) {
        this.showReceiveTimeFlag = showReceiveTimeFlag;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(TAG_RE_TIME_FLAG, showReceiveTimeFlag);
        editor.apply();
    }

    public void setShowReceiveHexFlag(boolean showReceiveHexFlag) {
        this.showReceiveHexFlag = showReceiveHexFlag;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(TAG_RE_HEX_FLAG, showReceiveHexFlag);
        editor.apply();
    }

    public void setReceiveSaveFileFlag(boolean receiveSaveFileFlag) {
        this.receiveSaveFileFlag = receiveSaveFileFlag;
    }

    public void setSendClearFlag(boolean sendClearFlag) {
        this.sendClearFlag = sendClearFlag;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(TAG_SE_CLEAR_FLAG, sendClearFlag);
        editor.apply();
    }

    public void setShowSendHexFlag(boolean showSendHexFlag) {
        this.showSendHexFlag = showSendHexFlag;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(TAG_SE_HEX_FLAG, showSendHexFlag);
        editor.apply();
    }

    public void setLoopSendFlag(boolean loopSendFlag) {
        this.loopSendFlag = loopSendFlag;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(TAG_SE_LOOP_FLAG, loopSendFlag);
        editor.apply();
    }

    /**
     * The value is stored as given, so setLooTime(0) persists 0 and the next constructor reads 0
     * instead of the default 100.
     */
    public void setLooTime(int looTime) {
        this.looTime = looTime;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(TAG_SE_LOOP_TIME, looTime);
        editor.apply();
    }

    public void setEmptySendFlag(boolean emptySendFlag) {
        this.emptySendFlag = emptySendFlag;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(TAG_SE_EMPTY_FLAG, emptySendFlag);
        editor.apply();
    }

    public void setUartBand(int band) {
        this.uartBand = band;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(TAG_SE_BAND_FLAG, band);
        editor.apply();
    }

    /**
     * Passing a null path to putString removes the key, so a later constructor falls back to the
     * null default.
     */
    public void setSavePath(String path) {
        this.savePath = path;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(TAG_SE_SAVE_PATH_FLAG, path);
        editor.apply();
    }

    public int getUartBand() {
        return uartBand;
    }

    public boolean isShowReceiveTimeFlag() {
        return showReceiveTimeFlag;
    }

    public boolean isShowReceiveHexFlag() {
        return showReceiveHexFlag;
    }

    public boolean isReceiveSaveFileFlag() {
        return receiveSaveFileFlag;
    }

    public boolean isSendClearFlag() {
        return sendClearFlag;
    }

    public boolean isShowSendHexFlag() {
        return showSendHexFlag;
    }

    public boolean isLoopSendFlag() {
        return loopSendFlag;
    }

    public boolean isEmptySendFlag() {
        return emptySendFlag;
    }

    public int getLooTime() {
        return looTime;
    }

    public String getSavePath() {
        return savePath;
    }
}
