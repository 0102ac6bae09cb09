/*
 * Robolectric tests drive GuideActivity through a first launch, where the policy panel and four
 * pages appear, and through later launches. Agreement is remembered between launches within a
 * test, so the second and third launches in the first test depend on the agree click before them.
 * Disagreement is not remembered, so the panel comes back. The launch helper builds each activity
 * with the given intent.
 */
package com.ralmetro.ble.gr.toolbox.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.ralmetro.ble.gr.toolbox.main.guide.GuideActivity;
import com.ralmetro.ble.gr.toolbox.main.guide.PolicyDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The first start with its policy panel, and later starts.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    /**
     * setup() runs the activity through create, start and resume, so its views exist and can be
     * clicked before any assertion.
     */
    private static ActivityController<GuideActivity> launch(Intent intent) {
        return Robolectric.buildActivity(GuideActivity.class, intent).setup();
    }

    @Test
    public void firstStartPagesAndAgreementIsRemembered() {
        GuideActivity guide = launch(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals(View.VISIBLE, guide.findViewById(R.id.guide_policy_ll).getVisibility());
        ViewPager pager = guide.findViewById(R.id.guide_vp);
        assertEquals(4, pager.getAdapter().getCount());
        // Index 3 is the last of the four pages counted just above, where the guide line becomes
        // visible.
        pager.setCurrentItem(3);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.guide_line).getVisibility());
        guide.findViewById(R.id.privacy_policy_tv).performClick();
        // Running the posted main-looper work lets the dialog fragment shown by the click be
        // committed before it is looked up by its tag.
        shadowOf(guide.getMainLooper()).idle();
        assertTrue(guide.getSupportFragmentManager().findFragmentByTag("PolicyDialog") instanceof PolicyDialog);

        guide.findViewById(R.id.guide_agree_btn).performClick();
        // Agreeing both starts MainActivity and finishes the guide, so the next launch below has
        // nothing left to show.
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());

        // The next launcher start goes straight on.
        GuideActivity again = launch(new Intent(Intent.ACTION_MAIN)).get();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

        // Reopened from the settings, the pages show again.
        GuideActivity reopened = launch(new Intent().putExtra(GuideActivity.GUIDE_SHOW, true)).get();
        // With GUIDE_SHOW set the activity stays open even after agreement, and shows its start
        // button instead of moving on.
        assertFalse(reopened.isFinishing());
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.guide_ib_start).getVisibility());
    }

    @Test
    public void disagreeClosesAndThePanelComesBack() {
        GuideActivity guide = launch(new Intent(Intent.ACTION_MAIN)).get();
        guide.findViewById(R.id.guide_disagree_btn).performClick();
        assertTrue(guide.isFinishing());
        // Disagreeing finishes without starting anything, so the shadow has no pending intent and
        // returns null.
        assertEquals(null, shadowOf(guide).getNextStartedActivity());

        GuideActivity again = launch(new Intent(Intent.ACTION_MAIN)).get();
        // A fresh launch after disagreement shows the policy panel again, because only agreement
        // is stored.
        assertEquals(View.VISIBLE, again.findViewById(R.id.guide_policy_ll).getVisibility());
    }
}
