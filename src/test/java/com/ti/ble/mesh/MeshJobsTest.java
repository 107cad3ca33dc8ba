/*
 * Drives the mesh jobs end to end. MonsterBleController scans, the first mesh advert installs a
 * BleMeshManager as its device controller, and writes made through either of them reach the nodes
 * of a StandInMesh, whose state the tests read back. events records connection results and
 * read-listener calls in order, so a test can check both what happened and in what sequence.
 * join() has to run before any test uses manager, and tearDown removes the listener and stops the
 * singleton controller between tests.
 */
package com.ti.ble.mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.ble.gatt.ResultCallback;

import com.ti.ble.model.BleDeviceBase;
import com.ti.ble.protocol.MonsterBleController;

import mesh.MeshReadListener;
import meshnet.MeshGattServerShadow;
import meshnet.StandInMesh;
import meshnet.StandInMesh.Node;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tour.Host;

/** The mesh jobs, driven through MonsterBleController, BleMeshManager and MeshService against a stand-in mesh. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MeshGattServerShadow.class)
public class MeshJobsTest {
    private static final String A = "00:11:22:33:55:01";
    private static final String B = "00:11:22:33:55:02";
    private static final String C = "00:11:22:33:55:03";
    private static final int GID = 0x00A1B2;

    private final MonsterBleController ble = MonsterBleController.getInstance();
    private final List<String> events = new ArrayList<>();
    /**
     * Records each connection result as "address ok"; for example, "00:11:22:33:55:01 true" when
     * the relay connects.
     */
    private final ResultCallback connections = (address, ok, code) -> events.add(address + " " + ok);
    /**
     * Adds the read start and done marks to the same list, so their order against the connection
     * result can be asserted.
     */
    private final MeshReadListener reads = new MeshReadListener() {
        @Override
        public void start() {
            events.add("read start");
        }

        @Override
        public void onMeshReadDone() {
            events.add("read done");
        }
    };
    private StandInMesh mesh;
    private Node a;
    private Node b;
    private Node c;
    private BleMeshManager manager;

    @Before
    public void setUp() throws Exception {
        a = new Node(A, 0x11, GID, "a1b2", "LivingRoom12");
        b = new Node(B, 0x12, GID, "a1b2", "Garden");
        c = new Node(C, 0x13, GID, "a1b2", "Porch");
        // The same setup as MeshTestScreenTest; here the tests expect a to end up as the relay.
        a.rssi = -50;
        mesh = new StandInMesh("123456", a, b, c);
        // initController is given the host prepared here, before the connection listener is added.
        ble.initController(Host.prepare());
        ble.addResultListener(connections);
    }

    @After
    public void tearDown() {
        ble.removeResultListener(connections);
        ble.stopController();
    }

    /**
     * As the app starts: a scan, whose first mesh advert installs the mesh manager; the group screen listens for the
     * config read; the scan window passes and the phone joins the group.
     */
    private void join() {
        ble.requestRescan();
        mesh.run(100);
        // The cast holds only once 100 ms of mesh time has let the first mesh advert install the
        // manager.
        manager = (BleMeshManager) ble.getDeviceController();
        // Added before the 12 s run, so the listener sees the config read start.
        manager.addMeshReadListener(reads);
        mesh.run(12_000);
    }

    @Test
    public void phoneJoinsTheGroupAndTheRelayLogsIn() {
        join();
        assertEquals(a, mesh.relay);
        assertTrue(mesh.loggedIn);
        assertEquals(A, manager.getControlledAddress());
        assertTrue(events.contains(A + " true"));
    }

    @Test
    public void groupConfigIsReadAndReported() {
        // Set before join so the config read picks them up: these system bytes have to read back
        // as standby, and volume byte 0 as volume 17.
        b.system = new byte[]{(byte) 0x80, (byte) 0xAE, (byte) 0xBF, 0x05};
        b.volume[0] = 17;
        join();
        // The read starts before relay A connects and finishes after it, and nothing else is
        // recorded.
        assertEquals(Arrays.asList("read start", A + " true", "read done"), events);
        for (Node node : Arrays.asList(a, b, c)) {
            BleDeviceBase device = manager.getGroupDevices().getDevice(node.address);
            assertEquals(node.name(), device.getName());
            assertEquals(GID, device.getConfig().getGid());
            // Both the gid and the cid read back as the group id.
            assertEquals(GID, device.getConfig().getCid());
            assertTrue(device.isSystemStateRead() && device.isGroupSetRead());
            assertTrue(device.isNameHighRead() && device.isNameLowRead());
        }
        assertTrue(manager.getGroupDevices().getDevice(B).getStoredDataStatus().isStandby());
        assertEquals(17, manager.getGroupDevices().getDevice(B).getStoredDataStatus().getVolume());
    }

    @Test
    public void groupVolumeAndLightsReachEveryNode() {
        join();
        ble.setVolumeAll((byte) 20);
        mesh.run(500);
        for (Node node : Arrays.asList(a, b, c)) {
            // The group write sets all three volume bytes of every node.
            assertArrayEquals(new byte[]{20, 20, 20}, node.volume);
        }
        // The calls run in this order because light state carries over. The timer command keeps
        // colours 10, 20, 30 from the RGB one; LED off clears the colours but keeps timer 6 and
        // sets mode 0; music then sets mode 1.
        groupLight(() -> manager.sendWhiteLight((byte) 1, (byte) 50), 1, 0, 0, 0, 0, 9, 0);
        groupLight(() -> manager.sendRgbLight((byte) 10, (byte) 20, (byte) 30, (byte) 50), 0, 10, 20, 30, 0, 9, 0);
        groupLight(() -> manager.sendTimerLight((byte) 6), 0, 10, 20, 30, 6, 9, 0);
        groupLight(manager::sendLedOff, 0, 0, 0, 0, 6, 0, 0);
        groupLight(manager::sendLightWithMusic, 0, 0, 0, 0, 6, 1, 0);
    }

    /** Sends one group light command; every node then shows white, red, green, blue, timer, mode, level. */
    private void groupLight(Runnable send, int... light) {
        send.run();
        mesh.run(500);
        // The int arguments keep the call sites short; each one is narrowed to a byte for the
        // comparison.
        byte[] expected = new byte[light.length];
        for (int i = 0; i < light.length; i++) {
            expected[i] = (byte) light[i];
        }
        for (Node node : Arrays.asList(a, b, c)) {
            // The node address is the failure message, so it names the node that differs.
            assertArrayEquals(node.address, expected, node.light);
        }
    }

    @Test
    public void powerVolumeEqAndLightReachOneNode() {
        join();
        ble.setStandby(B, true);
        ble.setVolume(B, (byte) 33);
        ble.sendEqSettings(B, (byte) 4, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 0x9C);
        ble.sendLightSettings(B, (byte) 0, (byte) 200, (byte) 100, (byte) 50, (byte) 2, (byte) 3, (byte) 80);
        mesh.run(1000);
        // Only B changes: its fourth system byte stays the node's battery value, and the other
        // three bytes match those read as standby in the config test.
        assertArrayEquals(new byte[]{(byte) 0x80, (byte) 0xAE, (byte) 0xBF, b.battery}, b.system);
        assertArrayEquals(new byte[]{33, 33, 33}, b.volume);
        assertArrayEquals(new byte[]{4, 1, 2, 3, 4, 5, (byte) 0x9C}, b.eq);
        assertArrayEquals(new byte[]{0, (byte) 200, 100, 50, 2, 3, 80}, b.light);
        for (Node other : Arrays.asList(a, c)) {
            // A and C keep their untouched system bytes and their all-zero volume, EQ and light
            // arrays.
            assertArrayEquals(new byte[]{(byte) 0x80, (byte) 0xFA, (byte) 0xEA, other.battery}, other.system);
            assertArrayEquals(new byte[3], other.volume);
            assertArrayEquals(new byte[7], other.eq);
            assertArrayEquals(new byte[7], other.light);
        }
    }

    @Test
    public void radioBandFrequencyAndNameReachOneNode() {
        join();
        ble.setFmFrequency(C, 1017);
        mesh.run(300);
        // The frequency appears big-endian in the second and third bytes: 0x03F9 is 1017 and,
        // below, 0x05FA is 1530. The NOAA channel 4 lands in the third byte.
        assertArrayEquals(new byte[]{(byte) 0x84, 0x03, (byte) 0xF9, 0}, c.system);
        ble.setAmFrequency(C, 1530);
        mesh.run(300);
        assertArrayEquals(new byte[]{(byte) 0x85, 0x05, (byte) 0xFA, 0}, c.system);
        ble.setNoaaChannel(C, 4);
        mesh.run(300);
        assertArrayEquals(new byte[]{(byte) 0x86, 0, 4, 0}, c.system);
        // Both rename paths are used; the rename for an address outside the mesh has to leave
        // every node as it was.
        ble.sendDeviceName(C, "Terrace East");
        ble.renameDevice(C, "Terrace East");
        ble.renameDevice("00:11:22:33:55:09", "Nowhere");
        mesh.run(300);
        assertEquals("Terrace East", c.name());
        // Renaming keeps the node's config id at the group id.
        assertEquals(GID, c.configId);
        assertEquals("Garden", b.name());
        // A keeps its first system byte, so the writes to C did not reach it.
        assertEquals((byte) 0x80, a.system[0]);
    }

    @Test
    public void duplicateNodeIdIsFixed() {
        // B starts with A's id 0x11; after the join the relay A is the one renumbered, to 0xDF,
        // while B keeps 0x11.
        b.id = a.id;
        join();
        assertEquals(a, mesh.relay);
        assertNotEquals(a.id, b.id);
        assertEquals((byte) 0x11, b.id);
        assertEquals((byte) 0xDF, a.id);
    }

    @Test
    public void leavingDisconnectsTheRelay() {
        join();
        // Cleared so that only the results of leaving are compared.
        events.clear();
        ble.closeController();
        mesh.run(300);
        assertNull(mesh.relay);
        assertEquals(Arrays.asList(A + " false"), events);
        // After leaving, the manager reports no controlled address: an empty string rather than
        // null.
        assertEquals("", manager.getControlledAddress());
    }

    @Test
    public void stoppingDropsTheChecksStillQueued() {
        join();
        // A timer job is switched on just before the stop; after 10 s of mesh time the controller
        // still has to have no device controller.
        manager.setSystemTimerActive(true);
        ble.stopController();
        mesh.run(10_000);
        assertNull(ble.getDeviceController());
    }
}
