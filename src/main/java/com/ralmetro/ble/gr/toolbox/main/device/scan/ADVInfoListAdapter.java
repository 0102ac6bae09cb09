/*
 * Adapts a scanned device's ADVInfo list to single-text rows, picking the text by row position.
 * The first three positions translate the flag through string arrays or a pair of strings; later
 * positions format the AD type with its shown value. setNewData keeps the adapter's list when the
 * caller passes the very list it already holds.
 */
package com.ralmetro.ble.gr.toolbox.main.device.scan;

import androidx.annotation.NonNull;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.ralmetro.ble.gr.toolbox.main.R;

import java.util.List;

/**
 * The advertising rows of a scanned device: bond state, device type, extended flag, then one
 * row per AD structure.
 */
public class ADVInfoListAdapter extends BaseQuickAdapter<ADVInfo, BaseViewHolder> {

    public ADVInfoListAdapter(List<ADVInfo> data) {
        super(R.layout.item_adv_info, data);
    }

    /**
     * The device item refills its list in place, so the same list still needs a redraw.
     */
    @Override
    public void setNewData(List<ADVInfo> data) {
        // The adapter already holds these items, so only a redraw is needed.
        if (data != null && data == getData()) {
            notifyDataSetChanged();
        } else {
            super.setNewData(data);
        }
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, ADVInfo item) {
        int position = getItemPosition(item);
        String text;
        String[] names;
        switch (position) {
            case 0:
                names = getContext().getResources().getStringArray(R.array.adv_bond_states);
                // The modulo keeps the index inside the array: with three names, flag 3 shows
                // names[0].
                text = getContext().getString(R.string.adv_bond_state, names[item.getFlag() % names.length]);
                break;
            case 1:
                names = getContext().getResources().getStringArray(R.array.adv_device_types);
                text = getContext().getString(R.string.adv_device_type, names[item.getFlag() % names.length]);
                break;
            case 2:
                // Any nonzero flag counts as extended.
                text = getContext().getString(item.getFlag() != 0 ? R.string.adv_extended : R.string.adv_legacy);
                break;
            default:
                // Example: flag 0x09 with value "Sensor" gives "Type 0x09: Sensor".
                text = String.format("Type 0x%02X: %s", item.getFlag(), item.getShowValue());
                break;
        }
        holder.setText(R.id.adv_info_text, text);
    }
}
