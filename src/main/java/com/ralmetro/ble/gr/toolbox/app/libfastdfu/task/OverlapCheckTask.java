/*
 * Checks, before any write, that the flash area a DFU file will occupy does not collide with the
 * chip's reserved regions. One of the CheckModeSet_* methods picks single-bank firmware,
 * double-bank firmware or resource mode and stores the addresses. doWork then reads the device's
 * image info and encryption state from earlier task outputs. It rejects mismatched or unusable
 * files, compares the target area with the SCA, EXTRA_INFO, APP_BOOT and, in some cases, APP_FW
 * regions, and finishes with the first conflict found.
 */
package com.ralmetro.ble.gr.toolbox.app.libfastdfu.task;

import android.util.Log;

import com.ralmetro.ble.gr.libdfu.define.MemoryLayout;
import com.ralmetro.ble.gr.libdfu.dfu.entity.DfuFile;
import com.ralmetro.ble.gr.libdfu.dfu.entity.ImgInfo;
import com.ralmetro.ble.gr.libdfu.task.sub.CheckOverlayTask;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.task.TaskParameter;
import com.ralmetro.ble.libcomx.util.IntUtil;

public class OverlapCheckTask extends Task {
    public static int DFU_MODE_SINGLE   = 1;
    public static int DFU_MODE_DOUBLE   = 2;
    public static int DFU_MODE_RESOURCE = 3;
    /**
     * These fields are set only through the CheckModeSet_* methods, one of which must run before
     * doWork. If none is called, dfuMode stays 0 and the save area stays at base 0 with size 0.
     */
    int saveAddress = 0;
    boolean extFlash = false;
    int position = 0;
    private int dfuMode = 0;
    @TaskParameter
    private DfuFile dfuFile;
    @TaskParameter
    private MemoryLayout chipLayout;

    public OverlapCheckTask() {
    }

    /**
     * In resource mode, addr is where the resource is written. When ext is true, doWork succeeds
     * right after the file checks and skips every overlap test.
     */
    public OverlapCheckTask CheckModeSet_Resource(int addr, boolean ext, int pos) {
        dfuMode = DFU_MODE_RESOURCE;
        saveAddress = addr;
        extFlash = ext;
        position = pos;
        return this;
    }

    /**
     * Single mode takes no address, because the target is the file's own load address.
     */
    public OverlapCheckTask CheckModeSet_Single(int pos) {
        dfuMode = DFU_MODE_SINGLE;
        saveAddress = 0;
        extFlash = false;
        position = pos;
        return this;
    }

    /**
     * In double mode, addr is the base of the copy area, which is checked on its own after the
     * save area.
     */
    public OverlapCheckTask CheckModeSet_Double(int addr, int pos) {
        dfuMode = DFU_MODE_DOUBLE;
        saveAddress = addr;
        extFlash = false;
        position = pos;
        return this;
    }

