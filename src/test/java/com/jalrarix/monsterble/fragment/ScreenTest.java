/*
 * Builds the common fixture of the screen tests on the MonsterBleController singleton: open()
 * resets the controller, builds MonsterMainActivity, lets a Speaker advertise and be connected and
 * read, selects it and starts the page from the top fragment. The helpers after it act on that
 * page and on the Robolectric shadows: view() and find() search the page's own view tree, while
 * click(), touch() and popupRow() act and then idle so writes reach the speaker. dialog() and
 * record() read back the results. tearDown stops the controller again, because the singleton
 * outlives each test.
 */
package com.jalrarix.monsterble.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalrarix.monsterble.MonsterMainActivity;
import com.jalrarix.monsterble.ezplay2.R;
import com.ti.ble.model.MonsterBleDeviceConfigType;
import com.ti.ble.protocol.MonsterBleController;
import com.ti.ble.protocol.MonsterGattServiceAttr;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import me.yokeyword.fragmentation.SupportFragment;
import standin.Speaker;
import tour.Host;
import tour.Screens;

/**
 * Shared setup of the per-model screen tests: MonsterMainActivity with one stand-in speaker of the model connected
 * and selected (as the dashboard leaves it), and the product screen started on top, as the dashboard's arrow does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp") // a phone's screen, so the pages' lists show all their rows
public abstract class ScreenTest {
    protected static final String MAC = "00:11:22:33:44:20";
    /**
     * The same value goes to the Speaker and to selectGroup, so the group the controller connects
     * is the one the speaker is built with.
     */
    private static final int GID = 0x0000C1;
    /**
     * A singleton shared by every test that keeps its state between them, hence the stopController
     * calls at the start of open() and in tearDown.
     */
    protected final MonsterBleController ble = MonsterBleController.getInstance();
    protected Speaker speaker;
    /** Whether the speaker is its group's master (set before open). */
    protected boolean master = true;
    protected MonsterMainActivity main;

    /** Connects a speaker of that model, selects it and starts the page. */
    protected <T extends SupportFragment> T open(MonsterBleDeviceConfigType model, T page) {
        // Clears whatever an earlier test left in the singleton before the host and the activity
        // are built.
        ble.stopController();
        Host.prepare();
        // The speaker is built here, so master has to be set before open(); the controller learns
        // of it only through the advert below.
        speaker = new Speaker(MAC, model, 0x000120, GID, master);
        main = Robolectric.buildActivity(MonsterMainActivity.class).setup().get();
        ble.setProductAttr(model.getMonsterProductModelAttr());
        ble.selectGroup(GID); // the dashboard connects the chosen group
        // The rescan starts before advertise(), and the 3000 ms idle lets the speaker be found and
        // connected before the reads are sent.
        ble.requestRescan();
        speaker.advertise();
        Screens.idle(3000);
        ble.readSystemState(MAC); // the dashboard reads power/source, volume and light on connect
        ble.readVolume(MAC);
        ble.readLightSettings(MAC);
        Screens.idle(1000);
        // Set only after the connection and the reads have settled, so the page starts with the
        // speaker's state already known.
        ble.setSelectedDevice(ble.getDevice(MAC));
        FragmentManager fm = main.getSupportFragmentManager();
        ((SupportFragment) fm.getFragments().get(fm.getFragments().size() - 1)).start(page);
        Screens.idle(1000);
        return page;
    }

    @After
    public void tearDown() {
        ble.stopController();
    }

    /**
     * Returns the first direct child fragment of host that is an instance of type, or null if
     * there is none; children of those children are not searched.
     */
    protected static <T extends Fragment> T child(Fragment host, Class<T> type) {
        for (Fragment f : host.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** The page's own view of that id (not one inside the child pages of its fl_container). */
    protected static <T extends View> T view(Fragment page, int id) {
        return find(page.getView(), id);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, int id) {
        // The id is checked before the fl_container test, so fl_container itself can still be
        // found; only its descendants are skipped.
        if (v.getId() == id) {
            return (T) v;
        }
        if (v instanceof ViewGroup && v.getId() != R.id.fl_container) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a view, then lets the write reach the speaker and its notification come back. */
    protected static void click(Fragment page, int id) {
        // view() returns null for an id the page doesn't hold, so this call then throws a
        // NullPointerException.
        view(page, id).performClick();
        Screens.idle(500);
    }

    /** A tap (down and up) at a point of the view given as fractions of its width and height. */
    protected static void touch(View v, float fx, float fy) {
        long t = SystemClock.uptimeMillis();
        // Example: fx 0.5 and fy 0.25 on a 200 x 80 view tap at (100, 20), in the view's own
        // coordinates.
        float x = v.getWidth() * fx;
        float y = v.getHeight() * fy;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event is stamped 50 ms after the down, well under the long-press timeout, so the
        // pair is handled as a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Screens.idle(500);
    }

    /** Lets 800 ms pass frame by frame, drawing the window each time (scrolling views move while drawn). */
    protected void frames() {
        View root = main.getWindow().getDecorView();
        // One bitmap the size of the decor view is reused for all eight draws; the window must
        // already be laid out, since createBitmap rejects a zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Eight steps of 100 ms make the 800 ms.
        for (int i = 0; i < 8; i++) {
            Screens.idle(100);
            root.draw(canvas);
        }
    }

    /** Taps a row of the popup window shown last (source switch, settings menu). */
    protected static void popupRow(int id) {
        // Uses the application shadow's latest popup, so the row has to belong to the popup opened
        // most recently.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id)
                .performClick();
        Screens.idle(500);
    }

    /** The dialog shown last. */
    protected static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or the last one is no longer showing; a showing dialog is
        // cast to AlertDialog, so it has to be one.
        return d != null && d.isShowing() ? (AlertDialog) d : null;
    }

    protected byte[] record(MonsterGattServiceAttr attr) {
        return speaker.record(attr);
    }
}
