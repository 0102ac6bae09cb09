/*
 * Sends the sampling frequency chosen through the set methods. The task completes after both an
 * ACK and a time-interval frame arrive, in either order. The time-interval frame only counts as a
 * reply: its data is not kept.
 */
package com.ralmetro.ble.gr.toolbox.app.ppk.task;

import com.ralmetro.ble.gr.toolbox.app.ppk.profile.cmd.Cmds;
import com.ralmetro.ble.libcomx.event.IEventListener;

public class SetSamplingFrequencyTask extends AbsPpkTask implements IEventListener
{
    private Cmds.SamplingFrequency frequency;
    private boolean rcvAck;
    private boolean rcvDat;

    {
        frequency = new Cmds.SamplingFrequency();
    }

    public void set66K()
    {
        frequency.setFreq(Cmds.SamplingFrequency.FREQ_66K6);
    }

    public void set33K()
    {
        frequency.setFreq(Cmds.SamplingFrequency.FREQ_33K3);
    }

    public void set16K()
    {
        frequency.setFreq(Cmds.SamplingFrequency.FREQ_16K6);
    }

    public void set8K()
    {
        frequency.setFreq(Cmds.SamplingFrequency.FREQ_8K3);
    }

    @Override
    protected int onDoWork()
    {
        rcvAck = false;
        rcvDat = false;
        txrx.evtRcvFrame().subEvent(this).register(this);
        txrx.send(Cmds.TYPE_CONFIG_SAMPLING_FREQUENCY, frequency);
        return 8000;
    }

    @Override
    public void onEvent(Object src, int evtType, Object evtData)
    {
        if (evtType == Cmds.TYPE_ACK)
        {
            rcvAck = true;
        }

        // A time-interval frame, not a frequency frame, is the second reply this task waits for.
        if (evtType == Cmds.TYPE_TIME_INTERVAL)
        {
            rcvDat = true;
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
