/*
 * Reuses GetImgListTask's SystemConfig read but points it at the BOOT_INFO bank instead of the
 * image list, then publishes the first decoded entry and the encryption flag instead of the whole
 * list.
 */
package com.ralmetro.ble.gr.libdfu.task.sub;

import com.ralmetro.ble.gr.libdfu.define.MemoryLayout;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XSystemConfigResponse;

/**
 * Reads the boot info of the running image and publishes it as "appBootImgInfo" (ImgInfo) with
 * the device's "opEncrypted" flag.
 */
public class GetCurrentBootInfoTask extends GetImgListTask {
    @Override
    protected MemoryLayout.Bank getBank() {
        return chipLayout.BOOT_INFO;
    }

    @Override
    protected void onResponse(XSystemConfigResponse response) {
        setOutputParameter("appBootImgInfo", response.imgInfos.get(0));
        setOutputParameter("opEncrypted", response.opEncrypted);
    }
}
