/*
 * Loads generated firmware files into DfuFile and checks the parsed image info, the byte-sum
 * checksum, the signed trailer and how invalid input is handled. A last test decodes a raw ImgInfo
 * block, checks its config fields and serializes it again byte for byte.
 */
package com.ralmetro.ble.gr.libdfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralmetro.ble.gr.libdfu.dfu.entity.DfuFile;
import com.ralmetro.ble.gr.libdfu.dfu.entity.ImgInfo;
import com.ralmetro.ble.libcomx.util.HexBuilder;
import com.ralmetro.ble.libcomx.util.HexReader;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import stubs.board.DfuChip;

/**
 * Firmware file layout, checksums and the image info encoding.
 */
public class DfuFileTest {
    /**
     * Ignores load's return value; the tests look at the parsed state instead.
     */
    private static DfuFile load(byte[] bytes) {
        DfuFile file = new DfuFile();
        file.load(new ByteArrayInputStream(bytes));
        return file;
    }

    @Test
    public void unsignedFirmwareIsParsed() {
        byte[] bytes = DfuChip.makeFirmware(0x01040000, 1000, 3, "fw-v3");
        DfuFile file = load(bytes);
        ImgInfo info = file.getImgInfo();
        assertEquals(0x4744, info.getPatern());
        assertEquals(3, info.getVersion());
        assertEquals("fw-v3", info.getComment());
        assertEquals(0x01040000, info.getBootInfo().getLoadAddr());
        assertEquals(1000, info.getBootInfo().getAppSize());
        assertTrue(file.isValidDfuFile());
        assertFalse(file.isSigned());
        // The checksum is the unsigned sum of every byte: bytes 0xFF and 0x01 give 256, not 0.
        int sum = 0;
        for (byte b : bytes) sum += b & 0xFF;
        assertEquals(sum, file.getFileChecksum());
    }

    @Test
    public void signedTrailerAndEncryptedMark() {
        byte[] fw = DfuChip.makeFirmware(0x01040000, 500, 1, "s");
        // Appends SIGN_SIZE zero bytes as a trailer; only its first byte is then set.
        byte[] signed = Arrays.copyOf(fw, fw.length + DfuFile.SIGN_SIZE);
        // With this first trailer byte set to 0x01, the file is expected to count as encrypted as
        // well as signed.
        signed[fw.length] = 0x01;
        DfuFile file = load(signed);
        assertTrue(file.isSigned());
        assertTrue(file.isEncrypted());
        assertTrue(file.isValidDfuFile());
    }

    @Test
    public void resourceAndDamagedFiles() {
        byte[] res = new byte[300];
        Arrays.fill(res, (byte) 0x5A);
        DfuFile file = new DfuFile();
        // A file without image info is rejected by load, yet its raw bytes remain available as the
        // firmware.
        assertFalse(file.load(new ByteArrayInputStream(res)));
        assertNull(file.getImgInfo());
        assertArrayEquals(res, file.getFirmware());

        byte[] fw = DfuChip.makeFirmware(0x01040000, 500, 1, "x");
        // Flipping one bit still lets the image info parse, but the file no longer passes
        // validation.
        fw[10] ^= 1;
        DfuFile damaged = load(fw);
        assertTrue(damaged.getImgInfo() != null);
        assertFalse(damaged.isValidDfuFile());
    }

    @Test
    public void imgInfoKeepsItsBytes() {
        byte[] raw = new byte[ImgInfo.SIZE];
        // Each byte gets a distinct value, so any byte moved or dropped in the round trip shows
        // up.
        for (int i = 0; i < raw.length; i++) raw[i] = (byte) (0xF0 + i);
        raw[24] = 0x5A; // config word low byte: speed 0xA, copy mode 1, clock 2
        raw[25] = 0x05; // check image 1, dap boot 1
        ImgInfo info = new ImgInfo();
        info.deserialize(new HexReader(raw));
        assertEquals(0xA, info.getBootInfo().getConfig().getXQspiSpeed());
        assertEquals(1, info.getBootInfo().getConfig().getCodeCopyMode());
        assertEquals(2, info.getBootInfo().getConfig().getSystemClk());
        assertEquals(1, info.getBootInfo().getConfig().getImgChkFlag());
        assertEquals(0, info.getBootInfo().getConfig().getBootDelay());
        assertEquals(1, info.getBootInfo().getConfig().getDapBoot());
        // Sized exactly SIZE, so comparing the buffer also checks that serialize writes no more
        // and no less.
        HexBuilder out = new HexBuilder(ImgInfo.SIZE);
        info.serialize(out);
        assertArrayEquals(raw, out.getBuffer());
    }
}
