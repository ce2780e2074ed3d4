/*
 * Runs a Bluetooth L2CAP link in either of two roles, sharing its state with GameScreen and
 * NetworkTask through static fields. On the host, startServer makes the device discoverable and
 * starts a thread whose run blocks in acceptAndOpen until a client connects. On the client,
 * startInquiry keeps discovered devices whose class matches the local one. Repeated
 * searchNextDevice calls then search those devices one at a time for the fixed service UUID, and
 * connectToDevice opens a chosen service record. receiveMessage rebuilds each valid packet into
 * frameBuffer through reassemble and passes qualifying ones to GameScreen.handleMessage.
 * closeConnection resets every link flag, and reportError latches the first failure.
 */
import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

/**
 * One class serves both roles. The host uses startServer and run to accept one L2CAP connection.
 * The client uses startInquiry, then searchNextDevice polling, then connectToDevice. The device,
 * record and name tables hold 32 entries each.
 */
public final class BluetoothLink implements Runnable, DiscoveryListener {

    public LocalDevice localDevice; // the local Bluetooth device

    /**
     * Read once in the constructor; deviceDiscovered keeps only remote devices whose major and
     * minor class both equal this one's.
     */
    public DeviceClass localDeviceClass;

    /**
     * Filled in discovery order, and deviceCount is the next free slot; closeConnection and
     * resetState reset the count but leave old entries in place.
     */
    public RemoteDevice[] devices = new RemoteDevice[32]; // a remote devices

    /**
     * Parallel to serviceRecords and deviceNames: slot i holds the device whose search produced
     * serviceRecords[i], so one index selects record, device and name together.
     */
    public RemoteDevice[] connectedDevices = new RemoteDevice[32];

    /**
     * connectToDevice uses only the first record of the chosen row.
     */
    public ServiceRecord[][] serviceRecords = new ServiceRecord[32][];// a records of service

    /**
     * Static, so the names outlive this instance and can be read without a reference to it.
     */
    public static String[] deviceNames = new String[32]; // a devies names

    /**
     * Transaction id of the service search in flight, or -1 when none; callbacks carrying any
     * other id are ignored.
     */
    public int searchId;

    /**
     * Index into devices of the device being searched; -1 makes the next searchNextDevice start at
     * devices[0].
     */
    public int searchIndex;

    /**
     * Number of matching devices found by the current inquiry.
     */
    public int deviceCount;

    /**
     * Number of filled rows in serviceRecords, connectedDevices and deviceNames.
     */
    public int serviceCount;

    public L2CAPConnection connection; // a general Connection object that uses an L2CAP protocol

    public L2CAPConnectionNotifier notifier;

    /**
     * Used both in the server URL and as the 128-bit UUID the client searches for, so the host and
     * the client must hold the same value.
     */
    public String uuidString = "05e46f4f160d464abcb00a3aa0b53593";

    public String serviceName = "RF2009";

    /**
     * Both MTU options are appended to the server URL and to the client URL, so both ends ask for
     * 512 bytes each way.
     */
    public String receiveMtuOption = ";ReceiveMTU=512";

    public String transmitMtuOption = ";TransmitMTU=512";

    public String connectionUrl;

    /**
     * True from startInquiry until stopSearch; searchNextDevice does nothing while it is false.
     */
    public boolean searching = false;

    /**
     * Set when the inquiry or a service search completes, and cleared when a new service search
     * starts, so only one search runs at a time.
     */
    public boolean searchDone = false;

    public static boolean debug = false;

    private Thread serverThread;

    public static String lastStatus = "";

    /**
     * Replaced by a new array on every reassemble call; blocks missing from the latest packet read
     * as zero.
     */
    public static byte[] frameBuffer;

    /**
     * Set while receiveMessage handles a received packet.
     */
    public static boolean receiving;

    /**
     * Scratch array for drainInput; packets longer than 300 bytes are cut to its length.
     */
    public static byte[] drainBuffer;

    public static int sequence = 0;

    public static boolean verbose = false;

    public static int packetCount = 0;

    /**
     * Not read or written anywhere in this class.
     */
    public static int pendingCount = 0;

    public static long totalCleaned = 0L;

    public static int lastIndicator = 0;

