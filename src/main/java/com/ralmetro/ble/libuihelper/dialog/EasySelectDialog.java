/*
 * Builds and shows a one-shot list picker with an AlertDialog. The setters store the items,
 * converter, listener and title and return the dialog for chaining. setItemList also retypes the
 * dialog to the item type, so later setters and the listener are typed. show hands the dialog an
 * ItemAdapter over the same list; it draws each row through the converter and passes the tapped
 * position and item to the listener.
 */
package com.ralmetro.ble.libuihelper.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ralmetro.ble.libcomx.util.HexStringBuilder;
import com.ralmetro.ble.libuihelper.R;

import java.util.Arrays;
import java.util.List;

/**
 * A single-choice list dialog. Each row shows a caption and a description made by the converter
 * (by default the item's text); a tap calls the listener and closes the dialog.
 */
public class EasySelectDialog<T> {
    public interface Converter<T> {
        void onItemToString(int position, @NonNull T item, @NonNull HexStringBuilder caption, @NonNull HexStringBuilder description);
    }

    public interface Listener<T> {
        void onItemSelected(int position, @NonNull T item);
    }

    private final Context context;
    private List<T> items;
    private Converter<T> converter;
    private Listener<T> listener;
    private CharSequence title;

    public EasySelectDialog(Context context) {
        this.context = context;
    }

    public EasySelectDialog(View anchor) {
        this(anchor.getContext());
    }

    @SuppressWarnings("unchecked")
    public <E> EasySelectDialog<E> setItemList(List<E> items) {
        // Erasure makes this a compile-time retyping of the same object, so set the item list
        // before the converter and listener so their types match.
        EasySelectDialog<E> self = (EasySelectDialog<E>) this;
        self.items = items;
        return self;
    }

    public <E> EasySelectDialog<E> setItemList(E[] items) {
        // Arrays.asList wraps the array without copying, so later changes to the array show in the
        // list.
        return setItemList(Arrays.asList(items));
    }

    public EasySelectDialog<T> setConverter(Converter<T> c) {
        converter = c;
        return this;
    }

    public EasySelectDialog<T> setListener(Listener<T> l) {
        listener = l;
        return this;
    }

    public EasySelectDialog<T> setTitle(int resId) {
        title = context.getString(resId);
        return this;
    }

    public EasySelectDialog<T> setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setAdapter(new ItemAdapter(), (dialog, which) -> {
                    // which is the tapped row position in the same list the adapter showed;
                    // AlertDialog closes after an item tap.
                    if (listener != null) listener.onItemSelected(which, items.get(which));
                })
                .show();
    }

    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // With no list set, the dialog shows no rows.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; every field is set again below, so no old text remains.
            View v = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.libuihelper_item_easy_select, parent, false);
            T item = items.get(position);
            // Fresh builders for each row, so the converter always starts from empty text.
            HexStringBuilder caption = new HexStringBuilder();
            HexStringBuilder desc = new HexStringBuilder();
            // Without a converter, the caption is the item's String.valueOf text and the
            // description stays empty.
            if (converter != null) converter.onItemToString(position, item, caption, desc);
            else caption.append(String.valueOf(item));
            ((TextView) v.findViewById(R.id.libuihelper_title_tv)).setText(caption.toString());
            TextView descTv = v.findViewById(R.id.libuihelper_desc_tv);
            descTv.setText(desc.toString());
            // An empty description hides its view, so such rows show only the caption.
            descTv.setVisibility(desc.length() > 0 ? View.VISIBLE : View.GONE);
            return v;
        }
    }
}
