/*
 * Drives MonsterMainActivity under Robolectric the way a user from the launcher would: the
 * permission and location checks at start, Bluetooth power broadcasts, the toolbar settings popup,
 * recreation, back navigation, and the path from the model list to the scan list. Each test starts
 * from the activity, controller and BLE state that MainFlow prepares (main, host, ble, top()). It
 * then acts and advances the looper with Screens.idle, so broadcasts, timers and scans run before
 * anything is asserted. Paths that end in System.exit run inside exits, which turns the exit into
 * an exception the test can observe, so the JVM keeps running.
 */
package com.jalrarix.monsterble.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarix.monsterble.MonsterMainActivity;
import com.jalrarix.monsterble.ezplay2.R;
import com.ti.ble.model.MonsterBleDeviceConfigType;
import com.ti.ble.protocol.MonsterProductModelAttr;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import common.AppState;
import standin.Speaker;
import tour.Screens;

/**
 * The main host (MonsterMainActivity), the model list, the scan list and the settings menu, as a new user meets them
 * from the launcher, against stand-in speakers.
 */
public class MainScreensTest extends MainFlow {
    /** Thrown in place of the JVM's exit, so a test can see the app leave. */
    private static final class Exit extends SecurityException {
    }

    /** Runs an action that should end in System.exit; true if it did. */
    private static boolean exits(Runnable action) {
        // The current manager is kept so the finally block can put it back; otherwise every later
        // test would run under the manager that throws.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // checkExit is called before the JVM halts, so throwing here turns System.exit
                // into an Exit that unwinds to the catch below.
                throw new Exit();
            }

