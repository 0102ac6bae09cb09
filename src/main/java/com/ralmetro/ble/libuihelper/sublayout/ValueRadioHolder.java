/*
 * Binds a radio group layout whose options are added in code, each carrying an int value as its
 * tag, and selects or reads the checked option by its position in the group. attachView must come
 * before the other methods, and the layout must hold all three ids.
 */
package com.ralmetro.ble.libuihelper.sublayout;

import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralmetro.ble.libuihelper.R;

/**
 * Radio sub-layout: caption, a RadioGroup whose options are added at runtime, and an action button.
 */
public class ValueRadioHolder {
    public View root;
    public TextView captionTv;
    public RadioGroup radioGroup;
    public Button actionBtn;

    public ValueRadioHolder attachView(View root) {
        this.root = root;
        captionTv = root.findViewById(R.id.libuihelper_caption_tv);
        radioGroup = root.findViewById(R.id.libuihelper_radio_group);
        actionBtn = root.findViewById(R.id.libuihelper_action_btn);
        return this;
    }

    public ValueRadioHolder setCaption(String caption) {
        captionTv.setText(caption);
        return this;
    }

    /**
     * The option's value is kept as its tag.
     */
    public ValueRadioHolder addOption(String label, int value) {
        RadioButton rb = new RadioButton(radioGroup.getContext());
        // Each button needs its own id, since RadioGroup.check and getCheckedRadioButtonId work by
        // id.
        rb.setId(View.generateViewId());
        rb.setText(label);
        // Stored boxed as an Integer; read it back with (Integer) getTag().
        rb.setTag(value);
        radioGroup.addView(rb);
        return this;
    }

    public ValueRadioHolder setSelection(int position) {
        // position must be the index of an option already added.
        radioGroup.check(radioGroup.getChildAt(position).getId());
        return this;
    }

    /**
     * -1 when nothing is checked.
     */
    public int getSelectedPosition() {
        // When nothing is checked the id is -1, findViewById finds no view, and indexOfChild of
        // null gives -1.
        return radioGroup.indexOfChild(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()));
    }

    public ValueRadioHolder noButton() {
        actionBtn.setVisibility(View.GONE);
        return this;
    }

    public ValueRadioHolder setOnClickListener(View.OnClickListener l) {
        actionBtn.setOnClickListener(l);
        return this;
    }
}
