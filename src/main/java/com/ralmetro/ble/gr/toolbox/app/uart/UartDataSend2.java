/*
 * Sends a byte array over a GATT characteristic in chunks, with an optional byte-rate limit, while
 * a modal dialog shows progress and average speed. sendData resets the counters and posts run, a
 * 100 ms timer on the main looper. The timer redraws the dialog and opens a new block when the
 * rate block is used up and no write is pending. onDataSent picks the next chunk size and send
 * starts the write. The characteristic's written event calls onEvent, which feeds the written
 * length back to onDataSent, so writes chain until the file, the block budget, a pause or an abort
 * stops them.
 */
package com.ralmetro.ble.gr.toolbox.app.uart;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.procedure.GBGattProcedureWrite;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.TaskExecutor;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;
import com.ralmetro.ble.libuihelper.thread.UiExecutor;

public class UartDataSend2 implements Runnable, IEventListener<byte[]> {
    private static final String TAG = "UartDataSend2";
    private Context mContext;
    private byte[] fileData;
    /**
     * The rate limit per 100 ms block, in bytes; 0 means no limit, and blockSentSize then stays 0.
     */
    private int blockTotalSize = 0;
    private int blockSentSize = 0;
    /**
     * Payload bytes per write, with the 3 header bytes already taken off.
     */
    private int mtuSize = 244; // default MTU: 247
    private int fileSize = 0;
    private int fileSentSize = 0;
    private static final int BLOCK_INTERVAL = 100;
    private GBGattCharacteristic output;
    private byte[] mtuPayload;
    private GBGattProcedureWrite writeTask = null;
    private boolean aborted = false;
    private boolean paused = false;
    private AlertDialog alertDialog = null;

    private NumberProgressBar dialogProgressBar;
    private TextView dialogSentSizeTv;
    private TextView dialogSpeedAvgTv;
    private Button dialogCancelBtn;

    private Handler mHandler = new Handler(Looper.getMainLooper());


    public UartDataSend2(Context context) {
        this.mContext = context;
        initDialog(context);
    }

    public void setOutput(GBGattCharacteristic output) {
        if (this.output != null) {
            this.output.evtWritten().clear(this);
            // A write task built on the old characteristic is dropped, so send creates a new one
            // on the new characteristic.
            if (this.output != output) {
                writeTask = null;
            }
        }
        this.output = output;
        if (output != null) {
            // Written events arrive on the UI executor. onDataSent also reposts itself to the main
            // looper, so the counters are only changed on that thread.
            output.evtWritten().subEvent(this).setExecutor(UiExecutor.getDefault()).register2(this);
        }
    }

    /**
     * For example, setMtuSize(247) gives 244 payload bytes per write.
     */
    public void setMtuSize(int mtuSize) {
        // attribute header length 3
        this.mtuSize = mtuSize - 3;
    }

    public void sendData(byte[] dat, int maxDataRate) {
        if (alertDialog == null) {
            return;
        }

        alertDialog.show();
        dialogCancelBtn.setText(R.string.common_cancel);

        fileData = dat;
        fileSize = fileData.length;
        fileSentSize = 0;
        startTime = 0;
        stopTime = 0;
        aborted = false;
        paused = false;
        if (maxDataRate > 0) {
            // maxDataRate is in bytes per second: 10240 gives 10240*100/1000 = 1024 bytes per
            // block.
            blockTotalSize = maxDataRate * BLOCK_INTERVAL / 1000;
            // The block starts out marked as used up, so the first run tick opens a fresh block
            // and begins sending.
            blockSentSize = blockTotalSize;
            Log.i("blockSize", blockTotalSize + "   " + maxDataRate);
        } else {
            blockSentSize = 0;
            blockTotalSize = 0;
        }

        // run() is posted rather than called, so the dialog is always updated on the main looper.
        // A tick left from an earlier send is dropped, so only one timer loop runs.
        mHandler.removeCallbacks(this);
        mHandler.post(this);
    }

    public void pauseSendFile() {
        if (aborted) return;
        paused = true;
        Log.v(TAG, "----------> paused");
    }

    public void resumeSendFile() {
        if (aborted) return;
        paused = false;
        Log.v(TAG, "----------> resumed");
        // If the block still has budget, the chain restarts at once. Otherwise, and always when
        // there is no rate limit (0 < 0 is false), the next timer tick restarts it.
        if (blockSentSize < blockTotalSize) {
            Log.v(TAG, "----------> resumed --> recovery sending progress");
            onDataSent(0);
        }
    }

    public void abortSending() {
        if (aborted) return;
        // Only the flag is set: a pending write still completes, onDataSent then stops the chain,
        // and run stops reposting itself.
        aborted = true;
    }

    private long startTime;
    private long stopTime;

