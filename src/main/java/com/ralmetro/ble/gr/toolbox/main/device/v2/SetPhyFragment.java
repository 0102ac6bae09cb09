/*
 * Lets the user choose preferred transmit and receive LE PHYs, plus a coded-PHY option, for the
 * connected target device, and then runs a procedure that applies them. onCreateView disables any
 * PHY the local adapter does not report as supported. It also subscribes to the device's state
 * events, so the dialog closes whenever the link is not connected. onClick turns the checked boxes
 * into PHY bit masks and hands them to onCreateProcedure, which subclasses can replace. A
 * TaskBusyDialog runs the resulting procedure.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.ralmetro.ble.gr.toolbox.common.util.ToastUtil;
import com.ralmetro.ble.gr.toolbox.main.R;
import com.ralmetro.ble.libble.v2.gb.GBRemoteDevice;
import com.ralmetro.ble.libble.v2.gb.procedure.GBProcedure;
import com.ralmetro.ble.libcomx.event.IEventListener;
import com.ralmetro.ble.libuihelper.ble.blecenter.BaseBleDeviceFragment;
import com.ralmetro.ble.libuihelper.dialog.TaskBusyDialog;
import com.ralmetro.ble.libuihelper.input.DebouncedClickListener;

public class SetPhyFragment extends BaseBleDeviceFragment implements View.OnClickListener, IEventListener<Object>, CompoundButton.OnCheckedChangeListener {
    private CheckBox txPhy1mCb;
    private CheckBox txPhy2mCb;
    private CheckBox txPhyCodedCb;
    private CheckBox rxPhy1mCb;
    private CheckBox rxPhy2mCb;
    private CheckBox rxPhyCodedCb;
    private RadioGroup codedPhyOptRg;
    private Button okBtn;
    private Button cancelBtn;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.toolbox_fragment_set_phy, container, false);

        txPhy1mCb = root.findViewById(R.id.toolbox_tx_1m_phy_cb);
        txPhy2mCb = root.findViewById(R.id.toolbox_tx_2m_phy_cb);
        txPhyCodedCb = root.findViewById(R.id.toolbox_tx_coded_phy_cb);
        rxPhy1mCb = root.findViewById(R.id.toolbox_rx_1m_phy_cb);
        rxPhy2mCb = root.findViewById(R.id.toolbox_rx_2m_phy_cb);
        rxPhyCodedCb = root.findViewById(R.id.toolbox_rx_coded_phy_cb);
        codedPhyOptRg = root.findViewById(R.id.toolbox_coded_opt_rg);
        okBtn = root.findViewById(R.id.toolbox_ok_btn);
        cancelBtn = root.findViewById(R.id.toolbox_cancel_btn);

        DebouncedClickListener listener = new DebouncedClickListener(this);
        okBtn.setOnClickListener(listener);
        cancelBtn.setOnClickListener(listener);

        codedPhyOptRg.check(R.id.toolbox_coded_opt_no_rb);
        // The listener is attached before the capability checks below, so the setChecked(false)
        // calls there also fire onCheckedChanged and grey out the coded options.
        txPhyCodedCb.setOnCheckedChangeListener(this);
        // Syncs the coded-option radio buttons with the checkbox's current state. onCheckedChanged
        // reads isChecked() itself, so the false argument is not used.
        onCheckedChanged(txPhyCodedCb, false);

        // Enable supported options.
        boolean supportLeCodedPhy = false;
        boolean supportLe2mPhy = false;
        // The adapter capability queries exist only from API 26. On older releases both flags stay
        // false, which takes the most restrictive branches below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            supportLeCodedPhy = adapter.isLeCodedPhySupported();
            supportLe2mPhy = adapter.isLe2MPhySupported();
        }
        if (!supportLeCodedPhy) {
            txPhyCodedCb.setChecked(false);
            rxPhyCodedCb.setChecked(false);
            txPhyCodedCb.setEnabled(false);
            rxPhyCodedCb.setEnabled(false);
        }
        if (!supportLe2mPhy) {
            txPhy2mCb.setChecked(false);
            txPhy2mCb.setEnabled(false);
            rxPhy2mCb.setChecked(false);
            rxPhy2mCb.setEnabled(false);
        }
        // With neither 2M nor coded available, only 1M is possible. Both 1M boxes are forced on
        // and locked, and OK is hidden, so only Cancel is left.
        if (!supportLeCodedPhy && !supportLe2mPhy) {
            txPhy1mCb.setChecked(true);
            txPhy1mCb.setEnabled(false);
            rxPhy1mCb.setChecked(true);
            rxPhy1mCb.setEnabled(false);
            okBtn.setEnabled(false);
            okBtn.setVisibility(View.GONE);
        }

        if (targetDevice != null) {
            GBRemoteDevice gatt = targetDevice.getGatt();
            // The dialog subscribes itself to connection-state changes through the base class's
            // uiEventDisposer. onEvent then closes it on any state other than connected.
            gatt.evtStateChanged().subEvent(this).setDisposer(uiEventDisposer).register(this);
            if (!gatt.isConnected()) {
                ToastUtil.info(inflater.getContext(), R.string.common_please_connect_device).show();
                dismiss();
            }
        }

        return root;
    }

    @Override
    public void onClick(View v) {
        if (v == okBtn) {
            dismiss();
            if (targetDevice != null) {
                int txPhy = 0;
                if (txPhy1mCb.isChecked()) {
                    // The Android PHY masks are distinct single bits, so adding them works like
                    // OR-ing them. Ticking all three tx boxes gives 1 + 2 + 4 = 7.
                    txPhy += BluetoothDevice.PHY_LE_1M_MASK;
                }
                if (txPhy2mCb.isChecked()) {
                    txPhy += BluetoothDevice.PHY_LE_2M_MASK;
                }
                if (txPhyCodedCb.isChecked()) {
                    txPhy += BluetoothDevice.PHY_LE_CODED_MASK;
                }
                int rxPhy = 0;
                if (rxPhy1mCb.isChecked()) {
                    rxPhy += BluetoothDevice.PHY_LE_1M_MASK;
                }
                if (rxPhy2mCb.isChecked()) {
                    rxPhy += BluetoothDevice.PHY_LE_2M_MASK;
                }
                if (rxPhyCodedCb.isChecked()) {
                    rxPhy += BluetoothDevice.PHY_LE_CODED_MASK;
                }
                // The option value is only set when tx coded is checked. S2 maps to 0x10000, S8 to
                // 0x20000, and any other choice leaves 0.
                int opt = 0;
                if (txPhyCodedCb.isChecked()) {
                    int button = codedPhyOptRg.getCheckedRadioButtonId();
                    if (button == R.id.toolbox_coded_opt_s2_rb) {
                        opt = 0x10000;
                    } else if (button == R.id.toolbox_coded_opt_s8_rb) {
                        opt = 0x20000;
                    }
                }
                // If no box is ticked on either side, nothing is sent. If only one side is empty,
                // that side falls back to 1M. For example, only rx 2M gives tx = 1, rx = 2.
                if (txPhy == 0 && rxPhy == 0) {
                    return;
                }
                if (txPhy == 0) {
                    txPhy = BluetoothDevice.PHY_LE_1M_MASK;
                }
                if (rxPhy == 0) {
                    rxPhy = BluetoothDevice.PHY_LE_1M_MASK;
                }

                // The procedure is run once under a busy dialog that closes itself when the task
                // ends.
                new TaskBusyDialog().setHost(getActivity()).bind(onCreateProcedure(targetDevice.getGatt(), txPhy, rxPhy, opt)).setOneshot().setAutoDismiss(true).startTask();
            }
        } else if (v == cancelBtn) {
            dismiss();
        }
    }

    @Override
    public void onEvent(Object src, int evtType, Object evtData) {
        // 106: state changed, 2: connected
        if (evtType == GBRemoteDevice.EVT_STATE_CHANGED) {
            if ((Integer) evtData != GBRemoteDevice.STATE_CONNECTED) {
                dismiss(); // If disconnected, dismiss.
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only txPhyCodedCb has this listener registered here. The rx coded box therefore never
        // changes the option buttons, which matches the option being read only for tx coded.
        if (buttonView == txPhyCodedCb) {
            boolean checked = txPhyCodedCb.isChecked();
            int childCount = codedPhyOptRg.getChildCount();
            for (int i = 0; i < childCount; i++) {
                codedPhyOptRg.getChildAt(i).setEnabled(checked);
            }
        }
    }

    /**
     * Clients can override this interface to create different procedure.
     */
    protected GBProcedure onCreateProcedure(GBRemoteDevice gatt, int txPhyMask, int rxPhyMask, int codedPhyOpt) {
        GBProcedure procedure = gatt.setPreferredPhy(txPhyMask, rxPhyMask, codedPhyOpt);
        procedure.setName(getString(R.string.toolbox_set_phy));
        return procedure;
    }
}
