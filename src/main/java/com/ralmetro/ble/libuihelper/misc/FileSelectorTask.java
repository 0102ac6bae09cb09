/*
 * Runs a FileSelectorHolder as a step of a Task. doWork subscribes to the holder's selection event
 * and then opens the picker through the UI executor, and the first result finishes the task. The
 * subscription is removed both by the handler and by onCleanup, so a task that ends any other way
 * leaves no listener behind.
 */
package com.ralmetro.ble.libuihelper.misc;

import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libuihelper.sublayout.FileSelectorHolder;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

/**
 * A queue step that opens a file selector's picker and waits until a file is chosen. A cancel
 * finishes with code -2 when errorOnCancel is set, else with success.
 */
public class FileSelectorTask extends Task {
    private FileSelectorHolder fileSelector;
    private boolean errorOnCancel = false;

    public FileSelectorTask setFileSelector(FileSelectorHolder holder) {
        fileSelector = holder;
        return this;
    }

    public FileSelectorTask setErrorOnCancel(boolean errorOnCancel) {
        this.errorOnCancel = errorOnCancel;
        return this;
    }

    @Override
    protected int doWork() {
        // Registered before the picker is shown, so a result can never arrive unheard.
        fileSelector.evtSelected().subEvent(this).register2((sender, evtType, selected) -> {
            // Unsubscribes first, so one task finishes only once even if the holder posts again.
            fileSelector.evtSelected().clear(this);
            if (selected || !errorOnCancel) {
                finishedWithDone();
            } else {
                finishedWithError(CODE_ABORTED, "No file selected");
            }
        });
        UiExecutor.getDefault().execute(fileSelector::show);
        // The user may take a while to pick a file.
        return 10 * 60 * 1000;
    }

    @Override
    protected void onCleanup() {
        super.onCleanup();
        fileSelector.evtSelected().clear(this);
    }
}
