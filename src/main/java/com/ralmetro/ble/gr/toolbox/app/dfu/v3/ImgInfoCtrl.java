/*
 * Shows one ImgInfo in a list as a collapsible card with a title, a panel of key-value rows and a
 * run button. onCreate converts the item into keyValueList, and onAttach binds that list to the
 * panel and starts the card collapsed. A click on the card toggles the panel, while a click on the
 * button passes position and item to CfgImgInfo.onRunClick. onClone gives each row its own
 * controller that shares the same CfgImgInfo.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.v3;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmetro.ble.gr.libdfu.dfu.entity.ImgInfo;
import com.ralmetro.ble.gr.toolbox.app.dfu.R;
import com.ralmetro.ble.libuihelper.sublayout.list.MvcController;
import com.ralmetro.ble.libuihelper.sublayout.list.MvcViewHolder;

public class ImgInfoCtrl extends MvcController<ImgInfo, MvcViewHolder> implements View.OnClickListener {
    private final CfgImgInfo cfgImgInfo;

    /**
     * Each controller has its own list, which is cleared before each parse.
     */
    ImgInfoToKeyValue keyValueList = new ImgInfoToKeyValue();
    private View expandIv;
    private View startBtn;
    private LinearLayout sysConfigLL;

    public ImgInfoCtrl(CfgImgInfo cfgImgInfo) {
        super();
        this.cfgImgInfo = cfgImgInfo;
    }

    @Override
    public MvcController<ImgInfo, MvcViewHolder> onClone() {
        return new ImgInfoCtrl(cfgImgInfo);
    }

    @Override
    protected void onCreate(int pos, ImgInfo item) {
        keyValueList.clear();
        keyValueList.parse(item);
    }

    @Override
    public MvcViewHolder onCreateView(ViewGroup rootView, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(rootView.getContext());
        View view = layoutInflater.inflate(R.layout.dfu_item_sysconfig, rootView, false);
        return new MvcViewHolder(view);
    }

    @Override
    protected void onAttach(int pos, ImgInfo v, MvcViewHolder vh) {
        TextView title = vh.findViewById(R.id.dfu_name_tv);
        title.setText(v.getComment());
        expandIv = vh.findViewById(R.id.dfu_expand_iv);
        startBtn = vh.findViewById(R.id.dfu_start_iv);
        sysConfigLL = vh.findViewById(R.id.dfu_sysconfig_ll);
        ImgInfoDisplayHelper.bind(sysConfigLL, keyValueList);
        vh.itemView.setOnClickListener(this);
        startBtn.setOnClickListener(this);

        // Each attach starts the card collapsed with the arrow at 0°, whatever state the view was
        // left in.
        expandIv.animate().setDuration(200).rotation(0).start();
        sysConfigLL.setVisibility(View.GONE);
    }

    @Override
    protected void onDetach(int pos, ImgInfo v, MvcViewHolder vh) {
        // View references are dropped, so they are not held after detach.
        expandIv = null;
        startBtn = null;
        sysConfigLL = null;
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive while no view holder is attached are ignored.
        if (holder == null)
            return;

        if (v == startBtn) {
            cfgImgInfo.onRunClick(position, item);
        } else if (v == holder.itemView) {
            if (sysConfigLL.getVisibility() == View.VISIBLE) {
                expandIv.animate().setDuration(200).rotation(0).start();
                sysConfigLL.setVisibility(View.GONE);
            } else {
                // Expanding turns the arrow to -180°; both directions animate over 200 ms.
                expandIv.animate().setDuration(200).rotation(-180).start();
                sysConfigLL.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroy() {

    }
}
