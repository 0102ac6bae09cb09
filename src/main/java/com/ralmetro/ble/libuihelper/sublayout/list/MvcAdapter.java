/*
 * Backs a list with one long-lived controller per item, each cloned from a prototype. Holders are
 * short-lived views, lent to whichever controller is bound to them. Binding moves a holder from
 * its previous controller to the new one through detach and attach, and recycling and dispose take
 * it back. update replaces all controllers at once and tells the view to redraw everything.
 */
package com.ralmetro.ble.libuihelper.sublayout.list;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter with one MvcController per item.
 */
public class MvcAdapter<T> extends RecyclerView.Adapter<MvcViewHolder> {
    /**
     * Only used for onClone and onCreateView. It is never given an item and never attached.
     */
    private final MvcController<T, ?> prototype;
    /**
     * Entry i is the controller for adapter position i, and getItemCount is the size of this list.
     */
    private final List<MvcController<T, ?>> controllers = new ArrayList<>();

    public MvcAdapter(List<? extends T> items, MvcController<T, ?> prototype) {
        this.prototype = prototype;
        build(items);
    }

    private void build(List<? extends T> items) {
        for (int i = 0; i < items.size(); i++) {
            MvcController<T, ?> c = prototype.onClone();
            c.item = items.get(i);
            c.position = i;
            controllers.add(c);
            // onCreate runs after item and position are set and after the controller has been
            // added to the list.
            c.onCreate(i, c.item);
        }
    }

    /**
     * Drops the controllers of the old items and makes new ones.
     */
    public void update(List<? extends T> items) {
        // dispose does not notify, so the list is rebuilt first and one notifyDataSetChanged
        // follows.
        dispose();
        build(items);
        notifyDataSetChanged();
    }

    /**
     * Destroys every controller and empties the adapter.
     */
    public void dispose() {
        for (MvcController<T, ?> c : controllers) {
            // Detaching before onDestroy lets onDetach still see its holder.
            c.detach();
            c.onDestroy();
        }
        controllers.clear();
    }

    @NonNull
    @Override
    public MvcViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return prototype.onCreateView(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull MvcViewHolder holder, int position) {
        MvcController<T, ?> c = controllers.get(position);
        // Binding a holder again to the controller it already serves only refreshes position;
        // onDetach and onAttach are skipped.
        if (holder.controller == c) {
            c.position = position;
            return;
        }
        // The holder's old controller lets it go, then c leaves any holder it held elsewhere. This
        // keeps each controller to at most one holder and each holder to one controller.
        if (holder.controller != null) holder.controller.detach();
        c.detach();
        c.attach(holder, position);
    }

    @Override
    public void onViewRecycled(@NonNull MvcViewHolder holder) {
        if (holder.controller != null) holder.controller.detach();
    }

    @Override
    public int getItemCount() {
        return controllers.size();
    }
}
