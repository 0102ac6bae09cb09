// Stand-in for SmartSwipe (not served): only the members the app calls.
package com.billy.android.swipe;

import android.view.View;

import com.billy.android.swipe.calculator.SwipeDistanceCalculator;

/** Opens and closes one drawer view of its wrapper; a horizontal swipe toward the drawer opens it. */
public abstract class SwipeConsumer {
    protected View drawerView;
    protected SwipeDistanceCalculator calculator;
    private boolean opened;

    public boolean isOpened() {
        return opened;
    }

    /**
     * Opens at once with no animation, whereas SmartSwipe's smoothOpen slides the drawer open;
     * smoothClose here likewise hides the drawer at once.
     */
    public void smoothOpen() {
        opened = true;
        if (drawerView != null) {
            drawerView.setVisibility(View.VISIBLE);
            drawerView.bringToFront();
        }
    }

    public void smoothClose() {
        opened = false;
        if (drawerView != null) {
            drawerView.setVisibility(View.GONE);
        }
    }

    public SwipeConsumer setSwipeDistanceCalculator(SwipeDistanceCalculator calculator) {
        this.calculator = calculator;
        return this;
    }

    /** A finger moved by dx pixels on a wrapper of the given width; returns true when it acted. */
    boolean onSwipe(int dx, int width) {
        int moved = calculator != null ? calculator.calculateSwipeDistance(dx, 0) : dx;
        if (!opened && moved < -width / 8) {
            smoothOpen();
            return true;
        }
        if (opened && moved > width / 8) {
            smoothClose();
            return true;
        }
        return false;
    }
}