            // The empty check lets every other permission through, so the action and the restore
            // in finally run as they would with no manager.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        // An action that returns normally gives false, and only an Exit reaching the catch gives
        // true. Any other exception passes through to the test after the manager is restored.
        try {
            action.run();
            return false;
        } catch (Exit e) {
            return true;
        } finally {
            System.setSecurityManager(before);
        }
    }

    /**
     * Casts whatever has that id to TextView; if the id is missing from root, the getText call
     * fails with a NullPointerException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Reads the resource id that Robolectric's shadow recorded when the drawable was created, so
     * pictures can be compared as R.drawable ids.
     */
    private static int picture(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void keepsTheScreenOnAndAsksForLocationClosingWhenDenied() {
        // The window of the activity that MainFlow already set up must carry FLAG_KEEP_SCREEN_ON.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are denied before a second activity is built, so that
        // activity's own setup requests them, coarse first and then fine.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        MonsterMainActivity fresh = Robolectric.buildActivity(MonsterMainActivity.class).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(fresh).getLastRequestedPermission().requestedPermissions);
        // Feeding the same request back with both results denied is what must make the fresh
        // activity finish.
        fresh.onRequestPermissionsResult(0, shadowOf(fresh).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(fresh.isFinishing());
    }

    @Test
    public void locationOffOpensTheLocationSettings() {
        // With both the GPS and the network provider off, a newly built activity must start the
        // system location settings screen as its next activity.
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<MonsterMainActivity> c = Robolectric.buildActivity(MonsterMainActivity.class).setup();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(c.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void bluetoothTurningOffWarnsAndOffLeaves() {
        Application app = RuntimeEnvironment.getApplication();
        // STATE_TURNING_OFF only shows a toast and the activity stays. The app leaves only when
        // STATE_OFF arrives inside exits.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        // The broadcast is delivered on the looper, so it must run before the toast can be read.
        Screens.idle(100);
        assertEquals(main.getString(R.string.bt_is_poweroff), ShadowToast.getTextOfLatestToast());
        assertTrue(exits(() -> {
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
            Screens.idle(100);
        }));
        // Once the exit is caught, the activity is still marked as finishing.
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsMenuFirmwareShowsTheVersionAndContactUsWritesAMail() throws Exception {
        // The settings popup is opened afresh before each row it is used for.
        click(top(), R.id.toolbarSettings);
        savePopup("t7-settings-menu");
        popupRow(R.id.txtFirmware);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .contains(main.getString(R.string.update_appversion_current)));
        // After the positive button is pressed and the looper has run, the firmware dialog must be
        // closed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle(100);
        assertTrue(!dialog.isShowing());
        click(top(), R.id.toolbarSettings);
        popupRow(R.id.txtContactUs);
        // Contact us must start an ACTION_SENDTO intent whose data has the mailto scheme.
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void aConfigurationChangeRecreatesTheScreenAndTheAppRunsOn() {
        // recreate runs the whole configuration-change cycle. main must be read again from host
        // because the old instance is destroyed.
        host.recreate();
        main = host.get();
        Screens.idle(100);
        // The process must not be killed, the device controller must survive, and the screen must
        // come back at the model list.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertNotNull(ble.getDeviceController());
        assertTrue(top() instanceof ModelListSelectFragment);
    }

    @Test
    public void backPopsAScreenAndTwoBacksAtTheModelListLeaveWithSpeakersConnected() throws Exception {
        // messageHandler is private in TabMainFragment, so reflection fetches the dashboard's
        // Handler. That lets the test check its queued messages after the dashboard is popped.
        Field timers = TabMainFragment.class.getDeclaredField("messageHandler");
        timers.setAccessible(true);
        android.os.Handler poll = (android.os.Handler) timers.get(openDashboard());
        // The order is fixed: the dashboard returns to GroupFragment, GroupFragment returns to the
        // model list, a first back there only shows a toast, and the second back exits.
        main.onBackPressed();
        Screens.idle(500);
        assertTrue(top() instanceof GroupFragment);
        assertFalse(poll.hasMessages(1055)); // the dashboard's 2 s poll ends with it
        // Popping the dashboard must not drop either connection.
        assertTrue(ble.isDeviceConnected(A) && ble.isDeviceConnected(B));
        main.onBackPressed();
        Screens.idle(500);
        assertTrue(top() instanceof ModelListSelectFragment);
        main.onBackPressed();
        assertEquals(main.getString(R.string.quit_one_more_keyback), ShadowToast.getTextOfLatestToast());
        assertTrue(exits(main::onBackPressed));
        host.pause().stop().destroy(); // stops the controller, which closes the links
        Screens.idle(500); // their closing broadcasts arrive
    }

    @Test
    public void lunaRowOpensTheScanListWithEachSpeakerAndItsRole() throws Exception {
        Screens.save(main, "t7-models");
        // A third speaker with group 0 starts advertising alongside the ones MainFlow prepared, so
        // its row shows the no-group case.
        Speaker c = new Speaker("00:11:22:33:44:7C", MonsterBleDeviceConfigType.LUNA, 0x000103, 0, false);
        c.advertise();
        // Choosing the first model row must set LUNA as the product and 96 as
        // AppState.currentModel before the scan list shows.
        GroupFragment group = openScanList(0);
        Screens.save(main, "t7-scan");
        assertEquals(MonsterProductModelAttr.LUNA, ble.getProductAttr());
        assertEquals(96, AppState.currentModel);
        View rowA = row(group, R.id.crontab_lv, A);
        // Each row's role is read from deviceTxRxMode_tv. The arrow shows on the TX row and on the
        // ungrouped row, and is hidden on the RX member.
        assertEquals("TX", text(rowA, R.id.deviceTxRxMode_tv));
        assertEquals(View.VISIBLE, rowA.findViewById(R.id.listitemarrow_btn).getVisibility());
        assertEquals("RX", text(row(group, R.id.crontab_lv, B), R.id.deviceTxRxMode_tv)); // A's group member
        assertEquals(View.INVISIBLE, row(group, R.id.crontab_lv, B).findViewById(R.id.listitemarrow_btn).getVisibility());
        assertEquals("TBD", text(row(group, R.id.crontab_lv, c.mac), R.id.deviceTxRxMode_tv)); // in no group
        assertEquals(View.VISIBLE, row(group, R.id.crontab_lv, c.mac).findViewById(R.id.listitemarrow_btn).getVisibility());
        // The signal line is built from the reported RSSI, giving "Signal strength -60dB".
        assertEquals("Signal strength -60dB", text(rowA, R.id.signalRssi_tv));
        assertNotNull(((ImageView) rowA.findViewById(R.id.batterlevel_Iv)).getDrawable());
        assertEquals(R.drawable.scandeviceluna, picture(group.getView().findViewById(R.id.pairtxdevicetop_iv)));
    }

    @Test
    public void solarxRowSetsTheModelAndTheScanListShowsIt() {
        // a and b are replaced with SOLARX speakers sharing GID, so the second model row finds
        // this model.
        a = new Speaker(A, MonsterBleDeviceConfigType.SOLARX, 0x000101, GID, true);
        b = new Speaker(B, MonsterBleDeviceConfigType.SOLARX, 0x000102, GID, false);
        // Opening the first row and backing out shows that choosing the second row afterwards
        // overrides the model, giving SOLARX and 97.
        openScanList(0);
        main.onBackPressed();
        Screens.idle(500);
        GroupFragment group = openScanList(1);
        assertEquals(MonsterProductModelAttr.SOLARX, ble.getProductAttr());
        assertEquals(97, AppState.currentModel);
        assertEquals(R.drawable.scandevicelunasolarx, picture(group.getView().findViewById(R.id.pairtxdevicetop_iv)));
        assertEquals(R.drawable.scandevicelunasolarx, picture(row(group, R.id.crontab_lv, A).findViewById(R.id.devicePic_iv)));
    }

    @Test
    public void scanListRescansOnTheButtonAndOnAPull() {
        GroupFragment group = openScanList(0);
        Speaker c = new Speaker("00:11:22:33:44:7C", MonsterBleDeviceConfigType.LUNA, 0x000103, 0, false);
        c.advertise();
        // The rescan button and, later, a downward pull each start a scan. The long idles give
        // each scan time to report before the rows are checked.
        click(group, R.id.reflashallscandevice_btn);
        Screens.idle(10500);
        assertNotNull(row(group, R.id.crontab_lv, c.mac));
        // After drop, the speaker's row must vanish on the next rescan while A's row stays.
        c.drop();
        ListView list = group.getView().findViewById(R.id.crontab_lv);
        long t = SystemClock.uptimeMillis();
        // A vertical drag on the list: down at y 10, a move to y 400 after 50 ms, and the finger
        // lifted after 100 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
        Screens.idle(11000);
        assertNull(row(group, R.id.crontab_lv, c.mac));
        assertNotNull(row(group, R.id.crontab_lv, A));
    }

    @Test
    public void scanListShowsASpeakerThatAppearsLater() {
        GroupFragment group = openScanList(0);
        Speaker c = new Speaker("00:11:22:33:44:7C", MonsterBleDeviceConfigType.LUNA, 0x000103, 0, false);
        c.advertise();
        // No button is pressed here. Idling 15 s lets the list's own scanning pick up the new
        // speaker.
        Screens.idle(15000);
        assertNotNull(row(group, R.id.crontab_lv, c.mac));
    }
}
