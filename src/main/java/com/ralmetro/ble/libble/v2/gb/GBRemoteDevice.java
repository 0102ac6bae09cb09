/*
 * Holds what profiles share about one remote GATT server and runs its GATT procedures one at a
 * time. A procedure passes through the queue: enqueue adds it, runNext starts it only when none is
 * current, deliver hands it the GATT callbacks, and onProcedureEnd clears it and starts the next.
 * State, readiness, MTU and PHY changes go out through the Event fields, whose tagged listeners
 * clearEventListener removes. mRequiredServices keeps the service objects that profiles hold
 * across discoveries, while mServices is replaced by each discovery.
 */
package com.ralmetro.ble.libble.v2.gb;

import android.bluetooth.BluetoothGatt;

import com.ralmetro.ble.libble.v2.gb.gatt.GBGattService;
import com.ralmetro.ble.libble.v2.gb.pojo.GBConnectionParameter;
import com.ralmetro.ble.libble.v2.gb.pojo.GBError;
import com.ralmetro.ble.libble.v2.gb.pojo.GBPhy;
import com.ralmetro.ble.libble.v2.gb.procedure.GBProcedure;
import com.ralmetro.ble.libble.v2.gb.procedure.GBProcedureRssiRead;
import com.ralmetro.ble.libcomx.ILogger;
import com.ralmetro.ble.libcomx.event.Event;
import com.ralmetro.ble.libcomx.task.TaskExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A remote GATT server: its state and events, its attribute tree and the queue that runs its GATT
 * procedures one at a time. Profiles bind to it before it connects (requireService); the
 * placeholders they get are filled at each service discovery.
 */
public abstract class GBRemoteDevice {
    /**
     * These ids are passed to each Event with this device as source; they do not overlap the
     * characteristic ids (33 to 66) or the descriptor ids (0x1101, 0x1102).
     */
    public static final int EVT_ERROR = 101;
    public static final int EVT_READY = 102;
    public static final int EVT_MTU_UPDATED = 103;
    public static final int EVT_PHY_UPDATED = 104;
    public static final int EVT_STATE_CHANGED = 106;

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCONNECTING = 3;

    /**
     * 23 bytes is the default ATT MTU of Bluetooth LE, kept in mMtu until an MTU exchange changes
     * it.
     */
    public static final int DEFAULT_MTU = 23;

    private final Event<Integer> mEvtStateChanged = new Event<>(this, EVT_STATE_CHANGED);
    private final Event<Integer> mEvtMtuUpdated = new Event<>(this, EVT_MTU_UPDATED);
    private final Event<GBPhy> mEvtPhyUpdated = new Event<>(this, EVT_PHY_UPDATED);
    private final Event<GBError> mEvtError = new Event<>(this, EVT_ERROR);
    private final Event<Boolean> mEvtReady = new Event<>(this, EVT_READY);

    /**
     * Volatile, so the getters read the latest value without a lock.
     */
    protected volatile int mState = STATE_DISCONNECTED;
    protected volatile boolean mReady;
    protected volatile int mMtu = DEFAULT_MTU;
    protected final GBPhy mPhy = new GBPhy();
    protected final GBConnectionParameter mConnectionParameter = new GBConnectionParameter();
    protected volatile ILogger mLogger;

    /** services profiles asked for, kept across discoveries */
    protected final List<GBGattService> mRequiredServices = new CopyOnWriteArrayList<>();
    /** services of the last discovery */
    protected volatile List<GBGattService> mServices = Collections.emptyList();

    /**
     * Holds the waiting procedures and is guarded by synchronized(mQueue); runNext polls the
     * running one out into mCurrent.
     */
    private final LinkedList<GBProcedure> mQueue = new LinkedList<>();
    /**
     * Set only under the mQueue lock; a non-null value means a procedure is running and runNext
     * must wait.
     */
    private GBProcedure mCurrent;

    public abstract String getName();

    public abstract String getAddress();

    public int getState() {
        return mState;
    }

    public boolean isConnected() {
        return mState == STATE_CONNECTED;
    }

    public boolean isDisconnected() {
        return mState == STATE_DISCONNECTED;
    }

    /**
     * Connected and the last service discovery, with its notification set-up, succeeded.
     */
    public boolean isReady() {
        // Combines the flag with the state, so a device outside STATE_CONNECTED never reports
        // ready, whatever mReady holds.
        return mReady && isConnected();
    }

    public int getMtu() {
        return mMtu;
    }

    public GBPhy getPhy() {
        return mPhy;
    }

    public GBConnectionParameter getConnectionParameter() {
        return mConnectionParameter;
    }

    public ILogger getLogger() {
        return mLogger;
    }

    public void setLogger(ILogger logger) {
        mLogger = logger;
    }

    protected void log(String msg) {
        ILogger logger = mLogger;
        // Reads the volatile logger once, so a concurrent setLogger(null) between the check and
        // the call cannot cause a null dereference.
        if (logger != null) logger.i(getAddress(), msg);
    }

    public Event<Integer> evtStateChanged() {
        return mEvtStateChanged;
    }

    public Event<Integer> evtMtuUpdated() {
        return mEvtMtuUpdated;
    }

    public Event<GBPhy> evtPhyUpdated() {
        return mEvtPhyUpdated;
    }

    public Event<GBError> evtError() {
        return mEvtError;
    }

    public Event<Boolean> evtReady() {
        return mEvtReady;
    }

    /**
     * Removes the listeners registered with subEvent(tag) from all events of this device.
     */
    public void clearEventListener(Object tag) {
        // Only listeners under this tag are removed; other tags keep theirs.
        mEvtStateChanged.clear(tag);
        mEvtMtuUpdated.clear(tag);
        mEvtPhyUpdated.clear(tag);
        mEvtError.clear(tag);
        mEvtReady.clear(tag);
    }

