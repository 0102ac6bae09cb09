/*
 * Holder whose controller field points back to the controller now attached; MvcController.attach
 * and detach keep it in step. findViewById is a typed shortcut into itemView.
 */
package com.ralmetro.ble.libuihelper.sublayout.list;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Row views of an MvcAdapter; lent to one controller at a time.
 */
public class MvcViewHolder extends RecyclerView.ViewHolder {
    // the controller this holder is lent to, or null
    MvcController<?, ?> controller;

    public MvcViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public <T extends View> T findViewById(int id) {
        return itemView.findViewById(id);
    }
}
