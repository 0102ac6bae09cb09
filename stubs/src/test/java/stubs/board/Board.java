// Stand-in: the development board, a BLE peripheral played through Robolectric's Bluetooth
// shadows (test scope). It is no real device; its firmware services are the BoardService classes.
package stubs.board;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The stand-in development board. powerOn() makes it advertise (a scan result with real
 * advertising bytes) and accept connections; it then offers the GATT database of its services,
 * hands each write and read to the service that owns the characteristic, sends notifications and
 * indications, and answers MTU (up to getMaxMtu), PHY and RSSI requests. Address, name, RSSI and
 * manufacturer data are settings. One board per Robolectric application: Board.get().
 */
public class Board {
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long BASE_LSB = 0x800000805F9B34FBL;
    private static final int BOND_TIME_MS = 500;

    private static Board sBoard;
    private static Application sApp;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BoardService> mServices = new ArrayList<>();
    private String mAddress = "D0:0B:0A:4D:00:01";
    private String mName = "DevBoard";
    private int mRssi = -50;
    private int mCompanyId = 0xFFFF;
    private byte[] mManufacturerData = {0x01, 0x00};
    private int mMaxMtu = 247;
    private boolean mPowered;
    private BluetoothDevice mDevice;
    private BluetoothGatt mGatt;
    private Link mLink;
    private int mMtu = 23;

    private Board() {
        // The firmware: one line per service.
        addService(new GenericService());
        addService(new DeviceInfoService());
        addService(new BatteryService());
        addService(new SigValuesService());
        addService(new LogService());
        addService(new HeartRateService());
        addService(new ThermometerService());
        addService(new BloodPressureService());
        addService(new CscService());
        addService(new RscService());
        addService(new DfuService());
        addService(new FastDfuService());
        addService(new RelayService());
        addService(new FwLogService());
        addService(new PpkService());
        addService(new PcsService());
        addService(new UartService());
        addService(new ThroughputService());
    }

    /**
     * The board of the running Robolectric application (a new test gets a new board).
     */
    public static synchronized Board get() {
        Application app = RuntimeEnvironment.getApplication();
        if (sBoard == null || sApp != app) {
            sBoard = new Board();
            sApp = app;
        }
        return sBoard;
    }

    public <T extends BoardService> T addService(T service) {
        service.attach(this);
        mServices.add(service);
        return service;
    }

    public <T extends BoardService> T getService(Class<T> clazz) {
        for (BoardService s : mServices) {
            if (clazz.isInstance(s)) return clazz.cast(s);
        }
        return null;
    }

    public List<BoardService> getServices() {
        return mServices;
    }

    // ---- settings ----

    public String getAddress() {
        return mAddress;
    }

    /**
     * A new address takes effect at the next powerOn (like a reboot into another image).
     */
    public Board setAddress(String address) {
        mAddress = address.toUpperCase();
        return this;
    }

    public String getName() {
        return mName;
    }

    /**
     * An empty name is not advertised and the phone knows no name.
     */
    public Board setName(String name) {
        mName = name;
        if (mPowered) {
            shadowOf(mDevice).setName(mName.isEmpty() ? null : mName);
            advertise();
        }
        return this;
    }

    public Board setRssi(int rssi) {
        mRssi = rssi;
        if (mGatt != null) shadowOf(mGatt).setRssi(rssi);
        if (mPowered) advertise();
        return this;
    }

    public Board setManufacturerData(int companyId, byte[] data) {
        mCompanyId = companyId;
        mManufacturerData = data;
        if (mPowered) advertise();
        return this;
    }

    public int getMaxMtu() {
        return mMaxMtu;
    }

    public Board setMaxMtu(int mtu) {
        mMaxMtu = mtu;
        return this;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public boolean isConnected() {
        return mGatt != null;
    }

    /**
     * The ATT MTU of the link (23 until the app exchanges it).
     */
    public int getMtu() {
        return mMtu;
    }

    // ---- radio ----

    /**
     * Starts advertising and accepting connections.
     */
    public void powerOn() {
        mPowered = true;
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mAddress);
        shadowOf(mDevice).setName(mName.isEmpty() ? null : mName);
        shadowOf(mDevice).setGattConnectionInterceptor(gatt -> mHandler.post(() -> accept(gatt)));
        advertise();
    }

