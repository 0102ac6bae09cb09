/*
 * Sequential task container: doWork resets the position and starts the first sub-task. Each
 * sub-task's finish event, delivered on the queue's executor, reaches onSubtaskFinished, which
 * either ends the queue or starts the next sub-task until the list is exhausted. Parameters live
 * in mParams, and onAttach may swap the working pool for the parent's so outputs flow across
 * nested queues. mCurrent links the running sub-task to cleanup, which aborts it when the queue
 * itself ends early.
 */
package com.ralmetro.ble.libcomx.task;

import com.ralmetro.ble.libcomx.ILogger;
import com.ralmetro.ble.libcomx.event.Event;
import com.ralmetro.ble.libcomx.event.IEventListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs its sub-tasks one after another and keeps a pool of parameters: values set on the queue
 * and outputs of finished sub-tasks, handed to the @TaskParameter fields of later sub-tasks. A
 * queue started by another task shares that task's pool.
 */
public class TaskQueue extends Task {
    public static final int EVT_SUBTASK_START = 821;
    public static final int EVT_SUBTASK_FINISH = 823;

    private final CopyOnWriteArrayList<ITask> mTasks = new CopyOnWriteArrayList<>();
    private final Event<ITask> mEvtSubtaskStart = new Event<>(this, EVT_SUBTASK_START);
    private final Event<ITask> mEvtSubtaskFinish = new Event<>(this, EVT_SUBTASK_FINISH);
    /**
     * Values set directly on this queue; they are kept after the pool is switched, so a later
     * attach can copy them again.
     */
    private final Map<String, Object> mParams = Collections.synchronizedMap(new HashMap<>());
    /**
     * The working pool that sub-tasks read, either mParams itself or the parent's map after
     * onAttach.
     */
    private volatile Map<String, Object> mPool = mParams;
    private boolean mAbortOnException;
    private boolean mOneshot;
    private boolean mDone;
    private int mQueueTimeout;
    private int mIndex;
    private volatile ITask mCurrent;
    private TaskError mFailure;

    public TaskQueue addTask(ITask task) {
        mTasks.add(task);
        return this;
    }

    public <T extends ITask> T addTask2(T task) {
        mTasks.add(task);
        return task;
    }

    public void clearTask() {
        mTasks.clear();
    }

    public int getTaskCount() {
        return mTasks.size();
    }

    public ITask getTask(int index) {
        return mTasks.get(index);
    }

    /**
     * true: the first failing sub-task ends the queue with its result; false: failures are passed over,
     * and the queue, having run the rest, ends with code 0 and the first failure's error.
     */
    public TaskQueue setAbortOnException(boolean abort) {
        mAbortOnException = abort;
        return this;
    }

    /**
     * A one-shot queue runs once only.
     */
    public TaskQueue setOneshot(boolean oneshot) {
        mOneshot = oneshot;
        return this;
    }

    public TaskQueue setQueueTimeout(int ms) {
        mQueueTimeout = ms;
        return this;
    }

    public TaskQueue set(Class<?> key, Object value) {
        setOutputParameter(key, value);
        return this;
    }

    @Override
    public TaskQueue setName(String name) {
        super.setName(name);
        return this;
    }

    @Override
    public TaskQueue setLogger(ILogger logger) {
        super.setLogger(logger);
        return this;
    }

    public Event<ITask> evtSubtaskStart() {
        return mEvtSubtaskStart;
    }

    public Event<ITask> evtSubtaskFinish() {
        return mEvtSubtaskFinish;
    }

    @Override
    Map<String, Object> pool() {
        return mPool;
    }

    @Override
    boolean waitsForChildren() {
        // the queue ends itself after its last sub-task
        return true;
    }

    @Override
    void onAttach(Map<String, Object> parentPool) {
        // A null parent pool, or this queue's own map, means the queue runs standalone on its own
        // parameters.
        if (parentPool == null || parentPool == mParams) {
            mPool = mParams;
        } else {
            synchronized (mParams) {
                // Own values are copied into the parent's pool before switching so sub-tasks still
                // see them; the lock on mParams is needed because iterating a synchronized map
                // requires holding it.
                parentPool.putAll(mParams);
            }
            mPool = parentPool;
        }
    }

    @Override
    public void setOutputParameter(String key, Object value) {
        // The value goes into both maps so it survives a later onAttach and is visible to
        // sub-tasks at once; when the pool is mParams, both writes hit the same map.
        mParams.put(key, value);
        mPool.put(key, value);
    }

    @Override
    public void start(ITask parent, Object param) {
        synchronized (this) {
            // mDone is set on the first start and never cleared, so a one-shot queue ignores every
            // later start.
            if (mOneshot && mDone) return;
            mDone = true;
        }
        super.start(parent, param);
    }

    @Override
    protected int doWork() {
        synchronized (this) {
            mIndex = 0;
            mFailure = null;
        }
        runNext();
        // The queue time-out in ms is doWork's result, as for other tasks.
        return mQueueTimeout;
    }

    @SuppressWarnings("rawtypes")
    private void runNext() {
        ITask task = null;
        synchronized (this) {
            // A queue that was aborted or timed out stops here instead of starting more sub-tasks.
            if (taskState != STATE_RUNNING) return;
            if (mIndex < mTasks.size()) task = mTasks.get(mIndex++);
            mCurrent = task;
        }
        // Past the last sub-task, the queue ends with code 0 and the first recorded failure, or
        // null if none failed.
        if (task == null) {
            finished(0, mFailure);
            return;
        }
        ITask t = task;
        task.evtFinished().subEvent(this, true).setExecutor(getExecutor())
                .register((IEventListener) (sender, evtType, data) -> onSubtaskFinished(t));
        mEvtSubtaskStart.postEvent(task);
        task.start(this, null);
    }

    private void onSubtaskFinished(ITask task) {
        synchronized (this) {
            // Stale finish events are dropped, whether they come from a sub-task that is no longer
            // current or arrive after the queue stopped running.
            if (taskState != STATE_RUNNING || task != mCurrent) return;
        }
        mEvtSubtaskFinish.postEvent(task);
        ITaskResult result = task.getResult();
        if (mAbortOnException && result != null && result.getCode() != 0) {
            finished(result.getCode(), result.getError());
        } else {
            // Example with abort off: A succeeds, B ends with code 5 and error E, and C ends with
            // code 7 and error F; mFailure keeps E and the queue ends with finished(0, E).
            if (result != null && result.getCode() != 0 && mFailure == null) mFailure = result.getError();
            runNext();
        }
    }

    @Override
    protected void onCleanup() {
        // an abort or time-out of the queue also stops the running sub-task
        ITask current = mCurrent;
        // Cleared first so a finish event from the aborted sub-task fails the mCurrent check in
        // onSubtaskFinished.
        mCurrent = null;
        if (current != null && current.isStarted()) current.abort();
        super.onCleanup();
    }

    @Override
    public void clearListener(Object listener) {
        super.clearListener(listener);
        clearEvent(mEvtSubtaskStart, listener);
        clearEvent(mEvtSubtaskFinish, listener);
    }
}
