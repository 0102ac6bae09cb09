/*
 * Manages closable tabs: a list of ClosableTabFragment objects, a RecyclerView strip bound through
 * TabAdapter, and one content frame that holds every tab's fragment. openFragment adds a fragment
 * to the frame and select hides all the others, so only one tab is visible. closeFragment removes
 * a tab and moves the selection to a neighbour. setContainerView must be called before any tab is
 * opened or restored, because both use the content frame's id.
 */
package com.ralmetro.ble.libuihelper.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmetro.ble.libuihelper.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Closable tabs: a horizontal strip (title, description, close button per tab) over a content
 * frame that shows the selected tab's fragment.
 */
public class TabContainer {
    private final Context context;
    private final FragmentManager fm;
    private final List<ClosableTabFragment> tabs = new ArrayList<>();
    private final TabAdapter adapter = new TabAdapter();
    /**
     * Every tab fragment is added to this frame, and its id also identifies which restored
     * fragments belong here.
     */
    private FrameLayout content;
    /**
     * The visible tab; the adapter marks its row as selected.
     */
    private ClosableTabFragment selected;

    public TabContainer(Context context, FragmentManager fm) {
        this.context = context;
        this.fm = fm;
    }

    public void setContainerView(RecyclerView tabsRv, FrameLayout content) {
        this.content = content;
        // Fragment transactions need a real container id, so a frame without one is given a
        // generated id.
        if (content.getId() == View.NO_ID) content.setId(View.generateViewId());
        tabsRv.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        tabsRv.setAdapter(adapter);
    }

    /**
     * Takes back the tabs that the fragment manager restored into the content frame.
     */
    public void restoreInstanceState(Bundle saved) {
        if (saved == null) return;
        for (Fragment f : fm.getFragments()) {
            // Fragments of other containers share the same manager, so only those in this content
            // frame are taken; the contains check keeps a second restore call from adding
            // duplicates.
            if (f instanceof ClosableTabFragment && f.getId() == content.getId() && !tabs.contains(f)) {
                ClosableTabFragment tab = (ClosableTabFragment) f;
                tab.tabContainer = this;
                tabs.add(tab);
                // select keeps only the selected tab visible, so the one restored fragment that is
                // not hidden is taken as the selection.
                if (!f.isHidden()) selected = tab;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Adds the fragment as a new tab, or selects it when it is a tab already.
     */
    public void openFragment(ClosableTabFragment f) {
        FragmentTransaction ft = fm.beginTransaction();
        // A fragment that is already a tab is not added twice; it is only selected.
        if (!tabs.contains(f)) {
            tabs.add(f);
            f.tabContainer = this;
            ft.add(content.getId(), f);
        }
        select(ft, f);
    }

    public <T extends ClosableTabFragment> List<T> getFragments(Class<T> type, List<T> out) {
        // With a null list a new one is made; otherwise matches are appended to the list given.
        if (out == null) out = new ArrayList<>();
        for (ClosableTabFragment f : tabs) {
            if (type.isInstance(f)) out.add(type.cast(f));
        }
        return out;
    }

    /**
     * Removes the tab; the tab before it is selected when it was the selected one.
     */
    public void closeFragment(ClosableTabFragment f) {
        int index = tabs.indexOf(f);
        if (index < 0) return;
        tabs.remove(index);
        // Cleared so that a later finish on this fragment does not send it back to this container.
        f.tabContainer = null;
        FragmentTransaction ft = fm.beginTransaction().remove(f);
        if (selected == f) {
            selected = null;
            if (!tabs.isEmpty()) {
                // Example: closing the selected tab at index 2 selects the one at index 1; closing
                // index 0 selects the new index 0.
                select(ft, tabs.get(Math.max(0, index - 1)));
                // select commits the transaction, which holds the removal too, and refreshes the
                // strip, so both steps below are skipped here.
                return;
            }
        }
        // Allowing state loss lets a tab close even after the activity saved its state.
        ft.commitAllowingStateLoss();
        adapter.notifyDataSetChanged();
    }

    void onTabChanged(ClosableTabFragment f) {
        int index = tabs.indexOf(f);
        // A fragment that is not one of the tabs is ignored.
        if (index >= 0) adapter.notifyItemChanged(index);
    }

    private void select(FragmentTransaction ft, ClosableTabFragment f) {
        // Only the selected tab is shown, so only it adds options to the menu.
        for (ClosableTabFragment tab : tabs) {
            if (tab != f) ft.hide(tab);
        }
        ft.show(f);
        // The hide and show calls, plus any pending add or remove in the same transaction, are
        // committed together.
        ft.commitAllowingStateLoss();
        selected = f;
        adapter.notifyDataSetChanged();
    }

    private void requestClose(ClosableTabFragment f) {
        // Tabs that set confirmClose are closed only after the user confirms; cancel leaves them
        // open.
        if (f.confirmClose) {
            new AlertDialog.Builder(context)
                    .setMessage(R.string.libuihelper_confirm_close)
                    .setPositiveButton(android.R.string.ok, (d, w) -> closeFragment(f))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            closeFragment(f);
        }
    }

    private class TabAdapter extends RecyclerView.Adapter<TabVH> {
        @NonNull
        @Override
        public TabVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new TabVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.libuihelper_item_tab, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull TabVH holder, int position) {
            ClosableTabFragment f = tabs.get(position);
            holder.titleTv.setText(f.getTabTitle());
            holder.descTv.setText(f.getTabDesc());
            holder.descTv.setVisibility(f.getTabDesc() == null ? View.GONE : View.VISIBLE);
            holder.closeBtn.setVisibility(f.isClosable() ? View.VISIBLE : View.GONE);
            holder.itemView.setSelected(f == selected);
            // A click on a tab row goes through openFragment, which only selects a tab that is
            // already there.
            holder.itemView.setOnClickListener(v -> openFragment(f));
            holder.closeBtn.setOnClickListener(v -> requestClose(f));
        }

        @Override
        public int getItemCount() {
            return tabs.size();
        }
    }

    private static class TabVH extends RecyclerView.ViewHolder {
        final TextView titleTv;
        final TextView descTv;
        final View closeBtn;

        TabVH(View itemView) {
            super(itemView);
            titleTv = itemView.findViewById(R.id.libuihelper_title_tv);
            descTv = itemView.findViewById(R.id.libuihelper_desc_tv);
            closeBtn = itemView.findViewById(R.id.libuihelper_close_btn);
        }
    }
}
