/*
 * Plain holder for one advertising row, filled through setters and read by the adapters, the icon
 * matcher and the Find My check. For a structure row the flag is the AD type and dataBytes the
 * data after the type byte; for the three state rows only the flag matters.
 */
package com.ralmetro.ble.gr.toolbox.main.device.scan;

/**
 * One row of a device's advertising list: an AD structure (type, data, shown text), or one of
 * the three leading state rows whose flag holds the bond state, device type or extended flag.
 */
public class ADVInfo {
    /**
     * Apple's company id and its Find My (offline finding) payload type.
     */
    private static final int APPLE_COMPANY_ID = 0x004C;
    private static final int FIND_MY_TYPE = 0x12;

    /**
     * AD type for structure rows; bond state, device type or extended flag for the state rows.
     */
    private int flag;
    private byte[] dataBytes;
    private String showValue;

    public ADVInfo() {
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public byte[] getDataBytes() {
        return dataBytes;
    }

    public void setDataBytes(byte[] dataBytes) {
        this.dataBytes = dataBytes;
    }

    public String getShowValue() {
        return showValue;
    }

    public void setShowValue(String showValue) {
        this.showValue = showValue;
    }

    /**
     * Returns the Apple payload type when this row is manufacturer data of a Find My accessory,
     * else 0.
     */
    public int checkIsAppleFindMyAccessory() {
        // Only manufacturer-specific rows (type 0xFF) with the two company bytes and a type byte
        // can match.
        if (flag != 0xFF || dataBytes == null || dataBytes.length < 3) {
            return 0;
        }
        // The company id is little-endian: bytes 0x34, 0x12 give 0x1234.
        int company = (dataBytes[0] & 0xFF) | ((dataBytes[1] & 0xFF) << 8);
        int type = dataBytes[2] & 0xFF;
        // Returns the type itself rather than true, so a nonzero result can be passed on to
        // defaultFindMyAccessoryName.
        return company == APPLE_COMPANY_ID && type == FIND_MY_TYPE ? type : 0;
    }

    /**
     * The name shown for a Find My accessory that advertises none.
     */
    public static String defaultFindMyAccessoryName(int nickNameValue) {
        // Any value other than FIND_MY_TYPE, including 0, gets the generic name.
        return nickNameValue == FIND_MY_TYPE ? "Find My Accessory" : "Apple Device";
    }
}
