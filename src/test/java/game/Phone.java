package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Starts NC_MIDlet in MicroEmulator in this JVM, runs the test class inside it, and then lets a
 * test step the frames and press the keys itself.
 */
public class Phone extends BlockJUnit4ClassRunner {

    static GameCanvas canvas;
    static Image screen;
    static Graphics graphics;

    /**
     * Runs a test class inside the phone: starts NC_MIDlet in MicroEmulator, whose class loader
     * rewrites the game's resource reads as the host does for any MIDlet, and loads the test
     * class through that loader, so that the test sees the running game's statics.
     */
    public Phone(Class<?> test) throws Exception {
        super(inPhone(test));
    }

    static Class<?> inPhone(Class<?> test) throws Exception {
        // no lambda here: the host's class rewriter reads this class too, and predates them
        Thread host = new Thread(new Runnable() {
            public void run() {
                // 96 x 65 is the screen size the test images and the DirectGraphics stub also
                // assume.
                org.microemu.app.Headless.main(new String[] { "--appclasspath", "target/classes"
                        + java.io.File.pathSeparator + "target/test-classes", "--resizableDevice", "96", "65",
                        "game.NC_MIDlet" });
            }
        });
        // A daemon, so the host does not keep the JVM up after the tests.
        host.setDaemon(true);
        host.start();
        // Waits at most 5 s, 500 x 10 ms, for the host to create the MIDlet.
        for (int i = 0; i < 500 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(10);
        }
        MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // the host's loader would define its own copies of these, which JUnit would not know
        Class<?>[] shared = { org.junit.Test.class, org.junit.Test.None.class, org.junit.Before.class,
                org.junit.BeforeClass.class, org.junit.runner.RunWith.class };
        for (Class<?> annotation : shared) {
            loader.disableClassPreporcessing(annotation);
        }
        return loader.loadClass(test.getName());
    }

    /** Waits for the MIDlet's frame loop to paint. */
    static GameCanvas start() throws InterruptedException {
        // Up to 5 s for the canvas to exist and stateTime to reach 2.
        for (int i = 0; i < 500 && (GameCanvas.instance == null || GameCanvas.stateTime < 2); i++) {
            Thread.sleep(10);
        }
        return canvas = GameCanvas.instance;
    }

    /**
     * Starts the MIDlet, then holds its loop in its wait between frames (a frame of 24 days), so
     * that the test steps every frame itself while the host stays up for the game's repaints.
     */
    static GameCanvas take() throws InterruptedException {
        start();
        GameCanvas.frameDelay = Integer.MAX_VALUE;
        int seen;
        // stateTime unchanged over 300 ms means the loop sits in its long wait, so the test's
        // frames no longer race it.
        do {
            seen = GameCanvas.stateTime;
            Thread.sleep(300);
        } while (seen != GameCanvas.stateTime);
        // Frames are painted here, off the host's screen, and pixel() reads them back.
        screen = Image.createImage(96, 65);
        graphics = screen.getGraphics();
        return canvas;
    }

    /** One pass of the loop in GameCanvas.run. */
    static void frame() {
        canvas.paint(graphics);
        if (canvas.state != canvas.nextState) {
            canvas.changeState();
        }
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Frames until the game is in the state, at most max of them. */
    static void until(int state, int max) {
        for (int i = 0; i < max && canvas.state != state; i++) {
            frame();
        }
    }

    /** Frames until the sprite enters the action, at most max of them (no lambdas: the host's class rewriter predates them). */
    static void untilAction(GameSprite sprite, int action, int max) {
        for (int i = 0; i < max && sprite.action != action; i++) {
            frame();
        }
    }

    /** A tap: down for one frame, then up. */
    static void press(int key) {
        // Each tap costs two frames, which the frame counts in the tests include.
        canvas.keyPressed(key);
        frame();
        canvas.keyReleased(key);
        frame();
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha masked off, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /** A new game from the level on: its load, up to the first frame of play. */
    static void newGame(int level) {
        // The level is set after the reset; state 6 is the load, state 2 play.
        GameCanvas.frontSprite.closeMenu();
        canvas.resetGame();
        GameCanvas.level = level;
        canvas.setNextState(6);
        frame();
        until(2, 3);
    }

    /** From the start to the title screen, the logo and legal text skipped with 5. */
    static void toTitle() throws InterruptedException {
        take();
        // 16 is the logo state; the two taps of 5 skip it and the legal text.
        until(16, 10);
        press(53);
        press(53);
        until(0, 100);
        frames(2);
    }
}
