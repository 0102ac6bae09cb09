/*
 * Wraps a text field that works as plain text, hex or decimal input. Each enable call sets the
 * mode, the input type and the length limit, and applyFilters rebuilds the field's filter list
 * from mode and limit. getValue and getByteValue parse the text according to the mode. A string
 * set before attachView is kept and put into the field on attach; every other setter needs the
 * field to exist already.
 */
package com.ralmetro.ble.libuihelper.sublayout;

import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralmetro.ble.libuihelper.R;
import com.ralmetro.ble.libuihelper.input.filter.HexInputFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Value editor sub-layout: caption, EditText and action button. attachView also takes a bare
 * EditText (then there is no caption and no button). In hex mode the text is a big-endian hex
 * number or byte string; in number mode a decimal number.
 */
public class ValueEditorHolder {
    private static final int MODE_TEXT = 0, MODE_HEX = 1, MODE_NUM = 2;

    public View root;
    public TextView captionTv;
    public EditText valueEd;
    public Button actionBtn;

    private int mode = MODE_TEXT;
    /**
     * In characters; 0 means no limit.
     */
    private int lengthLimit = 0;
    /**
     * Taken from the layout's input type, so switching to hex or text mode keeps a multi-line
     * field multi-line.
     */
    private int multiLineFlag = 0;
    private String pendingText;

    public ValueEditorHolder attachView(View v) {
        root = v;
        if (v instanceof EditText) {
            valueEd = (EditText) v;
        } else {
            captionTv = v.findViewById(R.id.libuihelper_caption_tv);
            valueEd = v.findViewById(R.id.libuihelper_value_ed);
            actionBtn = v.findViewById(R.id.libuihelper_action_btn);
        }
        multiLineFlag = valueEd.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        // A value set before the view was attached (StartDfuFragment loads its settings first)
        if (pendingText != null) valueEd.setText(pendingText);
        pendingText = null;
        return this;
    }

    public ValueEditorHolder setCaption(String caption) {
        if (captionTv != null) captionTv.setText(caption);
        return this;
    }

    /**
     * Hex digits only, at most maxBytes bytes; showHint puts the accepted size into the hint.
     */
    public ValueEditorHolder enableHexInput(int maxBytes, boolean showHint) {
        mode = MODE_HEX;
        // Two hex digits per byte, e.g. 4 bytes allow 8 characters.
        lengthLimit = maxBytes * 2;
        valueEd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | multiLineFlag);
        if (showHint) valueEd.setHint(String.format(Locale.US, "HEX, max %d bytes", maxBytes));
        applyFilters();
        return this;
    }

    public ValueEditorHolder enableNumInput() {
        mode = MODE_NUM;
        // Each enable call resets the limit, so call setInputLengthLimit after the enable call,
        // not before.
        lengthLimit = 0;
        valueEd.setInputType(InputType.TYPE_CLASS_NUMBER);
        applyFilters();
        return this;
    }

    public ValueEditorHolder enableTextInput() {
        mode = MODE_TEXT;
        lengthLimit = 0;
        valueEd.setInputType(InputType.TYPE_CLASS_TEXT | multiLineFlag);
        applyFilters();
        return this;
    }

    public ValueEditorHolder setInputLengthLimit(int maxChars) {
        lengthLimit = maxChars;
        applyFilters();
        return this;
    }

    private void applyFilters() {
        List<InputFilter> filters = new ArrayList<>();
        if (mode == MODE_HEX) filters.add(new HexInputFilter());
        if (lengthLimit > 0) filters.add(new InputFilter.LengthFilter(lengthLimit));
        // Replaces all of the field's filters, including any set in the layout.
        valueEd.setFilters(filters.toArray(new InputFilter[0]));
    }

    public ValueEditorHolder noButton() {
        if (actionBtn != null) actionBtn.setVisibility(View.GONE);
        return this;
    }

    public ValueEditorHolder setOnClickListener(View.OnClickListener l) {
        if (actionBtn != null) actionBtn.setOnClickListener(l);
        return this;
    }

    /**
     * Hex text in hex mode, decimal otherwise.
     */
    public ValueEditorHolder setValue(int v) {
        // Hex of a negative number is its two's complement: 255 gives "FF", -1 gives "FFFFFFFF".
        valueEd.setText(mode == MODE_HEX ? Integer.toHexString(v).toUpperCase(Locale.US) : String.valueOf(v));
        return this;
    }

    public ValueEditorHolder setValue(String text) {
        if (valueEd == null) pendingText = text;
        else valueEd.setText(text);
        return this;
    }

    /**
     * The bytes as hex text, two digits each.
     */
    public ValueEditorHolder setValue(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) sb.append(String.format(Locale.US, "%02X", b & 0xFF));
        valueEd.setText(sb);
        return this;
    }

    /**
     * 0 when empty or not a number.
     */
    public int getValue() {
        String text = valueEd.getText().toString().trim();
        if (text.isEmpty()) return 0;
        try {
            // Hex is parsed through long so eight digits fit: "FFFFFFFF" gives 4294967295, and the
            // cast to int turns it into -1, matching setValue. Text that isn't a number, or hex
            // longer than 16 digits, gives 0.
            return mode == MODE_HEX ? (int) Long.parseLong(text, 16) : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Hex mode: the hex digits as bytes, an odd count read as a leading 0. Other modes: the text's
     * bytes. Never null.
     */
    public byte[] getByteValue() {
        String text = valueEd.getText().toString();
        // Uses the platform default charset, which is UTF-8 on Android.
        if (mode != MODE_HEX) return text.getBytes();
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            // Non-hex characters such as spaces are skipped, so "0A 1B" reads as 0x0A, 0x1B.
            if (Character.digit(text.charAt(i), 16) >= 0) digits.append(text.charAt(i));
        }
        // "ABC" becomes "0ABC" and then the bytes 0x0A, 0xBC; an empty field gives an empty array.
        if (digits.length() % 2 != 0) digits.insert(0, '0');
        byte[] data = new byte[digits.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(digits.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    public int getByteSize() {
        // Parses the whole text again on each call.
        return getByteValue().length;
    }

    public void setEnabled(boolean enabled) {
        valueEd.setEnabled(enabled);
        if (actionBtn != null) actionBtn.setEnabled(enabled);
    }

    public void setVisibility(int visibility) {
        root.setVisibility(visibility);
    }
}
