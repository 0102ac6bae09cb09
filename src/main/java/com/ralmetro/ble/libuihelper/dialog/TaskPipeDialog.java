/*
 * Follows a TaskPipe step by step and lists each step's result in one text view. follow runs on
 * the task executor: it reads the pipe's current step, subscribes to its finish event and reports
 * it through onStepEnd, which queues the next follow. When the pipe has no current step, onIdle
 * closes the dialog or, after a failure, turns it into an error view with a close button. show
 * resets the views and starts the loop; dismiss unsubscribes and ends it.
 */
package com.ralmetro.ble.libuihelper.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralmetro.ble.libcomx.task.ITask;
import com.ralmetro.ble.libcomx.task.ITaskResult;
import com.ralmetro.ble.libcomx.task.TaskExecutor;
import com.ralmetro.ble.libcomx.task.TaskPipe;
import com.ralmetro.ble.libuihelper.R;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

/**
 * Shows the steps of a TaskPipe as they run, one result line each. It closes by itself when the
 * pipe is idle and no step failed; after a failure it stays until closed.
 */
public class TaskPipeDialog extends Dialog {
    private final TextView titleTv;
    private final TextView tipTv;
    private final ProgressBar progressBar;
    private final TextView closeBtn;
    private TaskPipe taskPipe;
    /**
     * The step that is currently being listened to; follow uses it to avoid subscribing twice to
     * the same step.
     */
    private ITask following;
    /**
     * The last step that was reported, guarded by this dialog's lock, so each step yields exactly
     * one result line.
     */
    private ITask ended;
    /**
     * Set by any failed step; onIdle reads it to choose between closing and staying open.
     */
    private boolean failed;

    public TaskPipeDialog(Context context) {
        super(context);
        setContentView(R.layout.libuihelper_dialog_task_busy);
        setCancelable(false);
        titleTv = findViewById(R.id.libuihelper_title_tv);
        tipTv = findViewById(R.id.libuihelper_tip_tv);
        progressBar = findViewById(R.id.libuihelper_progress_bar);
        closeBtn = findViewById(R.id.libuihelper_cancel_btn);
        closeBtn.setOnClickListener(v -> dismiss());
    }

    public TaskPipeDialog setTaskPipe(TaskPipe pipe) {
        taskPipe = pipe;
        return this;
    }

    public TaskPipe getTaskPipe() {
        return taskPipe;
    }

    @Override
    public void show() {
        // Resets all state from an earlier showing, because the same dialog object can be shown
        // again for a new run.
        following = null;
        failed = false;
        tipTv.setText(null);
        tipTv.setTextColor(Color.DKGRAY);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        closeBtn.setVisibility(View.GONE);
        super.show();
        // The pipe moves on through the task executor, so the next step is looked up there.
        TaskExecutor.getDefault().execute(this::follow);
    }

    @Override
    public void dismiss() {
        // Cleared before super.dismiss so that the follow loop stops: follow returns once
        // isShowing is false.
        ITask task = following;
        following = null;
        if (task != null) task.evtFinished().clear(this);
        super.dismiss();
    }

    /**
     * Listens to the pipe's running step; runs again after each step.
     */
    private void follow() {
        if (!isShowing()) return;
        ITask task = taskPipe.getCurrentTask();
        if (task == null) {
            UiExecutor.getDefault().execute(this::onIdle);
            return;
        }
        // follow can run again while the same step is still going, so it returns here instead of
        // subscribing twice.
        if (task == following) return;
        following = task;
        String name = taskPipe.getCurrentName();
        UiExecutor.getDefault().execute(() -> titleTv.setText(name));
        // The step and its name are captured, so the result line keeps the step's name even after
        // the pipe has moved on.
        task.evtFinished().subEvent(this, true).register2((sender, evtType, r) -> onStepEnd(task, name, r));
        // it may have ended before the listener was there
        if (!task.isStarted()) onStepEnd(task, name, task.getResult());
    }

    private void onStepEnd(ITask task, String name, ITaskResult r) {
        // onStepEnd can be called twice for one step, once by its finish listener and once by the
        // check in follow, possibly from different threads; only the first call gets past this
        // check.
        synchronized (this) {
            if (ended == task) return;
            ended = task;
        }
        // The line is added on the UI thread, because tipTv must only be changed there.
        UiExecutor.getDefault().execute(() -> onStepFinished(name, r));
        // queued after the pipe's own start of the next step
        TaskExecutor.getDefault().execute(this::follow);
    }

    private void onStepFinished(String name, ITaskResult r) {
        String line = name + ": " + (r.getError() == null ? getContext().getString(R.string.libuihelper_success) : r.getError().getMessage());
        // A newline is inserted only between lines, so the first result line has none before it.
        tipTv.append(tipTv.length() > 0 ? "\n" + line : line);
        if (r.getError() != null) {
            failed = true;
            tipTv.setTextColor(Color.RED);
        }
    }

    private void onIdle() {
        if (!isShowing()) return;
        // No step failed, so the dialog closes by itself once the pipe is idle.
        if (!failed) {
            dismiss();
            return;
        }
        titleTv.setText(R.string.libuihelper_error);
        progressBar.setVisibility(View.GONE);
        closeBtn.setText(R.string.libuihelper_close);
        closeBtn.setVisibility(View.VISIBLE);
    }
}
