/*
 * Drives grouping and ungrouping through the real main activity under Robolectric, with the mesh
 * GATT shadow installed for the mesh cases. Each test first builds its speakers, either plain
 * Speaker objects that advertise or mesh Nodes inside a StandInMesh, and only then opens the app,
 * so the group screen's first scan finds them. Helpers tap row arrows and buttons, then let time
 * pass through idle, which runs the mesh clock whenever a mesh exists. waitFor polls a condition a
 * second at a time. Assertions check the rows the screens show, the static AppState selections,
 * the controller singleton and the group fields written back onto the speaker objects.
 */
package com.jalrarix.monsterble.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarix.monsterble.MonsterMainActivity;
import com.jalrarix.monsterble.ezplay2.R;
import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.model.MonsterBleDeviceConfigType;
import com.ti.ble.protocol.MonsterBleController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import common.AppState;
import meshnet.MeshGattServerShadow;
import meshnet.StandInMesh;
import meshnet.StandInMesh.Node;
import standin.Speaker;
import tour.Host;
import tour.Screens;

/**
 * Grouping and ungrouping as a user drives it: the model list, GroupFragment's scan list, pair page and pair button,
 * and TabMainFragment's ungroup page (from the settings menu), against two stand-in speakers, plain BLE and mesh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MeshGattServerShadow.class)
public class GroupingTest {
    /**
     * Each address ends in a different byte; plain grouping takes the group id from the header's
     * address, so a group headed by A gets id 0x5A.
     */
    private static final String A = "00:11:22:33:44:5A";
    private static final String B = "00:11:22:33:44:5B";
    private static final String C = "00:11:22:33:44:5C";
    /**
     * Config ids for the mesh nodes; a new mesh group takes the header's config id, so a group
     * headed by A gets GA.
     */
    private static final int GA = 0x600011;
    private static final int GB = 0x600012;
    private static final int GC = 0x600013;
    /**
     * One process-wide controller serves every test, which is why setUp and tearDown both stop it.
     */
    private final MonsterBleController ble = MonsterBleController.getInstance();
    /**
     * Null until openApp runs; tearDown relies on that to skip tests that never started the
     * activity.
     */
    private ActivityController<MonsterMainActivity> host;
    private MonsterMainActivity main;
    private Speaker a;
    private Speaker b;
    /**
     * Stays null in the plain BLE tests, and idle uses that to choose which clock to advance.
     */
    private StandInMesh mesh;
    private Node ma;
    private Node mb;

    @Before
    public void setUp() {
        try {
            // Stopped first so no connection or group id from an earlier test is still live when
            // the screens open.
            ble.stopController();
        } catch (IllegalArgumentException leftRunning) {
            // an earlier test class left the controller on its own application; it is stopped all the same
        }
        Host.prepare();
        // Static lists that the pair and ungroup pages fill and the tests assert on, so they must
        // start empty.
        AppState.selectedDevices.clear();
        AppState.selectedRxDevices.clear();
    }

    @After
    public void tearDown() {
        // The activity is paused and stopped only when it was built and is not already finishing.
        if (host != null && !main.isFinishing()) {
            host.pause().stop(); // its screens leave the (process-wide) event bus
        }
        // Static state outlives the test, so it is put back to 0 for the next one.
        AppState.viewMode = 0;
        // Stopped after the screens are gone, so nothing they posted can reconnect it.
        ble.stopController();
    }

    /** Two LUNA speakers of group gid (A its master when gid > 0), then the group screen as the user opens it. */
    private GroupFragment openGroupScreen(int gid) {
        // A is master only when gid > 0, and B is never master. With gid 0 both rows read TBD;
        // with 0x5A they read A TX and B RX.
        a = new Speaker(A, MonsterBleDeviceConfigType.LUNA, 0x000101, gid, gid > 0);
        b = new Speaker(B, MonsterBleDeviceConfigType.LUNA, 0x000102, gid, false);
        // Both speakers must advertise before openApp, because its first scan is what lists them.
        a.advertise();
        b.advertise();
        return openApp();
    }

    /**
     * Two mesh speakers of group gid ("0000" and 0: ungrouped), then the group screen as the user opens it. A's config
     * id is GA (it names the group A heads: LUNA model code 0x60 in its top byte), B's GB.
     */
    private GroupFragment openMeshGroupScreen(int gid, String groupString, Node... more) throws Exception {
        ma = new Node(A, 0x11, gid, groupString, "Kitchen");
        mb = new Node(B, 0x12, gid, groupString, "Garden");
        // A new group takes GA from A's config id when A heads it, and each node keeps its own id.
        ma.configId = GA;
        mb.configId = GB;
        // Only A gets a signal level set, and the mesh dashboard test expects A to hold the relay.
        ma.rssi = -50;
        List<Node> nodes = new ArrayList<>(Arrays.asList(ma, mb));
        // Extra nodes follow A and B, so the mesh holds its nodes in the order A, B, then the
        // extras.
        nodes.addAll(Arrays.asList(more));
        // From here on mesh is non-null, so every idle call runs the mesh, and its nodes advertise
        // while it does.
        mesh = new StandInMesh("123456", nodes.toArray(new Node[0]));
        return openApp();
    }

    /** The app started, LUNA tapped in the model list; the group screen's first scan has run. */
    private GroupFragment openApp() {
        // setup() takes the activity through create, start and resume, so its first screen, the
        // model list, is attached.
        host = Robolectric.buildActivity(MonsterMainActivity.class).setup();
        main = host.get();
        // The model list is the only page at this point; row 0 is LUNA.
        ListView models = top().getView().findViewById(R.id.listView);
        models.performItemClick(models.getChildAt(0), 0, 0);
        idle(12000); // the first rescan runs after 1 s, the list shows its result 10 s later
        // Looked up by tag and not through top(), so the group screen is returned even after
        // another page has been pushed over it.
        return (GroupFragment) main.getSupportFragmentManager().findFragmentByTag(GroupFragment.class.getName());
    }

    /** Lets time pass, through the stand-in mesh when there is one (its nodes advertise while it runs). */
    private void idle(long millis) {
        // With a mesh, time has to pass through mesh.run so the nodes keep advertising and
        // answering while the clock moves.
        if (mesh != null) {
            mesh.run(millis);
        } else {
            Screens.idle(millis);
        }
    }

    private Fragment top() {
        // The last fragment in the manager's list is the page added most recently; an empty list
        // would make get(-1) throw.
        FragmentManager fm = main.getSupportFragmentManager();
        List<Fragment> all = fm.getFragments();
        return all.get(all.size() - 1);
    }

    /** The row of that speaker in a list (the rows are laid out as drawn). */
    private View row(Fragment page, int listId, String mac) {
        ListView list = page.getView().findViewById(listId);
        // ListView creates child views only when laid out, so without this pass getChildCount
        // would be 0 and no row would be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child index i maps to adapter position first-visible + i, so only rows on the
            // 720x1280 screen can be returned, and null means the row is off screen or missing.
            int position = list.getFirstVisiblePosition() + i;
            Object item = list.getItemAtPosition(position);
            if (item instanceof BleDeviceBase && ((BleDeviceBase) item).getAddress().equals(mac)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private List<String> rows(Fragment page, int listId) {
        ListView list = page.getView().findViewById(listId);
        List<String> out = new ArrayList<>();
        // All adapter items are walked, not just the drawn children, and items that are not
        // devices are skipped.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof BleDeviceBase) {
                View r = row(page, listId, ((BleDeviceBase) item).getAddress());
                // The mode label is appended when the row is on screen and has one, so a row reads
                // "00:11:22:33:44:5A TX"; otherwise it is the bare address.
                TextView mode = r == null ? null : r.findViewById(R.id.deviceTxRxMode_tv);
                out.add(((BleDeviceBase) item).getAddress() + (mode != null ? " " + mode.getText() : ""));
            }
        }
        return out;
    }

    private void tap(View row, int id) {
        row.findViewById(id).performClick();
        // Half a second lets the work that the click posted run before the next step looks at the
        // screen.
        idle(500);
    }

    /** Joined from the scan list: A's TX row opens the connect dialog, which ends on the dashboard. */
    private TabMainFragment joinGroup(GroupFragment group) {
        // On a scan list where A is already master, its TX arrow connects the group straight away;
        // there is no pair page.
        tap(row(group, R.id.crontab_lv, A), R.id.listitemarrow_btn);
        waitFor("the dashboard", () -> top() instanceof TabMainFragment);
        // The dashboard appears before its rows fill, so a further three seconds pass.
        idle(3000);
        return (TabMainFragment) top();
    }

    /** The settings menu's Ungroup opens the dashboard's ungroup page. */
    private void openUngroupPage(TabMainFragment dashboard, String... expectedRows) {
        // The settings menu opens as a popup window, so Ungroup is found in the latest popup and
        // not in the page.
        dashboard.getView().findViewById(R.id.toolbarSettings).performClick();
        idle(500);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.txtUngroup).performClick();
        idle(500);
        assertEquals(View.VISIBLE, dashboard.getView().findViewById(R.id.connectedungroup_Page).getVisibility());
        // The compare is order-sensitive, so the caller's expectedRows must follow the list's own
        // order.
        assertEquals(Arrays.asList(expectedRows), rows(dashboard, R.id.paircrontab_lv3));
    }

    private void assertGroup(int gid, boolean aMaster, boolean bIn) {
        // Reads back what the app wrote to the speakers: B must carry the group id when in and 0
        // when out, and is never master.
        assertEquals(gid, a.gid);
        assertEquals(aMaster, a.master);
        assertEquals(bIn ? gid : 0, b.gid);
        assertFalse(b.master);
    }

    @Test
    public void twoUngroupedSpeakersBecomeOneGroupAndTheDashboardOpensOnIt() {
        GroupFragment group = openGroupScreen(0);
        // Both speakers are ungrouped, so both rows read TBD.
        assertEquals(Arrays.asList(A + " TBD", B + " TBD"), rows(group, R.id.crontab_lv));
        tap(row(group, R.id.crontab_lv, A), R.id.listitemarrow_btn); // A heads the new group
        // Tapping A's arrow opens the pair page, which lists only the other speakers.
        assertEquals(View.VISIBLE, group.getView().findViewById(R.id.pairdevicegroup_llt).getVisibility());
        assertEquals(Arrays.asList(B), rows(group, R.id.paircrontab_lv));
        tap(row(group, R.id.paircrontab_lv, B), R.id.listitemarrow_btn);
        // Ticking B's arrow adds it to the shared selection that the pair button reads.
        assertEquals(Arrays.asList(B), addresses(AppState.selectedDevices));
        group.getView().findViewById(R.id.startpairgrouprx_btn).performClick();
        waitFor("the dashboard", () -> top() instanceof TabMainFragment);
        idle(3000);
        assertGroup(0x5A, true, true); // the id comes from the header's address, as written over uart
        // The pairing run empties the selection once it is done.
        assertTrue(AppState.selectedDevices.isEmpty());
        TabMainFragment dashboard = (TabMainFragment) top();
        assertEquals(0x5A, ble.getCurrentGroupId());
        assertTrue(ble.isDeviceConnected(A) && ble.isDeviceConnected(B));
        assertEquals(A, ble.getMasterDevice().getAddress());
        // The master is not one of the dashboard's rows; only B is listed.
        assertEquals(Arrays.asList(B), rows(dashboard, R.id.paircrontab_lv));
    }

    @Test
    public void joiningAnExistingGroupFromTheScanListConnectsIt() {
        GroupFragment group = openGroupScreen(0x5A);
        // Already grouped under 0x5A, so A shows TX and B RX without any pairing.
        assertEquals(Arrays.asList(A + " TX", B + " RX"), rows(group, R.id.crontab_lv));
        TabMainFragment dashboard = joinGroup(group);
        assertEquals(0x5A, ble.getCurrentGroupId());
        assertTrue(ble.isDeviceConnected(A) && ble.isDeviceConnected(B));
        assertEquals(Arrays.asList(B), rows(dashboard, R.id.paircrontab_lv));
    }

    @Test
    public void ungroupingOneSpeakerTakesItOutAndReconnectsTheRest() {
        TabMainFragment dashboard = joinGroup(openGroupScreen(0x5A));
        openUngroupPage(dashboard, B); // the master is the header, not a row
        tap(row(dashboard, R.id.paircrontab_lv3, B), R.id.listitemarrow_btn);
        // Ticking B on the ungroup page fills the RX selection that the forget-RX button reads.
        assertEquals(Arrays.asList(B), addresses(AppState.selectedRxDevices));
        dashboard.getView().findViewById(R.id.forgetRxDevice_btn_v2).performClick();
        waitFor("the group connected again", () -> ble.getCurrentGroupId() == 0x5A && ble.isDeviceConnected(A));
        assertGroup(0x5A, true, false);
        // The dashboard stays the same page instance and is not replaced.
        assertSame(dashboard, top());
        assertEquals(0x5A, ble.getCurrentGroupId()); // the connect dialog ran with the id the ungroup task returned
        assertTrue(ble.isDeviceConnected(A));
        assertFalse(ble.isDeviceConnected(B));
        // With B gone, the dashboard has no member rows left.
        assertTrue(rows(dashboard, R.id.paircrontab_lv).isEmpty());
    }

    @Test
    public void ungroupingAllTakesThemOutAndGoesBackToTheScanList() {
        TabMainFragment dashboard = joinGroup(openGroupScreen(0x5A));
        openUngroupPage(dashboard, B); // the master is the header, not a row
        // Forget-TX ungroups the whole group, master included, and leaves the dashboard.
        dashboard.getView().findViewById(R.id.forgetTxDevice_btn_v2).performClick();
        waitFor("the group screen", () -> top() instanceof GroupFragment);
        idle(12000); // its rescan
        assertGroup(0, false, false);
        GroupFragment group = (GroupFragment) top();
        // The group screen's rescan must consume the flag, or the next return would scan again.
        assertFalse(AppState.startScan); // set by the dashboard, consumed by the group screen's rescan
        // Both speakers are back to gid 0, so both rows read TBD again.
        assertEquals(Arrays.asList(A + " TBD", B + " TBD"), rows(group, R.id.crontab_lv));
    }

    @Test
    public void meshGroupMadeEarlierOpensItsDashboardAndBackStaysOnTheScanList() throws Exception {
        // C is made a member of A's existing group (group id GA) before the app starts.
        Node mc = new Node(C, 0x13, GA, "0011", "Porch");
        mc.configId = GC;
        GroupFragment group = openMeshGroupScreen(GA, "0011", mc); // A heads the group (config id = group id)
        assertEquals(A, mesh.relay.address); // the nearest node holds the phone's link
        assertTrue(mesh.loggedIn);
        // Nothing is tapped here; the app moves from the scan list to the group's dashboard by
        // itself.
        waitFor("the dashboard", () -> top() instanceof TabMainFragment);
        idle(5000);
        assertEquals(GA, ble.getCurrentGroupId());
        assertTrue(ble.isDeviceConnected(A) && ble.isDeviceConnected(B) && ble.isDeviceConnected(C));
        // In mesh groups the master is listed as a row too, in the order the dashboard gives.
        assertEquals(Arrays.asList(C, A, B), rows(top(), R.id.paircrontab_lv));
        // Back leaves the dashboard; thirty seconds pass to show the app does not move on to the
        // dashboard again.
        main.onBackPressed();
        idle(30000);
        // The same group screen instance is back on top, showing its scan list.
        assertSame(group, top());
        assertEquals(View.VISIBLE, group.getView().findViewById(R.id.scanndevicelist_llt).getVisibility());
    }

    @Test
    public void meshTwoUngroupedSpeakersBecomeOneGroupAndTheDashboardOpensOnIt() throws Exception {
        pairMesh(openMeshGroupScreen(0, "0000"));
        assertTrue(AppState.selectedDevices.isEmpty());
        // group_set: the group takes the header's config id; each speaker keeps its own config id
        assertEquals(Arrays.asList(GA, GA, GA, GB), Arrays.asList(ma.groupId, mb.groupId, ma.configId, mb.configId));
        assertEquals(Arrays.asList("0011", "0011"), Arrays.asList(ma.groupString, mb.groupString));
        assertEquals(GA, ble.getCurrentGroupId());
        assertTrue(ble.isDeviceConnected(A) && ble.isDeviceConnected(B));
        assertEquals(Arrays.asList(A, B), rows(top(), R.id.paircrontab_lv));
    }

    /** The two ungrouped mesh speakers paired from the group screen (A heads the group); ends on the dashboard. */
    private void pairMesh(GroupFragment group) {
        // Both ungrouped nodes read TBD, in the order the scan list shows them, B first.
        assertEquals(Arrays.asList(B + " TBD", A + " TBD"), rows(group, R.id.crontab_lv));
        pairMesh(group, B);
    }

    /** A's row arrow on the group screen, the others ticked on the pair page, the pair button; ends on the dashboard. */
    private void pairMesh(GroupFragment group, String... others) {
        tap(row(group, R.id.crontab_lv, A), R.id.listitemarrow_btn); // A heads the new group
        // The pair page lists exactly the other speakers, in the order given by the caller.
        assertEquals(Arrays.asList(others), rows(group, R.id.paircrontab_lv));
        for (String other : others) {
            // Each arrow ticks one speaker into the selection before the pair button is pressed.
            tap(row(group, R.id.paircrontab_lv, other), R.id.listitemarrow_btn);
        }
        group.getView().findViewById(R.id.startpairgrouprx_btn).performClick();
        waitFor("the dashboard", () -> top() instanceof TabMainFragment);
        // Five seconds let the mesh connection and the dashboard rows settle.
        idle(5000);
    }

    /** A mesh group paired from the screens, and the dashboard's ungroup page on it. */
    private TabMainFragment openMeshDashboard() throws Exception {
        pairMesh(openMeshGroupScreen(0, "0000"));
        TabMainFragment dashboard = (TabMainFragment) top();
        // In mesh groups the master appears in the dashboard list with B.
        assertEquals(Arrays.asList(A, B), rows(dashboard, R.id.paircrontab_lv));
        // The mesh ungroup page also lists the master as a row, unlike the plain one.
        openUngroupPage(dashboard, A, B);
        return dashboard;
    }

    @Test
    public void meshUngroupingOneSpeakerTakesItOut() throws Exception {
        TabMainFragment dashboard = openMeshDashboard();
        tap(row(dashboard, R.id.paircrontab_lv3, B), R.id.listitemarrow_btn);
        dashboard.getView().findViewById(R.id.forgetRxDevice_btn_v2).performClick();
        // Mesh writes arrive over time, so the test waits until B's group string reads "0000".
        waitFor("B out of the group", () -> "0000".equals(mb.groupString));
        assertEquals(Arrays.asList(0xFEFEFE, GB), Arrays.asList(mb.groupId, mb.configId)); // released, own id kept
        // A keeps its group, its config id and its group string.
        assertEquals(Arrays.asList(GA, GA, "0011"), Arrays.asList(ma.groupId, ma.configId, ma.groupString));
        // the connect dialog runs with the id the ungroup task returned and ends on A's group
        waitFor("A's group on the dashboard", () -> ble.getCurrentGroupId() == GA && ble.isDeviceConnected(A)
                && Arrays.asList(A).equals(rows(dashboard, R.id.paircrontab_lv)));
        assertSame(dashboard, top());
        assertFalse(ble.isDeviceConnected(B));
    }

    @Test
    public void meshUngroupingAllGoesBackToTheScanListWhereTheReleasedSpeakersPairAgain() throws Exception {
        // C starts ungrouped, so all three nodes are free when the app opens.
        Node mc = new Node(C, 0x13, 0, "0000", "Porch");
        mc.configId = GC;
        pairMesh(openMeshGroupScreen(0, "0000", mc), B, C);
        openUngroupPage((TabMainFragment) top(), C, A, B);
        top().getView().findViewById(R.id.forgetTxDevice_btn_v2).performClick();
        waitFor("the group screen", () -> top() instanceof GroupFragment);
        // Forget-TX ungroups all three nodes, not just the members.
        assertEquals(Arrays.asList("0000", "0000", "0000"), Arrays.asList(ma.groupString, mb.groupString, mc.groupString));
        assertEquals(Arrays.asList(0xFEFEFE, 0xFEFEFE, 0xFEFEFE, GA, GB), // released, own ids kept
                Arrays.asList(ma.groupId, mb.groupId, mc.groupId, ma.configId, mb.configId));
        idle(12000); // the screen's own rescan on return lists them
        // After the rescan all three read TBD again, in the order the scan list gives, B, A, C.
        assertEquals(Arrays.asList(B + " TBD", A + " TBD", C + " TBD"), rows(top(), R.id.crontab_lv));
        pairMesh((GroupFragment) top(), B, C); // a released speaker's row opens the pair page
        // Pairing again puts all three under A's config id once more.
        assertEquals(Arrays.asList(GA, GA, GA), Arrays.asList(ma.groupId, mb.groupId, mc.groupId));
        assertTrue(ble.isDeviceConnected(A) && ble.isDeviceConnected(B) && ble.isDeviceConnected(C));
        assertEquals(Arrays.asList(C, A, B), rows(top(), R.id.paircrontab_lv));
    }

    @Test
    public void meshGroupWithAnRr4AnzSpeakerOpensItsProductScreenWhoseSourcesReachIt() throws Exception {
        GroupFragment group = openMeshGroupScreen(0, "0000");
        // Changed after the screen opens but before pairing, so B's config id at grouping time
        // carries the RR4ANZ code.
        mb.configId = 0x190012; // model code 0x19 (RR4ANZ) in the config id's top byte
        pairMesh(group);
        assertEquals(MonsterBleDeviceConfigType.RR4ANZ, ble.getDeviceConfigType(B));
        // Tapping B's row opens the page for B's config type rather than the dashboard's.
        tap(row(top(), R.id.paircrontab_lv, B), R.id.listitemarrow_btn); // H5's hook: the speaker's config type
        assertTrue(top() instanceof RR4MainFragment);
        tap(top().getView(), R.id.imgSource);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        List<String> shown = new ArrayList<>();
        // Only the visible rows of the source popup are collected; the others are hidden for this
        // model.
        for (int id : new int[]{R.id.txtAM, R.id.txtFM, R.id.txtNOAA, R.id.txtAuxin, R.id.txtUSBPlayer, R.id.txtSDPlayer}) {
            if (popup.findViewById(id).getVisibility() == View.VISIBLE) {
                shown.add(((TextView) popup.findViewById(id)).getText().toString());
            }
        }
        assertEquals(Arrays.asList("AM", "FM", "AUX in"), shown);
        tap(popup, R.id.txtAM);
        // The mesh delivers the AM choice to B alone, so A's first system byte stays as it was.
        waitFor("B tuned to AM", () -> mb.system[0] == (byte) 0x85); // through the mesh to that speaker alone
        assertEquals((byte) 0x80, ma.system[0]);
        tap(top().getView(), R.id.imgSource);
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Reopening the source popup shows AM as the selected source.
        assertTrue(popup.findViewById(R.id.txtAM).isSelected());
    }

    /** Lets time pass, a second at a time, until the condition holds (at most two minutes). */
    private void waitFor(String what, BooleanSupplier condition) {
        int t = 0;
        // At most 119 one-second steps pass before the assertion fails with the awaited thing in
        // its message; with a mesh each step also runs the nodes.
        while (!condition.getAsBoolean()) {
            assertTrue("waiting for " + what, ++t < 120);
            idle(1000);
        }
    }

    private static List<String> addresses(List<BleDeviceBase> devices) {
        List<String> out = new ArrayList<>();
        // Addresses are kept in the list's order, so the equality checks are order-sensitive.
        for (BleDeviceBase d : devices) {
            out.add(d.getAddress());
        }
        return out;
    }
}
