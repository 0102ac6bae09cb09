// Stand-in for SmartSwipe (not served): only the members the app calls.
package com.billy.android.swipe.consumer;

import android.view.View;

import com.billy.android.swipe.SwipeConsumer;

public class SlidingConsumer extends SwipeConsumer {
    /** The drawer stays hidden until a swipe opens it. */
    public SlidingConsumer setRightDrawerView(View view) {
        drawerView = view;
        if (view != null) {
            view.setVisibility(isOpened() ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    /** Look only: the plain drawer draws no scrim or shadow. */
    public SlidingConsumer setScrimColor(int color) {
        return this;
    }

    public SlidingConsumer setShadowColor(int color) {
        return this;
    }
}
