package com.ralmetro.ble.gr.toolbox.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmetro.ble.gr.toolbox.toolinterface.ITool;

import java.util.List;

/**
 * Grid cells of tools: icon and name, in the order of the list.
 */
public class ToolGridAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<? extends ITool> mTools;

    public ToolGridAdapter(Context ctx, List<? extends ITool> tools) {
        mContext = ctx;
        mTools = tools;
    }

    @Override
    public int getCount() {
        return mTools.size();
    }

    @Override
    public ITool getItem(int position) {
        return mTools.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.item_tool_grid, parent, false);
        ITool tool = mTools.get(position);
        ((ImageView) view.findViewById(R.id.tool_icon)).setImageResource(tool.getIconResId());
        ((TextView) view.findViewById(R.id.tool_name)).setText(tool.getNameResId());
        return view;
    }
}
