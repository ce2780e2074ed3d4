/*
 * Tests BluetoothLink end to end. Each test builds a host and a client the way the menu does,
 * sends packets from GameScreen.buildPacket or made by hand, and checks the shared statics
 * afterwards. Both phones read the same static role and positions, so each test sets linkState to
 * the sender's role before building a packet and to the receiver's role before receiving. The
 * discovery callbacks are also called directly to check device filtering and stale transaction
 * ids. Every link made is listed and closed after each test.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Two phones in one JVM on BlueCove's emulated radio: the test thread is the client's device and
 * each host gets a device of its own. The game's shared state is GameScreen's static members.
 */
public class BluetoothLinkTest {

    final List<BluetoothLink> links = new ArrayList<BluetoothLink>();

    @BeforeClass
    public static void radio() throws Exception {
        // One emulator server serves the whole class, and thread-local emulation lets each thread
        // own a separate device.
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
    }

    @After
    public void closeLinks() {
        for (BluetoothLink link : this.links) {
            // Every link is closed without waiting, so the next test starts with no open
            // connection; debug is reset because one test turns it on.
            link.closeConnection(false);
        }
        BluetoothLink.debug = false;
    }

    BluetoothLink client() throws Exception {
        BluetoothLink client = new BluetoothLink();
        this.links.add(client);
        return client;
    }

