package com.ralmetro.ble.gr.toolbox.app.dfu.ext.config;

import com.ralmetro.ble.gr.libdfu.define.MemoryLayout;
import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.transceiver.IFrameSdu4Rx;
import com.ralmetro.ble.libcomx.transceiver.Transceiver;
import com.ralmetro.ble.libuihelper.config.AbsConfigItem;
import com.ralmetro.ble.libuihelper.config.IConfigItem;

/**
 * Define a config item for DfuFragment.
 * The difference between IConfigItem and AbsDfuConfigItem:
 * 1) A transceiver need to be set before use.
 * 2) The memory layout is currently fixed with GR551x, the default value is in this class.
 **/
public abstract class AbsDfuConfigItem extends AbsConfigItem implements IEventListener<IFrameSdu4Rx> {
    protected static MemoryLayout defaultMemoryLayout = MemoryLayout.GR551x;
    protected Transceiver transceiver;

    /**
     * Should be call before use.
     */
    public IConfigItem setTransceiver(Transceiver transceiver) {
        this.transceiver = transceiver;
        // From here on, every received frame is delivered to onEvent. onDestroy removes the
        // registration from the transceiver held at that time.
        transceiver.evtRcvFrame().register(this);
        return this;
    }

    @Override
    public void onDestroy() {
        if (transceiver != null) {
            transceiver.evtRcvFrame().remove(this);
        }
    }

    @Override
    public void onEvent(Object sender, int evtType, final IFrameSdu4Rx evtData) {
        // onRcvCmd updates views, so it is posted to the UI thread whatever thread delivered the
        // frame.
        runOnUiThread(() -> onRcvCmd(evtType, evtData));
    }

    /**
     * Every item sees every received frame; implementations filter by cmdId.
     */
    protected abstract void onRcvCmd(int cmdId, IFrameSdu4Rx txSdu);

    /**
     * Returns true and shows a toast when no transceiver is set or it is not ready. Callers return
     * early in that case.
     */
    boolean isUnready() {
        if (transceiver == null || !transceiver.isReady()) {
            ToastUtil.info(getContext(), "Please connect to device to continue.").show();
            return true;
        }
        return false;
    }

    void toastOk() {
        ToastUtil.info(getContext(), "Set successfully.").show();
    }

    void toastFailed() {
        ToastUtil.info(getContext(), "Set failed.").show();
    }
}