    /**
     * The state is set before the event is posted.
     */
    protected void setState(int state) {
        mState = state;
        log("State " + state);
        mEvtStateChanged.postEvent(state);
    }

    protected void setReady(boolean ready) {
        // Posts only on a change, so two setReady(true) calls in a row produce one event.
        if (mReady == ready) return;
        mReady = ready;
        mEvtReady.postEvent(ready);
    }

    // ---- procedures; each call returns a new one ----

    /**
     * Opens the connection; phyMask 0 = no preference, else BluetoothDevice.PHY_LE_*_MASK.
     */
    public abstract GBProcedure connect(int phyMask);

    /**
     * @param close also close the BluetoothGatt; the next connect opens a new one
     */
    public abstract GBProcedure disconnect(boolean close);

    /**
     * Discovers the services, fills the required placeholders and turns on the notifications and
     * indications that the profiles asked for.
     */
    public abstract GBProcedure discoverServices();

    public abstract GBProcedure setMtu(int mtu);

    public abstract GBProcedureRssiRead readRemoteRssi();

    /**
     * Masks 1 = 1M, 2 = 2M, 4 = Coded; codedPhyOption 0x10000 = S2, 0x20000 = S8.
     */
    public abstract GBProcedure setPreferredPhy(int txPhyMask, int rxPhyMask, int codedPhyOption);

    public abstract GBProcedure readCurrentPhy();

    /**
     * @param priority BluetoothGatt.CONNECTION_PRIORITY_*
     */
    public abstract GBProcedure setConnectionPriority(int priority);

    public abstract GBProcedure createBond();

    public abstract GBProcedure removeBond();

    // ---- attribute tree ----

    public List<GBGattService> getServices() {
        return mServices;
    }

    public List<GBGattService> getService(UUID uuid) {
        // A device may expose several instances of one service UUID, so every match of the last
        // discovery is returned in a new list, which is empty when there is none.
        List<GBGattService> list = new ArrayList<>();
        for (GBGattService s : mServices) {
            if (s.getUuid().equals(uuid)) list.add(s);
        }
        return list;
    }

    /**
     * The stable object for this UUID: the one required before, else the discovered one, else a
     * placeholder until a discovery finds the service.
     */
    public GBGattService requireService(UUID uuid, boolean mandatory) {
        // Locked so that two profiles requiring the same UUID at once get one object; the
        // CopyOnWriteArrayList alone would not make the find-then-add step atomic.
        synchronized (mRequiredServices) {
            GBGattService s = find(mRequiredServices, uuid);
            if (s == null) {
                s = find(mServices, uuid);
                // A placeholder made before any discovery has found the service; discoverServices
                // fills it later.
                if (s == null) s = new GBGattService(this, uuid);
                mRequiredServices.add(s);
            }
            // The last caller's flag wins: requireService(u, true) followed by requireService(u,
            // false) leaves the service not mandatory.
            s.setMandatory(mandatory);
            return s;
        }
    }

    private static GBGattService find(List<GBGattService> list, UUID uuid) {
        for (GBGattService s : list) {
            if (s.getUuid().equals(uuid)) return s;
        }
        return null;
    }

    // ---- procedure queue (used by GBProcedure) ----

    protected abstract BluetoothGatt getBluetoothGatt();

    public void enqueue(GBProcedure procedure) {
        synchronized (mQueue) {
            mQueue.add(procedure);
        }
        // runNext is called outside the lock; if a procedure is current, the new one only waits.
        runNext();
    }

    /**
     * The procedure left the queue (finished, failed or waits to retry).
     */
    public void onProcedureEnd(GBProcedure procedure) {
        synchronized (mQueue) {
            mQueue.remove(procedure);
            // A procedure that ends while still waiting is just removed; only the end of the
            // current one frees the slot and starts the next.
            if (mCurrent != procedure) return;
            mCurrent = null;
        }
        runNext();
    }

    private void runNext() {
        GBProcedure p;
        synchronized (mQueue) {
            if (mCurrent != null || mQueue.isEmpty()) return;
            // Example: when A and then B are enqueued while idle, A is polled and started and B
            // waits; onProcedureEnd(A) clears mCurrent, and this line then polls B.
            p = mCurrent = mQueue.poll();
        }
        // Started from the task looper, so a stack that answers inside the GATT call does not nest
        // each operation in the one before (procedures restarted from their finish listeners).
        TaskExecutor.getDefault().execute(() -> {
            log("Run " + p.getName());
            p.run(getBluetoothGatt());
        });
    }

    /**
     * Hands a GATT callback to the running procedure.
     */
    protected void deliver(int cb, Object attr, int status, Object value) {
        GBProcedure p;
        synchronized (mQueue) {
            p = mCurrent;
        }
        // The callback reaches the procedure without the lock held, so its result handling can
        // enqueue or end procedures, which take the lock themselves.
        if (p != null) p.onGattResult(cb, attr, status, value);
    }

    /**
     * Fails the running and every queued procedure.
     */
    protected void failProcedures(int status, String msg) {
        List<GBProcedure> list;
        synchronized (mQueue) {
            // A snapshot with the current procedure first and the waiting ones in queue order, so
            // procedures leaving the queue as they fail do not disturb the loop.
            list = new ArrayList<>(mQueue);
            if (mCurrent != null) list.add(0, mCurrent);
        }
        for (GBProcedure p : list) {
            p.fail(status, msg);
        }
    }
}
