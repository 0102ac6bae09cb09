/*
 * Binds a caption, a value TextView and a button that asks for a value. The setters use the views
 * without null checks, so attachView must come first and the layout must hold all three ids.
 */
package com.ralmetro.ble.libuihelper.sublayout;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralmetro.ble.libuihelper.R;

/**
 * Value getter sub-layout: caption, value text and a Get button.
 */
public class ValueGetterHolder {
    public View root;
    public TextView captionTv;
    public TextView valueTv;
    public Button getBtn;

    public ValueGetterHolder attachView(View root) {
        this.root = root;
        captionTv = root.findViewById(R.id.libuihelper_caption_tv);
        valueTv = root.findViewById(R.id.libuihelper_value_tv);
        // The Get button uses the layout's shared action button id.
        getBtn = root.findViewById(R.id.libuihelper_action_btn);
        return this;
    }

    public ValueGetterHolder setCaption(String caption) {
        captionTv.setText(caption);
        return this;
    }

    public ValueGetterHolder setOnClickListener(View.OnClickListener l) {
        getBtn.setOnClickListener(l);
        return this;
    }
}
