/*
 * Reads a whole stream into memory and checks whether it ends in an image info tail, noting
 * whether the file is signed and encrypted. load must have read the bytes before the other calls:
 * getFileChecksum and isValidDfuFile work on those bytes and on the image info stored by findTail.
 * lastError keeps the message of the last failure.
 */
package com.ralmetro.ble.gr.libdfu.dfu.entity;

import com.ralmetro.ble.libcomx.util.HexReader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * A firmware or resource file. A firmware file is
 * code[appSize] | image info tail (ImgInfo 40 + 8 reserved) | [security trailer 856 bytes].
 * The tail is looked for 48 bytes before the end (unsigned) and then 48 + 856 bytes before the
 * end (signed); it counts only when its pattern is 0x4744 and its appSize fits the file. In a
 * signed file the first trailer byte is 0x01 when the code is encrypted.
 * A resource file is any other content.
 */
public class DfuFile {
    public static final int TAIL_SIZE = 48;
    public static final int SIGN_SIZE = 856;

    private byte[] firmware;
    private ImgInfo imgInfo;
    private boolean signed;
    private boolean encrypted;
    private String lastError;

    public boolean load(InputStream is) {
        // These are reset before reading so a failed load never reports the previous file's image
        // info or flags.
        imgInfo = null;
        signed = false;
        encrypted = false;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            firmware = out.toByteArray();
        } catch (Exception e) {
            firmware = null;
            lastError = "Can not read the file: " + e.getMessage();
            return false;
        }
        // The unsigned position is tried first. Example: 1000 bytes of code + 48 + 856 makes 1904
        // bytes. At 1856 the appSize of 1000 does not match, but at 1904 - 904 = 1000 it does, so
        // the file is taken as signed.
        if (findTail(TAIL_SIZE)) {
            return true;
        }
        if (findTail(TAIL_SIZE + SIGN_SIZE)) {
            signed = true;
            encrypted = firmware[firmware.length - SIGN_SIZE] == 0x01;
            return true;
        }
        // firmware keeps the bytes that were read, so a resource file returns false here yet is
        // still available through getFirmware.
        lastError = "No image information found in the file.";
        return false;
    }

    private boolean findTail(int tailPos) {
        int pos = firmware.length - tailPos;
        // A file shorter than the tail has nothing to check; without this test, setPos would
        // receive a negative position.
        if (pos < 0) return false;
        ImgInfo info = new ImgInfo();
        HexReader reader = new HexReader(firmware);
        reader.setPos(pos);
        info.deserialize(reader);
        if (info.getPatern() != ImgInfo.PATTERN || info.getBootInfo().getAppSize() != pos) {
            return false;
        }
        imgInfo = info;
        return true;
    }

    public byte[] getFirmware() {
        return firmware;
    }

    public ImgInfo getImgInfo() {
        return imgInfo;
    }

    /**
     * Unsigned byte sum of the whole file, kept to 32 bits.
     */
    public int getFileChecksum() {
        return sum(firmware, firmware.length);
    }

    static int sum(byte[] data, int size) {
        int sum = 0;
        // Masking with 0xFF adds each byte as 0 to 255, and the int sum wraps past 32 bits.
        for (int i = 0; i < size; i++) sum += data[i] & 0xFF;
        return sum;
    }

    /**
     * An image info was found and the boot info checksum matches the byte sum of the code.
     */
    public boolean isValidDfuFile() {
        if (imgInfo == null) return false;
        BootInfo boot = imgInfo.getBootInfo();
        // findTail already made appSize equal to its tail position, so this sums exactly the code
        // bytes.
        if (boot.getChecksum() != sum(firmware, boot.getAppSize())) {
            lastError = "The code checksum does not match the boot info.";
            return false;
        }
        return true;
    }

    public boolean isSigned() {
        return signed;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public String getLastError() {
        return lastError;
    }
}
