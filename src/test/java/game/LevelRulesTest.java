/*
 * Checks the rules that level 1 depends on in isolation. Tests place sprites directly with at()
 * and call GameSprite and GameCanvas methods, reusing LevelOneTest's player index and helpers.
 * Each test starts on a fresh level 1 without its tips. Nothing resets the statics a test changes,
 * such as camera fields, coins, combo, lastHitTime or difficulty, so they carry over until the
 * next newGame or until a test sets them again.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules under level 1's jobs: lanes and collision, damage and death, pools, combos, coins, scrolling. */
@RunWith(Phone.class)
public class LevelRulesTest {

    static final int P = LevelOneTest.P;

    @BeforeClass
    public static void start() throws Exception {
        Phone.toTitle();
    }

    @Before
    public void level() {
        Phone.newGame(1);
        Phone.untilAction(GameCanvas.player, 0, 100);
        LevelOneTest.withoutTips();
    }

    /**
     * Stands the sprite on its lane at pixel coordinates, which become fixed point with 8 fraction
     * bits; x 100 becomes 25600.
     */
    static GameSprite at(GameSprite s, int x, int floor) {
        s.posX = x << 8;
        s.posY = s.floorY = floor << 8;
        return s;
    }

    @Test
    public void lanesAreFiveTimesTheDeeperTypesDepthAndBoxesMustOverlap() {
        // Floors 70 and 74 give a gap of 0 and a collision. At floor 75 the gap is 5 and the boxes
        // miss, as they do at x 111 on the same lane.
        GameSprite player = at(GameCanvas.player, 100, 70);
        GameSprite walker = at(LevelOneTest.sprite(P + 3), 108, 74);
        assertEquals(0, walker.verticalGap(player));
        assertTrue(walker.collidesWith(player));
        at(walker, 108, 75);
        assertEquals(5, walker.verticalGap(player));
        assertFalse(walker.collidesWith(player));
        at(walker, 111, 70);
        assertFalse(walker.collidesWith(player));
        // The door, 10 px off the player's floor, still gives a gap of 0 because its type is
        // deeper.
        GameSprite door = at(LevelOneTest.sprite(P + 8), 100, 60);
        assertEquals(0, door.verticalGap(player));
        assertTrue(door.collidesWith(player));
        // loaded facing left, the walker's box is mirrored with its edges in order
        walker.load(new byte[] { 1, 2, P + 3, 0, 100, 0, 70, 0, 0, 1, 0, 0 });
        // At x 107 the player overlaps the mirrored box of the walker loaded facing left.
        at(player, 107, 70);
        assertTrue(walker.collidesWith(player));
    }

    @Test
    public void theJumpAimsAtTheNearestEnemyAhead() {
        // On level 2, P + 1 is placed 4 px ahead on a floor 6 px lower, and P + 2 20 px ahead on
        // the player's own floor. The jump's positive moveY heads toward the nearer one's larger
        // floor y.
        LevelsTest.play(2);
        GameSprite player = GameCanvas.player;
        at(LevelOneTest.sprite(P + 1), (player.posX >> 8) + 4, (player.floorY >> 8) + 6);
        at(LevelOneTest.sprite(P + 2), (player.posX >> 8) + 20, player.floorY >> 8);
        Phone.frame();
        Phone.press(51);
        assertEquals(2, player.action);
        assertTrue(player.moveY > 0);
    }

    @Test
    public void aHitHurtsUntilTheLastHitPointThenTheWalkerDiesIntoItsDrop() {
        GameSprite player = GameCanvas.player;
        GameSprite walker = LevelOneTest.walkerInFront(12);
        walker.hp = 3;
        walker.attacker = player;
        // damage(-2) on 3 hit points leaves the walker alive, in action 6 with sequence 15. Back
        // at action 0 it can be hit again.
        walker.damage(-2);
        Phone.frame();
        assertEquals(6, walker.action);
        assertEquals(15, walker.anim.currentSeq);
        Phone.untilAction(walker, 0, 10);
        assertEquals(0, walker.action);
        assertTrue(walker.canBeHitNow());

        // The next damage(-1) plays sequence 17, and within 10 frames the walker's slot is the
        // removed marker.
        walker.damage(-1);
        Phone.frame();
        assertEquals(17, walker.anim.currentSeq);
        Phone.frames(10);
        assertSame(GameCanvas.removed, LevelOneTest.sprite(P + 3));
        // a coin: the second group of the drop's sequences
        assertEquals(1, LevelOneTest.drop().anim.currentSeq / 3);
    }

    @Test
    public void spawnSpriteTakesItsKindsBlockInOrderAndReusesReleasedSlots() {
        // Kind 1 fills slots 3, 4 and 5 in order with type-5 sprites. A fourth call returns null.
        GameSprite a = GameCanvas.spawnSprite(1);
        GameSprite b = GameCanvas.spawnSprite(1);
        GameSprite c = GameCanvas.spawnSprite(1);
        assertEquals(3, a.index);
        assertEquals(4, b.index);
        assertEquals(5, c.index);
        assertEquals(5, c.type);
        assertNull(GameCanvas.spawnSprite(1));
        // Releasing slot 4 makes it the next slot given. Kind 5 gives type 15.
        b.deactivate();
        assertEquals(4, GameCanvas.spawnSprite(1).index);
        assertEquals(15, GameCanvas.spawnSprite(5).type);
    }

