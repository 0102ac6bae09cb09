/*
 * Shows a non-cancelable progress dialog while a TaskQueue applies settings, with one caption and
 * result row per task. start() builds a VH for each queued task, subscribes to the queue's start,
 * finish and subtask events through the UiExecutor, then starts the queue; the queue's start event
 * calls show(), which binds layout views to the VH rows. Subtask events show and fill those rows,
 * and each successful subtask is reposted through evtSettingApplied. The queue's finish event
 * reveals the OK button, which aborts the queue and dismisses the dialog.
 */
package com.ralmetro.ble.gr.toolbox.app.ths;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralmetro.ble.libcomx.event.Event;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.ITask;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.task.TaskError;
import com.ralmetro.ble.libcomx.task.TaskQueue;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

import java.util.ArrayList;
import java.util.Iterator;

public class ApplySettingsDialog implements IEventListener {

	public final static int EVT_SETTING_APPLIED = 937;

	private final Context mContext;
	private AlertDialog mDialog;
	private TaskQueue mQueue;

	// Data source
	private ArrayList<VH> vhList = new ArrayList<>(8);

	// Views
	private LinearLayout taskLL;
	private TextView allDoneTv;
	private Button okBtn;
	private ProgressBar busyProgressBar;

	// Events
	private Event<ITask> eventSettingApplied = new Event<>(this, EVT_SETTING_APPLIED);

	public ApplySettingsDialog(Context context) {
		mContext = context;
	}

	@Override
	public void onEvent(Object o, int type, Object obj) {
		if (type == Task.EVT_START) {
			// queue started
			show();
		} else if (type == Task.EVT_FINISHED) {
			// queue finished
			busyProgressBar.setVisibility(View.GONE);
			allDoneTv.setVisibility(View.VISIBLE);
			okBtn.setVisibility(View.VISIBLE);
			// Detaches from the queue so no further events reach this dialog; a later start()
			// registers again.
			mQueue.clearListener(this);
		} else if (type == TaskQueue.EVT_SUBTASK_START) {
			// subtask started
			ITask task = (ITask) obj;
			// Tasks are matched by reference against the VH list built in start(); a task that is
			// not in the list is ignored.
			for (VH vh : vhList) {
				if (vh.task != task) {
					continue;
				}
				setVisibility(vh.captionTv, View.VISIBLE);
				setVisibility(vh.resultTv, View.GONE);
				break;
			}
		} else if (type == TaskQueue.EVT_SUBTASK_FINISH) {
			// subtask finished
			ITask task = (ITask) obj;
			for (VH vh : vhList) {
				if (vh.task != task) {
					continue;
				}
				setVisibility(vh.captionTv, View.VISIBLE);
				setVisibility(vh.resultTv, View.VISIBLE);
				// Tasks that got no row in show() keep null views, so only their views are skipped
				// here.
				if (vh.resultTv != null) {
					TaskError error = task.getResult().getError();
					int code = task.getResult().getCode();
					int color;
					if (error == null) {
						color = ContextCompat.getColor(mContext, R.color.colorAccentBlue);
						vh.resultTv.setText(R.string.ths_set_successful);
						vh.resultTv.setTextColor(color);
					} else {
						color = ContextCompat.getColor(mContext, R.color.ths_red);
						// A timeout gets a fixed message; any other error shows its raw message
						// text.
						if (code == Task.CODE_TIMEOUT) {
							vh.resultTv.setText(R.string.ths_set_time_out);
						} else {
							vh.resultTv.setText(error.getRawMessage());
						}
						vh.resultTv.setTextColor(color);
					}
				}
				// Posted only on success, with or without a row. Failed subtasks post nothing.
				if (task.getResult().getError() == null) {
					eventSettingApplied.postEvent(task);
				}
				break;
			}
		}
	}

	public Event<ITask> evtSettingApplied() {
		return eventSettingApplied;
	}

	public void start(TaskQueue queue) {
		// Create model data.
		vhList.clear();
		final int numOfTasks = queue.getTaskCount();
		for (int i = 0; i < numOfTasks; i++) {
			final VH vh = new VH();
			vh.task = queue.getTask(i);
			vhList.add(vh);
		}
		UiExecutor executor = UiExecutor.getDefault();
		queue.evtSubtaskStart().subEvent(this).setExecutor(executor).register(this);
		queue.evtSubtaskFinish().subEvent(this).setExecutor(executor).register(this);
		queue.evtStart().subEvent(this).setExecutor(executor).register(this);
		queue.evtFinished().subEvent(this).setExecutor(executor).register(this);
		mQueue = queue;
		queue.start(null, null);
	}

	private void show() {
		// The dialog and its views are built once and reused across runs.
		if (mDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.ths_dlg_apply_settings, null);
			taskLL = layout.findViewById(R.id.ths_task_ll);
			allDoneTv = layout.findViewById(R.id.ths_all_done_tv);
			okBtn = layout.findViewById(R.id.ths_ok_btn);
			// INVISIBLE rather than GONE keeps the button's space in the layout until the queue
			// finishes.
			okBtn.setVisibility(View.INVISIBLE);
			okBtn.setOnClickListener((v) -> {
				if (mQueue != null) {
					mQueue.abort();
				}
				mDialog.dismiss();
			});
			busyProgressBar = layout.findViewById(R.id.ths_busy_progress_bar);
			busyProgressBar.setVisibility(View.VISIBLE);
			builder.setView(layout);
			mDialog = builder.create();
			// Not cancelable, so the OK button is the way to close it.
			mDialog.setCancelable(false);
		}
		// Rows are rebound only when the dialog is not showing; if it is already up, VH objects
		// from a new start() keep null views.
		if (!mDialog.isShowing()) {
			// Child views come in caption/result pairs, so only as many tasks as there are pairs
			// get a row; e.g. 3 tasks and 4 children bind tasks 0 and 1, and task 2 keeps null
			// views.
			int count = Math.min(vhList.size(), taskLL.getChildCount() / 2);
			for (int i = 0; i < count; i++) {
				VH vh = vhList.get(i);
				vh.captionTv = (TextView) taskLL.getChildAt(i * 2);
				vh.resultTv = (TextView) taskLL.getChildAt(i * 2 + 1);
				if (vh.task != null) {
					String txt = mContext.getString(R.string.ths_setting) + " " + vh.task.getName();
					vh.captionTv.setText(txt);
				}
				vh.captionTv.setVisibility(View.GONE);
				vh.resultTv.setVisibility(View.GONE);
			}
			busyProgressBar.setVisibility(View.VISIBLE);
			allDoneTv.setVisibility(View.GONE);
			okBtn.setVisibility(View.INVISIBLE);
			mDialog.show();
		}
	}

	/**
	 * Null-tolerant because VH rows beyond the layout's pairs never get views.
	 */
	private void setVisibility(View v, int visibility) {
		if (v != null) {
			v.setVisibility(visibility);
		}
	}

	static class VH {
		ITask task;
		TextView captionTv;
		TextView resultTv;
	}
}