    @Override
    public void run() {
        Log.v(TAG, "----------------------------------------------- aborted = [" + aborted + "], paused = [" + paused + "]");

        // An empty file is complete at once.
        dialogProgressBar.setProgress(fileSize > 0 ? 100 * fileSentSize / fileSize : 100);
        dialogSentSizeTv.setText(mContext.getString(R.string.uart_sent_size, fileSentSize));

        // stopTime is the time of the last onDataSent call, so the rate is bytes per second over
        // the active span. For example, 20480 bytes in 2000 ms gives 10240, shown as 10.0 after
        // dividing by 1024; while paused the rate shows 0.
        long time = stopTime - startTime;
        float kbPerSecond = 0;
        if (time > 0 && !paused) {
            kbPerSecond = fileSentSize * 1000.0f / time;
        }
        dialogSpeedAvgTv.setText(mContext.getString(R.string.uart_send_rate_kbps, kbPerSecond / 1024));
        if (dialogSentSizeTv.getVisibility() != View.VISIBLE) {
            dialogSentSizeTv.setVisibility(View.VISIBLE);
        }
        if (dialogSpeedAvgTv.getVisibility() != View.VISIBLE) {
            dialogSpeedAvgTv.setVisibility(View.VISIBLE);
        }
        // The timer stops on completion or abort. Otherwise it runs again after 100 ms and, when
        // not paused, no write is pending and the block is used up, opens a new block and
        // restarts sending. A pending write's written event goes on by itself.
        if (fileSentSize >= fileSize) {
            dialogCancelBtn.setText(R.string.common_sure);
            Log.v(TAG, "Stop timer");
        } else if (aborted) {
            Log.v(TAG, "Abort timer");
        } else {
            mHandler.postDelayed(this, BLOCK_INTERVAL);
            if (!paused && blockSentSize >= blockTotalSize && (writeTask == null || !writeTask.isStarted())) {
                blockSentSize = 0;
                onDataSent(0);
            }
        }
    }

    private void onDataSent(final int sentSize) {
        // There is nothing to send until sendData has supplied data.
        if (fileData == null) {
            return;
        }

        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post(() -> onDataSent(sentSize));
            return;
        }

        // Every call, including the zero-length restarts, moves stopTime forward; startTime is
        // fixed at the first call after sendData resets it to 0.
        stopTime = System.currentTimeMillis();
        if (startTime == 0) {
            startTime = stopTime;
        }
        fileSentSize += sentSize;
        if (blockTotalSize > 0) {
            blockSentSize += sentSize;
        }
        Log.v(TAG, "onDataSent() total:" + fileData.length + "  sent:" + fileSentSize
                + "  blockTotalSize:" + blockTotalSize + "  blockSentSize:" + blockSentSize
                + "  mtuSize:" + mtuSize);

        // Completion is checked before pause and abort, so a write that finishes during a pause
        // still completes the transfer.
        if (fileSentSize >= fileSize) {
            Log.v(TAG, "onDataSent() called with: Complete");
            return;
        }

        if (blockTotalSize > 0 && blockSentSize >= blockTotalSize) {
            // 当前block已经全部发送出去，需要等待一段时间才能发送下一段
            Log.v(TAG, "onDataSent() called with: Block sending is Complete. Wait for next block.");
            return;
        }

        if (aborted || paused) {
            Log.v(TAG, "onDataSent(): Stop sending: aborted = [" + aborted + "], paused = [" + paused + "]");
            return;
        }

        // The chunk is the smallest of the bytes left, the block budget left and mtuSize. With
        // 5000 bytes left, 300 of budget and mtuSize 244 it is 244; with 100 of budget it is 100.
        int willSize = fileSize - fileSentSize;
        if (blockTotalSize > 0 && (willSize > (blockTotalSize - blockSentSize))) {
            // 不超过当前block的剩余大小
            willSize = blockTotalSize - blockSentSize;
        }
        if (willSize > mtuSize) {
            willSize = mtuSize;
        }
        Log.v(TAG, new HexStringBuilder(1024).put("  -->  sending [").append(willSize).append("] ").put(fileData, fileSentSize, willSize).toString());
        send(fileData, fileSentSize, willSize);
    }

    private void send(byte[] dat, int startPos, int sendSize) {
        synchronized (this) {
            // A write task is reused only while it has not started; a started one is replaced by a
            // new command write on output that uses the immediate executor.
            if (writeTask == null || writeTask.isStarted()) {
                writeTask = output.writeByCommand(null, false);
                writeTask.setExecutor(TaskExecutor.getImmediateExecutor());
            }
            // The payload array is reused when the chunk size repeats and reallocated when it
            // changes, such as for a shorter last chunk.
            if (mtuPayload == null || mtuPayload.length != sendSize) {
                mtuPayload = new byte[sendSize];
            }
            System.arraycopy(dat, startPos, mtuPayload, 0, sendSize);
            writeTask.setValue(mtuPayload);
        }
        writeTask.startProcedure();
    }

    private void initDialog(Context ctx) {
        LinearLayout root = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.item_alert_uart_send_file, null);

        dialogProgressBar = root.findViewById(R.id.uart_send_num_progress);
        dialogProgressBar.setProgress(0);
        dialogSentSizeTv = root.findViewById(R.id.txt_uart_ins);
        dialogSpeedAvgTv = root.findViewById(R.id.txt_uart_anv);
        dialogCancelBtn = root.findViewById(R.id.but_set_sure);
        // The same button cancels while sending and, once relabelled on completion, closes the
        // dialog; both paths set aborted.
        dialogCancelBtn.setOnClickListener(v -> {
            alertDialog.dismiss();
            abortSending();
        });

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
        dialogBuilder.setView(root);
        // The dialog is not cancelable, so back presses and outside touches do not close it.
        dialogBuilder.setCancelable(false);
        alertDialog = dialogBuilder.create();
    }

    @Override
    public void onEvent(Object src, int what, byte[] arg) {
        // arg is the value just written, so its length is the byte count to add.
        onDataSent(arg.length);
    }
}
