/*
 * Lists the firmware images read from the connected device and lets the user boot one of them. The
 * get-images button checks that the transceiver is ready, opens the indicator and starts
 * DeviceImgSelect. Its listener callbacks fill and sort the list, report a completed reset or show
 * an error, and every one of them closes the indicator. onRunClick is the per-row action, reached
 * through the ImgInfoCtrl the adapter is built with. It rejects repeats within 2000 ms and devices
 * flagged with setOTAVersion, asks for confirmation, and then resets into the chosen image.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.v3;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmetro.ble.gr.libdfu.dfu.entity.ImgInfo;
import com.ralmetro.ble.gr.libdfu.task.DeviceImgSelect;
import com.ralmetro.ble.gr.toolbox.app.dfu.R;
import com.ralmetro.ble.gr.toolbox.common.ui.MineDividerItemDecoration;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.libcomx.transceiver.ITransceiver;
import com.ralmetro.ble.libuihelper.sublayout.list.MvcAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CfgImgInfo extends AbsCfg implements DeviceImgSelect.Listener, Comparator<ImgInfo> {
    private DeviceImgSelect deviceImgSelect;
    private RecyclerView sysConfigRv;
    private MvcAdapter sysConfigAdapter;
    /**
     * The adapter is given this same list instance, so the list is cleared and refilled rather
     * than replaced.
     */
    private ArrayList<ImgInfo> getImgList;
    private View emptyIv;

    public void clearImgList() {
        if (emptyIv != null) {
            emptyIv.setVisibility(View.VISIBLE);
        }
        // The adapter and the list are both created in onCreate, so this check also guards the
        // list.
        if (sysConfigAdapter != null) {
            getImgList.clear();
            sysConfigAdapter.update(getImgList);
        }
    }

    @Override
    protected void onCreate(ViewGroup container) {
        setContentView(R.layout.dfu_v3_cfg_info);

        // Captures the logger field now, so setLogger must be called before onCreate, as
        // addConfigBase does.
        deviceImgSelect = new DeviceImgSelect().setLogger(logger).setListener(this);
        getImgList = new ArrayList<>();
        sysConfigAdapter = new MvcAdapter(getImgList, new ImgInfoCtrl(this));
        sysConfigRv = findViewById(R.id.recy_get_img);

        sysConfigRv.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        sysConfigRv.setItemAnimator(new DefaultItemAnimator());
        sysConfigRv.addItemDecoration(new MineDividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        sysConfigRv.setAdapter(sysConfigAdapter);
        sysConfigRv.setNestedScrollingEnabled(false);

        findViewById(R.id.dfu_v3_cfg_info_get_img_btn).setOnClickListener(view -> {
            ITransceiver txRx = txRxProvidor.get();
            if (txRx != null && txRx.isReady()) {
                // If no indicator code is obtained, nothing is sent to the device.
                if (openIndicator()) {
                    deviceImgSelect.setTransceiver(txRx);
                    deviceImgSelect.start();
                }
            } else {
                ToastUtil.info(getContext(), R.string.common_please_connect_device).show();
            }
        });

        emptyIv = findViewById(R.id.dfu_v3_cfg_info_empty_iv);
    }

    @Override
    public void onDestroy() {
        // Clearing the listener stops late callbacks from reaching this item's views.
        deviceImgSelect.setListener(null);
    }

    @Override
    public void onUpdateImgList(List<ImgInfo> imgList) {
        if (emptyIv != null) {
            emptyIv.setVisibility(imgList.size() > 0 ? View.GONE : View.VISIBLE);
        }
        getImgList.clear();
        getImgList.addAll(imgList);
        // The sort order comes from compare below: application images come first, ordered by load
        // address.
        Collections.sort(getImgList, this);
        sysConfigAdapter.update(getImgList);
        //关闭进度条
        closeIndicator();
        // The indicator is already closed, so an empty result shows only this toast.
        if (imgList.size() <= 0) {
            ToastUtil.info(getContext(), R.string.toolbox_empty_fw_info).show();
        }
    }

    @Override
    public void onResetComplete() {
        //关闭进度条
        closeIndicator();
        ToastUtil.info(getContext(), R.string.dfu_boot_done).show();
    }

    @Override
    public void onError(String msg, Error arg) {
        //关闭进度条
        closeIndicator();
        ToastUtil.error(getContext(), msg).show();
    }

    public void onRunClick(int position, ImgInfo imgInfo) {
        // lastRebootTime is set only when a reset actually starts, so cancelled dialogs do not
        // trigger this wait.
        if (System.currentTimeMillis() - lastRebootTime < 2000) {
            ToastUtil.dialog(getContext(), R.string.dfu_wait).show();
            return;
        }

        ITransceiver txRx = txRxProvidor.get();
        if (txRx != null && txRx.isReady()) {
            if(isNewOTAVersion){
                ToastUtil.info(getContext(), "The device does not support this method of jumping.").show();
                return;
            }
            ToastUtil.dialog(getContext(), R.string.dfu_confirm_switch_fw)
                    .setNegativeButton(R.string.common_cancel, null)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        // The transceiver is read again, because the link may have dropped while
                        // the dialog was open.
                        ITransceiver currentTxRx = txRxProvidor.get();
                        if (currentTxRx != null && currentTxRx.isReady()) {
                            if (openIndicator()) {
                                lastRebootTime = System.currentTimeMillis();
                                deviceImgSelect.setTransceiver(currentTxRx);
                                deviceImgSelect.reset(imgInfo);
                            }
                        } else {
                            ToastUtil.info(getContext(), R.string.common_please_connect_device).show();
                        }
                    })
                    .show();
        } else {
            ToastUtil.info(getContext(), R.string.common_please_connect_device).show();
        }
    }

    // Application images (pattern 18244) come first, ordered by load address
    @Override
    public int compare(ImgInfo imgInfo1, ImgInfo imgInfo2) {
        int pattern1 = imgInfo1.getPatern();
        int pattern2 = imgInfo2.getPatern();
        // Example: with two application images at load addresses 0x2000 and 0x8000, the result is
        // negative, so 0x2000 comes first. When exactly one of the two is an application image, it
        // wins with -1 or 1. With neither, the result is 0, and Collections.sort, being stable,
        // keeps their received order.
        return pattern1 == ImgInfo.PATTERN ?
                (pattern2 == ImgInfo.PATTERN ? imgInfo1.getBootInfo().getLoadAddr() - imgInfo2.getBootInfo().getLoadAddr() : -1) :
                (pattern2 == ImgInfo.PATTERN ? 1 : 0);
    }

    private boolean isNewOTAVersion = false;
    private long lastRebootTime = 0;

    public void setOTAVersion(boolean isNewOTAVersion) {
        this.isNewOTAVersion = isNewOTAVersion;
        // Must be called after onCreate, because deviceImgSelect is created there.
        deviceImgSelect.setNewOTAVersion(isNewOTAVersion);
    }
}
