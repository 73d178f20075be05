/*
 * Steps start-up from take(): the first frame of state 16 shows blue at the centre and white in a
 * corner. After 80 frames, subState 1 scrolls text up. State 13 then loads all frame sets, and the
 * title shows its own colour at the centre.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class StartupTest {

    @Test
    public void logoThenLegalTextThenLoadingAllSetsThenTitle() throws Exception {
        GameCanvas canvas = Phone.take();
        Phone.frame();
        assertEquals(16, canvas.state);
        assertEquals(0x0000FF, Phone.pixel(48, 32));
        assertEquals(0xFFFFFF, Phone.pixel(2, 2));
        Phone.frames(80);
        assertEquals(1, GameCanvas.subState);
        while (GameCanvas.stateTime < 20) {
            Phone.frame();
        }
        // the first line, centred, has scrolled up from y 50 to 30
        assertEquals(0xFFFFFF, Phone.pixel(48, 32));
        assertEquals(0, Phone.pixel(48, 12));
        Phone.until(13, 400);
        assertEquals(13, canvas.state);
        // progress ends at 29, one for each GameSprite.frames entry that is then checked.
        assertEquals(29, GameCanvas.progress);
        for (int k = 0; k < 29; k++) {
            assertNotNull(GameSprite.frames[k]);
        }
        Phone.until(0, 2);
        Phone.frames(2);
        assertEquals(0, canvas.state);
        assertEquals(0x331122, Phone.pixel(48, 30));
    }
}
