/*
 * Runs a firmware or resource upload to a BLE device by building a fresh oneshot TaskQueue for
 * each start call: connect, discover services, raise the MTU, then run a prepare step that picks
 * the upload steps at run time. The choice depends on the control characteristic's properties and,
 * on the newer protocol, on the firmware position that GetFwInfoTask reports. One DFU path reboots
 * the device, scans for it at its MAC address with the last byte raised by one, and switches the
 * queue's transceiver to the new link before uploading. Start, finish and upload progress events
 * are sent to the listener on the UI executor, and the busy flag is set and cleared by those
 * events.
 */
package com.ralmetro.ble.gr.toolbox.app.libfastdfu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ralmetro.ble.gr.libdfu.dfu.entity.DfuFile;
import com.ralmetro.ble.gr.libdfu.task.sub.CheckOverlayTask;
import com.ralmetro.ble.gr.libdfu.task.sub.ChipSelectionTask;
import com.ralmetro.ble.gr.libdfu.task.sub.GetChipInfoTask;
import com.ralmetro.ble.gr.libdfu.task.sub.GetCurrentBootInfoTask;
import com.ralmetro.ble.gr.libdfu.task.sub.GetFwInfoTask;
import com.ralmetro.ble.gr.libdfu.task.sub.GetImgListTask;
import com.ralmetro.ble.gr.libdfu.task.sub.SetDfuModeTask;
import com.ralmetro.ble.gr.libdfu.task.sub.TidyImgInfoListTask;
import com.ralmetro.ble.gr.libdfu.task.sub.UploadDfuFileTask;
import com.ralmetro.ble.gr.libdfu.task.sub.UploadDfuFileTaskNew;
import com.ralmetro.ble.gr.libdfu.task.util.UiExec;
import com.ralmetro.ble.gr.toolbox.app.libfastdfu.task.OverlapCheckTask;
import com.ralmetro.ble.gr.toolbox.app.libfastdfu.task.SetDfuEnterTask;
import com.ralmetro.ble.libble.center.BleItem;
import com.ralmetro.ble.libble.misc.FindDeviceTask;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libble.v2.impl.BleRemoteDevice;
import com.ralmetro.ble.libcomx.ILogger;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.task.ITask;
import com.ralmetro.ble.libcomx.task.ITaskResult;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.task.TaskQueue;
import com.ralmetro.ble.libcomx.task.util.DelayTask;
import com.ralmetro.ble.libcomx.transceiver.ITransceiver;
import com.ralmetro.ble.libcomx.util.SimpleTask;

import java.io.InputStream;

public class EasyDfu2 {
    private ILogger logger;
    private DfuProgressCallback listener;
    /**
     * Set to true by the queue's start event and back to false by its finish event, both on the UI
     * executor. It gates the three start methods and cancel.
     */
    private boolean busy;
    /**
     * Holds the most recently started top-level queue, so that cancel can abort the whole chain.
     */
    private ITask runningTask;
    /**
     * Read only when the deferred steps run, so a change made after a start call but before those
     * steps are built still takes effect.
     */
    private boolean isFastMode = false;
    /**
     * Used only on the older protocol. If it is null or empty, the extra control write is skipped;
     * otherwise it is written to the ctrl characteristic before the chip is queried.
     */
    private byte[] ctrlCmd = null;

    public void setLogger(ILogger logger) {
        this.logger = logger;
    }

    public void setListener(DfuProgressCallback listener) {
        this.listener = listener;
    }

    public void setFastMode(boolean isFastMode) {
        this.isFastMode = isFastMode;
    }
    public void setCtrlCmd(byte[] ctrlCmd) {
        this.ctrlCmd = ctrlCmd;
    }

    /**
     * A plain DFU: overwriting is allowed and there is no copy, resource or start address. On the
     * older protocol, the null address makes the upload fall through to setAsDfuMode(true).
     */
    public boolean startDfu(Context context, BleItem bleItem, InputStream is) {
        if (busy)
            return false;
        TaskQueue taskQueue = new TaskQueue();
        createSteps(taskQueue, context, bleItem, is, true, false, null, false, false);

        runningTask = taskQueue;
        taskQueue.start(null, null);
        return true;
    }

