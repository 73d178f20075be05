package game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Levels 2 to 6: their load, their enemies and bosses, the skills and items, the story and the ending. */
@RunWith(Phone.class)
public class LevelsTest {

    static GameCanvas canvas;
    static final int P = LevelOneTest.P;

    @BeforeClass
    public static void start() throws Exception {
        Phone.toTitle();
        canvas = LevelOneTest.canvas = Phone.canvas;
    }

    /** A new game at the level, loaded and the player landed. */
    static void play(int level) {
        GameCanvas.frontSprite.closeMenu();
        canvas.resetGame();
        GameCanvas.level = level;
        canvas.setNextState(6);
        Phone.frame();
        Phone.until(2, 3);
        Phone.untilAction(GameCanvas.player, 0, 100);
    }

    static GameSprite firstOf(int type) {
        for (int i = P; i < GameCanvas.sprites.length; i++) {
            GameSprite s = GameCanvas.sprites[i];
            if (s != null && s != GameCanvas.removed && s.isActive() && s.type == type) {
                return s;
            }
        }
        return null;
    }

    /** Frames until the tip shows, closing any other on the way; false if it never does. */
    static boolean tipShows(int kind, int frames) {
        for (int i = 0; i < frames; i++) {
            if (GameCanvas.inGame && GameCanvas.hudSprite != null) {
                if (GameCanvas.hudSprite.params[0] == kind) {
                    return true;
                }
                dismiss();
            }
            GameCanvas.player.hp = 30;
            Phone.frame();
        }
        return false;
    }

    /** Closes whatever tip shows. */
    static void dismiss() {
        Phone.frames(GameCanvas.secondTicks + 1);
        Phone.press(56);
    }

    /** Strikes each of the gate's targets down, closing the tips their drops bring; returns the label shown at the end. */
    static String beatTheGate() {
        String shown = null;
        GameSprite gate = firstOf(13);
        for (int j = 0; j < gate.params[2]; j++) {
            GameSprite target = GameCanvas.sprites[gate.params[3 + j]];
            if (target != null && target != GameCanvas.removed) {
                target.attacker = GameCanvas.player;
                target.hp = 1;
                target.damage(-2);
            }
        }
        for (int i = 0; i < 300 && canvas.state == 2; i++) {
            if (GameCanvas.inGame) {
                dismiss();
            }
            Phone.frame();
            for (String end : new String[] { "LEVEL CLEARED", "THE NIGHTMARE&IS OVER!" }) {
                shown = canvas.state == 2 && LevelOneTest.shows(end) ? end : shown;
            }
        }
        return shown;
    }

    @Test
    public void eachLevelLoadsWithItsTitleAndTilesAndEndsAtItsGate() {
        int[] tiles = { 0, 0x555555, 0x555555, 0x335533, 0x335533, 0x444466, 0x444466 };
        for (int level = 2; level <= 6; level++) {
            GameCanvas.frontSprite.closeMenu();
            canvas.resetGame();
            GameCanvas.level = level;
            canvas.setNextState(6);
            Phone.frame();
            Phone.until(2, 3);
            assertTrue(LevelOneTest.shows(GameCanvas.levelNames[level]));
            Phone.frame();
            assertEquals(tiles[level], Phone.pixel(1, 20));
            Phone.untilAction(GameCanvas.player, 0, 100);
            assertEquals(level == 6 ? "THE NIGHTMARE&IS OVER!" : "LEVEL CLEARED", beatTheGate());
            assertEquals("level " + level, 7, canvas.state);
        }
    }

    @Test
    public void theStoryComesBeforeLevelFiveAndTheEndingAndCreditsAfterLevelSix() {
        play(4);
        beatTheGate();
        Phone.frame();
        Phone.press(53);
        Phone.until(14, 3);
        assertEquals(14, canvas.state);
        assertEquals(5, GameCanvas.level);
        Phone.frames(21);
        Phone.press(53);
        Phone.until(2, 3);
        assertEquals(2, canvas.state);

        play(6);
        beatTheGate();
        Phone.frame();
        Phone.press(53);
        Phone.until(5, 3);
        assertEquals(5, canvas.state);
        Phone.frames(16);
        Phone.press(53);
        Phone.until(12, 3);
        assertEquals(12, canvas.state);
        Phone.frames(GameCanvas.secondTicks + 1);
        Phone.press(53);
        Phone.until(0, 3);
        assertEquals(0, canvas.state);
    }

    @Test
    public void theSkillsWorkOnceTheirBonusesUnlockThem() {
        play(2);
        LevelOneTest.withoutTips();
        GameSprite player = GameCanvas.player;
        player.spawnEffect(2);
        assertFalse(GameCanvas.flags[1]);
        assertTrue(tipShows(8, 60));
        dismiss();
        assertTrue(GameCanvas.flags[1]);
        Phone.untilAction(player, 0, 60);
        Phone.press(50);
        Phone.press(53);
        assertEquals(4, player.action);
        assertEquals(22, player.anim.currentSeq);
        Phone.untilAction(player, 0, 60);

        GameCanvas.flags[2] = true;
        int hp = player.hp;
        Phone.press(55);
        assertEquals(9, player.action);
        assertEquals(23, player.anim.currentSeq);
        assertEquals(hp - 3, player.hp);
        Phone.untilAction(player, 0, 60);

        LevelOneTest.hold(52, 40);
        Phone.press(49);
        Phone.frames(4);
        Phone.press(49);
        assertEquals(28, player.anim.currentSeq);
    }
}
