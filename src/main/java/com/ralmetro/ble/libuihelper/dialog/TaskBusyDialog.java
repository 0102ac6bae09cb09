/*
 * Keeps a non-cancellable progress dialog in step with one bound ITask, driven only by the task's
 * start, progress and finish events. bind subscribes to those events on the UI executor. The start
 * handler schedules showDialog after the delay, and the finish handler cancels that schedule, so a
 * task that ends first never shows the dialog. The result is kept in a field so that a dialog
 * whose view is created later can still show it. The shown flag guards every show and dismiss, and
 * onDismiss clears it.
 */
package com.ralmetro.ble.libuihelper.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.ralmetro.ble.libcomx.task.ITask;
import com.ralmetro.ble.libcomx.task.ITaskResult;
import com.ralmetro.ble.libuihelper.R;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

/**
 * A modal dialog shown while a bound task runs (after a short delay), then its result. It follows
 * the task's own start, progress and finish events, so whoever starts the task may.
 */
public class TaskBusyDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Null until onCreateView runs; the event handlers check it before touching views, because
     * events can arrive while the dialog is not on screen.
     */
    protected View root;
    protected ProgressBar progressBar;
    protected TextView titleTv, tipTv;
    protected View cancelBtn;
    // 0 keeps the view's own colour
    protected int textColorSuccess = 0, textColorNormal = 0;
    protected int textSuccess = R.string.libuihelper_success, textWait = R.string.libuihelper_please_wait;
    // window width as a fraction of the screen width
    protected float windowWidthPercent = 0.8f;

    /**
     * Main-looper handler that carries the delayed show posted by onTaskStart.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so that removeCallbacks can cancel exactly the show that was posted
     * before.
     */
    private final Runnable showTask = this::showDialog;
    private Fragment hostFragment;
    private FragmentActivity hostActivity;
    private ITask task;
    private ITaskResult result;
    private String title;
    private boolean oneshot = false, autoDismiss = true, ignoreError = false, showProgress = false, showAbort = false;
    private int delay = 300;
    private int progress = 0;
    /**
     * True from the moment show is requested until a dismiss; it stops a second show of the same
     * fragment and tells the finish handler whether views may exist.
     */
    private boolean shown = false;

    /**
     * Only one host is kept; setting one clears the other, and showDialog picks the fragment
     * manager from whichever is set.
     */
    public TaskBusyDialog setHost(Fragment host) {
        hostFragment = host;
        hostActivity = null;
        return this;
    }

    public TaskBusyDialog setHost(FragmentActivity host) {
        hostActivity = host;
        hostFragment = null;
        return this;
    }

    /**
     * Follows this task from now on.
     *
     * @throws IllegalStateException while the task bound before still runs
     */
    public TaskBusyDialog bind(ITask task) {
        // A task that has not started, or has finished, may be replaced; only a running one blocks
        // the rebind.
        if (this.task != null && this.task.isStarted()) {
            throw new IllegalStateException("Busy with task " + this.task.getName());
        }
        // Drops this dialog's listeners on the old task so its later events cannot drive this
        // dialog.
        unbind();
        this.task = task;
        result = null;
        UiExecutor ui = UiExecutor.getDefault();
        // Each listener is registered under this dialog as the key, so clear(this) in unbind
        // removes exactly these three. The UI executor makes all three handlers run where views
        // may be touched.
        task.evtStart().subEvent(this).setExecutor(ui).register2((sender, evtType, data) -> onTaskStart());
        task.evtProgress().subEvent(this).setExecutor(ui).register2((sender, evtType, p) -> onTaskProgress(p));
        task.evtFinished().subEvent(this).setExecutor(ui).register2((sender, evtType, r) -> onTaskFinished(r));
        return this;
    }

    private void unbind() {
        if (task == null) return;
        task.evtStart().clear(this);
        task.evtProgress().clear(this);
        task.evtFinished().clear(this);
    }

    public TaskBusyDialog setTitle(String title) {
        this.title = title;
        if (titleTv != null) titleTv.setText(title);
        return this;
    }

    /**
     * Used for one run only: the task is let go when it finishes.
     */
    public TaskBusyDialog setOneshot() {
        oneshot = true;
        return this;
    }

    /**
     * Close when the task finishes (with an error too when errors are ignored).
     */
    public TaskBusyDialog setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
        return this;
    }

    public TaskBusyDialog setIgnoreError(boolean ignoreError) {
        this.ignoreError = ignoreError;
        return this;
    }

    public TaskBusyDialog setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
        return this;
    }

    /**
     * ms between the start and the dialog showing up; 0 shows it at once.
     */
    public TaskBusyDialog setDelay(int ms) {
        delay = ms;
        return this;
    }

    public TaskBusyDialog setShowAbort(boolean showAbort) {
        this.showAbort = showAbort;
        return this;
    }

    /**
     * Takes the host and options of another dialog.
     */
    public TaskBusyDialog copy(TaskBusyDialog other) {
        hostFragment = other.hostFragment;
        hostActivity = other.hostActivity;
        title = other.title;
        autoDismiss = other.autoDismiss;
        ignoreError = other.ignoreError;
        showProgress = other.showProgress;
        showAbort = other.showAbort;
        delay = other.delay;
        return this;
    }

    /**
     * Requires bind to have been called first; the dialog then reacts only through the start event
     * the task raises.
     */
    public void startTask() {
        task.start(null, null);
    }

    /**
     * Also runs for a restart of the same task, so result and progress are cleared and a result
     * view from the last run is reset to "please wait".
     */
    private void onTaskStart() {
        result = null;
        progress = 0;
        handler.removeCallbacks(showTask);
        // When the dialog is still up from an earlier run, showDialog returns at once and only the
        // views are reset. With a delay of 300, a task that finishes within 300 ms removes the
        // posted show and nothing appears.
        if (shown || delay <= 0) showDialog();
        else handler.postDelayed(showTask, delay);
        if (root != null) onResetUI();
    }

    private void onTaskProgress(int p) {
        progress = p;
        if (progressBar != null && showProgress) progressBar.setProgress(p);
        // With progress 42 the tip reads the wait text followed by " 42%".
        if (tipTv != null && showProgress) tipTv.setText(getString(textWait) + " " + p + "%");
    }

    private void onTaskFinished(ITaskResult r) {
        // Cancels a show still waiting on its delay, so a fast task produces no flash of the
        // dialog.
        handler.removeCallbacks(showTask);
        result = r;
        if (oneshot) unbind();
        // Example: with autoDismiss true and an error while ignoreError is false, the dialog is
        // not closed. It is shown if it was hidden, and onViewCreated then displays the stored
        // result; otherwise the result goes straight into the existing views.
        if (autoDismiss && (r.getError() == null || ignoreError)) {
            dismissDialog();
        } else if (!shown) {
            showDialog();
        } else if (root != null) {
            onShowResult(r);
        }
    }

    private void showDialog() {
        if (shown) return;
        // A host fragment that is not added, or no host at all, gives no manager, and then nothing
        // is shown.
        FragmentManager fm = hostFragment != null ? (hostFragment.isAdded() ? hostFragment.getChildFragmentManager() : null)
                : hostActivity != null ? hostActivity.getSupportFragmentManager() : null;
        // Showing after the host saved its state would throw, so the show is skipped; shown stays
        // false and a later event may try again.
        if (fm == null || fm.isStateSaved()) return;
        shown = true;
        show(fm, "TaskBusyDialog");
    }

    private void dismissDialog() {
        if (!shown) return;
        // Cleared before the dismiss so that a show requested right after is not blocked.
        shown = false;
        dismissAllowingStateLoss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back press and outside touch cannot close it; only the button or the task's finish can.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.libuihelper_dialog_task_busy, container, false);
        progressBar = root.findViewById(R.id.libuihelper_progress_bar);
        titleTv = root.findViewById(R.id.libuihelper_title_tv);
        tipTv = root.findViewById(R.id.libuihelper_tip_tv);
        cancelBtn = root.findViewById(R.id.libuihelper_cancel_btn);
        cancelBtn.setOnClickListener(this);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onResetUI();
        // Covers a task that finished before the view existed, such as a failure that forced the
        // dialog up.
        if (result != null) onShowResult(result);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            // Example: a screen 1080 px wide with the fraction 0.8 gives a window 864 px wide; the
            // height follows the content.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * windowWidthPercent);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Also catches dismissals that did not go through dismissDialog, so that the next start
        // can show the dialog again.
        shown = false;
    }

    /**
     * Views back to the "please wait" state.
     */
    protected void onResetUI() {
        // The title set by setTitle wins; without one the task's name is used.
        if (titleTv != null) titleTv.setText(title != null ? title : task != null ? task.getName() : null);
        tipTv.setText(textWait);
        if (textColorNormal != 0) tipTv.setTextColor(textColorNormal);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(!showProgress);
            progressBar.setProgress(progress);
        }
        cancelBtn.setVisibility(showAbort ? View.VISIBLE : View.GONE);
        // The id check guards the cast, since a layout may hold a button that is not a TextView
        // under another id.
        if (cancelBtn.getId() == R.id.libuihelper_cancel_btn) ((TextView) cancelBtn).setText(R.string.libuihelper_abort);
    }

    /**
     * Success text, or the error message, and a button to close.
     */
    protected void onShowResult(ITaskResult result) {
        if (progressBar != null) {
            progressBar.setIndeterminate(false);
            // A failed run leaves the bar at the last reported progress; success fills it to 100.
            progressBar.setProgress(result.getError() == null ? 100 : progress);
        }
        if (result.getError() == null) {
            tipTv.setText(textSuccess);
            if (textColorSuccess != 0) tipTv.setTextColor(textColorSuccess);
        } else {
            tipTv.setText(result.getError().getMessage());
            tipTv.setTextColor(Color.RED);
        }
        cancelBtn.setVisibility(View.VISIBLE);
        if (cancelBtn.getId() == R.id.libuihelper_cancel_btn) ((TextView) cancelBtn).setText(R.string.libuihelper_close);
    }

    /**
     * The cancel button aborts a running task, else closes the dialog.
     */
    @Override
    public void onClick(View v) {
        // While the task runs the button aborts it; once it has finished, the same button closes
        // the dialog.
        if (task != null && task.isStarted()) task.abort();
        else dismissDialog();
    }
}
