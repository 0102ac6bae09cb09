/*
 * Runs the DFU tasks against a simulated chip under Robolectric. setUp joins both directions:
 * frames sent by the transceiver go to the chip, and the chip's replies go back into the
 * transceiver. Each helper starts a task, then idles the main looper so the queued work and the
 * callbacks finish before anything is asserted. The test class is itself the firmware-update
 * listener, and it records every callback as a string in events.
 */
package com.ralmetro.ble.gr.libdfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralmetro.ble.gr.libdfu.dfu.DfuTxRxFactory;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.Cmd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XDumpFlash;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XEfuse;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XEmptyResponse;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XEraseFlash;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XNvds;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XReadRamResponse;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XRwReg;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XRwRegResponse;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XUpdateFlash;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XConfigExtFlash;
import com.ralmetro.ble.gr.libdfu.dfu.entity.DfuFile;
import com.ralmetro.ble.gr.libdfu.dfu.entity.ImgInfo;
import com.ralmetro.ble.gr.libdfu.task.DeviceExtFlashCfg;
import com.ralmetro.ble.gr.libdfu.task.DeviceFirmwareUpdate;
import com.ralmetro.ble.gr.libdfu.task.DeviceImgSelect;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Tx;
import com.ralmetro.ble.libcomx.transceiver.Transceiver;
import com.ralmetro.ble.libcomx.util.TransceiverTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.board.DfuChip;

