/*
 * Runs the game as one full-screen canvas with a frame loop and a numbered state machine. run()
 * paints each frame synchronously, then commits any state requested through setNextState via
 * changeState, and waits out the rest of frameDelay. paint() first advances any queued background
 * image load and turns raw key masks into this frame's new presses, then draws the current state:
 * intro and story pages, the loading bar, the menu overlay, play with its HUD, or the continue
 * countdown. Resources come from indexed chunk files read by readResourceChunk, and from palette
 * images decoded into 16-bit pixel arrays that carry their own width and height in the last two
 * entries. A level load fills levelData, the sprite table and a per-cell list of sprite indices,
 * and paintWorld draws the active sprites of the view's cell sorted by floorY. Nearly all of this
 * state is static and shared with GameSprite and TileMapView.
 */
package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Minimum frame length in milliseconds. run() waits until this long has passed since the frame
     * began, and a frame that already took longer starts the next one at once.
     */
    public static int frameDelay;
    /**
     * Frames counted as one unit of waiting. The continue screen counts down ten of these units,
     * and the info page ignores the action key for the first one.
     */
    public static int secondTicks;
    /**
     * Current state number. Only changeState assigns it, except the controls page, which jumps
     * straight back to 2 to resume play without reloading.
     */
    int state;
    /**
     * Current level, 1 to 6 during a game. It also indexes levelNames and levelTiles.
     */
    static int level;
    static int lives;
    static int coins;
    static int kills;
    /**
     * Set to 5 by resetGame and shown on the continue screen.
     */
    static int credits;
    /**
     * The HUD strip is repainted only in frames where this is set. Play clears it after drawing,
     * and showNotify, resetPlayer and entering play set it again.
     */
    static boolean hudDirty;
    /**
     * A negative value selects one lives icon in the HUD; zero or more selects the other.
     */
    static int iconPhase;
    /**
     * Frames since the last state change, incremented at the start of each paint. It also stamps
     * key presses so that a release in the same frame can be detected. The continue state starts
     * it negative so that it counts up to zero.
     */
    static int stateTime;
    /**
     * Page or step within a state; changeState resets it to 0.
     */
    static int subState;
    /**
     * Counts down once per play frame. While it sits at 0, GameSprite.wantsCharge is set every
     * frame; -1 disables the countdown.
     */
    static int delayTimer;
    /**
     * Takes the values 0, 1 or 2 and scales computeSpriteValue; 1 leaves the base values
     * unchanged.
     */
    static int difficulty;
    static boolean soundEnabled;
    static boolean vibrationEnabled;
    /**
     * Changes how paintWorld updates sprites and where the controls page returns to. It also keeps
     * hideNotify from setting the select flag.
     */
    static boolean inGame;
    static boolean paused;
    static boolean levelComplete;
    /**
     * Three flags, all cleared by resetGame.
     */
    static boolean[] flags;
    static GameCanvas instance;
    /**
     * Tile map view of the loaded level; unloadLevel sets it to null.
     */
    static TileMapView camera;
    /**
     * Background sprite that paintStage draws behind the story, loading, result and controls
     * screens.
     */
    static GameSprite stage;
    static GameSprite player;
    /**
     * Menu sprite, built on entering state 0. It is dropped, together with image slot 9, when play
     * or a level load begins.
     */
    static GameSprite overlay;
    /**
     * Sprite drawn over the menu and over play at full view size. It is built during the boot load
     * of state 13 and stays null before then.
     */
    static GameSprite frontSprite;
    /**
     * Extra sprite that paintWorld steps before the cell's sprites while inGame is set.
     * showLevelTitle clears it.
     */
    static GameSprite hudSprite;
    /**
     * Spare sprite of type 9, created and then deactivated during the boot load.
     */
    static GameSprite removed;
    static GameSprite focusSprite;
    /**
     * Entry count read from the head of levelData, or from a level chunk by skipEntries.
     */
    static int spriteCount;
    /**
     * One slot per levelData entry, in entry order. A null slot has not been created yet, and
     * spawnSprite builds it on demand.
     */
    static GameSprite[] sprites;
    /**
     * Size in world pixels of one cell of the level's sprite grid, read by readLevelHeader.
     */
    static short cellWidth;
    static short cellHeight;
    /**
     * Number of the cell holding the view's top-left corner, set by setCell.
     */
    static short cellIndex;
    static short cellCount;
    /**
     * Per cell, how many sprite indices cellSpriteIds lists.
     */
    static short[] cellSpriteCounts;
    /**
     * Per cell, the indices into sprites that paintWorld looks at when the view is in that cell.
     */
    static byte[][] cellSpriteIds;
    /**
     * Intro image in the decoded pixel format. It is freed as soon as the intro moves past its
     * first step.
     */
    short[] logoPixels;
    public static final byte[] buttonKeys;
    public static final byte[] altButtonKeys;
    Font font;
    /**
     * A mask whose press and release fell within the same frame. updateKeyState reports it as
     * pressed once and then clears it.
     */
    static int pendingKey;
    /**
     * stateTime and mask of the latest press; keyReleased compares them to find taps that started
     * and ended in the same frame.
     */
    static int lastKeyFrame;
    static int lastKey;
    /**
     * The frame loop runs while this is set. Clearing it ends run(), which then calls destroyApp
     * on NC_MIDlet.instance.
     */
    static boolean running;
    /**
     * State requested by setNextState. run() applies it after the current frame has been painted.
     */
    int nextState;
    /**
     * State before the last change. Play skips the level title when it is entered from the
     * continue screen (8).
     */
    int prevState;
    /**
     * Width of each drawn glyph; drawChar sets it to 5 on every call.
     */
    public static int charWidth;
    /**
     * Decoded font strip, loaded together with the logo when state 16 begins. drawChar cuts glyphs
     * from it.
     */
    static short[] fontPixels;
    /**
     * While set, drawText skips lines whose y lies outside windowTop to windowBottom. Text pages
     * set it around a single drawText call and clear it again afterwards.
     */
    static boolean textWindowed;
    static int windowTop;
    static int windowBottom;
    static Font smallFont;
    /**
     * The fields from here to paletteTable hold one background image load, which stepImageLoad
     * advances a step per frame. loadState 0 means idle, and 1 to 3 are the open, read and decode
     * steps.
     */
    static String imagePath;
    static int imageVariant;
    static int drawWidth;
    static int drawHeight;
    static int loadState;
    static int imageWidth;
    static int imageHeight;
    /**
     * Image cache slot that the running load fills. ensureImage does not load this slot itself
     * while loadState is nonzero.
     */
    static int loadingIndex;
    static DataInputStream imageStream;
    static short[] decodedImage;
    static byte[] packedPixels;
    static short[][] paletteTable;
    /**
     * Entry list of the current level: a 2-byte little-endian count, then for each entry a 2-byte
     * length followed by that many bytes, with the shared entries first.
     */
    static byte[] levelData;
    /**
     * The loading bar is progress * progressScale >> 8 pixels wide out of 48, so a scale of 12288
     * / total fills the bar exactly at the last step.
     */
    static int progressScale;
    static int progress;
    /**
     * Entries for the three sprites built without a level. Each starts with its type byte (25, 28
     * or 9), as a level entry does.
     */
    static final byte[][] spriteTemplates;
    public static final byte[] levelSpriteCounts;
    static Random random;
    /**
     * Thirteen sounds, one per chunk of /sound.bin, filled by loadSounds.
     */
    public static Sound[] sounds;
    public static final short[][] vibrationPatterns;
    public static final String[] tutorialTexts;
    public static final String[] controlTexts;
    public static final String[] levelNames;
    public static final String[] menuLabels;
    static final int[] pairDefaults;
    /**
     * Number of controls pages, eight, taken from controlTexts.
     */
    public static final int controlCount;
    /**
     * The current cell's active sprites, gathered each frame by paintWorld and then sorted and
     * rendered. It holds at most 30.
     */
    static GameSprite[] visibleSprites;
    public static int visibleCount;
    /**
     * Per sprite type, the base value that computeSpriteValue scales. The player's full health and
     * the HUD bar derive from it.
     */
    static final byte[] typeBaseValues;
    static final byte[] typeMultipliers;
    /**
     * Decoded pixel arrays indexed by sheet number. Slot 0 survives unloadLevel; the other slots
     * are cleared on every level unload.
     */
    static short[][] imageCache;
    /**
     * Palette row loaded into each cache slot, which lets loadSpriteGraphics skip reloading the
     * same variant.
     */
    public static byte[] imageVariants;
    /**
     * Tile sheet image name for each level number, 0 to 6. loadLevel loads it with palette 0.
     */
    final String[] levelTiles = { "street", "street", "street", "sewer", "sewer", "churchyard", "churchyard" };
    /**
     * Masks of the keys held now, maintained by keyPressed and keyReleased.
     */
    public static int keysDown;
    /**
     * The held masks as of the last updateKeyState, plus any masks that latchKeys consumed since
     * then.
     */
    public static int keysPrevious;
    /**
     * Masks that went down since the previous frame. They stay valid for the current paint until
     * latchKeys clears them.
     */
    public static int keysPressed;
    public static final int[] stepThresholds;
    public static int combo;
    
    /**
     * Requesting state 16 makes the first loop iteration run changeState and load the logo and
     * font. imageCache is indexed by sheet.
     */
    public GameCanvas() {
        this.logoPixels = null;
        this.font = null;
        // The static loaders force repaints through this reference while they read data.
        GameCanvas.instance = this;
        this.initSettings();
        this.setNextState(16);
        // Ten slots, one for each sheet number from 0 to 9.
        GameCanvas.imageCache = new short[10][];
        GameCanvas.imageVariants = new byte[10];
        GameCanvas.random.setSeed(System.currentTimeMillis());
    }
    
    /**
     * Turns sound and vibration on and starts a fresh game state, with inGame cleared.
     */
    void initSettings() {
        GameCanvas.inGame = false;
        GameCanvas.soundEnabled = true;
        GameCanvas.vibrationEnabled = true;
        this.resetGame();
    }
    
    /**
     * Starts a new game: level 1, two lives, no coins or kills, five credits, all flags cleared,
     * no pause and no level completion.
     */
    void resetGame() {
        GameCanvas.level = 1;
        this.resetStats();
        GameCanvas.paused = false;
        GameCanvas.levelComplete = false;
        for (int i = 0; i < GameCanvas.flags.length; ++i) {
            GameCanvas.flags[i] = false;
        }
        GameCanvas.credits = 5;
    }
    
    void resetStats() {
        GameCanvas.lives = 2;
        GameCanvas.coins = 0;
        GameCanvas.kills = 0;
        GameCanvas.combo = 0;
    }
    
    /**
     * Level 6 is the last. Finishing it leaves level at 6 and shows the ending (state 5). Moving
     * to level 5 first shows the story page (14), whose exit loads the level. Any other level goes
     * straight to loading (6): from 3, level becomes 4 and state 6 is requested.
     */
    void nextLevel() {
        final int next = GameCanvas.level + 1;
        if (next > 6) {
            this.setNextState(5);
        }
        else if (next == 5) {
            GameCanvas.level = next;
            this.setNextState(14);
        }
        else {
            GameCanvas.level = next;
            this.setNextState(6);
        }
    }
    
    /**
     * True when key 5 (mask 0x20) or soft key -7 (mask 0x80) went down this frame. A true result
     * consumes every press of the frame through latchKeys, so a second check in the same paint
     * returns false.
     */
    static boolean wasActionPressed() {
        if ((GameCanvas.keysPressed & 0x20) == 0x0 && (GameCanvas.keysPressed & 0x80) == 0x0) {
            return false;
        }
        latchKeys();
        return true;
    }
    
    /**
     * Works the same way for key 1 (0x1000) and key 3 (0x10).
     */
    static boolean isActionPressed() {
        if ((GameCanvas.keysPressed & 0x1000) == 0x0 && (GameCanvas.keysPressed & 0x10) == 0x0) {
            return false;
        }
        latchKeys();
        return true;
    }
    
    /**
     * Only soft key -7 counts here.
     */
    static boolean wasCancelPressed() {
        if ((GameCanvas.keysPressed & 0x80) != 0x0) {
            latchKeys();
            return true;
        }
        return false;
    }
    
    /**
     * Key 4 (0x1), or key 2 and the up arrow (0x4).
     */
    static boolean wasLeftPressed() {
        if ((GameCanvas.keysPressed & 0x1) == 0x0 && (GameCanvas.keysPressed & 0x4) == 0x0) {
            return false;
        }
        latchKeys();
        return true;
    }
    
    /**
     * Key 6 (0x2), or key 8 and the down arrow (0x8).
     */
    static boolean wasRightPressed() {
        if ((GameCanvas.keysPressed & 0x2) == 0x0 && (GameCanvas.keysPressed & 0x8) == 0x0) {
            return false;
        }
        latchKeys();
        return true;
    }
    
    /**
     * Draws the top strip of the screen: the lives icon and count, a 30-pixel health bar, the coin
     * count and, when a shot mode is set, its icon and remaining shots. Play shifts the scene 8
     * pixels down below this strip and calls this only when hudDirty is set.
     */
    void paintHud(final Graphics graphics) {
        this.clearScreen(graphics, 0);
        if (GameCanvas.iconPhase < 0) {
            drawImage(GameCanvas.imageCache[0], 47, 111, 7, 8, 1, 1, graphics, 20);
        }
        else {
            drawImage(GameCanvas.imageCache[0], 54, 111, 7, 8, 1, 1, graphics, 20);
        }
        drawText(Integer.toString(GameCanvas.lives), 9, 1, graphics, 0, 1);
        graphics.setColor(255, 0, 0);
        graphics.fillRect(14, 1, 30, 4);
        // The bar width scales current hp against the full value. hp 20 out of a full 40 gives 20
        // * 30 / 40 = 15 yellow pixels over the red background.
        final int barWidth = GameCanvas.player.hp * 30 / computeSpriteValue(GameCanvas.player);
        graphics.setColor(255, 255, 84);
        graphics.fillRect(14, 1, barWidth, 4);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(14, 1, 30, 4);
        drawText(padNumber(GameCanvas.coins, 2), 85, 1, graphics, 0, 1);
        drawImage(GameCanvas.imageCache[0], 18, 94, 6, 6, 77, 1, graphics, 20);
        // shotMode -1, as set by resetPlayer, hides this part. Mode 1 draws neither an icon nor a
        // count.
        if (GameSprite.shotMode >= 0) {
            switch (GameSprite.shotMode) {
                case 0: {
                    drawImage(GameCanvas.imageCache[0], 35, 92, 12, 5, 46, 2, graphics, 20);
                    break;
                }
                case 2: {
                    drawImage(GameCanvas.imageCache[0], 34, 63, 15, 5, 46, 1, graphics, 20);
                    break;
                }
                case 3: {
                    drawImage(GameCanvas.imageCache[0], 88, 97, 6, 10, 50, 0, graphics, 20);
                    break;
                }
            }
            if (GameSprite.shotMode != 1) {
                drawText(padNumber(GameSprite.shots, 2), 59, 1, graphics, 0, 1);
            }
        }
    }
    
    /**
     * The camera first moves toward its target and draws the tiles. Then the sprites of the view's
     * cell are drawn in world space, bounded by the view size.
     */
    void paintGameScene(final Graphics graphics) {
        GameCanvas.camera.followTarget();
        GameCanvas.camera.paint(graphics);
        this.paintWorld(GameCanvas.camera.getViewX(), GameCanvas.camera.getViewY(), TileMapView.VIEW_W, TileMapView.VIEW_H, graphics);
        if (GameCanvas.delayTimer > 0) {
            --GameCanvas.delayTimer;
        }
        else if (GameCanvas.delayTimer == 0) {
            GameSprite.wantsCharge = true;
        }
    }
    
    /**
     * Fills the screen, then advances the menu sprite one frame and draws it over the 96 by 65
     * area.
     */
    void paintOverlay(final Graphics graphics) {
        this.clearScreen(graphics, 2098436);
        GameCanvas.overlay.prepareFrame();
        GameCanvas.overlay.tick();
        GameCanvas.overlay.render(0, 0, 96, 65, graphics);
    }
    
    /**
     * Does nothing until state 13 has built the sprite.
     */
    void paintFrontSprite(final Graphics graphics) {
        if (GameCanvas.frontSprite == null) {
            return;
        }
        GameCanvas.frontSprite.prepareFrame();
        GameCanvas.frontSprite.tick();
        GameCanvas.frontSprite.render(0, 0, TileMapView.VIEW_W, TileMapView.VIEW_H, graphics);
    }
    
    /**
     * Scrolls text up one pixel per frame from y 70, showing only lines between y 20 and 45, and
     * returns true once the last line has passed above y 23. With three lines that happens at
     * stateTime 78, when the last line sits at 70 - 78 + 20 = 12.
     */
    boolean paintTextPage(final Graphics graphics, final String text, final int n) {
        GameCanvas.textWindowed = true;
        GameCanvas.windowTop = 20;
        GameCanvas.windowBottom = 45;
        final boolean drawText = drawText(text, 5, 70 - GameCanvas.stateTime, graphics, 2, 1);
        GameCanvas.textWindowed = false;
        return drawText;
    }
    
    /**
     * Draws one frame. Image streaming and key edge detection run before the state switch, so
     * every state sees this frame's presses. stateTime is counted before it is used, so the first
     * frame of a state sees 1. Any exception thrown while drawing ends the frame silently.
     */
    public void paint(final Graphics graphics) {
        try {
            stepImageLoad();
            int n = 0;
            updateKeyState(GameCanvas.keysDown);
            ++GameCanvas.stateTime;
            switch (this.state) {
                case 16: {
                    switch (GameCanvas.subState) {
                        case 0: {
                            // The logo stays up for at most 80 frames, or until action is pressed.
                            if (wasActionPressed() || GameCanvas.stateTime > 80) {
                                ++GameCanvas.subState;
                                GameCanvas.stateTime = 0;
                            }
                            if (this.logoPixels != null) {
                                this.clearScreen(graphics, 16777215);
                                graphics.setClip(0, 0, 96, 65);
                                final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                                // The last two entries of a decoded image are its width and
                                // height. The logo is centred on the 96 by 65 screen.
                                final short width = this.logoPixels[this.logoPixels.length - 2];
                                final short height = this.logoPixels[this.logoPixels.length - 1];
                                directGraphics.drawPixels(this.logoPixels, true, 0, width, (96 - width) / 2, (65 - height) / 2, width, height, 0, 4444);
                                break;
                            }
                            break;
                        }
                        case 1: {
                            // The logo is freed on the first frame of step 1, before the boot load
                            // of state 13 allocates its buffers.
                            if (this.logoPixels != null) {
                                this.logoPixels = null;
                                System.gc();
                            }
                            this.clearScreen(graphics, 0);
                            GameCanvas.textWindowed = true;
                            GameCanvas.windowTop = 20;
                            GameCanvas.windowBottom = 50;
                            // The text scrolls from y 50 inside a window of y 20 to 50. The page
                            // ends when the text has scrolled out or action is pressed, which
                            // starts the boot load.
                            n = (drawText("\u00a9 2003 ACME.&ALL RIGHTS&RESERVED.&&ACME AND THE&ACME LOGO&ARE REGISTERED&TRADEMARKS OF&ACME.&&NIGHTMARE&CREATURES IS A&TRADEMARK OF&NORTHSTAR&INTERACTIVE&IN THE US AND OR&OTHER COUNTRIES.&", 10, 50 - GameCanvas.stateTime, graphics, 2, 1) ? 1 : 0);
                            GameCanvas.textWindowed = false;
                            if (wasActionPressed() || n != 0) {
                                this.setNextState(13);
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 0: {
                    paintOverlay(graphics);
                    paintFrontSprite(graphics);
                    break;
                }
                case 6:
                case 13: {
                    paintStage(graphics);
                    // Loading screen shared by level loads (6) and the boot load (13). The bar is
                    // progress * progressScale >> 8 pixels inside a 48-pixel frame, and the
                    // loaders' forced repaints redraw it while they run.
                    drawOutlinedText(graphics, 255, 17, 0, "LOADING", 0, 0, 0, 48, 23, 17);
                    graphics.setColor(255, 255, 0);
                    graphics.fillRect(23, 34, GameCanvas.progress * GameCanvas.progressScale >> 8, 6);
                    graphics.setColor(255, 17, 0);
                    graphics.drawRect(23, 34, 48, 6);
                    break;
                }
                case 2: {
                    // The HUD is painted only in frames where it was marked dirty.
                    if (GameCanvas.hudDirty) {
                        this.paintHud(graphics);
                        GameCanvas.hudDirty = false;
                    }
                    // The scene is drawn 8 pixels lower, under the HUD strip. Translating back by
                    // the current translation restores the origin for the front sprite.
                    graphics.translate(0, 8);
                    this.paintGameScene(graphics);
                    graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                    paintFrontSprite(graphics);
                    break;
                }
                case 7: {
                    // Any new key leaves the level-complete screen through nextLevel.
                    if (GameCanvas.keysPressed != 0) {
                        latchKeys();
                        this.nextLevel();
                    }
                    paintStage(graphics);
                    drawImage(GameCanvas.imageCache[0], 70, 0, 24, 24, 14, 25, graphics, 20);
                    drawText("CONGRATULATIONS", 10, 10, graphics, 2, 1);
                    drawImage(GameCanvas.imageCache[0], 18, 94, 6, 6, 51, 24, graphics, 20);
                    drawImage(GameCanvas.imageCache[0], 24, 94, 6, 6, 51, 32, graphics, 20);
                    drawImage(GameCanvas.imageCache[0], 47, 111, 7, 8, 51, 40, graphics, 20);
                    drawText(padNumber(GameCanvas.coins, 2), 65, 24, graphics, 0, 1);
                    drawText(padNumber(GameCanvas.kills, 2), 65, 32, graphics, 0, 1);
                    drawText(padNumber(GameCanvas.lives, 2), 65, 40, graphics, 0, 1);
                    break;
                }
                case 11: {
                    // Action turns to the next controls page and stops at the last one. It is
                    // ignored for the first three frames of the state.
                    if (GameCanvas.stateTime > 3 && wasActionPressed()) {
                        latchKeys();
                        ++GameCanvas.subState;
                        GameCanvas.stateTime = 0;
                        if (GameCanvas.subState > GameCanvas.controlCount - 1) {
                            GameCanvas.subState = GameCanvas.controlCount - 1;
                        }
                    }
                    else if ((GameCanvas.keysPressed & 0x200) != 0x0) {
                        GameCanvas.stage.posX = 0;
                        GameCanvas.stage.posY = 0;
                        if (GameCanvas.inGame) {
                            GameCanvas.hudDirty = true;
                            this.nextState = 2;
                            this.state = 2;
                            GameCanvas.frontSprite.openMenu(true);
                            GameCanvas.frontSprite.playSeq((byte)1);
                            break;
                        }
                        this.setNextState(0);
                        break;
                    }
                    // During a game the stage follows the camera, its position held as view
                    // coordinates shifted left by 8 bits.
                    if (GameCanvas.inGame) {
                        GameCanvas.stage.posY = GameCanvas.camera.getViewY() << 8;
                        GameCanvas.stage.posX = GameCanvas.camera.getViewX() << 8;
                    }
                    paintStage(graphics);
                    drawText("CONTROLS", 10, 10, graphics, 2, 1);
                    drawText(GameCanvas.controlTexts[GameCanvas.subState], 10, 20, graphics, 0, 1);
                    break;
                }
                case 12: {
                    paintStage(graphics);
                    n = (paintTextPage(graphics, "INFO AND SUPPORT&WWW.ACME.EXAMPLE&&SUPPORT@&ACME.EXAMPLE&&VERSION 1.2.1&&&CREDITS&&PROJECT MANAGER&ALICE MARTIN&BEN CARTER&&GAME DESIGN&BEN CARTER&&GRAPHICS&CARL DUNN&DANA ELLIS&ERIC FOSTER&FIONA GRANT&&ANIMATION&BEN CARTER&&PROGRAM&GREG HALL&HELEN IVES&&TEST&IAN JONES&JANE KELLY&KEVIN LANE&LAURA&MORGAN&MARK NOLAN&NINA OWENS&OSCAR PRICE&PAULA&QUINN&&SOUND&ROSS SIMS&&STORY&ALICE MARTIN&&DESIGN DIRECTION&SARA TODD&&ART DIRECTION&TOM UPTON&&STUDIO MANAGER&UMA VANCE&&PRODUCTION MANAGER&VICTOR WADE&&&&2003 \u00a9ACME", 1) ? 1 : 0);
                    // Returns to the menu once the text has scrolled out, or on action after
                    // secondTicks frames.
                    if ((GameCanvas.stateTime > GameCanvas.secondTicks && wasActionPressed()) || n != 0) {
                        this.setNextState(0);
                        break;
                    }
                    break;
                }
                case 5: {
                    this.clearScreen(graphics, 16777215);
                    n = (paintTextPage(graphics, "AS JACK THRUSTS&HIS SWORD ONE&LAST TIME INTO&THE SORCERER'S&LIFELESS BODY, HE&IS SUFFUSED WITH&A DEEP SENSE OF&CALM. HIS BEL-&OVED'S SOUL NOW&RESTS IN PEACE.&PRAGUE GLOWS WITH&THE FIRST MORNING&RAYS. AND HE,JACK&SPADE, HAS SAVED&THE CITY FROM&DOOM!", 2237098) ? 1 : 0);
                    // Action after 15 frames, or the end of the text, moves on to the info page
                    // (12).
                    if ((GameCanvas.stateTime > 15 && wasActionPressed()) || n != 0) {
                        this.setNextState(12);
                        break;
                    }
                    break;
                }
                case 14: {
                    paintStage(graphics);
                    n = (paintTextPage(graphics, "WHEN HE TRIES TO&KILL ONE OF THE&MONSTERS,IT TAKES&ON THE APPEARANCE&OF HIS WIFE.&SUDDENLY, HIS&REPRESSED&MEMORIES BURST TO&THE SURFACE. AS A&CHILD, HE WAS&CAPTURED AND USED&AS A GUINEA-PIG.&HIS WIFE SUFFERED&THE SAME FATE.BUT&WHILE SHE DIED,HE&SURVIVED AND&MANAGED TO ESCAPE&\"ALAS,\" SHE SAYS,&\"I AM BUT A TOOL&IN THE DEVIL'S&HANDS. YOU TOO&RISK BECOMING ONE&OF HIS SLAVES.SET&US BOTH FREE, AND&SAVE PRAGUE!\"", 1) ? 1 : 0);
                    // Shown before level 5 loads. Action after 20 frames, or the end of the text,
                    // starts loading (6).
                    if ((GameCanvas.stateTime > 20 && wasActionPressed()) || n != 0) {
                        this.setNextState(6);
                        break;
                    }
                    break;
                }
                case 4: {
                    switch (GameCanvas.subState) {
                        case 0: {
                            // Step 0 shows a title card until action is pressed after 15 frames.
                            // Step 1 scrolls the story and then loads the level.
                            if (GameCanvas.stateTime > 15 && wasActionPressed()) {
                                GameCanvas.subState = 1;
                                GameCanvas.stateTime = 0;
                            }
                            this.clearScreen(graphics, 0);
                            graphics.setColor(255, 255, 255);
                            graphics.drawString("PRAGUE 1850", 48, 32, 33);
                            break;
                        }
                        case 1: {
                            paintStage(graphics);
                            n = (paintTextPage(graphics, "AFTER MANY YEARS&STUDYING ABROAD,&JACK SPADE&RETURNS TO&PRAGUE WITH&HIS YOUNG BRIDE.&OF HIS CZECH&CHILDHOOD, HE HAS&ONLY A VAGUE&MEMORY AND THE&NIGHTMARES THAT&NOW BEDEVIL HIS&SLUMBER. ONE NIGHT&HE AWAKES TO FIND&THAT HIS WIFE IS&NO LONGER BY HIS&SIDE. GUIDED BY&INTUITION, HE&VENTURES THROUGH&THE DARK LABYRIN-&TH OF STREETS -&ONLY TO REALIZE&THAT THE CITY IS&SWARMING WITH&LOATHSOME&CREATURES ...&", 1) ? 1 : 0);
                            if ((GameCanvas.stateTime > 10 && wasActionPressed()) || n != 0) {
                                this.setNextState(6);
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 15: {
                    // Action returns from the death screen to the menu.
                    if (wasActionPressed()) {
                        this.setNextState(0);
                    }
                    paintStage(graphics);
                    drawOutlinedText(graphics, 255, 17, 0, "YOU DIED", 255, 255, 255, 48, 32, 33);
                    break;
                }
                case 8: {
                    // Soft key -6 (0x200) gives up and goes to the death screen. Soft key -7
                    // (0x80) restores stats and health, queues player action 12 and resumes play,
                    // which skips the level title because prevState is 8.
                    if ((GameCanvas.keysPressed & 0x200) != 0x0) {
                        this.setNextState(15);
                    }
                    else if ((GameCanvas.keysPressed & 0x80) != 0x0) {
                        this.resetStats();
                        resetPlayer();
                        GameCanvas.player.queueAction(12);
                        this.setNextState(2);
                        break;
                    }
                    // stateTime starts at -10 * secondTicks. With secondTicks 10, the count shows
                    // 10 at -100 and 9 at -95, because division truncates toward zero. Once
                    // stateTime passes 0, the death screen follows.
                    n = GameCanvas.stateTime / GameCanvas.secondTicks;
                    if (GameCanvas.stateTime > 0) {
                        this.setNextState(15);
                    }
                    this.clearScreen(graphics, 0);
                    drawOutlinedText(graphics, 255, 17, 0, "CONTINUE", 0, 0, 0, 48, 10, 17);
                    drawOutlinedText(graphics, 255, 255, 0, Integer.toString(-n), 0, 0, 0, 48, 23, 17);
                    drawText("YES", 80, 57, graphics, 0, 1);
                    drawText("NO", 0, 57, graphics, 0, 1);
                    drawText(new StringBuffer().append("CREDITS ").append(GameCanvas.credits).toString(), 48, 57, graphics, 2, 1);
                    drawImage(GameCanvas.imageCache[0], 63, 47, 30, 13, 33, 37, graphics, 20);
                    break;
                }
            }
            // The arrow at the lower right rises by one pixel during alternate groups of four
            // frames. During play it moves only while inGame is set.
            int arrowX = 91;
            int arrowY = 62;
            if (this.state != 2 || GameCanvas.inGame) {
                arrowY -= GameCanvas.stateTime / 4 % 2;
            }
            // No arrow is drawn on the loading, intro, continue or controls screens; the controls
            // page draws its own arrows below.
            if (this.state != 6 && this.state != 13 && this.state != 16 && this.state != 8 && this.state != 11) {
                graphics.setClip(0, 0, 96, 65);
                DirectUtils.getDirectGraphics(graphics).fillTriangle(arrowX, arrowY, arrowX - 3, arrowY - 3, arrowX + 3, arrowY - 3, -8409859);
            }
            // On the controls page, a next arrow and label appear at the right except on the last
            // page, and a back arrow and label always appear at the left.
            if (this.state == 11) {
                graphics.setClip(0, 0, 96, 65);
                if (GameCanvas.subState < GameCanvas.controlCount - 1) {
                    DirectUtils.getDirectGraphics(graphics).fillTriangle(arrowX, arrowY, arrowX - 3, arrowY - 3, arrowX + 3, arrowY - 3, -8409859);
                }
                arrowX = 5;
                DirectUtils.getDirectGraphics(graphics).fillTriangle(arrowX, arrowY, arrowX - 3, arrowY - 3, arrowX + 3, arrowY - 3, -8409859);
                drawText("BACK", 11, 57, graphics, 0, 1);
                if (GameCanvas.subState < GameCanvas.controlCount - 1) {
                    drawText("NEXT", 86, 57, graphics, 1, 1);
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * A bit counts as pressed when it is down now but was not at the previous call: previous 0x20
     * and now 0x21 gives 0x01. A tap released within the same frame is OR-ed in once. keysPrevious
     * is then overwritten with value, so it always holds the keys down at this call.
     */
    public static void updateKeyState(final int value) {
        GameCanvas.keysPressed = ~GameCanvas.keysPrevious & value;
        if (GameCanvas.pendingKey != 0) {
            GameCanvas.keysPressed |= GameCanvas.pendingKey;
            GameCanvas.pendingKey = 0;
        }
        GameCanvas.keysPrevious = value;
    }
    
    /**
     * Consumes this frame's presses, so later checks in the same paint see none. OR-ing them into
     * keysPrevious keeps them out of keysPressed until the next updateKeyState replaces
     * keysPrevious.
     */
    static void latchKeys() {
        GameCanvas.keysPrevious |= GameCanvas.keysPressed;
        GameCanvas.keysPressed = 0;
    }
    
    /**
     * Digit, '*' and '#' keys map by their MIDP key codes. -1 and -2 are the up and down arrows,
     * -6 and -7 the soft keys. Keys 2 and up share mask 4, 8 and down share 8, and 7 and 9 share
     * 64. Unmapped keys give 0 and are ignored.
     */
    int keyToMask(final int keyCode) {
        int mask = 0;
        switch (keyCode) {
            case -1:
            case KEY_NUM2: {
                mask = 4;
                break;
            }
            case KEY_NUM4: {
                mask = 1;
                break;
            }
            case KEY_NUM6: {
                mask = 2;
                break;
            }
            case KEY_NUM8:
            case -2: {
                mask = 8;
                break;
            }
            case KEY_NUM5: {
                mask = 32;
                break;
            }
            case KEY_NUM3: {
                mask = 16;
                break;
            }
            case KEY_NUM9:
            case KEY_NUM7: {
                mask = 64;
                break;
            }
            case KEY_STAR: {
                mask = 1024;
                break;
            }
            case KEY_NUM0: {
                mask = 2048;
                break;
            }
            case KEY_NUM1: {
                mask = 4096;
                break;
            }
            case -6: {
                mask = 512;
                break;
            }
            case -7: {
                mask = 128;
                break;
            }
            case KEY_POUND: {
                mask = 256;
                break;
            }
        }
        return mask;
    }
    
    /**
     * Called on key events between frames. Only the held mask and the tap stamps change here; the
     * press reaches the game at the next updateKeyState.
     */
    protected void keyPressed(final int keyCode) {
        final int mask = this.keyToMask(keyCode);
        if (mask != 0) {
            GameCanvas.keysDown |= mask;
            GameCanvas.lastKeyFrame = GameCanvas.stateTime;
            GameCanvas.lastKey = mask;
        }
    }
    
    /**
     * Clears the held bit. The tap test compares against the frame and mask that keyPressed
     * recorded.
     */
    protected void keyReleased(final int keyCode) {
        final int mask = this.keyToMask(keyCode);
        if (mask != 0) {
            GameCanvas.keysDown &= ~mask;
            // a key pressed and released within one frame is still reported once
            if (GameCanvas.lastKeyFrame == GameCanvas.stateTime && GameCanvas.lastKey == mask) {
                GameCanvas.pendingKey = mask;
            }
        }
    }
    
    /**
     * When the canvas is hidden outside a game, GameSprite.pendingSelect is set.
     */
    protected void hideNotify() {
        if (!GameCanvas.inGame) {
            GameSprite.pendingSelect = true;
        }
    }
    
    /**
     * Forgets all key state, so keys held or released while the canvas was hidden produce no
     * presses, and forces a HUD repaint.
     */
    protected void showNotify() {
        GameCanvas.hudDirty = true;
        GameCanvas.keysPressed = 0;
        GameCanvas.keysPrevious = 0;
        GameCanvas.pendingKey = 0;
        GameCanvas.keysDown = 0;
    }
    
    /**
     * Each pass paints synchronously through repaint and serviceRepaints, then applies any pending
     * state change. A new state's setup therefore runs between frames, and its first paint comes
     * on the next pass. The wait spins with Thread.yield until at least frameDelay ms have passed
     * since the pass began. Any exception ends the loop silently.
     */
    public void run() {
        try {
            while (GameCanvas.running) {
                final long deadline = System.currentTimeMillis() + GameCanvas.frameDelay;
                this.repaint();
                this.serviceRepaints();
                if (this.state != this.nextState) {
                    this.changeState();
                }
                while (deadline > System.currentTimeMillis()) {
                    Thread.yield();
                }
            }
            NC_MIDlet.instance.destroyApp(false);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Commits nextState: resets stateTime and subState, restarts the stage sprite's sequence 0 and
     * releases what the old state held. Entering play (2) or loading (6) drops the menu overlay
     * and image slot 9 but keeps the level. Entering any state other than controls (11) or
     * continue (8) unloads the level.
     */
    void changeState() {
        this.prevState = this.state;
        this.state = this.nextState;
        GameCanvas.stateTime = 0;
        GameCanvas.subState = 0;
        if (GameCanvas.stage != null) {
            GameCanvas.stage.playSeq((byte)0);
        }
        if (this.state == 2 || this.state == 6) {
            if (GameCanvas.overlay != null) {
                GameCanvas.imageCache[9] = null;
                GameCanvas.overlay = null;
                System.gc();
            }
        }
        else if (this.state != 11 && this.state != 8) {
            unloadLevel();
        }
        switch (this.state) {
            case 0: {
                GameCanvas.overlay = createSprite((byte)25);
                break;
            }
            case 2: {
                // Coming back from the continue screen resumes without the level title and without
                // resetting the player here.
                if (this.prevState != 8) {
                    this.showLevelTitle();
                }
                GameCanvas.hudDirty = true;
                break;
            }
            case 6: {
                // Unloads, reads the level, then requests play. loadSprite's forced repaints draw
                // the loading bar during this call.
                unloadLevel();
                this.loadLevel(GameCanvas.level);
                this.setNextState(2);
                break;
            }
            case 13: {
                // Boot load: the front, stage and spare sprites load their own frame data first.
                // Then all 29 frame chunks are read with progress shown, the sounds are built, the
                // menu is requested and sound 11 is started.
                GameCanvas.frontSprite = createSprite((byte)28);
                GameCanvas.stage = createSprite((byte)9);
                GameCanvas.removed = createSprite((byte)9);
                GameCanvas.removed.deactivate();
                loadDataFile("/data.bin");
                loadSounds();
                this.setNextState(0);
                playSound(11);
                break;
            }
            case 4:
            case 14: {
                GameCanvas.stage.playSeq((byte)1);
                break;
            }
            case 15: {
                GameCanvas.stage.playSeq((byte)1);
                break;
            }
            case 8: {
                // Counts up from -10 * secondTicks; the continue screen leaves once the count
                // passes 0.
                GameCanvas.stateTime = -GameCanvas.secondTicks * 10;
                break;
            }
            case 16: {
                // The logo and font are loaded synchronously, with no cache slot recorded (-1).
                this.logoPixels = loadImage("gameloft", -1);
                GameCanvas.fontPixels = loadImage("font", -1);
                break;
            }
        }
        System.gc();
    }
    
    /**
     * Starts a level: switches the charge timer off, sets the player to full health with the
     * camera following it, and clears hudSprite. It then takes a title sprite from kind 13's
     * block, showing the level's name with hp 35, and plays sound 4. When every title slot is
     * already active, no title is shown.
     */
    void showLevelTitle() {
        GameCanvas.delayTimer = -1;
        resetPlayer();
        GameCanvas.camera.target = GameCanvas.player;
        GameSprite.wantsCharge = false;
        GameCanvas.hudSprite = null;
        final GameSprite title = spawnSprite(13);
        if (title != null) {
            title.text = GameCanvas.levelNames[GameCanvas.level];
            title.hp = 35;
            title.playSeq((byte)1);
        }
        playSound(4);
    }
    
    /**
     * Clears the shot mode and count and refills health to computeSpriteValue of the player. It
     * needs a loaded level, because player must be set.
     */
    static void resetPlayer() {
        GameSprite.shotMode = -1;
        GameSprite.shots = 0;
        GameCanvas.hudDirty = true;
        GameCanvas.player.hp = computeSpriteValue(GameCanvas.player);
    }
    
    /**
     * Only records the request; run() applies it after the frame. Latching the keys stops the
     * press that caused the change from acting again in the same paint.
     */
    void setNextState(final int nextState) {
        this.nextState = nextState;
        latchKeys();
    }
    
    // x offsets of the glyphs in the font strip
    static void drawChar(final char c, final int x, final int y, final Graphics graphics) {
        GameCanvas.charWidth = 5;
        int glyphX = 0;
        if (c == '?') {
            glyphX = 144;
        }
        else if (c == '!') {
            glyphX = 148;
        }
        else if (c == ' ') {
            glyphX = 152;
        }
        else if (c == '.') {
            glyphX = 156;
        }
        else if (c == ',') {
            glyphX = 160;
        }
        else if (c == '\'') {
            glyphX = 164;
        }
        else if (c == '\"') {
            glyphX = 166;
        }
        else if (c == '-') {
            glyphX = 172;
        }
        else if (c == '@') {
            glyphX = 184;
        }
        else if (c == '\u00a9') {
            glyphX = 180;
        }
        else if (c - '0' < 10 && c - '0' >= 0) {
            glyphX = (c - '0') * 4;
        }
        else if (c - 'A' < 27 && c - 'A' >= 0) {
            glyphX = (c - 'A' + 10) * 4;
        }
        drawImage(GameCanvas.fontPixels, glyphX, 0, GameCanvas.charWidth, 7, x, y, graphics, 20);
    }
    
    // '&' starts a new line; returns true once the last line has scrolled above y 23
    static boolean drawText(final String text, final int x, final int y, final Graphics graphics, final int align, final int n4) {
        int lineStart = 0;
        int lineEnd = 0;
        int charX = x;
        int lineY = y;
        while (true) {
            if (lineEnd < text.length() && text.charAt(lineEnd) != '&') {
                ++lineEnd;
                continue;
            }
            final String line = text.substring(lineStart, lineEnd);
            // Only lines whose top lies within the 65-pixel screen are drawn, and lines stay 10
            // pixels apart whether they are drawn or not.
            if (0 <= lineY && lineY <= 65) {
                final char[] chars = line.toCharArray();
                if (!GameCanvas.textWindowed || (GameCanvas.textWindowed && lineY >= GameCanvas.windowTop && lineY <= GameCanvas.windowBottom)) {
                    // Alignment 2 centers on the 96-pixel screen, so "CONTROLS" starts at (96 -
                    // 40) / 2 = 28. Alignment 1 right-aligns so the line ends at x, and "NEXT" at
                    // 86 starts at 66. Anything else starts at x. Every glyph advances 5 pixels.
                    if (align == 2) {
                        charX = (96 - 5 * chars.length) / 2;
                    }
                    else if (align == 1) {
                        charX = x - chars.length * 5;
                    }
                    for (int i = 0; i < chars.length; ++i) {
                        drawChar(chars[i], charX, lineY, graphics);
                        charX += 5;
                    }
                }
                charX = x;
            }
            lineY += 10;
            ++lineEnd;
            lineStart = lineEnd;
            // A '&' at the very end ends the text without an extra empty line, because lineEnd has
            // then reached the length.
            if (lineEnd >= text.length()) {
                return lineY < 23;
            }
        }
    }
    
    /**
     * Resets the clip to the whole 96 by 65 screen before filling, so a clip left by earlier
     * drawing does not limit the fill.
     */
    void clearScreen(final Graphics graphics, final int color) {
        graphics.setClip(0, 0, 96, 65);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 96, 65);
    }
    
    /**
     * Fills the background colour, then steps and draws the stage sprite over the screen when one
     * exists.
     */
    void paintStage(final Graphics graphics) {
        this.clearScreen(graphics, 591923);
        if (GameCanvas.stage != null) {
            GameCanvas.stage.prepareFrame();
            GameCanvas.stage.tick();
            GameCanvas.stage.render(0, 0, 96, 65, graphics);
            graphics.setClip(0, 0, 96, 65);
        }
    }
    
    /**
     * Each pattern is {frequency, duration in ms}. Any exception from the vibra call is ignored.
     */
    static void vibrate(final int pattern) {
        try {
            if (GameCanvas.vibrationEnabled) {
                DeviceControl.startVibra(GameCanvas.vibrationPatterns[pattern][0], GameCanvas.vibrationPatterns[pattern][1]);
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * The text is drawn offset by one pixel in four directions in the outline colour, then in (red,
     * green, blue) on top. Uses a bold, medium, proportional font.
     */
    public static void drawOutlinedText(final Graphics graphics, final int red, final int green, final int blue, final String text, final int outlineRed, final int outlineGreen, final int outlineBlue, final int x, final int y, final int anchor) {
        final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        graphics.setClip(0, 0, 96, 65);
        graphics.setFont(font);
        graphics.setColor(outlineRed, outlineGreen, outlineBlue);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(red, green, blue);
        graphics.drawString(text, x, y, anchor);
    }
    
    public static void drawImage(final short[] image, final int srcX, final int srcY, final int width, final int height, final int x, final int y, final Graphics graphics, final int anchor) {
        int clipX = x;
        int clipY = y;
        int clipWidth = width;
        int clipHeight = height;
        // A destination left of or above the screen shrinks the clip instead of moving it, since
        // the sheet offset still uses the raw x and y.
        if (x < 0) {
            clipX = 0;
            clipWidth += x;
        }
        if (y < 0) {
            clipY = 0;
            clipHeight += y;
        }
        if (clipWidth <= 0 || clipHeight <= 0) {
            return;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        final short sheetWidth = image[image.length - 2];
        // Draws the whole sheet shifted so that the source rectangle at (srcX, srcY) lands on (x,
        // y); the clip set above hides the rest. The last two entries of every pixel array are its
        // width and height, and format 4444 is 16-bit ARGB.
        directGraphics.drawPixels(image, true, 0, sheetWidth, x - srcX, y - srcY, sheetWidth, image[image.length - 1], 0, 4444);
        // Leaves the clip at the view rectangle rather than the whole screen.
        graphics.setClip(0, 0, TileMapView.VIEW_W, TileMapView.VIEW_H);
    }
    
    /**
     * Prepends '/' to make the path absolute, and records the variant for the slot unless it is -1.
     */
    static short[] loadImageVariant(final String name, final int variant, final int scaleX, final int scaleY, final int slot) {
        final String path = new StringBuffer().append("/").append(name).toString();
        if (slot != -1) {
            GameCanvas.imageVariants[slot] = (byte)variant;
        }
        return loadImageResource(path, variant, scaleX, scaleY);
    }
    
    /**
     * The file holds four big-endian shorts (palette count, palette length, width, height), then
     * the palettes, then two 4-bit indices per byte, so a 5 by 3 image needs (15 + 1) / 2 = 8
     * bytes. Any failure, including a missing resource, returns null.
     */
    static short[] loadImageResource(final String path, final int variant, final int scaleX, final int scaleY) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(path.getClass().getResourceAsStream(new StringBuffer().append(path).append(".bin").toString()));
            // DataInputStream reads big-endian here, while the static readShort used for chunk
            // data is little-endian.
            final short paletteCount = dataInputStream.readShort();
            final short paletteLength = dataInputStream.readShort();
            final short width = dataInputStream.readShort();
            final short height = dataInputStream.readShort();
            final short[][] palettes = new short[paletteCount][paletteLength];
            for (int i = 0; i < paletteCount; ++i) {
                for (int j = 0; j < paletteLength; ++j) {
                    palettes[i][j] = dataInputStream.readShort();
                }
            }
            final byte[] pixels = new byte[(width * height + 1) / 2];
            dataInputStream.read(pixels);
            dataInputStream.close();
            return decodePixels(width, height, scaleX, scaleY, pixels, palettes, variant);
        }
        catch (Exception ex) {}
        return null;
    }
    
    static void emptyHook(final short[] array, final int n, final int n2) {
    }
    
    /**
     * Uses palette 0 at scale 256, which gives one output pixel per source pixel.
     */
    static short[] loadImage(final String name, final int slot) {
        return loadImageVariant(name, 0, 256, 256, slot);
    }
    
    /**
     * Queues a background load only when none is running; otherwise the request is dropped and
     * must be repeated. The slot is the frame's sheet, and its old image is freed and
     * collected before loading so the two are not held together.
     */
    static void loadSpriteGraphics(final int type, final int imageVariant, final int drawWidth, final int drawHeight) {
        final byte sheet = GameSprite.frames[type].sheet;
        if (GameCanvas.loadState == 0) {
            // The variant recorded for the sheet is checked first, so asking again for the variant
            // already loaded costs nothing.
            if (imageVariant == GameCanvas.imageVariants[sheet]) {
                return;
            }
            GameCanvas.imageCache[sheet] = null;
            System.gc();
            GameCanvas.imageVariant = imageVariant;
            GameCanvas.imagePath = new StringBuffer().append("/img").append(sheet).toString();
            // The variant is recorded when the load is queued, before the data arrives.
            GameCanvas.imageVariants[sheet] = (byte)imageVariant;
            GameCanvas.drawWidth = drawWidth;
            GameCanvas.drawHeight = drawHeight;
            GameCanvas.loadingIndex = sheet;
            GameCanvas.loadState = 1;
        }
    }
    
    // unpacks 4-bit palette indices into a row buffer width * scaleX / 256 pixels wide; the last two
    // entries hold width and height
    static short[] decodePixels(final int width, final int height, final int scaleX, final int scaleY, final byte[] pixels, final short[][] palettes, final int variant) {
        // Scales on 256: scaleX = scaleY = 256 gives a buffer exactly width × height plus the two
        // size entries.
        final int rowWidth = width * scaleX / 256;
        final short[] image = new short[2 + rowWidth * (height * scaleY / 256)];
        int pixel = 0;
        int out = 0;
        for (int i = 0; i < height; ++i) {
            for (int j = 0; j < width; ++j) {
                int index;
                // The high nibble holds the earlier pixel. Byte 0x3A yields entries 3 then 10 of
                // the variant's palette row.
                if (pixel % 2 == 0) {
                    index = (pixels[pixel / 2] & 0xF0) >> 4;
                }
                else {
                    index = (pixels[pixel / 2] & 0xF);
                }
                image[out] = palettes[variant][index];
                ++out;
                ++pixel;
            }
            // Skips the padding columns when the buffer is wider than the image. With scale 256
            // the row width equals the image width and nothing is skipped.
            out += rowWidth - width;
        }
        // The trailing size entries let drawImage and drawSprite read the sheet size from the
        // array alone.
        image[image.length - 2] = (short)width;
        image[image.length - 1] = (short)height;
        return image;
    }
    
    // loads a requested image one step per frame
    static void stepImageLoad() {
        try {
            switch (GameCanvas.loadState) {
                case 0: {
                    return;
                }
                // Step 1 only opens the stream. Step 2 reads the header, palettes and packed
                // pixels and closes the stream. Step 3 decodes with the stored scales and variant,
                // stores the result in the cache slot and returns to idle. The slot stays null
                // until step 3, so drawSprite skips sprites using it meanwhile. After an exception
                // loadState is unchanged, and the same step runs again next frame.
                case 1: {
                    GameCanvas.imageStream = new DataInputStream(GameCanvas.imagePath.getClass().getResourceAsStream(new StringBuffer().append(GameCanvas.imagePath).append(".bin").toString()));
                    ++GameCanvas.loadState;
                    break;
                }
                case 2: {
                    GameCanvas.imageWidth = 0;
                    GameCanvas.imageHeight = 0;
                    final short short1 = GameCanvas.imageStream.readShort();
                    final short short2 = GameCanvas.imageStream.readShort();
                    GameCanvas.imageWidth = GameCanvas.imageStream.readShort();
                    GameCanvas.imageHeight = GameCanvas.imageStream.readShort();
                    GameCanvas.paletteTable = new short[short1][short2];
                    for (int i = 0; i < short1; ++i) {
                        for (int j = 0; j < short2; ++j) {
                            GameCanvas.paletteTable[i][j] = GameCanvas.imageStream.readShort();
                        }
                    }
                    GameCanvas.packedPixels = new byte[(GameCanvas.imageWidth * GameCanvas.imageHeight + 1) / 2];
                    GameCanvas.imageStream.read(GameCanvas.packedPixels);
                    GameCanvas.imageStream.close();
                    GameCanvas.imageStream = null;
                    ++GameCanvas.loadState;
                    break;
                }
                case 3: {
                    GameCanvas.decodedImage = decodePixels(GameCanvas.imageWidth, GameCanvas.imageHeight, GameCanvas.drawWidth, GameCanvas.drawHeight, GameCanvas.packedPixels, GameCanvas.paletteTable, GameCanvas.imageVariant);
                    GameCanvas.paletteTable = null;
                    ++GameCanvas.loadState;
                    GameCanvas.imageCache[GameCanvas.loadingIndex] = GameCanvas.decodedImage;
                    GameCanvas.decodedImage = null;
                    GameCanvas.loadState = 0;
                    break;
                }
                case 4: {
                    emptyHook(GameCanvas.decodedImage, GameCanvas.drawWidth, GameCanvas.drawHeight);
                    GameCanvas.imageCache[GameCanvas.loadingIndex] = GameCanvas.decodedImage;
                    GameCanvas.decodedImage = null;
                    GameCanvas.loadState = 0;
                    break;
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Builds each sound from chunk i of /sound.bin through a 600-byte buffer, trimmed to the
     * chunk's length. A failed read gives a zero-length data array.
     */
    static void loadSounds() {
        final byte[] buffer = new byte[600];
        for (int i = 0; i < GameCanvas.sounds.length; ++i) {
            final byte[] data = new byte[readResourceChunk("/sound.bin", i, buffer)];
            System.arraycopy(buffer, 0, data, 0, data.length);
            GameCanvas.sounds[i] = new Sound(data, 1);
        }
    }
    
    /**
     * Restarts a sound that is already playing instead of overlapping it, and play(1) plays it
     * once. Does nothing while sound is off, and errors from the sound API are ignored.
     */
    public static void playSound(final int sound) {
        if (!GameCanvas.soundEnabled) {
            return;
        }
        try {
            if (GameCanvas.sounds[sound].getState() == Sound.SOUND_PLAYING) {
                GameCanvas.sounds[sound].stop();
            }
            GameCanvas.sounds[sound].play(1);
        }
        catch (Exception ex) {}
    }
    
    static void stopSounds() {
        for (int i = 0; i < GameCanvas.sounds.length; ++i) {
            GameCanvas.sounds[i].stop();
        }
    }
    
    /**
     * Loads the type's sheet synchronously when its cache slot is empty, unless stepImageLoad is
     * currently filling that slot.
     */
    static void ensureImage(final int type) {
        final byte sheet = GameSprite.frames[type].sheet;
        if (GameCanvas.imageCache[sheet] != null) {
            return;
        }
        if (GameCanvas.loadingIndex == sheet && GameCanvas.loadState != 0) {
            return;
        }
        GameCanvas.imageCache[sheet] = loadImage(new StringBuffer().append("img").append(sheet).toString(), sheet);
    }
    
    /**
     * The frame data for a type is chunk number type of /data.bin. It is read into a 3000-byte
     * buffer only when GameSprite has none yet, and memory is collected before the buffer is
     * allocated.
     */
    static void ensureSpriteType(final byte type) {
        if (GameSprite.frames[type] == null) {
            System.gc();
            final byte[] chunk = new byte[3000];
            readResourceChunk("/data.bin", type, chunk);
            GameSprite.loadFrames(chunk);
        }
        ensureImage(type);
    }
    
    /**
     * Draws one frame rectangle from a cached sheet at world position x, y, offset by the camera
     * view when a level is loaded. Frames lying fully off the 96 by 65 screen are skipped, and a
     * frame cut by the top edge has its clip trimmed to start at 0. A sheet that is still loading
     * draws nothing.
     */
    static void drawSprite(final int x, final int y, final int width, final int height, final int sheet, final int srcX, final int srcY, final int transform, final Graphics graphics) {
        final short[] image = GameCanvas.imageCache[sheet];
        if (image == null) {
            return;
        }
        final TileMapView camera = GameCanvas.camera;
        int screenX = x;
        int screenY = y;
        if (camera != null) {
            screenX -= camera.getViewX();
            screenY -= camera.getViewY();
        }
        if (screenX < 0 - width || screenX > 96 || screenY < 0 - height || screenY > 65) {
            return;
        }
        int clipHeight = height;
        int clipY = screenY;
        if (clipY < 0) {
            clipHeight += clipY;
            clipY = 0;
        }
        graphics.setClip(screenX, clipY, width, clipHeight);
        final short sheetWidth = image[image.length - 2];
        final short sheetHeight = image[image.length - 1];
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        // Bit 0x4000 mirrors horizontally and 0x8000 vertically, and both together draw as a
        // 180-degree rotation. When mirrored, the source offset is measured from the opposite
        // sheet edge, sheetWidth - srcX - width, so the same frame rectangle still lands inside the
        // clip.
        if ((transform & 0x4000) != 0x0 && (transform & 0x8000) != 0x0) {
            directGraphics.drawPixels(image, true, 0, sheetWidth, screenX - (sheetWidth - srcX - width), screenY - (sheetHeight - srcY - height), sheetWidth, sheetHeight, DirectGraphics.ROTATE_180, 4444);
        }
        else if ((transform & 0x4000) != 0x0) {
            directGraphics.drawPixels(image, true, 0, sheetWidth, screenX - (sheetWidth - srcX - width), screenY - srcY, sheetWidth, sheetHeight, DirectGraphics.FLIP_HORIZONTAL, 4444);
        }
        else if ((transform & 0x8000) != 0x0) {
            directGraphics.drawPixels(image, true, 0, sheetWidth, screenX - srcX, screenY - (sheetHeight - srcY - height), sheetWidth, sheetHeight, DirectGraphics.FLIP_VERTICAL, 4444);
        }
        else {
            directGraphics.drawPixels(image, true, 0, sheetWidth, screenX - srcX, screenY - srcY, sheetWidth, sheetHeight, 0, 4444);
        }
    }
    
    /**
     * Deactivates and drops every level sprite. Clears the camera and player references here and
     * in GameSprite, the cell tables and levelData, and frees image slots 1 to 9 with their
     * variant records; slot 0 stays loaded. leftmostX is reset to 10000.
     */
    static void unloadLevel() {
        if (GameCanvas.sprites != null) {
            for (int i = 0; i < GameCanvas.sprites.length; ++i) {
                final GameSprite gameSprite = GameCanvas.sprites[i];
                if (gameSprite != null) {
                    gameSprite.deactivate();
                }
            }
        }
        if (GameCanvas.visibleSprites != null) {
            for (int j = 0; j < GameCanvas.visibleSprites.length; ++j) {
                GameCanvas.visibleSprites[j] = null;
            }
        }
        GameSprite.leftmostX = 10000;
        GameCanvas.camera = null;
        GameSprite.camera = null;
        GameSprite.player = null;
        GameCanvas.player = null;
        GameCanvas.cellSpriteCounts = null;
        GameCanvas.cellSpriteIds = null;
        GameCanvas.sprites = null;
        for (int k = 1; k < GameCanvas.imageCache.length; ++k) {
            GameCanvas.imageCache[k] = null;
        }
        for (int l = 0; l < GameCanvas.imageVariants.length; ++l) {
            GameCanvas.imageVariants[l] = 0;
        }
        GameCanvas.levelData = null;
        System.gc();
    }
    
    /**
     * Chunk 29 + level holds the camera data, 36 + level the level's cell table and sprite entries,
     * and 43 the entries shared by all levels.
     */
    void loadLevel(final int level) {
        // A collection runs between loading the tile image and allocating the two chunk buffers.
        final short[] tiles = loadImage(this.levelTiles[level], -1);
        System.gc();
        final byte[] mapChunk = new byte[3000];
        final byte[] levelChunk = new byte[2000];
        readResourceChunk("/data.bin", 29 + level, mapChunk);
        GameCanvas.camera = new TileMapView(tiles, mapChunk);
        readResourceChunk("/data.bin", 36 + level, levelChunk);
        // Level chunk layout: 4 bytes not read here, a 2-byte header length at offset 4, the
        // header at 6, then the entry count and entries at 6 + header length.
        int pos = 4;
        final short headerLength = readShort(levelChunk, pos);
        pos += 2;
        this.readLevelHeader(levelChunk, pos);
        int entriesPos = pos + headerLength;
        readShort(levelChunk, entriesPos);
        entriesPos += 2;
        final byte[] shared = new byte[500];
        // The shared chunk's own 2-byte count is kept in sharedCount and left out of sharedLength.
        final int sharedLength = readResourceChunk("/data.bin", 43, shared) - 2;
        final short sharedCount = readShort(shared, 0);
        // shared sprite entries are placed in front of the level's own entries
        GameCanvas.levelData = new byte[this.skipEntries(levelChunk, entriesPos, sharedCount) + sharedLength];
        // The count bytes come from the level chunk, whose count already includes the shared
        // entries, so the merged list reads as a single list of spriteCount entries.
        GameCanvas.levelData[0] = levelChunk[entriesPos];
        GameCanvas.levelData[1] = levelChunk[entriesPos + 1];
        System.arraycopy(shared, 2, GameCanvas.levelData, 2, sharedLength);
        System.arraycopy(levelChunk, entriesPos + 2, GameCanvas.levelData, 2 + sharedLength, GameCanvas.levelData.length - 2 - sharedLength);
        // Creates the sprites marked for creation, forcing one repaint per sprite for the loading
        // bar, then hands the camera and player to GameSprite.
        loadSprite(true, -1);
        GameSprite.camera = GameCanvas.camera;
        GameSprite.player = GameCanvas.player;
    }
    
    /**
     * The header holds cell width and height as little-endian shorts and a cell count byte, then
     * for each cell a count byte followed by that many sprite index bytes. A header for two cells
     * holding 1 and 3 sprites is 4 + 1 + (1 + 1) + (1 + 3) = 11 bytes.
     */
    void readLevelHeader(final byte[] chunk, final int offset) {
        int pos = offset;
        GameCanvas.cellWidth = readShort(chunk, pos);
        pos += 2;
        GameCanvas.cellHeight = readShort(chunk, pos);
        pos += 2;
        GameCanvas.cellCount = (short)(chunk[pos++] & 0xFF);
        GameCanvas.cellSpriteCounts = new short[GameCanvas.cellCount];
        GameCanvas.cellSpriteIds = new byte[GameCanvas.cellCount][];
        for (int i = 0; i < GameCanvas.cellCount; ++i) {
            GameCanvas.cellSpriteCounts[i] = (short)(chunk[pos++] & 0xFF);
            GameCanvas.cellSpriteIds[i] = new byte[GameCanvas.cellSpriteCounts[i]];
            System.arraycopy(chunk, pos, GameCanvas.cellSpriteIds[i], 0, GameCanvas.cellSpriteCounts[i]);
            pos += GameCanvas.cellSpriteCounts[i];
        }
    }
    
    /**
     * Cells are numbered row by row, with 960 / cellWidth cells per row. With 96 by 65 cells,
     * point (200, 70) gives 1 * 10 + 2 = 12.
     */
    void setCell(final int x, final int y) {
        GameCanvas.cellIndex = (short)(y / GameCanvas.cellHeight * (960 / GameCanvas.cellWidth) + x / GameCanvas.cellWidth);
    }
    
    /**
     * Only the cell holding the view's top-left corner is consulted, and an index past the cell
     * table draws nothing.
     */
    void paintWorld(final int viewX, final int viewY, final int width, final int height, final Graphics graphics) {
        this.setCell(viewX, viewY);
        GameCanvas.visibleCount = 0;
        if (GameCanvas.cellIndex >= GameCanvas.cellSpriteCounts.length) {
            return;
        }
        // Outside a game, every active sprite of the cell applies its next action and prepares a
        // frame before any of them ticks. The cell must list no more than 30 active sprites, the
        // size of visibleSprites.
        if (!GameCanvas.inGame) {
            for (int i = 0; i < GameCanvas.cellSpriteCounts[GameCanvas.cellIndex]; ++i) {
                final GameSprite sprite = GameCanvas.sprites[GameCanvas.cellSpriteIds[GameCanvas.cellIndex][i]];
                if (sprite != null && sprite.isActive()) {
                    sprite.applyNextAction();
                    sprite.prepareFrame();
                    GameCanvas.visibleSprites[GameCanvas.visibleCount++] = sprite;
                }
            }
            for (int j = 0; j < GameCanvas.cellSpriteCounts[GameCanvas.cellIndex]; ++j) {
                final GameSprite sprite = GameCanvas.sprites[GameCanvas.cellSpriteIds[GameCanvas.cellIndex][j]];
                if (sprite != null && sprite.isActive()) {
                    sprite.tick();
                }
            }
        }
        else {
            // In a game only hudSprite is stepped here. The cell's sprites are gathered for
            // drawing without being updated.
            if (GameCanvas.hudSprite != null) {
                GameCanvas.hudSprite.prepareFrame();
                GameCanvas.hudSprite.tick();
            }
            for (int k = 0; k < GameCanvas.cellSpriteCounts[GameCanvas.cellIndex]; ++k) {
                final GameSprite sprite = GameCanvas.sprites[GameCanvas.cellSpriteIds[GameCanvas.cellIndex][k]];
                if (sprite != null && sprite.isActive()) {
                    GameCanvas.visibleSprites[GameCanvas.visibleCount++] = sprite;
                }
            }
        }
        sortSprites(0, GameCanvas.visibleCount - 1);
        // Each sprite renders in sorted order, with the view rectangle as its bounds.
        for (int l = 0; l < GameCanvas.visibleCount; ++l) {
            GameCanvas.visibleSprites[l].render(viewX, viewY, viewX + width, viewY + height, graphics);
        }
    }
    
    /**
     * The level's count includes the sharedCount shared entries, so only the first count -
     * sharedCount entries here are stepped over, each a 2-byte length and its bytes. With count 20
     * and 8 shared, 12 entries are walked. Returns the size from the count through those entries,
     * and sets spriteCount.
     */
    int skipEntries(final byte[] chunk, final int offset, final int sharedCount) {
        int pos = offset;
        GameCanvas.spriteCount = readShort(chunk, offset);
        pos += 2;
        for (int i = sharedCount; i < GameCanvas.spriteCount; ++i) {
            final short length = readShort(chunk, pos);
            pos += 2 + length;
        }
        return pos - offset;
    }
    
    /**
     * With all set, walks every entry once and loads the resources of every type. It creates only
     * entries whose second byte has bit 0x2, leaving the rest null for spawnSprite. With all
     * clear, it creates just the first entry at index from or later and returns it.
     */
    static GameSprite loadSprite(final boolean all, final int from) {
        final byte[] levelData = GameCanvas.levelData;
        int pos = 0;
        GameCanvas.spriteCount = readShort(levelData, pos);
        pos += 2;
        if (GameCanvas.sprites == null) {
            GameCanvas.sprites = new GameSprite[GameCanvas.spriteCount];
        }
        if (all) {
            // 12288 is 48 << 8, so the bar is full when progress reaches spriteCount. With 24
            // entries the scale is 512, and once entry index 11 is created the bar is 12 * 512 >>
            // 8 = 24 pixels wide.
            GameCanvas.progressScale = 12288 / GameCanvas.spriteCount;
            GameCanvas.progress = 0;
        }
        for (int i = 0; i < GameCanvas.spriteCount; ++i) {
            final short length = readShort(levelData, pos);
            pos += 2;
            // pos moves past the entry before it is copied, so pos - length is where the entry
            // starts.
            pos += length;
            if (all || i >= from) {
                final byte[] entry = new byte[length];
                System.arraycopy(levelData, pos - length, entry, 0, length);
                final byte type = entry[0];
                if (all) {
                    // In the full pass, every entry's type has its frames and sheet loaded,
                    // including entries that spawnSprite creates later, so they are in memory
                    // before play starts.
                    ensureSpriteType(type);
                    if ((entry[1] & 0x2) == 0x0) {
                        continue;
                    }
                }
                ensureSpriteType(type);
                GameCanvas.sprites[i] = GameSprite.create(entry);
                GameCanvas.sprites[i].activate();
                // A single-entry call returns the first entry it creates.
                if (!all) {
                    return GameCanvas.sprites[i];
                }
                if (all) {
                    GameCanvas.progress = i + 1;
                    GameCanvas.instance.repaint();
                    GameCanvas.instance.serviceRepaints();
                }
            }
        }
        return null;
    }
    
    /**
     * Builds one of the three level-independent sprites from spriteTemplates after loading its
     * type's frames. Only types 25, 28 and 9 have a template.
     */
    static GameSprite createSprite(final byte type) {
        GameSprite sprite = null;
        int template = -1;
        switch (type) {
            case 25: {
                ensureSpriteType(type);
                template = 0;
                break;
            }
            case 28: {
                ensureSpriteType(type);
                template = 1;
                break;
            }
            case 9: {
                ensureSpriteType(type);
                template = 2;
                break;
            }
        }
        sprite = GameSprite.create(GameCanvas.spriteTemplates[template]);
        sprite.activate();
        return sprite;
    }
    
    /**
     * Each kind owns a block of sprite slots sized by levelSpriteCounts: kind 2 uses slots 6 to 9,
     * and kind 13 uses slots 29 and 30. The first slot that is still uncreated (built now from
     * levelData) or inactive is activated and returned, and a type 6 sprite also restarts sequence
     * 0. When every slot in the block is active, it returns null.
     */
    static GameSprite spawnSprite(final int kind) {
        int first = 0;
        for (int i = 0; i < kind; ++i) {
            first += GameCanvas.levelSpriteCounts[i];
        }
        final int end = first + GameCanvas.levelSpriteCounts[kind];
        int found = 0;
        for (int j = first; j < end; ++j) {
            if (GameCanvas.sprites[j] == null) {
                loadSprite(false, j);
                found = 1;
            }
            else if (!GameCanvas.sprites[j].isActive()) {
                found = 1;
            }
            if (found != 0) {
                GameCanvas.sprites[j].activate();
                if (GameCanvas.sprites[j].type == 6) {
                    GameCanvas.sprites[j].playSeq((byte)0);
                }
                return GameCanvas.sprites[j];
            }
        }
        return null;
    }
    
    /**
     * Quicksort of visibleSprites[low..high] by ascending floorY, with the last element as pivot.
     * Sprites standing lower on screen are rendered later and overlap those behind them.
     */
    public static void sortSprites(final int low, final int high) {
        if (high <= low) {
            return;
        }
        int left = low - 1;
        int right = high;
        final int floorY = GameCanvas.visibleSprites[high].floorY;
        int done = 0;
        while (done == 0) {
            // The left scan needs no bound check: at the latest it stops at high, the pivot, whose
            // floorY is not less than itself. The right scan stops at low.
            while (GameCanvas.visibleSprites[++left].floorY < floorY) {}
            while (floorY < GameCanvas.visibleSprites[--right].floorY && right != low) {}
            if (left < right) {
                final GameSprite swap = GameCanvas.visibleSprites[left];
                GameCanvas.visibleSprites[left] = GameCanvas.visibleSprites[right];
                GameCanvas.visibleSprites[right] = swap;
            }
            else {
                done = 1;
                final GameSprite swap = GameCanvas.visibleSprites[left];
                GameCanvas.visibleSprites[left] = GameCanvas.visibleSprites[high];
                GameCanvas.visibleSprites[high] = swap;
                sortSprites(low, left - 1);
                sortSprites(left + 1, high);
            }
        }
    }
    
    /**
     * Little-endian, unlike DataInputStream.readShort: bytes 0x34, 0x12 give 0x1234. The result is
     * signed, so 0xFF, 0xFF gives -1.
     */
    static short readShort(final byte[] bytes, final int offset) {
        return (short)((bytes[offset + 1] & 0xFF) * 256 + (bytes[offset] & 0xFF));
    }
    
    public static int random(final int min, final int max) {
        // The result lies in [min, max), so (3, 7) gives 3 to 6. max must exceed min.
        return Math.abs(GameCanvas.random.nextInt()) % (max - min) + min;
    }
    
    /**
     * Steps value by step within [0, count), wrapping around: (0, 5, -1) gives 4 and (4, 5, 1)
     * gives 0. value + step must not fall below -count.
     */
    static int cycle(final int value, final int count, final int step) {
        return (value + step + count) % count;
    }
    
    /**
     * Reads a little-endian 4-byte value. Each byte is added signed and then corrected by 256 when
     * negative, so 0xFF, 0, 0, 0 gives -1 + 256 = 255.
     */
    static int readInt(final byte[] bytes, final int offset) {
        int value = 0;
        for (int i = 3; i >= 0; --i) {
            value = (value << 8) + bytes[i + offset];
            if (bytes[i + offset] < 0) {
                value += 256;
            }
        }
        return value;
    }
    
    /**
     * Resource layout is a 4-byte count, that many 4-byte offsets, then the data. A chunk spans
     * offsets[chunk] to offsets[chunk+1], so chunk may be at most count - 2. Returns its length, or 0
     * when opening, indexing or reading fails. The buffer must hold the whole chunk.
     */
    static int readResourceChunk(final String path, final int chunk, final byte[] buffer) {
        final byte[] countBytes = new byte[4];
        try {
            final InputStream stream = path.getClass().getResourceAsStream(path);
            stream.read(countBytes);
            final int count = readInt(countBytes, 0);
            final int[] offsets = new int[count];
            final byte[] table = new byte[4 * count];
            stream.read(table);
            for (int i = 0; i < count; ++i) {
                offsets[i] = readInt(table, 4 * i);
            }
            final int start = offsets[chunk];
            final int length = offsets[chunk + 1] - offsets[chunk];
            // Offsets count from the end of the offset table, where the stream now stands, so
            // skipping start bytes reaches the chunk.
            stream.skip(start);
            final int read = stream.read(buffer, 0, length);
            stream.close();
            if (read == length) {
                return length;
            }
        }
        catch (Exception ex) {}
        return 0;
    }
    
    /**
     * Reads chunks 0 to 28 one after another into a 3000-byte buffer and hands each to
     * GameSprite.loadFrames, forcing a repaint after each one for the loading bar. It reads
     * without skipping, so chunk 0 must begin right after the offset table and the chunks must be
     * contiguous. The scale 423 takes the bar to 29 * 423 >> 8 = 47 of 48 pixels. Any failure
     * stops the loop silently.
     */
    static void loadDataFile(final String path) {
        final byte[] countBytes = new byte[4];
        try {
            final InputStream stream = path.getClass().getResourceAsStream(path);
            stream.read(countBytes);
            final int count = readInt(countBytes, 0);
            final int[] offsets = new int[count];
            final byte[] table = new byte[4 * count];
            stream.read(table);
            for (int i = 0; i < count; ++i) {
                offsets[i] = readInt(table, 4 * i);
            }
            GameCanvas.progressScale = 423;
            GameCanvas.progress = 0;
            final byte[] buffer = new byte[3000];
            for (int j = 0; j < 29; ++j) {
                stream.read(buffer, 0, offsets[j + 1] - offsets[j]);
                GameSprite.loadFrames(buffer);
                GameCanvas.progress = j + 1;
                GameCanvas.instance.repaint();
                GameCanvas.instance.serviceRepaints();
            }
            stream.close();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Left-pads with zeros to the given digits, so (7, 2) gives "07". Longer numbers stay as they
     * are.
     */
    static String padNumber(final int value, final int digits) {
        String text;
        for (text = Integer.toString(value); text.length() < digits; text = new StringBuffer().append("0").append(text).toString()) {}
        return text;
    }
    
    /**
     * Takes the type's base value and scales it by difficulty with integer division. On 0, type 0
     * gains a third (30 becomes 40) and other types lose one (10 becomes 6). On 2, type 0 loses a
     * third and other types gain half (45 becomes 67). Type 16, type 12 with params[2] 2 and type
     * 2 with params[3] 1 are then doubled, so such a type 2 on difficulty 2 gets 134.
     */
    static int computeSpriteValue(final GameSprite sprite) {
        final short type = sprite.type;
        int value = GameCanvas.typeBaseValues[type];
        switch (GameCanvas.difficulty) {
            case 0: {
                if (type == 0) {
                    value = value * 4 / 3;
                    break;
                }
                value = value * 2 / 3;
                break;
            }
            case 2: {
                if (type == 0) {
                    value = value * 2 / 3;
                    break;
                }
                value = value * 3 / 2;
                break;
            }
        }
        if ((type == 12 && sprite.params[2] == 2) || (type == 2 && sprite.params[3] == 1) || type == 16) {
            value *= 2;
        }
        return value;
    }
    
    static {
        GameCanvas.frameDelay = 70;
        GameCanvas.secondTicks = 10;
        // Level stays -1 until resetGame sets it to 1.
        GameCanvas.level = -1;
        GameCanvas.lives = 0;
        GameCanvas.coins = 0;
        GameCanvas.kills = 0;
        GameCanvas.credits = 0;
        GameCanvas.hudDirty = true;
        GameCanvas.iconPhase = -1;
        GameCanvas.stateTime = 0;
        GameCanvas.subState = 0;
        GameCanvas.delayTimer = -1;
        GameCanvas.difficulty = 1;
        // Sound and vibration start off here, and initSettings, run by the constructor, turns both
        // on.
        GameCanvas.soundEnabled = false;
        GameCanvas.vibrationEnabled = false;
        GameCanvas.inGame = false;
        GameCanvas.paused = false;
        GameCanvas.levelComplete = false;
        GameCanvas.flags = new boolean[] { false, false, false };
        GameCanvas.focusSprite = null;
        GameCanvas.removed = null;
        buttonKeys = new byte[] { 0, 2, 4, 10, 11, 7 };
        altButtonKeys = new byte[] { 9, 8, 10, 2, 4, 7 };
        GameCanvas.pendingKey = 0;
        GameCanvas.lastKeyFrame = 0;
        GameCanvas.lastKey = 0;
        GameCanvas.running = true;
        GameCanvas.charWidth = 5;
        GameCanvas.fontPixels = null;
        GameCanvas.textWindowed = false;
        GameCanvas.smallFont = null;
        GameCanvas.imagePath = null;
        GameCanvas.loadState = 0;
        GameCanvas.imageWidth = 0;
        GameCanvas.imageHeight = 0;
        GameCanvas.loadingIndex = 0;
        GameCanvas.imageStream = null;
        GameCanvas.decodedImage = null;
        GameCanvas.packedPixels = null;
        GameCanvas.paletteTable = null;
        GameCanvas.levelData = null;
        GameCanvas.progressScale = 0;
        GameCanvas.progress = 0;
        spriteTemplates = new byte[][] { { 25, 3, -1, 0, 75, 0, 66, 0, 0, 0, 0, 0 }, { 28, 3, -1, 0, 120, 0, 60, 0, 0, 0, 0, 0 }, { 9, 3, 33, 0, 65, 0, 65, 0, 0, 0, 0, 0 } };
        // Block sizes of the sprite kinds, in kind order, used by spawnSprite.
        levelSpriteCounts = new byte[] { 3, 3, 4, 3, 2, 1, 2, 0, 0, 5, 2, 2, 2, 2, 2 };
        GameCanvas.random = new Random();
        GameCanvas.sounds = new Sound[13];
        vibrationPatterns = new short[][] { { 30, 50 }, { 70, 500 }, { 100, 1000 } };
        tutorialTexts = new String[] { "PRESS 2. 4. 6. 8&TO WALK", "PRESS 5 TO&STRIKE", "GET 10 RED BALLS&TO GAIN 1 LIFE", "STRIKE BOX, PRESS&5 TO GET ITEM", "KEEP 5 PRESSED TO&BLOCK", "GET YELLOW BALL&TO RESTORE LIFE", "PRESS 1 AND 3 TO&JUMP AND KICK", "GET BLUE BALL&GAIN A NEW SKILL&PRESS JUMP TWICE&TO DOUBLE JUMP", "NEW SKILL!&PRESS 2 AND THEN&5 TO PERFORM THE&BLOODY BALLERINA", "NEW SKILL!&PRESS 7 OR 9 TO&USE LOST JUDGEMENT", "GU...GU...", "AO...AO...", "IT'S TOO LATE.&THE CITY IS MINE.", "WOOOO..." };
        controlTexts = new String[] { "MOVE- 2. 4. 6. 8&STRIKE- 5&JUMP- 1 AND 3", "DOUBLE JUMP-&PRESS JUMP TWICE", "CONTRARY JUMP-&JUMP TO THE EDGE&OF SCREEN 1 OR 3", "BLOCK- KEEP 5&PRESSED", "COUNTERATTACK-&PRESS 5 AFTER BL-&OCKING AN ATTACK", "LOST JUDGEMENT-&7 OR 9", "PRESS 2 AND THEN&5 TO PERFORM THE&BLOODY BALLERINA", "KICK OF FURIES-&PRESS 5 WHEN&LYING DOWN" };
        levelNames = new String[] { "LEVEL 0& BJ", "LEVEL 1& WENCESLAS SQUARE", "LEVEL 2& THE ROYAL MILE", "LEVEL 3& VLTAVA SEWER", "LEVEL 4& ST. VITUS SEWER", "LEVEL 5& SMICHOV CEMETERY", "LEVEL 6& OLSANKE CEMETERY" };
        menuLabels = new String[] { "NEW GAME", "CONTINUE", "SOUND : ON", "SOUND : OFF", "VIB : ON", "VIB : OFF", "HIGH SCORES", "EXIT", "MAIN MENU", "RESUME", "CONTROLS", "ABOUT", "EASY", "NORMAL", "HARD" };
        pairDefaults = new int[] { 4, 32 };
        controlCount = GameCanvas.controlTexts.length;
        // Thirty slots bound how many active sprites one cell can draw per frame.
        GameCanvas.visibleSprites = new GameSprite[30];
        GameCanvas.visibleCount = 0;
        typeBaseValues = new byte[] { 30, 10, 45, 0, 1, 0, 0, 0, 1, 1, 0, 0, 20, 0, 0, 0, 50, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        typeMultipliers = new byte[] { 1, 1, 1, 100, 1, 2, 8, 1, 1, 1, 2, 2, 2, 100, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 100, 1, 1 };
        GameCanvas.imageCache = null;
        GameCanvas.imageVariants = null;
        GameCanvas.keysDown = 0;
        GameCanvas.keysPrevious = 0;
        GameCanvas.keysPressed = 0;
        stepThresholds = new int[] { 10, 20, 30, 40, 50, 60, 70, 80 };
        GameCanvas.combo = 0;
    }
}
