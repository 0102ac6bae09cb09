/*
 * Runs whole EasyDfu2 sessions over the simulated BLE board: the normal and fast new-protocol
 * modes, DFU mode with a reconnect, copy mode, the old protocol, and resource writes to external
 * flash. Each session is started on a BleItem for the board's address. waitResult then advances
 * the main looper's virtual clock until a callback sets result, and assertInstalled checks the
 * flash contents and the boot image.
 */
package com.ralmetro.ble.gr.libdfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralmetro.ble.gr.toolbox.app.libfastdfu.DfuProgressCallback;
import com.ralmetro.ble.gr.toolbox.app.libfastdfu.EasyDfu2;
import com.ralmetro.ble.libble.center.BleCenter;
import com.ralmetro.ble.libble.center.BleItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Arrays;

import stubs.board.Board;
import stubs.board.DfuChip;
import stubs.board.DfuService;

/**
 * Firmware upgrade sessions of EasyDfu2 against the board's DFU service over BLE.
 */
@RunWith(RobolectricTestRunner.class)
public class EasyDfuBoardTest implements DfuProgressCallback {
    private static final int NEW_FW = DfuChip.FLASH_BASE + 0x40000;
    private Board board;
    private DfuService dfu;
    private String result;
    private EasyDfu2 session;
    private boolean cancelAtProgress;

    @Before
    public void setUp() {
        // BleCenter needs the application context before any device can be added.
        BleCenter.setContext(RuntimeEnvironment.getApplication());
        board = Board.get();
        board.setAddress("C4:7F:51:00:12:34").powerOn();
        dfu = board.getService(DfuService.class);
    }

    /**
     * Also asserts that startDfu accepted the request, so a refused start fails here instead of
     * timing out.
     */
    private void upgrade(boolean fast, byte[] fw) {
        BleItem item = BleCenter.get().addDevice(board.getAddress());
        session = new EasyDfu2();
        session.setListener(this);
        session.setFastMode(fast);
        assertTrue(session.startDfu(RuntimeEnvironment.getApplication(), item, new ByteArrayInputStream(fw)));
        waitResult();
    }

    private void waitResult() {
        // Cleared first, so a result from the previous session cannot end the wait early.
        result = null;
        // At most 60 × 500 ms = 30 s of virtual time, stopping as soon as a callback has set
        // result.
        for (int i = 0; i < 60 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    private void assertInstalled(byte[] fw) {
        assertInstalled(fw, NEW_FW);
    }

    /**
     * Checks the final result, the bytes at the address's offset in chip flash and the boot load
     * address.
     */
    private void assertInstalled(byte[] fw, int at) {
        assertEquals("complete", result);
        int off = at - DfuChip.FLASH_BASE;
        assertArrayEquals(fw, Arrays.copyOfRange(dfu.getChip().flash, off, off + fw.length));
        assertEquals(at, dfu.getChip().bootImage().getBootInfo().getLoadAddr());
    }

    @Test
    public void newOtaInPlaceNormalAndFast() {
        byte[] fw = DfuChip.makeFirmware(NEW_FW, 3000, 2, "normal");
        upgrade(false, fw);
        assertInstalled(fw);
        // the board reboots into the new image, the next one goes elsewhere
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fw = DfuChip.makeFirmware(NEW_FW + 0x40000, 3000, 3, "fast");
        upgrade(true, fw);
        assertInstalled(fw, NEW_FW + 0x40000);
        // a slow link: the fast stream takes longer than the step and write timeouts (5 s, 10 s)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A slower link is set up for a 45000-byte image, to check that the fast stream still
        // completes.
        dfu.setAirTime(60);
        fw = DfuChip.makeFirmware(NEW_FW, 45000, 4, "slow");
        upgrade(true, fw);
        assertInstalled(fw);
    }

    @Test
    public void newOtaDfuModeReconnectsAtTheNextAddress() {
        dfu.getChip().position = 1;
        byte[] fw = DfuChip.makeFirmware(NEW_FW, 2000, 2, "dfumode");
        upgrade(false, fw);
        assertInstalled(fw);
        // After the session, the board is back at its original address.
        assertEquals("C4:7F:51:00:12:34", board.getAddress());
        // cancelled while it programs over the DFU-mode link: that link is closed too
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // onDfuProgress cancels the session at its first progress report, which ends in an ABORT
        // error.
        cancelAtProgress = true;
        upgrade(false, DfuChip.makeFirmware(NEW_FW + 0x40000, 2000, 3, "cancel"));
        assertEquals("error ABORT", result);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A second later the board must be disconnected.
        assertFalse(board.isConnected());
    }

    @Test
    public void newOtaCopyModeCopiesToTheLoadAddress() {
        dfu.getChip().position = 1;
        byte[] fw = DfuChip.makeFirmware(NEW_FW, 2000, 2, "copy");
        EasyDfu2 easyDfu = new EasyDfu2();
        easyDfu.setListener(this);
        // The image is staged at NEW_FW + 0x40000 and must end up at its load address NEW_FW; both
        // regions are compared.
        easyDfu.startDfuInCopyMode(RuntimeEnvironment.getApplication(), BleCenter.get().addDevice(board.getAddress()),
                new ByteArrayInputStream(fw), NEW_FW + 0x40000);
        waitResult();
        assertInstalled(fw);
        int copy = NEW_FW + 0x40000 - DfuChip.FLASH_BASE;
        assertArrayEquals(fw, Arrays.copyOfRange(dfu.getChip().flash, copy, copy + fw.length));
    }

    @Test
    public void oldOtaRefusesAnOverlapAndUpgrades() {
        dfu.setNewOta(false);
        // This image's range meets the running firmware, and the error text is expected to say so.
        // Passing result as the message shows the actual text if the check fails.
        upgrade(false, DfuChip.makeFirmware(DfuChip.FLASH_BASE + 0x4100, 100, 2, "x"));
        assertTrue(result, result.contains("running firmware"));
        byte[] fw = DfuChip.makeFirmware(NEW_FW, 2000, 2, "old");
        upgrade(false, fw);
        assertInstalled(fw);
    }

    @Test
    public void resourceGoesToTheConfiguredExternalFlash() {
        byte[] res = new byte[5000];
        Arrays.fill(res, (byte) 0x3C);
        BleItem item = BleCenter.get().addDevice(board.getAddress());
        EasyDfu2 easyDfu = new EasyDfu2();
        easyDfu.setListener(this);
        // With no external flash on the chip, this first write has to fail.
        easyDfu.startUpdateResource(RuntimeEnvironment.getApplication(), item, new ByteArrayInputStream(res), true, 0x2000);
        waitResult();
        assertTrue(result, result.startsWith("error"));

        // Giving the chip external flash lets the same request complete, and the bytes are
        // expected at offset 0x2000.
        dfu.getChip().extFlash = new byte[DfuChip.EXT_FLASH_SIZE];
        easyDfu.startUpdateResource(RuntimeEnvironment.getApplication(), item, new ByteArrayInputStream(res), true, 0x2000);
        waitResult();
        assertEquals("complete", result);
        assertArrayEquals(res, Arrays.copyOfRange(dfu.getChip().extFlash, 0x2000, 0x2000 + res.length));
    }

    @Override
    public void onDfuStart() {
    }

    @Override
    public void onDfuProgress(int percent, int speed) {
        // Only used by the cancel test; otherwise progress is ignored.
        if (cancelAtProgress) session.cancel();
    }

    @Override
    public void onDfuComplete() {
        result = "complete";
    }

    @Override
    public void onDfuError(String name, Error err) {
        result = "error " + name;
    }
}
