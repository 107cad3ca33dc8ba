/*
 * Exercises the mesh test activity against StandInMesh, with MeshGattServerShadow replacing the
 * GATT server. setUp builds a two-node mesh and then the activity. The tests advance time through
 * mesh.run and switch tabs through the BottomBar. They read back the four child fragments of
 * MeshTestMainFragment, the RecyclerView rows and the log TextView. tearDown destroys the activity
 * and stops the shared MonsterBleController, so the next test starts with neither running.
 */
package com.jalrarix.monsterble.testmesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrarix.monsterble.ezplay2.R;
import com.jalrarix.monsterble.testmesh.view.BottomBar;
import com.ti.ble.protocol.MonsterBleController;

import meshnet.MeshGattServerShadow;
import meshnet.StandInMesh;
import meshnet.StandInMesh.Node;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import tour.Host;
import tour.Screens;

/** The mesh test screen against the stand-in mesh: its four tabs, the Devices list and the Logs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MeshGattServerShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeshTestScreenTest {
    /**
     * The group id of both nodes; the mesh is built only from nodes in this group.
     */
    private static final int GID = 0x00A1B2;
    private StandInMesh mesh;
    private ActivityController<MeshTestMainActivity> controller;
    private MeshTestMainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Node arguments as used here: address, node id, group id, the string that leads each
        // Devices row, and the name.
        Node a = new Node("00:11:22:33:55:01", 0x11, GID, "a1b2", "LivingRoom12");
        Node b = new Node("00:11:22:33:55:02", 0x12, GID, "a1b2", "Garden");
        // Only a gets an rssi here; in MeshJobsTest the same setup ends with a as the relay.
        a.rssi = -50;
        mesh = new StandInMesh("123456", a, b);
        // Host.prepare() runs before the activity is built, so the activity starts on the prepared
        // host.
        Host.prepare();
        controller = Robolectric.buildActivity(MeshTestMainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // The activity goes through its full lifecycle before the singleton controller stops.
        controller.pause().stop().destroy();
        MonsterBleController.getInstance().stopController();
    }

    private List<Fragment> tabs() {
        // MeshTestMainFragment is found by its class-name tag; its children come back in the order
        // the launcher test asserts: settings, devices, logs, UI.
        Fragment main = activity.getSupportFragmentManager().findFragmentByTag(MeshTestMainFragment.class.getName());
        return main.getChildFragmentManager().getFragments();
    }

    private void selectTab(int position) {
        BottomBar bar = activity.findViewById(R.id.bottomBar);
        // Tab positions are BottomBar child indices, and they match the fragment order above.
        bar.getChildAt(position).performClick();
        Screens.idle(300);
    }

    /** The rows the Devices tab shows, after a layout pass (which also saves its picture). */
    private List<String> rows() throws Exception {
        Screens.save(activity, "meshtest-devices");
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        // A list that is not visible yields no rows, whatever children it holds; only children
        // that are laid out are read.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    private String log() {
        return ((TextView) activity.findViewById(R.id.txt_show_log)).getText().toString();
    }

    @Test
    public void launcherEntryAndTheFourTabs() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(activity.getPackageName());
        List<String> entries = new ArrayList<>();
        // Collects the launcher activities of this package from the manifest; the mesh test
        // activity has to be among them.
        for (ResolveInfo entry : activity.getPackageManager().queryIntentActivities(launcher, 0)) {
            entries.add(entry.activityInfo.name);
        }
        assertTrue(entries.toString(), entries.contains(MeshTestMainActivity.class.getName()));
        List<Fragment> tabs = tabs();
        assertEquals(4, ((ViewGroup) activity.findViewById(R.id.bottomBar)).getChildCount());
        assertTrue(tabs.get(0) instanceof MeshTestSettingsFragment);
        assertTrue(tabs.get(1) instanceof MeshTestDeviceListFragment);
        assertTrue(tabs.get(2) instanceof MeshTestLogsFragment);
        assertTrue(tabs.get(3) instanceof MeshTestUIFragment);
        // Visits every tab and ends back on settings at 0; after each selection only the selected
        // page is shown and the other three are hidden.
        for (int shown : new int[]{1, 2, 3, 0}) {
            selectTab(shown);
            for (int i = 0; i < 4; i++) {
                assertEquals("tab " + shown + ", page " + i, i != shown, tabs.get(i).isHidden());
            }
        }
    }

    @Test
    public void devicesListsTheMeshNodesAndRefreshes() throws Exception {
        selectTab(1);
        // Before any mesh time has passed, the list is empty and the empty view shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.id_empty_view).getVisibility());
        // Two seconds of mesh time list both nodes and hide the empty view.
        mesh.run(2_000);
        List<String> rows = rows();
        assertEquals(rows.toString(), 2, rows.size());
        assertEquals(View.GONE, activity.findViewById(R.id.id_empty_view).getVisibility());

        // A node added after the first pass is listed on the next run, and its row shows "unknown"
        // until its name is read.
        mesh.nodes.add(new Node("00:11:22:33:55:03", 0x13, GID, "a1b2", "Porch"));
        mesh.run(2_000);
        rows = rows();
        assertEquals(rows.toString(), 3, rows.size());
        assertTrue(rows.toString(), rows.contains("a1b2  unknown  00:11:22:33:55:03  node 0x13"));

        // After a further 12 s every row carries its node's name; a row shows the group string,
        // name, address and node id in hex, two spaces apart.
        mesh.run(12_000);
        rows = rows();
        assertTrue(rows.toString(), rows.contains("a1b2  LivingRoom12  00:11:22:33:55:01  node 0x11"));
        assertTrue(rows.toString(), rows.contains("a1b2  Garden  00:11:22:33:55:02  node 0x12"));
        assertTrue(rows.toString(), rows.contains("a1b2  Porch  00:11:22:33:55:03  node 0x13"));
    }

    @Test
    public void logsShowTheJoinAndTheDataPackets() throws Exception {
        selectTab(2);
        mesh.run(12_000);
        Screens.save(activity, "meshtest-logs");
        String log = log();
        assertTrue(log, log.contains("ACTION_GATTSERVER_JOIN_SUCCESS"));
        assertTrue(log, log.contains("ACTION_GATTSERVER_CONNECTED"));
        // The name_high and group_set reads are the phone reading each node's config after the
        // join.
        assertTrue(log, log.contains("MeshBufferIndexAttr = name_high, type = DATA_READ"));
        assertTrue(log, log.contains("MeshBufferIndexAttr = group_set, type = DATA_READ"));

        // The check is answered within 200 ms of mesh time (mesh.present) and logged with its
        // sequence as four hex digits, 0102.
        mesh.checkPresence(0x0102);
        mesh.run(200);
        assertTrue(mesh.present);
        assertTrue(log(), log().contains("ACTION_MESH_DATA_CHECK_EXIST sequence = 0102"));

        activity.findViewById(R.id.btnClearLogs).performClick();
        // Clearing empties the log view at once, without waiting for mesh time.
        assertEquals("", log());
        MonsterBleController.getInstance().setVolume("00:11:22:33:55:02", (byte) 20);
        mesh.run(500);
        // Node B has id 0x12, which the log prints as "nodeId = 12"; the volume write is logged as
        // a DATA_WRITE of systemState_and_volume_set.
        assertTrue(log(), log().contains("nodeId = 12, MeshBufferIndexAttr = systemState_and_volume_set, type = DATA_WRITE"));

        // Fills the log with just over 50 KiB: 17-character lines until the length passes 51200.
        StringBuilder big = new StringBuilder();
        while (big.length() <= 50 * 1024) {
            big.append("0123456789abcdef\n");
        }
        ((TextView) activity.findViewById(R.id.txt_show_log)).setText(big);
        MonsterBleController.getInstance().setVolume("00:11:22:33:55:02", (byte) 21);
        mesh.run(500);
        // The next entry is not appended to the oversized text; the log starts over, so it holds
        // under 2048 characters and none of the filler.
        assertTrue(log().length() < 2048);
        assertFalse(log().contains("0123456789abcdef"));

        // closeController leaves the mesh, and the disconnect is logged within 300 ms of mesh
        // time.
        MonsterBleController.getInstance().closeController();
        mesh.run(300);
        assertTrue(log(), log().contains("ACTION_GATTSERVER_DISCONNECTED"));
    }
}
