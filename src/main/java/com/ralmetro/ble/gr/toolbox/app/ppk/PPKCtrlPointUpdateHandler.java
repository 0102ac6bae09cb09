/*
 * Merges point arrays pushed from any thread and delivers them on the main looper in one event per
 * interval. The constructor schedules the first run immediately; each run reschedules itself
 * before doing work, so delivery keeps its period. Arrays are concatenated in push order, and the
 * pending list is swapped out under the same lock that pushPoints takes.
 */
package com.ralmetro.ble.gr.toolbox.app.ppk;

import android.os.Handler;
import android.os.Looper;

import com.ralmetro.ble.libcomx.event.Event;

import java.util.ArrayList;

public class PPKCtrlPointUpdateHandler implements Runnable{
    private final ArrayList<PPKPoint[]> pendingPoints = new ArrayList<>(1024);
    private int updateInterval;
    private Handler mSlowHandler;
    private Event<PPKPoint[]> rcvPointsEvent;


    public PPKCtrlPointUpdateHandler(int interval, Event<PPKPoint[]> rcvPointsEvent){
        this.updateInterval = interval;
        this.rcvPointsEvent = rcvPointsEvent;
        mSlowHandler = new Handler(Looper.getMainLooper());
        mSlowHandler.post(this);

    }

    public void pushPoints(PPKPoint[] pts) {
        synchronized (this) {
            pendingPoints.add(pts);
        }
    }

    @Override
    public void run(){
        // Rescheduling first keeps the timer alive even if posting the event throws.
        mSlowHandler.postDelayed(this, updateInterval);
        PPKPoint[] pts = null;
        synchronized(this) {
            int cnt = 0;
            for (PPKPoint[] points : pendingPoints) {
                cnt += points.length;
            }
            // When nothing was pushed no event is posted, so an empty interval produces no
            // callback.
            if (cnt > 0) {
                pts = new PPKPoint[cnt];
                int offset = 0;
                for (PPKPoint[] points : pendingPoints) {
                    System.arraycopy(points, 0, pts, offset, points.length);
                    offset += points.length;
                }
                pendingPoints.clear();
            }
        }
        if (pts != null) {
            // Posted outside the lock so listeners never block pushPoints.
            rcvPointsEvent.postEvent(pts);
        }
    }
}
