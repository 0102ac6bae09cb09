/*
 * Checks a planned download before it starts. It takes the target range, which is the explicit
 * start address or else the image's load address, with the firmware length as its size. It tests
 * that range against the two reserved ranges in turn, finishes with an error on the first hit, and
 * finishes done otherwise. The running image's boot info is read from the queue parameter
 * "appBootImgInfo", so a task that publishes it, such as GetCurrentBootInfoTask, must run earlier
 * in the same queue.
 */
package com.ralmetro.ble.gr.libdfu.task.sub;

import com.ralmetro.ble.gr.libdfu.define.MemoryLayout;
import com.ralmetro.ble.gr.libdfu.dfu.entity.DfuFile;
import com.ralmetro.ble.gr.libdfu.dfu.entity.ImgInfo;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.task.TaskParameter;
import com.ralmetro.ble.libcomx.util.IntUtil;

/**
 * Refuses a download whose target range in internal flash hits the SCA, the EXTRA_INFO area
 * (8 KiB each from the boot info address) or the running image ("appBootImgInfo").
 */
public class CheckOverlayTask extends Task {
    /**
     * The reserved test spans two of these, 2 * 8192 = 16384 bytes counted from BOOT_INFO.address.
     */
    public static final int SCA_SIZE = 8192;

    @TaskParameter
    private DfuFile dfuFile;
    @TaskParameter
    private MemoryLayout chipLayout;

    /**
     * When null, the start address comes from the image's load address; this field is set only
     * through setStartAddressInFlash.
     */
    private Integer startAddress;
    /**
     * When true, doWork no longer insists that the file carries image info.
     */
    private boolean isResource;

    /**
     * @param startAddress null: the load address of the file's image
     * @param isExtFlash unused: callers skip this check for external flash
     */
    public CheckOverlayTask setStartAddressInFlash(Integer startAddress, boolean isResource, boolean isExtFlash) {
        this.startAddress = startAddress;
        this.isResource = isResource;
        return this;
    }

    @Override
    protected int doWork() {
        ImgInfo imgBoot = (ImgInfo) getInputParameter("appBootImgInfo");
        if (dfuFile == null || dfuFile.getFirmware() == null || chipLayout == null || imgBoot == null) {
            finishedWithError("Input parameter missing.");
            return 0;
        }
        // Only non-resource downloads need image info at this point.
        if (!isResource && dfuFile.getImgInfo() == null) {
            finishedWithError("Firmware is not available.");
            return 0;
        }
        int base = startAddress != null ? startAddress : dfuFile.getImgInfo().getBootInfo().getLoadAddr();
        int size = dfuFile.getFirmware().length;
        int scaBase = chipLayout.BOOT_INFO.address;
        int bootBase = imgBoot.getBootInfo().getLoadAddr();
        // The running image's footprint counts its signature and tail after the app code, so an
        // appSize of 0x10000 occupies 0x10000 + SIGN_SIZE + TAIL_SIZE bytes.
        int bootSize = imgBoot.getBootInfo().getAppSize() + DfuFile.SIGN_SIZE + DfuFile.TAIL_SIZE;

        // The SCA test runs first, so a range that hits both areas reports the SCA message.
        if (IntUtil.memoryOverlap(base, size, scaBase, SCA_SIZE * 2)) {
            finishedWithError("The target area coincides with the SCA or EXTRA_INFO area.");
        } else if (IntUtil.memoryOverlap(base, size, bootBase, bootSize)) {
            finishedWithError("The target area coincides with the running firmware.");
        } else {
            finishedWithDone();
        }
        // Every path has already finished the task inside doWork, so 0 is returned on all of them.
        return 0;
    }
}
