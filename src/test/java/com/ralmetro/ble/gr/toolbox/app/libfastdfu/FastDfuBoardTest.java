/*
 * Runs FastDfu sessions directly against the board's fast DFU service, with the test class acting
 * as the progress callback. setUp connects to the board and discovers its services through a
 * TaskQueue, then registers the listener. Each callback appends one short string to events, so the
 * tests can assert on the order of start, erase, progress, completion and error codes. idle
 * advances the main looper two seconds, which is enough for a whole session.
 */
package com.ralmetro.ble.gr.toolbox.app.libfastdfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralmetro.ble.gr.toolbox.app.libfastdfu.task.FastDfuProfile;
import com.ralmetro.ble.libble.center.BleCenter;
import com.ralmetro.ble.libble.center.BleItem;
import com.ralmetro.ble.libcomx.task.TaskQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.board.Board;
import stubs.board.DfuChip;
import stubs.board.DfuService;

/**
 * FastDfu sessions against the board's fast DFU service: the erase, progress and end rules.
 */
@RunWith(RobolectricTestRunner.class)
public class FastDfuBoardTest implements FastDfuProgressCallback {
    private static final int LOAD = DfuChip.FLASH_BASE + 0x40000;
    /**
     * One entry per callback in arrival order, for example "erase 50", "progress 100" or "error
     * 230".
     */
    private final List<String> events = new ArrayList<>();
    private final FastDfu fastDfu = new FastDfu();
    private FastDfuProfile profile;
    private DfuChip chip;

    @Before
    public void setUp() {
        BleCenter.setContext(RuntimeEnvironment.getApplication());
        Board board = Board.get();
        board.powerOn();
        chip = board.getService(DfuService.class).getChip();
        BleItem item = BleCenter.get().addDevice(board.getAddress());
        // The profile is obtained before the connection is made, so it is in place when services
        // are discovered.
        profile = item.requireProfile(FastDfuProfile.class);
        // The queue runs connect before discoverServices; starting with two null arguments means
        // nothing is told when it ends, and idle then lets it finish.
        new TaskQueue().addTask(item.getGatt().connect(0)).addTask(item.getGatt().discoverServices()).start(null, null);
        idle();
        // The listener is registered only after the connection, so events records nothing but the
        // sessions the tests start.
        fastDfu.setListener(this);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private String last() {
        // Returns the most recent event; this throws if no callback has arrived yet.
        return events.get(events.size() - 1);
    }

    @Test
    public void copyModeErasesThenWritesThenChecksTheSum() {
        byte[] fw = DfuChip.makeFirmware(LOAD, 6000, 2, "copy");
        // The copy address is LOAD + 0x20000, yet the checks below find the image at LOAD with a
        // boot record for LOAD.
        assertTrue(fastDfu.startDfuInCopyMode(null, profile, new ByteArrayInputStream(fw), LOAD + 0x20000));
        // one session at a time
        assertFalse(fastDfu.startDfu(null, profile, new ByteArrayInputStream(fw)));
        idle();
        // two sectors erased, then only write progress, then done
        assertEquals(List.of("start", "erase 50", "erase 100"), events.subList(0, 3));
        // Everything between the erase steps and the last two events has to be write progress.
        for (String e : events.subList(3, events.size() - 1)) assertTrue(e, e.startsWith("progress"));
        assertEquals(List.of("progress 100", "complete"), events.subList(events.size() - 2, events.size()));
        int off = LOAD - DfuChip.FLASH_BASE;
        assertArrayEquals(fw, Arrays.copyOfRange(chip.flash, off, off + fw.length));
        assertEquals(LOAD, chip.bootImage().getBootInfo().getLoadAddr());
    }

    @Test
    public void overlapAndCopyCollisionAreRefused() {
        // over the running image (the board's first image at base + 0x4000)
        fastDfu.startDfu(null, profile, new ByteArrayInputStream(DfuChip.makeFirmware(DfuChip.FLASH_BASE + 0x5000, 100, 2, "x")));
        idle();
        // Overlapping the running image is refused with code 230, and no transfer is started.
        assertEquals("error 230", last());
        // A copy address only 0x1000 past LOAD collides with the image being staged, which gives
        // code 115.
        fastDfu.startDfuInCopyMode(null, profile, new ByteArrayInputStream(DfuChip.makeFirmware(LOAD, 6000, 2, "x")), LOAD + 0x1000);
        idle();
        assertEquals("error 115", last());
    }

    @Override
    public void onDfuStart() {
        events.add("start");
    }

    @Override
    public void onDfuErase(int percent) {
        events.add("erase " + percent);
    }

    @Override
    public void onDfuProgress(int percent) {
        events.add("progress " + percent);
    }

    @Override
    public void onDfuComplete() {
        events.add("complete");
    }

    @Override
    public void onDfuError(int code, String msg, Error error) {
        // Only the code is recorded; the message and the Error are not checked by any test.
        events.add("error " + code);
    }
}
