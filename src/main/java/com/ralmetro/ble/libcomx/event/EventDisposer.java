/*
 * Records sub-events for bulk removal: disposeAll takes the matching ones out under the lock and
 * clears them after releasing it.
 */
package com.ralmetro.ble.libcomx.event;

import java.util.ArrayList;

/**
 * Collects sub-events created with setDisposer(this) so they can be detached together.
 */
public class EventDisposer {
    private final ArrayList<Event<?>> mEvents = new ArrayList<>();

    synchronized void add(Event<?> evt) {
        if (!mEvents.contains(evt)) mEvents.add(evt);
    }

    /**
     * Detach and clear the recorded sub-events tagged with owner, and the untagged ones.
     */
    public void disposeAll(Object owner) {
        ArrayList<Event<?>> list = new ArrayList<>();
        synchronized (this) {
            // Walks backwards so that removing by index skips nothing.
            for (int i = mEvents.size() - 1; i >= 0; i--) {
                Event<?> e = mEvents.get(i);
                // Tags are compared by identity here, unlike Event.clear(Object), which uses
                // equals.
                if (e.getTag() == null || e.getTag() == owner) {
                    list.add(e);
                    mEvents.remove(i);
                }
            }
        }
        for (Event<?> e : list) e.clear();
    }
}
