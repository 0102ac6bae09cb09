/*
 * Binds a fixed selector layout by its ids and sets caption, name and value texts, click handling
 * and enabled state on it. No view is checked for null, so the layout must contain every id and
 * attachView must come first.
 */
package com.ralmetro.ble.libuihelper.sublayout;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralmetro.ble.libuihelper.R;

/**
 * Generic selector sub-layout: caption, the selected item's name and value, a select button and
 * an action button.
 */
public class GenericSelectHolder {
    public View root;
    public TextView captionTv;
    public TextView nameTv;
    public TextView valueTv;
    public View selectBtn;
    public Button actionBtn;

    public GenericSelectHolder attachView(View root) {
        this.root = root;
        captionTv = root.findViewById(R.id.libuihelper_caption_tv);
        nameTv = root.findViewById(R.id.libuihelper_name_tv);
        valueTv = root.findViewById(R.id.libuihelper_value_tv);
        selectBtn = root.findViewById(R.id.libuihelper_select_btn);
        actionBtn = root.findViewById(R.id.libuihelper_action_btn);
        return this;
    }

    public GenericSelectHolder setCaption(int resId) {
        captionTv.setText(resId);
        return this;
    }

    /**
     * On both the select and the action button.
     */
    public GenericSelectHolder setOnClickListener(View.OnClickListener l) {
        // One listener serves both buttons; it tells them apart by the view it receives.
        selectBtn.setOnClickListener(l);
        actionBtn.setOnClickListener(l);
        return this;
    }

    public GenericSelectHolder setNameValue(CharSequence name, CharSequence value) {
        nameTv.setText(name);
        valueTv.setText(value);
        return this;
    }

    public void setEnabled(boolean enabled) {
        // Caption and texts stay enabled; only the two buttons change.
        selectBtn.setEnabled(enabled);
        actionBtn.setEnabled(enabled);
    }
}
