/*
 * Holds the 24-byte boot information record. deserialize fills the six words in order and
 * serialize writes them back in the same order, and Config's bit getters decode the config word on
 * demand. ImgInfo embeds one instance and reads it in place.
 */
package com.ralmetro.ble.gr.libdfu.dfu.entity;

import com.ralmetro.ble.libcomx.util.HexBuilder;
import com.ralmetro.ble.libcomx.util.HexReader;

/**
 * Boot information, 24 bytes LE: appSize u32 | checksum u32 | loadAddr u32 | runAddr u32 |
 * spiAccessMode u32 | config u32. The config word is kept raw so serialize gives back the bytes
 * deserialize read.
 */
public class BootInfo {
    public static final int SIZE = 24;

    private int appSize;
    private int checksum;
    private int loadAddr;
    private int runAddr;
    private int spiAccessMode;
    private final Config config = new Config();

    /**
     * Config bits: 0-3 XQSPI speed, 4 code copy mode, 5-7 system clock, 8 check image,
     * 9 boot delay, 10 DAP boot.
     */
    public static class Config {
        /**
         * Stored unparsed so every bit, used or not, is written back unchanged; BootInfo reads and
         * writes it directly.
         */
        int raw;

        public int getXQspiSpeed() {
            return raw & 0x0F;
        }

        public int getCodeCopyMode() {
            return (raw >> 4) & 0x01;
        }

        public int getSystemClk() {
            // Example: raw 0x123 gives XQSPI speed 3, code copy mode 0, system clock 1, check
            // image 1, boot delay 0 and DAP boot 0.
            return (raw >> 5) & 0x07;
        }

        public int getImgChkFlag() {
            return (raw >> 8) & 0x01;
        }

        public int getBootDelay() {
            return (raw >> 9) & 0x01;
        }

        public int getDapBoot() {
            return (raw >> 10) & 0x01;
        }
    }

    public int getAppSize() {
        return appSize;
    }

    public int getChecksum() {
        return checksum;
    }

    public int getLoadAddr() {
        return loadAddr;
    }

    /**
     * loadAddr is the only field with a setter; the others change only through deserialize.
     */
    public void setLoadAddr(int loadAddr) {
        this.loadAddr = loadAddr;
    }

    public int getRunAddr() {
        return runAddr;
    }

    public int getSpiAccessMode() {
        return spiAccessMode;
    }

    public Config getConfig() {
        return config;
    }

    public int getSerializeSize() {
        return SIZE;
    }

    public void serialize(HexBuilder out) {
        out.put(appSize, 4);
        out.put(checksum, 4);
        out.put(loadAddr, 4);
        out.put(runAddr, 4);
        out.put(spiAccessMode, 4);
        out.put(config.raw, 4);
    }

    public void deserialize(HexReader in) {
        appSize = in.get(4);
        checksum = in.get(4);
        loadAddr = in.get(4);
        runAddr = in.get(4);
        spiAccessMode = in.get(4);
        config.raw = in.get(4);
    }
}