    /**
     * 启动烧写（Copy模式）
     * Destination Address被指定
     */
    public boolean startDfuInCopyMode(Context context, BleItem bleItem, InputStream is, Integer copyDestAddress) {
        if (busy)
            return false;
        TaskQueue taskQueue = new TaskQueue();
        // If copyDestAddress is null, the newer protocol uses the save address from GetFwInfoTask
        // instead. The older protocol treats the null as no copy and does a plain DFU.
        createSteps(taskQueue, context, bleItem, is, true, true, copyDestAddress, false, false);

        runningTask = taskQueue;
        taskQueue.start(null, null);
        return true;
    }

    /**
     * 升级资源，可以指定起始地址
     *
     * @param bleItem      dfu目标设备
     * @param is           dfuFile输入流
     * @param isExt        资源是staring in ExtFlash，还是InnerFlash
     * @param startAddress 资源放的起始地址
     * @return 是否已启动
     */
    public boolean startUpdateResource(Context context, BleItem bleItem, InputStream is, boolean isExt, int startAddress) {
        if (busy)
            return false;
        TaskQueue taskQueue = new TaskQueue();
        // The int address is boxed, so it is never null. On the older protocol, the resource flag
        // takes precedence over the address when the upload mode is chosen.
        createSteps(taskQueue, context, bleItem, is, true, false, startAddress, true, isExt);
        runningTask = taskQueue;
        taskQueue.start(null, null);
        return true;
    }

    public boolean cancel() {
        // Returns false when no queue has raised its start event yet or the last one has finished.
        // Otherwise the abort reaches the finish handler as an error with CODE_ABORTED.
        if (busy && runningTask != null) {
            runningTask.abort();
            return true;
        } else
            return false;
    }

    /**
     * @param startAddress         如果非null，则：若isCopyMode，startAddress作为目的地址，若isResource，startAddress作为资源起始地址
     * @param isResourceInExtFlash 资源是否放在ExtFlash
     */
    private void createSteps(final TaskQueue taskQueue, Context context, BleItem bleItem, InputStream is,  final boolean canOverwrite, final boolean isCopyMode, final Integer startAddress, final boolean isResourceMode, final boolean isResourceInExtFlash) {
        // Both upload tasks are created up front so their progress events can be wired to the
        // listener before the protocol is known. Only one of them is ever queued: burnTask for the
        // older protocol and burnTaskNew for the newer one.
        final UploadDfuFileTask burnTask = new UploadDfuFileTask();
        final UploadDfuFileTaskNew burnTaskNew = new UploadDfuFileTaskNew();

        // init taskQueue
        taskQueue.setLogger(logger);
        // Any failing step stops the whole chain and goes straight to the finish handler, which
        // disconnects both devices.
        taskQueue.setAbortOnException(true);
        taskQueue.setOneshot(true);
        // connect
        final BleRemoteDevice bleRemoteDevice = (BleRemoteDevice) bleItem.getGatt();
        final DfuProfile profile = bleItem.requireProfile(DfuProfile.class);
        bleRemoteDevice.setLogger(logger);

        // 地址末字节加1的设备，用于DFU模式重连
        String macStr = macAddressAdd(bleRemoteDevice.getAddress(), 1);
        // Example: a device at "AA:BB:CC:DD:EE:10" gives "AA:BB:CC:DD:EE:11". This handle is only
        // used by the DFU-mode reconnect branch, where the device comes back under that address.
        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macStr);

        final BleRemoteDevice bleRemoteDevice_new = new BleRemoteDevice(context);
        bleRemoteDevice_new.setBluetoothDevice(bluetoothDevice);

