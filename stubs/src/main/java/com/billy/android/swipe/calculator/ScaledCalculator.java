// Stand-in for SmartSwipe (not served): only the members the app calls.
package com.billy.android.swipe.calculator;

public class ScaledCalculator implements SwipeDistanceCalculator {
    private final float scale;

    public ScaledCalculator(float scale) {
        this.scale = scale;
    }

    @Override
    public int calculateSwipeDistance(int swipeDistance, float progress) {
        return (int) (swipeDistance * scale);
    }
}
