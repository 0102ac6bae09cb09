/*
 * Each start() bumps a run id, so work, time-outs and timers queued for an earlier run are
 * dropped. A parent passed to start() lends its executor, logger and parameter pool. Fields marked
 * @TaskParameter are filled from that pool by type name, and @TaskOutput fields are merged back
 * into it when the run ends. The parent counts running children, so a doWork() result of 0 waits
 * instead of finishing. Time-outs and timers are posted on the default TaskExecutor and run on
 * getExecutor().
 */
package com.ralmetro.ble.libcomx.task;

import com.ralmetro.ble.libcomx.ILogger;
import com.ralmetro.ble.libcomx.event.Event;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of all tasks. start() posts evtStart (340) and runs doWork() on getExecutor(); the value it
 * returns is the time-out in ms. The first of finished*(), the time-out and abort() ends the run:
 * timers stop, onCleanup() runs, @TaskOutput fields are published and evtFinished (342) is posted.
 * A finished task can be started again.
 */
public abstract class Task implements ITask, ITaskResult {
    public static final int EVT_START = 340;
    public static final int EVT_PROGRESS = 341;
    public static final int EVT_FINISHED = 342;

    public static final int CODE_ERROR = -1;
    public static final int CODE_ABORTED = -2;
    public static final int CODE_TIMEOUT = -3;

    protected static final int STATE_IDLE = 0;
    protected static final int STATE_RUNNING = 2;
    protected static final int STATE_FINISHED = 3;
    /**
     * Covers the span from the first finished() call to the end of cleanup; start() is refused
     * then, as it is while running.
     */
    private static final int STATE_FINISHING = 4;

    protected volatile int taskState = STATE_IDLE;
    protected ILogger logger;

    private final Event<Void> mEvtStart = new Event<>(this, EVT_START);
    private final Event<Integer> mEvtProgress = new Event<>(this, EVT_PROGRESS);
    private final Event<ITaskResult> mEvtFinished = new Event<>(this, EVT_FINISHED);

    private String mName;
    private boolean mDebug;
    private Executor mExecutor;
    private Executor mParentExecutor;
    private int mTimeoutOverride;
    private int mTaskTimeout;
    private volatile int mProgress;
    private volatile int mCode;
    private volatile TaskError mError;

    /**
     * Bumped on each start; runWork and the time-out runnables compare against it to ignore a
     * stale run.
     */
    private int mRunId;
    /**
     * Bumped on each time-out refresh and on finish, so a time-out already leaving the timer queue
     * sees a mismatch and does nothing.
     */
    private int mTimeoutId;
    private Runnable mTimeoutRunnable;
    private Task mParentTask;
    /**
     * Children started with this task as parent that have not yet finished: the child's start
     * increments the count and its finished() decrements it.
     */
    private final AtomicInteger mRunningChildren = new AtomicInteger();
    private final List<Runnable> mTimers = Collections.synchronizedList(new ArrayList<>());

    /** parameters this run was started with (the parent's pool) */
    private Map<String, Object> mInput;
    /** outputs, merged into the parent's pool when the run ends */
    private final Map<String, Object> mOutput = Collections.synchronizedMap(new HashMap<>());

    /**
     * Do or start the work.
     *
     * @return time-out in ms; 0 = finished with success unless a child started with start(this, ..)
     * is still running (then wait without time-out)
     */
    protected abstract int doWork();

    /**
     * Called once per run on every exit path, before evtFinished.
     */
    protected void onCleanup() {
    }

    protected void onTaskExpired() {
        finished(CODE_TIMEOUT, new TaskError(CODE_TIMEOUT, "Timeout", null));
    }

    protected void onTimeout(int timerId) {
    }

    @Override
    public void start(ITask parent, Object param) {
        int run;
        Task p = parent instanceof Task ? (Task) parent : null;
        synchronized (this) {
            // A start while running or finishing is ignored; a start after finishing begins a new
            // run.
            if (taskState == STATE_RUNNING || taskState == STATE_FINISHING) return;
            run = ++mRunId;
            taskState = STATE_RUNNING;
            mCode = 0;
            mError = null;
            mProgress = 0;
            mParentTask = p;
            mParentExecutor = p != null ? p.getExecutor() : null;
            // A logger set on the task wins over the parent's.
            if (logger == null && p != null) logger = p.logger;
            // With the base pool(), a task without a parent has no pool, and neither do its
            // children.
            mInput = p != null ? p.pool() : null;
            onAttach(mInput);
        }
        if (p != null) p.mRunningChildren.incrementAndGet();
        inject();
        debug("start");
        mEvtStart.postEvent(null);
        // doWork() runs on the executor, not on the caller's thread.
        getExecutor().execute(() -> runWork(run));
    }

