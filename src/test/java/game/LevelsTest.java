/*
 * Plays levels 2 to 6 through the same runner. Each case starts a new game at its level, drives
 * enemies, items and gates by setting sprite fields, and then checks canvas states, labels,
 * sequences and pixels. Long frame loops close any tip that opens, because an open tip holds the
 * game on it. beatTheGate ends a level by killing the gate's listed targets, and play also starts
 * level 2 for LevelRulesTest.
 */
package game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Levels 2 to 6: their load, their enemies and bosses, the skills and items, the story and the ending. */
@RunWith(Phone.class)
public class LevelsTest {

    static final int P = LevelOneTest.P;

    @BeforeClass
    public static void start() throws Exception {
        Phone.toTitle();
    }

    /** A new game at the level, loaded and the player landed. */
    static void play(int level) {
        Phone.newGame(level);
        Phone.untilAction(GameCanvas.player, 0, 100);
    }

    /**
     * The search starts at the player's index and skips empty slots and the removed marker, so
     * pool slots below P are never returned; it yields null when no active sprite has the type.
     */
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
        // Each frame, the method reports the tip if it is of the kind sought and otherwise closes
        // it.
        for (int i = 0; i < frames; i++) {
            if (GameCanvas.inGame && GameCanvas.hudSprite != null) {
                if (GameCanvas.hudSprite.params[0] == kind) {
                    return true;
                }
                LevelOneTest.dismiss();
            }
            // The player's hp is reset to 30 every frame, so waits as long as the 2000 frames used
            // for level 6 are not cut short by a death.
            GameCanvas.player.hp = 30;
            Phone.frame();
        }
        return false;
    }

    /** Strikes each of the gate's targets down, closing the tips their drops bring; returns the label shown at the end. */
    static String beatTheGate() {
        // The gate, type 13, holds its number of targets in params[2] and their slot indices from
        // params[3] onward. Each target still present is set to 1 hit point and struck with
        // damage(-2).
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
        // The method runs up to 300 frames while the canvas stays in state 2 and keeps the last
        // end label seen in that state. It returns null when neither label shows.
        for (int i = 0; i < 300 && Phone.canvas.state == 2; i++) {
            if (GameCanvas.inGame) {
                LevelOneTest.dismiss();
            }
            Phone.frame();
            for (String end : new String[] { "LEVEL CLEARED", "THE NIGHTMARE&IS OVER!" }) {
                shown = Phone.canvas.state == 2 && LevelOneTest.shows(end) ? end : shown;
            }
        }
        return shown;
    }

    @Test
    public void eachLevelLoadsWithItsTitleAndTilesAndEndsAtItsGate() {
        // the two tiles of each sheet; the churchyard's second is open, and white shows behind it
        int[][] tiles = { {}, { 0x555555, 0x666666 }, { 0x555555, 0x666666 }, { 0x335533, 0x446644 },
                { 0x335533, 0x446644 }, { 0x444466, 0xFFFFFF }, { 0x444466, 0xFFFFFF } };
        // Each level's name shows straight after newGame, before any frame runs.
        for (int level = 2; level <= 6; level++) {
            Phone.newGame(level);
            assertTrue(LevelOneTest.shows(GameCanvas.levelNames[level]));
            Phone.frame();
            // One frame later, the pixels at x 1 and x 41, 40 px apart, show the sheet's two
            // tiles.
            assertEquals(tiles[level][0], Phone.pixel(1, 20));
            assertEquals(tiles[level][1], Phone.pixel(41, 20));
            Phone.untilAction(GameCanvas.player, 0, 100);
            // Level 6 ends with the nightmare label and the others with LEVEL CLEARED; each one
            // then reaches state 7.
            assertEquals(level == 6 ? "THE NIGHTMARE&IS OVER!" : "LEVEL CLEARED", beatTheGate());
            assertEquals("level " + level, 7, Phone.canvas.state);
        }
    }

    @Test
    public void theStoryComesBeforeLevelFiveAndTheEndingAndCreditsAfterLevelSix() {
        // Clearing level 4 and pressing 5 leads to state 14, the story, with the level already at
        // 5. After 21 frames, a 5 press starts play.
        play(4);
        beatTheGate();
        Phone.frame();
        Phone.press(53);
        Phone.until(14, 3);
        assertEquals(14, Phone.canvas.state);
        assertEquals(5, GameCanvas.level);
        Phone.frames(21);
        Phone.press(53);
        Phone.until(2, 3);
        assertEquals(2, Phone.canvas.state);

        // Clearing level 6 leads to state 5, the ending, then state 12, the credits, and finally
        // state 0. Each press follows a wait so that the screen takes keys by then.
        play(6);
        beatTheGate();
        Phone.frame();
        Phone.press(53);
        Phone.until(5, 3);
        assertEquals(5, Phone.canvas.state);
        Phone.frames(16);
        Phone.press(53);
        Phone.until(12, 3);
        assertEquals(12, Phone.canvas.state);
        Phone.frames(GameCanvas.secondTicks + 1);
        Phone.press(53);
        Phone.until(0, 3);
        assertEquals(0, Phone.canvas.state);
    }

    @Test
    public void theSkillsWorkOnceTheirBonusesUnlockThem() {
        play(2);
        LevelOneTest.withoutTips();
        GameSprite player = GameCanvas.player;
        // On level 2, spawnEffect(2) brings tip 8, and flags[1] is set once that tip closes. With
        // the flag set, 2 followed by 5 gives action 4 with sequence 22.
        player.spawnEffect(2);
        assertFalse(GameCanvas.flags[1]);
        assertTrue(tipShows(8, 60));
        LevelOneTest.dismiss();
        assertTrue(GameCanvas.flags[1]);
        Phone.untilAction(player, 0, 60);
        Phone.press(50);
        Phone.press(53);
        assertEquals(4, player.action);
        assertEquals(22, player.anim.currentSeq);
        Phone.untilAction(player, 0, 60);

        // With flags[2] set directly, 7 starts action 9 with sequence 23, at a cost of 3 hit
        // points.
        GameCanvas.flags[2] = true;
        int hp = player.hp;
        Phone.press(55);
        assertEquals(9, player.action);
        assertEquals(23, player.anim.currentSeq);
        assertEquals(hp - 3, player.hp);
        Phone.untilAction(player, 0, 60);

        // After 40 frames of walking left, pressing 1 twice, four frames apart, plays sequence 28.
        LevelOneTest.hold(52, 40);
        Phone.press(49);
        Phone.frames(4);
        Phone.press(49);
        assertEquals(28, player.anim.currentSeq);
    }

    /** An item as a broken box gives it, at the player's feet, taken with 5. */
    static void take(int seq) {
        GameSprite player = GameCanvas.player;
        Phone.untilAction(player, 0, 60);
        // A kind-4 sprite is placed at the player's feet and plays the sequence given. Three
        // frames later, 5 takes it.
        GameSprite item = GameCanvas.spawnSprite(4);
        item.playSeq((byte) seq);
        item.posX = player.posX;
        item.posY = item.floorY = player.floorY;
        Phone.frames(3);
        Phone.press(53);
    }

    /** The freeze block (pool kind 3, sprites 10 to 12) holding the enemy. */
    static GameSprite blockOf(GameSprite enemy) {
        for (int i = 10; i < 13; i++) {
            GameSprite s = LevelOneTest.sprite(i);
            // linkId holds the slot index of the enemy the block holds.
            if (s != null && s.isActive() && s.linkId == enemy.index) {
                return s;
            }
        }
        fail("no block");
        return null;
    }

    /**
     * Puts level 2's P + 2 enemy 30 px to the player's right on the player's lane.
     */
    static GameSprite runnerInView() {
        GameSprite player = GameCanvas.player;
        GameSprite runner = LevelOneTest.sprite(P + 2);
        runner.posX = player.posX + 30 * 256;
        runner.posY = runner.floorY = player.floorY;
        return runner;
    }

    @Test
    public void theFreezeBlocksTheEnemiesInViewAndTheSpecialsAndTheCatcherGoOut() {
        play(2);
        GameSprite player = GameCanvas.player;
        // Taking item 3 sets shotMode 1. The runner goes inactive, and a type-8 block linked to it
        // appears.
        GameSprite runner = runnerInView();
        take(3);
        assertEquals(1, GameSprite.shotMode);
        assertFalse(runner.isActive());
        GameSprite block = blockOf(runner);
        assertEquals(8, block.type);
        // Frames run, closing tips, until shotMode returns to -1. Slot P + 2 is then waited on
        // while it is null and checked to be active again.
        for (int i = 0; i < 200 && GameSprite.shotMode == 1; i++) {
            if (GameCanvas.inGame) {
                LevelOneTest.dismiss();
            }
            Phone.frame();
        }
        assertEquals(-1, GameSprite.shotMode);
        for (int i = 0; i < 30 && LevelOneTest.sprite(P + 2) == null; i++) {
            if (GameCanvas.inGame) {
                LevelOneTest.dismiss();
            }
            Phone.frame();
        }
        assertTrue(LevelOneTest.sprite(P + 2).isActive());

        // This time the block is moved 10 px ahead and struck, which removes the runner's slot.
        // shotMode is then reset by hand.
        runnerInView();
        take(3);
        block = blockOf(runner);
        block.posX = player.posX + player.facingSign() * 10 * 256;
        block.posY = block.floorY = player.floorY;
        Phone.untilAction(player, 0, 30);
        LevelOneTest.strike();
        Phone.frames(8);
        assertSame(GameCanvas.removed, LevelOneTest.sprite(P + 2));
        GameSprite.shotMode = -1;

        // Item 6 gives shotMode 2. Pressing 5 sends out a special in slot 13 or 14 on sequence 12,
        // which moves on the next frame and uses up the mode.
        take(6);
        assertEquals(2, GameSprite.shotMode);
        Phone.untilAction(player, 0, 30);
        Phone.press(53);
        GameSprite special = LevelOneTest.sprite(13).anim.currentSeq == 12 ? LevelOneTest.sprite(13) : LevelOneTest.sprite(14);
        assertEquals(12, special.anim.currentSeq);
        int x = special.posX;
        Phone.frame();
        assertTrue(special.posX != x);
        assertEquals(-1, GameSprite.shotMode);
        // Item 9 gives shotMode 3. Its special plays sequence 13, reaches sequence 15 within 60
        // frames, and uses up the mode as soon as it fires.
        Phone.frames(60);
        take(9);
        assertEquals(3, GameSprite.shotMode);
        Phone.untilAction(player, 0, 30);
        Phone.press(53);
        special = LevelOneTest.sprite(13).anim.currentSeq == 13 ? LevelOneTest.sprite(13) : LevelOneTest.sprite(14);
        assertEquals(13, special.anim.currentSeq);
        assertEquals(-1, GameSprite.shotMode);
        for (int i = 0; i < 60 && special.anim.currentSeq != 15; i++) {
            Phone.frame();
        }
        assertEquals(15, special.anim.currentSeq);

        play(2);
        player = GameCanvas.player;
        // the catcher's drop appears at the player, who takes it
        player.spawnEffect(3);
        // On a fresh level 2, the loop waits up to 30 frames for a type-17 sprite in slot 27 or
        // 28; one frame later it is on sequence 8.
        GameSprite catcher = null;
        for (int i = 0; i < 30 && catcher == null; i++) {
            Phone.frame();
            for (int k = 27; k < 29; k++) {
                catcher = LevelOneTest.sprite(k) != null && LevelOneTest.sprite(k).type == 17 ? LevelOneTest.sprite(k) : catcher;
            }
        }
        Phone.frame();
        assertEquals(8, catcher.anim.currentSeq);
    }

    /** Puts the enemy dx px in front of the player on its lane. */
    static GameSprite ahead(GameSprite enemy, int dx) {
        GameSprite player = GameCanvas.player;
        enemy.posX = player.posX + player.facingSign() * dx * 256;
        enemy.floorY = player.floorY;
        // Only type 2 has its posY put on the floor; every other type keeps its current height.
        enemy.posY = enemy.type == 2 ? player.floorY : enemy.posY;
        return enemy;
    }

    /** The enemy approaches and hurts the player, is hurt by a strike and dies into a drop. */
    static void fights(int level, int index) {
        play(level);
        GameSprite player = GameCanvas.player;
        GameSprite enemy = ahead(LevelOneTest.sprite(index), 40);
        int hp = player.hp;
        int x = enemy.posX, y = enemy.posY;
        boolean moved = false;
        // The loop runs up to 600 frames, closing tips, until the enemy has moved and the player
        // has lost hp.
        for (int i = 0; i < 600 && (player.hp == hp || !moved); i++) {
            if (GameCanvas.inGame) {
                LevelOneTest.dismiss();
            }
            moved |= enemy.posX != x || enemy.posY != y;
            Phone.frame();
        }
        assertTrue("type " + enemy.type + " moves", moved);
        assertTrue("type " + enemy.type + " hurts", player.hp < hp);
        player.hp = 30;
        boolean dropped = false;
        // a drop taken at once counts in the coins or in the health pickups
        int taken = GameCanvas.coins + GameCanvas.kills;
        // Up to 10 strikes follow, each from action 0 with the enemy 10 px ahead. A strike that
        // lowers hp leaves it at 0 or below, so whatever health the level gave, the next hit ends
        // the loop.
        for (int i = 0; i < 10 && enemy.hp >= 0 && LevelOneTest.sprite(index) == enemy; i++) {
            Phone.untilAction(player, 0, 60);
            ahead(enemy, 10);
            int before = enemy.hp;
            LevelOneTest.strike();
            if (enemy.hp < before) {
                enemy.hp = Math.min(enemy.hp, 0);
            }
            if (GameCanvas.inGame) {
                LevelOneTest.dismiss();
            }
        }
        // The loop runs up to 120 frames, closing tips, until the enemy's slot has changed and a
        // type-5 drop is seen in slots 3 to 5.
        for (int i = 0; i < 120 && (LevelOneTest.sprite(index) == enemy || !dropped); i++) {
            if (GameCanvas.inGame) {
                LevelOneTest.dismiss();
            }
            Phone.frame();
            for (int k = 3; k < 6; k++) {
                dropped |= LevelOneTest.sprite(k) != null && LevelOneTest.sprite(k).type == 5;
            }
        }
        // Type 16 counts as dying when it is left in action 6 with its slot unchanged.
        assertTrue("type " + enemy.type + " dies", LevelOneTest.sprite(index) != enemy || enemy.type == 16 && enemy.action == 6);
        // the chaser boss bursts instead
        assertTrue("type " + enemy.type + " drops", dropped || GameCanvas.coins + GameCanvas.kills > taken || enemy.type == 16);
    }

    @Test
    public void eachEnemyTypeApproachesAttacksIsHitAndDies() {
        // Each call starts its own new game at the level and slot given.
        fights(2, P + 2);
        fights(3, P + 1);
        fights(3, P + 5);
        fights(5, P + 4);
    }

    @Test
    public void theBossesShowTheirHealthBarsAndTaunts() {
        play(2);
        // Bosses on levels 2 and 4 are provoked by an action queued 30 px ahead. Those on levels 5
        // and 6 appear on their own within 200 and 2000 frames.
        GameSprite runner = LevelOneTest.sprite(P + 6);
        ahead(runner, 30).queueAction(7);
        // The taunts are tips 10 to 13. After each tip closes, the pixel at (89, 13) shows that
        // boss's bar colour.
        assertTrue(tipShows(10, 40));
        LevelOneTest.dismiss();
        Phone.frame();
        assertEquals(0xFF9E00, Phone.pixel(89, 8 + 5));

        play(4);
        ahead(LevelOneTest.sprite(P + 4), 30).queueAction(2);
        assertTrue(tipShows(11, 40));
        LevelOneTest.dismiss();
        Phone.frame();
        assertEquals(0x4ADFDE, Phone.pixel(89, 8 + 5));

        play(5);
        assertTrue(tipShows(12, 200));
        LevelOneTest.dismiss();
        Phone.frame();
        assertEquals(0xDEAEAD, Phone.pixel(89, 8 + 5));

        play(6);
        assertTrue(tipShows(13, 2000));
    }

    @Test
    public void aGuardCarriesItsPartnerAHazardRisesAtThePlayerAndEnemiesAreHeldAndThrown() {
        // Two frames into level 3, P + 3 is held in action 14 at its guard's x and above its
        // floor.
        Phone.newGame(3);
        Phone.frames(2);
        GameSprite guard = LevelOneTest.sprite(P + 2);
        GameSprite carried = LevelOneTest.sprite(P + 3);
        assertEquals(14, carried.action);
        assertEquals(guard.posX, carried.posX);
        assertTrue(carried.posY < carried.floorY);
        // the guard lets go once it changes its action
        for (int i = 0; i < 200 && (carried.action == 14 || carried.posY != carried.floorY); i++) {
            if (GameCanvas.inGame) {
                LevelOneTest.dismiss();
            }
            Phone.frame();
        }
        assertTrue(carried.action != 14);
        Phone.untilAction(GameCanvas.player, 0, 100);

        // The hazard at P + 4 waits on sequence 4. With the player 20 px before it, it rises to
        // sequence 2 and hurts the player within 150 frames.
        GameSprite player = GameCanvas.player;
        GameSprite hazard = LevelOneTest.sprite(P + 4);
        assertEquals(4, hazard.anim.currentSeq);
        player.posX = hazard.posX - 20 * 256;
        int hp = player.hp;
        for (int i = 0; i < 150 && player.hp == hp; i++) {
            if (GameCanvas.inGame) {
                LevelOneTest.dismiss();
            }
            Phone.frame();
        }
        assertEquals(2, hazard.anim.currentSeq);
        assertTrue(player.hp < hp);

        // Each enemy is first put in the action given and then walked into.
        holdsAndThrows(2, P + 2, 8);
        holdsAndThrows(3, P + 5, 0);
        holdsAndThrows(3, P + 1, 4);
    }

    /** Walking into the enemy, after it is put in the action, holds it; 3 throws it. */
    static void holdsAndThrows(int level, int index, int action) {
        play(level);
        GameSprite player = GameCanvas.player;
        GameSprite enemy = LevelOneTest.sprite(index);
        // The method makes up to 20 attempts, each from action 0. Each one places the enemy 16 px
        // ahead and walks toward it for up to 8 frames until the player takes action 17, the hold.
        for (int attempt = 0; attempt < 20 && player.action != 17; attempt++) {
            if (GameCanvas.inGame) {
                LevelOneTest.dismiss();
            }
            Phone.untilAction(player, 0, 60);
            ahead(enemy, 16).queueAction(action);
            Phone.frame();
            int key = player.facingSign() > 0 ? 54 : 52;
            Phone.canvas.keyPressed(key);
            for (int i = 0; i < 8 && player.action != 17; i++) {
                Phone.frame();
            }
            Phone.canvas.keyReleased(key);
            Phone.frame();
        }
        // Pressing 3 during the hold plays sequence 33, the throw.
        assertEquals("holds type " + enemy.type, 17, player.action);
        Phone.press(51);
        assertEquals(33, player.anim.currentSeq);
    }
}