    /**
     * Set to 8 by reassemble when verbose is on, moving the block data 8 bytes further into the
     * packet.
     */
    public static int extraLength = 0;

    /**
     * Latched by the first reportError call and cleared by closeConnection, so only one failure
     * per connection stops NetworkTask.
     */
    public static boolean connectionFailed = false;

    public static boolean linkUp = false;

    public BluetoothLink() throws BluetoothStateException {
        // Builds the server URL with host localhost, the service UUID, both MTU options, no
        // security, and the service name; run opens it.
        this.connectionUrl = (((("btl2cap://localhost:" + this.uuidString)
                + this.receiveMtuOption) + this.transmitMtuOption)
                + ";authenticate=false") + ";authorize=false"
                + ";encrypt=false" + ";name=" + this.serviceName;

        /* Retrieves the LocalDevice object that represents the local device radio,
         and provides the capability to initialize the local BT device */
        this.localDevice = LocalDevice.getLocalDevice();

        /* Retrieves the deviceclass of the Bluetooth device and
         returns status about the device. The service classes for the device are encoded
         as bit flags in an integer */
        this.localDeviceClass = this.localDevice.getDeviceClass();

        // -1 marks that no service search is in progress, which indexForSearch relies on.
        this.searchId = -1;

        // Puts the shared link flags into the disconnected state and turns discoverability off
        // before either role starts; drain false avoids any sleep.
        closeConnection(false);
    }

    @Override
    public final void deviceDiscovered(RemoteDevice device,
            DeviceClass deviceClass) {
        if (debug) {
            System.out.println("deviceDiscovered");
        }
        lastStatus = "deviceDiscovered ";
        // A remote device is kept only when both its major and minor class equal the local
        // device's class.
        if ((deviceClass.getMajorDeviceClass() == this.localDeviceClass.getMajorDeviceClass())
                && (deviceClass.getMinorDeviceClass() == this.localDeviceClass.getMinorDeviceClass())) {
            // Appends at deviceCount and then advances it.
            this.devices[(this.deviceCount++)] = device;
            lastStatus = (lastStatus + " num=" + this.deviceCount);
        } else if (debug) {
            System.out.println("discarded"); // не вносим устройства не подходящие
        }
    }

    @Override
    public final void inquiryCompleted(int discType) {
        if (debug) {
            System.out.println("inquiryCompleted : " + this.deviceCount
                    + " discovered");
        }
        // With nothing found, stopSearch clears searching, so later searchNextDevice calls do
        // nothing.
        if (this.deviceCount == 0) {
            stopSearch();
            return;
        }
        // Sets the index to -1 and searchDone to true, so the next searchNextDevice call searches
        // devices[0].
        this.searchIndex = -1;
        this.searchDone = true;
    }

    private void searchServices(int index) {
        try {
            if (debug) {
                System.out.println("Searching services on:"
                        + this.devices[index].getBluetoothAddress());
            }

            // Cleared before the search starts so that polling cannot start a second search before
            // serviceSearchCompleted arrives.
            this.searchDone = false;

            UUID[] uuids = new UUID[1];

            // The false argument makes this a full 128-bit UUID parsed from the hex string.
            uuids[0] = new UUID(this.uuidString, false);
            this.searchIndex = index;
            // A null attribute set asks only for the default attributes; the returned id is what
            // later callbacks are matched against.
            this.searchId = this.localDevice.getDiscoveryAgent().searchServices(
                    null, uuids, this.devices[index], this);
        } catch (Exception e) {
            e.printStackTrace();
            reportError(3, e.toString());
        }
    }

    /**
     * Only the latest search is tracked, so callbacks from a cancelled or earlier search map to
     * -1.
     */
    private int indexForSearch(int searchId) {
        return searchId == this.searchId ? this.searchIndex : -1;
    }

    @Override
    public final void servicesDiscovered(int searchId,
            ServiceRecord[] servRecord) {
        if (debug) {
            System.out.println("servicesDiscovered");
        }
        int index;
        if ((index = indexForSearch(searchId)) == -1) {
            return;
        }
        try {
            // Each call takes the next row, even when it concerns the same device as the previous
            // call.
            this.serviceRecords[this.serviceCount] = servRecord;
            this.connectedDevices[this.serviceCount] = this.devices[index];
            // With false, a cached name is used when known; otherwise the remote device is asked,
            // and a failure is caught below as error 4.
            deviceNames[this.serviceCount] = this.devices[index].getFriendlyName(false);
            this.serviceCount += 1;
        } catch (Exception e) {
            e.printStackTrace();
            reportError(4, e.toString());
        }
    }

