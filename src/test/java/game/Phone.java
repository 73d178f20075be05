package game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts NC_MIDlet in MicroEmulator, in this JVM and on the system class loader so the tests see
 * the game's statics, and then lets a test step the frames and press the keys itself.
 */
class Phone {

    static GameCanvas canvas;
    static Image screen;
    static Graphics graphics;

    /** Starts the MIDlet through the host and waits for its frame loop to paint. */
    static GameCanvas start() throws InterruptedException {
        Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] { "--usesystemclassloader",
                "--resizableDevice", "96", "65", "game.NC_MIDlet" }));
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 500 && (GameCanvas.instance == null || GameCanvas.stateTime < 2); i++) {
            Thread.sleep(10);
        }
        return canvas = GameCanvas.instance;
    }

    /** Starts the MIDlet, then stops its loop so that the test steps every frame. */
    static GameCanvas take() throws InterruptedException {
        start();
        GameCanvas.running = false;
        for (int i = 0; i < 500 && Display.getDisplay(NC_MIDlet.instance).getCurrent() != null; i++) {
            Thread.sleep(10);
        }
        GameCanvas.running = true;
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

    /** A tap: down for one frame, then up. */
    static void press(int key) {
        canvas.keyPressed(key);
        frame();
        canvas.keyReleased(key);
        frame();
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** From the start to the title screen, the logo and legal text skipped with 5. */
    static void toTitle() throws InterruptedException {
        take();
        until(16, 10);
        press(53);
        press(53);
        until(0, 100);
        frames(2);
    }
}
