/*
 * Streams the bytes of datStream to a GATT characteristic, one MTU-sized write after another, at a
 * rate set by a background thread. Callers set datStream, datSize and the speed and repeat fields,
 * then call start. start registers for write events, may cache the stream in memory, sizes the
 * blocks and launches run. run raises loadingPos by one block per tick as a send budget. nextMtu
 * writes the next payload while sendingPos is below loadingPos. Each successful write event calls
 * nextMtu again, so writes chain until they catch up with the budget. stop unregisters, resets
 * both positions and ends the thread.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2;

import android.util.Log;

import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.gb.procedure.GBGattProcedureWrite;
import com.ralmetro.ble.libcomx.event.Event;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.ITaskResult;
import com.ralmetro.ble.libcomx.util.CallUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

// 特征值数据发送控制类
public class ChrTxCtrlHolder implements IEventListener, Runnable {
    private static final String TAG = "ChrTxCtrlHolder";
    /**
     * Posts true from start and false from stop, carrying the new started value.
     */
    public final Event<Boolean> evtStarted = new Event<>(this, 0);
    /**
     * 10 MiB (10,485,760 bytes). A larger unmarkable stream is not cached, so it cannot repeat.
     */
    public final int MAX_FILE_CACHE_SIZE = 10 * 1024 * 1024;
    // 数据文件最大缓存容量

    int blockCntPerSecond = 50;
    // 每秒发送数据块数量
    int blockSize;
    // 每个数据块容量
    public int spdLimitKBps = 0;
    // 发送速度限制值KB/s
    public int datSize;
    // 数据文件实际容量
    public boolean repeat;
    // 循环发送标志，完成发送后是否循环
    public int repeatInterval;
    // 循环发送时间间隔
    public InputStream datStream;
    /**
     * Set in start. nextMtu reads the negotiated MTU through its service's remote device.
     */
    GBGattCharacteristic selectedChr;
    /**
     * One reusable write procedure. setCanRepeat lets startProcedure run again for every payload.
     */
    GBGattProcedureWrite chrWriteTask;

    /**
     * Set true when run begins and false once the last block is loaded without repeat. nextMtu
     * stops transmission when sending has caught up and this is false.
     */
    boolean loadingFlag;
    // 装载完成标志，读取完成所有数据块标志
    int loadingPos;
    // 加载辅助指针，现在读取到的数据块位置
    int sendingPos;
    // 发送辅助指针，现在发送到位置

    boolean sendingFlag;
    // 发送完成标志，本次发送是否完成

    byte[] mtuBuffer = new byte[20];
    /**
     * Cleared by stop before it interrupts, while run keeps its own local reference.
     */
    Thread sendingThread;

    /**
     * Makes a second start a no-op and is the loop condition in run.
     */
    boolean started = false;

    public boolean isStarted() {
        return started;
    }

    /**
     * withRsp selects write request over write command. datStream and datSize must already be set.
     */
    public synchronized void start(GBGattCharacteristic chr, boolean withRsp) {
        if (started) {
            return;
        }
        selectedChr = chr;
        // Registered to listen, but onEvent acts only on events whose sender is chrWriteTask.
        selectedChr.evtWritten().register(this);
        if (withRsp) {
            chrWriteTask = selectedChr.writeByRequest(null);
        } else {
            chrWriteTask = selectedChr.writeByCommand(null, false);
        }
        chrWriteTask.setCanRepeat(true);
        chrWriteTask.evtFinished().register(this);

        if (repeat) {
            // A stream that cannot be marked is copied into memory when it fits, so run() can
            // rewind it. If reading fails, the original stream stays and run() turns repeat off.
            if (!datStream.markSupported() && datSize <= MAX_FILE_CACHE_SIZE) {
                // Not markSupported, Cache limit. Duplicate InputStream with repeat.
                byte[] cache = new byte[datSize];
                try {
                    // One read may return less than asked, so it reads until datSize bytes or the end
                    int n = 0, r;
                    while (n < datSize && (r = datStream.read(cache, n, datSize - n)) > 0) n += r;
                    // Wraps only the n bytes actually read. ByteArrayInputStream supports mark, so
                    // run can rewind it.
                    datStream = new ByteArrayInputStream(cache, 0, n);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        int bytesPerSecond;
        // Example: 20 KB/s gives 20480 bytes per second, and 20480 / 50 = 409 bytes per block
        // after integer division.
        if (spdLimitKBps > 0) {
            bytesPerSecond = spdLimitKBps * 1024;
            blockSize = bytesPerSecond / blockCntPerSecond;
        } else {
            // With no limit the first tick of run allows the whole file at once.
            blockSize = datSize;
        }

        // Init
        sendingFlag = false;
        // Reset before the thread starts so run and nextMtu see fresh positions.
        loadingFlag = false;
        loadingPos = 0;
        sendingPos = 0;

        sendingThread = new Thread(this);
        // Set before the thread starts, because run's loop exits as soon as it reads started as
        // false.
        started = true;
        sendingThread.start();
        evtStarted.postEvent(started);
    }

    public synchronized void stop() {
        Log.d(TAG, "stop: " + CallUtil.trace(3));
        // The field is nulled before the interrupt. A repeated call then finds it null and started
        // false, and posts nothing.
        Thread sendingThread = this.sendingThread;
        this.sendingThread = null;
        if (sendingThread != null) {
            sendingThread.interrupt();
        }
        if (started) {
            selectedChr.evtWritten().remove(this);
            chrWriteTask.evtFinished().remove(this);
            // Zeroing both positions makes any later nextMtu call see no budget left.
            loadingPos = sendingPos = 0;
            started = false;
            evtStarted.postEvent(started);
        }
    }

    /**
     * Synchronized with start, stop and the rewind in run, so the positions change consistently.
     */
    private synchronized void nextMtu() {
        if (loadingPos - sendingPos > 0) {
            // Has MTU to send
            int mtu = selectedChr.getService().getRemoteDevice().getMtu() - 3;
            if (mtuBuffer.length != mtu) {
                mtuBuffer = new byte[mtu];
            }
            try {
                // Load MTU data from stream.
                int readSize = datStream.read(mtuBuffer);
                // Sending it.
                if (readSize > 0) {
                    sendingPos += readSize;
                    byte[] data = mtuBuffer;
                    // A short final read is copied so the written value has exactly readSize
                    // bytes.
                    if (readSize < mtuBuffer.length) {
                        // if less MTU, duplicate data.
                        data = new byte[readSize];
                        System.arraycopy(mtuBuffer, 0, data, 0, readSize);
                    }
                    chrWriteTask.setValue(data);
                    chrWriteTask.startProcedure();
                    // While this is true, run does not call nextMtu. The finished-write event
                    // drives the next payload instead.
                    sendingFlag = true;
                } else {
                    // no data, stop transmission.
                    stop();
                }
            } catch (IOException e) {
                e.printStackTrace();
                stop();
            }
        } else {
            // 有点慢的意思
            sendingFlag = false;
            // Budget is used up. If every block is loaded and not repeating, sending is complete.
            if (!loadingFlag) {
                stop();
            }
        }
    }

    @Override
    public void onEvent(Object sender, int evtType, Object evtData) {
        if (sender == chrWriteTask) {
            ITaskResult result = (ITaskResult) evtData;
            if (result.getCode() != 0) {
                stop();
            } else {
                if (started) {
                    nextMtu();
                }
            }
        }
    }

    /**
     * Configuration is copied to locals so it stays fixed for this run.
     */
    @Override
    public void run() {
        // Advance the loading position block by block at the configured rate.
        int msPerBlock = 1000 / blockCntPerSecond;
        int repeatIntervalLocal = repeatInterval;
        InputStream datStream = this.datStream;
        int datSize = this.datSize;
        boolean repeat = this.repeat;
        Thread sendingThread = this.sendingThread;
        // stop may already have cleared the field before this thread ran.
        if (sendingThread == null) {
            return;
        }
        if (datStream.markSupported()) {
            // The read limit is datSize so reset can rewind to the start. Unmarkable streams turn
            // repeat off for this run.
            datStream.mark(datSize);
        } else {
            repeat = false;
        }
        loadingFlag = true;
        boolean mustStop = true;
        for (; started; ) {
            if (sendingThread.isInterrupted()) {
                break;
            }
            if (loadingPos >= datSize) {
                if (repeat) {
                    try {
                        // Waits in 1 ms steps until the in-flight write chain ends, then rewinds.
                        if (sendingFlag) {
                            Thread.sleep(1);
                            continue;
                        }
                        Thread.sleep(repeatIntervalLocal);
                        datStream.reset();
                        synchronized (this) {
                            loadingPos = 0;
                            sendingPos = 0;
                        }
                    } catch (InterruptedException ignored) {
                        // sleep clears the interrupt status, so the loop then depends on started,
                        // which stop clears.
                        continue;
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                } else {
                    // Loop ends without calling stop here. nextMtu stops once sending catches up,
                    // because loadingFlag is false.
                    mustStop = false;
                    break;
                }
            } else {
                // Example: with datSize 1000 and blockSize 409, loadingPos goes 409, 818, then is
                // clamped to 1000.
                int nextPos = loadingPos + blockSize;
                if (nextPos >= datSize) {
                    if (!repeat) {
                        loadingFlag = false;
                    }
                    nextPos = datSize;
                }
                loadingPos = nextPos;
                // Restarts the write chain only if it is idle, so an in-flight chain keeps
                // running.
                if (!sendingFlag) {
                    nextMtu();
                }
                try {
                    // 1000 / 50 = 20 ms per block at the default rate.
                    Thread.sleep(msPerBlock);
                } catch (InterruptedException ignored) {
                }
            }
        }
        loadingFlag = false;
        // Stops after an interrupt or rewind error while still started. Normal completion is left
        // to nextMtu.
        if (started && mustStop) {
            stop();
        }
    }
}
