/*
 * Outcome of a task run: its code, its error and the task that produced it.
 */
package com.ralmetro.ble.libcomx.task;

public interface ITaskResult {
    /**
     * 0 success, -2 aborted, -3 timed out, else the code of the failure.
     */
    int getCode();

    /**
     * null on success; a queue that passed over failed sub-tasks keeps code 0 with the first failure here.
     */
    TaskError getError();

    ITask getTask();
}
