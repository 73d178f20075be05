/*
 * Tests the helpers under the screens directly, off a canvas taken by Phone.take, on a private 96
 * by 65 image. Text tests paint it black, draw, and read each row's first white pixel. The other
 * tests check resource chunks, nibble decoding and the key masks against fixed inputs.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules under the start-up screens and menus: text, resources, pixels and keys. */
@RunWith(Phone.class)
public class ScreenRulesTest {

    static Graphics g;
    static Image image;

    @BeforeClass
    public static void start() throws Exception {
        Phone.take();
        image = Image.createImage(96, 65);
        g = image.getGraphics();
    }

    /**
     * Returns the leftmost pure-white x of row y, or -1 if the row has none; the ternary keeps the
     * first hit.
     */
    static int white(int y) {
        int[] row = new int[96];
        image.getRGB(row, 0, 96, 0, y, 96, 1);
        int first = -1;
        for (int x = 0; x < 96; x++) {
            if ((row[x] & 0xFFFFFF) == 0xFFFFFF) {
                first = first < 0 ? x : first;
            }
        }
        return first;
    }

    @Test
    public void drawTextBreaksLinesAtAmpersandsAlignsAndReportsTheEnd() {
        g.setColor(0);
        g.fillRect(0, 0, 96, 65);
        GameCanvas.drawText("AB&CDEF", 10, 0, g, 0, 1);
        assertEquals(10, white(3));
        assertEquals(10, white(13));
        g.setColor(0);
        g.fillRect(0, 0, 96, 65);
        GameCanvas.drawText("CONTROLS", 10, 20, g, 2, 1);
        // 28 equals (96 - 40) / 2 for eight letters of 5 pixels, so alignment 2 centres on the
        // screen rather than at x 10.
        assertEquals(28, white(23));
        g.setColor(0);
        g.fillRect(0, 0, 96, 65);
        GameCanvas.drawText("NEXT", 86, 40, g, 1, 1);
        // Alignment 1 ends the text at x 86: four letters of 5 pixels start at 66.
        assertEquals(66, white(43));
        // Only y differs between these calls: 4 gives false and 2 gives true.
        assertFalse(GameCanvas.drawText("A&B", 0, 4, g, 0, 1));
        assertTrue(GameCanvas.drawText("A&B", 0, 2, g, 0, 1));
    }

    @Test
    public void readResourceChunkGivesEachChunkOrNothing() {
        byte[] buffer = new byte[3000];
        assertEquals(4, GameCanvas.readResourceChunk("/sound.bin", 12, buffer));
        int length = GameCanvas.readResourceChunk("/data.bin", 28, buffer);
        assertTrue(length > 0);
        assertEquals(28, buffer[0]);
        // A chunk past the file's last, or a missing file, gives 0 instead of an exception.
        assertEquals(0, GameCanvas.readResourceChunk("/sound.bin", 13, buffer));
        assertEquals(0, GameCanvas.readResourceChunk("/missing.bin", 0, buffer));
        // Little-endian with unsigned bytes: 0xFF in the lowest byte reads as 255.
        assertEquals(255, GameCanvas.readInt(new byte[] { -1, 0, 0, 0 }, 0));
    }

    @Test
    public void decodePixelsTakesHighNibbleFirstFromTheChosenRow() {
        short[][] palette = { { 0, 1, 2, 3 }, { 10, 11, 12, 13 } };
        short[] pixels = GameCanvas.decodePixels(3, 1, 256, 256, new byte[] { 0x12, 0x30 }, palette, 1);
        // High nibble first: 0x12 and 0x30 give 1, 2 and 3, which palette row 1 maps to 11, 12 and
        // 13, followed by 3 and 1.
        assertArrayEquals(new short[] { 11, 12, 13, 3, 1 }, pixels);
        short[] wide = GameCanvas.decodePixels(1, 2, 512, 256, new byte[] { 0x21 }, palette, 0);
        assertArrayEquals(new short[] { 2, 0, 1, 0, 1, 2 }, wide);
    }

    @Test
    public void keysMapToMasksAndATapWithinAFrameStillCounts() {
        GameCanvas canvas = Phone.canvas;
        // 2 and up share a mask, as do 8 and down, and 7 and 9; -3 maps to none.
        assertEquals(canvas.keyToMask(50), canvas.keyToMask(-1));
        assertEquals(canvas.keyToMask(56), canvas.keyToMask(-2));
        assertEquals(canvas.keyToMask(55), canvas.keyToMask(57));
        assertEquals(0, canvas.keyToMask(-3));
        assertEquals(0x200, canvas.keyToMask(-6));
        assertEquals(0x80, canvas.keyToMask(-7));

        GameCanvas.updateKeyState(0);
        // A 5 pressed and released between two updates still reads as pressed.
        canvas.keyPressed(53);
        canvas.keyReleased(53);
        GameCanvas.updateKeyState(GameCanvas.keysDown);
        assertTrue(GameCanvas.wasActionPressed());

        canvas.keyPressed(52);
        GameCanvas.updateKeyState(GameCanvas.keysDown);
        // After latchKeys, the held 4 is not reported, and another update while it stays down does
        // not report it either.
        GameCanvas.latchKeys();
        assertFalse(GameCanvas.wasLeftPressed());
        GameCanvas.updateKeyState(GameCanvas.keysDown);
        assertFalse(GameCanvas.wasLeftPressed());
        canvas.keyReleased(52);
    }
}
