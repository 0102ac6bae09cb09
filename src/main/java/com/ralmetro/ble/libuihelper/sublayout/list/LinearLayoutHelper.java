/*
 * Mirrors an MvcAdapter into a LinearLayout by hand. setAdapter asks the adapter to create a
 * holder for each item, adds that holder's view to the layout and binds it through the adapter, so
 * every row still gets its own MvcController. The holders list runs parallel to the layout's
 * children. With reuse on, earlier holders are bound again by index, and surplus ones are detached
 * and hidden rather than removed.
 */
package com.ralmetro.ble.libuihelper.sublayout.list;

import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows an MvcAdapter's rows in a plain LinearLayout (a list inside a RecyclerView row).
 */
public class LinearLayoutHelper {
    private final LinearLayout layout;
    /**
     * Holder i is the one whose itemView was added i-th, and it is bound to adapter position i.
     */
    private final List<MvcViewHolder> holders = new ArrayList<>();
    private boolean reuseView = false;

    public LinearLayoutHelper(LinearLayout layout) {
        this.layout = layout;
    }

    /**
     * true: keep the row views made earlier and bind them again instead of inflating new ones.
     */
    public LinearLayoutHelper setReuseView(boolean reuse) {
        reuseView = reuse;
        return this;
    }

    public LinearLayoutHelper setAdapter(MvcAdapter<?> adapter) {
        // Without reuse, every old row is detached from its controller before the views are
        // removed, so no controller keeps a holder that is no longer shown.
        if (!reuseView) {
            for (MvcViewHolder vh : holders) release(vh);
            holders.clear();
            layout.removeAllViews();
        }
        int n = adapter.getItemCount();
        for (int i = 0; i < n; i++) {
            MvcViewHolder vh;
            // Holders are reused by index. With 5 old holders and 3 items, holders 0 to 2 are
            // bound again and 3 and 4 are hidden below. With 2 old holders and 3 items, one new
            // holder is created and appended.
            if (i < holders.size()) {
                vh = holders.get(i);
            } else {
                vh = adapter.onCreateViewHolder(layout, adapter.getItemViewType(i));
                holders.add(vh);
                layout.addView(vh.itemView);
            }
            // A holder hidden by an earlier, shorter adapter has to be made visible again here.
            vh.itemView.setVisibility(View.VISIBLE);
            // A reused row still lent to a controller of another adapter is taken back first.
            adapter.onBindViewHolder(vh, i);
        }
        // Surplus holders stay in the layout as GONE so that a later, longer adapter can take them
        // back by index; their controllers are detached first.
        for (int i = n; i < holders.size(); i++) {
            release(holders.get(i));
            holders.get(i).itemView.setVisibility(View.GONE);
        }
        return this;
    }

    private void release(MvcViewHolder vh) {
        if (vh.controller != null) vh.controller.detach();
    }

    public LinearLayout getLayout() {
        return layout;
    }
}
