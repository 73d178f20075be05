package game;

import javax.microedition.lcdui.Graphics;

class SpriteAnimator {
    byte levelIndex;
    byte cyclePos;
    short frameIndex;
    byte ticks;
    byte period;
    byte currentSeq;
    byte seqIndex;
    static int flags;
    static short extra;
    static short[] buffer = new short[6];
    static byte[] header = new byte[4];

    /**
     * A frame record starts with its period byte, and the four bytes at offset+2 are copied into
     * header; the ticks reset restarts timing for the new frame.
     */
    void setFrame(int frame) {
        short offset = GameSprite.frames[levelIndex].frameOffsets[frame];
        byte[] bytes = TileSet.bytes;
        period = bytes[offset];
        ticks = 0;
        flags |= 2;
        for (int i = 0; i < 4; i++) {
            header[i] = bytes[offset + i + 2];
        }
        frameIndex = (short) frame;
    }

    void setPosition(byte levelIndex, byte seqIndex) {
        this.levelIndex = levelIndex;
        this.seqIndex = seqIndex;
        load(true);
    }

    /**
     * A state record in shorts holds limit, frame count, the frame list, then optional extra data;
     * a record with count 0 leaves frameIndex at -1 so draw paints nothing.
     */
    void load(boolean useExtra) {
        try {
            TileSet set = GameSprite.frames[levelIndex];
            short start = set.stateOffsets[seqIndex];
            short limit = TileSet.shorts[start];
            short count = TileSet.shorts[start + 1];
            flags = 0;
            if (useExtra && (set.bufSize & 1) != 0) {
                flags |= 1;
                extra = TileSet.shorts[start + count + 2];
                // Extra data may continue into the next state's record.
                for (int i = 0; i < 6; i++) {
                    // Reads past this record's limit go into the next state's record, offset by
                    // limit; slots past both records keep their earlier values.
                    if (count + i + 3 < limit) {
                        buffer[i] = TileSet.shorts[start + 3 + count + i];
                    } else if (seqIndex + 1 < set.stateCount) {
                        short next = set.stateOffsets[seqIndex + 1];
                        if (count + i + 3 - limit < TileSet.shorts[next]) {
                            buffer[i] = TileSet.shorts[next + count + i + 3 - limit];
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
            // Recording the loaded state lets advance notice when seqIndex is changed from outside
            // and reload it.
            currentSeq = seqIndex;
        } catch (Exception e) {
        }
    }

    /**
     * seqIndex may be set directly; a change reloads the state instead of stepping the frame
     * cycle.
     */
    void advance(boolean useExtra) {
        ticks++;
        if (seqIndex != currentSeq) {
            load(useExtra);
        } else if (ticks == period) {
            short s = GameSprite.frames[levelIndex].stateOffsets[seqIndex];
            cyclePos++;
            short limit = TileSet.shorts[s + 1];
            // Wraps the frame cycle, so a state with 3 frames shows frames 0, 1, 2, 0 and so on.
            if (cyclePos == limit) {
                cyclePos = 0;
            }
            if (limit != 0) {
                setFrame(TileSet.shorts[s + cyclePos + 2]);
            }
        }
    }

    void draw(int x, int y, int transform, Graphics graphics) {
        TileSet set = GameSprite.frames[levelIndex];
        byte[] bytes = TileSet.bytes;
        if (frameIndex == -1) {
            return;
        }
        short offset = set.frameOffsets[frameIndex];
        // Each frame part is four bytes from offset+6: source index, flip bits, x and y offset.
        for (int part = 0; part < bytes[offset + 1]; part++) {
            int src = bytes[offset + 6 + part * 4] * 4;
            int px, xBits;
            // A mirrored part is placed by reflecting its offset and subtracting its width, and
            // its own flip bit is inverted, so a flipped part on a mirrored sprite draws
            // unflipped.
            if ((transform & 1) != 0) {
                px = x - bytes[offset + 8 + part * 4] - TileSet.bytes[set.frameExt + src + 2];
                xBits = (bytes[offset + 7 + part * 4] & 1) != 0 ? 0 : 16384;
            } else {
                px = x + bytes[offset + 8 + part * 4];
                xBits = (bytes[offset + 7 + part * 4] & 1) != 0 ? 16384 : 0;
            }
            int py, bits;
            if ((transform & 2) != 0) {
                py = y - bytes[offset + 9 + part * 4] - TileSet.bytes[set.frameExt + src + 3];
                bits = xBits | ((bytes[offset + 7 + part * 4] & 2) != 0 ? 0 : 32768);
            } else {
                py = y + bytes[offset + 9 + part * 4];
                bits = xBits | ((bytes[offset + 7 + part * 4] & 2) != 0 ? 32768 : 0);
            }
            GameCanvas.drawSprite(px, py, TileSet.bytes[set.frameExt + src + 2], TileSet.bytes[set.frameExt + src + 3],
                    set.walkPattern, TileSet.bytes[set.frameExt + src] & 0xFF, TileSet.bytes[set.frameExt + src + 1] & 0xFF,
                    bits | transform & 0xFFFF0000, graphics);
        }
    }
}
