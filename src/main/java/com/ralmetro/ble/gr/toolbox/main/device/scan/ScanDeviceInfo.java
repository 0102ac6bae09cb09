package com.ralmetro.ble.gr.toolbox.main.device.scan;

import android.bluetooth.BluetoothDevice;

import com.ralmetro.ble.gr.toolbox.common.util.HexUtil;
import com.ralmetro.ble.libuihelper.ble.scanner.ScannedDeviceItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Scanned device entry whose advertising bytes are split into ADVInfo entries. Entries 0 to 2 of
 * that list are reserved for bond state, device type and the extended flag.
 */
public class ScanDeviceInfo extends ScannedDeviceItem {

    public static final int TYPE_BYTE_SHOW = 0;
    public static final int TYPE_STRING_SHOW = 1;

    private String deviceAddress = null;
    private int deviceType;
    private long timeStamp;
    private boolean advInfoShow = false;
    private boolean favoriteDevice = false;
    private ArrayList<ADVInfo> advInfoArrayList;
    private byte[] bytes;
    private int bondState;
    /**
     * Maps an AD type to TYPE_BYTE_SHOW or TYPE_STRING_SHOW. AD types not in the map keep the
     * human-readable value.
     */
    private HashMap<Integer,Integer> showTypeMap = new HashMap<>();

    public ScanDeviceInfo() {
        //设置DeviceShowInfo 默认显示类型 (AD type 0x08, 0x09, 0xFF)
        showTypeMap.put(0x08, TYPE_STRING_SHOW);
        showTypeMap.put(0x09, TYPE_STRING_SHOW);
        showTypeMap.put(0xFF, TYPE_STRING_SHOW);
    }


    /**
     * Set device name.
     * @param deviceName device name.
     */
    public void setDeviceName(String deviceName) {
        this.name = deviceName;
    }

