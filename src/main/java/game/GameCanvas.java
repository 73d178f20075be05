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
    public static int frameDelay;
    public static int secondTicks;
    int state;
    static int level;
    static int lives;
    static int coins;
    static int kills;
    static int credits;
    static boolean hudDirty;
    static int iconPhase;
    static int stateTime;
    static int subState;
    static int delayTimer;
    static int difficulty;
    static boolean soundEnabled;
    static boolean vibrationEnabled;
    static boolean inGame;
    static boolean paused;
    static boolean levelComplete;
    static boolean[] flags;
    static GameCanvas instance;
    static TileMapView camera;
    static GameSprite stage;
    static GameSprite player;
    static GameSprite overlay;
    static GameSprite frontSprite;
    static GameSprite hudSprite;
    static GameSprite removed;
    static GameSprite focusSprite;
    static int spriteCount;
    static GameSprite[] sprites;
    static short cellWidth;
    static short cellHeight;
    static short cellIndex;
    static short cellCount;
    static short[] cellSpriteCounts;
    static byte[][] cellSpriteIds;
    short[] logoPixels;
    public static final byte[] buttonKeys;
    public static final byte[] altButtonKeys;
    Font font;
    static int pendingKey;
    static int lastKeyFrame;
    static int lastKey;
    static boolean running;
    int nextState;
    int prevState;
    public static int charWidth;
    static short[] fontPixels;
    static boolean textWindowed;
    static int windowTop;
    static int windowBottom;
    static Font smallFont;
    static String imagePath;
    static int imageVariant;
    static int drawWidth;
    static int drawHeight;
    static int loadState;
    static int imageWidth;
    static int imageHeight;
    static int loadingIndex;
    static DataInputStream imageStream;
    static short[] decodedImage;
    static byte[] packedPixels;
    static short[][] paletteTable;
    static byte[] levelData;
    static int progressScale;
    static int progress;
    static final byte[][] spriteTemplates;
    public static final byte[] levelSpriteCounts;
    static Random random;
    public static Sound[] sounds;
    public static final short[][] vibrationPatterns;
    public static final String[] tutorialTexts;
    public static final String[] controlTexts;
    public static final String[] levelNames;
    public static final String[] menuLabels;
    static final int[] pairDefaults;
    public static final int controlCount;
    static GameSprite[] visibleSprites;
    public static int visibleCount;
    static final byte[] typeBaseValues;
    static final byte[] typeMultipliers;
    static short[][] imageCache;
    public static byte[] imageVariants;
    final String[] levelTiles = { "street", "street", "street", "sewer", "sewer", "churchyard", "churchyard" };
    public static int keysDown;
    public static int keysPrevious;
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
        GameCanvas.instance = this;
        this.initSettings();
        this.setNextState(16);
        GameCanvas.imageCache = new short[10][];
        GameCanvas.imageVariants = new byte[10];
        GameCanvas.random.setSeed(System.currentTimeMillis());
    }
    
    void initSettings() {
        GameCanvas.inGame = false;
        GameCanvas.soundEnabled = true;
        GameCanvas.vibrationEnabled = true;
        this.resetGame();
    }
    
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
    
    /**
     * Lives, coins, kills and combo are reset; continue uses this too, keeping the level.
     */
    void resetStats() {
        GameCanvas.lives = 2;
        GameCanvas.coins = 0;
        GameCanvas.kills = 0;
        GameCanvas.combo = 0;
    }
    
    /**
     * Levels run from 1 to 6. After 6 comes the ending text (5), level 5 is preceded by a story
     * page (14), and each level loads through state 6.
     */
    void nextLevel() {
        final int n = GameCanvas.level + 1;
        if (n > 6) {
            this.setNextState(5);
        }
        else if (n == 5) {
            GameCanvas.level = n;
            this.setNextState(14);
        }
        else {
            GameCanvas.level = n;
            this.setNextState(6);
        }
    }
    
    static boolean wasActionPressed() {
        // Mask 0x20 is key 5, 0x80 the -7 soft key.
        if ((GameCanvas.keysPressed & 0x20) == 0x0 && (GameCanvas.keysPressed & 0x80) == 0x0) {
            return false;
        }
        latchKeys();
        return true;
    }
    
    static boolean isActionPressed() {
        // Mask 0x1000 is key 1, 0x10 key 3.
        if ((GameCanvas.keysPressed & 0x1000) == 0x0 && (GameCanvas.keysPressed & 0x10) == 0x0) {
            return false;
        }
        latchKeys();
        return true;
    }
    
    static boolean wasCancelPressed() {
        if ((GameCanvas.keysPressed & 0x80) != 0x0) {
            latchKeys();
            return true;
        }
        return false;
    }
    
    static boolean wasLeftPressed() {
        // Mask 0x1 is key 4, 0x4 key 2 or up.
        if ((GameCanvas.keysPressed & 0x1) == 0x0 && (GameCanvas.keysPressed & 0x4) == 0x0) {
            return false;
        }
        latchKeys();
        return true;
    }
    
    static boolean wasRightPressed() {
        // Mask 0x2 is key 6, 0x8 key 8 or down.
        if ((GameCanvas.keysPressed & 0x2) == 0x0 && (GameCanvas.keysPressed & 0x8) == 0x0) {
            return false;
        }
        latchKeys();
        return true;
    }
    
    void paintHud(final Graphics graphics) {
        this.clearScreen(graphics, 0);
        // A negative iconPhase selects the first of two icons.
        if (GameCanvas.iconPhase < 0) {
            drawImage(GameCanvas.imageCache[0], 47, 111, 7, 8, 1, 1, graphics, 20);
        }
        else {
            drawImage(GameCanvas.imageCache[0], 54, 111, 7, 8, 1, 1, graphics, 20);
        }
        drawText(Integer.toString(GameCanvas.lives), 9, 1, graphics, 0, 1);
        graphics.setColor(255, 0, 0);
        graphics.fillRect(14, 1, 30, 4);
        // The bar is 30 pixels at full value, so 15 hp of 30 fills 15 pixels.
        final int n = GameCanvas.player.hp * 30 / computeSpriteValue(GameCanvas.player);
        graphics.setColor(255, 255, 84);
        graphics.fillRect(14, 1, n, 4);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(14, 1, 30, 4);
        drawText(padNumber(GameCanvas.coins, 2), 85, 1, graphics, 0, 1);
        drawImage(GameCanvas.imageCache[0], 18, 94, 6, 6, 77, 1, graphics, 20);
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
            // Combo state 1 shows neither icon nor count. Other non-negative states show the
            // count.
            if (GameSprite.shotMode != 1) {
                drawText(padNumber(GameSprite.shots, 2), 59, 1, graphics, 0, 1);
            }
        }
    }
    
    void paintGameScene(final Graphics graphics) {
        GameCanvas.camera.followTarget();
        GameCanvas.camera.paint(graphics);
        // The view is 96 × 57, the screen minus the 8-pixel HUD strip.
        this.paintWorld(GameCanvas.camera.getViewX(), GameCanvas.camera.getViewY(), 96, 57, graphics);
        // A positive delayTimer counts down by one per scene frame. At 0 it sets wantsCharge on
        // every frame, and -1 leaves it off.
        if (GameCanvas.delayTimer > 0) {
            --GameCanvas.delayTimer;
        }
        else if (GameCanvas.delayTimer == 0) {
            GameSprite.wantsCharge = true;
        }
    }
    
    void paintOverlay(final Graphics graphics) {
        this.clearScreen(graphics, 2098436);
        GameCanvas.overlay.prepareFrame();
        GameCanvas.overlay.tick();
        GameCanvas.overlay.render(0, 0, 96, 65, graphics);
    }
    
    void paintFrontSprite(final Graphics graphics) {
        if (GameCanvas.frontSprite == null) {
            return;
        }
        GameCanvas.frontSprite.prepareFrame();
        GameCanvas.frontSprite.tick();
        GameCanvas.frontSprite.render(0, 0, 96, 57, graphics);
    }
    
    boolean paintTextPage(final Graphics graphics, final String s, final int n) {
        // Lines show only between y 20 and 45 while scrolling up from y 70, one pixel per frame.
        GameCanvas.textWindowed = true;
        GameCanvas.windowTop = 20;
        GameCanvas.windowBottom = 45;
        final boolean drawText = drawText(s, 5, 70 - GameCanvas.stateTime, graphics, 2, 1);
        GameCanvas.textWindowed = false;
        return drawText;
    }
    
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
                            // The logo stays for at most 80 frames.
                            if (wasActionPressed() || GameCanvas.stateTime > 80) {
                                ++GameCanvas.subState;
                                GameCanvas.stateTime = 0;
                            }
                            if (this.logoPixels != null) {
                                this.clearScreen(graphics, 16777215);
                                graphics.setClip(0, 0, 96, 65);
                                final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                                // The last two entries of the pixel array are width and height;
                                // the logo is centered in 96 × 65.
                                final short n2 = this.logoPixels[this.logoPixels.length - 2];
                                final short n3 = this.logoPixels[this.logoPixels.length - 1];
                                directGraphics.drawPixels(this.logoPixels, true, 0, n2, (96 - n2) / 2, (65 - n3) / 2, n2, n3, 0, 4444);
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (this.logoPixels != null) {
                                // Dropping the logo before the legal text frees its pixels for the
                                // loading that follows.
                                this.logoPixels = null;
                                System.gc();
                            }
                            this.clearScreen(graphics, 0);
                            GameCanvas.textWindowed = true;
                            GameCanvas.windowTop = 20;
                            GameCanvas.windowBottom = 50;
                            // The text starts at y 50 and moves up one pixel per frame. The page
                            // moves on once drawText reports the last line past y 23.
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
                    drawOutlinedText(graphics, 255, 17, 0, "LOADING", 0, 0, 0, 48, 23, 17);
                    graphics.setColor(255, 255, 0);
                    // Fill width is progress * progressScale >> 8, at most 48 pixels.
                    graphics.fillRect(23, 34, GameCanvas.progress * GameCanvas.progressScale >> 8, 6);
                    graphics.setColor(255, 17, 0);
                    graphics.drawRect(23, 34, 48, 6);
                    break;
                }
                case 2: {
                    // The HUD strip is never cleared otherwise, so it is redrawn only when
                    // flagged.
                    if (GameCanvas.hudDirty) {
                        this.paintHud(graphics);
                        GameCanvas.hudDirty = false;
                    }
                    // The scene is drawn 8 pixels down, below the HUD strip.
                    graphics.translate(0, 8);
                    this.paintGameScene(graphics);
                    // Undoing the translation by its current value returns to the origin whatever
                    // the scene code left behind.
                    graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                    paintFrontSprite(graphics);
                    break;
                }
                case 7: {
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
                    // Waiting 3 frames keeps the press that opened the page from also turning it.
                    if (GameCanvas.stateTime > 3 && wasActionPressed()) {
                        latchKeys();
                        ++GameCanvas.subState;
                        GameCanvas.stateTime = 0;
                        // Clamps at the last page; further presses stay there.
                        if (GameCanvas.subState > GameCanvas.controlCount - 1) {
                            GameCanvas.subState = GameCanvas.controlCount - 1;
                        }
                    }
                    else if ((GameCanvas.keysPressed & 0x200) != 0x0) {
                        GameCanvas.stage.posX = 0;
                        GameCanvas.stage.posY = 0;
                        if (GameCanvas.inGame) {
                            GameCanvas.hudDirty = true;
                            // Sets both fields directly so the run loop sees no change.
                            // changeState then neither unloads the level nor shows the title
                            // again.
                            this.nextState = 2;
                            this.state = 2;
                            GameCanvas.frontSprite.openMenu(true);
                            GameCanvas.frontSprite.playSeq((byte)1);
                            break;
                        }
                        this.setNextState(0);
                        break;
                    }
                    if (GameCanvas.inGame) {
                        // The stage follows the camera in 8.8 fixed point, so the background
                        // matches the paused scene.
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
                    // The action key is ignored for the first secondTicks frames, so the press
                    // that opened the page does not close it.
                    if ((GameCanvas.stateTime > GameCanvas.secondTicks && wasActionPressed()) || n != 0) {
                        this.setNextState(0);
                        break;
                    }
                    break;
                }
                case 5: {
                    this.clearScreen(graphics, 16777215);
                    n = (paintTextPage(graphics, "AS JACK THRUSTS&HIS SWORD ONE&LAST TIME INTO&THE SORCERER'S&LIFELESS BODY, HE&IS SUFFUSED WITH&A DEEP SENSE OF&CALM. HIS BEL-&OVED'S SOUL NOW&RESTS IN PEACE.&PRAGUE GLOWS WITH&THE FIRST MORNING&RAYS. AND HE,JACK&SPADE, HAS SAVED&THE CITY FROM&DOOM!", 2237098) ? 1 : 0);
                    if ((GameCanvas.stateTime > 15 && wasActionPressed()) || n != 0) {
                        this.setNextState(12);
                        break;
                    }
                    break;
                }
                case 14: {
                    paintStage(graphics);
                    n = (paintTextPage(graphics, "WHEN HE TRIES TO&KILL ONE OF THE&MONSTERS,IT TAKES&ON THE APPEARANCE&OF HIS WIFE.&SUDDENLY, HIS&REPRESSED&MEMORIES BURST TO&THE SURFACE. AS A&CHILD, HE WAS&CAPTURED AND USED&AS A GUINEA-PIG.&HIS WIFE SUFFERED&THE SAME FATE.BUT&WHILE SHE DIED,HE&SURVIVED AND&MANAGED TO ESCAPE&\"ALAS,\" SHE SAYS,&\"I AM BUT A TOOL&IN THE DEVIL'S&HANDS. YOU TOO&RISK BECOMING ONE&OF HIS SLAVES.SET&US BOTH FREE, AND&SAVE PRAGUE!\"", 1) ? 1 : 0);
                    if ((GameCanvas.stateTime > 20 && wasActionPressed()) || n != 0) {
                        this.setNextState(6);
                        break;
                    }
                    break;
                }
                case 4: {
                    switch (GameCanvas.subState) {
                        case 0: {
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
                    if (wasActionPressed()) {
                        this.setNextState(0);
                    }
                    paintStage(graphics);
                    drawOutlinedText(graphics, 255, 17, 0, "YOU DIED", 255, 255, 255, 48, 32, 33);
                    break;
                }
                case 8: {
                    // 0x200 is the -6 soft key and 0x80 the -7 soft key. Only the latter
                    // continues, restoring stats and the player's hp in place.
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
                    // With stateTime running from -100 upward, n runs from -10 to 0 and is shown
                    // negated. At -35 the screen shows 3.
                    n = GameCanvas.stateTime / GameCanvas.secondTicks;
                    // Once the countdown passes zero, the game ends in state 15.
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
            int n4 = 91;
            int n5 = 62;
            if (this.state != 2 || GameCanvas.inGame) {
                // Bobs the indicator by one pixel every 4 frames. During play it stays still
                // unless inGame is set.
                n5 -= GameCanvas.stateTime / 4 % 2;
            }
            // The indicator is left out on the loading, logo, continue and controls screens.
            // Controls draws its own pair below.
            if (this.state != 6 && this.state != 13 && this.state != 16 && this.state != 8 && this.state != 11) {
                graphics.setClip(0, 0, 96, 65);
                DirectUtils.getDirectGraphics(graphics).fillTriangle(n4, n5, n4 - 3, n5 - 3, n4 + 3, n5 - 3, -8409859);
            }
            if (this.state == 11) {
                graphics.setClip(0, 0, 96, 65);
                if (GameCanvas.subState < GameCanvas.controlCount - 1) {
                    DirectUtils.getDirectGraphics(graphics).fillTriangle(n4, n5, n4 - 3, n5 - 3, n4 + 3, n5 - 3, -8409859);
                }
                n4 = 5;
                DirectUtils.getDirectGraphics(graphics).fillTriangle(n4, n5, n4 - 3, n5 - 3, n4 + 3, n5 - 3, -8409859);
                drawText("BACK", 11, 57, graphics, 0, 1);
                if (GameCanvas.subState < GameCanvas.controlCount - 1) {
                    drawText("NEXT", 86, 57, graphics, 1, 1);
                }
            }
        }
        catch (Exception ex) {}
    }
    
    public static void updateKeyState(final int value) {
        // Only keys down now and not down last frame count as pressed. A tap released within the
        // same frame arrives through pendingKey.
        GameCanvas.keysPressed = ~GameCanvas.keysPrevious & value;
        if (GameCanvas.pendingKey != 0) {
            GameCanvas.keysPressed |= GameCanvas.pendingKey;
            GameCanvas.pendingKey = 0;
        }
        GameCanvas.keysPrevious = value;
    }
    
    /**
     * Consumes this frame's presses so a later check in the same frame sees none. The consumed
     * keys stay in keysPrevious, so holding them does not trigger them again next frame.
     */
    static void latchKeys() {
        GameCanvas.keysPrevious |= GameCanvas.keysPressed;
        GameCanvas.keysPressed = 0;
    }
    
    /**
     * Digit keys map by their character codes, with '*' as 42 and '#' as 35. -1 and -2 are the up
     * and down arrows, -6 and -7 the soft keys. Keys 2 and up share mask 4, 8 and down share 8,
     * and 7 and 9 share 64. Unmapped keys give 0 and are ignored.
     */
    int keyToMask(final int n) {
        int n2 = 0;
        switch (n) {
            case -1:
            case 50: {
                n2 = 4;
                break;
            }
            case 52: {
                n2 = 1;
                break;
            }
            case 54: {
                n2 = 2;
                break;
            }
            case 56:
            case -2: {
                n2 = 8;
                break;
            }
            case 53: {
                n2 = 32;
                break;
            }
            case 51: {
                n2 = 16;
                break;
            }
            case 57:
            case 55: {
                n2 = 64;
                break;
            }
            case 42: {
                n2 = 1024;
                break;
            }
            case 48: {
                n2 = 2048;
                break;
            }
            case 49: {
                n2 = 4096;
                break;
            }
            case -6: {
                n2 = 512;
                break;
            }
            case -7: {
                n2 = 128;
                break;
            }
            case 35: {
                n2 = 256;
                break;
            }
        }
        return n2;
    }
    
    protected void keyPressed(final int n) {
        final int keyToMask = this.keyToMask(n);
        if (keyToMask != 0) {
            GameCanvas.keysDown |= keyToMask;
            GameCanvas.lastKeyFrame = GameCanvas.stateTime;
            GameCanvas.lastKey = keyToMask;
        }
    }
    
    protected void keyReleased(final int n) {
        final int keyToMask = this.keyToMask(n);
        if (keyToMask != 0) {
            GameCanvas.keysDown &= ~keyToMask;
            // a key pressed and released within one frame is still reported once
            if (GameCanvas.lastKeyFrame == GameCanvas.stateTime && GameCanvas.lastKey == keyToMask) {
                GameCanvas.pendingKey = keyToMask;
            }
        }
    }
    
    protected void hideNotify() {
        // Applies only when no game is in progress.
        if (!GameCanvas.inGame) {
            GameSprite.pendingSelect = true;
        }
    }
    
    protected void showNotify() {
        // Clears all key state so a key held while the canvas was hidden, whose release was never
        // seen, does not stay down. Also forces the HUD to repaint.
        GameCanvas.hudDirty = true;
        GameCanvas.keysPressed = 0;
        GameCanvas.keysPrevious = 0;
        GameCanvas.pendingKey = 0;
        GameCanvas.keysDown = 0;
    }
    
    /**
     * Fixed-step loop. The deadline is taken before painting, so a frame lasts frameDelay
     * including paint time, and a longer frame does not wait at all.
     */
    public void run() {
        try {
            while (GameCanvas.running) {
                final long n = System.currentTimeMillis() + GameCanvas.frameDelay;
                this.repaint();
                this.serviceRepaints();
                // State changes requested during paint take effect only here, between frames, so a
                // state's setup runs on this thread before its first paint.
                if (this.state != this.nextState) {
                    this.changeState();
                }
                while (n > System.currentTimeMillis()) {
                    Thread.yield();
                }
            }
            NC_MIDlet.instance.destroyApp(false);
        }
        catch (Exception ex) {}
    }
    
    void changeState() {
        this.prevState = this.state;
        // The new state is stored before the setup below, so repaints forced while loading already
        // draw that state's loading bar.
        this.state = this.nextState;
        GameCanvas.stateTime = 0;
        GameCanvas.subState = 0;
        if (GameCanvas.stage != null) {
            GameCanvas.stage.playSeq((byte)0);
        }
        // Play and level loading free the menu overlay. Every other state unloads the level,
        // except controls (11) and continue (8), which must return to the running level intact.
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
                // Returning from continue keeps the player where it is. Any other entry shows the
                // level title and resets the player.
                if (this.prevState != 8) {
                    this.showLevelTitle();
                }
                GameCanvas.hudDirty = true;
                break;
            }
            case 6: {
                unloadLevel();
                this.loadLevel(GameCanvas.level);
                this.setNextState(2);
                break;
            }
            case 13: {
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
                // Starts below zero so stateTime counts up from -100 to 0 on the continue screen.
                GameCanvas.stateTime = -GameCanvas.secondTicks * 10;
                break;
            }
            case 16: {
                this.logoPixels = loadImage("gameloft", -1);
                GameCanvas.fontPixels = loadImage("font", -1);
                break;
            }
        }
        System.gc();
    }
    
    void showLevelTitle() {
        // -1 keeps paintGameScene from counting down or setting wantsCharge until delayTimer is
        // set again.
        GameCanvas.delayTimer = -1;
        resetPlayer();
        GameCanvas.camera.target = GameCanvas.player;
        GameSprite.wantsCharge = false;
        GameCanvas.hudSprite = null;
        // The kind 13 pool supplies the title sprite; when all of them are in use, no title is
        // shown.
        final GameSprite spawnSprite = spawnSprite(13);
        if (spawnSprite != null) {
            spawnSprite.text = GameCanvas.levelNames[GameCanvas.level];
            spawnSprite.hp = 35;
            spawnSprite.playSeq((byte)1);
        }
        playSound(4);
    }
    
    /**
     * Full hp comes from computeSpriteValue, so it follows the current difficulty.
     */
    static void resetPlayer() {
        GameSprite.shotMode = -1;
        GameSprite.shots = 0;
        GameCanvas.hudDirty = true;
        GameCanvas.player.hp = computeSpriteValue(GameCanvas.player);
    }
    
    /**
     * Every state request also consumes pending presses, so the key that triggered it does not act
     * again in the new state.
     */
    void setNextState(final int nextState) {
        this.nextState = nextState;
        latchKeys();
    }
    
    // x offsets of the glyphs in the font strip
    static void drawChar(final char c, final int n, final int n2, final Graphics graphics) {
        GameCanvas.charWidth = 5;
        int n3 = 0;
        if (c == '?') {
            n3 = 144;
        }
        else if (c == '!') {
            n3 = 148;
        }
        else if (c == ' ') {
            n3 = 152;
        }
        else if (c == '.') {
            n3 = 156;
        }
        else if (c == ',') {
            n3 = 160;
        }
        else if (c == '\'') {
            n3 = 164;
        }
        else if (c == '\"') {
            n3 = 166;
        }
        else if (c == '-') {
            n3 = 172;
        }
        else if (c == '@') {
            n3 = 184;
        }
        else if (c == '\u00a9') {
            n3 = 180;
        }
        else if (c - '0' < 10 && c - '0' >= 0) {
            // Digits start at 0 and letters at 40, four pixels apart, while each glyph is drawn 5
            // wide. Any character not listed draws the glyph at offset 0.
            n3 = (c - '0') * 4;
        }
        else if (c - 'A' < 27 && c - 'A' >= 0) {
            n3 = (c - 'A' + 10) * 4;
        }
        drawImage(GameCanvas.fontPixels, n3, 0, GameCanvas.charWidth, 7, n, n2, graphics, 20);
    }
    
    // '&' starts a new line; returns true once the last line has scrolled above y 23
    static boolean drawText(final String s, final int n, final int n2, final Graphics graphics, final int n3, final int n4) {
        int n5 = 0;
        int n6 = 0;
        int n7 = n;
        int n8 = n2;
        while (true) {
            if (n6 < s.length() && s.charAt(n6) != '&') {
                ++n6;
                continue;
            }
            final String substring = s.substring(n5, n6);
            // Lines off the 65-pixel screen, or outside windowTop..windowBottom when windowed, are
            // skipped but still take their 10 pixels.
            if (0 <= n8 && n8 <= 65) {
                final char[] charArray = substring.toCharArray();
                if (!GameCanvas.textWindowed || (GameCanvas.textWindowed && n8 >= GameCanvas.windowTop && n8 <= GameCanvas.windowBottom)) {
                    // Alignment 2 centers on the 96-pixel screen, so "CONTROLS" starts at (96 -
                    // 40) / 2 = 28. Alignment 1 right-aligns so the line ends at n, and "NEXT" at
                    // 86 starts at 66. Anything else starts at n. Every glyph advances 5 pixels.
                    if (n3 == 2) {
                        n7 = (96 - 5 * charArray.length) / 2;
                    }
                    else if (n3 == 1) {
                        n7 = n - charArray.length * 5;
                    }
                    for (int i = 0; i < charArray.length; ++i) {
                        drawChar(charArray[i], n7, n8, graphics);
                        n7 += 5;
                    }
                }
                n7 = n;
            }
            n8 += 10;
            ++n6;
            n5 = n6;
            if (n6 >= s.length()) {
                return n8 < 23;
            }
        }
    }
    
    void clearScreen(final Graphics graphics, final int color) {
        graphics.setClip(0, 0, 96, 65);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 96, 65);
    }
    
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
     * Pattern n is {frequency, duration in ms}. Any exception from the vibra call is ignored.
     */
    static void vibrate(final int n) {
        try {
            if (GameCanvas.vibrationEnabled) {
                DeviceControl.startVibra(GameCanvas.vibrationPatterns[n][0], GameCanvas.vibrationPatterns[n][1]);
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * The text is drawn offset by one pixel in four directions in colour (n4, n5, n6), then in (n,
     * n2, n3) on top. Uses a bold, medium, proportional font.
     */
    public static void drawOutlinedText(final Graphics graphics, final int n, final int n2, final int n3, final String s, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9) {
        final Font font = Font.getFont(64, 1, 0);
        graphics.setClip(0, 0, 96, 65);
        graphics.setFont(font);
        graphics.setColor(n4, n5, n6);
        graphics.drawString(s, n7 - 1, n8, n9);
        graphics.drawString(s, n7 + 1, n8, n9);
        graphics.drawString(s, n7, n8 - 1, n9);
        graphics.drawString(s, n7, n8 + 1, n9);
        graphics.setColor(n, n2, n3);
        graphics.drawString(s, n7, n8, n9);
    }
    
    public static void drawImage(final short[] array, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final Graphics graphics, final int n7) {
        int n8 = n5;
        int n9 = n6;
        int n10 = n3;
        int n11 = n4;
        // A destination left of or above the screen shrinks the clip instead of moving it, since
        // the sheet offset still uses the raw n5 and n6.
        if (n5 < 0) {
            n8 = 0;
            n10 += n5;
        }
        if (n6 < 0) {
            n9 = 0;
            n11 += n6;
        }
        if (n10 <= 0 || n11 <= 0) {
            return;
        }
        graphics.setClip(n8, n9, n10, n11);
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        final short n12 = array[array.length - 2];
        // Draws the whole sheet shifted so that the source rectangle at (n, n2) lands on (n5, n6);
        // the clip set above hides the rest. The last two entries of every pixel array are its
        // width and height, and format 4444 is 16-bit ARGB.
        directGraphics.drawPixels(array, true, 0, n12, n5 - n, n6 - n2, n12, array[array.length - 1], 0, 4444);
        // Leaves the clip at the 96 × 57 play area, not the full 65-pixel screen. Callers drawing
        // lower reset it, as paint does before the indicator triangles.
        graphics.setClip(0, 0, 96, 57);
    }
    
    /**
     * Prepends '/' to make the path absolute, and records the variant for slot n4 unless n4 is -1.
     */
    static short[] loadImageVariant(final String s, final int n, final int n2, final int n3, final int n4) {
        final String s2 = new StringBuffer().append("/").append(s).toString();
        if (n4 != -1) {
            GameCanvas.imageVariants[n4] = (byte)n;
        }
        return loadImageResource(s2, n, n2, n3);
    }
    
    /**
     * Returns null on any failure, including a missing resource.
     */
    static short[] loadImageResource(final String s, final int n, final int n2, final int n3) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(s.getClass().getResourceAsStream(new StringBuffer().append(s).append(".bin").toString()));
            // DataInputStream reads big-endian, so image files use the opposite byte order from
            // the data.bin helpers. Layout is palette count, palette length, width, height, the
            // palettes, then two 4-bit pixels per byte.
            final short short1 = dataInputStream.readShort();
            final short short2 = dataInputStream.readShort();
            final short n4 = dataInputStream.readShort();
            final short n5 = dataInputStream.readShort();
            final short[][] array2 = new short[short1][short2];
            for (int i = 0; i < short1; ++i) {
                for (int j = 0; j < short2; ++j) {
                    array2[i][j] = dataInputStream.readShort();
                }
            }
            // One byte per two pixels, rounded up: 7 × 5 = 35 pixels need 18 bytes.
            final byte[] array = new byte[(n4 * n5 + 1) / 2];
            dataInputStream.read(array);
            dataInputStream.close();
            return decodePixels(n4, n5, n2, n3, array, array2, n);
        }
        catch (Exception ex) {}
        return null;
    }
    
    static void emptyHook(final short[] array, final int n, final int n2) {
    }
    
    static short[] loadImage(final String s, final int n) {
        return loadImageVariant(s, 0, 256, 256, n);
    }
    
    /**
     * Queues a background load only when none is running; otherwise the request is dropped and
     * must be repeated. The slot is the frame's sheet, and its old image is freed and
     * collected before loading so the two are not held together.
     */
    static void loadSpriteGraphics(final int n, final int imageVariant, final int drawWidth, final int drawHeight) {
        final byte sheet = GameSprite.frames[n].sheet;
        if (GameCanvas.loadState == 0) {
            // Nothing to do when the slot already holds this variant.
            if (imageVariant == GameCanvas.imageVariants[sheet]) {
                return;
            }
            GameCanvas.imageCache[sheet] = null;
            System.gc();
            GameCanvas.imageVariant = imageVariant;
            GameCanvas.imagePath = new StringBuffer().append("/img").append(sheet).toString();
            GameCanvas.imageVariants[sheet] = (byte)imageVariant;
            GameCanvas.drawWidth = drawWidth;
            GameCanvas.drawHeight = drawHeight;
            GameCanvas.loadingIndex = sheet;
            GameCanvas.loadState = 1;
        }
    }
    
    // unpacks 4-bit palette indices into a row buffer n * n3 / 256 pixels wide; the last two entries hold width and height
    static short[] decodePixels(final int n, final int n2, final int n3, final int n4, final byte[] array, final short[][] array2, final int n5) {
        // Scales on 256: n3 = n4 = 256 gives a buffer exactly n × n2 plus the two size entries.
        final int n6 = n * n3 / 256;
        final short[] array3 = new short[2 + n6 * (n2 * n4 / 256)];
        int n8 = 0;
        int n10 = 0;
        for (int i = 0; i < n2; ++i) {
            for (int j = 0; j < n; ++j) {
                int n9;
                // The high nibble holds the earlier pixel. Byte 0x3A yields entries 3 then 10 of
                // palette row n5.
                if (n8 % 2 == 0) {
                    n9 = (array[n8 / 2] & 0xF0) >> 4;
                }
                else {
                    n9 = (array[n8 / 2] & 0xF);
                }
                array3[n10] = array2[n5][n9];
                ++n10;
                ++n8;
            }
            // Skips the padding columns when the buffer is wider than the image. With scale 256
            // the width equals n and nothing is skipped.
            n10 += n6 - n;
        }
        array3[array3.length - 2] = (short)n;
        array3[array3.length - 1] = (short)n2;
        return array3;
    }
    
    // loads a requested image one step per frame
    static void stepImageLoad() {
        try {
            switch (GameCanvas.loadState) {
                case 0: {
                    return;
                }
                // Steps across frames: open the stream, read header, palettes and pixels, then
                // decode into the cache slot and return to idle.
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
                    // Storing the decoded image also resets loadState to 0, so the load finishes
                    // on this step.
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
     * One Sound per sound.bin chunk. Each chunk must fit 600 bytes and is copied to an array of
     * its exact length.
     */
    static void loadSounds() {
        final byte[] array = new byte[600];
        for (int i = 0; i < GameCanvas.sounds.length; ++i) {
            final byte[] s = new byte[readResourceChunk("/sound.bin", i, array)];
            System.arraycopy(array, 0, s, 0, s.length);
            GameCanvas.sounds[i] = new Sound(s, 1);
        }
    }
    
    /**
     * A sound still playing is stopped first so it restarts from the beginning. Errors are
     * ignored.
     */
    public static void playSound(final int n) {
        if (!GameCanvas.soundEnabled) {
            return;
        }
        try {
            if (GameCanvas.sounds[n].getState() == 0) {
                GameCanvas.sounds[n].stop();
            }
            GameCanvas.sounds[n].play(1);
        }
        catch (Exception ex) {}
    }
    
    static void stopSounds() {
        for (int i = 0; i < GameCanvas.sounds.length; ++i) {
            GameCanvas.sounds[i].stop();
        }
    }
    
    /**
     * Loads the slot synchronously unless it is cached or being loaded in the background for this
     * same slot. Always loads variant 0.
     */
    static void ensureImage(final int n) {
        final byte sheet = GameSprite.frames[n].sheet;
        if (GameCanvas.imageCache[sheet] != null) {
            return;
        }
        if (GameCanvas.loadingIndex == sheet && GameCanvas.loadState != 0) {
            return;
        }
        GameCanvas.imageCache[sheet] = loadImage(new StringBuffer().append("img").append(sheet).toString(), sheet);
    }
    
    /**
     * Frame data for a type is read on first use from the data.bin chunk of the same index. The
     * chunk must fit 3000 bytes.
     */
    static void ensureSpriteType(final byte b) {
        if (GameSprite.frames[b] == null) {
            System.gc();
            final byte[] array = new byte[3000];
            readResourceChunk("/data.bin", b, array);
            GameSprite.loadFrames(array);
        }
        ensureImage(b);
    }
    
    static void drawSprite(final int n, final int n2, final int n3, final int n4, final int n5, final int srcX, final int n6, final int n7, final Graphics graphics) {
        final short[] array = GameCanvas.imageCache[n5];
        // Skips silently while the slot's image is missing or still loading in the background.
        if (array == null) {
            return;
        }
        final TileMapView camera = GameCanvas.camera;
        int n8 = n;
        int n9 = n2;
        if (camera != null) {
            n8 -= camera.getViewX();
            n9 -= camera.getViewY();
        }
        // Drops sprites wholly outside the 96 × 65 screen once converted to view coordinates.
        if (n8 < 0 - n3 || n8 > 96 || n9 < 0 - n4 || n9 > 65) {
            return;
        }
        int n10 = n4;
        int n11 = n9;
        if (n11 < 0) {
            n10 += n11;
            n11 = 0;
        }
        graphics.setClip(n8, n11, n3, n10);
        final short n12 = array[array.length - 2];
        final short n13 = array[array.length - 1];
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        // Bit 0x4000 mirrors horizontally and 0x8000 vertically, and both together draw as a
        // 180-degree rotation. When mirrored, the source offset is measured from the opposite
        // sheet edge, n12 - srcX - n3, so the same frame rectangle still lands inside the clip.
        if ((n7 & 0x4000) != 0x0 && (n7 & 0x8000) != 0x0) {
            directGraphics.drawPixels(array, true, 0, n12, n8 - (n12 - srcX - n3), n9 - (n13 - n6 - n4), n12, n13, 180, 4444);
        }
        else if ((n7 & 0x4000) != 0x0) {
            directGraphics.drawPixels(array, true, 0, n12, n8 - (n12 - srcX - n3), n9 - n6, n12, n13, 8192, 4444);
        }
        else if ((n7 & 0x8000) != 0x0) {
            directGraphics.drawPixels(array, true, 0, n12, n8 - srcX, n9 - (n13 - n6 - n4), n12, n13, 16384, 4444);
        }
        else {
            directGraphics.drawPixels(array, true, 0, n12, n8 - srcX, n9 - n6, n12, n13, 0, 4444);
        }
    }
    
    /**
     * Keeps imageCache[0], the sheet the HUD and result screens draw from, and empties slots 1 to
     * 9. Every variant record is reset to 0.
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
     * Chunk 29 + n holds the camera data, 36 + n the level's cell table and sprite entries, and 43
     * the entries shared by all levels.
     */
    void loadLevel(final int n) {
        final short[] image = loadImage(this.levelTiles[n], -1);
        System.gc();
        final byte[] array = new byte[3000];
        final byte[] array2 = new byte[2000];
        readResourceChunk("/data.bin", 29 + n, array);
        GameCanvas.camera = new TileMapView(image, array);
        readResourceChunk("/data.bin", 36 + n, array2);
        // The level chunk starts with 4 skipped bytes, then a 2-byte header length and the header
        // itself.
        int n2 = 4;
        final short readShort = readShort(array2, n2);
        n2 += 2;
        this.readLevelHeader(array2, n2);
        int n5 = n2 + readShort;
        // A 2-byte field before the sprite count is skipped.
        readShort(array2, n5);
        n5 += 2;
        byte[] array3 = null;
        int n3 = 0;
        short n4 = 0;
        if (array3 == null) {
            array3 = new byte[500];
            // The shared chunk's own 2-byte count is kept in n4 and left out of n3.
            n3 = readResourceChunk("/data.bin", 43, array3) - 2;
            n4 = readShort(array3, 0);
        }
        // shared sprite entries are placed in front of the level's own entries
        GameCanvas.levelData = new byte[this.skipEntries(array2, n5, n4) + n3];
        GameCanvas.levelData[0] = array2[n5];
        GameCanvas.levelData[1] = array2[n5 + 1];
        System.arraycopy(array3, 2, GameCanvas.levelData, 2, n3);
        System.arraycopy(array2, n5 + 2, GameCanvas.levelData, 2 + n3, GameCanvas.levelData.length - 2 - n3);
        loadSprite(true, -1);
        GameSprite.camera = GameCanvas.camera;
        GameSprite.player = GameCanvas.player;
    }
    
    /**
     * Cell table: 2-byte cell width and height, a cell count byte, then per cell a count byte
     * followed by that many sprite indexes.
     */
    void readLevelHeader(final byte[] array, final int n) {
        int n3 = n;
        GameCanvas.cellWidth = readShort(array, n3);
        n3 += 2;
        GameCanvas.cellHeight = readShort(array, n3);
        n3 += 2;
        GameCanvas.cellCount = (short)(array[n3++] & 0xFF);
        GameCanvas.cellSpriteCounts = new short[GameCanvas.cellCount];
        GameCanvas.cellSpriteIds = new byte[GameCanvas.cellCount][];
        for (int i = 0; i < GameCanvas.cellCount; ++i) {
            GameCanvas.cellSpriteCounts[i] = (short)(array[n3++] & 0xFF);
            GameCanvas.cellSpriteIds[i] = new byte[GameCanvas.cellSpriteCounts[i]];
            System.arraycopy(array, n3, GameCanvas.cellSpriteIds[i], 0, GameCanvas.cellSpriteCounts[i]);
            n3 += GameCanvas.cellSpriteCounts[i];
        }
    }
    
    /**
     * The world is taken as 960 pixels wide. At cell size 96 × 57, a view at (200, 120) falls in
     * row 2 of 10 cells, column 2, index 22.
     */
    void setCell(final int n, final int n2) {
        GameCanvas.cellIndex = (short)(n2 / GameCanvas.cellHeight * (960 / GameCanvas.cellWidth) + n / GameCanvas.cellWidth);
    }
    
    void paintWorld(final int n, final int n2, final int n3, final int n4, final Graphics graphics) {
        this.setCell(n, n2);
        GameCanvas.visibleCount = 0;
        // Past the last listed cell nothing is drawn.
        if (GameCanvas.cellIndex >= GameCanvas.cellSpriteCounts.length) {
            return;
        }
        if (!GameCanvas.inGame) {
            // Every sprite applies its action and prepares its frame before any ticks, so all see
            // the same state within a frame.
            for (int i = 0; i < GameCanvas.cellSpriteCounts[GameCanvas.cellIndex]; ++i) {
                final GameSprite gameSprite = GameCanvas.sprites[GameCanvas.cellSpriteIds[GameCanvas.cellIndex][i]];
                if (gameSprite != null && gameSprite.isActive()) {
                    gameSprite.applyNextAction();
                    gameSprite.prepareFrame();
                    // visibleSprites has 30 slots, so a cell may list at most 30 active sprites.
                    GameCanvas.visibleSprites[GameCanvas.visibleCount++] = gameSprite;
                }
            }
            for (int j = 0; j < GameCanvas.cellSpriteCounts[GameCanvas.cellIndex]; ++j) {
                final GameSprite gameSprite2 = GameCanvas.sprites[GameCanvas.cellSpriteIds[GameCanvas.cellIndex][j]];
                if (gameSprite2 != null && gameSprite2.isActive()) {
                    gameSprite2.tick();
                }
            }
        }
        else {
            if (GameCanvas.hudSprite != null) {
                GameCanvas.hudSprite.prepareFrame();
                GameCanvas.hudSprite.tick();
            }
            for (int k = 0; k < GameCanvas.cellSpriteCounts[GameCanvas.cellIndex]; ++k) {
                final GameSprite gameSprite3 = GameCanvas.sprites[GameCanvas.cellSpriteIds[GameCanvas.cellIndex][k]];
                if (gameSprite3 != null && gameSprite3.isActive()) {
                    GameCanvas.visibleSprites[GameCanvas.visibleCount++] = gameSprite3;
                }
            }
        }
        sortSprites(0, GameCanvas.visibleCount - 1);
        for (int l = 0; l < GameCanvas.visibleCount; ++l) {
            GameCanvas.visibleSprites[l].render(n, n2, n + n3, n2 + n4, graphics);
        }
    }
    
    /**
     * The level's count includes the n2 shared entries, so only the first count - n2 entries here
     * are stepped over, each a 2-byte length and its bytes. With count 20 and 8 shared, 12 entries
     * are walked. Returns the size from the count through those entries, and sets spriteCount.
     */
    int skipEntries(final byte[] array, final int n, final int n2) {
        int n4 = n;
        GameCanvas.spriteCount = readShort(array, n);
        n4 += 2;
        for (int i = n2; i < GameCanvas.spriteCount; ++i) {
            final short readShort = readShort(array, n4);
            n4 += 2 + readShort;
        }
        return n4 - n;
    }
    
    /**
     * With b set, walks every entry once and loads the resources of every type. It creates only
     * entries whose second byte has bit 0x2, leaving the rest null for spawnSprite. With b
     * clear, it creates just the first entry at index n or later and returns it.
     */
    static GameSprite loadSprite(final boolean b, final int n) {
        final byte[] levelData = GameCanvas.levelData;
        int n2 = 0;
        GameCanvas.spriteCount = readShort(levelData, n2);
        n2 += 2;
        // The array is sized on the first call only; later calls fill slots in the same array.
        if (GameCanvas.sprites == null) {
            GameCanvas.sprites = new GameSprite[GameCanvas.spriteCount];
        }
        if (b) {
            // 12288 >> 8 is 48, the bar width, so the bar is full once every sprite is counted.
            // With 40 sprites the scale is 307, and 40 * 307 >> 8 = 47.
            GameCanvas.progressScale = 12288 / GameCanvas.spriteCount;
            GameCanvas.progress = 0;
        }
        for (int i = 0; i < GameCanvas.spriteCount; ++i) {
            final short short1 = readShort(levelData, n2);
            n2 += 2;
            n2 += short1;
            if (b || i >= n) {
                final byte[] array = new byte[short1];
                System.arraycopy(levelData, n2 - short1, array, 0, short1);
                final byte b2 = array[0];
                if (b) {
                    ensureSpriteType(b2);
                    if ((array[1] & 0x2) == 0x0) {
                        continue;
                    }
                }
                ensureSpriteType(b2);
                GameCanvas.sprites[i] = GameSprite.create(array);
                GameCanvas.sprites[i].activate();
                if (!b) {
                    return GameCanvas.sprites[i];
                }
                if (b) {
                    GameCanvas.progress = i + 1;
                    // Forces a paint so the loading bar advances while this runs on the game
                    // thread.
                    GameCanvas.instance.repaint();
                    GameCanvas.instance.serviceRepaints();
                }
            }
        }
        return null;
    }
    
    /**
     * Only types 25, 28 and 9 have templates, at rows 0, 1 and 2 of spriteTemplates.
     */
    static GameSprite createSprite(final byte b) {
        GameSprite gameSprite = null;
        int n = -1;
        switch (b) {
            case 25: {
                ensureSpriteType(b);
                n = 0;
                break;
            }
            case 28: {
                ensureSpriteType(b);
                n = 1;
                break;
            }
            case 9: {
                ensureSpriteType(b);
                n = 2;
                break;
            }
        }
        gameSprite = GameSprite.create(GameCanvas.spriteTemplates[n]);
        gameSprite.activate();
        return gameSprite;
    }
    
    /**
     * Level sprites are grouped by kind in consecutive blocks whose sizes are in
     * levelSpriteCounts. Kind 2 starts at 3 + 3 = 6 and covers indices 6 to 9. Returns the first
     * slot not yet created, after creating it, or the first inactive one, activated. Returns null
     * when the whole block is active.
     */
    static GameSprite spawnSprite(final int kind) {
        int n2 = 0;
        for (int i = 0; i < kind; ++i) {
            n2 += GameCanvas.levelSpriteCounts[i];
        }
        final int n = n2 + GameCanvas.levelSpriteCounts[kind];
        int n3 = 0;
        for (int j = n2; j < n; ++j) {
            if (GameCanvas.sprites[j] == null) {
                // An entry skipped at level load is created here from levelData on first use.
                loadSprite(false, j);
                n3 = 1;
            }
            else if (!GameCanvas.sprites[j].isActive()) {
                n3 = 1;
            }
            if (n3 != 0) {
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
     * Quicksort of visibleSprites[n..n2] by ascending floorY, with the last element as pivot.
     * Sprites standing lower on screen are rendered later and overlap those behind them.
     */
    public static void sortSprites(final int n, final int n2) {
        if (n2 <= n) {
            return;
        }
        int n3 = n - 1;
        int n4 = n2;
        final int floorY = GameCanvas.visibleSprites[n2].floorY;
        int i = 0;
        while (i == 0) {
            // The left scan needs no bound check: at the latest it stops at n2, the pivot, whose
            // floorY is not less than itself. The right scan stops at n.
            while (GameCanvas.visibleSprites[++n3].floorY < floorY) {}
            while (floorY < GameCanvas.visibleSprites[--n4].floorY && n4 != n) {}
            if (n3 < n4) {
                final GameSprite gameSprite = GameCanvas.visibleSprites[n3];
                GameCanvas.visibleSprites[n3] = GameCanvas.visibleSprites[n4];
                GameCanvas.visibleSprites[n4] = gameSprite;
            }
            else {
                i = 1;
                final GameSprite gameSprite2 = GameCanvas.visibleSprites[n3];
                GameCanvas.visibleSprites[n3] = GameCanvas.visibleSprites[n2];
                GameCanvas.visibleSprites[n2] = gameSprite2;
                sortSprites(n, n3 - 1);
                sortSprites(n3 + 1, n2);
            }
        }
    }
    
    /**
     * Little-endian, unlike DataInputStream.readShort: bytes 0x34, 0x12 give 0x1234.
     */
    static short readShort(final byte[] array, final int n) {
        return (short)((array[n + 1] & 0xFF) * 256 + (array[n] & 0xFF));
    }
    
    public static int random(final int n, final int n2) {
        // The result lies in [n, n2), so (3, 7) gives 3 to 6. n2 must exceed n.
        return Math.abs(GameCanvas.random.nextInt()) % (n2 - n) + n;
    }
    
    /**
     * Steps n by n3 within [0, n2), wrapping around: (0, 5, -1) gives 4 and (4, 5, 1) gives 0. n +
     * n3 must not fall below -n2.
     */
    static int cycle(final int n, final int n2, final int n3) {
        return (n + n3 + n2) % n2;
    }
    
    /**
     * Little-endian 32-bit read. Adding 256 undoes the sign extension of negative bytes, so bytes
     * FF 00 00 00 give 255.
     */
    static int readInt(final byte[] array, final int n) {
        int n2 = 0;
        for (int i = 3; i >= 0; --i) {
            n2 = (n2 << 8) + array[i + n];
            if (array[i + n] < 0) {
                n2 += 256;
            }
        }
        return n2;
    }
    
    /**
     * Resource layout is a 4-byte count, that many 4-byte offsets, then the data. Chunk n spans
     * offsets[n] to offsets[n+1], so n may be at most count - 2. Returns the chunk length, or 0
     * when opening, indexing or reading fails. The buffer must hold the whole chunk.
     */
    static int readResourceChunk(final String s, final int n, final byte[] array) {
        final byte[] array3 = new byte[4];
        try {
            final InputStream resourceAsStream = s.getClass().getResourceAsStream(s);
            resourceAsStream.read(array3);
            final int int1 = readInt(array3, 0);
            final int[] array4 = new int[int1];
            final byte[] array5 = new byte[4 * int1];
            resourceAsStream.read(array5);
            for (int i = 0; i < int1; ++i) {
                array4[i] = readInt(array5, 4 * i);
            }
            final int n2 = array4[n];
            final int n3 = array4[n + 1] - array4[n];
            // Offsets count from the start of the data area, where the stream already stands after
            // the table.
            resourceAsStream.skip(n2);
            final int read = resourceAsStream.read(array, 0, n3);
            resourceAsStream.close();
            if (read == n3) {
                return n3;
            }
        }
        catch (Exception ex) {}
        return 0;
    }
    
    static void loadDataFile(final String s) {
        final byte[] array2 = new byte[4];
        try {
            final InputStream resourceAsStream = s.getClass().getResourceAsStream(s);
            resourceAsStream.read(array2);
            final int int1 = readInt(array2, 0);
            final int[] array3 = new int[int1];
            final byte[] array4 = new byte[4 * int1];
            resourceAsStream.read(array4);
            for (int i = 0; i < int1; ++i) {
                array3[i] = readInt(array4, 4 * i);
            }
            // Bar fill is progress * scale >> 8, so 29 * 423 >> 8 = 47, just inside the 48-pixel
            // bar.
            GameCanvas.progressScale = 423;
            GameCanvas.progress = 0;
            final byte[] array5 = new byte[3000];
            // Reads chunks 0 to 28 back to back without skipping. This relies on chunk 0 starting
            // at offset 0 and the chunks being contiguous. Each chunk must fit the 3000-byte
            // buffer.
            for (int j = 0; j < 29; ++j) {
                resourceAsStream.read(array5, 0, array3[j + 1] - array3[j]);
                GameSprite.loadFrames(array5);
                GameCanvas.progress = j + 1;
                GameCanvas.instance.repaint();
                GameCanvas.instance.serviceRepaints();
            }
            resourceAsStream.close();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Left-pads with zeros to n2 characters, so (7, 2) gives "07". Longer numbers stay as they
     * are.
     */
    static String padNumber(final int n, final int n2) {
        String s;
        for (s = Integer.toString(n); s.length() < n2; s = new StringBuffer().append("0").append(s).toString()) {}
        return s;
    }
    
    /**
     * Full value used as the player's starting hp and the HUD bar maximum. The base comes from
     * typeBaseValues, is scaled by difficulty (1 leaves it unchanged), and is doubled for certain
     * variants. Player type 0, base 30, gets 40 on difficulty 0 and 20 on 2. Other types move the
     * other way: base 45 gives 30 and 67.
     */
    static int computeSpriteValue(final GameSprite gameSprite) {
        final short type = gameSprite.type;
        int n = GameCanvas.typeBaseValues[type];
        switch (GameCanvas.difficulty) {
            case 0: {
                if (type == 0) {
                    n = n * 4 / 3;
                    break;
                }
                n = n * 2 / 3;
                break;
            }
            case 2: {
                if (type == 0) {
                    n = n * 2 / 3;
                    break;
                }
                n = n * 3 / 2;
                break;
            }
        }
        if ((type == 12 && gameSprite.params[2] == 2) || (type == 2 && gameSprite.params[3] == 1) || type == 16) {
            n *= 2;
        }
        return n;
    }
    
    static {
        // Each frame takes 70 ms; secondTicks counts 10 frames.
        GameCanvas.frameDelay = 70;
        GameCanvas.secondTicks = 10;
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
        GameCanvas.visibleSprites = new GameSprite[30];
        GameCanvas.visibleCount = 0;
        // Base values by sprite type, used by computeSpriteValue.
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
