/*
 * Base for the DFU panel items: it holds the transceiver provider, the current BleItem, the logger
 * and a shared ProgressIndicator, all injected by the host fragment. Subclasses wrap long
 * operations with openIndicator, which obtains a code from the indicator, then updateIndicator,
 * which forwards progress only while that code is positive, and closeIndicator, which releases the
 * code and resets it.
 */
package com.ralmetro.ble.gr.toolbox.app.dfu.v3;

import com.ralmetro.ble.gr.toolbox.app.dfu.v3.util.ITxRxProvidor;
import com.ralmetro.ble.gr.toolbox.app.dfu.v3.util.ProgressIndicator;
import com.ralmetro.ble.libble.center.BleItem;
import com.ralmetro.ble.libcomx.ILogger;
import com.ralmetro.ble.libuihelper.config.AbsConfigItem;

public abstract class AbsCfg extends AbsConfigItem {
    protected ITxRxProvidor txRxProvidor;
    protected BleItem bleItem;
    protected ILogger logger;
    private ProgressIndicator indicator;
    /**
     * 0 means this item holds no indicator; a positive value is the code returned by require.
     */
    private int indicatorCode = 0;

    public void setTxRxProvidor(ITxRxProvidor txRxProvidor) {
        this.txRxProvidor = txRxProvidor;
    }

    public void setBleItem(BleItem bleItem) {
        this.bleItem = bleItem;
    }

    public void setLogger(ILogger logger) {
        this.logger = logger;
    }

    public void setIndicator(ProgressIndicator indicator) {
        this.indicator = indicator;
    }

    /**
     * 由子类进行调用，用于显示Indicator
     */
    protected boolean openIndicator() {
        if (indicator == null) return false;
        indicatorCode = indicator.require();
        // False when there is no indicator or require gave no positive code; subclasses then skip
        // their operation.
        return indicatorCode > 0;
    }

    protected void updateIndicator(int progress) {
        if (indicator != null && indicatorCode > 0) {
            indicator.updateProgress(indicatorCode, progress);
        }
    }

    protected void updateIndicator(int progress, CharSequence msg) {
        if (indicator != null && indicatorCode > 0) {
            indicator.updateProgress(indicatorCode, progress, msg);
        }
    }

    protected void closeIndicator() {
        if (indicator != null && indicatorCode > 0) {
            indicator.release(indicatorCode);
            // Resetting to 0 makes a second close call, or a late update, do nothing.
            indicatorCode = 0;
        }
    }
}
