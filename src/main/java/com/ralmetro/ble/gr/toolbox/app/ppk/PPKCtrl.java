/*
 * Turns a PpkProfile connection into a stream of current samples plus status events for the UI.
 * bindTo subscribes to the profile's command frames, ADC data frames, raw notifications and
 * connection readiness. Calibration values carried by command frames (R1 to R3, zero offset, time
 * interval, the ADC_P reference) are kept as shared fields that handleAdcData and setTestMode read
 * later. Command tasks (the setup sequence, start, stop, frequency change) are serialised through
 * the busy flag, and each public command refuses to run while one is in flight. Converted points
 * are handed to PPKCtrlPointUpdateHandler, which batches them onto rcvPointsEvent.
 */
package com.ralmetro.ble.gr.toolbox.app.ppk;

import android.graphics.Color;
import android.os.SystemClock;
import android.util.Log;

import com.ralmetro.ble.gr.toolbox.app.ppk.profile.PpkProfile;
import com.ralmetro.ble.gr.toolbox.app.ppk.profile.cmd.Cmds;
import com.ralmetro.ble.gr.toolbox.app.ppk.profile.dat.AdcS;
import com.ralmetro.ble.gr.toolbox.app.ppk.task.GetRangeResistanceTask;
import com.ralmetro.ble.gr.toolbox.app.ppk.task.GetTimeIntervalTask;
import com.ralmetro.ble.gr.toolbox.app.ppk.task.GetZeroOffsetTask;
import com.ralmetro.ble.gr.toolbox.app.ppk.task.SetSamplingFrequencyTask;
import com.ralmetro.ble.gr.toolbox.app.ppk.task.StartSamplingTask;
import com.ralmetro.ble.gr.toolbox.app.ppk.task.StopSamplingTask;
import com.ralmetro.ble.gr.toolbox.common.util.FileUtil;
import com.ralmetro.ble.libcomx.event.Event;
import com.ralmetro.ble.libcomx.event.EventDisposer;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.TaskQueue;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;
import com.ralmetro.ble.libuihelper.logger.AndroidLogger;
import com.ralmetro.ble.libuihelper.logger.LogListHelper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.concurrent.Executor;

public class PPKCtrl {
    private final static String TAG = "PPKCtrl";

    /**
     * Null until bindTo is first called with a profile; it is replaced on each rebind to a
     * different profile.
     */
    private PpkProfile ppkProfile;
    /**
     * Every subscription bindTo makes on the profile is registered here, so disposeAll(this)
     * detaches them all at once on rebind or destroy.
     */
    private EventDisposer profileDisposer = new EventDisposer();

    /**
     * These defaults are used until a resistance frame overwrites R1 to R3; VRef is only read by
     * currentToAdcS.
     */
    private double VRef = 1.5;//?V
    private double R1 = 510;//?Ohm
    private double R2 = 30.9945;//?Ohm
    private double R3 = 1.7012;//?Ohm
    /**
     * Voltage from the latest ADC_P frame, converted without the zero offset; every sample in
     * handleAdcData is measured as a difference from it.
     */
    private double adcPValue = 0;
    /**
     * Raw ADC_P code, kept because setTestMode builds its start and stop codes on top of it.
     */
    private int adcPRaw = 0;
    private int zeroOffset = 0;
    private int timeInterval = 0;
    private double beforeYValue = 0;


    private Event<PPKPoint[]> rcvPointsEvent = new Event<>(this, EVT_RCV_POINTS);
    private Event<PpkCtrlError> errorEvent = new Event<>(this, EVT_ERROR);
    private Event<Integer> dataRateEvent = new Event<>(this, EVT_DATA_RATE);
    private Event<Boolean> busyEvent = new Event<>(this, EVT_BUSY);
    private Event<Void> readyEvent = new Event<>(this, EVT_READY);

    /**
     * Throughput window bookkeeping for the notify listener; rcvDataTime is also read by
     * isRunning, so writes happen under the PPKCtrl lock.
     */
    private long prvDataTime = 0;
    private long rcvDataCnt = 0;
    private long rcvDataTime = 0;
    private boolean busy = false;
    private boolean paused = false;

    public static final int EVT_RCV_POINTS = 572;
    public static final int EVT_ERROR = 149;
    public static final int EVT_DATA_RATE = 221;
    public static final int EVT_BUSY = 321;
    public static final int EVT_READY = 515;