    /**
     * Stops advertising, refuses connections and drops the link.
     */
    public void powerOff() {
        disconnect(0x08);
        mPowered = false;
        if (mDevice != null) shadowOf(mDevice).setGattConnectionInterceptor(gatt -> { });
    }

    /**
     * The board ends the link with an HCI reason, e.g. 0x13 (remote user terminated), 0x08
     * (supervision timeout).
     */
    public void disconnect(int reason) {
        BluetoothGatt gatt = mGatt;
        if (gatt == null) return;
        mLink.mReason = reason;
        shadowOf(gatt).notifyDisconnection(mAddress);
    }

    /**
     * Flags, complete name, 128-bit and 16-bit service UUIDs of the advertised services, then
     * manufacturer data (scan response).
     */
    public byte[] getAdvertisingData() {
        // Nothing limits the length here, while a legacy advertising packet and its scan response
        // each hold at most 31 bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putAd(out, 0x01, new byte[] {0x06});
        if (!mName.isEmpty()) putAd(out, 0x09, mName.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream uuid16 = new ByteArrayOutputStream();
        ByteArrayOutputStream uuid128 = new ByteArrayOutputStream();
        for (BoardService s : mServices) {
            if (!s.isAdvertised() || !s.isOffered()) continue;
            UUID u = s.getGattService().getUuid();
            long msb = u.getMostSignificantBits();
            if (u.getLeastSignificantBits() == BASE_LSB && (msb & 0xFFFF0000FFFFFFFFL) == 0x1000L) {
                putLe(uuid16, msb >>> 32, 2);
            } else {
                putLe(uuid128, u.getLeastSignificantBits(), 8);
                putLe(uuid128, msb, 8);
            }
        }
        if (uuid16.size() > 0) putAd(out, 0x03, uuid16.toByteArray());
        if (uuid128.size() > 0) putAd(out, 0x07, uuid128.toByteArray());
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        putLe(m, mCompanyId, 2);
        m.write(mManufacturerData, 0, mManufacturerData.length);
        putAd(out, 0xFF, m.toByteArray());
        return out.toByteArray();
    }

    private static void putAd(ByteArrayOutputStream out, int type, byte[] data) {
        out.write(data.length + 1);
        out.write(type);
        out.write(data, 0, data.length);
    }

    private static void putLe(ByteArrayOutputStream out, long v, int size) {
        for (int i = 0; i < size; i++) out.write((int) (v >>> (8 * i)));
    }

    /**
     * One advertising report: to the scanner's stored results and to every running scan.
     */
    private void advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) return;
        // legacy, connectable and scannable
        ScanResult result = new ScanResult(mDevice, 0x13, BluetoothDevice.PHY_LE_1M, ScanResult.PHY_UNUSED,
                ScanResult.SID_NOT_PRESENT, 0, mRssi, 0, ScanRecord.parseFromBytes(getAdvertisingData()),
                SystemClock.elapsedRealtimeNanos());
        shadowOf(scanner).addScanResult(result);
        for (ScanCallback cb : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    // ---- link ----

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt sg = shadowOf(gatt);
        if (!mPowered || sg.isClosed() || mGatt != null) return;
        for (BoardService s : mServices) {
            if (!s.isOffered()) continue;
            sg.addDiscoverableService(s.getGattService());
            for (BluetoothGattCharacteristic c : s.getGattService().getCharacteristics()) {
                if (c.getDescriptor(CCCD) != null) sg.allowCharacteristicNotification(c);
            }
        }
        sg.setRssi(mRssi);
        sg.setPhy(BluetoothDevice.PHY_LE_1M, BluetoothDevice.PHY_LE_1M);
        sg.setRequestConnectionPriorityResult(true);
        mMtu = 23;
        mLink = new Link(sg.getGattCallback());
        sg.setGattCallback(mLink);
        mGatt = gatt;
        shadowOf((BluetoothManager) sApp.getSystemService(Context.BLUETOOTH_SERVICE))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, mDevice);
        sg.notifyConnection(mAddress);
        for (BoardService s : mServices) s.onConnected();
    }

    /**
     * The phone pairs (createBond) or forgets the pairing (removeBond), through ShadowBondingDevice:
     * bonding, then bonded while the board is on, with the phone's broadcasts and bonded list.
     */
    boolean bond(BluetoothDevice device, boolean create) {
        setBondState(device, create ? BluetoothDevice.BOND_BONDING : BluetoothDevice.BOND_NONE);
        if (create) mHandler.postDelayed(() -> setBondState(device, mPowered && device.equals(mDevice)
                ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE), BOND_TIME_MS);
        return true;
    }

    private void setBondState(BluetoothDevice device, int state) {
        int previous = device.getBondState();
        shadowOf(device).setBondState(state);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        if (state == BluetoothDevice.BOND_BONDED) bonded.add(device);
        else bonded.remove(device);
        shadowOf(adapter).setBondedDevices(bonded);
        sApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }

    static int cccdBits(BluetoothGattCharacteristic c) {
        BluetoothGattDescriptor d = c.getDescriptor(CCCD);
        @SuppressWarnings("deprecation")
        byte[] v = d != null ? d.getValue() : null;
        return v != null && v.length > 0 ? v[0] & 3 : 0;
    }

    boolean send(BluetoothGattCharacteristic c, byte[] value, boolean indicate) {
        BluetoothGatt gatt = mGatt;
        if (gatt == null || (cccdBits(c) & (indicate ? 2 : 1)) == 0) return false;
        mLink.mApp.onCharacteristicChanged(gatt, c, value.clone());
        return true;
    }

    private BoardService owner(BluetoothGattCharacteristic c) {
        for (BoardService s : mServices) {
            if (s.getGattService() == c.getService()) return s;
        }
        return null;
    }

    private static int maskToPhy(int mask) {
        return (mask & 2) != 0 ? BluetoothDevice.PHY_LE_2M : (mask & 4) != 0 ? BluetoothDevice.PHY_LE_CODED : BluetoothDevice.PHY_LE_1M;
    }

    /**
     * Sits between the shadow and the app's callback: sees what the app does and answers it.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGattCallback mApp;
        int mReason;

        Link(BluetoothGattCallback app) {
            mApp = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == mGatt) {
                mGatt = null;
                ShadowBluetoothManager.reset();     // the phone's connected devices: only the board's link
                if (status == 0) status = mReason;
                for (BoardService s : mServices) {
                    // without bonding the app's subscriptions end with the link
                    for (BluetoothGattCharacteristic c : s.getGattService().getCharacteristics()) {
                        BluetoothGattDescriptor d = c.getDescriptor(CCCD);
                        if (d != null) d.setValue(new byte[] {0, 0});
                    }
                    s.onDisconnected();
                }
            }
            mApp.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mApp.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            BoardService s = owner(c);
            byte[] answer = s != null ? s.onRead(c) : value;
            if (answer != null) mApp.onCharacteristicRead(gatt, c, answer, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            // a copy, as the radio carries it: the app may reuse its buffer for the next write
            byte[] value = shadowOf(gatt).getLatestWrittenBytes().clone();
            BoardService s = owner(c);
            long airTime = s != null ? s.writeAirTime(c, value) : 0;
            if (airTime > 0) {
                // the app hears the write went out once the link has carried it
                mHandler.postDelayed(() -> {
                    if (gatt == mGatt) mApp.onCharacteristicWrite(gatt, c, status);
                }, airTime);
            } else {
                mApp.onCharacteristicWrite(gatt, c, status);
            }
            if (s != null && status == 0) mHandler.post(() -> s.onWrite(c, value));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor d, int status, byte[] value) {
            mApp.onDescriptorRead(gatt, d, status, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            mApp.onDescriptorWrite(gatt, d, status);
            BluetoothGattCharacteristic c = d.getCharacteristic();
            BoardService s = owner(c);
            if (s != null && status == 0 && CCCD.equals(d.getUuid())) mHandler.post(() -> s.onSubscribe(c, cccdBits(c)));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == 0) mMtu = Math.min(mtu, mMaxMtu);
            mApp.onMtuChanged(gatt, Math.min(mtu, mMaxMtu), status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            int tx = maskToPhy(txPhy);
            int rx = maskToPhy(rxPhy);
            shadowOf(gatt).setPhy(tx, rx);
            mApp.onPhyUpdate(gatt, tx, rx, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            mApp.onPhyRead(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            mApp.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
            mApp.onConnectionUpdated(gatt, interval, latency, timeout, status);
        }
    }
}
