/*
 * Per-set offsets and counts into the static bytes and shorts arrays that every set shares.
 */
package game;

class TileSet {
    short[] frameOffsets;
    short[] stateOffsets;
    short flags;
    byte sheet;
    byte partCount;
    short frameCount;
    short stateCount;
    short partOffset;
    static int base = 0;
    static byte[] bytes;
    static int pos = 0;
    static short[] shorts;
}
