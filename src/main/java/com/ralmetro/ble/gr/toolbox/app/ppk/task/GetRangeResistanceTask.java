/*
 * Asks the device for its current resistance. The task completes once both an ACK and a resistance
 * frame have arrived, in either order, and keeps the received resistance for getResistance.
 */
package com.ralmetro.ble.gr.toolbox.app.ppk.task;

import com.ralmetro.ble.gr.toolbox.app.ppk.profile.cmd.Cmds;
import com.ralmetro.ble.libcomx.event.IEventListener;

public class GetRangeResistanceTask extends AbsPpkTask implements IEventListener
{

    private Cmds.Resistance resistance;
    private boolean rcvAck;
    private boolean rcvR;

    public Cmds.Resistance getResistance()
    {
        return resistance;
    }

    @Override
    protected int onDoWork()
    {
        // Both flags are cleared before registering and sending, so each run waits for its own two
        // replies.
        rcvAck = false;
        rcvR = false;
        txrx.evtRcvFrame().subEvent(this).register(this);
        txrx.send(Cmds.TYPE_GET_CURRENT_RESISTANCE, new Cmds.Empty());
        return 8000;
    }

    @Override
    public void onEvent(Object src, int evtType, Object evtData)
    {
        if (evtType == Cmds.TYPE_ACK)
        {
            rcvAck = true;
        }

        if (evtType == Cmds.TYPE_RESISTANCE)
        {
            rcvR = true;
            resistance = (Cmds.Resistance) evtData;
        }

        if (rcvAck && rcvR)
        {
            finishedWithDone();
        }
        else if (rcvAck || rcvR)
        {
            publishProgress(50);
        }
    }
}
