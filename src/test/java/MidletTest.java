/*
 * Starts the MIDlet in a windowless MicroEmulator before each test and destroys it afterwards,
 * then checks the life cycle, the splash and the menu choices. The loop thread is found by
 * scanning every thread's stack for GameScreen.run. Keys are fed by calling keyPressed directly
 * with the key code the canvas gives for a game action. The splash tests paint a separate
 * GameScreen into an offscreen image, so frames are counted exactly.
 */
import static org.junit.Assert.*;

import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/** The phone (MicroEmulator, without a window) starts the MIDlet as it would on a device. */
public class MidletTest {

    GameScreen screen;

    @Before
    public void startPhone() {
        // gameScreen is cleared first, so the screen read below is the one this start makes.
        GloftRF09.gameScreen = null;
        Headless.main(new String[] {"--appclassloader", "system", "GloftRF09"});
        this.screen = GloftRF09.gameScreen;
    }

    @After
    public void endPhone() {
        // The MIDlet is destroyed here only if the test has not already exited.
        if (GloftRF09.gameScreen != null) {
            GloftRF09.app.destroyApp(true);
        }
    }

    static boolean loopRunning() {
        // The loop thread is not kept anywhere, so it is found by a GameScreen.run frame on any
        // stack.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement call : stack) {
                if (call.getClassName().equals("GameScreen") && call.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    void press(int gameAction) {
        this.screen.keyPressed(this.screen.getKeyCode(gameAction));
    }

    @Test
    public void startShowsTheScreenAndRunsItsLoopUntilDestroyed() throws Exception {
        Waits.until(() -> Display.getDisplay(GloftRF09.app).getCurrent() == this.screen);
        Waits.until(MidletTest::loopRunning);

        // Pausing and starting again keeps the same screen, with no second one made.
        GloftRF09.app.pauseApp();
        GloftRF09.app.startApp();
        assertSame(this.screen, GloftRF09.gameScreen);

        GloftRF09.app.destroyApp(true);
        assertNull(GloftRF09.gameScreen);
        Waits.until(() -> !loopRunning());
    }

    @Test
    public void splashRunsItsFramesAndMusicThenGivesWayToTheMenu() {
        // A screen of its own, painted here alone; the MIDlet's screen paints on its own thread.
        GameScreen screen = new GameScreen();
        Graphics g = Image.createImage(240, 320).getGraphics();
        SplashScreen splash = screen.splash;
        Player player = splash.midiPlayer;
        // Frames here are paint calls: the player is prefetched after the second paint and started
        // after the third, and the piece positions are checked at fixed frames.
        for (int frame = 0; frame <= 25; frame++) {
            screen.paint(g);
            int[] pieces = {splash.leftX, splash.leftY, splash.midX, splash.midY, splash.rightX, splash.rightY};
            if (frame == 1) {
                assertEquals(Player.PREFETCHED, player.getState());
            } else if (frame == 2) {
                assertEquals(Player.STARTED, player.getState());
            } else if (frame == 16) {
                assertArrayEquals(new int[] {24, 155, 96, 150, 160, 134}, pieces);
            } else if (frame == 17) {
                assertArrayEquals(new int[] {24, 205, 96, 180, 160, 154}, pieces);
            } else if (frame == 25) {
                assertArrayEquals(new int[] {12, 128, 98, 110, 166, 123}, pieces);
            }
        }
        // Painting on must end the splash, close its music and set its player to null.
        while (screen.splash != null) {
            screen.paint(g);
        }
        assertEquals(GameScreen.MENU, screen.state);
        assertNull(splash.midiPlayer);
        assertEquals(Player.CLOSED, player.getState());
    }

    @Test
    public void splashRunsSilentlyWhenThePhoneCouldNotLoadTheMusic() {
        GameScreen screen = new GameScreen();
        Graphics g = Image.createImage(240, 320).getGraphics();
        // With a null player, the splash must still run and end.
        screen.splash.midiPlayer.close();
        screen.splash.midiPlayer = null; // as the constructor leaves it when the player fails
        while (screen.splash != null) {
            screen.paint(g);
        }
        assertEquals(GameScreen.MENU, screen.state);
    }

    @Test
    public void moreGamesOpensThePortalAndExitEndsTheMidlet() throws Exception {
        List<String> messages = new Vector<String>();
        Message.addListener((level, title, text, thrown) -> messages.add(text));
        press(Canvas.FIRE); // any key ends the splash
        // Two DOWNs from row 0 select More games, and its launch shows the portal address as an
        // emulator message.
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        Waits.until(() -> messages.toString().contains(
                "http://go.portal.example/gcomm1/portal/spchannel.do?url=http://games.portal.example/wap/s.do?j=3channel"));

        // From row 2, one DOWN reaches Exit, and FIRE there destroys the MIDlet.
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertNull(GloftRF09.gameScreen);
        Waits.until(() -> !loopRunning());
    }
}