    private void runWork(int run) {
        if (!isRun(run)) return;
        int timeout = doWork();
        // Checked again because doWork() or another thread may have ended the run.
        if (!isRun(run)) return;
        // E.g. doWork() returns 0 after starting a child with start(this, ..): the count is 1, so
        // the run stays open with no time-out and must still be ended by a finished call. A
        // child's end only lowers the count.
        if (timeout <= 0 && !waitsForChildren()) {
            finishedWithDone();
            return;
        }
        synchronized (this) {
            // The override wins; e.g. if doWork() returns 3000 and setTimeout(10000) was called,
            // the time-out is 10000.
            mTaskTimeout = mTimeoutOverride > 0 ? mTimeoutOverride : timeout;
        }
        refreshTaskTimeout();
    }

    private synchronized boolean isRun(int run) {
        return run == mRunId && taskState == STATE_RUNNING;
    }

    /** true while a child started with start(this, ..) runs */
    boolean waitsForChildren() {
        return mRunningChildren.get() > 0;
    }

    /** parameters that children of this task read */
    Map<String, Object> pool() {
        return mInput;
    }

    /** a run starts with the parent's parameters (null without a parent) */
    void onAttach(Map<String, Object> parentPool) {
    }

    private void inject() {
        Map<String, Object> pool = pool();
        if (pool == null) return;
        // Walks the class and its superclasses up to, but not including, Task, so fields at every
        // subclass level are filled.
        for (Class<?> c = getClass(); c != null && c != Task.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!f.isAnnotationPresent(TaskParameter.class)) continue;
                // The key is the declared field type's Class.getName(), so a value stored under a
                // subtype's name is not found.
                Object value = pool.get(f.getType().getName());
                // a value set on the task itself is not overwritten with nothing
                if (value == null || !f.getType().isInstance(value)) continue;
                try {
                    f.setAccessible(true);
                    f.set(this, value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private void publishOutputs() {
        for (Class<?> c = getClass(); c != null && c != Task.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!f.isAnnotationPresent(TaskOutput.class)) continue;
                try {
                    f.setAccessible(true);
                    Object value = f.get(this);
                    // Null outputs are skipped. mOutput is never cleared, so values from earlier
                    // runs and from setOutputParameter are published again.
                    if (value != null) mOutput.put(f.getType().getName(), value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Map<String, Object> target = mInput;
        if (target == null) return;
        // Iterating a synchronized map needs its own lock.
        synchronized (mOutput) {
            target.putAll(mOutput);
        }
    }

    // ---- completion ----

    protected void finishedWithDone() {
        finished(0, null);
    }

    protected void finishedWithError(String message) {
        finishedWithError(CODE_ERROR, message);
    }

    protected void finishedWithError(int code, String message) {
        finished(code, new TaskError(code, message, null));
    }

    protected void finishedWithError(String message, Throwable cause) {
        finished(CODE_ERROR, new TaskError(CODE_ERROR, message, cause));
    }

    /**
     * End the run with exactly this code and error; only the first call of a run counts.
     */
    protected void finished(int code, TaskError error) {
        Task parent;
        synchronized (this) {
            if (taskState != STATE_RUNNING) return;
            taskState = STATE_FINISHING;
            mCode = code;
            mError = error;
            parent = mParentTask;
            // Invalidates a time-out that has already been taken from the timer queue.
            mTimeoutId++;
            if (mTimeoutRunnable != null) TaskExecutor.getDefault().cancel(mTimeoutRunnable);
            mTimeoutRunnable = null;
        }
        stopTimer();
        // Cleanup and outputs come before evtFinished, so listeners see the parent's pool already
        // updated.
        onCleanup();
        publishOutputs();
        // Set before posting, so a finished listener can start the task again.
        taskState = STATE_FINISHED;
        if (parent != null) parent.mRunningChildren.decrementAndGet();
        debug("finished, code " + code + (error != null ? ": " + error.getMessage() : ""));
        mEvtFinished.postEvent(this);
    }

    @Override
    public void abort() {
        // Does nothing when the task is not running.
        finished(CODE_ABORTED, new TaskError(CODE_ABORTED, "Aborted", null));
    }

    // ---- progress and timers ----

    protected void publishProgress(int percent) {
        mProgress = percent;
        mEvtProgress.postEvent(percent);
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Restart the time-out with the duration doWork() returned.
     */
    protected void refreshTaskTimeout() {
        synchronized (this) {
            // A time-out of 0 or less arms nothing, so the run waits without limit.
            if (taskState != STATE_RUNNING || mTaskTimeout <= 0) return;
            TaskExecutor timer = TaskExecutor.getDefault();
            if (mTimeoutRunnable != null) timer.cancel(mTimeoutRunnable);
            int run = mRunId;
            int id = ++mTimeoutId;
            // The expiry is handed to getExecutor(), so onTaskExpired runs on the task's executor,
            // like doWork().
            mTimeoutRunnable = () -> getExecutor().execute(() -> {
                synchronized (this) {
                    if (id != mTimeoutId || !isRun(run)) return;
                }
                onTaskExpired();
            });
            timer.postDelayed(mTimeoutRunnable, mTaskTimeout);
        }
    }

    protected void startTimer(int timerId, long delayMs) {
        startTimer(timerId, delayMs, 0);
    }

    protected void startTimer(int timerId, long delayMs, long periodMs) {
        TaskExecutor timer = TaskExecutor.getDefault();
        Runnable[] self = new Runnable[1];
        self[0] = () -> {
            // A periodic timer re-posts itself before dispatching, so its period does not include
            // the handler's time.
            if (periodMs > 0) timer.postDelayed(self[0], periodMs);
            getExecutor().execute(() -> {
                // a timer stopped meanwhile does not fire
                boolean live = periodMs > 0 ? mTimers.contains(self[0]) : mTimers.remove(self[0]);
                if (live) onTimeout(timerId);
            });
        };
        // Listed before posting, so the first firing finds it.
        mTimers.add(self[0]);
        timer.postDelayed(self[0], delayMs);
    }

    /**
     * Cancels every timer of the task, whatever its id.
     */
    protected void stopTimer() {
        TaskExecutor timer = TaskExecutor.getDefault();
        synchronized (mTimers) {
            for (Runnable r : mTimers) timer.cancel(r);
            mTimers.clear();
        }
    }

    // ---- parameters ----

    public Object getInputParameter(String key) {
        Map<String, Object> pool = pool();
        return pool != null ? pool.get(key) : null;
    }

    public void setOutputParameter(String key, Object value) {
        mOutput.put(key, value);
    }

    public void setOutputParameter(Class<?> key, Object value) {
        setOutputParameter(key.getName(), value);
    }

    // ---- configuration ----

    @Override
    public String getName() {
        return mName != null ? mName : getClass().getSimpleName();
    }

    public Task setName(String name) {
        mName = name;
        return this;
    }

    public Task setDebug(boolean debug) {
        mDebug = debug;
        return this;
    }

    public Task setLogger(ILogger logger) {
        this.logger = logger;
        return this;
    }

    /**
     * Marks a task that is started again and again; nothing to keep, a finished task can always be restarted.
     */
    public Task setCanRepeat(boolean canRepeat) {
        return this;
    }

    public Task setExecutor(Executor executor) {
        mExecutor = executor;
        return this;
    }

    /**
     * Order: the task's own executor, then the parent's from the last start, then the default.
     */
    public Executor getExecutor() {
        if (mExecutor != null) return mExecutor;
        if (mParentExecutor != null) return mParentExecutor;
        return TaskExecutor.getDefault();
    }

    /**
     * Time-out in ms used instead of the one doWork() returns.
     */
    public Task setTimeout(int ms) {
        mTimeoutOverride = ms;
        return this;
    }

    @Override
    public boolean isStarted() {
        // False while finishing, so a task in cleanup already reports as not started.
        return taskState == STATE_RUNNING;
    }

    private void debug(String msg) {
        ILogger l = logger;
        // Logs only when debug is on and a logger is present.
        if (mDebug && l != null) l.d(getName(), msg);
    }

    // ---- events ----

    /**
     * Remove listener (a listener or a sub-event tag) from the events of this task; null removes all.
     */
    public void clearListener(Object listener) {
        clearEvent(mEvtStart, listener);
        clearEvent(mEvtProgress, listener);
        clearEvent(mEvtFinished, listener);
    }

    static void clearEvent(Event<?> evt, Object listener) {
        // null clears every listener and every child sub-event.
        if (listener == null) evt.clear();
        else evt.clear(listener);
    }

    @Override
    public Event<Void> evtStart() {
        return mEvtStart;
    }

    @Override
    public Event<Integer> evtProgress() {
        return mEvtProgress;
    }

    @Override
    public Event<ITaskResult> evtFinished() {
        return mEvtFinished;
    }

    // ---- result ----

    @Override
    public ITaskResult getResult() {
        // The task is its own result and holds only the latest run: a new start resets the code to
        // 0 and the error to null.
        return this;
    }

    @Override
    public int getCode() {
        return mCode;
    }

    @Override
    public TaskError getError() {
        return mError;
    }

    @Override
    public ITask getTask() {
        return this;
    }
}
