/*
 * Counts bytes and packets sent and received through characteristic events and shows the totals in
 * four labels. onEvent adds each notified payload to the receive totals and each written payload
 * to the send totals, but only between start and stop. Label refreshes are throttled: the first
 * event after a refresh posts run to the main looper 200 ms later, and further events in that
 * window only change the counters, so 50 events in 200 ms lead to a single refresh. A run that is
 * already posted still fires after stop.
 */
package com.ralmetro.ble.gr.toolbox.app.ths.cfg;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmetro.ble.gr.toolbox.app.ths.R;
import com.ralmetro.ble.libble.v2.gb.gatt.GBGattCharacteristic;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libcomx.util.HexStringBuilder;
import com.ralmetro.ble.libuihelper.config.AbsConfigItem;

public class ThsCfgStatistic extends AbsConfigItem implements IEventListener, Runnable {
    private TextView txBytesTv;
    private TextView txPacketsTv;
    private TextView rxBytesTv;
    private TextView rxPacketsTv;

    private long txBytes;
    private long txPackets;
    private long rxBytes;
    private long rxPackets;

    private HexStringBuilder txBytesStr = new HexStringBuilder(16);
    private HexStringBuilder txPacketsStr = new HexStringBuilder(16);
    private HexStringBuilder rxBytesStr = new HexStringBuilder(16);
    private HexStringBuilder rxPacketsStr = new HexStringBuilder(16);

    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private boolean busy = false;
    /**
     * Set by start and cleared by stop; while false, onEvent drops every event.
     */
    private boolean working = false;

    @Override
    protected void onCreate(ViewGroup container) {
        setContentView(R.layout.ths_cfg_statistic);

        txBytesTv = findViewById(R.id.ths_tx_bytes_tv);
        txPacketsTv = findViewById(R.id.ths_tx_packets_tv);
        rxBytesTv = findViewById(R.id.ths_rx_bytes_tv);
        rxPacketsTv = findViewById(R.id.ths_rx_packets_tv);
    }

    public void start() {
        txBytesTv.setText(null);
        txPacketsTv.setText(null);
        rxBytesTv.setText(null);
        rxPacketsTv.setText(null);

        txBytes = 0;
        txPackets = 0;
        rxBytes = 0;
        rxPackets = 0;

        working = true;
    }

    public void stop() {
        working = false;
    }

    @Override
    public void onEvent(Object src, int evtType, Object evtData) {
        if (!working) {
            return;
        }

        if (evtType == GBGattCharacteristic.EVT_NOTIFY) {
            // Received data
            rxBytes += ((byte[]) evtData).length;
            rxPackets++;
            updateUI();
        } else if (evtType == GBGattCharacteristic.EVT_WRITTEN) {
            // Sent data
            txBytes += ((byte[]) evtData).length;
            txPackets++;
            updateUI();
        }
    }

    /**
     * synchronized makes checking and setting busy one step, so events from several threads post
     * at most one pending refresh.
     */
    private synchronized void updateUI() {
        if (!busy) {
            busy = true;
            uiHandler.postDelayed(this, 200);
        }
    }

    @Override
    public void run() {
        synchronized (this){
            // busy is cleared before the counters are read, so an event that arrives during this
            // refresh schedules a new one and its count is not left off the screen.
            busy = false;
        }

        txBytesStr.clear().append(txBytes);
        txBytesTv.setText(txBytesStr);
        txPacketsStr.clear().append(txPackets);
        txPacketsTv.setText(txPacketsStr);
        rxBytesStr.clear().append(rxBytes);
        rxBytesTv.setText(rxBytesStr);
        rxPacketsStr.clear().append(rxPackets);
        rxPacketsTv.setText(rxPacketsStr);
    }

    @Override
    public void onDestroy() {

    }
}