        // A separate profile is bound to the reconnect device, so its transceiver and Tx
        // characteristic can replace the original ones after the reboot.
        final DfuProfile profile_new = new DfuProfile();
        profile_new.bindTo(bleRemoteDevice_new);

        bleRemoteDevice_new.setLogger(logger);

        // Setup output parameter
        taskQueue.setOutputParameter(ITransceiver.class, profile.getTransceiver());
        taskQueue.setOutputParameter(GBGattCharacteristic.class, profile.getTx());
        // Dfu File
        DfuFile dfuFile = new DfuFile();
        // The whole file is loaded from the stream here, on the caller's thread, before any BLE
        // step runs.
        dfuFile.load(is);
        taskQueue.setOutputParameter(DfuFile.class, dfuFile);

        // The connect argument is 1 on Android 8.0 (API 26) and later and 0 on older releases.
        // This step is retried according to setRetry(2, 2500).
        taskQueue.addTask2(bleRemoteDevice.connect(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 1 : 0)).setRetry(2, 2500).setName("Connect");
        // discoverServices
        taskQueue.addTask2(bleRemoteDevice.discoverServices()).setName("DiscoverServices");
        // The MTU request sits in its own queue and is added as a single step of the outer queue.
        TaskQueue mtuQueue = new TaskQueue();
        mtuQueue.setName("MtuWrapperTask");
        mtuQueue.addTask(bleRemoteDevice.setMtu(247));
        taskQueue.addTask2(mtuQueue);