    /**
     * Set device address.
     * @param deviceAddress device address.
     */
    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    /**
     * Set device ADV Bytes infos.
     * @param bytes source byte.
     */
    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
        // Passes the current list in so the parser clears and refills it rather than making a new
        // list on every advertisement.
        advInfoArrayList = parseScanRecordBytes(bytes, advInfoArrayList);
    }

    /**
     * Set the latest time stamp when receive the ADV .
     * @param timeStamp current time stamp.
     */
    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Trigger show ADV Info .
     */
    public void triggerShowDeviceADVInfo() {
        if (advInfoShow == false) {
            advInfoShow = true;
        } else {
            advInfoShow = false;
        }
    }

    /**
     * Set device type.
     * @param type device type.
     */
    public void setDeviceType(int type) {
        // Values outside 0..3 are stored as 0.
        if (type >= BluetoothDevice.DEVICE_TYPE_UNKNOWN && type <= BluetoothDevice.DEVICE_TYPE_DUAL) {
            this.deviceType = type;
        } else {
            this.deviceType = BluetoothDevice.DEVICE_TYPE_UNKNOWN;
        }
    }

    /**
     * Set device bond status.
     * @param state device bond state.
     */
    public void setBondState(int state) {
        // Android bond states 10..12 become 0..2; for example BOND_BONDED (12) becomes 2. Any
        // other value becomes 0.
        if (state >= BluetoothDevice.BOND_NONE && state <= BluetoothDevice.BOND_BONDED) {
            this.bondState = state - BluetoothDevice.BOND_NONE;
        } else {
            this.bondState = 0;
        }
    }

    /**
     * Get device address.
     * @return device address.
     */
    public String getDeviceAddr() {
        return deviceAddress;
    }

    /**
     * Get device name.
     * @return device name.
     */
    public String getDeviceName() {
        return name;
    }

    /**
     * Get device RSSI.
     * @return device RSSI.
     */
    public int getDeviceRssi() {
        return report.rssi;
    }

    /**
     * Get status to show ADV info
     * @return whether the ADV Item is expanded.
     */
    public boolean getAdvInfoShow() {
        return advInfoShow;
    }

    /**
     * Get ADV bytes info
     * @return get device ADV bytes.
     */
    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Get latest time.
     * @return get time stamp when receive the ADV .
     */
    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * Get ADV Info ArrayList .
     * @return ADV Info.
     */
    public ArrayList<ADVInfo> getAdvInfoArrayList() {
        // The list is null until setBytes has been called. Slots 0 to 2 are rebuilt on every call,
        // so they show the latest bond state, type and extended flag. This relies on the parser
        // always adding three placeholders first.
        if (advInfoArrayList != null) {
            ADVInfo deviceState = new ADVInfo();
            deviceState.setFlag(bondState);
            advInfoArrayList.set(0, deviceState);

            ADVInfo deviceType = new ADVInfo();
            deviceType.setFlag(this.deviceType);
            advInfoArrayList.set(1, deviceType);

            ADVInfo deviceExt = new ADVInfo();
            deviceExt.setFlag(report.extended ? 1 : 0);
            advInfoArrayList.set(2, deviceExt);
        }
        return advInfoArrayList;
    }

    /**
     * Get Item Show Type with flag
     * @param flag ADV flag
     * @return The Item Show Type.
     */
    public int getShowType(int flag) {
        // The flag must already be in the map. A missing key makes get return null, and unboxing
        // it throws NullPointerException.
        return showTypeMap.get(flag);
    }

    /**
     * set Item show type with flag
     * @param flag ADV flag
     * @param type The Item Show Type.
     */
    public void setShowType(int flag, int type) {
        showTypeMap.put(flag, type);
    }

    /**
     * set favorite device flag
     * @param set true: set this device favorite ; false: cancel this device favorite
     */
    public void setFavoriteDevice(boolean set)
    {
        favoriteDevice = set;
    }

    public boolean isFavoriteDevice()
    {
        return favoriteDevice;
    }

    /**
     * Parse the scan record into ADV structures.
     * The first three entries are placeholders for bond state, device type and extended flag.
     * @param scanRecord          raw scan record bytes
     * @param advInfoList list to reuse, or null to create a new one
     * @return parsed ADV info list
     */
    private ArrayList<ADVInfo> parseScanRecordBytes(byte[] scanRecord, ArrayList<ADVInfo> advInfoList) {
        // The caller's list is cleared in place, so anyone holding the old reference sees the new
        // content.
        if (advInfoList == null) {
            advInfoList = new ArrayList<>();
        } else {
            advInfoList.clear();
        }
        // These three placeholders must stay first; getAdvInfoArrayList overwrites indices 0 to 2.
        ADVInfo deviceState = new ADVInfo();
        advInfoList.add(deviceState);
        ADVInfo deviceType = new ADVInfo();
        advInfoList.add(deviceType);
        ADVInfo deviceExt = new ADVInfo();
        advInfoList.add(deviceExt);

        int currentPos = 0;

        try {
            // Any exception, including a null scanRecord, is caught below. The list is then
            // returned with the placeholders and whatever was parsed before the failure.
            while (currentPos < scanRecord.length) {
                // length is unsigned int.
                int length = scanRecord[currentPos++] & 0xFF;
                //从现在开始处理一个数据了
                if (length == 0 || currentPos + length > scanRecord.length) {
                    // A zero length ends the significant part of the record. A field that runs
                    // past the array end stops parsing, and earlier fields are kept.
                    break;
                }
                // Note the length includes the length of the field type itself.
                int dataLength = length - 1;
                // fieldType is unsigned int.
                int fieldType = scanRecord[currentPos++] & 0xFF;

                // Example: bytes 02 01 06 give length 2, fieldType 0x01, dataLength 1 and data
                // {0x06}. The next field starts at offset 3.
                byte[] scanData = new byte[dataLength];
                System.arraycopy(scanRecord, currentPos, scanData, 0, dataLength);

                //去掉type和length
                ADVInfo advInfo = new ADVInfo();

                advInfo.setFlag(fieldType);
                advInfo.setDataBytes(scanData);

                String showValue = ADVStructParse.getHumanReadableAdValue(fieldType,
                        scanData);
                advInfo.setShowValue(showValue);
                if (showTypeMap.containsKey(fieldType)) {
                    // The hex form replaces the readable value only for types mapped to
                    // TYPE_BYTE_SHOW.
                    if (showTypeMap.get(fieldType) == TYPE_BYTE_SHOW) {
                        showValue = "0x" + HexUtil.encodeHexStr(scanData);
                        advInfo.setShowValue(showValue);
                    }
                }
                advInfoList.add(advInfo);

                // The type byte was already consumed, so only the data is skipped here.
                currentPos += dataLength;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return advInfoList;
    }
}
