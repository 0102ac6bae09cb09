/*
 * Sends the stop command and completes on the first ACK frame. No other reply is awaited.
 */
package com.ralmetro.ble.gr.toolbox.app.ppk.task;

import com.ralmetro.ble.gr.toolbox.app.ppk.profile.cmd.Cmds;
import com.ralmetro.ble.libcomx.event.IEventListener;

public class StopSamplingTask extends AbsPpkTask implements IEventListener
{
    @Override
    protected int onDoWork()
    {
        txrx.evtRcvFrame().subEvent(this, true).register(this);
        txrx.send(Cmds.TYPE_STOP, new Cmds.Empty());
        return 8000;
    }

    @Override
    public void onEvent(Object src, int evtType, Object evtData)
    {
        // Only an ACK matters here; any other frame type is ignored.
        if (evtType == Cmds.TYPE_ACK)
        {
            finishedWithDone();
        }
    }
}