        // Prepare task
        final TaskQueue childTask1 = new TaskQueue();
        // This queue starts empty. The prepare task below fills it, and it is appended after that
        // task, so it only runs once its steps exist.
        childTask1.setLogger(logger);
        childTask1.setAbortOnException(true);
        // The steps are chosen here, at run time, because the ctrl characteristic's properties are
        // only known after service discovery.
        taskQueue.addTask(new SimpleTask(new SimpleTask.Work() {
            @Override
            public void onWork(SimpleTask task, Object input) throws Throwable {
                // 获取OTA版本号，需能区分NEW/OLD（ctrl特征带0x20属性即为NEW）
                boolean isNewOTAVersion = (profile.getCtrl().getProperty() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
                // PROPERTY_INDICATE is 0x20. A ctrl characteristic that supports indications
                // selects the newer task set; any other selects the older one.
                if (isNewOTAVersion) {
                    // a new version
                    Log.d("DFU_DEBUG", "OTAVersion: NEW");
                    // DfuEnterTask
                    childTask1.addTask2(new SetDfuEnterTask(profile)).setName("DfuEnterTask");
                    childTask1.addTask2(new DelayTask(500)).setName("Delay500");

                    // GetChipInfoTask
                    GetChipInfoTask getChipInfoTask = new GetChipInfoTask();
                    childTask1.addTask2(getChipInfoTask).setName("GetChipInfoTask");
                    childTask1.addTask2(new GetCurrentBootInfoTask()).setName("GetCurrentBootInfo");

                    // GetFwInfoTask
                    GetFwInfoTask getFwInfoTask = new GetFwInfoTask();
                    childTask1.addTask2(getFwInfoTask).setName("GetFwInfoTask");

                    // This queue is filled by the next deferred task once GetFwInfoTask has set
                    // position and saveAddress. It is appended to childTask1 after that task.
                    TaskQueue childTask2 = new TaskQueue();
                    childTask2.setAbortOnException(true);
                    // Sub sub task，要根据isResourceMode，isCopyMode设定SetDfuModeTask，在这层之后
                    childTask1.addTask(new SimpleTask(new SimpleTask.Work() {
                        @Override
                        public void onWork(SimpleTask task, Object input) throws Throwable {
                            // Set dfu mode
                            if(isResourceMode) { // resource mode
                                // Resource mode is checked first, so it wins over copy mode and
                                // ignores position. No mode-setting task is sent in this branch.
                                childTask2.addTask2(new OverlapCheckTask().CheckModeSet_Resource(startAddress, isResourceInExtFlash, getFwInfoTask.position)).setName("OverlapCheckTask");
                                childTask2.addTask2(burnTaskNew).setName("BurnDfuFile");
                                burnTaskNew.setAsResourceMode(isResourceInExtFlash, startAddress, isFastMode);
                                childTask2.addTask2(bleRemoteDevice.disconnect(true)).setName("Disconnect");
                            } else if(isCopyMode && getFwInfoTask.position == 1) { // copy mode
                                // A non-null caller address wins; otherwise the save address from
                                // the firmware info is unboxed into copyAddress and used for both
                                // the overlap check and the upload.
                                int copyAddress = (startAddress != null) ? (startAddress) : (getFwInfoTask.saveAddress);
                                childTask2.addTask2(new OverlapCheckTask().CheckModeSet_Double(copyAddress, getFwInfoTask.position)).setName("OverlapCheckTask");

                                childTask2.addTask2(new SetDfuModeTask(true)).setName("SetDfuModeTask");
                                childTask2.addTask2(new DelayTask(200)).setName("Delay100");
                                childTask2.addTask2(burnTaskNew).setName("BurnDfuFile");
                                burnTaskNew.setAsCopyMode(copyAddress, isFastMode);
                                childTask2.addTask2(bleRemoteDevice.disconnect(true)).setName("Disconnect");
                            } else if(!isCopyMode && getFwInfoTask.position == 1) { // DFU mode
                                // DFU on position 1: after setting the mode, the device is
                                // disconnected, found again by scanning, and reconnected under the
                                // address one higher. The upload is then done on that new link.
                                childTask2.addTask2(new OverlapCheckTask().CheckModeSet_Single(getFwInfoTask.position)).setName("OverlapCheckTask");

                                childTask2.addTask2(new SetDfuModeTask(false)).setName("SetDfuModeTask");
                                childTask2.addTask2(new DelayTask(200)).setName("Delay200_1");
                                childTask2.addTask2(bleRemoteDevice.disconnect(true)).setName("disconnect");
                                childTask2.addTask2(new DelayTask(200)).setName("Delay200_2");

                                // 扫描并重连到新地址的设备
                                FindDeviceTask findDeviceTask = new FindDeviceTask();
                                // The scan filters on the address one higher and must find the
                                // device within 30000 ms, or the step fails and the chain is
                                // aborted.
                                findDeviceTask.setScanFilter(bleRemoteDevice_new.getAddress());
                                childTask2.addTask2(findDeviceTask).setTimeout(30000).setName("Rescanner" + bleRemoteDevice_new.getAddress());
                                int connectType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 1 : 0;
                                // The reconnect uses the same API-level switch as the first
                                // connect, with setRetry(3, 3000).
                                childTask2.addTask2(bleRemoteDevice_new.connect(connectType)).setRetry(3, 3000).setName("Connect");
                                // discoverServices
                                childTask2.addTask2(bleRemoteDevice_new.discoverServices()).setName("DiscoverServices");
                                TaskQueue mtuQueue = new TaskQueue();
                                mtuQueue.setName("MtuWrapperTask");
                                mtuQueue.addTask(bleRemoteDevice_new.setMtu(247));
                                childTask2.addTask2(mtuQueue);

                                childTask2.addTask2(new DelayTask(1000)).setName("Delay100ms");

                                // 重连后切换到新设备的收发通道
                                childTask2.addTask2(new SimpleTask(new SimpleTask.Work() {
                                    @Override
                                    public void onWork(SimpleTask task, Object input) throws Throwable {
                                        Log.d("DFU_DEBUG", "SimpleTask: Reconnected successfully.");
                                        Log.d("DFU_DEBUG", "SimpleTask: Update data.");
                                        // This runs after reconnect, discovery and the MTU change.
                                        // It republishes the transceiver and Tx characteristic on
                                        // childTask2 so that the upload after it uses the new link
                                        // instead of the ones set on the outer queue.
                                        childTask2.setOutputParameter(ITransceiver.class, profile_new.getTransceiver());
                                        childTask2.setOutputParameter(GBGattCharacteristic.class, profile_new.getTx());
                                    }
                                }));

                                // The mode is set here, before the task is queued. Either order
                                // works because the task only runs after this deferred step has
                                // finished.
                                burnTaskNew.setAsDfuMode(isFastMode);
                                childTask2.addTask2(burnTaskNew).setName("BurnDfuFile");

                                childTask2.addTask2(bleRemoteDevice_new.disconnect(true)).setName("Disconnect");
                            } else if (!isCopyMode || getFwInfoTask.position == 0) {
                                // This branch catches DFU on any position other than 1 and copy on
                                // position 0. Example: isCopyMode true with position 0 fails both
                                // earlier checks and does a single-mode upload on the current
                                // link. If isCopyMode is true and position is neither 0 nor 1, no
                                // branch matches and childTask2 stays empty.
                                childTask2.addTask2(new OverlapCheckTask().CheckModeSet_Single(getFwInfoTask.position)).setName("OverlapCheckTask");
                                burnTaskNew.setAsDfuMode(isFastMode);
                                childTask2.addTask2(burnTaskNew).setName("BurnDfuFile");
                                childTask2.addTask2(bleRemoteDevice.disconnect(true)).setName("Disconnect");
                            }
                        }
                    }));
                    // childTask2 is queued while childTask1 is still being built, so it runs after
                    // the deferred branch task has filled it.
                    childTask1.addTask(childTask2);
                } else {
                    Log.d("DFU_DEBUG", "OTAVersion: OLD");
                    // 对于一些老版本，启用DFU模式的操作需要用命令，因此增加一个步骤在这里
                    if (ctrlCmd != null && ctrlCmd.length > 0) {
                        // Added only when a non-empty ctrlCmd was set, followed by a 500 ms delay
                        // before the chip type is read.
                        childTask1.addTask2(profile.getCtrl().writeByCommand(ctrlCmd, false)).setName("EnableDfuTask");
                        childTask1.addTask2(new DelayTask(500)).setName("Delay500");
                    }

                    // GetChipType
                    childTask1.addTask2(new ChipSelectionTask()).setName("GetChipType");
                    // When the resource goes to external flash, the boot info, image list, overlay
                    // check and tidy steps are all skipped. The upload mode is then chosen in this
                    // order: resource, then copy if an address is given, then plain DFU.
                    if (!isResourceInExtFlash) {
                        // GetCurrentBootInfo
                        childTask1.addTask2(new GetCurrentBootInfoTask()).setName("GetCurrentBootInfo");
                        // GetImgList
                        childTask1.addTask2(new GetImgListTask()).setName("GetImgList");
                        // OverlayCheck
                        childTask1.addTask2(new CheckOverlayTask().setStartAddressInFlash(startAddress, isResourceMode, false)).setName("CheckOverlay");
                        if (!isResourceMode) {  // 如果是Resource模式，无需cleanImgList
                            // check if any img need to be deleted
                            childTask1.addTask2(new TidyImgInfoListTask()).setCanOverwrite(canOverwrite).setName("TidyImgInfoList");
                        }
                    }
                    // BurnDfuFile
                    childTask1.addTask2(burnTask).setName("BurnDfuFile");
                    // 配置Burn信息，是否为Resource
                    if (isResourceMode)
                        burnTask.setAsResourceMode(isResourceInExtFlash, startAddress);
                    else if (startAddress != null) // 如果不是Resource模式，却有startAddress，就是CopyMode了
                        burnTask.setAsCopyMode(startAddress);
                    else
                        burnTask.setAsDfuMode(true);
                    // disconnect
                    childTask1.addTask2(bleRemoteDevice.disconnect(true)).setName("Disconnect");
                }
            }
        }));
        // 执行childTask1
        taskQueue.addTask(childTask1);

        /**
         * 回调listener
         */
        UiExec uiExec = new UiExec(); // 在主线程执行event

        // busy only becomes true when this event runs on the UI executor, not when a start method
        // returns.
        taskQueue.evtStart().setExecutor(uiExec).register2(new IEventListener<Void>() {
            @Override
            public void onEvent(Object sender, int type, Void data) {
                busy = true; // 占用忙状态
                if (listener != null)
                    listener.onDfuStart();
            }
        });
        /**
         * 后置处理：
         * 1.如果出错，断连GATT
         * 2.callback listener的执行结果
         * 3.清除Upload的Progress事件
         */
        taskQueue.evtFinished().setExecutor(uiExec).register2(new IEventListener<ITaskResult>() {
            @Override
            public void onEvent(Object sender, int type, ITaskResult data) {
                // Cleared before the listener is called, so a listener can start another upload
                // from within onDfuError or onDfuComplete.
                busy = false;
                // On any error, including abort, the original device and the one reconnected at
                // the DFU-mode address are disconnected.
                if (data.getError() != null) { // error不为null，说明有问题
                    // 断开连接
                    bleRemoteDevice.disconnect(true).startProcedure();
                    bleRemoteDevice_new.disconnect(true).startProcedure();
                    if (listener != null) {
                        // An abort is reported with the fixed text "ABORT". Any other error passes
                        // along its own message.
                        if (data.getCode() == Task.CODE_ABORTED) // abort
                            listener.onDfuError("ABORT", data.getError());
                        else
                            listener.onDfuError(data.getError().getMessage(), data.getError());
                    }
                } else {
                    if (listener != null)
                        listener.onDfuComplete();
                }
                // 清除进度事件的监听
                burnTask.evtProgress().clear();
                // Both progress event sources are cleared, whichever of the two upload tasks was
                // used, so these listeners stop after this run.
                burnTaskNew.evtProgress().clear();
            }
        });
        // The older upload task gives no speed figure, so 0 is passed as the second argument.
        burnTask.evtProgress().setExecutor(uiExec).register2(new IEventListener<Integer>() {
            @Override
            public void onEvent(Object sender, int type, Integer data) {
                if (listener != null)
                    listener.onDfuProgress(data, 0);
            }
        });
        // getAvgSpeedNow is read each time a progress event arrives, so each report carries the
        // speed at that moment.
        burnTaskNew.evtProgress().setExecutor(uiExec).register2(new IEventListener<Integer>() {
            @Override
            public void onEvent(Object sender, int type, Integer data) {
                if (listener != null)
                    listener.onDfuProgress(data, burnTaskNew.getAvgSpeedNow());
            }
        });
    }