    @Override
    public final void serviceSearchCompleted(int id, int responseCode) {
        if (debug) {
            System.out.println("serviceSearchCompleted");
        }

        if (debug) {
            System.out.println("Response code:" + responseCode);
        }
        // Completions for searches that are no longer current are ignored.
        if (indexForSearch(id) == -1) {
            return;
        }
        // The response code is not checked, so a search that found nothing or failed still moves
        // polling to the next device.
        this.searchDone = true;
    }

    /**
     * Meant to be polled. With deviceCount 3, the index goes from -1 to searches of 0, 1 and 2;
     * when index 2 equals deviceCount-1, stopSearch ends the scan.
     */
    public final void searchNextDevice() {
        if ((this.searching) && (this.deviceCount > 0) && (this.searchDone)) {
            if (debug) {
                System.out.println("Finding device to search on");
            }
            if (this.searchIndex < this.deviceCount - 1) {
                searchServices(this.searchIndex + 1);
            } else {
                if (debug) {
                    System.out.println("Finished to search on all devices");
                }
                stopSearch();
            }
        }
    }

    /**
     * Returns whether a packet was waiting; it returns false without reading when there is no
     * connection or linkState is -1.
     */
    public final boolean receiveMessage() {

        if (this.connection != null && GameScreen.linkState != -1) {
            boolean ready = false;
            // In verbose mode every payload is 8 bytes later, so the three key bytes sit at
            // 8+extra through 10+extra.
            int extra = verbose ? 8 : 0;

            // Sized for one full packet; JSR-82 receive discards any bytes beyond the array
            // length.
            byte[] data = new byte[GameScreen.packetSize + extra];
            try {

                if (ready = this.connection.ready()) {

                    if (debug) {
                        System.out.println("Got message");
                    }

                    int len = this.connection.receive(data);
                    receiving = true;
                    int indicator = 0;
                    int sz = 0;

                    // The header is two ints: an indicator bitmask, and a size held in the low 24
                    // bits of the second int.
                    if (len >= 8) {
                        indicator = GameScreen.readInt(data, 0);
                        // Masking with 0xFFFFFF drops the top byte; for example, 0x05000120 gives
                        // 288.
                        sz = GameScreen.readInt(data, 4) & 16777215;
                    }

                    // A packet is valid only when indicator bits 0 and 1 are both set and the size
                    // is positive and no larger than the bytes received. For example, indicator 7
                    // passes and also has bit 2 set.
                    boolean hasData = sz > 0 && sz <= len && (indicator & 3) == 3;

                    if (hasData) {

                        if (verbose) {
                            packetCount += 1;
                        }

                        reassemble(indicator, data, len);

                        // Bit 2 flags key data and bit 6 flags a players block.
                        boolean pollKeys = (indicator >> 2 & 1) == 1;
                        boolean pollPlayers = (indicator >> 6 & 1) == 1;

                        // A block-6 packet only counts when that block's first byte, read
                        // unsigned, is PLAYERS_MARK.
                        if ((pollPlayers) && ((frameBuffer[GameScreen.blockOffsets[6]] & 0xFF) != GameScreen.PLAYERS_MARK)) {
                            pollPlayers = false;
                        }
                        if (pollKeys) {
                            // The key bytes are signed, so the >= 0 test also rejects 128..255;
                            // each of the three bytes must lie in 0..18.
                            pollKeys = (data[(8 + extra)] >= 0) && (data[(9 + extra)] >= 0) && (data[(10 + extra)] >= 0) && (data[(8 + extra)] <= 18) && (data[(9 + extra)] <= 18) && (data[(10 + extra)] <= 18);
                        }

                        // Only packets with valid keys or a marked players block are delivered;
                        // otherwise queued packets are read below.
                        if ((pollKeys) || (pollPlayers)) {

                            if (verbose) {
                                System.out.println(sequence + "KEY MSG=" + data[(8 + extra)] + " " + data[(9 + extra)] + " " + data[(10 + extra)]);
                            }
                            GameScreen.handleMessage(indicator, data);
                        } else {
                            // drop up to 10 queued packets until one carries keys or players
                            for (int j = 0; j < 10; j++) {
                                if (!this.connection.ready()) {
                                    break;
                                }
                                len = this.connection.receive(data);

                                indicator = 0;
                                sz = 0;
                                if (len >= 8) {
                                    indicator = GameScreen.readInt(data, 0);
                                    sz = GameScreen.readInt(data, 4) & 16777215;
                                }
                                hasData = sz > 0 && sz <= len && (indicator & 3) == 3;
                                if (hasData) {
                                    if (verbose) {
                                        packetCount += 1;
                                        System.out.println("clean stuck=" + indicator);
                                        totalCleaned += 1L;
                                    }
                                    reassemble(indicator, data, len);
                                    pollKeys = (indicator >> 2 & 1) == 1;
                                    pollPlayers = (indicator >> 6 & 1) == 1;

                                    if ((pollPlayers) && ((frameBuffer[GameScreen.blockOffsets[6]] & 0xFF) != GameScreen.PLAYERS_MARK)) {
                                        pollPlayers = false;
                                    }
                                    if (pollKeys) {
                                        pollKeys = (data[(8 + extra)] >= 0) && (data[(9 + extra)] >= 0) && (data[(10 + extra)] >= 0) && (data[(8 + extra)] <= 18) && (data[(9 + extra)] <= 18) && (data[(10 + extra)] <= 18);
                                    }

                                    if ((pollKeys) || (pollPlayers)) {
                                        if (verbose) {
                                            System.out.println(sequence + "KEY MSG=" + data[(8 + extra)] + " " + data[(9 + extra)] + " " + data[(10 + extra)]);                                        }
                                        GameScreen.handleMessage(indicator, data);
                                        break;
                                    }

                                }

                                // Logs the header of the last packet read, whether it was valid or
                                // not.
                                if (debug) {
                                    lastIndicator = GameScreen.readInt(data, 0);
                                    sz = GameScreen.readInt(data, 4) & 16777215;
                                    System.out.println("clean stuck=" + (totalCleaned += 1L) + " indicator=" + lastIndicator + " length=" + sz);
                                }
                            }

                        }

                    }

                }
                receiving = false;
            } catch (Exception e) {
                e.printStackTrace();
                reportError(1, e.toString());
            }
            // Reports the result of the first ready check, even if no packet was delivered.
            return ready;
        }
        return false;
    }

