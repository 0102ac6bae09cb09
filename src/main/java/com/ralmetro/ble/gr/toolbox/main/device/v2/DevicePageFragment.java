/*
 * Hosts the device page's tab strip and content area, restores saved tabs, and then opens a device
 * scanner tab that cannot be closed. Calls to stopScanDevice are forwarded to that scanner.
 */
package com.ralmetro.ble.gr.toolbox.main.device.v2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ralmetro.ble.gr.toolbox.main.R;
import com.ralmetro.ble.gr.toolbox.main.device.scan.DeviceScanFragment;
import com.ralmetro.ble.libuihelper.fragment.TabContainer;

import java.util.List;

public class DevicePageFragment extends Fragment {
    private TabContainer tabContainer;

    private DeviceScanFragment scannerFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.toolbox_fragment_device_page, container, false);
        tabContainer = new TabContainer(inflater.getContext(), getChildFragmentManager());
        RecyclerView rv = view.findViewById(android.R.id.tabs);
        FrameLayout layout = view.findViewById(android.R.id.tabcontent);
        tabContainer.setContainerView(rv, layout);
        // Tabs are restored before initView, so a scanner saved with them is reused rather than a
        // second one being added.
        tabContainer.restoreInstanceState(savedInstanceState);
        this.setHasOptionsMenu(true);

        this.initView(view);
        return view;
    }

    private void initView(View ignoredView) {
        // The scanner restored with the tabs is kept; a new one is created only when there is none.
        List<DeviceScanFragment> restored = tabContainer.getFragments(DeviceScanFragment.class, null);
        // The first restored scanner is used when one exists.
        scannerFragment = restored.isEmpty() ? new DeviceScanFragment() : restored.get(0);

        scannerFragment.setClosable(false);
        scannerFragment.setTabTitle("SCANNER");

        tabContainer.openFragment(scannerFragment);
    }

    public void stopScanDevice() {
        // Does nothing when called before initView has set the scanner.
        if (scannerFragment != null) {
            scannerFragment.stopScanDevice();
        }
    }
}
