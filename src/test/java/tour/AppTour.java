/*
 * Walks through the app's screens in one long test. Each activity is built by hand from the intent
 * the previous one started, since Robolectric records started activities instead of launching
 * them. Host.prepare runs first so permissions, Bluetooth and the bound services are ready.
 * Screens.idle then advances the main looper by fixed spans so timers and scans can fire, and
 * Screens.save draws each screen reached to a PNG. The mesh part starts only after both speakers
 * have dropped and the main activity has been destroyed.
 */
package tour;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalrarix.monsterble.ActivityLoadingFirst;
import com.jalrarix.monsterble.MonsterFirstUseActivity;
import com.jalrarix.monsterble.MonsterMainActivity;
import com.jalrarix.monsterble.ezplay2.R;
import com.jalrarix.monsterble.fragment.TabMainFragment;
import com.jalrarix.monsterble.testmesh.MeshTestMainActivity;
import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.model.MonsterBleDeviceConfigType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import meshnet.MeshGattServerShadow;
import meshnet.StandInMesh;
import meshnet.StandInMesh.Node;
import standin.Speaker;

/**
 * Starts the app from its launcher as a new user would, with two stand-in speakers in range (a group master and its
 * member): the first-use pages, the model list, LUNA, the scan list and the master's arrow to the dashboard; then
 * the "Mesh test" launcher entry with a stand-in mesh. Saves a picture of each screen it reaches into target/screens.
 * Run it with the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MeshGattServerShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTour {

    @Test
    public void tour() throws Exception {
        Host.prepare();

        // setup() takes the activity through create, start and resume.
        Activity launcher = Robolectric.buildActivity(ActivityLoadingFirst.class).setup().get();
        Screens.save(launcher, "01-launcher-warning");
        // 5500 ms plus 1500 ms more must pass before the launcher has started the next activity;
        // the picture taken in between catches its boot page.
        Screens.idle(5500);
        Screens.save(launcher, "02-launcher-boot");
        Screens.idle(1500);
        // The class check stops the tour at once if the launcher opened anything but the first-use
        // activity.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MonsterFirstUseActivity.class.getName(), next.getComponent().getClassName());

        Activity firstUse = Robolectric.buildActivity(MonsterFirstUseActivity.class, next).setup().get();
        Screens.save(firstUse, "03-first-use-trying");
        // The two clicks answer the first-use pages in order; Continue is the one that starts the
        // main activity.
        firstUse.findViewById(R.id.btnTryingYes).performClick();
        Screens.save(firstUse, "04-first-use-continue");
        firstUse.findViewById(R.id.btnContinue).performClick();
        Screens.idle(500);
        next = shadowOf(firstUse).getNextStartedActivity();
        assertEquals(MonsterMainActivity.class.getName(), next.getComponent().getClassName());

        // Both speakers share group 0x7A; master.mac is used below to find the row to click.
        Speaker master = new Speaker("00:11:22:33:44:7A", MonsterBleDeviceConfigType.LUNA, 0x000101, 0x7A, true);
        Speaker member = new Speaker("00:11:22:33:44:7B", MonsterBleDeviceConfigType.LUNA, 0x000102, 0x7A, false);
        master.name = "Kitchen";
        member.name = "Garden";
        // They advertise before the main activity exists, so they are in range when its scan
        // starts.
        master.advertise();
        member.advertise();
        ActivityController<MonsterMainActivity> host = Robolectric.buildActivity(MonsterMainActivity.class, next).setup();
        MonsterMainActivity main = host.get();
        Screens.save(main, "05-model-list");
        ListView models = main.findViewById(R.id.listView);
        models.performItemClick(models.getChildAt(0), 0, 0); // LUNA
        Screens.idle(12000); // the scan list's first rescan
        Screens.save(main, "06-scan-list");
        ListView scan = main.findViewById(R.id.crontab_lv);
        // Only rows on screen have child views, and child i shows the adapter item at
        // getFirstVisiblePosition() + i; the master's row is found by address and its arrow
        // clicked.
        for (int i = 0; i < scan.getChildCount(); i++) {
            Object item = scan.getItemAtPosition(scan.getFirstVisiblePosition() + i);
            if (item instanceof BleDeviceBase && ((BleDeviceBase) item).getAddress().equals(master.mac)) {
                scan.getChildAt(i).findViewById(R.id.listitemarrow_btn).performClick();
            }
        }
        List<Fragment> pages = main.getSupportFragmentManager().getFragments();
        // Polls once a second, up to 60 times, until the newest fragment is a TabMainFragment; if
        // it never appears the loop simply ends and the dashboard picture is taken anyway.
        for (int t = 0; t < 60 && !(pages.get(pages.size() - 1) instanceof TabMainFragment); t++) {
            Screens.idle(1000);
            pages = main.getSupportFragmentManager().getFragments();
        }
        // Four more seconds let the dashboard fill in from the connected speakers before its
        // picture.
        Screens.idle(4000);
        Screens.save(main, "07-dashboard");
        // Dropping both speakers and destroying the main activity ends the first part before the
        // mesh part begins.
        master.drop();
        member.drop();
        host.pause().stop().destroy();

        // the second launcher icon, "Mesh test", with a stand-in mesh of two speakers in range
        StandInMesh mesh = new StandInMesh("123456", new Node("00:11:22:33:55:01", 0x11, 0xA1B2, "a1b2", "Kitchen"),
                new Node("00:11:22:33:55:02", 0x12, 0xA1B2, "a1b2", "Garden"));
        // The second child of its bottom bar is the Devices tab; it is clicked before the mesh
        // runs for 14000 ms.
        Activity meshTest = Robolectric.buildActivity(MeshTestMainActivity.class).setup().get();
        ((ViewGroup) meshTest.findViewById(R.id.bottomBar)).getChildAt(1).performClick(); // Devices
        mesh.run(14000);
        Screens.save(meshTest, "08-mesh-test-devices");
    }
}
