/*
 * Requests the current zero calibration. The task completes when both an ACK and a
 * zero-calibration frame have arrived, in either order, and keeps that frame's offset for
 * getOffset.
 */
package com.ralmetro.ble.gr.toolbox.app.ppk.task;

import com.ralmetro.ble.gr.toolbox.app.ppk.profile.cmd.Cmds;
import com.ralmetro.ble.libcomx.event.IEventListener;

public class GetZeroOffsetTask extends AbsPpkTask implements IEventListener
{
    private Cmds.ZeroOffset offset;
    private boolean rcvAck;
    private boolean rcvDat;

    public Cmds.ZeroOffset getOffset()
    {
        return offset;
    }

    @Override
    protected int onDoWork()
    {
        // Flags start cleared on every run, so replies from an earlier run cannot count.
        rcvAck = false;
        rcvDat = false;
        txrx.evtRcvFrame().subEvent(this).register(this);
        txrx.send(Cmds.TYPE_GET_CURRENT_CALIBRATION, new Cmds.Empty());
        return 8000;
    }

    @Override
    public void onEvent(Object src, int evtType, Object evtData)
    {
        if (evtType == Cmds.TYPE_ACK)
        {
            rcvAck = true;
        }

        if (evtType == Cmds.TYPE_ZERO_CALIBRATION)
        {
            rcvDat = true;
            offset = (Cmds.ZeroOffset) evtData;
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