    @Override
    protected int doWork() {
        Log.d("DFU_DEBUG", this.getClass().getName());
        // The device's image info and encryption state are read by name from earlier outputs.
        // dfuFile and chipLayout are injected task parameters.
        ImgInfo imgFw = (ImgInfo) getInputParameter("appFwImgInfo");
        ImgInfo imgBoot = (ImgInfo) getInputParameter("appBootImgInfo");
        Boolean encrypted = (Boolean) getInputParameter("opEncrypted");

        // The encryption comparison runs only when the device reported its state, and never for
        // resources. A mismatch ends the task with code 382.
        if (encrypted != null) {
            if (dfuMode != DFU_MODE_RESOURCE && encrypted != dfuFile.isEncrypted()) {
                finishedWithError(382, "Encryption of device is not equal to file: " + encrypted + " != " + dfuFile.isEncrypted());
                return 0;
            }
        }

        if (imgFw == null || imgBoot == null || dfuFile == null || chipLayout == null) {
            finishedWithError("Input parameter missing.");
            return 0;
        }

        // A resource only needs a non-empty payload, while firmware must pass the file's own
        // validity check.
        if (dfuMode == OverlapCheckTask.DFU_MODE_RESOURCE) {
            if (dfuFile.getFirmware().length == 0) {
                finishedWithError("Resource size is zero.");
                return 0;
            }
        } else {
            if (!dfuFile.isValidDfuFile()) {
                finishedWithError("Firmware is not available.");
                return 0;
            }
        }

        // For external flash the address checks below are skipped and the task succeeds.
        if (extFlash) {
            finishedWithDone();
            return 0;
        }

        // the EXTRA_INFO area directly follows the SCA area and has the same size
        int scaBase = chipLayout.BOOT_INFO.address;
        int scaSize = CheckOverlayTask.SCA_SIZE;
        int bootBase = imgBoot.getBootInfo().getLoadAddr();
        // The boot and firmware regions count the application plus its signature and tail bytes.
        // For an appSize of 0x8000, the checked span is 0x8000 + SIGN_SIZE + TAIL_SIZE bytes from
        // the load address.
        int bootSize = imgBoot.getBootInfo().getAppSize() + DfuFile.SIGN_SIZE + DfuFile.TAIL_SIZE;
        int fwBase = imgFw.getBootInfo().getLoadAddr();
        int fwSize = imgFw.getBootInfo().getAppSize() + DfuFile.SIGN_SIZE + DfuFile.TAIL_SIZE;
        int saveBase = 0;
        int saveSize = 0;


        // The firmware modes write at the file's own load address and resource mode writes at
        // saveAddress. Both cover the full file length.
        if (dfuMode == OverlapCheckTask.DFU_MODE_DOUBLE || dfuMode == OverlapCheckTask.DFU_MODE_SINGLE) {
            saveBase = dfuFile.getImgInfo().getBootInfo().getLoadAddr();
            saveSize = dfuFile.getFirmware().length;
        } else if (dfuMode == OverlapCheckTask.DFU_MODE_RESOURCE) {
            saveBase = saveAddress;
            saveSize = dfuFile.getFirmware().length;
        }

        // The tests run in this order, and the first hit names its region. For example, with a
        // scaBase of 0x01000000 and an SCA_SIZE of 0x2000, EXTRA_INFO is tested at 0x01002000 with
        // the same 0x2000 size.
        if (IntUtil.memoryOverlap(saveBase, saveSize, scaBase, scaSize)) {
            finishedWithError("The target area of resource or firmware coincides with the SCA area.");
            return 0;
        } else if (IntUtil.memoryOverlap(saveBase, saveSize, scaBase + scaSize, scaSize)) {
            finishedWithError("The target area of resource or firmware coincides with the EXTRA_INFO area.");
            return 0;
        } else if (IntUtil.memoryOverlap(saveBase, saveSize, bootBase, bootSize)) {
            finishedWithError("The target area of resource or firmware coincides with the APP_BOOT area.");
            return 0;
        } else if ((dfuMode == OverlapCheckTask.DFU_MODE_RESOURCE) && (position == 1) && IntUtil.memoryOverlap(saveBase, saveSize, fwBase, fwSize)) {
            finishedWithError("The target area of resource coincides with the APP_FW area.");
            return 0;
        } else if (dfuMode == OverlapCheckTask.DFU_MODE_DOUBLE) {
            int copyBase = saveAddress;
            int copySize = dfuFile.getImgInfo().getBootInfo().getAppSize();

            if (IntUtil.memoryOverlap(copyBase, copySize, scaBase, scaSize)) {
                finishedWithError("The copy area coincides with the SCA area.");
                return 0;
            } else if (IntUtil.memoryOverlap(copyBase, copySize, scaBase + scaSize, scaSize)) {
                finishedWithError("The copy area coincides with the EXTRA_INFO area.");
                return 0;
            } else if (IntUtil.memoryOverlap(copyBase, copySize, bootBase, bootSize)) {
                finishedWithError("The copy area coincides with the APP_BOOT area.");
                return 0;
            } else if (IntUtil.memoryOverlap(copyBase, copySize, saveBase, saveSize)) {
                finishedWithError("The copy area coincides with the target area of firmware.");
                return 0;
            } else if ((position == 1) && IntUtil.memoryOverlap(copyBase, copySize, fwBase, fwSize)) {
                finishedWithError("The copy area coincides with the target area of APP_FW.");
                return 0;
            }
        }
        // This point is reached only when no check failed. Every exit returns 0 after finishing.
        finishedWithDone();
        return 0;
    }
}
