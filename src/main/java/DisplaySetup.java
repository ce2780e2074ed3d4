/*
 * Holds the layout size that other code reads, and switches the canvas to full-screen mode once
 * init runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Prepares the game canvas for the phone: full-screen mode, and the width and height that
 * GameScreen lays its screens out in.
 */
public final class DisplaySetup {

    /**
     * These defaults give 240 by 320 until init replaces them.
     */
    public static int width = 240;

    public static int height = 320;

    public static void init(MIDlet midlet, Canvas canvas, int width, int height) {
        canvas.setFullScreenMode(true);
        DisplaySetup.width = width;
        DisplaySetup.height = height;
    }
}
