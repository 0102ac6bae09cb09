/*
 * Reads, edits and writes back the device's list of firmware image records as a single DFU config
 * item. Get asks for the image-list memory region, and a matching response kept within 500 ms
 * replaces infoList. Delete lets the user pick an entry and blanks it in place. Set sends the
 * whole infoList back to the same address. infoList stays null until a successful Get, and
 * getAvalidImgInfo and isCollision read the same list.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.ext.config;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ralmetro.ble.gr.libdfu.dfu.cmd.Cmd;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XSystemConfig;
import com.ralmetro.ble.gr.libdfu.dfu.cmd.sdu.XSystemConfigResponse;
import com.ralmetro.ble.gr.libdfu.dfu.entity.ImgInfo;
import com.ralmetro.ble.gr.toolbox.app.dfu.R;
import com.ralmetro.ble.gr.toolbox.common.ui.ClickDebounceHelper;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.util.HexReader;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;
import com.ralmetro.ble.libuihelper.dialog.EasySelectDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ConfigSystemConfig extends AbsDfuConfigItem implements View.OnClickListener, EasySelectDialog.Converter<ImgInfo>, EasySelectDialog.Listener<ImgInfo> {
    private Button getBtn;
    private Button delBtn;
    private Button setBtn;
    private TextView resultTv;
    /**
     * Time of the last accepted send; it stays 0 until then, so any response that arrives before
     * the first request fails the 500 ms check and is dropped.
     */
    private long requestTime = 0;

    private List<ImgInfo> infoList;

    /**
     * Returns null before the first successful Get, otherwise a new list holding only the entries
     * with the valid pattern mark, which is empty if none match.
     */
    public List<ImgInfo> getAvalidImgInfo() {
        if (infoList != null) {
            List<ImgInfo> list = new ArrayList<>(infoList.size());
            for (ImgInfo info : infoList) {
                // only entries with the valid pattern mark are used
                if (info.getPatern() == ImgInfo.PATTERN) {
                    list.add(info);
                }
            }
            return list;
        }
        return null;
    }

    /**
     * Treats each valid entry as the range [load, load + size) and reports a hit when the new
     * image's start or its load + size end falls in one. Example: an entry at 0x1000 with size
     * 0x100 covers 0x1000..0x10FF, so a new image loaded at 0x10F0 collides. Returns false while
     * no list has been read.
     */
    public boolean isCollision(ImgInfo imgInfo) {
        if (infoList == null)
            return false;
        int load = imgInfo.getBootInfo().getLoadAddr();
        int end = load + imgInfo.getBootInfo().getAppSize();
        for (ImgInfo info : infoList) {
            if (info.getPatern() != ImgInfo.PATTERN)
                continue;
            int entryLoad = info.getBootInfo().getLoadAddr();
            int entryEnd = entryLoad + info.getBootInfo().getAppSize();
            if (load >= entryLoad && load < entryEnd) {
                return true;
            }
            if (end >= entryLoad && end < entryEnd) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(ViewGroup rootView) {
        setContentView(R.layout.dfu_cfg_system_config);
        getBtn = findViewById(R.id.dfu_cfg_system_config_get_btn);
        delBtn = findViewById(R.id.dfu_cfg_system_config_del_btn);
        setBtn = findViewById(R.id.dfu_cfg_system_config_set_btn);
        resultTv = findViewById(R.id.dfu_cfg_system_config_result_tv);

        ClickDebounceHelper debounceHelper = new ClickDebounceHelper(this);
        getBtn.setOnClickListener(debounceHelper);
        delBtn.setOnClickListener(debounceHelper);
        setBtn.setOnClickListener(debounceHelper);
    }

    @Override
    public void onClick(View v) {
        // Delete is handled before the readiness check, so its picker opens even when isUnready()
        // would block Get and Set.
        if (v == delBtn) {
            final EasySelectDialog<ImgInfo> dlg = new EasySelectDialog<>(v);
            dlg.setItemList(infoList);
            dlg.setConverter(this);
            dlg.setListener(this);
            dlg.setTitle("Delete Image Information");
            dlg.show();
            return;
        }

        if (isUnready()) return;

        // Clears the previous result before a new request, so a response that never arrives leaves
        // "not available" on screen.
        resultTv.setText(R.string.common_not_available);
        if (v == getBtn) {
            XSystemConfig sdu = Cmd.SystemConfig.getTxSdu();
            // A read request (opUdate false) for the full image-list region, using its address and
            // size from the default memory layout.
            sdu.opUdate = false;
            sdu.address = defaultMemoryLayout.IMG_LIST.address;
            sdu.length = defaultMemoryLayout.IMG_LIST.size;
            // The request time is stamped only when the send is accepted, which makes the 500 ms
            // window in onRcvCmd count from the last real request.
            if (transceiver.send(Cmd.SystemConfig.CODE, sdu)) {
                requestTime = System.currentTimeMillis();
            }
        }

        if (v == setBtn) {
            if (infoList != null) {
                XSystemConfig sdu = Cmd.SystemConfig.getTxSdu();
                // A write request carrying every entry of infoList, including any blanked by
                // Delete. The list must first come from a Get, which the else branch enforces.
                sdu.opUdate = true;
                sdu.address = defaultMemoryLayout.IMG_LIST.address;
                sdu.imgInfos.addAll(infoList);
                if (transceiver.send(Cmd.SystemConfig.CODE, sdu)) {
                    requestTime = System.currentTimeMillis();
                }
            } else {
                ToastUtil.info(getContext(), "Get System Config to continue.").show();
            }
        }
    }

    @Override
    public void onItemToString(int position, @NonNull ImgInfo item, @NonNull HexStringBuilder caption, @NonNull HexStringBuilder description) {
        if (item.getPatern() != ImgInfo.PATTERN) {
            caption.append("(Invalid)");
        } else {
            caption.append(item.getComment());
        }
        // Addresses are printed as 8-digit upper-case hex, for example 0x01002000, and size and
        // version in decimal.
        description.append(String.format(Locale.US, "Load: 0x%08X    Run: 0x%08X", item.getBootInfo().getLoadAddr(), item.getBootInfo().getRunAddr()));
        description.append("\n");
        description.append(String.format(Locale.US, "Size: %d    Version: %d", item.getBootInfo().getAppSize(), item.getVersion()));
    }

    @Override
    public void onItemSelected(int position, @NonNull ImgInfo item) {
        // Blanks the chosen record by deserializing a buffer of its serialized size filled with
        // 0xFF back into it. Nothing is sent here, so the device keeps the old record until Set
        // sends the list holding this object.
        byte[] data = new byte[item.getSerializeSize()];
        Arrays.fill(data, (byte) 0xFF);
        HexReader reader = new HexReader(data);
        item.deserialize(reader);
        ToastUtil.info(getContext(), "Delete Image information at index " + position).show();
    }

    @Override
    protected void onRcvCmd(int cmdCode, IFrameSdu4Rx cmdSdu) {
        if (cmdCode == Cmd.SystemConfig.CODE && cmdSdu instanceof XSystemConfigResponse) {
            XSystemConfigResponse resp = (XSystemConfigResponse) cmdSdu;
            // Example: a send at t=1000 ms and a response at t=1600 ms gives 600 > 500, so the
            // response is dropped.
            if (System.currentTimeMillis() - requestTime > 500) {
                // ignore invalid response after timeout.
                return;
            }

            HexStringBuilder message = new HexStringBuilder(128);
            message.put("Response: ").Ox().put(resp.response, 2);
            message.newLine().put("Update: ").getStringBuilder().append(resp.opUdated);
            message.newLine().put("Encrypt: ").getStringBuilder().append(resp.opEncrypted);

            // A response code of 1 is success, shown in blue, and anything else is shown in red.
            // Only a successful read reply replaces infoList, because a reply to an update keeps
            // the list that was just sent.
            if (resp.response == 1) {
                if (!resp.opUdated) {
                    infoList = resp.imgInfos;
                }
                resultTv.setTextColor(0xFF0000FF);
            } else {
                resultTv.setTextColor(0xFFFF0000);
            }
            resultTv.setText(message);
        }
    }

    @Override
    public String getName() {
        return "Firmware Information List";
    }
}
