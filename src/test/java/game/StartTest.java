/*
 * Checks that the host has started the MIDlet on its own: its canvas is current, its loop advances
 * stateTime with no test stepping it, and it is in state 16.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class StartTest {

    @Test
    public void theHostStartsTheMidletWithItsCanvasCurrentAndItsLoopRunning() throws Exception {
        GameCanvas canvas = Phone.start();
        assertNotNull(canvas);
        assertSame(canvas, Display.getDisplay(NC_MIDlet.instance).getCurrent());
        int before = GameCanvas.stateTime;
        Thread.sleep(500);
        assertTrue(GameCanvas.stateTime > before);
        assertEquals(16, canvas.state);
    }
}
