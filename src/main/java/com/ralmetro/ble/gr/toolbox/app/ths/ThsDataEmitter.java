/*
 * Keeps a throughput test sending by chaining writes to one characteristic through two
 * write-command procedures that take turns. start builds a payload from a HexBuilder whose first 4
 * bytes hold a counter, makes both procedures from that builder's buffer, listens for their
 * finished events and starts the first one. Each finished event increments the counter, rewrites
 * it at the start of the builder and starts the other procedure. stop unregisters both and clears
 * the fields, so any event that arrives later returns at once.
 */
package com.ralmetro.ble.gr.toolbox.app.ths;

import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.procedure.GBGattProcedureWrite;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.TaskExecutor;
import com.ralmetro.ble.libcomx.util.HexBuilder;

/**
 * Send auto increment data to the peer device for throughput test.
 */
public class ThsDataEmitter implements IEventListener {
    private int counter;
    private GBGattProcedureWrite writeCmd1;
    private GBGattProcedureWrite writeCmd2;
    private HexBuilder dumpData;

    public void start(GBGattCharacteristic characteristic) {
        // Listeners from an earlier run are removed first, so stale procedures cannot feed events
        // into this run's chain.
        if (writeCmd1 != null) {
            writeCmd1.evtFinished().remove(this);
        }
        if (writeCmd2 != null) {
            writeCmd2.evtFinished().remove(this);
        }

        counter = 1;
        int mtu = characteristic.getService().getRemoteDevice().getMtu();
        // Payload size is the MTU minus the 3-byte ATT header, so an MTU of 247 gives 244 bytes.
        dumpData = new HexBuilder(mtu - 3);
        dumpData.put(counter, 4);
        writeCmd2 = characteristic.writeByCommand(dumpData.getBuffer(), false);
        writeCmd2.setExecutor(TaskExecutor.getImmediateExecutor())
                .setLogger(null)
                .setName("DataEmitter2")
                .evtFinished().register(this);
        writeCmd1 = characteristic.writeByCommand(dumpData.getBuffer(), false);
        writeCmd1.setExecutor(TaskExecutor.getImmediateExecutor())
                .setLogger(null)
                .setName("DataEmitter1")
                .evtFinished().register(this);

        // Only the first procedure is started here; onEvent starts each one after that.
        writeCmd1.startProcedure();
    }

    public void stop() {
        if (writeCmd1 != null) {
            writeCmd1.evtFinished().remove(this);
        }
        if (writeCmd2 != null) {
            writeCmd2.evtFinished().remove(this);
        }
        writeCmd1 = null;
        writeCmd2 = null;
    }

    @Override
    public void onEvent(Object src, int evtType, Object evtData) {
        GBGattProcedureWrite w1 = writeCmd1;
        GBGattProcedureWrite w2 = writeCmd2;
        // After stop both fields are null, so a late finished event ends the chain instead of
        // restarting it.
        if (w1 == null || w2 == null) return;
        counter++;
        dumpData.setPos(0);
        dumpData.put(counter, 4);

        // Whichever procedure finished, the other starts next, so the two alternate.
        if (src == w1) {
            w2.startProcedure();
        } else {
            w1.startProcedure();
        }
    }
}