    @Test
    public void hitsChainWithinTheComboWindowOnly() {
        // an idle walker: a walking one may queue its next step over the hurt and be hit twice
        LevelOneTest.walkerInFront(12);
        // Strikes 10 frames apart chain the hit count to 1 and then 2.
        GameSprite.lastHitTime = 0;
        LevelOneTest.strike();
        assertEquals(1, GameSprite.hitCount);
        Phone.frames(10);
        LevelOneTest.walkerInFront(12);
        LevelOneTest.strike();
        assertEquals(2, GameSprite.hitCount);
        Phone.frames(10);
        LevelOneTest.walkerInFront(12);
        // A last hit 1300 ms back lies outside the window, so the count restarts at 1.
        GameSprite.lastHitTime = System.currentTimeMillis() - 1300;
        LevelOneTest.strike();
        assertEquals(1, GameSprite.hitCount);
    }

    @Test
    public void onlyTheCoinThatReachesTheNextThresholdGivesALife() {
        GameCanvas.paused = true;
        GameSprite player = GameCanvas.player;
        int lives = GameCanvas.lives;
        // Going from 10 to 11 coins gives no life. Going from 19 to 20 gives one and raises combo
        // from 1 to 2.
        GameCanvas.coins = 10;
        GameCanvas.combo = 1;
        player.spawnEffect(1);
        LevelOneTest.collect(LevelOneTest.drop());
        assertEquals(11, GameCanvas.coins);
        assertEquals(lives, GameCanvas.lives);
        GameCanvas.coins = 19;
        player.spawnEffect(1);
        LevelOneTest.collect(LevelOneTest.drop());
        assertEquals(lives + 1, GameCanvas.lives);
        assertEquals(2, GameCanvas.combo);
    }

    @Test
    public void theViewScrollsFourPixelsAFrameNeverPastItsLimitsOrFortyBack() {
        TileMapView view = GameCanvas.camera;
        // An unlimited view at 100, heading for 200, moves only 4 px, to 104. Heading back to 0,
        // it also moves 4 px, to 100.
        view.viewX = 100;
        view.limited = false;
        view.scrollTo(200, 0);
        assertEquals(104, view.getViewX());
        view.scrollTo(0, 0);
        assertEquals(100, view.getViewX());
        // After the view has stood at 300, it does not move back from 262 toward 250.
        view.minX = 0;
        view.viewX = 300;
        view.scrollTo(302, 0);
        view.viewX = 262;
        view.scrollTo(250, 0);
        assertEquals(262, view.getViewX());
        // With the limit on, maxX 263 stops the view there although its target is 300.
        view.limited = true;
        view.maxX = 263;
        view.scrollTo(300, 0);
        assertEquals(263, view.getViewX());
        view.limited = false;
        // Unlimited, the view stops at 640 - 96 = 544 across and 80 - 57 = 23 down.
        view.viewX = 600;
        view.scrollTo(700, 90);
        assertEquals(640 - 96, view.getViewX());
        assertEquals(80 - 57, view.getViewY());
        // A locked view does not move at all.
        view.locked = true;
        view.scrollTo(0, 0);
        assertEquals(640 - 96, view.getViewX());
        view.locked = false;
        // pixelWidth is static, so building this view also changes the width seen through the
        // shared camera. 130 columns give 130 * 40 = 5200.
        byte[] map = new byte[4 + 130];
        map[1] = (byte) 130;
        map[3] = 1;
        new TileMapView(view.pixels, map);
        assertEquals(130 * 40, TileMapView.pixelWidth);
    }

    @Test
    public void healthFollowsTheDifficultyAndBossesHaveTwice() {
        GameSprite player = GameCanvas.player;
        GameSprite walker = LevelOneTest.sprite(P + 3);
        // Difficulties 0, 1 and 2 give the player 40, 30 and 20 hit points, and the walker 6, 10
        // and 15.
        int[][] expected = { { 40, 6 }, { 30, 10 }, { 20, 15 } };
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            GameCanvas.difficulty = difficulty;
            assertEquals(expected[difficulty][0], GameCanvas.computeSpriteValue(player));
            assertEquals(expected[difficulty][1], GameCanvas.computeSpriteValue(walker));
        }
        // Difficulty goes back to 1 before the create calls. The first and third records get twice
        // their base, 40 and 90, while the second gets 20.
        GameCanvas.difficulty = 1;
        assertEquals(2 * 20, GameSprite.create(new byte[] { 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0 }).hp);
        assertEquals(20, GameSprite.create(new byte[] { 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0 }).hp);
        assertEquals(2 * 45, GameSprite.create(new byte[] { 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 }).hp);
    }

    @Test
    public void aRisenHazardReachesEightTimesFurtherAcrossTheLanes() {
        GameSprite player = at(GameCanvas.player, 100, 72);
        GameSprite hazard = GameCanvas.spawnSprite(12);
        hazard.params = new int[] { 0 };
        at(hazard, 100, 60);
        // Each playSeq is followed by a frame so that the new sequence takes effect before
        // verticalGap is read. The hazard 12 px off the floor misses in sequence 0 and gives a gap
        // of 0 in sequence 2.
        hazard.playSeq((byte) 0);
        Phone.frame();
        assertTrue(hazard.verticalGap(player) != 0);
        hazard.playSeq((byte) 2);
        Phone.frame();
        assertEquals(0, hazard.verticalGap(player));
    }
}