    /** A host on a device of its own, waiting for a player as the menu's Host game leaves it. */
    BluetoothLink host() throws Exception {
        final BluetoothLink[] host = new BluetoothLink[1];
        // The body runs on a new emulated stack, and join waits until startServer has returned
        // before the link is used.
        EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
            public void run() {
                try {
                    // The thread that startServer starts has no device: it takes this one.
                    BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
                    host[0] = new BluetoothLink();
                    host[0].startServer();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).join();
        this.links.add(host[0]);
        return host[0];
    }

    /** A host and a client that joined it, as the menu's Join game does; returns {host, client}. */
    BluetoothLink[] linked() throws Exception {
        BluetoothLink host = host();
        BluetoothLink client = client();
        client.startInquiry();
        // searchNextDevice is polled as step does each tick, until searching ends.
        Waits.until(() -> {
            client.searchNextDevice();
            return !client.searching;
        });
        String hostName = host.localDevice.getFriendlyName();
        int index = 0;
        // The host is found by its friendly name because hosts from earlier tests may still be
        // visible; the test fails if the host is not listed.
        while (index < client.serviceCount && !hostName.equals(BluetoothLink.deviceNames[index])) {
            index++;
        }
        assertTrue(hostName + " is listed", index < client.serviceCount);
        client.connectToDevice(index);
        assertNotNull(client.connection);
        // The host side gets its connection only when its server thread accepts, so this waits for
        // it.
        Waits.until(() -> host.connection != null);
        return new BluetoothLink[] {host, client};
    }

    /** Waits for a packet to arrive, then lets the link take it. */
    static void receive(BluetoothLink link) throws Exception {
        Waits.until(() -> {
            try {
                // Once ready() is true, bytes have arrived, and receiveMessage must then report
                // success.
                return link.connection.ready();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(link.receiveMessage());
    }

    static byte[] packet(int indicator, int length, int... blocks) {
        // The packet is an indicator and length header followed by one byte per value; the length
        // may differ from the real size, which lets tests build bad packets.
        byte[] packet = new byte[8 + blocks.length];
        GameScreen.writeInt(packet, 0, indicator);
        GameScreen.writeInt(packet, 4, length);
        for (int i = 0; i < blocks.length; i++) {
            packet[8 + i] = (byte) blocks[i];
        }
        return packet;
    }

    static void setPlayers(int... positions) {
        GameScreen.playerX[0] = positions[0];
        GameScreen.playerY[0] = positions[1];
        GameScreen.playerX[1] = positions[2];
        GameScreen.playerY[1] = positions[3];
    }

    static int[] players() {
        return new int[] {GameScreen.playerX[0], GameScreen.playerY[0], GameScreen.playerX[1], GameScreen.playerY[1]};
    }

    // Host game and Join game

    @Test
    public void clientFindsTheHostsGameAndJoinsIt() throws Exception {
        linked();
    }

    @Test
    public void searchKeepsOnlyPhonesOfItsOwnClassAndIgnoresStaleCallbacks() throws Exception {
        BluetoothLink link = client();
        // These are the major and minor class bits of this device. xor 0x100 flips a major-class
        // bit and xor 0x04 flips a minor-class bit, and both devices must be rejected.
        int ownClass = link.localDeviceClass.getMajorDeviceClass() | link.localDeviceClass.getMinorDeviceClass();
        // This is an anonymous subclass because RemoteDevice's constructor is protected.
        RemoteDevice phone = new RemoteDevice("0B1000000042") {
        };
        link.deviceDiscovered(phone, new DeviceClass(ownClass ^ 0x100));
        link.deviceDiscovered(phone, new DeviceClass(ownClass ^ 0x04));
        assertEquals(0, link.deviceCount);
        link.deviceDiscovered(phone, new DeviceClass(ownClass));
        assertEquals(1, link.deviceCount);
        assertSame(phone, link.devices[0]);

        // Only callbacks that carry the current searchId count: id 6 adds nothing and does not end
        // the search, while id 7 ends it.
        link.searchId = 7;
        link.searchIndex = 0;
        link.servicesDiscovered(6, new ServiceRecord[0]);
        link.serviceSearchCompleted(6, DiscoveryListener.SERVICE_SEARCH_COMPLETED);
        assertEquals(0, link.serviceCount);
        assertFalse(link.searchDone);
        link.serviceSearchCompleted(7, DiscoveryListener.SERVICE_SEARCH_COMPLETED);
        assertTrue(link.searchDone);
    }

    @Test
    public void anInquiryThatFindsNoPhoneEndsTheSearch() throws Exception {
        BluetoothLink link = client();
        link.searching = true;
        link.inquiryCompleted(DiscoveryListener.INQUIRY_COMPLETED);
        assertFalse(link.searching);
    }

    // Play over the link

    @Test
    public void keysMoveTheSendersPlayerAndTheHostSetsBothPositions() throws Exception {
        BluetoothLink[] pair = linked();
        // The client builds an 11-byte packet with RIGHT held.
        GameScreen.linkState = 1;
        GameScreen.heldKeys[0] = Canvas.RIGHT;
        pair[1].sendBytes(GameScreen.buildPacket());
        GameScreen.linkState = 0;
        setPlayers(50, 60, 70, 80);
        receive(pair[0]);
        assertArrayEquals(new int[] {Canvas.RIGHT, 0, 0}, GameScreen.remoteKeys);
        // The host moves the client's player with the received keys, from 70 to 70 + PLAYER_STEP.
        GameScreen.movePlayer(1, GameScreen.remoteKeys);
        assertArrayEquals(new int[] {50, 60, 70 + GameScreen.PLAYER_STEP, 80}, players());

        pair[0].sendBytes(GameScreen.buildPacket());
        // The positions are zeroed so the client's values can only come from the host's 28-byte
        // packet.
        setPlayers(0, 0, 0, 0);
        GameScreen.linkState = 1;
        receive(pair[1]);
        assertArrayEquals(new int[] {50, 60, 70 + GameScreen.PLAYER_STEP, 80}, players());
    }

    @Test
    public void malformedPacketsAreNotHandedOn() throws Exception {
        BluetoothLink[] pair = linked();
        GameScreen.linkState = 0;
        byte[][] packets = {
            {0, 0, 0, 7, 0, 0, 0}, // under 8 bytes
            packet(0x07, 12, 1, 1, 1), // longer than received
            packet(0x05, 11, 1, 1, 1), // indicator bit 1 clear
            packet(0x07, 11, 1, 19, 1), // a key byte over 18
            packet(0x43, 25, 206, 0, 0, 0, 9, 0, 0, 0, 9, 0, 0, 0, 9, 0, 0, 0, 9) // players without 207
        };
        // receive asserts that each bad packet is still read without error, and the packet must
        // leave the keys and positions as they were set.
        for (byte[] bad : packets) {
            GameScreen.remoteKeys[0] = 5;
            setPlayers(1, 1, 1, 1);
            pair[1].sendBytes(bad);
            receive(pair[0]);
            assertEquals(5, GameScreen.remoteKeys[0]);
            assertArrayEquals(new int[] {1, 1, 1, 1}, players());
        }
    }

    @Test
    public void aPlayersPacketQueuedBehindStaleOnesIsTakenByTheDrainLoop() throws Exception {
        BluetoothLink[] pair = linked();
        BluetoothLink.debug = true; // the drain loop then prints what it drops
        GameScreen.linkState = 0;
        setPlayers(11, 12, 13, 14);
        byte[] players = GameScreen.buildPacket();
        // Three stale packets with key bytes of 19, which are rejected, are queued ahead of the
        // valid players packet.
        for (int i = 0; i < 3; i++) {
            pair[0].sendBytes(packet(0x07, 11, 19, 19, 19));
        }
        pair[0].sendBytes(players);
        setPlayers(0, 0, 0, 0);
        GameScreen.remoteKeys[0] = 5;
        // The sleep lets all four packets arrive, so that a single receive call takes them and
        // must end on the last, valid one.
        Thread.sleep(300L);
        GameScreen.linkState = 1;
        receive(pair[1]);
        assertArrayEquals(new int[] {11, 12, 13, 14}, players());
        assertEquals(0, GameScreen.remoteKeys[0]);
    }

    @Test
    public void reportErrorMarksTheLinkDownAndStopsTheTaskOnceUntilTheLinkIsClosed() throws Exception {
        BluetoothLink link = client();
        GameScreen.linkState = 0;
        GameScreen.connected = true;
        GameScreen.networkTask = new NetworkTask(link);
        NetworkTask.running = true;
        // The first error sets the role to -1, clears connected and tells the task to stop.
        BluetoothLink.reportError(1, "lost");
        assertEquals(-1, GameScreen.linkState);
        assertFalse(GameScreen.connected);
        assertFalse(NetworkTask.running);

        NetworkTask.running = true;
        // A second error before the link is closed leaves the restarted flag alone.
        BluetoothLink.reportError(1, "lost again");
        assertTrue(NetworkTask.running);

        // Closing the link resets this, so with a new task the next error stops it again.
        link.closeConnection(false);
        GameScreen.networkTask = new NetworkTask(link);
        BluetoothLink.reportError(1, "lost after closing");
        assertFalse(NetworkTask.running);
    }

    @Test
    public void closingTheLinkEndsTheNetworkTaskAndTheConnection() throws Exception {
        BluetoothLink[] pair = linked();
        GameScreen.linkState = 0;
        NetworkTask.running = true;
        GameScreen.networkTask = new NetworkTask(pair[0]);
        Thread task = new Thread(GameScreen.networkTask);
        task.start();
        receive(pair[1]); // the task sends at once

        // Closing with true must end the task within a second, set the connection to null and set
        // networkTask to null.
        pair[0].closeConnection(true);
        task.join(1000L);
        assertFalse(task.isAlive());
        assertTrue(NetworkTask.finished);
        assertNull(pair[0].connection);
        assertNull(GameScreen.networkTask);
    }
}
