/*
 * Builds the list of labelled display strings for an ImgInfo that ImgInfoDisplayHelper puts into
 * text views by position.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.v3;

import com.ralmetro.ble.gr.libdfu.dfu.entity.BootInfo;
import com.ralmetro.ble.gr.libdfu.dfu.entity.ImgInfo;
import com.ralmetro.ble.gr.toolbox.app.dfu.KeyValue;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;

import java.util.ArrayList;

public class ImgInfoToKeyValue extends ArrayList<KeyValue> {
    public ImgInfoToKeyValue() {
        // An initial capacity of 16 covers the twelve entries that parse adds.
        super(16);
    }

    /**
     * Appends twelve entries in a fixed order, which decides the panel row each one lands in.
     * parse only adds, so callers clear the list first. Keys end in ": " because the display
     * helper joins key and value with nothing between them.
     */
    public void parse(ImgInfo image) {
        BootInfo bootInfo = image.getBootInfo();
        addKeyValue("Comment: ", image.getComment());
        addKeyValue("Version: ", image.getVersion());
        addKeyValueHex("Load Addr: ", bootInfo.getLoadAddr());
        addKeyValue("Size(Bytes): ", bootInfo.getAppSize());
        addKeyValueHex("Run Addr: ", bootInfo.getRunAddr());
        addKeyValueHex("CheckSum: ", bootInfo.getChecksum());

        addKeyValue("XQSPI Speed: ", bootInfo.getConfig().getXQspiSpeed());
        addKeyValue("Check Image: ", bootInfo.getConfig().getImgChkFlag());
        addKeyValue("System Clock: ", bootInfo.getConfig().getSystemClk());
        addKeyValue("Boot Delay: ", bootInfo.getConfig().getBootDelay());
        // Passes size 1, where the other hex fields use the default of 4.
        addKeyValueHex("SPI Access Mode: ", bootInfo.getSpiAccessMode(), 1);
        addKeyValue("Code Copy Mode: ", bootInfo.getConfig().getCodeCopyMode());
    }

    private void addKeyValue(String key, int value) {
        addKeyValue(key, String.valueOf(value));
    }

    private void addKeyValueHex(String key, int value) {
        addKeyValueHex(key, value, 4);
    }

    private void addKeyValueHex(String key, int value, int size) {
        addKeyValue(key, new HexStringBuilder(10).Ox().put(value, size).toString());
    }

    private void addKeyValue(String key, String value) {
        KeyValue kv = new KeyValue();
        kv.setKey(key);
        kv.setValue(value);
        add(kv);
    }
}
