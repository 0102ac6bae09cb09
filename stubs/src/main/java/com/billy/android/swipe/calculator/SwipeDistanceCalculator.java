// Stand-in for SmartSwipe (not served): only the members the app calls.
package com.billy.android.swipe.calculator;

public interface SwipeDistanceCalculator {
    /** Distance the drawer moves for a finger movement of swipeDistance pixels. */
    int calculateSwipeDistance(int swipeDistance, float progress);
}