    /**
     * Copies the 8-byte header, then each present block (bits 2..30) into its fixed slot
     * blockOffsets[j]. Block data is read back to back from 8+extraLength. The size comes from the
     * gap to the next offset, except block 29, whose size is the int at its start, and block 30,
     * whose size is first byte *7+1, e.g. 3 gives 22.
     */
    private static void reassemble(int indicator, byte[] data, int len) {
        if (verbose) {
            extraLength = 8;
        }
        // A new zeroed frame each call, so blocks not flagged in this packet stay zero.
        frameBuffer = new byte[GameScreen.packetSize + extraLength];
        int sz = GameScreen.readInt(data, 4) & 16777215;
        // Read position in data; it advances by each copied block's size.
        int offset = 8 + extraLength;
        // The validity test from receiveMessage is repeated here.
        boolean hasData = sz > 0 && sz <= len && (indicator & 3) == 3;
        if (hasData) {
            if (debug) {
                System.out.println("indicator=" + indicator);
            }
            try {
                // The header is copied unchanged, so the frame starts with the indicator and the
                // size.
                System.arraycopy(data, 0, frameBuffer, 0, 8);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Bits 0 and 1 only mark validity, so blocks start at bit 2; bit 31 is never read.
            for (int j = 2; j <= 30; j++) {
                if ((indicator >> j & 1) == 1) {
                    if (j == 30) {
                        // Each bounds failure stops the loop, and blocks copied before it stay in
                        // the frame.
                        if (offset < 0 || offset >= len) {
                            break;
                        }
                        // The count byte is signed, so -1 gives -6, which the size check below
                        // rejects.
                        sz = data[offset] * 7 + 1;
                    } else if (j == 29) {
                        if (offset < 0 || offset > len - 4) {
                            break;
                        }
                        sz = GameScreen.readInt(data, offset);
                    } else {
                        // Fixed-size blocks fill the gap up to the next slot, so blockOffsets
                        // needs an entry for j+1.
                        sz = GameScreen.blockOffsets[(j + 1)] - GameScreen.blockOffsets[j];
                    }
                    // Keeps the source range inside the received bytes.
                    if (sz < 0 || offset < 0 || sz > len - offset) {
                        break;
                    }
                    try {
                        // A copy that fails on the destination is printed, and the read position
                        // still advances past the block.
                        System.arraycopy(data, offset, frameBuffer, GameScreen.blockOffsets[j], sz);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    offset += sz;
                }
            }
        }
        if (verbose) {
            // In verbose mode the 8 bytes after the header are copied past packetSize, into the 8
            // extra bytes allocated above.
            System.arraycopy(data, 8, frameBuffer, GameScreen.packetSize, 8);
        }
    }

    /**
     * Sends one L2CAP packet; with no connection, the NullPointerException is caught and reported
     * as error 0 like any send failure.
     */
    public final void sendBytes(byte[] message) {
        if (debug) {
            System.out.println("btSendByte (length=" + message.length + ", byte="+ message + ")");
        }
        try {
            this.connection.send(message);
        } catch (Exception e) {
            e.printStackTrace();
            reportError(0, e.toString());
        }
    }

    public final void startServer() // вызывается на хосте
    {
        try {
            // Drops any previous link and server notifier before serving again.
            closeConnection(false);
            if (debug) {
                System.out.println("Setting discoverable");
            }
            // GIAC makes the host visible to the client's general inquiry.
            this.localDevice.setDiscoverable(DiscoveryAgent.GIAC); // Выставлем "видно всем"
            // acceptAndOpen blocks, so run waits for the client on its own thread.
            this.serverThread = new Thread(this); // Запускаем run который позлучит значение коннектона
            this.serverThread.start();
        } catch (Exception e) {
            e.printStackTrace();
            reportError(5, e.toString());
        }
    }

    /**
     * Closes the notifier, hides the device and clears the counts, but leaves the connection and
     * the shared link flags untouched.
     */
    public final synchronized void resetState() {
        if (this.notifier != null) {
            try {
                this.notifier.close();
            } catch (IOException e) {
            }
            this.notifier = null;
        }
        try {
            this.localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
        } catch (BluetoothStateException e) {
            e.printStackTrace();
        }
        this.deviceCount = 0;
        this.serviceCount = 0;
        this.serverThread = null;
    }

    /**
     * Results arrive through deviceDiscovered and inquiryCompleted; errors are reported as code 6.
     */
    public final void startInquiry() //Поиск соединений на мобиле-клиенте
    {
        try {
            closeConnection(false);
            if (debug) {
                System.out.println("Searching remote devices");
            }
            this.searching = true;
            this.searchDone = false;
            // The client hides itself while it searches for hosts.
            this.localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
            this.localDevice.getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, this);
        } catch (Exception e) {
            e.printStackTrace();
            reportError(6, e.toString());
        }
    }

    public final void connectToDevice(int index) //попытка открытия соединения на мобиле-клиенте
    {
        try {
            stopSearch();
            // Connects without authentication or encryption and does not require the master role;
            // the MTU options are added to match the server's settings.
            String url = this.serviceRecords[index][0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            url += this.receiveMtuOption + this.transmitMtuOption;

            if (debug) {
                System.out.println("Connection url: " + url);
            }
            // Connector.open blocks until the link opens or throws, and a throw is reported as
            // error 7.
            this.connection = (L2CAPConnection) Connector.open(url);

            if (this.connection != null) {
                if (debug) {
                    System.out.println("Success");
                }
            } else if (debug) {
                System.out.println("Failed");
            }

        } catch (Exception e) {
            e.printStackTrace();
            reportError(7, e.toString());
        }
    }

    private void stopSearch() {
        if (debug) {
            System.out.println("btStopResearch");
        }
        // The guard lets stopSearch be called freely from closeConnection and connectToDevice when
        // nothing is searching.
        if (!this.searching) {
            return;
        }

        this.searching = false;
        this.searchDone = false;
        this.localDevice.getDiscoveryAgent().cancelInquiry(this);
        // Yields so the Bluetooth stack's thread can run after the cancel.
        Thread.yield();
        this.searchIndex = -1;
        int cancelledId;
        // searchId is cleared before the cancel, so callbacks for the cancelled transaction fail
        // indexForSearch.
        if ((cancelledId = this.searchId) != -1) {
            this.searchId = -1;
            this.localDevice.getDiscoveryAgent().cancelServiceSearch(cancelledId);
            Thread.yield();
        }
    }

    /**
     * Reads and discards every packet already waiting on the connection.
     */
    public final synchronized void drainInput() {
        drainBuffer = new byte[300];
        try {
            while ((this.connection != null) && (this.connection.ready())) {
                this.connection.receive(drainBuffer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final synchronized void closeConnectionAsync() {
        closeConnection(true);
    }

    /**
     * Resets the shared flags first, then asks NetworkTask to stop, closes the connection and the
     * notifier, hides the device and cancels any search. An exception ends this sequence early and
     * is only printed.
     */
    public final synchronized void closeConnection(boolean drain) {
        System.out.println("btCloseConnection");
        try {
            GameScreen.linkState = -1;
            GameScreen.connected = false;
            linkUp = false;
            connectionFailed = false;
            GameScreen.netGameRunning = false;

            if (GameScreen.networkTask != null) {
                // With drain set, waits 50 ms, plus another 50 ms if the task has not finished;
                // the task reference is dropped either way.
                NetworkTask.running = false;

                if (drain) {
                    Thread.sleep(50L);
                }

                if (NetworkTask.finished) {
                    GameScreen.networkTask = null;
                } else {
                    if (drain) {
                        Thread.sleep(50L);
                    }
                    GameScreen.networkTask = null;
                }
            }
            GameScreen.netTimer = 0L;
            GameScreen.netPending = false;

            if (this.connection != null) {
                try {
                    this.connection.close(); // закрываем коннекшн
                } catch (IOException e) {
                }

                try {
                    if (drain) {
                        // With drain set, waits one second after closing, before the reference is
                        // cleared.
                        Thread.sleep(1000L);
                    }
                } catch (Exception e) {
                }
                this.connection = null;
            }
            if (this.notifier != null) {
                try {
                    this.notifier.close(); // закрываем нотифаер
                } catch (IOException e) {
                }
                this.notifier = null;
            }

            this.localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
            this.deviceCount = 0;
            this.serviceCount = 0;
            stopSearch();
        } catch (Exception e) {
            if (debug) {
                System.out.println(e.getMessage());
            }
            e.printStackTrace();
        }
    }

    /**
     * Codes used in this class: 0 send, 1 receive, 3 service search, 4 services discovered, 5
     * start server, 6 inquiry, 7 connect. Every call marks the link down.
     */
    public static synchronized void reportError(int errCode, String errMsg) {
        System.out.println("ERR=" + errCode + " OC=" + connectionFailed + " TD=" + (GameScreen.networkTask == null ? "null" : "" + NetworkTask.finished));
        System.out.println("EX=" + errMsg);

        GameScreen.linkState = -1;
        GameScreen.connected = false;

        // After the first failure, later calls only log until closeConnection clears the latch.
        if (connectionFailed) {
            return;
        }
        connectionFailed = true;

        if (GameScreen.networkTask == null) {
            return;
        }
        NetworkTask.running = false;
    }

    /**
     * Runs on serverThread. It reuses an open notifier, and acceptAndOpen blocks until a client
     * connects; failures are only printed and are not passed to reportError.
     */
    public final void run() //Открытие соединения на хосте-сервере
    {
        try {
            if (this.notifier == null) {
                this.notifier = (L2CAPConnectionNotifier) Connector.open(this.connectionUrl);
            }
            if (debug) {
                System.out.println("waiting for connection");
            }
            this.connection = this.notifier.acceptAndOpen(); // establishes the connection

            if (this.connection != null) {
                if (debug) {
                    System.out.println("Success");
                }

            } else if (debug) {
                System.out.println("Failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
