/*
 * Shows the relay screen by giving the base wrapper activity RelayFragment as its fragment class.
 */
package com.ralmetro.ble.gr.toolbox.app.relay;

import android.os.Bundle;

import com.ralmetro.ble.gr.toolbox.common.base.FragmentWrapperActivity;

public class RelayActivity extends FragmentWrapperActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Assigned before super.onCreate, so the base activity's creation code finds it set.
        fragmentClass = RelayFragment.class;
        super.onCreate(savedInstanceState);
    }
}
