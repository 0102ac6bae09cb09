/*
 * Streams the profile's log buffer into a caller-supplied OutputStream as a task, reporting
 * percent progress after each chunk and closing the stream once writing ends or fails.
 */
package com.ralmetro.ble.gr.toolbox.app.fwlog;

import com.ralmetro.ble.libcomx.task.Task;

import java.io.IOException;
import java.io.OutputStream;

public class ExportLogTask extends Task {
    FwLogProfile logProfile;
    OutputStream outputStream;

    public ExportLogTask(FwLogProfile logProfile, OutputStream outputStream) {
        this.logProfile = logProfile;
        this.outputStream = outputStream;
    }

    @Override
    protected int doWork() {
        try {
            int totalSize = logProfile.getLogBufferSize();
            int offset = 0;
            while (offset < totalSize) {
                // Chunks are at most 4096 bytes. For example, 10000 bytes go out as 4096, 4096 and
                // 1808, reporting 40, 81 and 100 percent. An empty buffer skips the loop, so no
                // progress is published and no division by zero occurs.
                int writeSize = totalSize - offset > 4096 ? 4096 : totalSize - offset;
                outputStream.write(logProfile.getLogBuffer(), offset, writeSize);
                offset += writeSize;

                int percent = offset * 100 / totalSize;
                publishProgress(percent);
            }
        } catch (IOException e) {
            e.printStackTrace();
            finishedWithError("Write failed: " + e.getMessage(), e);
        }

        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            finishedWithError("Write failed: " + e.getMessage(), e);
        }

        return 0;
    }
}
