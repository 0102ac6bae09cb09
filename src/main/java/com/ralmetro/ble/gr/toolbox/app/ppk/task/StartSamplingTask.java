/*
 * Sends the start command. The task completes once both an ACK and an AdcP frame arrive, in either
 * order, and keeps the AdcP value for getAdcP.
 */
package com.ralmetro.ble.gr.toolbox.app.ppk.task;

import com.ralmetro.ble.gr.toolbox.app.ppk.profile.cmd.Cmds;
import com.ralmetro.ble.libcomx.event.IEventListener;

public class StartSamplingTask extends AbsPpkTask implements IEventListener
{
    private boolean rcvAck;
    private boolean rcvAdcP;
    private int adcP;

    public int getAdcP()
    {
        return adcP;
    }

    @Override
    protected int onDoWork()
    {
        // Both flags are reset before registering, so each run needs its own two replies.
        rcvAck = false;
        rcvAdcP = false;
        txrx.evtRcvFrame().subEvent(this).register(this);
        txrx.send(Cmds.TYPE_START, new Cmds.Empty());
        return 8000;
    }

    @Override
    public void onEvent(Object src, int evtType, Object evtData)
    {
        if (evtType == Cmds.TYPE_ACK)
        {
            rcvAck = true;
        }

        if (evtType == Cmds.TYPE_ADC_P)
        {
            rcvAdcP = true;
            adcP = ((Cmds.AdcP) evtData).getValue();
        }

        if (rcvAck && rcvAdcP)
        {
            finishedWithDone();
        }
        else if (rcvAck || rcvAdcP)
        {
            publishProgress(50);
        }
    }
}
