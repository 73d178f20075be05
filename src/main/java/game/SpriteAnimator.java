/*
 * Plays frame animations described by the shared TileSet arrays. setSequence, or a seqIndex change
 * noticed by advance, loads a state record through load, which shows its first frame and may read
 * motion data. advance counts ticks and steps to the next frame when ticks reaches the frame's
 * period. draw paints every part of the current frame. flags, motionCode, motionValues and hitbox
 * are static, so they hold whatever the most recent load or setFrame on any animator wrote.
 */
package game;

import javax.microedition.lcdui.Graphics;

class SpriteAnimator {
    byte setIndex;
    byte cyclePos;
    short frameIndex;
    byte ticks;
    byte period;
    byte currentSeq;
    byte seqIndex;
    /**
     * Value 1 means motion data was read, value 2 means a frame was set; load clears both first.
     */
    static int flags;
    static short motionCode;
    static short[] motionValues = new short[6];
    static byte[] hitbox = new byte[4];

    /**
     * A frame record starts with its period byte, and the four bytes at offset+2 are copied into
     * hitbox; the ticks reset restarts timing for the new frame.
     */
    void setFrame(int frame) {
        short offset = GameSprite.frames[setIndex].frameOffsets[frame];
        byte[] bytes = TileSet.bytes;
        period = bytes[offset];
        ticks = 0;
        flags |= 2;
        for (int i = 0; i < 4; i++) {
            hitbox[i] = bytes[offset + i + 2];
        }
        frameIndex = (short) frame;
    }

    void setSequence(byte setIndex, byte seqIndex) {
        this.setIndex = setIndex;
        this.seqIndex = seqIndex;
        load(true);
    }

    /**
     * A state record in shorts holds limit, frame count, the frame list, then optional motion data;
     * a record with count 0 leaves frameIndex at -1 so draw paints nothing.
     */
    void load(boolean useMotion) {
        // An out-of-range index anywhere below is swallowed here, so the fields may be left partly
        // updated.
        try {
            TileSet set = GameSprite.frames[setIndex];
            short start = set.stateOffsets[seqIndex];
            short limit = TileSet.shorts[start];
            short count = TileSet.shorts[start + 1];
            flags = 0;
            if (useMotion && (set.flags & 1) != 0) {
                flags |= 1;
                // motionCode sits right after the frame list, at start + 2 + count.
                motionCode = TileSet.shorts[start + count + 2];
                // Motion values may continue into the next state's record.
                for (int i = 0; i < 6; i++) {
                    // With count 3 and limit 8, only i 0 and 1 read from this record. Later slots
                    // read from the next state's record or keep what an earlier load left.
                    if (count + i + 3 < limit) {
                        motionValues[i] = TileSet.shorts[start + 3 + count + i];
                    } else if (seqIndex + 1 < set.stateCount) {
                        short next = set.stateOffsets[seqIndex + 1];
                        if (count + i + 3 - limit < TileSet.shorts[next]) {
                            motionValues[i] = TileSet.shorts[next + count + i + 3 - limit];
                        }
                    }
                }
            }
            cyclePos = 0;
            if (count != 0) {
                setFrame(TileSet.shorts[start + 2]);
            } else {
                frameIndex = -1;
            }
            currentSeq = seqIndex;
        } catch (Exception e) {
        }
    }

    void advance(boolean useMotion) {
        ticks++;
        // A seqIndex set directly by other code is caught here and reloaded instead of stepping a
        // frame.
        if (seqIndex != currentSeq) {
            load(useMotion);
        } else if (ticks == period) {
            short s = GameSprite.frames[setIndex].stateOffsets[seqIndex];
            cyclePos++;
            // The word at s + 1 is the frame count, so cyclePos wraps at it: a count of 4 steps 0,
            // 1, 2, 3, 0.
            short limit = TileSet.shorts[s + 1];
            if (cyclePos == limit) {
                cyclePos = 0;
            }
            if (limit != 0) {
                setFrame(TileSet.shorts[s + cyclePos + 2]);
            }
        }
    }

    void draw(int x, int y, int transform, Graphics graphics) {
        TileSet set = GameSprite.frames[setIndex];
        byte[] bytes = TileSet.bytes;
        // -1 comes from a state with no frames.
        if (frameIndex == -1) {
            return;
        }
        short offset = set.frameOffsets[frameIndex];
        // Byte 1 of the frame record is the part count. Each part takes 4 bytes from offset 6: an
        // index into the part table, flip bits, x offset and y offset.
        for (int part = 0; part < bytes[offset + 1]; part++) {
            int src = bytes[offset + 6 + part * 4] * 4;
            int px, xBits;
            // Mirroring subtracts the offset and the part's width. With x 50, offset 5 and width
            // 10, px is 55 plain and 35 mirrored, and the part's own flip bit is inverted.
            if ((transform & 1) != 0) {
                px = x - bytes[offset + 8 + part * 4] - TileSet.bytes[set.partOffset + src + 2];
                xBits = (bytes[offset + 7 + part * 4] & 1) != 0 ? 0 : 16384;
            } else {
                px = x + bytes[offset + 8 + part * 4];
                xBits = (bytes[offset + 7 + part * 4] & 1) != 0 ? 16384 : 0;
            }
            int py, bits;
            if ((transform & 2) != 0) {
                py = y - bytes[offset + 9 + part * 4] - TileSet.bytes[set.partOffset + src + 3];
                bits = xBits | ((bytes[offset + 7 + part * 4] & 2) != 0 ? 0 : 32768);
            } else {
                py = y + bytes[offset + 9 + part * 4];
                bits = xBits | ((bytes[offset + 7 + part * 4] & 2) != 0 ? 32768 : 0);
            }
            // The computed flip bits fill the low 16 bits, and the high 16 bits of transform pass
            // through unchanged.
            GameCanvas.drawSprite(px, py, TileSet.bytes[set.partOffset + src + 2], TileSet.bytes[set.partOffset + src + 3],
                    set.sheet, TileSet.bytes[set.partOffset + src] & 0xFF, TileSet.bytes[set.partOffset + src + 1] & 0xFF,
                    bits | transform & 0xFFFF0000, graphics);
        }
    }
}
