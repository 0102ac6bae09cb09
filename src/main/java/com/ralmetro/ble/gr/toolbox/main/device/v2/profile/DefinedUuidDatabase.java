/*
 * Builds a static map from full UUID to DefinedUuid once, in the class initializer, and answers
 * lookups from it. Plain entries come from name, UTF-8 strings from utf8 with a size range, and
 * characteristics with their own parsing are subclasses under uuids added whole. 16-bit numbers
 * are expanded with BleUuid.from, so get must be called with the full UUID. Entries are keyed by
 * their uuid field, and a later add of the same UUID replaces the earlier one.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile;

import com.ralmetro.ble.gr.toolbox.main.device.v2.profile.uuids.*;
import com.ralmetro.ble.libble.BleUuid;

import java.util.HashMap;
import java.util.UUID;

/**
 * Known SIG services, characteristics and descriptors by UUID. Characteristics with a parser
 * are translatable; the rest carry only their name.
 */
public final class DefinedUuidDatabase {
    /**
     * Capacity 160 at the default load factor holds 120 entries before resizing, more than the 95
     * added below.
     */
    private static final HashMap<UUID, DefinedUuid> DATABASE = new HashMap<>(160);

    private DefinedUuidDatabase() {
    }

    /**
     * Returns the definition of the UUID, or null when it is unknown.
     */
    public static DefinedUuid get(UUID uuid) {
        return DATABASE.get(uuid);
    }

    /**
     * Keyed by du.uuid, so a UUID added twice keeps the last entry.
     */
    private static void add(DefinedUuid du) {
        DATABASE.put(du.uuid, du);
    }

    private static void name(int uuid16, String name) {
        // The false flag marks an entry that carries only its name, with no parser.
        add(new DefinedUuid(BleUuid.from(uuid16), name, false));
    }

    private static void utf8(int uuid16, String name, int min, int max) {
        // min and max are passed to Utf8String as the allowed size range.
        add(new Utf8String(BleUuid.from(uuid16), name, min, max));
    }

    static {
        // Services
        name(0x1800, "Generic Access");
        name(0x1801, "Generic Attribute");
        name(0x1802, "Immediate Alert");
        name(0x1803, "Link Loss");
        name(0x1804, "Tx Power");
        name(0x1805, "Current Time Service");
        name(0x1806, "Reference Time Update Service");
        name(0x1807, "Next DST Change Service");
        name(0x1808, "Glucose");
        name(0x1809, "Health Thermometer");
        name(0x180A, "Device Information");
        name(0x180D, "Heart Rate");
        name(0x180E, "Phone Alert Status Service");
        name(0x180F, "Battery Service");
        name(0x1810, "Blood Pressure");
        name(0x1811, "Alert Notification Service");
        name(0x1812, "Human Interface Device");
        name(0x1813, "Scan Parameters");
        name(0x1814, "Running Speed and Cadence");
        name(0x1816, "Cycling Speed and Cadence");
        name(0x1818, "Cycling Power");
        name(0x1819, "Location and Navigation");
        name(0x181A, "Environmental Sensing");
        name(0x181B, "Body Composition");
        name(0x181C, "User Data");
        name(0x181D, "Weight Scale");
        name(0x181E, "Bond Management");
        name(0x181F, "Continuous Glucose Monitoring");

        // Characteristics with a parser
        add(new Age());
        add(new AlertLevel());
        add(new Appearance());
        add(new BatteryLevel());
        add(new BloodPressureFeature());
        add(new BloodPressureMeasurement());
        add(new BodyCompositionFeature());
        add(new BodyCompositionMeasurement());
        add(new CSCFeature());
        add(new CurrentTime());
        add(new DateOfBirth());
        add(new DeviceSyncEventCount());
        add(new DeviceSyncEventPeriod());
        add(new DeviceSyncRole());
        add(new DeviceSyncStatus());
        add(new Gender());
        add(new GlucoseMeasurement());
        add(new GlucoseMeasurementContext());
        add(new Height());
        add(new IntermediateCuffPressure());
        add(new IntermediateTemperature());
        add(new LocalTimeInformation());
        add(new MeasurementInterval());
        add(new PnPId());
        add(new RSCFeature());
        add(new RSCMeasurement());
        add(new ReferenceTimeInformation());
        add(new RegisteredUser());
        add(new TemperatureMeasurement());
        add(new TemperatureType());
        add(new UserCtrlPoint());
        add(new WeightScaleFeature());
        add(new WeightScaleMeasurement());
        // Defined inline because it only delegates to DateTimeParser, reading from offset 0 of the
        // value.
        add(new DefinedUuid(BleUuid.from(0x2A08), "Date Time", true) {
            @Override
            public String parse(UUID childUuid, byte[] value) {
                return DateTimeParser.parse(value, 0);
            }
        });
        // A size of 0..0 turns the size check off.
        utf8(0x2A00, "Device Name", 0, 248);
        utf8(0x2A24, "Model Number String", 0, 0);
        utf8(0x2A25, "Serial Number String", 0, 0);
        utf8(0x2A26, "Firmware Revision String", 0, 0);
        utf8(0x2A27, "Hardware Revision String", 0, 0);
        utf8(0x2A28, "Software Revision String", 0, 0);
        utf8(0x2A29, "Manufacturer Name String", 0, 0);
        utf8(0x2A87, "Email Address", 0, 0);
        utf8(0x2A8A, "First Name", 0, 0);
        utf8(0x2A90, "Last Name", 0, 0);

        // Characteristics by name only
        name(0x2A02, "Peripheral Privacy Flag");
        name(0x2A04, "Peripheral Preferred Connection Parameters");
        name(0x2A05, "Service Changed");
        name(0x2A07, "Tx Power Level");
        name(0x2A23, "System ID");
        name(0x2A2A, "IEEE 11073-20601 Regulatory Certification Data List");
        name(0x2A37, "Heart Rate Measurement");
        name(0x2A38, "Body Sensor Location");
        name(0x2A39, "Heart Rate Control Point");
        name(0x2A51, "Glucose Feature");
        name(0x2A52, "Record Access Control Point");
        name(0x2A55, "SC Control Point");
        name(0x2A5B, "CSC Measurement");
        name(0x2A5D, "Sensor Location");
        name(0x2AA6, "Central Address Resolution");

        // Descriptors
        name(0x2900, "Characteristic Extended Properties");
        name(0x2901, "Characteristic User Description");
        name(0x2902, "Client Characteristic Configuration");
        name(0x2903, "Server Characteristic Configuration");
        name(0x2904, "Characteristic Presentation Format");
        name(0x2905, "Characteristic Aggregate Format");
        // ValidRange is a descriptor with its own class, added whole like the characteristic
        // parsers.
        add(new ValidRange());
        name(0x2907, "External Report Reference");
        name(0x2908, "Report Reference");
    }
}
