package com.ralmetro.ble.libcomx.task;

import com.ralmetro.ble.libcomx.event.IEventListener;

import java.util.LinkedList;

/**
 * Runs the tasks added to it in order, each when the one before has finished; starts by itself
 * when idle.
 */
public class TaskPipe {
    private final LinkedList<ITask> mPending = new LinkedList<>();
    private ITask mCurrent;

    /**
     * @param name display name of the step, given to the task
     */
    public void addTask(ITask task, String name) {
        if (task instanceof Task) ((Task) task).setName(name);
        synchronized (this) {
            mPending.add(task);
            if (mCurrent != null) return;
        }
        runNext();
    }

    @SuppressWarnings("rawtypes")
    private void runNext() {
        ITask task;
        synchronized (this) {
            task = mPending.poll();
            mCurrent = task;
        }
        if (task == null) return;
        task.evtFinished().subEvent(this, true).setExecutor(TaskExecutor.getDefault())
                .register((IEventListener) (sender, evtType, data) -> runNext());
        task.start(null, null);
    }
}
