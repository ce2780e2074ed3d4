/*
 * MIDlet entry point that keeps static references to itself and to the single GameScreen; the
 * first startApp creates the screen, sets the display to 240x320 and starts the screen's thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftRF09 extends MIDlet {

    public static GloftRF09 app;

    public static long launchCount = 1161981756646125696L;

    public static GameScreen gameScreen;

    public GloftRF09() {
        app = this;
        launchCount += 1;
    }

    public final void startApp() {
        // When startApp is called again after a pause, gameScreen is already set, so nothing is
        // rebuilt.
        if (gameScreen == null) {
            gameScreen = new GameScreen();
            DisplaySetup.init(this, gameScreen, 240, 320);
            Display.getDisplay(this).setCurrent(gameScreen);
            new Thread(gameScreen).start();
        }
    }

    public final void pauseApp() {
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        gameScreen = null;
    }
}
