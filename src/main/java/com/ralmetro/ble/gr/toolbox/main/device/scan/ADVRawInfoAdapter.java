/*
 * Shows each ADVInfo in three columns as the structure appears on air: length, type and hex value.
 * Position 0 is always drawn as the column header, whatever that row holds.
 */
package com.ralmetro.ble.gr.toolbox.main.device.scan;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.ralmetro.ble.gr.toolbox.common.util.HexUtil;
import com.ralmetro.ble.gr.toolbox.main.R;

import java.util.ArrayList;

/**
 * The raw advertising table: a "LEN / TYPE / VALUE" header in place of the leading state row,
 * then one row per AD structure.
 */
public class ADVRawInfoAdapter extends BaseQuickAdapter<ADVInfo, BaseViewHolder> {

    public ADVRawInfoAdapter(ArrayList<ADVInfo> list) {
        super(R.layout.item_adv_raw, list);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, ADVInfo item) {
        if (getItemPosition(item) == 0) {
            holder.setText(R.id.adv_raw_len, "LEN")
                    .setText(R.id.adv_raw_type, "TYPE")
                    .setText(R.id.adv_raw_value, "VALUE");
            return;
        }
        byte[] data = item.getDataBytes();
        // The AD length counts the type byte too, so 2 data bytes show as LEN 3.
        holder.setText(R.id.adv_raw_len, String.valueOf(data.length + 1))
                .setText(R.id.adv_raw_type, String.format("0x%02X", item.getFlag()))
                .setText(R.id.adv_raw_value, "0x" + HexUtil.encodeHexStr(data));
    }
}
