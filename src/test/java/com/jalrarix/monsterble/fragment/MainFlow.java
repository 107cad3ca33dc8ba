/*
 * Base for the main-flow screen tests: setUp builds two speaker objects in group GID, A master and
 * B member, then starts the main activity on its model list. The speakers advertise only when a
 * subclass calls openScanList, and openDashboard continues from there by tapping A's TX arrow and
 * waiting for the dashboard. The shared helpers click and then let half a second pass, reach rows
 * of the latest popup, step time frame by frame for views that keep posting work, save popup
 * pictures, and poll conditions. tearDown dismisses any popup still showing, stops the activity
 * and then the controller.
 */
package com.jalrarix.monsterble.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.jalrarix.monsterble.MonsterMainActivity;
import com.jalrarix.monsterble.ezplay2.R;
import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.model.MonsterBleDeviceConfigType;
import com.ti.ble.protocol.MonsterBleController;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import java.util.List;
import java.util.function.BooleanSupplier;

import common.AppState;
import standin.Speaker;
import tour.Host;
import tour.Screens;

/**
 * Shared path of the main-flow tests: the app opened from its main screen, a model tapped in the model list, the
 * scan list of two stand-in speakers (A the master of group GID, B its member), and the dashboard joined from A's
 * TX row, as a new user drives it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class MainFlow {
    protected static final String A = "00:11:22:33:44:7A";
    protected static final String B = "00:11:22:33:44:7B";
    /**
     * Equal to the last byte of A's address; plain groups take their id from the header's address.
     */
    protected static final int GID = 0x7A;
    /**
     * Process-wide controller, stopped before and after each test so no connection carries over.
     */
    protected final MonsterBleController ble = MonsterBleController.getInstance();
    protected MonsterMainActivity main;
    protected ActivityController<MonsterMainActivity> host;
    protected Speaker a;
    protected Speaker b;

    @Before
    public void setUp() {
        ble.stopController();
        Host.prepare();
        // Static app state is reset before the activity is built, so it starts on the model list
        // with default settings.
        AppState.currentModel = 0;
        AppState.viewMode = 0;
        a = new Speaker(A, MonsterBleDeviceConfigType.LUNA, 0x000101, GID, true);
        b = new Speaker(B, MonsterBleDeviceConfigType.LUNA, 0x000102, GID, false);
        // Only A gets a name, for the tests that show or rename it.
        a.name = "Kitchen";
        host = Robolectric.buildActivity(MonsterMainActivity.class).setup();
        main = host.get();
    }

    @After
    public void tearDown() {
        PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (tip != null && tip.isShowing()) {
            tip.dismiss(); // the speaker list's rename tip is kept in a static field until dismissed
        }
        if (!main.isFinishing()) {
            host.pause().stop(); // its screens leave the (process-wide) event bus
        }
        ble.stopController();
    }

    /** Taps the model list's row (0 LUNA, 1 SOLARX) and waits for the scan list's first rescan. */
    protected GroupFragment openScanList(int row) {
        // Advertising only starts here, so a test that stays on the model list sees no speakers.
        a.advertise();
        b.advertise();
        ListView models = top().getView().findViewById(R.id.listView);
        // The row index serves as both the item position and the item id.
        models.performItemClick(models.getChildAt(row), row, row);
        Screens.idle(12000); // the first rescan runs after 1 s, the list shows its result 10 s later
        // The scan list is the page on top once the model row has been tapped.
        return (GroupFragment) top();
    }

    /** The scan list, then A's TX row arrow: the connect dialog ends on the dashboard. */
    protected TabMainFragment openDashboard() {
        return openDashboard(0);
    }

    /** The same, after the model list's row (0 LUNA, 1 SOLARX). */
    protected TabMainFragment openDashboard(int model) {
        GroupFragment group = openScanList(model);
        // A is already master of GID, so its TX arrow connects the group directly.
        row(group, R.id.crontab_lv, A).findViewById(R.id.listitemarrow_btn).performClick();
        waitFor("the dashboard", () -> top() instanceof TabMainFragment);
        // Four more seconds after the dashboard appears let its rows and state fill.
        Screens.idle(4000);
        return (TabMainFragment) top();
    }

    protected Fragment top() {
        FragmentManager fm = main.getSupportFragmentManager();
        List<Fragment> all = fm.getFragments();
        // The most recently added page; an empty fragment list would throw.
        return all.get(all.size() - 1);
    }

    /** The row of that speaker in a list (the rows are laid out as drawn). */
    protected static View row(Fragment page, int listId, String mac) {
        ListView list = page.getView().findViewById(listId);
        // The list makes its children only after a layout pass at 720x1280, so only rows on that
        // screen can be found; null means none matched.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child i sits at adapter position first-visible + i.
            Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (item instanceof BleDeviceBase && ((BleDeviceBase) item).getAddress().equals(mac)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    protected static void click(View v) {
        v.performClick();
        // Half a second lets the work the click posted run before the caller goes on.
        Screens.idle(500);
    }

    protected static void click(Fragment page, int id) {
        click(page.getView().findViewById(id));
    }

    /** Taps a row of the popup window shown last (settings menu, source switch). */
    protected static void popupRow(int id) {
        // Must be called after the popup is shown, since it acts on the latest popup of the
        // application.
        click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id));
    }

    /**
     * Lets time pass frame by frame (16 ms), running at most 50 due messages per frame: a view that animates by
     * posting itself with no delay (the pull-to-refresh frame) would keep Screens.idle at one instant forever.
     */
    protected static void frames(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Time is measured on the system clock that Robolectric controls, which only moves when
        // advanced below.
        long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end) {
            for (int n = 0; n < 50; n++) {
                long next = looper.getNextScheduledTaskTime().toMillis();
                // Stops early when no task is scheduled (time 0) or the next one is not yet due.
                if (next == 0 || next > SystemClock.uptimeMillis()) {
                    break;
                }
                looper.runOneTask();
            }
            // Each pass advances 16 ms, so frames(100) runs seven passes, at 0, 16 and on to 96
            // ms, and leaves the clock 112 ms ahead.
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
        }
    }

    /** Saves a picture of the popup window shown last (its content drawn on the window's dark background). */
    static void savePopup(String name) throws IOException {
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // AT_MOST lets the content take its own size up to 720x1280, and the picture has exactly
        // that size.
        content.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        // Filled before drawing so transparent parts of the content show a dark background.
        bitmap.eraseColor(0xFF121212);
        content.draw(new Canvas(bitmap));
        // The folder is made if missing, and the file goes under target/screens by name, replacing
        // one of the same name.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            // PNG is lossless, so the quality argument does not change the picture.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Lets time pass, a second at a time, until the condition holds (at most two minutes). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        int t = 0;
        // At most 119 one-second steps pass before the assertion fails, naming what was awaited.
        while (!condition.getAsBoolean()) {
            assertTrue("waiting for " + what, ++t < 120);
            Screens.idle(1000);
        }
    }
}
