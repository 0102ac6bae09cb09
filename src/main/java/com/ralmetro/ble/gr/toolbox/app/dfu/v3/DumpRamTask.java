/*
 * Copies a range of device memory into a file the user chose, one request of at most
 * MAX_BLOCK_SIZE bytes at a time. set must be called before the task runs. doWork opens the output
 * stream, binds the shared request and the expected response code to transceiverTask with this
 * object as its finished listener, and sends the first read. Each successful response is written
 * to the file and triggers the next read, until readSize reaches size and the task finishes as
 * done. onCleanup removes the listener, aborts the request, stops the rate meter and closes the
 * file.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.v3;

import com.ralmetro.ble.gr.libdfu.dfu.cmd.Cmd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XReadRam;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XReadRamResponse;
import com.ralmetro.ble.libcomx.event.EventDisposer;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.ITaskResult;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.task.TaskError;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Tx;
import com.ralmetro.ble.libcomx.transceiver.ITransceiver;
import com.ralmetro.ble.libcomx.util.DataRateMeter;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;
import com.ralmetro.ble.libcomx.util.TransceiverTask;
import com.ralmetro.ble.libuihelper.sublayout.FileSelectorHolder;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class DumpRamTask extends Task implements IEventListener<ITaskResult>{
    public static final int MAX_BLOCK_SIZE = (1024);
    public static final DecimalFormat RATE_FORMATTER = new DecimalFormat("#0.0");

    FileSelectorHolder fileSelectorHolder;
    ITransceiver transceiver;
    OutputStream outputStream;
    int startAddress;
    int size;
    /**
     * Bytes received so far, summed from each response's length; the next request starts at
     * startAddress + readSize.
     */
    int readSize;
    protected final TransceiverTask transceiverTask = new TransceiverTask();
    private final EventDisposer eventDisposer = new EventDisposer();
    public final DataRateMeter dataRateMeter = new DataRateMeter();

    /**
     * One request object is reused for every chunk, and read() rewrites its address and length in
     * place. Subclasses replace it and cmdCode in their constructor.
     */
    protected IFrameSdu4Tx sdu = Cmd.ReadRam.getTxSdu();
    protected int cmdCode = Cmd.ReadRam.CODE;

    public DumpRamTask() {
        super();
    }

    public DumpRamTask set(FileSelectorHolder fileSelectorHolder, ITransceiver transceiver, int start, int size) {
        this.transceiver = transceiver;
        this.startAddress = start;
        this.size = size;
        this.fileSelectorHolder = fileSelectorHolder;
        return this;
    }

    /**
     * With size 2500, this sends requests of 1024, 1024 and 452 bytes, and then a remaining length
     * of 0 finishes the task. Progress counts the bytes done before each request, so 1024 of 2500
     * gives 40.
     */
    protected void read() {
        XReadRam sduEx = (XReadRam) sdu;
        sduEx.address = startAddress + readSize;
        sduEx.length = size - readSize;
        if (sduEx.length > 0) {
            if (sduEx.length > MAX_BLOCK_SIZE) {
                sduEx.length = MAX_BLOCK_SIZE;
            }
            transceiverTask.start(null, null);
            publishProgress(readSize * 100 / size);
        } else {
            finishedWithDone();
        }
    }

    @Override
    protected int doWork() {
        // An empty range returns at once, without opening a file or sending anything.
        if (size < 1)
            return 0;

        if (fileSelectorHolder == null) {
            finishedWithError("fileSelectorHolder is null.");
            return 0;
        }

        outputStream = fileSelectorHolder.openOutputStream(false);
        if (outputStream == null) {
            finishedWithError("No selected file , or failed to open file.");
            return 0;
        }

        // The listener runs on the task's own executor and is tracked by eventDisposer, so
        // onCleanup can remove it.
        transceiverTask.setTransceiver(transceiver)
                .setRequest(cmdCode, sdu)
                .setExpectResponseCode(cmdCode)
                .evtFinished()
                .subEvent()
                .setExecutor(getExecutor())
                .setDisposer(eventDisposer)
                .register2(this);

        read();
        dataRateMeter.start();

        return 10000;
    }

    @Override
    protected void onCleanup() {
        eventDisposer.disposeAll(this);
        transceiverTask.abort();
        dataRateMeter.stop();

        // The field is cleared before closing, so a response that still arrives finds it null and
        // ends with an error rather than writing to a closed stream.
        OutputStream outputStream = this.outputStream;
        this.outputStream = null;
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onEvent(Object src, int evtType, ITaskResult result) {
        TaskError err = result.getError();
        if (err == null) {
            XReadRamResponse rsp = (XReadRamResponse) transceiverTask.getResponse();
            // Any response value other than 1 ends the task as a failed read at the address the
            // response reports.
            if (rsp.response == 1) {
                readSize += rsp.length;
                OutputStream outputStream = this.outputStream;
                if (outputStream != null) {
                    try {
                        // The rate meter counts the data before the write, and the next chunk is
                        // requested only after the write succeeds.
                        dataRateMeter.onEvent(null, 0, rsp.data);
                        outputStream.write(rsp.data);
                        read();
                    } catch (IOException e) {
                        finishedWithError(new HexStringBuilder().append("Failed to write file at ").Ox().put(rsp.address, 4).toString(), e);
                    }
                } else {
                    finishedWithError("outputStream becomes null.");
                }
            } else {
                finishedWithError(new HexStringBuilder().append("Read fail at ").Ox().put(rsp.address, 4).toString());
            }
        } else {
            // Transfer errors end the task with the result's own code and error.
            finished(result.getCode(), err);
        }
    }
}
