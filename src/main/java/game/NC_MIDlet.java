/*
 * Launches the game: startApp shows a GameCanvas and runs it on its own thread, and destroyApp
 * clears the screen and ends the MIDlet.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class NC_MIDlet extends MIDlet {

    final long stamp = 21637879L;
    Display display;
    GameCanvas canvas;

    public NC_MIDlet() {
    }

    static NC_MIDlet instance;

    protected void startApp() {
        // The static guard keeps a resumed MIDlet from building a second canvas and thread.
        if (instance == null) {
            instance = this;

            canvas = new GameCanvas();
            display = Display.getDisplay(this);
            display.setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        display.setCurrent(null);
        notifyDestroyed();
    }
}
