/*
 * Pairs a UUID with a display name and a translatable flag; parse returns null here and is
 * overridden by subclasses that decode values.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2.profile;

import java.util.UUID;

public class DefinedUuid {
    public final UUID uuid;
    public final String name;
    public final boolean translatable;

    protected DefinedUuid(UUID uuid, String name, boolean translatable) {
        this.uuid = uuid;
        this.name = name;
        this.translatable = translatable;
    }

    public String parse(UUID childUuid, final byte[] value) {
        return null;
    }
}
