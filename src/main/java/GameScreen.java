/*
 * Runs a two-phone Bluetooth game as a state machine. Key events and the loop thread's step() move
 * state from the splash through the menu into hosting or searching, and then into the game; both
 * paths are synchronized on the screen. Once a link is up, startNetGame resets the shared statics
 * and starts a NetworkTask, which sends buildPacket's bytes and calls
 * BluetoothLink.receiveMessage, which passes checked packets to handleMessage. Each phone moves
 * both players every tick, its own from heldKeys and the other from remoteKeys. On the client, the
 * host's packets then overwrite both positions. Back or a lost link calls leaveGame, which closes
 * the link on a thread of its own and returns to the menu.
 */
import javax.bluetooth.BluetoothStateException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's one canvas. run() is the loop: every TICK ms it steps the current screen and repaints.
 * The screens are the splash, the menu, hosting, searching, the list of found games and the network
 * game. The static members are what BluetoothLink and NetworkTask share with the game.
 */
public final class GameScreen extends Canvas implements Runnable {

    /**
     * These are the values of state that step, paint, keyPressed and back switch on; a state a
     * switch does not name does nothing there.
     */
    public static final int SPLASH = 0;

    public static final int MENU = 1;

    public static final int HOSTING = 2;

    public static final int SEARCHING = 3;

    public static final int GAME_LIST = 4;

    public static final int GAME = 5;

    /**
     * This is the sleep between loop passes in run, so a player moves at most PLAYER_STEP px per
     * 80 ms, which is at most 50 px a second.
     */
    public static final long TICK = 80L;

    // Paints of the splash; from frame 25 on it shows its final layout.
    public static final int SPLASH_FRAMES = 40;

    // The right soft key.
    public static final int BACK_KEY = -7;

    /**
     * The order matters: choose maps index 0 to hosting, 1 to joining, 2 to PlatformLauncher and 3
     * to exit.
     */
    public static final String[] MENU_ITEMS = {"Host game", "Join game", "More games", "Exit"};

    /**
     * This is the side of each player's square in px; movePlayer keeps the whole square on screen.
     */
    public static final int PLAYER_SIZE = 12;

    public static final int PLAYER_STEP = 4;

    // The block-6 packet of the host starts with this byte.
    public static final int PLAYERS_MARK = 207;

    // -1 while the link is down; else this phone's role, 0 for the host and 1 for the client.
    public static int linkState = -1;

    /**
     * startNetGame sets this, and reportError clears it (BluetoothLinkTest checks that); step
     * leaves the game once it is false.
     */
    public static boolean connected;

    public static boolean netGameRunning;

    /**
     * Closing the link sets this back to null, as BluetoothLinkTest checks.
     */
    public static NetworkTask networkTask;

    // When the last packet was sent.
    public static long netTimer;

    // This phone's keys changed since the last packet.
    public static boolean netPending;

    // The L2CAP MTU that BluetoothLink asks for.
    public static int packetSize = 512;

    // Slot of each block j in a rebuilt frame: the header ints at 0 and 4, block 2 (the three key
    // bytes) at 8, block 6 (PLAYERS_MARK, then x and y of the host's and the client's player) at
    // 11; all other blocks are empty.
    public static int[] blockOffsets = new int[31];

    static {
        // Block 0, the first header int, keeps the default offset 0.
        blockOffsets[1] = 4;
        // Block 2 gets 8, blocks 3 to 6 get 11 and blocks 7 to 30 get 28, so block j spans
        // blockOffsets[j] to blockOffsets[j+1]. For example, blocks 3 to 5 span 11 to 11 and hold
        // nothing, while block 6 spans 11 to 28: 17 bytes, which is the mark plus four ints.
        for (int j = 2; j <= 30; j++) {
            blockOffsets[j] = j == 2 ? 8 : j <= 6 ? 11 : 28;
        }
    }

    // Indexed by role: 0 the host's player, 1 the client's.
    public static int[] playerX = new int[2];

    public static int[] playerY = new int[2];

    // Game actions of up to three keys held on this phone, 0 for none.
    public static int[] heldKeys = new int[3];

    // The same for the other phone, as its last packet said.
    public static int[] remoteKeys = new int[3];

    /**
     * This is the screen being shown; step and paint read it on different threads.
     */
    public int state = SPLASH;

    /**
     * The field is non-null only while the splash runs; endSplash releases it and sets it to null,
     * so later calls to endSplash do nothing.
     */
    public SplashScreen splash;

    /**
     * This is the highlighted row of the menu or of the game list; it is reset to 0 whenever
     * either one is shown.
     */
    public int selection;

    /**
     * This holds the text shown under the menu after a failure, or null.
     */
    public String message;

