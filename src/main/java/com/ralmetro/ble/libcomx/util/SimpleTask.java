/*
 * Wraps a Work callback as a Task. start stores the parameter, and doWork runs the callback once
 * with it, ending the task as done on a normal return or failed on any throw.
 */
package com.ralmetro.ble.libcomx.util;

import com.ralmetro.ble.libcomx.task.ITask;
import com.ralmetro.ble.libcomx.task.Task;

/**
 * Runs a piece of code as a task step on the task executor, then finishes with success; a throw
 * fails the task.
 */
public class SimpleTask extends Task {
    public interface Work {
        void onWork(SimpleTask task, Object input) throws Throwable;
    }

    private final Work mWork;
    private final int mTimeout;
    /**
     * Set in start before super.start, so doWork sees this run's parameter.
     */
    private Object mInput;

    public SimpleTask(Work work) {
        this(null, 0, work);
    }

    /**
     * @param timeout ms, 0 = none
     */
    public SimpleTask(String name, int timeout, Work work) {
        mWork = work;
        mTimeout = timeout;
        if (name != null) setName(name);
    }

    @Override
    public void start(ITask parent, Object param) {
        mInput = param;
        super.start(parent, param);
    }

    @Override
    protected int doWork() {
        try {
            // finishedWithDone is reached only if onWork returns normally.
            mWork.onWork(this, mInput);
            finishedWithDone();
        } catch (Throwable t) {
            // String.valueOf turns a null exception message into the text "null".
            finishedWithError(String.valueOf(t.getMessage()), t);
        }
        return mTimeout;
    }
}
