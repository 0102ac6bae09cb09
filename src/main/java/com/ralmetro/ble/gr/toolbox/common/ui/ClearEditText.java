/*
 * Keeps a clear icon at the end side in step with the text. Every text change sets the compound
 * drawables again, and a tap released over the icon's area empties the field, which in turn hides
 * the icon.
 */
package com.ralmetro.ble.gr.toolbox.common.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

/**
 * An edit text with a clear icon at its end while it holds text; tapping the icon empties it.
 */
public class ClearEditText extends AppCompatEditText implements TextWatcher {
    private Drawable mClearDrawable;

    public ClearEditText(Context context) {
        super(context);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Bounds are set by hand because setCompoundDrawables uses them as given. They make a
        // square the size of the text, so the icon lines up with a single line of text.
        mClearDrawable = ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_close_clear_cancel);
        if (mClearDrawable != null) {
            mClearDrawable.setBounds(0, 0, (int) getTextSize(), (int) getTextSize());
        }
        addTextChangedListener(this);
        // Applies the starting state: text from XML is set before init adds the watcher, so that
        // text would otherwise never show the icon.
        updateClearIcon();
    }

    private void updateClearIcon() {
        Drawable[] d = getCompoundDrawables();
        Drawable end = getText() != null && getText().length() > 0 ? mClearDrawable : null;
        // Index 2 is the right-hand drawable; the other three drawables are kept as they are.
        setCompoundDrawables(d[0], d[1], end, d[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a release counts, and only when it lands right of the content edge, that is, in the
        // right padding that holds the icon.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() > getWidth() - getTotalPaddingRight()) {
            // setText triggers afterTextChanged, which removes the icon.
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateClearIcon();
    }
}