/**
 * The DFU jobs run against the board's DFU firmware over a DFU transceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class DfuDeviceTest implements DeviceFirmwareUpdate.Listener {
    /**
     * A load address 0x40000 bytes into flash, so its index into chip.flash is 0x40000.
     */
    private static final int NEW_FW = DfuChip.FLASH_BASE + 0x40000;
    private DfuChip chip;
    private Transceiver txrx;
    private final List<String> events = new ArrayList<>();
    /**
     * Counts reboot requests from the chip, in either mode.
     */
    private int reboots;

    @Before
    public void setUp() {
        txrx = new DfuTxRxFactory().create();
        // Replies from the chip are fed straight into the transceiver's receive path.
        chip = new DfuChip(new DfuChip.Output() {
            @Override
            public void reply(byte[] frame) {
                txrx.onRcvData(frame);
            }

            @Override
            public void reboot(boolean dfuMode) {
                reboots++;
            }
        });
        // Every frame is delivered to the chip and reported as sent.
        txrx.setSender(frame -> {
            chip.onWrite(frame);
            return true;
        });
    }

    /**
     * Robolectric's main looper only runs posted work when told to; this runs everything that is
     * queued now.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DfuFile file(byte[] bytes) {
        DfuFile f = new DfuFile();
        f.load(new ByteArrayInputStream(bytes));
        return f;
    }

    /**
     * Runs one firmware update in DFU mode and returns its last event, such as "complete",
     * "overlap" or "error …".
     */
    private String upgrade(byte[] fw, boolean overwrite) {
        DeviceFirmwareUpdate dfu = new DeviceFirmwareUpdate();
        dfu.setListener(this);
        dfu.setTransceiver(txrx);
        dfu.setDfuFile(file(fw));
        dfu.setOverwriteFw(overwrite);
        dfu.setAsDfuMode(true);
        // Cleared just before start, so the result reflects this run only.
        events.clear();
        dfu.start();
        idle();
        return events.get(events.size() - 1);
    }

    private IFrameSdu4Rx exchange(int code, IFrameSdu4Tx sdu) {
        // Sends one request and accepts only a response that carries the same command code.
        TransceiverTask task = new TransceiverTask().setTransceiver(txrx).setRequest(code, sdu).setExpectResponseCode(code);
        task.start(null, null);
        idle();
        // Fails the test on a timeout or a transport error before the response is cast.
        assertNull(task.getError());
        return task.getResponse();
    }

    @Test
    public void upgradeStoresAndBootsTheImage() {
        // Arguments as used throughout: load address, size, version, comment.
        byte[] fw = DfuChip.makeFirmware(NEW_FW, 5000, 2, "new");
        assertEquals("complete", upgrade(fw, false));
        assertTrue(events.contains("progress 100"));
        int off = NEW_FW - DfuChip.FLASH_BASE;
        // The whole file, header included, must sit in flash at the load address's offset.
        assertArrayEquals(fw, Arrays.copyOfRange(chip.flash, off, off + fw.length));
        assertEquals(NEW_FW, chip.bootImage().getBootInfo().getLoadAddr());
        assertEquals("new", chip.bootImage().getComment());
        // Exactly one reboot follows a successful update.
        assertEquals(1, reboots);
    }

    @Test
    public void overlapsAreRefusedOrOverwritten() {
        // over the running image
        assertTrue(upgrade(DfuChip.makeFirmware(DfuChip.FLASH_BASE + 0x5000, 100, 2, "x"), false).startsWith("error"));
        // over the boot area
        assertTrue(upgrade(DfuChip.makeFirmware(DfuChip.FLASH_BASE + 0x1000, 100, 2, "x"), false).startsWith("error"));
        // over a listed image that is not running: asked first, then overwritten
        assertEquals("complete", upgrade(DfuChip.makeFirmware(NEW_FW, 100, 2, "a"), false));
        // Puts a second image, "app", into the chip's list besides "a".
        chip.installImage(DfuChip.makeFirmware(DfuChip.FLASH_BASE + 0x4000, 0x2000, 1, "app"));
        // b overlaps a: a covers NEW_FW to NEW_FW + 100, and b starts 0x10 (16) bytes into it.
        byte[] b = DfuChip.makeFirmware(NEW_FW + 0x10, 100, 3, "b");
        // With overwrite off, the listener's overlap callback is the last event; with overwrite
        // on, the same file goes through.
        assertEquals("overlap", upgrade(b, false));
        assertEquals("complete", upgrade(b, true));
        List<ImgInfo> listed = new ArrayList<>();
        DeviceImgSelect select = new DeviceImgSelect().setListener(new DeviceImgSelect.Listener() {
            @Override
            public void onUpdateImgList(List<ImgInfo> imgList) {
                listed.addAll(imgList);
            }

            @Override
            public void onResetComplete() {
                events.add("reset");
            }

            @Override
            public void onError(String msg, Error err) {
                events.add("error " + msg);
            }
        });
        select.setTransceiver(txrx);
        select.start();
        idle();
        // Only "app" and "b" are left, because "a" was overwritten; b comes second.
        assertEquals(2, listed.size());
        assertEquals("b", listed.get(1).getComment());
        // Resetting to the first listed image makes it the boot image again, replacing b.
        select.reset(listed.get(0));
        idle();
        assertEquals("reset", events.get(events.size() - 1));
        assertEquals("app", chip.bootImage().getComment());
    }

    @Test
    public void memoryCommandsReadBackWhatWasWritten() {
        XUpdateFlash update = new XUpdateFlash();
        update.address = NEW_FW;
        update.data = new byte[]{1, 2, 3};
        // A response of 1 marks a successful write.
        assertEquals(1, ((XEmptyResponse) exchange(Cmd.UpdateFlash.CODE, update)).response);
        XDumpFlash dump = new XDumpFlash();
        dump.address = NEW_FW;
        dump.length = 4;
        XReadRamResponse read = (XReadRamResponse) exchange(Cmd.DumpFlash.CODE, dump);
        // The fourth byte was never written and reads as erased flash, 0xFF.
        assertArrayEquals(new byte[]{1, 2, 3, (byte) 0xFF}, read.data);
        XEraseFlash erase = new XEraseFlash();
        // The next dump reading 0xFF at NEW_FW shows that page 0x40 covers that address.
        erase.page = 0x40;
        exchange(Cmd.EraseFlash.CODE, erase);
        assertEquals((byte) 0xFF, ((XReadRamResponse) exchange(Cmd.DumpFlash.CODE, dump)).data[0]);
        // the external flash answers only once configured
        dump.extFlash = true;
        // A response of 0 means the read was refused.
        assertEquals(0, ((XReadRamResponse) exchange(Cmd.DumpFlash.CODE, dump)).response);

        XRwReg reg = new XRwReg();
        reg.writeReg(0xA000C600, 0x12345678);
        exchange(Cmd.RwReg.CODE, reg);
        reg.readReg(0xA000C600);
        // Reading the same register returns the value written to it just before.
        assertEquals(Integer.valueOf(0x12345678), ((XRwRegResponse) exchange(Cmd.RwReg.CODE, reg)).value);

        XEfuse efuse = new XEfuse();
        efuse.requestWrite(8, new byte[]{9, 8, 7, 6});
        exchange(Cmd.SetEfuse.CODE, efuse);
        efuse.requestRead(8, 4);
        XEfuse efuseRsp = (XEfuse) exchange(Cmd.SetEfuse.CODE, efuse);
        // The read response echoes the operation and the offset along with the four bytes.
        assertEquals(1, efuseRsp.getOperation());
        assertEquals(8, efuseRsp.getOffset());
        assertArrayEquals(new byte[]{9, 8, 7, 6}, efuseRsp.getData());

        XNvds nvds = new XNvds();
        // Writes a tag, reads it back, deletes it, and checks that a read after the delete answers
        // 0.
        nvds.requestWrite(0xC002, "board".getBytes());
        exchange(Cmd.SetNvds.CODE, nvds);
        nvds.requestRead(0xC002);
        XNvds nvdsRsp = (XNvds) exchange(Cmd.SetNvds.CODE, nvds);
        assertEquals(0xC002, nvdsRsp.getTagId());
        assertEquals("board", new String(nvdsRsp.getData()));
        nvds.requestDelete(0xC002);
        exchange(Cmd.SetNvds.CODE, nvds);
        nvds.requestRead(0xC002);
        assertEquals(0, ((XNvds) exchange(Cmd.SetNvds.CODE, nvds)).getResponse());
    }

    @Test
    public void extFlashIsConfiguredThenIdentified() {
        // Written from the callback; -1 on error makes the comparison with the chip's id fail.
        int[] id = {0};
        DeviceExtFlashCfg cfg = new DeviceExtFlashCfg();
        cfg.setTranceiver(txrx);
        cfg.setListener(new DeviceExtFlashCfg.Listener() {
            @Override
            public void onExtFlashCfgStart() {
            }

            @Override
            public void onExtFlashCfgComplete(int flashId) {
                id[0] = flashId;
            }

            @Override
            public void onExtFlashCfgCanceled() {
            }

            @Override
            public void onExtFlashCfgError(String message, Error error) {
                id[0] = -1;
            }
        });
        XConfigExtFlash pins = new XConfigExtFlash();
        pins.setSpiType(true);
        // The chip stores 20 pin values, and the third argument, 15, is expected at index 3.
        pins.setPin(0, 0, 15, 2);
        cfg.start(pins);
        idle();
        assertEquals(chip.extFlashId, id[0]);
        assertEquals(20, chip.extFlashPins.length);
        assertEquals(15, chip.extFlashPins[3]);
    }

    /**
     * Each callback appends a short string; upgrade returns the last one.
     */
    @Override
    public void onDfuStart() {
        events.add("start");
    }

    @Override
    public void onDfuProgressUpdate(int percent) {
        events.add("progress " + percent);
    }

    @Override
    public void onDfuComplete() {
        events.add("complete");
    }

    @Override
    public void onDfuCanceled() {
        events.add("canceled");
    }

    @Override
    public void onDfuErrorFirmwareOverlap() {
        events.add("overlap");
    }

    @Override
    public void onDfuError(String message, Error error) {
        events.add("error " + message);
    }
}