    /**
     * A single instance is shared: setFreq configures it and the ready sequence reuses it, so a
     * chosen frequency is applied again on every reconnect.
     */
    private SetSamplingFrequencyTask frequencyTask = new SetSamplingFrequencyTask();
    private PPKCtrlPointUpdateHandler pointUpdateHandler = null;
    private LogListHelper logStore = new LogListHelper();
    private boolean dumpErrorPoint = false;

    /**
     * The device defaults to the 33.3k setting, and converted points are flushed to listeners in
     * batches every 100 ms.
     */
    public PPKCtrl() {
        frequencyTask.set33K();
        pointUpdateHandler = new PPKCtrlPointUpdateHandler(100, rcvPointsEvent);
    }

    public void bindTo(final PpkProfile ppkProfile, Executor uiExec) {
        // Rebinding the same profile is a no-op so listeners are not registered twice.
        if (this.ppkProfile == ppkProfile) {
            return;
        }
        // Drop the previous profile's listeners before subscribing to the new one.
        profileDisposer.disposeAll(this);

        this.ppkProfile = ppkProfile;
        // Command replies are delivered on uiExec and only update calibration state; unknown frame
        // types are ignored.
        this.ppkProfile.getCmdTxrx().evtRcvFrame().subEvent(this)
                .setDisposer(profileDisposer)
                .setExecutor(uiExec)
                .register((sender, type, param) -> {
                    switch (type) {
                        case Cmds.TYPE_ADC_P: {
                            adcPRaw = ((Cmds.AdcP) param).getValue();
                            adcPValue = getAdcValue(adcPRaw, false);
                            Log.e(TAG, "PPKCtrl: adcPValue=" + adcPValue);
                            break;
                        }
                        case Cmds.TYPE_BUFFER_OVERFLOW: {
                            Log.e(TAG, "PPKCtrl: TYPE_BUFFER_OVERFLOW");
                            errorEvent.postEvent(new PpkCtrlError("Buffer Overflow", PpkCtrlError.ERR_OVERFLOW));
                            break;
                        }
                        // Both resistance frame types overwrite all three range resistors
                        // together.
                        case Cmds.TYPE_RESISTANCE:
                        case Cmds.TYPE_RESISTANCE_CALIBRATION: {
                            final Cmds.Resistance rx = (Cmds.Resistance) param;
                            R1 = rx.getR1Value();
                            R2 = rx.getR2Value();
                            R3 = rx.getR3Value();
                            Log.e(TAG, "PPKCtrl: R1=" + R1 + "  R2=" + R2 + "  R3=" + R3);
                            break;
                        }
                        case Cmds.TYPE_ZERO_CALIBRATION: {
                            final Cmds.ZeroOffset rx = (Cmds.ZeroOffset) param;
                            zeroOffset = rx.getValue();
                            Log.e(TAG, "PPKCtrl: zeroOffset=" + zeroOffset);
                            break;
                        }
                        case Cmds.TYPE_TIME_INTERVAL: {
                            final Cmds.TimeInterval rx = (Cmds.TimeInterval) param;
                            timeInterval = rx.getValue();
                            Log.e(TAG, "PPKCtrl: timeInterval=" + timeInterval);
                            break;
                        }
                    }
                });

        // No executor is set here, so ADC frames are converted on whichever thread delivers them;
        // while paused they are discarded, but the notify listener below still counts their bytes.
        ppkProfile.getDatRx().evtRcvFrame().subEvent(this)
                .setDisposer(profileDisposer)
                .register((IEventListener<AdcS>) (sender, code, param) -> {
                    if (paused) return;
                    this.handleAdcData(param);
                });
        // Measures incoming bytes per second from raw notifications, independent of whether frames
        // decode into samples.
        ppkProfile.getDatInput().evtNotify().subEvent(this)
                .setDisposer(profileDisposer)
                .register2((sender, param, rawData) -> {
                    if (rawData == null) return;
                    long time;
                    long rcvCnt;
                    synchronized (PPKCtrl.this) {
                        time = SystemClock.elapsedRealtime();
                        rcvDataTime = time;
                        // On the very first notify prvDataTime is 0, so the delta is the whole
                        // uptime and normally falls into the reset branch below.
                        long deltTime = time - prvDataTime;
                        // A gap over 5 s starts a fresh window with this packet as its first
                        // bytes, so a stale count never inflates the rate.
                        if (deltTime > 5000) { // Clear cnt every 5 sec.
                            rcvDataCnt = 0;
                            prvDataTime = time;
                            Log.e(TAG, "PPKCtrl: clear rate");
                            deltTime = 0;
                        }
                        rcvDataCnt += rawData.length;
                        rcvCnt = rcvDataCnt;
                        time = deltTime;
                    }

                    // Example: 4000 bytes counted over a 2000 ms window gives 4000 * 1000 / 2000 =
                    // 2000 bytes per second, and the next window starts at this packet's time.
                    if (time >= 2000) { // Update every 2 sec.
                        synchronized (PPKCtrl.this) {
                            rcvDataCnt = 0;
                            prvDataTime = rcvDataTime;
                        }
                        int rate = (int) (rcvCnt * 1000 / time);
                        //noinspection UnnecessaryBoxing
                        dataRateEvent.postEvent(Integer.valueOf(rate));
                    }
                });
        // On each transition to ready, runs the setup sequence in order: stop sampling, apply the
        // stored frequency, read resistances, zero offset and time interval, then start sampling.
        ppkProfile.getConnection().evtReady().subEvent(this)
                .setDisposer(profileDisposer)
                .setExecutor(uiExec)
                .register2((sender, p, isReady) -> {
                    if (!isReady) return;
                    // Any partial frame state left in the data receiver from an earlier session is
                    // cleared before sampling restarts.
                    ppkProfile.getDatRx().reset();
                    TaskQueue tasks = new TaskQueue();
                    tasks.addTask(new StopSamplingTask());
                    tasks.addTask(frequencyTask);
                    tasks.addTask(new GetRangeResistanceTask());
                    tasks.addTask(new GetZeroOffsetTask());
                    tasks.addTask(new GetTimeIntervalTask());
                    tasks.addTask(new StartSamplingTask().setDebug(true));
                    tasks.set(PpkProfile.class, ppkProfile);
                    tasks.setLogger(AndroidLogger.getInstance());
                    tasks.setDebug(true);
                    // Exactly one of readyEvent or errorEvent is posted per setup run, and busy is
                    // cleared either way.
                    tasks.evtFinished().register2((queue, param, result) -> {
                        if (result.getError() != null) { // something went wrong
                            errorEvent.postEvent(new PpkCtrlError("Failed to setup.", 577, result.getError()));
                        } else {
                            readyEvent.postEvent(null);
                        }
                        setBusy(false);
                    });
                    setBusy(true);
                    tasks.start(null, null);
                });

        // Optional diagnostics: error points and connection state changes are written to a
        // timestamped log file; a file-open failure only prints the trace, and logging continues
        // without a file.
        if (dumpErrorPoint) {
            try {
                logStore.setUpdatePeriod(100);
                String filename = FileUtil.SDPATH + "/Ralmetro/ppk/" + System.currentTimeMillis() + ".log";
                logStore.setAutoStoreToFile(new FileOutputStream(filename));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            ppkProfile.getConnection().evtStateChanged().subEvent(this)
                    .setDisposer(profileDisposer)
                    .register((sender, state, oldState) -> logStore.log(Log.DEBUG, Color.BLACK, "evtConnectionState: " + state));
        }
    }

    /**
     * Posts busyEvent only on an actual change, so repeated setBusy(false) calls from overlapping
     * completions notify once.
     */
    private void setBusy(boolean busy) {
        if (this.busy != busy) {
            this.busy = busy;
            busyEvent.postEvent(busy);
        }
    }

    /**
     * Only detaches profile subscriptions; listeners registered on this controller's own events
     * are left in place.
     */
    public void destroy() {
        profileDisposer.disposeAll(this);
    }

    public Event<PPKPoint[]> evtRcvPoints() {
        return rcvPointsEvent;
    }

    public Event<Integer> evtDataRate() {
        return dataRateEvent;
    }

    public Event<PpkCtrlError> evtError() {
        return errorEvent;
    }

    public Event<Boolean> evtBusy() {return busyEvent;}

    public Event<Void> evtReady() {return readyEvent;}

    public void resume() {
        paused = false;
    }

    public void pause() {
        paused = true;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Returns true when the task was launched, not when sampling succeeded; a failure arrives
     * later on errorEvent with code 577.
     */
    public boolean start() {
        if (busy) return false;
        final StartSamplingTask task = new StartSamplingTask();
        task.setPpkProfile(this.ppkProfile);
        task.setLogger(AndroidLogger.getInstance());
        task.setDebug(true);
        task.evtFinished().register2((t, p, result) -> {
            if (result.getError() != null) { // something went wrong
                errorEvent.postEvent(new PpkCtrlError("Failed to start sampling.", 577, result.getError()));
            }
            setBusy(false);
        });
        setBusy(true);
        task.start(null, null);
        return true;
    }

    /**
     * Same contract as start: false only when busy, the outcome is reported asynchronously.
     */
    public boolean stop() {
        if (busy) return false;
        final StopSamplingTask task = new StopSamplingTask();
        task.setPpkProfile(this.ppkProfile);
        task.setLogger(AndroidLogger.getInstance());
        task.setDebug(true);
        task.evtFinished().register2((t, p, result) -> {
            if (result.getError() != null) { // something went wrong
                errorEvent.postEvent(new PpkCtrlError("Failed to stop sampling.", 577, result.getError()));
            }
            setBusy(false);
        });
        setBusy(true);
        task.start(null, null);
        return true;
    }

    public boolean setTestMode(boolean enable) {
        if (busy) return false;
        if (!isRunning()) return false;
        if (this.ppkProfile == null || !this.ppkProfile.getConnection().isReady()) return false;
        Cmds.TestCurrentMode cmd = new Cmds.TestCurrentMode();
        if (enable) {
            cmd.setMode(Cmds.TestCurrentMode.MODE_RANGE_3);
            int start = currentToAdcS(0.002, R3, adcPRaw);
            int stop = currentToAdcS(0.008, R3, adcPRaw);
            int step = 1;
            // With the default R3 = 1.7012, start and stop are adcPRaw + 51 and adcPRaw + 204.
            // That gives div = 100000 / 153 = 653.
            int div = 100000 / ((stop - start) / step);
            Log.d(TAG, "start = [" + start + "], stop = [" + stop + "], step = [" + step + "], div = [" + div + "], R = [" + R3 + "], adcP = [" + adcPRaw + "]");
            cmd.setParam(start, stop, div, step);
        } else {
            cmd.setMode(Cmds.TestCurrentMode.MODE_CLOSE);
        }
        return ppkProfile.getCmdTxrx().send(Cmds.TYPE_TEST_CURRENT_MODE, cmd);
    }

    /**
     * Inverse of the sample conversion: a current through R, amplified by 11, is scaled to an ADC
     * code over 8191 / (VRef * 4) and offset by the ADC_P code.
     */
    private int currentToAdcS(double I, double R, int adcP) {
        return (int) (R * 11 * I * 8191 / (VRef * 4)) + adcP;
    }

    /**
     * Running means a notification arrived within the last 50 ms, so it turns false shortly after
     * data stops, and it stays false before any data has arrived.
     */
    public boolean isRunning() {
        return SystemClock.elapsedRealtime() - rcvDataTime < 50;
    }

    public boolean isBusy() {
        return busy;
    }

    public enum SamplingFreq {
        FREQ_66K6,
        FREQ_33K3,
        FREQ_16K6,
        FREQ_8K3,
        ;

        /**
         * Maps by declaration order (0 is FREQ_66K6, 3 is FREQ_8K3); any other index throws
         * ArrayIndexOutOfBoundsException.
         */
        public static SamplingFreq fromIdx(int id) {
            return SamplingFreq.values()[id];
        }
    }

    /**
     * Refused while busy or while data is flowing; otherwise the choice is stored in frequencyTask
     * and, if connected, applied now, and the method returns true even when it is only stored for
     * the next setup sequence.
     */
    public boolean setFreq(SamplingFreq f) {
        if (busy) return false;
        if (isRunning()) return false;
        switch (f) {
            case FREQ_66K6:
                frequencyTask.set66K();
                break;
            case FREQ_33K3:
                frequencyTask.set33K();
                break;
            case FREQ_16K6:
                frequencyTask.set16K();
                break;
            case FREQ_8K3:
                frequencyTask.set8K();
                break;
        }
        frequencyTask.setPpkProfile(ppkProfile);
        if (this.ppkProfile != null && this.ppkProfile.getConnection().isConnected()) {
            // One-shot, for this run only: the ready sequence reuses frequencyTask.
            frequencyTask.evtFinished().subEvent(this, true).register2((t, p, result) -> {
                if (result.getError() != null) { // something went wrong
                    errorEvent.postEvent(new PpkCtrlError("Failed to set frequency.", 577, result.getError()));
                }
                setBusy(false);
            });
            setBusy(true);
            frequencyTask.start(null, null);
        }
        return true;
    }

    /**
     * Removes the receiver from the rate, error and points events only; its busy and ready
     * subscriptions remain.
     */
    public void clearListener(Object receiver) {
        dataRateEvent.clear(receiver);
        errorEvent.clear(receiver);
        rcvPointsEvent.clear(receiver);
    }

    /**
     * Converts one ADC frame into points: every sample in the frame shares the resistor chosen by
     * the frame's range.
     */
    private void handleAdcData(AdcS adcs) {

        double adcSValue = 0;
        double rValue = 0;
        // A range other than 1 to 3 leaves rValue at 0, so the division below gives infinity or
        // NaN rather than throwing.
        if (adcs.getRange() == 1) {
            rValue = R1;
        } else if (adcs.getRange() == 2) {
            rValue = R2;
        } else if (adcs.getRange() == 3) {
            rValue = R3;
        }

        final int[] adcValues = adcs.getValues();
        int rCnt = adcValues.length;

        // timeInterval * 15 is integer arithmetic; for example timeInterval 1000 gives 15000 /
        // 1000 / 16 = 0.9375, and the first PPKPoint argument is eight times that, 7.5.
        float dX = timeInterval * 15 / 1000F / 16F;   // ms
        float zeroLength = dX * 8;
        PPKPoint[] points = new PPKPoint[rCnt];
        boolean printHexErrLog = true;
        for (int i = 0; i < rCnt; i++) {
            adcSValue = getAdcValue(adcValues[i], true);

            // Current is the ADC_P minus ADC_S voltage over the gain of 11 times the range
            // resistor; the quotient is narrowed to float before scaling by 1000.
            final double yValue = (float) ((adcPValue - adcSValue) / (rValue * 11)) * 1000.0;
            if (dumpErrorPoint) {
                // Points above 10 are logged with every input of the conversion; smaller values
                // are only remembered in beforeYValue.
                if (yValue > 10) {
                    HexStringBuilder errStr = new HexStringBuilder(1024);
                    errStr.append(i)
                            .append(":").append(" yValue:").append(yValue)
                            .append(" adcPValue:").append(adcPValue)
                            .append(" adcSRaw:").append(adcValues[i])
                            .append(" -> 0x").put(adcValues[i], 2)
                            .append(" adcSValue:").append(adcSValue)
                            .append(" rValue:").append(rValue);
                    if (adcs.getRange() == 3) {
                        // For range 3, also logs what the same voltage would read with the range 2
                        // resistor.
                        double value2 = (adcPValue - adcSValue) * 1000 / (R2 * 11);
                        errStr.append(" >>> LowerRange:2").append(" yValue: ").append(value2);
                    }
                    // The raw frame bytes are appended to the first error line of each frame only.
                    if (printHexErrLog) {
                        printHexErrLog = false;
                        errStr.append("  Raw: ").put(adcs.getRawData());
                    }
                    Log.e("ppkError", errStr.toString());
                    logStore.log(Log.VERBOSE, Color.BLACK, errStr);
                } else {
                    beforeYValue = yValue;
                }
            }
            points[i] = new PPKPoint(zeroLength, (float) yValue);
        }
        // The first and last points carry the frame's padding as an x offset in dX units; with a
        // single point, the last-padding assignment overwrites the first.
        if (rCnt > 0) {
            points[0].xValueOffset = adcs.getFirstPadding() * dX;
            points[rCnt - 1].xValueOffset = adcs.getLastPadding() * dX;
        }
        pointUpdateHandler.pushPoints(points);
    }

    /**
     * Maps a 13-bit code inversely onto 0 to 6: code 0 gives 6.0 and code 8191 gives 0; with
     * cal_offset the zero offset is subtracted from the code first.
     */
    private double getAdcValue(int adc_s, boolean cal_offset) {
        final int driverCode = 8191;//电流检测的ADC码值
        double ref = 3;
        int preAdc = 2;
        return (double) (driverCode - (cal_offset ? adc_s - zeroOffset : adc_s)) / driverCode * ref * preAdc;
    }
}