    /**
     * 在MAC地址的最后一个字节上加一个数（不进位）
     *
     * @param mac    MAC地址，以":"分隔
     * @param addVal 加到最后一个字节上的值
     * @return 加了一个数后的mac地址
     */
    private static String macAddressAdd(String mac, int addVal) {
        // For a null address, null is returned without any parsing.
        if (null == mac) return null;
        int mac_buf[] = {0, 0, 0, 0, 0, 0};
        String[] mac_addr = mac.split(":");
        // Each colon-separated part is parsed as hex. With fewer than six parts, the missing bytes
        // stay 0. A seventh part goes past mac_buf and throws, and a part that is not hex throws
        // NumberFormatException.
        for (int iter = 0; iter < mac_addr.length; iter++) {
            mac_buf[iter] = Integer.parseInt(mac_addr[iter], 16);
        }
        // The addition is not carried into the fifth byte. Example: "AA:BB:CC:DD:EE:FF" plus 1
        // makes 0x100, and the mask below turns it into "AA:BB:CC:DD:EE:00".
        mac_buf[5] += addVal;

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            // The output is always six upper-case two-digit hex bytes joined by colons. A
            // lower-case input comes back in upper case.
            String part = String.format("%02X", mac_buf[i] & 0xFF);
            builder.append(part);
            if (i != 5) {
                builder.append(":");
            }
        }
        return builder.toString();
    }
}
