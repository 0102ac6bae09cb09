/*
 * Exercises GBRemoteDevice against the Board stub under Robolectric. The cases cover finding the
 * board by address, connecting, discovery, reads, writes answered by notifications, a disconnect
 * started by the board and a procedure timeout. A last case frames data through a Transceiver over
 * the write and notify characteristics. run() starts a task and idles the main looper until it
 * ends, and connected() builds a connect and optional discovery queue on top of it.
 */
package com.ralmetro.ble.libble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.ralmetro.ble.gr.libdfu.dfu.DfuCmdBuilder;
import com.ralmetro.ble.gr.libdfu.dfu.DfuCmdDetector;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XWriteRam;
import com.ralmetro.ble.libble.center.BleCenter;
import com.ralmetro.ble.libble.misc.FindDeviceTask;
import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattService;
import com.ralmetro.ble.libble.v2.gb.pojo.GBError;
import com.ralmetro.ble.libble.v2.gb.procedure.GBProcedure;
import com.ralmetro.ble.libcomx.task.ITask;
import com.ralmetro.ble.libble.v2.misc.BleTransceiver;
import com.ralmetro.ble.libcomx.task.TaskQueue;
import com.ralmetro.ble.libcomx.transceiver.Transceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.board.Board;
import stubs.board.GenericService;

@RunWith(RobolectricTestRunner.class)
public class BleDeviceTest {
    private Board mBoard;

