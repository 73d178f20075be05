/*
 * Plays level 1 through the Phone runner as a player would: it sends key codes to the game canvas,
 * steps frames, and then checks sprite fields, labels, canvas states and screen pixels. Key codes
 * are the characters of the number keys, so 53 is '5', 54 is '6', 52 is '4', 50 is '2', 49 is '1',
 * 51 is '3' and 56 is '8'. Each test starts from the fresh level that newGame builds, and all but
 * the first remove the tips first. LevelRulesTest and LevelsTest call the static helpers too, so
 * changing their timing or the sprite indices they touch changes those tests as well.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Level 1 as a player meets it: the start, the fights, the pickups, the gate, pause and death. */
@RunWith(Phone.class)
public class LevelOneTest {

    /** The player's index; level 1's own sprites follow it (tools/make_resources.py). */
    static final int P = 33;

    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the class. Each test then starts a new game from wherever the previous
        // test left the canvas, without going back through the title.
        Phone.toTitle();
    }

    /** A new game on normal, level 1 loaded and the player landed. */
    @Before
    public void newGame() {
        Phone.canvas.showNotify();
        // Difficulty 1 is the normal setting; the table in LevelRulesTest shows it gives the
        // player 30 hit points and the first walker 10.
        GameCanvas.difficulty = 1;
        Phone.newGame(1);
        // Tests begin only once the player has reached action 0 after dropping in, with a budget
        // of 100 frames.
        Phone.untilAction(GameCanvas.player, 0, 100);
    }

    /** Takes the tutorial tips off the path, so that walking does not stop at them. */
    static void withoutTips() {
        // The first walker, at P + 3, is left out of the list because the tests fight it. Every
        // other offset here is a tip on level 1's layout.
        for (int index : new int[] { P + 1, P + 2, P + 4, P + 5, P + 6 }) {
            sprite(index).destroy();
        }
    }

    /** Whether a label shows the text. */
    static boolean shows(String text) {
        boolean shown = false;
        for (GameSprite s : GameCanvas.sprites) {
            // The loop checks every slot with |= rather than returning early. Empty slots,
            // inactive sprites and sprites of any type other than 27 are skipped, and the text
            // must match exactly.
            shown |= s != null && s.isActive() && s.type == 27 && text.equals(s.text);
        }
        return shown;
    }

    static GameSprite sprite(int index) {
        return GameCanvas.sprites[index];
    }

    /** The level's first walker, stood idle in front of the player on its lane. */
    static GameSprite walkerInFront(int dx) {
        GameSprite walker = sprite(P + 3);
        GameSprite player = GameCanvas.player;
        // Positions carry 8 fraction bits, so dx 14 becomes 14 * 256 = 3584 units. facingSign adds
        // that distance in front of the player or subtracts it.
        walker.posX = player.posX + player.facingSign() * dx * 256;
        // Sharing the player's floorY puts the walker on the same lane, which gives a vertical gap
        // of 0 and so lets the boxes collide.
        walker.posY = walker.floorY = player.floorY;
        // hp is reset to 40 on every call, so each call gives a fresh target whatever earlier
        // strikes did.
        walker.hp = 40;
        walker.queueAction(7);
        // The queued action takes effect in this frame, before the caller sends any key.
        Phone.frame();
        return walker;
    }

    static void hold(int key, int frames) {
        Phone.canvas.keyPressed(key);
        Phone.frames(frames);
        Phone.canvas.keyReleased(key);
        // The extra frame after the release lets the game handle keyReleased before the caller
        // checks anything.
        Phone.frame();
    }

    @Test
    public void theLevelStartsWithItsTitleThePlayerDroppingInAndTheHud() {
        // Asks for state 6 and then waits up to 3 frames for state 2, the state in which the level
        // is played. The level's name label shows by then.
        Phone.canvas.setNextState(6);
        Phone.frame();
        Phone.until(2, 3);
        assertTrue(shows(GameCanvas.levelNames[1]));
        GameSprite player = GameCanvas.player;
        // Action 12 is the drop-in; while it lasts, posY is less than floorY, so the player is
        // above its lane.
        Phone.untilAction(player, 12, 40);
        assertTrue(player.posY < player.floorY);
        Phone.untilAction(player, 0, 100);
        // The player lands on level 1's floor at y 72, which in fixed point is 72 << 8 = 18432.
        assertEquals(72 << 8, player.posY);
        // These are exact colours of HUD pixels near the top-left, so any change to the HUD art or
        // layout breaks both checks.
        assertEquals(0xFFFF54, Phone.pixel(20, 2));
        assertEquals(0xFFFFFF, Phone.pixel(10, 3));
    }

    /** Taps 5 and waits for the strike to end; returns the sequence it played. */
    static int strike() {
        GameSprite player = GameCanvas.player;
        // The strike starts from action 0, so the tap begins it from rest.
        Phone.untilAction(player, 0, 30);
        Phone.canvas.keyPressed(53);
        Phone.frame();
        Phone.canvas.keyReleased(53);
        Phone.frame();
        // The sequence is read one frame after the release, when the strike is playing. The wait
        // for action 0 afterwards lets the next call start clean.
        int seq = player.anim.currentSeq;
        Phone.untilAction(player, 0, 20);
        return seq;
    }

    @Test
    public void theKeysWalkTheLanesStrikeInAChainBlockCounterJumpKickAndHold() {
        withoutTips();
        GameSprite player = GameCanvas.player;
        int x = player.posX;
        // Holding 6 moves the player right, so posX grows. Holding 2 moves the player up a lane,
        // so floorY shrinks.
        hold(54, 10);
        assertTrue(player.posX > x);
        int lane = player.floorY;
        hold(50, 8);
        assertTrue(player.floorY < lane);

        // Walking 6 frames into a walker 14 px ahead makes contact. The player takes action 17,
        // the hold, and the walker takes action 10.
        GameSprite walker = walkerInFront(14);
        hold(54, 6);
        assertEquals(17, player.action);
        assertEquals(10, walker.action);
        // Pressing 5 during the hold plays sequence 33's neighbour, sequence 32, and takes 3 hit
        // points: 40 - 3 = 37.
        Phone.press(53);
        assertEquals(32, player.anim.currentSeq);
        assertEquals(40 - 3, walker.hp);
        // Four frames later, 3 plays sequence 33, the throw that holdsAndThrows also checks.
        Phone.frames(4);
        Phone.press(51);
        assertEquals(33, player.anim.currentSeq);
        Phone.untilAction(player, 0, 60);

        // the walker idles before each strike: a walking one may queue its next step over the hurt
        walkerInFront(12);
        // A lastHitTime of 0 lies far outside the combo window, so the first strike starts a new
        // chain at one hit.
        GameSprite.lastHitTime = 0;
        // The three strikes play sequences 4, 20 and 21 in turn while the label counts the hits.
        // Only two frames pass between them.
        assertEquals(4, strike());
        Phone.frames(2);
        walkerInFront(12);
        assertEquals(20, strike());
        assertEquals("2 HITS", GameSprite.lastHit.text);
        Phone.frames(2);
        walkerInFront(12);
        assertEquals(21, strike());
        assertEquals("3 HITS", GameSprite.lastHit.text);
        // Only 3 hit points are gone after three strikes because walkerInFront resets hp to 40
        // before each one.
        assertEquals(40 - 3, walker.hp);

        walkerInFront(12);
        // Holding 5 for 8 frames plays sequence 5, the block. The walker's queued action 3 then
        // brings the player to action 6, and a fresh tap of 5 from there gives action 7, the
        // counter.
        Phone.canvas.keyPressed(53);
        Phone.frames(8);
        assertEquals(5, player.anim.currentSeq);
        walker.queueAction(3);
        Phone.untilAction(player, 6, 5);
        Phone.canvas.keyReleased(53);
        Phone.frame();
        Phone.press(53);
        assertEquals(7, player.action);
        Phone.untilAction(player, 0, 30);

        // Pressing 1 starts the jump, action 2. Three frames in, the player is above its floor,
        // and once back at action 0 it stands exactly on floorY.
        Phone.press(49);
        assertEquals(2, player.action);
        Phone.frames(3);
        assertTrue(player.posY < player.floorY);
        Phone.untilAction(player, 0, 60);
        assertEquals(player.floorY, player.posY);

        // This sets the player in action 11 with the walker as its attacker.
        player.attacker = walker;
        player.queueAction(11);
        Phone.untilAction(player, 11, 2);
        // The loop waits up to 60 frames for sequence 16 and then two more frames, so the tap of 5
        // falls at the same point of the animation on every run.
        for (int i = 0; i < 60 && player.anim.currentSeq != 16; i++) {
            Phone.frame();
        }
        Phone.frames(2);
        Phone.press(53);
        assertEquals(20, player.action);
        assertEquals(34, player.anim.currentSeq);
        Phone.untilAction(player, 0, 60);

        // a held walker taken off the level ends the hold, and the frame is drawn through
        walkerInFront(14);
        // The player walks toward the side it faces, 6 for right and 4 for left, so that it
        // reaches the walker placed ahead of it.
        hold(player.facingSign() > 0 ? 54 : 52, 6);
        assertEquals(17, player.action);
        // This pixel lies 4 px above the player's screen position and is sampled before the held
        // walker is taken off.
        int sx = player.screenX();
        int sy = player.screenY() + 8 - 12;
        int colour = Phone.pixel(sx, sy);
        walker.deactivate();
        Phone.canvas.keyPressed(53);
        Phone.frame();
        Phone.canvas.keyReleased(53);
        // The frame in which the held walker is gone still paints that pixel the same. One frame
        // later the player is back at action 0.
        assertEquals(colour, Phone.pixel(sx, sy));
        Phone.frame();
        assertEquals(0, player.action);
    }

    /** Walks the player onto the drop until the count changes, then returns the tip shown, if any. */
    static int collect(GameSprite drop) {
        GameSprite player = GameCanvas.player;
        // The player steps toward the drop one frame at a time, for at most 60 frames. The loop
        // stops once a tip opens (inGame), the drop goes inactive, or its sequence is the third of
        // its group of three (currentSeq % 3 == 2), which drop() also treats as taken.
        for (int i = 0; i < 60 && !GameCanvas.inGame && drop.isActive() && drop.anim.currentSeq % 3 != 2; i++) {
            int key = drop.posX > player.posX ? 54 : 52;
            Phone.canvas.keyPressed(key);
            Phone.frame();
            Phone.canvas.keyReleased(key);
        }
        Phone.frame();
        // The result is the kind of tip held in hudSprite.params[0], or -1 when no tip opened; the
        // first coin, for example, gives 2.
        return GameCanvas.inGame ? GameCanvas.hudSprite.params[0] : -1;
    }

    /** Any key closes the tip. */
    static void closeTip() {
        dismiss();
        assertFalse(GameCanvas.inGame);
    }

    /** Closes whatever tip shows, once it takes keys. */
    static void dismiss() {
        // A tip takes keys only after one second's worth of ticks, so the method waits secondTicks
        // + 1 frames before pressing 8.
        Phone.frames(GameCanvas.secondTicks + 1);
        Phone.press(56);
    }

    /** The drop that has appeared and is not yet taken. */
    static GameSprite drop() {
        // Drops sit in slots 3 to 5, the block that spawnSprite(1) hands out in LevelRulesTest.
        // The method returns the first active drop not yet in its taken sequence.
        for (int i = 3; i < 6; i++) {
            if (sprite(i) != null && sprite(i).isActive() && sprite(i).anim.currentSeq % 3 != 2) {
                return sprite(i);
            }
        }
        fail("no drop");
        return null;
    }

    @Test
    public void walkersApproachAttackAndDieIntoDropsThatHealCountCoinsAndTeachTheDoubleJump() {
        withoutTips();
        GameSprite player = GameCanvas.player;
        GameSprite walker = walkerInFront(40);
        // Action 1 sends the walker toward the player. After 5 frames it is closer than the 40 px
        // it started at.
        walker.queueAction(1);
        Phone.frames(5);
        assertTrue(Math.abs(walker.posX - player.posX) < 40 * 256);
        int full = player.hp;
        // This waits up to 300 frames for the walker's attack to lower the player's hp.
        for (int i = 0; i < 300 && player.hp == full; i++) {
            Phone.frame();
        }
        assertTrue(player.hp < full);
        Phone.untilAction(player, 0, 60);
        Phone.frames(10);

        // With 1 hit point left, one strike kills the walker. Twenty frames later its slot holds
        // the shared removed marker, not null.
        walkerInFront(12).hp = 1;
        strike();
        Phone.frames(20);
        assertSame(GameCanvas.removed, sprite(P + 3));
        GameSprite coin = drop();
        // The first coin opens tip 2 and brings the coin count to 1.
        assertEquals(2, collect(coin));
        assertEquals(1, GameCanvas.coins);
        closeTip();

        // spawnEffect(0) gives a health drop. It heals 9, so hp goes from 10 to 19, and it opens
        // tip 5.
        player.hp = 10;
        player.spawnEffect(0);
        assertEquals(5, collect(drop()));
        assertEquals(10 + 9, player.hp);
        closeTip();

        // At 9 coins, one more brings the count to 10. That gives a life and shows the 1UP label.
        GameCanvas.coins = 9;
        int lives = GameCanvas.lives;
        player.spawnEffect(1);
        collect(drop());
        assertEquals(10, GameCanvas.coins);
        assertEquals(lives + 1, GameCanvas.lives);
        assertTrue(shows("1UP"));

        assertFalse(GameCanvas.flags[0]);
        // spawnEffect(2) gives the bonus with tip 7. flags[0] is checked as set once that tip has
        // closed.
        player.spawnEffect(2);
        assertEquals(7, collect(drop()));
        closeTip();
        assertTrue(GameCanvas.flags[0]);
        Phone.untilAction(player, 0, 30);
        // The one-frame tap of 6 turns the player right. Pressing 3 twice, four frames apart, then
        // plays sequence 12.
        hold(54, 1);
        Phone.press(51);
        Phone.frames(4);
        Phone.press(51);
        assertEquals(12, player.anim.currentSeq);
    }

    @Test
    public void aStruckBoxGivesItsWeaponWhichTheHudShowsAndFiringUsesUp() {
        withoutTips();
        GameSprite player = GameCanvas.player;
        GameSprite box = sprite(P + 7);
        // The player stands 12 px before the box on its lane, and 80 frames pass before it turns
        // right and strikes.
        player.posX = box.posX - 12 * 256;
        player.posY = player.floorY = box.floorY;
        Phone.frames(80);
        hold(54, 1);
        strike();
        Phone.frames(6);
        assertSame(GameCanvas.removed, sprite(P + 7));
        // The box's slot becomes the removed marker, and slot 13 now holds the item it gave, of
        // type 7, which moves on to sequence 1.
        GameSprite item = sprite(13);
        assertTrue(item.isActive());
        assertEquals(7, item.type);
        Phone.frames(3);
        assertEquals(1, item.anim.currentSeq);
        // Walking 4 frames onto the item and pressing 5 takes it, which sets shotMode 0 with 15
        // shots.
        hold(54, 4);
        Phone.press(53);
        assertEquals(0, GameSprite.shotMode);
        assertEquals(15, GameSprite.shots);
        Phone.untilAction(player, 0, 20);
        Phone.frames(2);
        // This is the HUD pixel that shows the weapon.
        assertEquals(0xEEAA00, Phone.pixel(50, 3));

        // Holding a weapon, 5 fires (action 10) instead of striking. Firing uses 3 shots, 15 - 3 =
        // 12, and a type-11 sprite appears in slots 6 to 9.
        Phone.press(53);
        assertEquals(10, player.action);
        Phone.untilAction(player, 0, 20);
        assertEquals(15 - 3, GameSprite.shots);
        boolean shot = false;
        for (int i = 6; i < 10; i++) {
            shot |= sprite(i) != null && sprite(i).type == 11;
        }
        assertTrue(shot);
    }

    @Test
    public void theDoorReleasesTheWaveTheGateHoldsTheViewAndBeatingItClearsTheLevel() {
        withoutTips();
        GameSprite player = GameCanvas.player;
        // Before the door, the view's left edge is held at or before 560 - 96 = 464, and slot P +
        // 9 has not been loaded.
        assertTrue(GameCanvas.camera.limited);
        assertEquals(560 - 96, GameCanvas.camera.maxX);
        assertNull(sprite(P + 9));
        // Walking into the door from 20 px away removes it and activates the three sprites from P
        // + 9 to P + 11.
        player.posX = sprite(P + 8).posX - 20 * 256;
        Phone.frames(100);
        hold(54, 20);
        Phone.frames(8);
        assertSame(GameCanvas.removed, sprite(P + 8));
        for (int i = P + 9; i <= P + 11; i++) {
            assertTrue(sprite(i).isActive());
        }
        // Even after 100 more frames of walking right, the view does not pass that limit.
        hold(54, 100);
        assertTrue(GameCanvas.camera.getViewX() <= 560 - 96);

        // Each of the three is killed directly: hp 0 with the player as attacker, then damage(-1).
        for (int i = P + 9; i <= P + 11; i++) {
            sprite(i).hp = 0;
            sprite(i).attacker = player;
            sprite(i).damage(-1);
        }
        Phone.frames(20);
        // P + 12 turns into the removed marker once all three are dead.
        assertSame(GameCanvas.removed, sprite(P + 12));
        // the drops may show their first tips on the way
        for (int i = 0; i < 60 && player.action != 19; i++) {
            if (GameCanvas.inGame) {
                closeTip();
            }
            Phone.frame();
        }
        Phone.frames(30);
        assertTrue(shows("LEVEL CLEARED"));
        // After the clear label, the canvas reaches state 7.
        Phone.until(7, 60);
        Phone.frame();
        assertEquals(0xFFFFFF, Phone.pixel(12, 12));
        // The key is pressed and released around one direct paint instead of a frame. That 5 sets
        // nextState to 6 and moves the level on to 2.
        Phone.canvas.keyPressed(53);
        Phone.canvas.paint(Phone.graphics);
        Phone.canvas.keyReleased(53);
        assertEquals(6, Phone.canvas.nextState);
        assertEquals(2, GameCanvas.level);
    }

    static String label() {
        // menuSelected indexes menuActions, whose entry then indexes menuLabels.
        return GameCanvas.menuLabels[GameSprite.menuActions[GameSprite.menuSelected]];
    }

    @Test
    public void theRightSoftKeyPausesWithResumeMainMenuControlsSoundVibAndExit() {
        withoutTips();
        GameSprite player = GameCanvas.player;
        // The right soft key, -7, opens the pause menu as an overlay (inGame) with the front
        // sprite on sequence 1.
        Phone.press(-7);
        assertTrue(GameCanvas.inGame);
        assertEquals(1, GameCanvas.frontSprite.anim.currentSeq);
        String[] seen = new String[6];
        // Each press of 8 moves down one entry. Six presses read all six labels and wrap round to
        // RESUME.
        for (int i = 0; i < 6; i++) {
            seen[i] = label();
            Phone.press(56);
        }
        assertArrayEquals(new String[] { "RESUME", "MAIN MENU", "CONTROLS", GameCanvas.soundEnabled ? "SOUND : ON"
                : "SOUND : OFF", GameCanvas.vibrationEnabled ? "VIB : ON" : "VIB : OFF", "EXIT" }, seen);
        // While paused, the player's ticks do not advance.
        int ticks = player.ticks;
        Phone.frames(5);
        assertEquals(ticks, player.ticks);

        // Two presses down from RESUME reach CONTROLS, and 5 opens state 11. From there, -6
        // returns to state 2 with RESUME selected and the same player object.
        Phone.press(56);
        Phone.press(56);
        Phone.frames(4);
        Phone.press(53);
        Phone.until(11, 3);
        assertEquals(11, Phone.canvas.state);
        Phone.frames(4);
        Phone.press(-6);
        assertEquals(2, Phone.canvas.state);
        assertEquals("RESUME", label());
        assertSame(player, GameCanvas.player);

        Phone.frames(4);
        // Pressing 5 on RESUME closes the overlay, and the ticks start to advance again.
        Phone.press(53);
        assertFalse(GameCanvas.inGame);
        Phone.frames(5);
        assertTrue(player.ticks > ticks);

        // One press down from RESUME selects MAIN MENU, which leads to state 0.
        Phone.press(-7);
        Phone.press(56);
        Phone.frames(4);
        Phone.press(53);
        Phone.until(0, 3);
        assertEquals(0, Phone.canvas.state);
    }

    /** The walker strikes the player down from its last hit point. */
    static void dieOnce() {
        GameSprite player = GameCanvas.player;
        Phone.untilAction(player, 0, 60);
        // With 1 hit point, a single attack (action 3) from a walker 12 px ahead takes the player
        // to action 8.
        player.hp = 1;
        walkerInFront(12).queueAction(3);
        Phone.untilAction(player, 8, 60);
        assertEquals(8, player.action);
        // The loop runs up to 30 frames while the player stays in action 8 and no other state has
        // been asked for.
        for (int i = 0; i < 30 && player.action == 8 && Phone.canvas.nextState == 2; i++) {
            Phone.frame();
        }
    }

    @Test
    public void dyingCostsALifeThenAContinueThenTheGame() {
        withoutTips();
        GameSprite player = GameCanvas.player;
        int lives = GameCanvas.lives;
        // The first death costs a life and respawns the player in the drop-in, action 12. Once
        // back at action 0, hp equals the full value that computeSpriteValue gives.
        dieOnce();
        assertEquals(lives - 1, GameCanvas.lives);
        assertEquals(12, player.action);
        Phone.untilAction(player, 0, 100);
        assertEquals(GameCanvas.computeSpriteValue(player), player.hp);

        // With no lives left, the death leads to state 8, the continue screen, and takes a credit,
        // leaving 4. After 35 frames, -7 continues: state 2, the same player, 2 lives and the
        // drop-in.
        GameCanvas.lives = 0;
        dieOnce();
        Phone.until(8, 3);
        assertEquals(8, Phone.canvas.state);
        assertEquals(4, GameCanvas.credits);
        Phone.frames(35);
        Phone.press(-7);
        Phone.until(2, 3);
        assertEquals(2, Phone.canvas.state);
        assertSame(player, GameCanvas.player);
        assertEquals(2, GameCanvas.lives);
        assertEquals(12, player.action);

        // At the continue screen, -6 gives state 15, and 5 from there leads to state 0.
        GameCanvas.lives = 0;
        dieOnce();
        Phone.until(8, 3);
        Phone.press(-6);
        Phone.until(15, 3);
        assertEquals(15, Phone.canvas.state);
        Phone.press(53);
        Phone.until(0, 3);
        assertEquals(0, Phone.canvas.state);
    }

    @Test
    public void theContinueCountdownEndsTheGameAndNoCreditsEndItAtOnce() {
        withoutTips();
        GameCanvas.lives = 0;
        dieOnce();
        Phone.until(8, 3);
        // The countdown keeps state 8 through 10 seconds of ticks and changes to state 15 within
        // the next two frames.
        Phone.frames(10 * GameCanvas.secondTicks);
        assertEquals(8, Phone.canvas.state);
        Phone.frames(2);
        assertEquals(15, Phone.canvas.state);

        // A new game replaces the level's sprites, so the tips are removed again. With credits set
        // to 1, the death goes to state 15 without showing the continue screen.
        Phone.newGame(1);
        Phone.untilAction(GameCanvas.player, 0, 100);
        withoutTips();
        GameCanvas.lives = 0;
        GameCanvas.credits = 1;
        dieOnce();
        Phone.frame();
        assertEquals(15, Phone.canvas.state);
    }
}
