/*
 * Holds one 40-byte image info record. deserialize reads pattern, version, the embedded BootInfo
 * and the raw comment in order, and serialize writes the same fields back in that order.
 */
package com.ralmetro.ble.gr.libdfu.dfu.entity;

import com.ralmetro.ble.libcomx.util.HexBuilder;
import com.ralmetro.ble.libcomx.util.HexReader;

/**
 * Image information, 40 bytes LE: pattern u16 (0x4744 when valid) | version u16 | BootInfo (24) |
 * comment (12 bytes ASCII, padded with 0x00).
 */
public class ImgInfo {
    public static final int SIZE = 40;
    /**
     * getPatern is compared with this value to tell a valid record.
     */
    public static final int PATTERN = 0x4744;
    public static final int COMMENT_SIZE = 12;

    private int pattern;
    private int version;
    private final BootInfo bootInfo = new BootInfo();
    /**
     * Kept as raw bytes so serialize gives back all 12 bytes, padding included.
     */
    private final byte[] comment = new byte[COMMENT_SIZE];

    public BootInfo getBootInfo() {
        return bootInfo;
    }

    public int getPatern() {
        return pattern;
    }

    public int getVersion() {
        return version;
    }

    /**
     * The text ends at the first 0x00 or 0xFF (erased entries read as 0xFF).
     */
    public String getComment() {
        int n = 0;
        while (n < COMMENT_SIZE && comment[n] != 0 && comment[n] != (byte) 0xFF) n++;
        return new String(comment, 0, n, java.nio.charset.StandardCharsets.US_ASCII);
    }

    public int getSerializeSize() {
        return SIZE;
    }

    public void serialize(HexBuilder out) {
        out.put(pattern, 2);
        out.put(version, 2);
        bootInfo.serialize(out);
        out.put(comment);
    }

    public void deserialize(HexReader in) {
        pattern = in.get(2);
        version = in.get(2);
        bootInfo.deserialize(in);
        in.get(comment);
    }
}
