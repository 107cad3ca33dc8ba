/*
 * Checks where ActivityLoadingFirst sends the user by launching it and reading either the next
 * started intent or the latest dialog. Each test starts from Host.prepare and changes one thing
 * first: the isFirstEnterGroup flag, the adapter's enabled state or the BLE system feature.
 */
package com.jalrarix.monsterble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tour.Host;
import tour.Screens;
import util.PreferenceHelper;

/** The launcher's routes: first use, later launches, Bluetooth off, no BLE. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private Application app;

    @Before
    public void setUp() {
        app = Host.prepare();
    }

    private Intent launch() {
        // The 7000 ms idle after setup lets the launcher's delayed route run. The returned intent
        // is null when nothing was started.
        ActivityController<ActivityLoadingFirst> c = Robolectric.buildActivity(ActivityLoadingFirst.class).setup();
        Screens.idle(7000);
        return shadowOf(c.get()).getNextStartedActivity();
    }

    @Test
    public void freshInstallOpensFirstUse() {
        Intent next = launch();
        assertNotNull(next);
        assertEquals(MonsterFirstUseActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void laterLaunchOpensMain() {
        PreferenceHelper.put(app, "isFirstEnterGroup", false);
        Intent next = launch();
        assertNotNull(next);
        assertEquals(MonsterMainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backDuringTheWaitOpensNothing() {
        ActivityController<ActivityLoadingFirst> c = Robolectric.buildActivity(ActivityLoadingFirst.class).setup();
        // Back is pressed and the activity destroyed before the wait has passed. The null check
        // therefore requires any pending start to be dropped.
        c.get().onBackPressed();
        c.pause().stop().destroy();
        Screens.idle(7000);
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    @Test
    public void bluetoothOffAsksToEnable() {
        // With the adapter disabled before launch, the launcher asks for Bluetooth through
        // ACTION_REQUEST_ENABLE instead of opening a screen.
        shadowOf(Host.adapter()).setEnabled(false);
        Intent next = launch();
        assertNotNull(next);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, next.getAction());
    }

    @Test
    public void noBleShowsNotSupported() {
        // With FEATURE_BLUETOOTH_LE reported absent, the intent from launch is ignored and only a
        // showing AlertDialog is required.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        launch();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
