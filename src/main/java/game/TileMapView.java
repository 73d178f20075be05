package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class TileMapView {

    /** The width of the map (in tiles). */
    public int mapWidth;
    /** The height of the map (in tiles). */
    public int mapHeight;
    /** The map data, stored row by row. */
    public short[] grid;

    /** The tile image pixels; the last two entries hold its width and height. */
    public short[] pixels;
    /** The number of tiles per row in the source image. */
    public int tileCols;

    /** Is scrolling disabled? */
    boolean locked = false;
    /** The sprite to which the viewport is currently slaved. */
    GameSprite target;
    /** Is maxX restricting viewX? */
    public boolean limited = false;
    /** Max x of the viewport. */
    public int maxX = -1;
    /** The leftmost x the viewport may scroll back to. */
    int minX = 0;
    /** Remaining shake ticks; negative when not shaking. */
    int shake = -1;
    /** Horizontal shake offset. */
    int shakeDx = 0;
    /** Vertical shake offset. */
    int shakeDy = 0;

    /** Tile dimensions. */
    public static final int TILE_WIDTH = 40;
    public static final int TILE_HEIGHT = 80;

    /** Viewport dimensions. */
    public static final int VIEW_W = 96;
    public static final int VIEW_H = 57;

    /** Pixel dimensions of the map. */
    public static int pixelWidth;
    public static int pixelHeight;

    /** The current position of the viewport. */
    public int viewX;
    public int viewY;

    public TileMapView(short[] image, byte[] map) {
        int p = 0;
        // The map header is two big-endian 16-bit sizes, width then height, followed by one byte
        // per tile row by row.
        mapWidth = (map[p] << 8) + (map[p + 1] & 0xFF);
        mapHeight = (map[p + 2] << 8) + (map[p + 3] & 0xFF);
        p += 4;
        grid = new short[mapWidth * mapHeight];
        for (int j = 0; j < mapHeight; j++) {
            for (int i = 0; i < mapWidth; i++) {
                // Map bytes are sign-extended, so byte values 0x80 and up become negative tile
                // numbers.
                grid[j * mapWidth + i] = (short) map[p];
                p++;
            }
        }
        // The image width stored at the end of pixels fixes how many tiles each source row holds;
        // for example a width of 200 gives 5 columns.
        tileCols = image[image.length - 2] / TILE_WIDTH;
        pixels = image;
        pixelWidth = mapWidth * TILE_WIDTH;
        pixelHeight = mapHeight * TILE_HEIGHT;
    }

    /**
     * Render a tile at a given position.
     * 
     * @param tile
     *            The tile to render.
     * @param i
     *            The left screen coordinate.
     * @param j
     *            The top screen coordinate.
     */
    protected void drawTile(Graphics g, int tile, int i, int j) {
        // The low six bits select the tile and bit 0x40 mirrors it horizontally; a negative tile
        // keeps ii negative and is filled red.
        int ii = tile & 0x3F;
        boolean flip = false;
        if ((tile & 0x40) != 0) {
            flip = true;
        }
        int y0 = j;
        if (y0 < 0) {
            y0 = 0;
        }
        int x0 = (ii % tileCols) * TILE_WIDTH;
        int y1 = (ii / tileCols) * TILE_HEIGHT;
        // The clip confines drawPixels, which is given the whole image, to a single tile cell.
        g.setClip(i, y0, TILE_WIDTH, TILE_HEIGHT);
        if (ii < 0) {
            g.setColor(0xFF, 0, 0);
            g.fillRect(i, j, TILE_WIDTH, TILE_HEIGHT);
        } else {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            short width = pixels[pixels.length - 2];
            short height = pixels[pixels.length - 1];
            if (flip) {
                // A mirrored draw flips the whole image, so the source x is counted from the right
                // edge of the image.
                dg.drawPixels(pixels, true, 0, width, i - (width - x0 - TILE_WIDTH), j - y1, width, height,
                        DirectGraphics.FLIP_HORIZONTAL, 4444);
            } else {
                dg.drawPixels(pixels, true, 0, width, i - x0, j - y1, width, height, 0x0000, 4444);
            }
        }
    }

    /**
     * Return the tile at a given map location.
     * 
     * @param i
     *            The tile x-coordinate.
     * @param j
     *            The tile y-coordinate.
     * @return The tile number at this location or -1 if out of bounds.
     */
    public int tileAt(int i, int j) {
        // An index outside the grid throws and yields -1; a column past the row's end but within
        // the array returns a tile from the next row instead.
        try {
            return grid[j * mapWidth + i];
        } catch (Exception e) {
            return -1;
        }
    }

    public void scrollTo(int x, int y) {
        // A frozen view still moves while a shake is running.
        if (locked || (GameCanvas.inGame && shake < 0)) {
            return;
        }
        // Move at most 4 pixels horizontally per call.
        int xRightLimit = viewX + 4;
        int xLeftLimit = viewX - 4;
        if (x > xRightLimit) {
            x = xRightLimit;
        } else if (x < xLeftLimit) {
            x = xLeftLimit;
        }
        if (limited && maxX < x) {
            x = maxX;
        }
        // minX ratchets forward to one tile behind the view, so the view can scroll back at most
        // 40 pixels behind the furthest point reached.
        int i = x - TILE_WIDTH;
        if ((i >= 0) && (minX < i)) {
            minX = i;
        }
        if (x < minX) {
            x = minX;
        }

        // The shake offset is added after the scroll limits and before the map-edge clamps, so it
        // can never push the view past the map.
        if (shake >= 0) {
            updateShake();
            x += shakeDx;
            y += shakeDy;
        }
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        // These clamps assume the map is at least one viewport in size; a smaller map gives a
        // negative view position.
        if (y > (pixelHeight - VIEW_H)) {
            y = pixelHeight - VIEW_H;
        }
        if (x > (pixelWidth - VIEW_W)) {
            x = pixelWidth - VIEW_W;
        }
        viewX = x;
        viewY = y;
    }

    int getViewX() {
        return viewX;
    }

    int getViewY() {
        return viewY;
    }

    /**
     * Paint the map tiles that are visible in the viewport.
     * 
     * @param g
     *            The graphics context on which to paint.
     */
    protected void paint(Graphics g) {
        // From stage 5 on, the viewport is cleared to white before the tiles are drawn.
        if (GameCanvas.level >= 5) {
            g.setColor(0xFF, 0xFF, 0xFF);
            g.setClip(0, 0, VIEW_W, VIEW_H);
            g.fillRect(0, 0, VIEW_W, VIEW_H);
        }
        int col0 = viewX / TILE_WIDTH;
        // The last visible column is the one holding the viewport's last pixel; for example viewX
        // 30 covers columns 0 to 3.
        int col1 = (viewX + VIEW_W - 1) / TILE_WIDTH;
        int row0 = viewY / TILE_HEIGHT;
        int row1 = (viewY + VIEW_H - 1) / TILE_HEIGHT;
        for (int j = row0; j <= row1; j++) {
            for (int i = col0; i <= col1; i++) {
                int tile = tileAt(i, j);
                if (-1 == tile) {
                    continue;
                }
                drawTile(g, tile, (i * TILE_WIDTH) - viewX, (j * TILE_HEIGHT) - viewY);

            }
        }
    }

    void shake(int t) {
        shake = t;
    }

    void updateShake() {
        shake--;
        // Offsets repeat in cycles of 2 and 3; shake 5 gives dx 0 and dy -1.
        shakeDx = 1 - shake % 2;
        shakeDy = 1 - shake % 3;
    }

    void followTarget() {
        if (target == null) {
            scrollTo(0, 0);
            return;
        }
        int x, y;
        // The camera offset depends on the sprite's facing, so more of the screen lies in front of
        // it.
        if ((target.orientation & 1) == 0) {
            x = (target.posX >> 8) - 38;
        } else {
            x = (target.posX >> 8) - 57;
        }
        y = (target.posY >> 8) - 42;
        scrollTo(x, y);
    }

    boolean isInside(GameSprite sprite) {
        return sprite.hitsRect(getViewX(), getViewY(), VIEW_W, VIEW_H);
    }
}
