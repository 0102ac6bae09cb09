/*
 * Tests the main screen's tab pages, each tool grid and the about menu that follows the current
 * tab. checkGrid switches to a tab, finds the fragment that is now visible, checks its grid's size
 * and ordering, opens the first tool and reads the about dialog. The profile fragment is detached
 * and reattached first, so its view is rebuilt before it is checked. The settings tab is checked
 * last for its title and theme row.
 */
package com.ralmetro.ble.gr.toolbox.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralmetro.ble.gr.toolbox.toolinterface.ITool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The four pages, the sorted tool grids that open their tools, and the about menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Opens the first tool and then the about dialog. Started intents and the latest dialog are
     * read from the shadows, so each call needs the activity to have no leftover started intent
     * from before.
     */
    private static void checkGrid(MainActivity main, int tab, int pageCount, int aboutText) {
        main.findViewById(tab).performClick();
        shadowOf(main.getMainLooper()).idle();
        Fragment page = null;
        // The last visible fragment wins; if none is visible, page stays null and requireView
        // throws a NullPointerException.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) page = f;
        }
        GridView grid = page.requireView().findViewById(R.id.profile_grid);
        assertEquals(pageCount, grid.getAdapter().getCount());
        // Compares neighbours pairwise on the resolved names, so the order depends on the current
        // locale's strings; with 5 tools it makes 4 comparisons.
        for (int i = 1; i < pageCount; i++) {
            String previous = main.getString(((ITool) grid.getAdapter().getItem(i - 1)).getNameResId());
            assertTrue(previous.compareTo(main.getString(((ITool) grid.getAdapter().getItem(i)).getNameResId())) <= 0);
        }
        // A null view with position 0 and id 0 is enough for the grid's item click listener.
        grid.performItemClick(null, 0, 0);
        assertEquals(((ITool) grid.getAdapter().getItem(0)).getActivityClass().getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.about_dj);
        Dialog about = ShadowDialog.getLatestDialog();
        // The about text differs per tab, which is why each call passes its own string resource.
        assertEquals(main.getString(aboutText), ((TextView) about.findViewById(android.R.id.message)).getText().toString());
        about.dismiss();
    }

    @Test
    public void pagesSwitchAndToolGridsOpenTools() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main.getString(R.string.main_tab_device), main.getSupportActionBar().getTitle());

        // The profile page keeps its five tools when its view is made again.
        Fragment profile = main.getSupportFragmentManager().findFragmentByTag("profile");
        // Detach and attach destroy and rebuild the fragment's view while keeping the same
        // fragment instance, so the count of 5 below shows the tool list survives a rebuilt view.
        main.getSupportFragmentManager().beginTransaction().detach(profile).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(profile).commitNow();
        checkGrid(main, R.id.main_tab_profile, 5, R.string.about_profile);
        checkGrid(main, R.id.main_tab_app, 7, R.string.about_application);

        main.findViewById(R.id.main_tab_setting).performClick();
        assertEquals(main.getString(R.string.main_tab_setting), main.getSupportActionBar().getTitle());
        assertTrue(main.findViewById(R.id.set_layout_theme).isShown());
    }
}
