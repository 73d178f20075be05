/*
 * Drives the title menu with key presses and checks the highlighted label, the game's statics, the
 * Sound and DeviceControl stubs, and the state the canvas moves to. Phone.toTitle reaches the
 * title once for the class, and title() returns to it before each test. Each test opens the menu
 * with 4, moves with 8 and up, and picks with 5.
 */
package game;

import static org.junit.Assert.*;

import com.nokia.mid.ui.DeviceControl;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Phone.class)
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.toTitle();
    }

    /** Back on the title with the menu closed, as after start. */
    @Before
    public void title() {
        // Asks for state 0 whatever screen the previous test ended on; frame() then calls
        // changeState, because state and nextState differ.
        Phone.canvas.setNextState(0);
        Phone.frame();
        GameCanvas.frontSprite.closeMenu();
        Phone.canvas.showNotify();
        Phone.frames(2);
        // Guards every test against starting anywhere but the title.
        assertEquals(0, Phone.canvas.state);
    }

    static String label() {
        // Finds the text of the highlighted entry: menuSelected indexes menuActions, and that
        // value indexes menuLabels, so one slot can read SOUND : ON or SOUND : OFF.
        return GameCanvas.menuLabels[GameSprite.menuActions[GameSprite.menuSelected]];
    }

    /** Any key opens the main menu; then the cursor waits out its slide. */
    /** 5 on the menu, then the frames in which a refreshed menu ignores selection. */
    static void select() {
        Phone.press(53);
        Phone.frames(4);
    }

    static void openMenu() {
        Phone.press(52);
        // Pressing 4 on the title switches the front sprite to animation sequence 1; the five
        // frames let the menu settle.
        assertEquals(1, GameCanvas.frontSprite.anim.currentSeq);
        Phone.frames(5);
    }

    @Test
    public void anyKeyOpensTheMenuAndTwoAndEightBrowseIt() {
        openMenu();
        assertEquals("NEW GAME", label());
        String[] seen = new String[6];
        // Records the label before each press of 8, so six presses visit every entry once and wrap
        // back to NEW GAME.
        for (int i = 0; i < 6; i++) {
            seen[i] = label();
            Phone.press(56);
        }
        assertArrayEquals(new String[] { "NEW GAME", "SOUND : ON", "VIB : ON", "CONTROLS", "ABOUT", "EXIT" }, seen);
        assertEquals("NEW GAME", label());
        // -1 maps to the same mask as 2; from the first entry it wraps to the last.
        Phone.press(-1);
        assertEquals("EXIT", label());
    }

    @Test
    public void soundAndVibToggleTheirLabelsAndDevices() {
        openMenu();
        Phone.press(56);
        select();
        assertFalse(GameCanvas.soundEnabled);
        assertEquals("SOUND : OFF", label());
        // In the Sound stub, 1 is SOUND_STOPPED and 0 is SOUND_PLAYING.
        assertEquals(1, GameCanvas.sounds[11].getState());
        select();
        assertEquals("SOUND : ON", label());
        assertEquals(0, GameCanvas.sounds[0].getState());

        Phone.press(56);
        select();
        assertEquals("VIB : OFF", label());
        // Clears the stub first, so that a vibrate(0) while VIB is OFF is shown to request
        // nothing.
        DeviceControl.vibraDuration = 0;
        GameCanvas.vibrate(0);
        assertEquals(0, DeviceControl.vibraDuration);
        select();
        assertEquals("VIB : ON", label());
        assertEquals(GameCanvas.vibrationPatterns[0][1], DeviceControl.vibraDuration);
    }

    @Test
    public void controlsTurnsEightPagesAndBackReturnsToTheTitle() {
        openMenu();
        // Three presses of 8 go from NEW GAME past SOUND and VIB to CONTROLS.
        Phone.press(56);
        Phone.press(56);
        Phone.press(56);
        Phone.press(53);
        Phone.until(11, 3);
        assertEquals(8, GameCanvas.controlCount);
        Phone.frames(4);
        for (int page = 1; page < 10; page++) {
            Phone.press(53);
            Phone.frames(3);
            // subState climbs with each 5 and stops at 7, the last of the eight pages, so presses
            // 8 and 9 still read 7.
            assertEquals(Math.min(page, 7), GameCanvas.subState);
        }
        Phone.press(-6);
        Phone.until(0, 3);
        assertEquals(0, Phone.canvas.state);
    }

    @Test
    public void aboutReturnsOnFiveOrAtTheEndOfItsScroll() {
        openMenu();
        // Up twice from NEW GAME wraps to EXIT, then ABOUT.
        Phone.press(-1);
        Phone.press(-1);
        assertEquals("ABOUT", label());
        Phone.press(53);
        Phone.until(12, 3);
        Phone.frames(GameCanvas.secondTicks);
        Phone.press(53);
        Phone.until(0, 3);
        assertEquals(0, Phone.canvas.state);

        // With no key pressed, about must end on its own within 2000 frames; stateTime under 5
        // shows the title was entered only frames ago.
        Phone.canvas.setNextState(12);
        Phone.until(12, 3);
        Phone.until(0, 2000);
        assertEquals(0, Phone.canvas.state);
        assertTrue(GameCanvas.stateTime < 5);
    }

    @Test
    public void newGameOffersTheDifficultiesAndStartsTheIntroAndTheLoad() {
        openMenu();
        Phone.press(53);
        // 5 on NEW GAME opens the difficulty list at EASY; up wraps to its last entry, MAIN MENU,
        // which leads back.
        Phone.frames(5);
        assertEquals("EASY", label());
        Phone.press(-1);
        assertEquals("MAIN MENU", label());
        Phone.press(53);
        Phone.frames(5);
        assertEquals("NEW GAME", label());

        Phone.press(53);
        Phone.frames(5);
        Phone.press(56);
        assertEquals("NORMAL", label());
        Phone.press(53);
        Phone.until(4, 3);
        // NORMAL is the second entry, hence difficulty 1.
        assertEquals(1, GameCanvas.difficulty);
        assertEquals(0, GameCanvas.subState);
        Phone.frames(16);
        Phone.press(53);
        assertEquals(1, GameCanvas.subState);
        Phone.frames(11);
        Phone.press(53);
        Phone.until(2, 3);
        assertEquals(2, Phone.canvas.state);
        assertEquals(1, GameCanvas.level);
        assertNotNull(GameCanvas.player);
    }

    @Test
    public void exitEndsTheLoop() {
        openMenu();
        Phone.press(-1);
        assertEquals("EXIT", label());
        Phone.press(53);
        // The flag is set back because the tests here share the game's statics.
        assertFalse(GameCanvas.running);
        GameCanvas.running = true;
    }
}
