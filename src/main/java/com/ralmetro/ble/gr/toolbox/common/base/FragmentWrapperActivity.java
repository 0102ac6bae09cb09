/*
 * Hosts a single fragment that fills the window content, with its action bar set from Intent
 * extras or from setActionBarTitle. start packs the fragment's class name, the up-arrow flag and
 * the caller's args into one Intent. onCreate reads them back, instantiates the fragment through
 * the fragment factory and gives it all extras as arguments, including the class name and the
 * flag. A subclass may instead set fragmentClass or fragmentInstance before calling
 * super.onCreate.
 */
package com.ralmetro.ble.gr.toolbox.common.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;

/**
 * A screen that shows one fragment: a prepared {@link #fragmentInstance}, else one built from
 * {@link #fragmentClass}, else from the class named in the Intent. The Intent extras become the
 * fragment's arguments.
 */
public class FragmentWrapperActivity extends BaseActivity {
    private static final String EXTRA_FRAGMENT_CLASS = "fragment_class";
    private static final String EXTRA_SHOW_HOME = "show_home";
    private static final String FRAGMENT_TAG = "wrapped_fragment";

    protected Class<? extends Fragment> fragmentClass;
    protected Fragment fragmentInstance;

    private boolean mShowHome = true;
    private CharSequence mTitle;

    /**
     * Opens a fragment of any class in this activity, with args as its arguments.
     *
     * @param showHome shows the up arrow in the action bar
     * @param unused   kept for the callers' form
     */
    public static void start(Activity from, Class<? extends Fragment> fragmentClass, boolean showHome, boolean unused, Bundle args) {
        Intent intent = new Intent(from, FragmentWrapperActivity.class);
        // The args go in first, so the class-name and show-home extras overwrite keys of the same
        // name in args.
        if (args != null) {
            intent.putExtras(args);
        }
        // The class travels as its name and is loaded again through FragmentFactory in onCreate.
        intent.putExtra(EXTRA_FRAGMENT_CLASS, fragmentClass.getName());
        intent.putExtra(EXTRA_SHOW_HOME, showHome);
        from.startActivity(intent);
    }

    /**
     * May be called before onCreate: the values are applied once the action bar exists.
     */
    protected void setActionBarTitle(boolean showHome, CharSequence title) {
        mShowHome = showHome;
        mTitle = title;
        // There is no action bar before onCreate, so the values wait until onCreate applies them.
        if (getSupportActionBar() != null) {
            applyActionBar();
        }
    }

    private void applyActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(mShowHome);
        // A null title leaves whatever the action bar already shows.
        if (mTitle != null) {
            getSupportActionBar().setTitle(mTitle);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The Intent's flag wins over one set earlier; the earlier value is only the default when
        // the extra is absent.
        mShowHome = intent.getBooleanExtra(EXTRA_SHOW_HOME, mShowHome);
        // The tool grids pass the tool's name under ProfileFragment.EXTRA, used as the title
        // until the fragment sets its own.
        if (mTitle == null) {
            mTitle = intent.getStringExtra("extra");
        }
        if (getSupportActionBar() != null) {
            applyActionBar();
        }

        // On recreation the fragment manager restores the tagged fragment, so a new fragment is
        // made only when none is found.
        Fragment shown = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (shown == null) {
            if (fragmentInstance == null) {
                if (fragmentClass == null && intent.hasExtra(EXTRA_FRAGMENT_CLASS)) {
                    fragmentClass = FragmentFactory.loadFragmentClass(getClassLoader(), intent.getStringExtra(EXTRA_FRAGMENT_CLASS));
                }
                // The default factory builds through the no-argument constructor, so the class
                // needs a public one.
                fragmentInstance = getSupportFragmentManager().getFragmentFactory()
                        .instantiate(getClassLoader(), fragmentClass.getName());
            }
            // Arguments already set on a prepared instance are kept; otherwise the fragment gets a
            // copy of all the extras.
            if (fragmentInstance.getArguments() == null && intent.getExtras() != null) {
                fragmentInstance.setArguments(new Bundle(intent.getExtras()));
            }
            // commitNow attaches the fragment before onCreate returns.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragmentInstance, FRAGMENT_TAG)
                    .commitNow();
        } else {
            // Restored by the fragment manager.
            fragmentInstance = shown;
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
