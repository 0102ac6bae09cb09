package com.ralmetro.ble.libuihelper.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralmetro.ble.libcomx.task.ITask;
import com.ralmetro.ble.libcomx.task.ITaskResult;
import com.ralmetro.ble.libcomx.task.TaskPipe;
import com.ralmetro.ble.libuihelper.R;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

/**
 * Shows the steps of a TaskPipe as they run, one result line each. It closes by itself when the
 * pipe is idle and no step failed; after a failure it stays until closed.
 */
public class TaskPipeDialog extends Dialog implements Runnable {
    private static final int POLL_MS = 100;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView titleTv;
    private final TextView tipTv;
    private final ProgressBar progressBar;
    private final TextView closeBtn;
    private TaskPipe taskPipe;
    private ITask current;
    private boolean failed;
    private int idlePolls;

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
        current = null;
        failed = false;
        idlePolls = 0;
        tipTv.setText(null);
        tipTv.setTextColor(Color.DKGRAY);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        closeBtn.setVisibility(View.GONE);
        super.show();
        handler.removeCallbacks(this);
        handler.post(this);
    }

    @Override
    public void dismiss() {
        handler.removeCallbacks(this);
        super.dismiss();
    }

    /**
     * Polls the pipe for its running step.
     */
    @Override
    public void run() {
        ITask task = taskPipe.getCurrentTask();
        if (task != null && task != current) {
            current = task;
            String name = taskPipe.getCurrentName();
            titleTv.setText(name);
            if (task.isStarted()) {
                task.evtFinished().subEvent(this, true).setExecutor(UiExecutor.getDefault())
                        .register2((sender, evtType, r) -> onStepFinished(name, r));
            } else {
                onStepFinished(name, task.getResult());
            }
        }
        if (task != null && task.isStarted()) {
            idlePolls = 0;
        } else if (++idlePolls >= 2) {
            onIdle();
            return;
        }
        handler.postDelayed(this, POLL_MS);
    }

    private void onStepFinished(String name, ITaskResult r) {
        String line = name + ": " + (r.getError() == null ? getContext().getString(R.string.libuihelper_success) : r.getError().getMessage());
        tipTv.append(tipTv.length() > 0 ? "\n" + line : line);
        if (r.getError() != null) {
            failed = true;
            tipTv.setTextColor(Color.RED);
        }
    }

    private void onIdle() {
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
