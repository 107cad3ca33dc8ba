/*
 * Drives the first-use activity under Robolectric by clicking its views, then checks three things:
 * which support fragment is on top, what was written to preferences, and which activity was
 * started next. setUp gets the application from Host.prepare, builds MonsterFirstUseActivity and
 * calls Screens.idle, so the first page is attached before any test clicks. Every click is
 * followed by a 500 ms Screens.idle, and top() then reads the fragment manager. The last test also
 * builds the main and launcher activities from the recorded intents, so one run covers the first
 * launch and a later one.
 */
package com.jalrarix.monsterble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.jalrarix.monsterble.ezplay2.R;
import com.jalrarix.monsterble.fragment.FirstUseContinueFragment;
import com.jalrarix.monsterble.fragment.FirstUseHelpBTFragment;
import com.jalrarix.monsterble.fragment.FirstUseTryingFragment;
import com.jalrarix.monsterble.fragment.ModelListSelectFragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tour.Host;
import tour.Screens;
import util.PreferenceHelper;

/** The first-use pages: Trying, Continue (safety guide, help), Bluetooth help; Continue leads on to the model list. */
@RunWith(RobolectricTestRunner.class)
public class FirstUseTest {
    private Application app;
    private Activity firstUse;

    @Before
    public void setUp() {
        // The Application is kept so that preference reads in the tests use the same context the
        // activity writes through.
        app = Host.prepare();
        // setup() runs create, start, resume and visible in that order, so the first page's views
        // exist before the idle.
        firstUse = Robolectric.buildActivity(MonsterFirstUseActivity.class).setup().get();
        Screens.idle(100);
    }

    private Class<?> top() {
        return top(firstUse);
    }

    /** The class of the last added fragment that is shown. */
    private static Class<?> top(Activity activity) {
        // The list is walked from its end, so when pages are stacked the newest one that is added
        // and not hidden wins. It returns null when none qualifies, and an assertEquals against a
        // class then fails with a null actual value.
        List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i).isAdded() && !fragments.get(i).isHidden()) {
                return fragments.get(i).getClass();
            }
        }
        return null;
    }

    private void click(int id) {
        // Activity.findViewById searches every attached view, so the id must be on screen. A
        // missing id throws NullPointerException here instead of failing an assertion.
        firstUse.findViewById(id).performClick();
        Screens.idle(500);
    }

    @Test
    public void tryingYesOpensContinue() {
        assertEquals(FirstUseTryingFragment.class, top());
        click(R.id.btnTryingYes);
        assertEquals(FirstUseContinueFragment.class, top());
        assertTrue(firstUse.findViewById(R.id.btnContinue).isShown());
    }

    @Test
    public void tryingNoOpensTheSupportPageInABrowser() {
        click(R.id.viewTryingNo);
        Intent browser = shadowOf(firstUse).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Only the scheme is checked. The page stays on top because the browser is a separate
        // activity.
        assertEquals("http", browser.getData().getScheme());
        assertEquals(FirstUseTryingFragment.class, top());
    }

    @Test
    public void agreeStoresFirstEnterAppOnlyWhenChecked() {
        click(R.id.btnTryingYes);
        // The first agree happens with the checkbox unchecked, so the flag must still read true.
        // The default passed to get is true, so a key that was never written also reads true.
        click(R.id.agreeSafetyGuide_btn);
        assertTrue((Boolean) PreferenceHelper.get(app, "isFirstEnterApp", true));
        click(R.id.checkBox_btn);
        click(R.id.agreeSafetyGuide_btn);
        assertFalse((Boolean) PreferenceHelper.get(app, "isFirstEnterApp", true));
    }

    @Test
    public void helpToggleOpensTheBluetoothHelpPage() {
        click(R.id.btnTryingYes);
        click(R.id.btnContinueHelp);
        // Tapping help swaps the two views: continueHelpBtn_page goes GONE and helpBtn_page
        // becomes VISIBLE.
        assertEquals(View.GONE, firstUse.findViewById(R.id.continueHelpBtn_page).getVisibility());
        assertEquals(View.VISIBLE, firstUse.findViewById(R.id.helpBtn_page).getVisibility());
        click(R.id.helpBtn_page);
        assertEquals(FirstUseHelpBTFragment.class, top());
        // Back must pop only the Bluetooth help page, leaving the continue page on top with its
        // help view visible again.
        firstUse.onBackPressed();
        Screens.idle(500);
        assertEquals(FirstUseContinueFragment.class, top());
        assertEquals(View.VISIBLE, firstUse.findViewById(R.id.continueHelpBtn_page).getVisibility());
    }

    @Test
    public void continueOpensTheModelListAndLaterLaunchesSkipFirstUse() {
        click(R.id.btnTryingYes);
        click(R.id.btnContinue);
        // Reading with a true default shows that continue actually wrote false, not merely left
        // the key absent.
        assertFalse((Boolean) PreferenceHelper.get(app, "isFirstEnterGroup", true));
        Intent next = shadowOf(firstUse).getNextStartedActivity();
        assertEquals(MonsterMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(firstUse.isFinishing());
        // The main activity is built from the exact intent continue started, so any extras it
        // carries reach it.
        Activity main = Robolectric.buildActivity(MonsterMainActivity.class, next).setup().get();
        Screens.idle(500);
        assertEquals(ModelListSelectFragment.class, top(main));
        assertNotNull(main.findViewById(R.id.listView));

        // This launcher sees the flag written above, so after its 7000 ms wait it starts
        // MonsterMainActivity and not the first-use activity.
        Activity launcher = Robolectric.buildActivity(ActivityLoadingFirst.class).setup().get();
        Screens.idle(7000);
        next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MonsterMainActivity.class.getName(), next.getComponent().getClassName());
    }
}