    /**
     * openLink makes this on the first Host or Join, and later attempts reuse it.
     */
    public BluetoothLink link;

    public GameScreen() {
        this.splash = new SplashScreen();
    }

    /**
     * The loop runs until GloftRF09.gameScreen points elsewhere (MidletTest shows destroyApp sets
     * it to null). An interrupt only cuts one sleep short.
     */
    public final void run() {
        while (GloftRF09.gameScreen == this) {
            step();
            repaint();
            try {
                Thread.sleep(TICK);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * This is synchronized with the key handlers, so a key change never lands halfway through
     * moving the players.
     */
    public final synchronized void step() {
        switch (this.state) {
        case HOSTING:
            // The thread that startServer started sets connection once a client joins; this poll
            // turns that into a game with role 0, the host.
            if (this.link.connection != null) {
                startNetGame(0);
            }
            break;
        case SEARCHING:
            if (this.link.searching) {
                // While the search runs, searchNextDevice is called once per tick, every TICK ms.
                this.link.searchNextDevice();
            } else if (this.link.serviceCount > 0) {
                this.selection = 0;
                this.state = GAME_LIST;
            } else {
                showMenu("No game found");
            }
            break;
        case GAME:
            // Read once: reportError may set it to -1 from the network thread meanwhile.
            int role = linkState;
            if (!connected || role == -1) {
                leaveGame("The link was lost");
            } else {
                // This phone's player moves by local keys and the other player by the last keys
                // received. On the client, the host's next packet overwrites both positions, so
                // the host's positions win.
                movePlayer(role, heldKeys);
                movePlayer(1 - role, remoteKeys);
            }
            break;
        }
    }

    public final void paint(Graphics g) {
        // A local copy is used because keyPressed may call endSplash and set the field to null
        // while this paint runs.
        SplashScreen splash = this.splash;
        if (splash != null) {
            splash.paint(g, true);
            // Once the splash has painted more than SPLASH_FRAMES frames, it gives way to the
            // menu, which the next repaint draws.
            if (splash.frame > SPLASH_FRAMES) {
                endSplash();
            }
            return;
        }
        int width = DisplaySetup.width;
        // The whole screen is cleared to black on each paint before the white text is drawn.
        g.setColor(0);
        g.fillRect(0, 0, width, DisplaySetup.height);
        g.setColor(0xFFFFFF);
        switch (this.state) {
        case MENU:
            drawList(g, MENU_ITEMS, MENU_ITEMS.length);
            if (this.message != null) {
                // The four menu rows are drawn at y 90 to 180, so the message at 250 sits below
                // them.
                g.drawString(this.message, width / 2, 250, Graphics.TOP | Graphics.HCENTER);
            }
            break;
        case HOSTING:
            g.drawString("Waiting for a player", width / 2, 140, Graphics.TOP | Graphics.HCENTER);
            break;
        case SEARCHING:
            g.drawString("Searching", width / 2, 140, Graphics.TOP | Graphics.HCENTER);
            break;
        case GAME_LIST:
            // The names are indexed like the services that join(selection) connects to, and only
            // the first serviceCount of them are drawn.
            drawList(g, BluetoothLink.deviceNames, this.link.serviceCount);
            break;
        case GAME:
            for (int p = 0; p < 2; p++) {
                // This phone's own player, the one whose index equals its role, is green; the
                // other player is red.
                g.setColor(p == linkState ? 0x00FF00 : 0xFF0000);
                g.fillRect(playerX[p], playerY[p], PLAYER_SIZE, PLAYER_SIZE);
            }
            break;
        }
    }

    /**
     * Rows are centred and 30 px apart from y 90; for example, item 3 is drawn at y 180. Only the
     * first count entries are read.
     */
    private void drawList(Graphics g, String[] items, int count) {
        for (int i = 0; i < count; i++) {
            g.setColor(i == this.selection ? 0xFFFF00 : 0xFFFFFF);
            g.drawString(items[i], DisplaySetup.width / 2, 90 + i * 30, Graphics.TOP | Graphics.HCENTER);
        }
    }

    protected final synchronized void keyPressed(int keyCode) {
        // Any key, Back included, only ends the splash.
        if (this.state == SPLASH) {
            endSplash();
            return;
        }
        // Back is handled before the game action, so the soft key never moves a selection or
        // reaches heldKeys.
        if (keyCode == BACK_KEY) {
            back();
            return;
        }
        int action = getGameAction(keyCode);
        switch (this.state) {
        case MENU:
            if (moveSelection(action, MENU_ITEMS.length)) {
                choose(this.selection);
            }
            break;
        case GAME_LIST:
            if (moveSelection(action, this.link.serviceCount)) {
                join(this.selection);
            }
            break;
        case GAME:
            // Action 0 means the key has no game action, and the key is then ignored.
            if (action != 0) {
                // A key that is already held is not stored twice; otherwise movePlayer would move
                // it twice as far each tick.
                for (int k = 0; k < 3; k++) {
                    if (heldKeys[k] == action) {
                        return;
                    }
                }
                // The first free slot takes the key, and a fourth key is ignored while three are
                // held. netPending makes NetworkTask send at once instead of waiting up to
                // SEND_INTERVAL.
                for (int k = 0; k < 3; k++) {
                    if (heldKeys[k] == 0) {
                        heldKeys[k] = action;
                        netPending = true;
                        return;
                    }
                }
            }
            break;
        }
    }

    /**
     * Every slot that holds the released action is cleared. Action 0 is skipped, so an unmapped
     * key cannot match the empty slots and set netPending for nothing.
     */
    protected final synchronized void keyReleased(int keyCode) {
        if (this.state == GAME && keyCode != BACK_KEY) {
            int action = getGameAction(keyCode);
            for (int k = 0; k < 3; k++) {
                if (action != 0 && heldKeys[k] == action) {
                    heldKeys[k] = 0;
                    netPending = true;
                }
            }
        }
    }

    /**
     * Up and down move the selection over count items; returns whether fire chose it.
     */
    private boolean moveSelection(int action, int count) {
        // The selection wraps both ways: with count 4, UP from 0 gives 3 and DOWN from 3 gives 0.
        // count must be above 0, and step opens GAME_LIST only when serviceCount > 0.
        if (action == UP) {
            this.selection = (this.selection + count - 1) % count;
        } else if (action == DOWN) {
            this.selection = (this.selection + 1) % count;
        }
        return action == FIRE;
    }

    public final void endSplash() {
        // Once the splash is gone this does nothing, so paint and keyPressed may both call it.
        if (this.splash != null) {
            this.splash.release();
            this.splash = null;
            showMenu(null);
        }
    }

    public final void showMenu(String message) {
        this.message = message;
        this.selection = 0;
        this.state = MENU;
    }

    public final void choose(int item) {
        switch (item) {
        case 0:
            // For Host, the server starts and the screen waits in HOSTING until step sees the
            // connection.
            if (openLink()) {
                this.link.startServer();
                this.state = HOSTING;
            }
            break;
        case 1:
            // For Join, the inquiry starts and step polls the search each tick.
            if (openLink()) {
                this.link.startInquiry();
                this.state = SEARCHING;
            }
            break;
        case 2:
            // Making the PlatformLauncher is the whole action; the menu and its selection stay as
            // they were.
            new PlatformLauncher();
            break;
        case 3:
            // MidletTest shows this sets GloftRF09.gameScreen to null, and run's loop then stops.
            GloftRF09.app.destroyApp(true);
            break;
        }
    }

    /**
     * The one BluetoothLink of the screen, made when first needed; without a radio the menu says
     * so and stays.
     */
    private boolean openLink() {
        if (this.link == null) {
            try {
                this.link = new BluetoothLink();
            } catch (BluetoothStateException e) {
                e.printStackTrace();
                showMenu("No Bluetooth radio");
                return false;
            }
        }
        return true;
    }

    public final void join(int index) {
        // connection is checked right after the call, so null here means the join failed and this
        // phone does not become the client (role 1).
        this.link.connectToDevice(index);
        if (this.link.connection != null) {
            startNetGame(1);
        } else {
            showMenu("Could not join the game");
        }
    }

    private void back() {
        switch (this.state) {
        case HOSTING:
            // A waiting host resets the link's server state before returning; searching and the
            // list go back without a reset.
            this.link.resetState();
            showMenu(null);
            break;
        case SEARCHING:
        case GAME_LIST:
            showMenu(null);
            break;
        case GAME:
            leaveGame(null);
            break;
        }
    }

    public final void startNetGame(int role) {
        // Bytes left on the link are dropped first, so the game does not start from old packets.
        this.link.drainInput();
        for (int k = 0; k < 3; k++) {
            heldKeys[k] = 0;
            remoteKeys[k] = 0;
        }
        for (int p = 0; p < 2; p++) {
            // With width 240, the host starts at x 60 and the client at 60 + 108 = 168, so each is
            // 60 px from its edge; y is (320 - 12) / 2 = 154 for both.
            playerX[p] = 60 + p * (DisplaySetup.width - 120 - PLAYER_SIZE);
            playerY[p] = (DisplaySetup.height - PLAYER_SIZE) / 2;
        }
        linkState = role;
        connected = true;
        netGameRunning = true;
        netPending = true;
        // running must be true before the thread starts, or the task's loop would end at once;
        // netPending makes its first packet go out immediately.
        NetworkTask.running = true;
        networkTask = new NetworkTask(this.link);
        new Thread(networkTask).start();
        // The state changes last, so step's GAME case runs only once the link state above is set.
        this.state = GAME;
    }

    /**
     * Closes the link off the paint thread (closing waits for the network task) and shows the menu.
     */
    public final void leaveGame(String message) {
        // The link is captured in a final local for the anonymous thread.
        final BluetoothLink link = this.link;
        new Thread() {
            public void run() {
                link.closeConnectionAsync();
            }
        }.start();
        // The menu shows at once instead of after the close finishes.
        showMenu(message);
    }

    /**
     * Each held key adds one PLAYER_STEP, so keys combine: UP with RIGHT moves diagonally, and UP
     * with DOWN cancels out.
     */
    public static void movePlayer(int player, int[] keys) {
        for (int k = 0; k < 3; k++) {
            if (keys[k] == UP) {
                playerY[player] -= PLAYER_STEP;
            } else if (keys[k] == DOWN) {
                playerY[player] += PLAYER_STEP;
            } else if (keys[k] == LEFT) {
                playerX[player] -= PLAYER_STEP;
            } else if (keys[k] == RIGHT) {
                playerX[player] += PLAYER_STEP;
            }
        }
        // The position is clamped into the screen: with width 240, x 226 plus RIGHT gives 230,
        // which is cut back to 228.
        playerX[player] = Math.max(0, Math.min(DisplaySetup.width - PLAYER_SIZE, playerX[player]));
        playerY[player] = Math.max(0, Math.min(DisplaySetup.height - PLAYER_SIZE, playerY[player]));
    }

    /**
     * This phone's packet: the header, block 2 with the held keys and, from the host, block 6 with
     * both players. Blocks 3 to 5 are empty, so block 6 stands at its frame slot in the packet too.
     */
    public static byte[] buildPacket() {
        boolean host = linkState == 0;
        // The host's packet is blockOffsets[7] = 28 bytes; the client's is blockOffsets[3] = 11,
        // the header plus the keys.
        int length = host ? blockOffsets[7] : blockOffsets[3];
        byte[] packet = new byte[length];
        // 0x07 sets bits 0 to 2, and 0x47 also sets bit 6, the players bit that handleMessage
        // tests. BluetoothLinkTest shows packets with bit 1 clear are rejected.
        writeInt(packet, 0, host ? 0x47 : 0x07);
        // BluetoothLinkTest shows a packet is rejected when this length is larger than the bytes
        // received.
        writeInt(packet, 4, length);
        for (int k = 0; k < 3; k++) {
            // Each game action goes in one byte; BluetoothLinkTest shows a key byte above 18 is
            // rejected.
            packet[8 + k] = (byte) heldKeys[k];
        }
        if (host) {
            int at = blockOffsets[6];
            packet[at] = (byte) PLAYERS_MARK;
            for (int p = 0; p < 2; p++) {
                // x goes at at+1+p*8 and y at at+5+p*8: the host's player at 12 and 16, the
                // client's at 20 and 24, ending at byte 28.
                writeInt(packet, at + 1 + p * 8, playerX[p]);
                writeInt(packet, at + 5 + p * 8, playerY[p]);
            }
        }
        return packet;
    }

    /**
     * Called by BluetoothLink with a checked packet. Bit 2: the other phone's held keys, which move
     * its player here. Bit 6 (the host's packets): both players, read from the rebuilt frame.
     */
    public static void handleMessage(int indicator, byte[] data) {
        // When bit 2 is set, the other phone's keys are copied straight from bytes 8 to 10 of the
        // packet.
        if ((indicator >> 2 & 1) == 1) {
            for (int k = 0; k < 3; k++) {
                remoteKeys[k] = data[8 + k];
            }
        }
        // Positions are read from the frame BluetoothLink rebuilt, not from data, at the same
        // offsets that buildPacket wrote.
        if ((indicator >> 6 & 1) == 1) {
            int at = blockOffsets[6];
            for (int p = 0; p < 2; p++) {
                playerX[p] = readInt(BluetoothLink.frameBuffer, at + 1 + p * 8);
                playerY[p] = readInt(BluetoothLink.frameBuffer, at + 5 + p * 8);
            }
        }
    }

    public static int readInt(byte[] data, int offset) {
        // The int is read big-endian. Masking with 0xFF stops negative bytes from spreading sign
        // bits, so the bytes FF FF FF FE read as -2.
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16
                | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
    }

    /**
     * This is the inverse of readInt, highest byte first; for example, 28 becomes 0, 0, 0, 28.
     */
    public static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }
}
