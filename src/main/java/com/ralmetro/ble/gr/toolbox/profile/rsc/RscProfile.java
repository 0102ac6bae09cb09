/*
 * Decodes running speed and cadence measurement notifications from a device's RSC service into
 * Report events. bindTo looks up the measurement characteristic and registers this object for its
 * notifications, after dropping any earlier registration. onEvent reads a flags byte, a 16-bit
 * speed and an 8-bit cadence. It then reads an optional stride length and an optional total
 * distance, whose offsets depend on which flags are set. All values go into one reused Report,
 * which is posted through eventReport.
 */
package com.ralmetro.ble.gr.toolbox.profile.rsc;

import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.gatt.profile.GBGattProfile;
import com.ralmetro.ble.libcomx.event.Event;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.util.HexEndian;

import java.util.UUID;

public class RscProfile implements GBGattProfile, IEventListener {

    public final static UUID RSC_SERVICE_UUID = BleUuid.from(0x1814);
    private final static UUID RSC_MEASUREMENT_CHARACTERISTIC_UUID = BleUuid.from(0x2A53);
    /**
     * These masks test bits 0, 1 and 2 of the flags byte.
     */
    private final static byte INSTANTANEOUS_STRIDE_LENGTH_PRESENT = 1;
    private final static byte TOTAL_DISTANCE_PRESENT = 1 << 1;
    private final static byte WALKING_OR_RUNNING_STATUS_BITS = 1 << 2;

    private GBGattCharacteristic rscMeasurement;

    public static class Report {
        public boolean running;
        public float instantaneousSpeed;
        public int instantaneousCadence;
        /**
         * -1 marks a stride length or total distance absent from the packet.
         */
        public int instantaneousStrideLength = -1; // in cm
        public int totalDistance = -1;
    }

    public final static int EVT_REPORT = 639;
    /**
     * One Report instance is shared by all notifications, so each packet overwrites the last.
     */
    private Report report = new Report();
    private Event<Report> eventReport = new Event<>(this, EVT_REPORT);

    public Event<Report> evtReport() {
        return eventReport;
    }

    @Override
    public boolean bindTo(GBRemoteDevice device) {
        if (device == null)
            return false;

        // Rebinding first unregisters from the old characteristic, so packets from two
        // characteristics never mix.
        if (rscMeasurement != null) {
            rscMeasurement.evtNotify().remove(this);
        }
        rscMeasurement = device.requireService(RSC_SERVICE_UUID, true)
                .requireCharacteristic(RSC_MEASUREMENT_CHARACTERISTIC_UUID, true, false, true);

        // This profile listens for notifications, whereas the thermometer profile listens for
        // indications.
        rscMeasurement.evtNotify().register(this);
        return true;
    }

    @Override
    public void onEvent(Object src, int evtType, Object evtData) {
        // 55: notification event of the characteristic
        if (src == rscMeasurement && evtType == GBGattCharacteristic.EVT_NOTIFY) {
            final byte[] rawData = (byte[]) evtData;
            int offset = 0;

            /* Flags field contains information about data type in the measurement.
             * bit 0: Instantaneous Stride Length (ISL) bit
             * bit 1: Total Distance bit
             * bit 2: Walking or Running status bit. 0 = walking, 1 = running. */
            final byte flags = rawData[offset++];

            report.running = (flags & WALKING_OR_RUNNING_STATUS_BITS) != 0;

            // If the Instantaneous Stride Length Present bit is set, the stride length field shall be included in this notification
            final boolean isInstantaneousStrideLengthPresent = (flags & INSTANTANEOUS_STRIDE_LENGTH_PRESENT) != 0x00;

            // If the Total Distance Present bit is set, the following field shall be included in this notification
            final boolean isTotalDistancePresent = (flags & TOTAL_DISTANCE_PRESENT) != 0x00;

            // 1/256 of a meter in one second
            report.instantaneousSpeed = (float) HexEndian.fromByte(rawData, offset, 2, false) / 256.f; // unsigned 16-bit
            // For example, a raw speed of 768 gives 3.0 m/s.
            offset += 2;
            report.instantaneousCadence = HexEndian.fromByte(rawData, offset, 1, false); // unsigned 8-bit
            offset += 1;
            // Resetting to -1 on every packet keeps an absent field from showing the previous
            // packet's value.
            report.instantaneousStrideLength = -1;
            if (isInstantaneousStrideLengthPresent) {
                report.instantaneousStrideLength = HexEndian.fromByte(rawData, offset, 2, false); // unsigned 16-bit
                // When a stride length is present, total distance starts at offset 6 instead of 4.
                offset += 2;
            }
            report.totalDistance = -1;
            if (isTotalDistancePresent) {
                report.totalDistance = HexEndian.fromByte(rawData, offset, 4, false); // unsigned 32-bit
            }
            eventReport.postEvent(report);
        }
    }
}
