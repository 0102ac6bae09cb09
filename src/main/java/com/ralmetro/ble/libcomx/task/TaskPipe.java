/*
 * Serial runner for top-level tasks: addTask appends a task and its name and starts it only when
 * nothing is running. Each task's finish event, delivered on the default executor, pulls the next
 * one. The task and name lists advance together, so a task and its name are always polled as a
 * pair.
 */
package com.ralmetro.ble.libcomx.task;

import com.ralmetro.ble.libcomx.event.IEventListener;

import java.util.LinkedList;

/**
 * Runs the tasks added to it in order, each when the one before has finished; starts by itself
 * when idle.
 */
public class TaskPipe {
    private final LinkedList<ITask> mPending = new LinkedList<>();
    private final LinkedList<String> mNames = new LinkedList<>();
    private ITask mCurrent;
    private String mCurrentName;

    public void addTask(ITask task, String name) {
        synchronized (this) {
            mPending.add(task);
            mNames.add(name);
            // The lock is released before runNext, so a task never starts while the pipe's monitor
            // is held.
            if (mCurrent != null) return;
        }
        runNext();
    }

    /**
     * The running step and its name (null when idle).
     */
    public synchronized ITask getCurrentTask() {
        return mCurrent;
    }

    public synchronized String getCurrentName() {
        return mCurrentName;
    }

    @SuppressWarnings("rawtypes")
    private void runNext() {
        ITask task;
        synchronized (this) {
            task = mPending.poll();
            mCurrentName = mNames.poll();
            mCurrent = task;
        }
        // An empty list leaves mCurrent null, which is how the next addTask knows to start the
        // pipe again.
        if (task == null) return;
        task.evtFinished().subEvent(this, true).setExecutor(TaskExecutor.getDefault())
                .register((IEventListener) (sender, evtType, data) -> runNext());
        task.start(null, null);
    }
}
