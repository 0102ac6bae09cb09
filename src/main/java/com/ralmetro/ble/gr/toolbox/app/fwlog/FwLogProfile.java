/*
 * Binds a firmware-log GATT service with a command and a data characteristic, and keeps the
 * downloaded log in two forms: raw bytes in a growable array with a fill position, and a printable
 * copy in logString. readLog, clearLog and exportLog each return a Task built around this profile.
 * Listeners of evtUpdate receive logString itself, not a copy.
 */
package com.ralmetro.ble.gr.toolbox.app.fwlog;

import com.ralmetro.ble.libble.BleUuid;
import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattService;
import com.ralmetro.ble.libble.v2.gb.gatt.profile.GBGattProfile;
import com.ralmetro.ble.libcomx.event.Event;
import com.ralmetro.ble.libcomx.task.Task;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

public class FwLogProfile implements GBGattProfile {
    public static final UUID UUID_SERVICE = BleUuid.from("a6ed0b01-d344-460a-8075-b9e8ec90d71b");
    public static final UUID UUID_CHR_CMD = BleUuid.from("a6ed0b02-d344-460a-8075-b9e8ec90d71b");
    public static final UUID UUID_CHR_DAT = BleUuid.from("a6ed0b03-d344-460a-8075-b9e8ec90d71b");

    public static final int CMD_READ_LOG = 1;
    public static final int CMD_CLEAR_LOG = 2;

    public static final int ACK_READ_LOG = 0x81;
    public static final int ACK_CLEAR_LOG = 0x82;

    public static final int EVT_READ_LOG = 0xC1;

    public final Event<StringBuilder> evtUpdate = new Event<>(this, 0);
    public final StringBuilder logString = new StringBuilder(65536);
    private int logPos = 0;
    private byte[] logBuf = new byte[65536];

    private GBGattCharacteristic chrCmd;
    private GBGattCharacteristic chrDat;

    public GBGattCharacteristic getCmd() {
        return chrCmd;
    }

    public GBGattCharacteristic getDat() {
        return chrDat;
    }

    @Override
    public boolean bindTo(GBRemoteDevice device) {
        GBGattService service = device.requireService(UUID_SERVICE, true);
        chrCmd = service.requireCharacteristic(UUID_CHR_CMD, true, false, true);
        chrDat = service.requireCharacteristic(UUID_CHR_DAT, true, false, true);
        return false;
    }

    public Task readLog() {
        return new FwLogReadTask(this);
    }

    public Task clearLog() {
        return new FwLogDeleteTask(this);
    }

    public Task exportLog(OutputStream os) {
        return new ExportLogTask(this, os);
    }

    public int getLogBufferSize() {
        // Count of valid bytes in logBuf; the array is usually longer, so readers must stop at
        // this count.
        return logPos;
    }

    public byte[] getLogBuffer() {
        return logBuf;
    }

    /**
     * A null log appends nothing, but with notify set it still posts the current text.
     */
    public void appendLog(byte[] log, boolean notify) {
        if (log == null) {
            if (notify) {
                evtUpdate.postEvent(logString);
            }
            return;
        }
        int required = logPos + log.length;
        // Grows by doubling, or to the exact need if that is larger: with 65536 bytes, logPos
        // 65530 and a 10-byte chunk, required is 65540 and the new length is 131072; copyOf keeps
        // the bytes already held.
        if (required > logBuf.length) {
            logBuf = Arrays.copyOf(logBuf, Math.max(logBuf.length * 2, required));
        }
        System.arraycopy(log, 0, logBuf, logPos, log.length);
        logPos += log.length;
        for (byte b : log) {
            int i = b & 0xFF;
            // Bytes are read unsigned; line feed, carriage return and vertical tab pass through,
            // while other control bytes and anything from 127 up (e.g. 0xC3 = 195) become '.', so
            // the text keeps one char per byte.
            if (i < 32) {
                if (i == 0x0A || i == 0x0D || i == 0x0B)
                    logString.append((char) i);
                else
                    logString.append('.');
            } else if (i < 127) {
                logString.append((char) i);
            } else {
                logString.append('.');
            }
        }
        if (notify) {
            evtUpdate.postEvent(logString);
        }
    }

    public void ensureLogBufferSize(int size) {
        // Allocates a fresh array without copying, so held bytes are dropped; FwLogReadTask calls
        // this only after clearLogBuffer has reset logPos to 0.
        if (logBuf.length < size) {
            logBuf = new byte[Math.max(logBuf.length * 2, size)];
            logString.ensureCapacity(size);
        }
    }

    public void clearLogBuffer() {
        // Resetting logPos is enough for the byte array, since later appends overwrite its old
        // contents from the start.
        logPos = 0;
        logString.delete(0, logString.length());
        evtUpdate.postEvent(logString);
    }
}
