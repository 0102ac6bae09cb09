/*
 * Keeps an int value within min..max and shows it both on a SeekBar and in an EditText, as decimal
 * or fixed-width hex. Changes made in code go through setValue or setRange, which clamp the value
 * and call showValue. User moves of the bar and typed text come in through the two listener
 * callbacks, which update value and report it with notifyChange. updating is raised while code
 * writes to the views, so the echo each write causes in the other callback is ignored and nothing
 * loops or is reported twice.
 */
package com.ralmetro.ble.libuihelper.sublayout;

import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralmetro.ble.libuihelper.R;
import com.ralmetro.ble.libuihelper.input.filter.HexInputFilter;

import java.util.Locale;

/**
 * Slider sub-layout: caption, SeekBar, value field and Set button. The value stays within the
 * range; changes made by the user are reported to the listener through its handler.
 */
public class ValueSliderHolder implements SeekBar.OnSeekBarChangeListener, TextWatcher {
    public interface ValueSliderChangedListener {
        void OnValueSliderChanged(ValueSliderHolder slider, int value);
    }

    public View root;
    public TextView captionTv;
    public SeekBar seekBar;
    public EditText valueEd;
    public Button setBtn;

    private int min = 0, max = 100, value = 0;
    private int hexBytes = 0;
    private boolean updating = false;
    private Handler handler;
    private ValueSliderChangedListener listener;

    public ValueSliderHolder attachView(View root) {
        this.root = root;
        captionTv = root.findViewById(R.id.libuihelper_caption_tv);
        seekBar = root.findViewById(R.id.libuihelper_seek_bar);
        valueEd = root.findViewById(R.id.libuihelper_value_ed);
        setBtn = root.findViewById(R.id.libuihelper_action_btn);
        seekBar.setOnSeekBarChangeListener(this);
        valueEd.addTextChangedListener(this);
        valueEd.setInputType(InputType.TYPE_CLASS_NUMBER);
        showValue();
        return this;
    }

    public ValueSliderHolder setCaption(String caption) {
        captionTv.setText(caption);
        return this;
    }

    public ValueSliderHolder setRange(int min, int max) {
        this.min = min;
        this.max = max;
        // Clamps the current value into the new range, e.g. value 50 becomes 20 after setRange(0,
        // 20).
        value = Math.max(min, Math.min(max, value));
        showValue();
        return this;
    }

    public ValueSliderHolder setValue(int v) {
        // Clamped, e.g. with range 10..20 setValue(25) stores 20; a change made here is not
        // reported to the listener.
        value = Math.max(min, Math.min(max, v));
        showValue();
        return this;
    }

    public int getValue() {
        return value;
    }

    /**
     * The value field shows and takes hex of byteCount bytes.
     */
    public ValueSliderHolder enableHexInput(int byteCount) {
        hexBytes = byteCount;
        // Text input with capitals instead of the numeric keypad, since hex needs letters.
        valueEd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        valueEd.setFilters(new InputFilter[]{new HexInputFilter(), new InputFilter.LengthFilter(byteCount * 2)});
        showValue();
        return this;
    }

    public ValueSliderHolder noButton() {
        setBtn.setVisibility(View.GONE);
        return this;
    }

    public ValueSliderHolder setOnClickListener(View.OnClickListener l) {
        setBtn.setOnClickListener(l);
        return this;
    }

    public ValueSliderHolder setValueChangeListener(Handler handler, ValueSliderChangedListener l) {
        this.handler = handler;
        listener = l;
        return this;
    }

    private void showValue() {
        updating = true;
        // The bar runs from 0 to max - min and is offset by min: range 10..20 with value 15 gives
        // bar max 10 and progress 5.
        seekBar.setMax(max - min);
        seekBar.setProgress(value - min);
        // Hex is zero-padded to two digits per byte: with 2 bytes the format is "%04X", so 255
        // shows as "00FF".
        valueEd.setText(hexBytes > 0 ? String.format(Locale.US, "%0" + hexBytes * 2 + "X", value) : String.valueOf(value));
        updating = false;
    }

    private void notifyChange() {
        if (listener == null) return;
        // Copied so a posted call reports the value at the time of the change, even if the value
        // changes again before the handler runs.
        int reported = value;
        if (handler != null) handler.post(() -> listener.OnValueSliderChanged(this, reported));
        else listener.OnValueSliderChanged(this, reported);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Skips changes made by code and repeats of the current value. setValue then rewrites the
        // text field while updating is set, so afterTextChanged ignores that write.
        if (fromUser && !updating && min + progress != value) {
            setValue(min + progress);
            notifyChange();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * A typed value inside the range moves the slider; others wait for more typing.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // An empty field is ignored, so clearing the field to type anew keeps the last value.
        if (updating || s.length() == 0) return;
        try {
            // Parsed as long, so a number beyond int range fails the range check instead of
            // wrapping in the cast; digits beyond long range throw and are ignored.
            long v = Long.parseLong(s.toString(), hexBytes > 0 ? 16 : 10);
            // A value outside the range is neither clamped nor stored; the field keeps what was
            // typed until a valid value appears.
            if (v >= min && v <= max && v != value) {
                value = (int) v;
                // Only the bar is moved; the text stays as typed, so e.g. "007" is not rewritten
                // to "7".
                updating = true;
                seekBar.setProgress(value - min);
                updating = false;
                notifyChange();
            }
        } catch (NumberFormatException ignored) {
            // not a number yet
        }
    }
}
