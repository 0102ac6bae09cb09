/*
 * Base for PPK command tasks. doWork checks that the profile has a command output and a ready
 * connection. It then stores the command transceiver in txrx for subclasses and returns whatever
 * onDoWork returns.
 */
package com.ralmetro.ble.gr.toolbox.app.ppk.task;

import com.ralmetro.ble.gr.toolbox.app.ppk.profile.PpkProfile;
import com.ralmetro.ble.libcomx.task.Task;
import com.ralmetro.ble.libcomx.task.TaskParameter;
import com.ralmetro.ble.libcomx.transceiver.Transceiver;

public abstract class AbsPpkTask extends Task
{
    @TaskParameter
    PpkProfile ppkProfile;
    Transceiver txrx;

    public void setPpkProfile(PpkProfile ppkProfile)
    {
        this.ppkProfile = ppkProfile;
    }

    @Override
    protected int doWork()
    {
        if (ppkProfile.getCmdOutput() == null || !ppkProfile.getConnection().isReady())
        {
            finishedWithError("Connection is not available.");
            // On either failure the task ends with an error and returns 0 without calling
            // onDoWork.
            return 0;
        }
        txrx = ppkProfile.getCmdTxrx();
        if (txrx == null)
        {
            finishedWithError("Transceiver is null.");
            return 0;
        }
        return onDoWork();
    }

    @Override
    protected void onCleanup()
    {
        // Drops this task from the receive-frame event that subclasses register with in onDoWork.
        txrx.evtRcvFrame().clear(this);
    }

    protected abstract int onDoWork();
}
