/*
 * Plays the game with keys alone, from the title through NEW GAME and the first difficulty, until
 * the canvas returns to the title. On a screen other than play, each pass steps one frame and
 * presses every 25th pass. In play, each pass chooses one key from the sprites around the player:
 * close a message, walk or jump, line up with the target, turn to face it, then strike with 5.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The whole game, played from NEW GAME to the credits with keys alone, as a player would. */
@RunWith(Phone.class)
public class PlayThroughTest {

    /** The nearest enemy or box in view within reach, or null. */
    static GameSprite target(GameSprite player) {
        // Keeps the last qualifying sprite in array order, not the closest; positions carry 256
        // units per pixel, so the reach is 100 pixels.
        GameSprite near = null;
        for (int k = LevelOneTest.P; k < GameCanvas.sprites.length; k++) {
            GameSprite o = GameCanvas.sprites[k];
            boolean fights = o != null && o != GameCanvas.removed && o.isActive()
                    && (o.type == 1 || o.type == 2 || o.type == 10 || o.type == 12 || o.type == 16 || o.type == 19)
                    && !(o.type == 16 && o.action == 6);
            if (fights && Math.abs(o.posX - player.posX) < 100 * 256 && GameCanvas.camera.isInside(o)) {
                near = o;
            }
        }
        return near;
    }

    /** A hazard just ahead, to be jumped over. */
    static boolean hazardAhead(GameSprite player) {
        for (int k = LevelOneTest.P; k < GameCanvas.sprites.length; k++) {
            GameSprite o = GameCanvas.sprites[k];
            // Only type 17 counts, and only to the right of the player within 30 pixels.
            if (o != null && o.isActive() && o.type == 17 && o.posX > player.posX && o.posX - player.posX < 30 * 256) {
                return true;
            }
        }
        return false;
    }

    static void step(int key) {
        // Unlike Phone.press, no frame follows the release, so the next pass's frame runs with the
        // key already up.
        Phone.canvas.keyPressed(key);
        Phone.frame();
        Phone.canvas.keyReleased(key);
    }

    @Test
    public void newGameToTheCreditsThroughAllSixLevels() throws Exception {
        Phone.toTitle();
        GameCanvas canvas = Phone.canvas;
        Phone.press(52);
        Phone.frames(6);
        Phone.press(53);
        Phone.frames(6);
        Phone.press(53);
        boolean[] seen = new boolean[17];
        // 40000 passes cap the run; seen holds one flag for each of the states 0 to 16.
        for (int i = 0; i < 40000 && canvas.state != 0; i++) {
            seen[canvas.state] = true;
            if (canvas.state != 2) {
                // pages and screens between levels: 5 once they take it, YES to continue
                Phone.frame();
                if (i % 25 == 0) {
                    Phone.press(canvas.state == 8 ? -7 : 53);
                }
                continue;
            }
            GameSprite player = GameCanvas.player;
            if (GameCanvas.inGame) {
                LevelOneTest.dismiss();
                continue;
            }
            GameSprite near = target(player);
            if (near == null) {
                step(hazardAhead(player) ? 51 : 54);
            } else if (Math.abs(near.floorY - player.floorY) > 3 * 256) {
                // A floor gap over 3 pixels is closed first, with 8 toward a larger floorY and 2
                // otherwise; then a gap over 14 pixels across, with 6 or 4.
                step(near.floorY > player.floorY ? 56 : 50);
            } else if (Math.abs(near.posX - player.posX) > 14 * 256) {
                step(near.posX > player.posX ? 54 : 52);
            } else {
                // Turns first when the target's side disagrees with facingSign.
                if ((near.posX < player.posX) != (player.facingSign() < 0)) {
                    Phone.press(near.posX < player.posX ? 52 : 54);
                }
                Phone.press(53);
            }
        }
        assertEquals(0, canvas.state);
        assertEquals(6, GameCanvas.level);
        assertTrue(seen[7]);
        assertTrue("the story page", seen[14]);
        assertTrue("the ending", seen[5]);
        assertTrue("the credits", seen[12]);
    }
}
