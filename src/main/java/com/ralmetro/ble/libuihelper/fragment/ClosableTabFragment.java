/*
 * Lets one fragment class run as a tab inside a TabContainer, as a dialog, or alone in an
 * activity. The tab title, description and closable flag are kept here, and each setter asks the
 * container to redraw this tab. finish chooses how to close by checking, in turn, whether the
 * fragment is held by a container, shown as a dialog, or neither. The container sets and clears
 * tabContainer itself.
 */
package com.ralmetro.ble.libuihelper.fragment;

import android.app.Dialog;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * A fragment that is either a closable tab of a TabContainer or a dialog.
 */
public class ClosableTabFragment extends DialogFragment {
    // ask before the close button closes the tab
    protected boolean confirmClose = false;
    private boolean closable = true;
    private boolean fullWidth = false;
    private String tabTitle;
    private String tabDesc;
    /**
     * Package-private so that TabContainer can set it when it opens or restores the tab and clear
     * it when it closes the tab.
     */
    TabContainer tabContainer;

    public void setClosable(boolean closable) {
        this.closable = closable;
        // Only that one row of the tab strip is redrawn.
        if (tabContainer != null) tabContainer.onTabChanged(this);
    }

    public boolean isClosable() {
        return closable;
    }

    public void setTabTitle(String title) {
        tabTitle = title;
        if (tabContainer != null) tabContainer.onTabChanged(this);
    }

    public String getTabTitle() {
        return tabTitle;
    }

    public void setTabDesc(String desc) {
        tabDesc = desc;
        if (tabContainer != null) tabContainer.onTabChanged(this);
    }

    public String getTabDesc() {
        return tabDesc;
    }

    /**
     * The container that opened this fragment, null when shown as dialog or alone.
     */
    public TabContainer getTabContainer() {
        return tabContainer;
    }

    /**
     * Closes the tab (without asking), dismisses the dialog, or finishes the activity that holds
     * this fragment alone.
     */
    public void finish() {
        // The container is checked first, because a fragment that is a tab is not closed as a
        // dialog.
        if (tabContainer != null) {
            tabContainer.closeFragment(this);
        } else if (getShowsDialog()) {
            dismissAllowingStateLoss();
        } else {
            FragmentActivity activity = getActivity();
            if (activity != null) activity.finish();
        }
    }

    /**
     * Shown as dialog, the window takes the screen's width.
     */
    public ClosableTabFragment setFullWidth() {
        fullWidth = true;
        return this;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog is non-null only when the fragment is shown as a dialog, so as a tab this
        // widens nothing.
        if (fullWidth && dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
