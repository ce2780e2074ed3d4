/**
 * Runs on its own thread while a network game is up: reads what the other phone sent and sends
 * this phone's packet when its keys changed or when SEND_INTERVAL has passed since the last one.
 * BluetoothLink stops it by clearing running.
 */
public final class NetworkTask implements Runnable {

    /**
     * With no key change, a packet still goes out this often, about every second 80 ms tick.
     */
    public static final long SEND_INTERVAL = 150L;

    public static boolean running;

    /**
     * This is false while run's loop is live and true once it ends, so closing code can see the
     * task has stopped.
     */
    public static boolean finished;

    public BluetoothLink link;

    public NetworkTask(BluetoothLink link) {
        this.link = link;
    }

    public final void run() {
        finished = false;
        while (running) {
            this.link.receiveMessage();
            long now = System.currentTimeMillis();
            // netPending is cleared before the packet is built, so a key that changes meanwhile
            // sets it again and is sent on the next pass.
            if (GameScreen.netPending || now - GameScreen.netTimer >= SEND_INTERVAL) {
                GameScreen.netPending = false;
                GameScreen.netTimer = now;
                this.link.sendBytes(GameScreen.buildPacket());
            }
            try {
                // The short pause means receiving is polled about every 10 ms without spinning.
                Thread.sleep(10L);
            } catch (InterruptedException e) {
            }
        }
        finished = true;
    }
}
