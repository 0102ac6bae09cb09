/*
 * Turns a GAP appearance value into a readable name by splitting it into a category and a
 * subcategory.
 */
package com.ralmetro.ble.gr.toolbox.common.sig;

/**
 * Names of the GAP Appearance values (Bluetooth assigned numbers), by category.
 */
public final class AppearanceValues {
    /**
     * Indexed by category, the upper 10 bits of the value.
     */
    private static final String[] CATEGORIES = {
            "Unknown", "Phone", "Computer", "Watch", "Clock", "Display", "Remote Control",
            "Eye-glasses", "Tag", "Keyring", "Media Player", "Barcode Scanner", "Thermometer",
            "Heart Rate Sensor", "Blood Pressure", "Human Interface Device", "Glucose Meter",
            "Running Walking Sensor", "Cycling", "Control Device", "Network Device", "Sensor",
            "Light Fixtures", "Fan", "HVAC", "Air Conditioning", "Humidifier", "Heating",
            "Access Control", "Motorized Device", "Power Device", "Light Source", "Window Covering",
            "Audio Sink", "Audio Source", "Motorized Vehicle", "Domestic Appliance",
            "Wearable Audio Device", "Aircraft", "AV Equipment", "Display Equipment", "Hearing aid",
            "Gaming", "Signage"};

    private AppearanceValues() {
    }

    /**
     * Never null: values outside the known categories give "Unknown (0xNNNN)".
     */
    public static String get(int appearance) {
        // The category is bits 6 to 15 and the subcategory bits 0 to 5. For example, 0x00C1 gives
        // category 3 and subcategory 1, which returns "Watch (0x00C1)".
        int category = (appearance >> 6) & 0x3FF;
        // Zero, and any category past the end of the table, counts as unknown, and both show the
        // raw value masked to 16 bits.
        if (category >= CATEGORIES.length || appearance == 0) {
            return String.format("Unknown (0x%04X)", appearance & 0xFFFF);
        }
        int sub = appearance & 0x3F;
        // The bare category name is returned only for subcategory 0. Otherwise the raw hex is
        // appended, since no subcategory names are kept here.
        return sub == 0 ? CATEGORIES[category] : CATEGORIES[category] + String.format(" (0x%04X)", appearance & 0xFFFF);
    }
}
