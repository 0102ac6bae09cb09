/*
 * Contract of a startable, abortable unit of work that reports start, progress and finish through
 * events and exposes its result.
 */
package com.ralmetro.ble.libcomx.task;

import com.ralmetro.ble.libcomx.event.Event;

public interface ITask {
    /**
     * @param parent the task that runs this one (its executor, logger and parameters are used), or null
     * @param param  opaque input
     */
    void start(ITask parent, Object param);

    void abort();

    String getName();

    ITaskResult getResult();

    boolean isStarted();

    Event<Void> evtStart();

    Event<Integer> evtProgress();

    Event<ITaskResult> evtFinished();
}
