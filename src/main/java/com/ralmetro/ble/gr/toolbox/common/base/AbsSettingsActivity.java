/*
 * A settings screen whose subclass supplies the content fragment. That fragment is placed over the
 * window's whole content area, and the up arrow in the action bar closes the screen.
 */
package com.ralmetro.ble.gr.toolbox.common.base;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

/**
 * A settings screen with an up arrow. Its content is either an androidx fragment or a framework
 * (android.app) fragment, hence the Object type.
 */
public abstract class AbsSettingsActivity extends BaseActivity {

    protected abstract Object onCreateContentFragment();

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Only on a fresh start, because after recreation the fragment manager restores the
        // fragment it already holds, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            Object fragment = onCreateContentFragment();
            if (fragment instanceof Fragment) {
                getSupportFragmentManager().beginTransaction().replace(android.R.id.content, (Fragment) fragment).commit();
            } else {
                // Anything that is not an androidx fragment is cast to a framework fragment, so a
                // subclass must return one of the two kinds.
                getFragmentManager().beginTransaction().replace(android.R.id.content, (android.app.Fragment) fragment).commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
