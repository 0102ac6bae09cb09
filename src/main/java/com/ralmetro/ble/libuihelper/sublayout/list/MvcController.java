/*
 * Base for per-item controllers. The adapter fills in item and position, and holder is set only
 * between attach and detach. attach and detach are package-private, so code in this package drives
 * the life cycle: onCreate once, then onAttach and onDetach any number of times, then onDestroy.
 */
package com.ralmetro.ble.libuihelper.sublayout.list;

import android.view.ViewGroup;

/**
 * Controller of one list item. It keeps the item's state and borrows a holder while its row is
 * shown. The adapter makes one controller per item with onClone() of a prototype.
 */
public abstract class MvcController<T, VH extends MvcViewHolder> {
    protected T item;
    protected int position;
    // the attached holder, null while detached
    protected VH holder;

    /**
     * Must return a new controller each time, because the adapter gives every clone its own item
     * and position.
     */
    public abstract MvcController<T, VH> onClone();

    public abstract MvcViewHolder onCreateView(ViewGroup parent, int viewType);

    /**
     * Once per item; item is already set.
     */
    protected void onCreate(int position, T item) {
    }

    /**
     * The holder field is already set.
     */
    protected void onAttach(int position, T item, VH holder) {
    }

    /**
     * Before the holder goes to another controller.
     */
    protected void onDetach(int position, T item, VH holder) {
    }

    public void onDestroy() {
    }

    /**
     * The unchecked cast holds only if vh was made by onCreateView of a controller of the same
     * type.
     */
    @SuppressWarnings("unchecked")
    void attach(MvcViewHolder vh, int position) {
        this.position = position;
        holder = (VH) vh;
        vh.controller = this;
        onAttach(position, item, holder);
    }

    void detach() {
        // This guard makes detach a no-op on a detached controller, so callers may call it without
        // checking.
        if (holder == null) return;
        VH vh = holder;
        // onDetach runs while holder and vh.controller still point at each other; both links are
        // cleared only afterwards.
        onDetach(position, item, vh);
        vh.controller = null;
        holder = null;
    }
}