    @Before
    public void setUp() {
        BleCenter.setContext(RuntimeEnvironment.getApplication());
        mBoard = Board.get();
        // The address is fixed so that the lower-case scan filter in the first test has a known
        // value to match.
        mBoard.setAddress("C4:7F:51:00:12:34").powerOn();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the task to its end and returns its result code. */
    private static int run(ITask task) {
        // Both start arguments are null. The assertion below catches a task still running after
        // the looper went idle, before its result code is read.
        task.start(null, null);
        idle();
        assertFalse(task.isStarted());
        return task.getResult().getCode();
    }

    private GBRemoteDevice connected(boolean discover) {
        GBRemoteDevice device = BleCenter.get().addDevice(mBoard.getAddress()).getGatt();
        TaskQueue queue = new TaskQueue().setAbortOnException(true).addTask(device.connect(0));
        if (discover) queue.addTask(device.discoverServices());
        // 0 is the result code these tests expect for success.
        assertEquals(0, run(queue));
        return device;
    }

    @Test
    public void findsBoardByAddressAndConnects() {
        TaskQueue queue = new TaskQueue();
        // The filter is lower case while the board's address is upper case, and the scan still
        // matches it.
        queue.addTask(new FindDeviceTask().setScanFilter("c4:7f:51:00:12:34").setTimeout(5000));
        assertEquals(0, run(queue));
        // The found device is passed on through the queue's input parameters, keyed by the
        // BluetoothDevice class name.
        BluetoothDevice found = (BluetoothDevice) queue.getInputParameter(BluetoothDevice.class.getName());
        assertEquals(mBoard.getAddress(), found.getAddress());

        GBRemoteDevice device = BleCenter.get().addDevice(found).getGatt();
        List<Integer> states = new ArrayList<>();
        device.evtStateChanged().register2((s, id, state) -> states.add(state));
        assertEquals(0, run(device.connect(0)));
        // During the connect the state listener sees 1 and then 2, and the name comes from the
        // board.
        assertEquals(List.of(1, 2), states);
        assertTrue(device.isConnected() && mBoard.isConnected());
        assertEquals("DevBoard", device.getName());
    }

    @Test
    public void discoversServicesAndReads() {
        GBRemoteDevice device = connected(true);
        assertTrue(device.isReady());
        GBGattService service = device.getService(GenericService.SERVICE).get(0);
        GBGattCharacteristic chr = service.getCharacteristic(GenericService.READ).get(0);
        List<byte[]> read = new ArrayList<>();
        chr.evtRead().register2((s, id, v) -> read.add(v));
        assertEquals(0, run(chr.read()));
        assertArrayEquals(new byte[] {1, 2, 3}, read.get(0));
        assertEquals(1, device.getService(BleUuid.from(0x180F)).size());
    }

    @Test
    public void writeAnsweredByNotificationOfRequiredCharacteristic() {
        GBRemoteDevice device = BleCenter.get().addDevice(mBoard.getAddress()).getGatt();
        // bound like a profile, before the connection; discovery turns the notification on
        GBGattService service = device.requireService(GenericService.SERVICE, true);
        GBGattCharacteristic notify = service.requireCharacteristic(GenericService.NOTIFY, true, false, true);
        GBGattCharacteristic write = service.requireCharacteristic(GenericService.WRITE, true, false, false);
        List<byte[]> received = new ArrayList<>();
        notify.evtNotify().register2((s, id, v) -> received.add(v));
        connected(true);
        assertTrue(notify.isNotifyEnabled());

        // The board echoes the written bytes as a notification, which has already arrived when the
        // write task ends.
        assertEquals(0, run(write.writeByRequest(new byte[] {9, 8, 7})));
        assertArrayEquals(new byte[] {9, 8, 7}, received.get(0));
        // the placeholder is the discovered object
        assertSame(write, service.getCharacteristic(GenericService.WRITE).get(0));
    }

    @Test
    public void boardDisconnectReportsStateAndError() {
        GBRemoteDevice device = connected(false);
        List<Integer> states = new ArrayList<>();
        List<GBError> errors = new ArrayList<>();
        device.evtStateChanged().register2((s, id, state) -> states.add(state));
        device.evtError().register2((s, id, e) -> errors.add(e));
        // Disconnect reason 0x13 is passed through as the error code, and both listeners have run
        // without any idling.
        mBoard.disconnect(0x13);
        assertEquals(List.of(0), states);
        assertEquals(0x13, errors.get(0).getErrorCode());
        assertNotNull(errors.get(0).getMessage());
        // procedures fail at once while disconnected
        assertEquals(-1, run(device.readRemoteRssi()));
    }

    @Test
    public void unansweredReadTimesOutAndFreesTheQueue() {
        GBRemoteDevice device = connected(true);
        mBoard.getService(GenericService.class).setAnswerReads(false);
        GBProcedure read = device.getService(GenericService.SERVICE).get(0).getCharacteristic(GenericService.READ).get(0).read();
        GBProcedure rssi = device.readRemoteRssi();
        // The read starts first and is never answered, and the RSSI procedure, started half a
        // timeout later, waits behind it.
        read.startProcedure();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GBProcedure.DEFAULT_TIMEOUT / 2));
        rssi.startProcedure();
        idle();
        // the RSSI read waits behind the read
        assertTrue(read.isStarted() && rssi.isStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GBProcedure.DEFAULT_TIMEOUT / 2));
        // At the full timeout the read ends with -3, and the RSSI read then runs and succeeds with
        // 0, so the queue is free again.
        assertEquals(-3, read.getResult().getCode());
        assertEquals(0, rssi.getResult().getCode());
    }

    @Test
    public void transceiverSendsFramesInMtuChunksAndReassemblesNotifications() {
        GBRemoteDevice device = connected(true);
        GBGattService service = device.getService(GenericService.SERVICE).get(0);
        GBGattCharacteristic write = service.getCharacteristic(GenericService.WRITE).get(0);
        GBGattCharacteristic notify = service.getCharacteristic(GenericService.NOTIFY).get(0);
        assertEquals(0, run(notify.setEnableNotify(true)));
        // any frame type parses to an empty SDU
        Transceiver txrx = new Transceiver(256, new DfuCmdDetector(), (type, sdu) -> reader -> { }, new DfuCmdBuilder(), null);
        // Frames leave through the write characteristic and come back through notify, which the
        // board echoes.
        new BleTransceiver(notify).bindTransceiver(txrx).setSender(new BleTransceiver(write).getBufferedFrameSender(256));
        List<Integer> frames = new ArrayList<>();
        List<Integer> writes = new ArrayList<>();
        txrx.evtRcvFrame().register((s, type, sdu) -> frames.add(type));
        write.evtWritten().register2((s, id, v) -> writes.add(v.length));

        XWriteRam sdu = new XWriteRam();
        sdu.data = new byte[16];
        assertTrue(txrx.isReady() && txrx.send(0x11, sdu));
        idle();
        // a 30-byte frame at MTU 23, echoed back by the board in two notifications
        assertEquals(List.of(20, 10), writes);
        // At MTU 23 a write carries at most 23 − 3 = 20 bytes, so the 30 bytes split into 20 and
        // 10. The two notifications reassemble into one frame of type 0x11.
        assertEquals(List.of(0x11), frames);
    }
}
