/*
 * Requests the device's time interval. The task completes once both an ACK and a time-interval
 * frame have arrived, in either order, and keeps the received interval for getInterval.
 */
package com.ralmetro.ble.gr.toolbox.app.ppk.task;

import com.ralmetro.ble.gr.toolbox.app.ppk.profile.cmd.Cmds;
import com.ralmetro.ble.libcomx.event.IEventListener;

public class GetTimeIntervalTask extends AbsPpkTask implements IEventListener
{
    private Cmds.TimeInterval interval;
    private boolean rcvAck;
    private boolean rcvDat;

    public Cmds.TimeInterval getInterval()
    {
        return interval;
    }

    @Override
    protected int onDoWork()
    {
        // Both flags are reset before registering and sending, so a run needs fresh replies of
        // both kinds.
        rcvAck = false;
        rcvDat = false;
        txrx.evtRcvFrame().subEvent(this).register(this);
        txrx.send(Cmds.TYPE_GET_TIME_INTERVAL, new Cmds.Empty());
        return 8000;
    }

    @Override
    public void onEvent(Object src, int evtType, Object evtData)
    {
        if (evtType == Cmds.TYPE_ACK)
        {
            rcvAck = true;
        }

        if (evtType == Cmds.TYPE_TIME_INTERVAL)
        {
            rcvDat = true;
            interval = (Cmds.TimeInterval) evtData;
        }

        if (rcvAck && rcvDat)
        {
            finishedWithDone();
        }
        else if (rcvAck || rcvDat)
        {
            publishProgress(50);
        }
    }
}
