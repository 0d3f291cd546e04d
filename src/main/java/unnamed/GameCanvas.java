/*
 * Runs a whole game on one MIDP Canvas. A thread started by the constructor repeats handleInput,
 * update, repaint and serviceRepaints in frames of at least 50 ms until stopRequested is set, then
 * saves the player and destroys the app. The byte screen selects the top-level mode and, while it
 * is 5, the byte subScreen selects the in-game phase; setScreen and setSubScreen run each mode's
 * image loading and counter resets before switching. Key events only record an action code through
 * mapKey, and handleInput consumes it on the game thread. Scenes are built by initLevel from
 * ResourceLoader tables, advanced by updateGame and drawn in depth order by drawGame over a tile
 * back buffer that drawMap scrolls.
 */
package unnamed;

import act_02.Start;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Final Canvas that is also the Runnable of the game thread. Nearly all state is in public fields,
 * and the object is handed to Sprite2.setContext and returned by getInstance. Screen and sub
 * screen codes are plain bytes, so a number gets its meaning only from the switch statements in
 * handleInput, update and paint, and all three must be kept in step when a mode is added.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Tile bitmaps shared by all instances. drawTile reads entry solidTiles[ref] - 1, so
     * solidTiles holds 1-based indices into this array.
     */
    public static Image[] tileImages;
    /**
     * Maps a tile reference to a 1-based tileImages index. Its length is also the threshold
     * drawTiles uses: a non-zero reference whose absolute value is below the length is a single
     * tile, and one at or below minus the length selects a tileInfo row instead.
     */
    public byte[] solidTiles;
    /**
     * The level map, one signed byte per 16 px cell in row-major order, read at row * mapWidth +
     * col. A negative code reads the same tileAttrs pair as its absolute value but negates the
     * reference, which drawTile turns into a mirrored image.
     */
    public byte[] mapData;
    /**
     * Layered tile rows read at 127 - |reference|. Entry 0 is a kind, and kind 1 is skipped by
     * drawForegroundTile; entry 1 is the lower tile reference and entry 2 the upper one, both
     * passed on to drawTile.
     */
    public byte[][] tileInfo;
    /**
     * Two bytes per tile code: code c uses the pair starting at (|c| - 1) * 2, whose first byte is
     * the tile reference and whose second is the flags returned by getTileFlags. Map codes must be
     * non-zero wherever they are read, since code 0 would index -2.
     */
    public byte[] tileAttrs;
    /**
     * Ends the run loop, which then saves the player and destroys the app. It is set by
     * setScreen(4), by the exit prompt and by openMoreGames.
     */
    public boolean stopRequested = false;
    /**
     * When true, the next drawMap repaints every visible tile into the back buffer instead of
     * shifting the previous contents; drawMap clears it afterwards.
     */
    public boolean needRedraw = true;
    /**
     * Set by keyPressed and cleared after each processed frame; run only processes a frame when
     * this or alwaysRender is true.
     */
    public boolean inputPending = true;
    /**
     * Starts true, so run processes a frame every cycle whether or not a key arrived.
     */
    public boolean alwaysRender = true;
    public boolean onSlope = false;
    /**
     * Shared across instances. While true, updateCamera returns at once, so neither the follow
     * logic nor applyShake runs.
     */
    public static boolean cameraLocked = false;
    /**
     * Top-level mode read by the switch statements in handleInput, update and paint. setScreen
     * changes it together with that mode's setup, while handleInterruptKey writes it directly to
     * return to the mode saved in prevScreen.
     */
    public byte screen;
    /**
     * Task id last passed to startLoading. updateLoading and updateLogoLoad compare it with
     * ResourceLoader.STATE_SCENE and STATE_MENU to decide where to go once the loading bar is
     * full.
     */
    public byte loadTask;
    /**
     * In-game phase, read while screen is 5. setSubScreen runs a phase's setup, but several
     * handlers assign it directly (for example back to 2 from the pause menu), which skips that
     * setup.
     */
    public byte subScreen;
    /**
     * Map size in 16 px tiles, set by loadMapSize. As signed bytes they cap a map at 127 tiles,
     * 2032 px, per side.
     */
    public byte mapHeight;
    public byte mapWidth;
    /**
     * Pixel step added to the camera and to player.prevX/prevY per shake frame; applyShake negates
     * it after each use, so the view jitters back and forth.
     */
    public byte shakeOffsetX;
    public byte shakeOffsetY;
    /**
     * Event to run next, -1 meaning none. runPendingAction turns any other value into sub screen
     * 4, whose setup copies it into player.sequence, and then clears it.
     */
    public byte pendingAction = -1;
    /**
     * Scene last built by initLevel, -1 before the first one. Many per-level branches in drawing,
     * triggers and finishStage compare it with fixed scene numbers.
     */
    public byte levelId = -1;
    /**
     * Spawn index into ResourceLoader.spawnPoints used by resetLevelState. It is set to 0 for new
     * starts and to column 5 of a trigger zone when a trigger changes the scene.
     */
    public byte selectedIndex = -1;
    /**
     * Scene waiting to be loaded, -1 when none. checkSceneChange starts loading whenever it is not
     * -1, setSubScreen(2) builds it, and updateLoading resets it to -1 afterwards so it loads only
     * once.
     */
    public byte sceneId = -1;
    public byte menuState;
    /**
     * Screen saved by hideNotify before it switches to the interrupt screen; handleInterruptKey
     * restores it.
     */
    public byte prevScreen = 0;
    /**
     * Index into ResourceLoader.dialogTexts of the dialog being typed; drawDialog draws nothing
     * when it is -1.
     */
    public short dialogIndex;
    /**
     * Per-mode frame counter, cleared by every setScreen and setSubScreen call and counted up by
     * updateSplash and by sub screen 4.
     */
    public short screenTimer = 0;
    /**
     * Frames of shake left on each axis; applyShake stops moving an axis when its count reaches 0.
     */
    public short shakeStepsX;
    public short shakeStepsY;
    /**
     * How far the camera's x position trails the player. updateCamera eases it up by 6 px per
     * frame to a cap of 130. With facingBits 1 the player sits 240 - cameraOffsetX px from the
     * left edge, otherwise cameraOffsetX px from it.
     */
    public short cameraOffsetX;
    /**
     * Tick counter of the current camera path, reset to 0 when the path ends.
     */
    public short animTick = 0;
    /**
     * Y position of scrolling text. scrollText moves it up by scrollSpeed per frame and puts it
     * back to 320, the bottom of the 240 x 320 screen, once all lines have left the top.
     */
    public short scrollY = 320;
    /**
     * Row of ResourceLoader.cameraPaths played while the sub screen is 8.
     */
    public short cameraPathIndex;
    /**
     * Index shared by several cycling effects (colorCycleTable, blinkColors and waveTable). Each
     * user wraps it at its own table length, so effects drawn in the same frame advance it
     * together.
     */
    public int colorCycle = 0;
    /**
     * Half-height of the opening wipe in pixels. setScreen(6) sets it to 9, and drawWipe grows it
     * by 9 per frame until it is clamped at 164; play input is accepted only once it equals 164.
     */
    public int wipeHeight = 9;
    /**
     * Frames counted by updateCameraPause; endTransition resets it.
     */
    public int frameTicks;
    /**
     * Number of characters of the dialog text shown so far by drawTypewriter. advanceDialog
     * compares it with the full length to decide whether the dialog may close.
     */
    public int typedChars = 0;
    /**
     * World pixel position of the top-left corner of the 240 x 320 view.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Camera position at the end of the last drawMap. The difference from the current camera tells
     * drawMap how far to shift the back buffer.
     */
    public int prevCameraX;
    public int prevCameraY;
    /**
     * Visible tile range computed by updateTileBounds: the starts are inclusive and clamped at 0,
     * the ends are exclusive and clamped at the map size.
     */
    public int tileStartX;
    public int tileEndX;
    public int tileStartY;
    public int tileEndY;
    /**
     * Action code from mapKey, 0 when none. Most handlers clear it after one use through
     * keyReleased; during play it stays set, so a held key keeps acting.
     */
    public int keyAction;
    /**
     * Last key code received; keyReleased resets it to 0.
     */
    public int rawKey;
    public int pendingIndex = -1;
    /**
     * Option highlighted on the main menu and the pause menu. drawLoading also shifts its runner
     * sprite down 18 px per option.
     */
    public int selectedOption;
    /**
     * Grid cursor shared by all menus; moveCursor clamps rows and wraps columns.
     */
    public int cursorColumn;
    public int cursorRow;
    /**
     * Loadout choices for the two rows of the selection page, each 0 to 2. selectedIndices
     * receives them when a stage starts, and resetLevelState copies selectedSlotA into
     * player.variant.
     */
    public int selectedSlotA;
    public int selectedSlotB;
    /**
     * Main menu index 0 to 5, stepped with wrap-around by incScroll and decScroll.
     */
    public int scrollIndex;
    /**
     * Signals that a camera or event transition may close. Once it is true, drawCameraBars and
     * drawEventBars shrink their bars and then call endTransition, which clears it.
     */
    public boolean fadeComplete = false;
    /**
     * The single canvas, set by the constructor and returned by getInstance.
     */
    public static GameCanvas instance = null;
    public static Font uiFont;
    /**
     * Loader and store for level tables, images, music and saves; created in the constructor and
     * used by every phase.
     */
    public ResourceLoader world;
    /**
     * Creatures of the current scene in update and draw order: type-1 Boss objects for this
     * scene's enemy spawns, then type-2 Boss objects for each extra enemy, then the player last.
     * attackEnemies relies on the player being the final entry.
     */
    public Creature[] actors;
    public Player2 player;
    /**
     * Pickup objects built from ResourceLoader.pickupData, or null when the scene has none.
     */
    public Pickup[] projectiles;
    /**
     * Pools of ten shots each, allocated empty here and filled by startNewGame. clearShots walks
     * both pools with playerShots.length, so the two must keep the same size.
     */
    public Enemy[] playerShots = new Enemy[10];
    public Enemy[] enemyShots = new Enemy[10];
    /**
     * Npc groups built by initNpcs with kinds 1 to 5; each is null when the scene's data for it is
     * missing.
     */
    public Npc[] treasures;
    public Npc[] potions;
    public Npc[] crystals;
    public Npc[] scrollItems;
    public Npc[] gates;
    public Npc[] levers;
    /**
     * Sprite groups built by initSprites with sub types 0 (walls), 1 (spikes), 2 (platforms) and 3
     * (trap boxes).
     */
    public Sprite[] walls;
    public Sprite[] spikes;
    public Sprite[] platforms;
    public Sprite[] trapBoxes;
    /**
     * PathMover groups: movingBlocks are built with second argument 0 and fallingBlocks with 100.
     * resetLevelState sets both to null before initSprites rebuilds them.
     */
    public PathMover[] movingBlocks;
    public PathMover[] fallingBlocks;
    public Walker[] decorations;
    /**
     * Five Bullet slots, filled by startNewGame and updated in several sub screens.
     */
    public Bullet[] shots = new Bullet[5];
    /**
     * Five Prize slots used as a particle pool. initDecorations refills it with new objects for
     * each scene, and spawnParticle takes the first inactive slot.
     */
    public Prize[] particles = new Prize[5];
    /**
     * Off-screen image holding the tile layer. drawMap scrolls and patches it through backGraphics
     * and then copies it to the screen; neither is created in this class, so both must be set
     * before play is drawn.
     */
    public Image backBuffer = null;
    public Graphics backGraphics = null;
    public Image spareImage;
    /**
     * Entries 0, 1, 2, 3 and 7 are drawn directly by the splash, title, logo and prompt screens;
     * drawLogo nulls the whole array when the logo ends.
     */
    public Image[] menuImages = new Image[13];
    public Image[] commonSprite = new Image[23];
    public Image[] itemSprite = new Image[13];
    public Image[] storySprite = new Image[1];
    public Image[] mainMenuSprite = new Image[3];
    public Image[] effectSprite = new Image[4];
    public Image[] winImages = new Image[2];
    public Image[] hudSprite = new Image[4];
    public Image[] dialogImages = new Image[2];
    public Image[] overlaySprite = new Image[4];
    public Image[] levelTransitionSprite = new Image[4];
    public Image[] selectImages = new Image[18];
    public Image[] roleImages = new Image[6];
    public Image cachedImage;
    /**
     * Prefix of the dialog text typed so far, rebuilt each frame by drawTypewriter.
     */
    public String currentLine = null;
    /**
     * Set to true by startNewGame and finishStage, and to false when a scene with an intro event
     * is entered.
     */
    public boolean stageFlag = true;
    /**
     * Row into unlockFlags, unlockedSlots, saveProgress and player.rewardFlags, 0 to 2. The
     * difficulty menu sets it to the chosen row, and the win sub screen may move it on.
     */
    public byte saveSlot = 0;
    /**
     * Direction of the scroll panel on the attributes screen: updatePanel moves panelOffset down
     * while it is true and up while it is false.
     */
    public boolean panelOpen = false;
    /**
     * Number of spike sprites in the scene, set by initSprites.
     */
    public byte trapCount;
    /**
     * True once the current page is fully typed. drawTypewriter then shows lastCharIndex + 1
     * characters instead of adding one per frame.
     */
    public boolean typewriterWait = false;
    /**
     * Rows scrolled past in the current dialog; each step extends the typing limit in
     * drawTypewriter by charsPerLine characters.
     */
    public byte typeStep = 0;
    /**
     * Counter with several uses: bar height in camera transitions, frames counted after the result
     * slide, and the gate before result keys act (30 or more).
     */
    public short fadeOffset = 0;
    /**
     * First dialog row shown, and index of the last row split from the typed text. advanceDialog
     * scrolls while rows remain below the visible page.
     */
    public byte textLineStart;
    public byte textLineCount;
    /**
     * Whether drawDialog paints the typewriter box.
     */
    public boolean dialogVisible = false;
    /**
     * Controls the music calls: hideNotify and the interrupt resume only stop or restart music
     * when it is true, and the sound prompt calls stopMusic when it is true and playMusic
     * otherwise.
     */
    public boolean isPaused = false;
    /**
     * When true, resetLevelState keeps the player's current position for one scene and then clears
     * the flag.
     */
    public boolean skipNextInit = false;
    /**
     * Per-difficulty values: when a difficulty row is chosen, costTable[row] is subtracted from
     * Player2.stats[11] and rewardTable[row] is stored in Player2.stats[3].
     */
    public byte[] costTable;
    public byte[] rewardTable;
    /**
     * Set after failing a stage; the next stage start from the selection page builds a new player
     * from the saved data and clears it.
     */
    public boolean needsReset;
    /**
     * Set by drawStory after 288 frames; updateStory then resets the story and returns to the main
     * menu.
     */
    public boolean introDone;
    /**
     * Pixels per frame by which scrollText moves text upward.
     */
    public short scrollSpeed;
    /**
     * Per-difficulty lock, 0 for open and -1 for locked. Only row 0 starts open, and a win opens
     * the next row.
     */
    public static short[] unlockFlags;
    /**
     * Marks whether a save slot has already opened the next one, so a second win on the same slot
     * does not move saveSlot on again.
     */
    public static short[] unlockedSlots;
    /**
     * Set to 64 by drawLoading when the bar fills on screen 12; updateLogoLoad acts on it.
     */
    public int fadeTimer;
    /**
     * Frame counter for the exit marker in drawPopups, which skips the marker on every fifth
     * frame.
     */
    public int blinkCounter;
    /**
     * Frames the player's popup text has been shown; the text flashes for 16 frames and is then
     * cleared together with player.popupKind.
     */
    public int flashCounter;
    /**
     * Counts 0 to 14 on the main menu.
     */
    public int animFrame;
    /**
     * Index into the rows of main menu arrow offsets, cycling 0 to 7; static, so it keeps its
     * value between visits.
     */
    public static int scrollFrame;
    /**
     * Frame of the loading and difficulty cursor animation, wrapping at the length of
     * ResourceLoader.animSequences[4][19].
     */
    public int animIndex;
    /**
     * Index into flashTable for the blink of the result prompt.
     */
    public int barAnimIndex;
    /**
     * Nine-frame blink pattern, 0 for four frames and 1 for five, so the prompt is visible on five
     * of every nine frames.
     */
    public byte[] blinkTable;
    /**
     * Story screen scroll: rollOffsetY drops by 1 every second frame down to -64, and rollTime
     * counts frames, which also moves the text up 1 px per frame.
     */
    public int rollOffsetY;
    public int rollTime;
    public int[] flashTable;
    /**
     * X progress of the result and fail panels, +8 per frame while slideIn is true. The panels
     * stop only when it equals exactly 184 (23 frames), so the step must divide 184.
     */
    public int slideOffset;
    /**
     * True while the result or fail panels slide in; keys on the fail screen are ignored until it
     * turns false.
     */
    public boolean slideIn;
    /**
     * Eight RGB values with each colour repeated, so a colour cycled once per frame changes every
     * two frames through red, green, blue and yellow.
     */
    public static final int[] colorCycleTable;
    /**
     * Scroll position of the list on the attributes panel, moved 3 px per frame toward cursorRow *
     * 27 by updatePanel.
     */
    public int panelOffset;
    /**
     * Per save slot, 13 stage states where 0 is open and -1 locked; only stage 0 starts open. The
     * stage grid reads entries 0 to 11, and finishing scene 7 opens entry 11.
     */
    public static byte[][] saveProgress;
    public byte selectMode;
    /**
     * Text table read at fixed offsets: 0-11 stage briefs, 12-23 their second texts, 24-25 soft
     * key labels, 26 a loadout label, 27 a caption prefix, 28-39 stage titles, 40-43 stat labels,
     * 46-57 scroll descriptions and 58-59 panel headings. Entries passed to splitLines end each
     * line with '&'.
     */
    public static final String[] stringTable;
    /**
     * Lines of the chosen stage's two texts, split by handleMapSelectKey and drawn on the stage
     * info page.
     */
    public static String[] infoLines;
    public static String[] infoLinesB;
    /**
     * Scene id for each of the 12 stage grid cells, indexed by 3 * row + column.
     */
    public static final byte[] stageIds;
    /**
     * Per loadout row and choice, the width in pixels of the upgrade bar on the loadout page; 0
     * draws no bar.
     */
    public static int[][] upgradeLevels;
    /**
     * The two loadout choices, copied from selectedSlotA and selectedSlotB when a stage starts.
     */
    public static byte[] selectedIndices;
    /**
     * Grid cell chosen on the stage map, 3 * cursorRow + cursorColumn.
     */
    public int selectedStage;
    /**
     * Attributes panel page: 1 shows stats and 2 the scroll list. Being static, it keeps its value
     * between openings, though setSubScreen(15) resets it to 1.
     */
    public static byte subMenuMode;
    /**
     * Eight-frame bob of 2 px for the left and right arrows; the right arrow subtracts the value,
     * so both move outward together.
     */
    public byte[] waveTable;
    public static final int[] blinkColors;
    /**
     * Characters per dialog row; drawDialogBox breaks rows by it and drawTypewriter sizes pages by
     * it.
     */
    public byte charsPerLine;
    /**
     * Last character index of the current page, kept so that a waiting typewriter shows the page
     * up to and including it.
     */
    public int lastCharIndex;
    /**
     * Portrait choice passed through drawTypewriter to drawDialogBox, which draws portrait frame 0
     * to 3 and no portrait for other values.
     */
    public short dialogX;
    /**
     * Loading handshake: drawLoading sets it to 10 when the bar is full, and updateLoading then
     * enters play and resets it.
     */
    public int waitCounter;
    /**
     * Width of the loading bar in pixels, 0 to 274. It grows 5 px per frame while
     * ResourceLoader.running is true and 2 px otherwise.
     */
    public int loadProgress;
    /**
     * When true, drawLoading still advances the bar but draws nothing.
     */
    public boolean skipBackground;
    public static String[] creditsText;
    /**
     * Chooses the second form of the exit prompt, whose keys call openMoreGames or stop the game
     * instead of asking for confirmation.
     */
    public boolean showMoreGames;
    /**
     * Frames the roll logo has run; drawLogo ends the logo after rollSequence.length - 1 frames.
     * Static and never reset in this class.
     */
    public static int introTimer;
    /**
     * Source rectangles (x, y, width, height) of logo pieces, looked up by getLogoPiece at |index|
     * - 1.
     */
    private final short[][] rollLogoPieces;
    private int rollIndex;
    /**
     * Frame index into rollLogoParts per tick: frame 0 for the first 11 ticks, then frames 1 to 33
     * in order, then frame 33 repeated to the end.
     */
    private final byte[] rollSequence;
    /**
     * Per logo frame, groups of four shorts: a 1-based image number, a piece index, and an x and y
     * offset; a frame holds one to three groups. Offsets of 300 put a piece off screen.
     */
    private final short[][] rollLogoParts;
    /**
     * Foreground marks for one frame, indexed [column - cameraX / 16][row - cameraY / 16].
     * drawGame clears it, the draw helpers mark tiles behind certain sprites, and
     * drawForegroundTiles redraws the marked tiles on top.
     */
    public boolean[][] visibleTiles;
    /**
     * Shared four-int rectangle returned by tileRect; each call overwrites it, so a caller must
     * use the result before the next call.
     */
    public int[] hitRectBuffer;
    /**
     * Height of the black bars drawn by drawEventBars.
     */
    public int fadeBarHeight;
    public int blinkIndex;
    /**
     * Result of the last attackEnemies call.
     */
    public boolean enemyHit;
    /**
     * Row of ResourceLoader.questTable matched by the last getQuestZone call.
     */
    public int questIndex;
    public int scriptZone;
    /**
     * drawZoneLabel shows the zone label only in frames where floatTextPending was set and clears
     * it each time; floatTextVisible turns false after the label's 11 frames and stays false.
     */
    public boolean floatTextPending;
    public boolean floatTextVisible;
    public int[][] stageRects;
    /**
     * Scratch copy of the first five values of one stageRects row, written by hitsStageZone and
     * read by drawZoneLabel for the label's y position and text index.
     */
    public int[] stageRect;
    /**
     * Tick and frame counters of the zone label; the frame advances on every second tick.
     */
    public int floatTextTimer;
    public int floatTextFrame;

    static {
        // These static tables are shared by all instances and keep their values while the app
        // runs; only difficulty 0 and stage 0 of each save slot start unlocked.
        unlockFlags = new short[]{0, -1, -1};
        unlockedSlots = new short[]{-1, -1, -1};
        colorCycleTable = new int[]{16711680, 16711680, 65280, 65280, 255, 255, 16776960, 16776960};
        saveProgress = new byte[][]{
                {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
                {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1},
                {0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}};
        stringTable = new String[]{"\u4e0e\u5e08\u5085\u534a\u85cf\u5206\u5934\u6f5c\u5165\u8840&\u8272\u9ad8\u5854\u5e76\u5728\u51fa\u53e3\u4f1a\u5408\u3002&",
                "\u6d88\u706d\u5854\u5185\u5de1\u903b\u7684\u56db\u53ea\u6df1&\u6e0a\u5de8\u517d\u3002&",
                "\u627e\u5230\u4e24\u5f20\u8eab\u4efd\u9a8c\u8bc1\u5149\u76d8&\u5e76\u5f00\u542f\u5927\u95e8\u3002&",
                "\u627e\u5bfb\u5e08\u5085\u534a\u85cf\u7684\u8e2a\u8ff9\u5e76&\u5546\u91cf\u4e0b\u4e00\u6b65\u8ba1\u5212\u3002&",
                "\u5728\u5854\u7684\u9876\u5c42\u548c\u5e95\u5c42\u5206\u79bb&\u524d\u5230\u8fbe\u5854\u9876\u3002&",
                "\u6d88\u706d\u6240\u6709\u5e7b\u672f\u5e08\u4ee5\u89e3\u9664&\u8ff7\u5e7b\u7ed3\u754c\u3002&",
                "\u627e\u5230\u5e76\u5173\u95ed\u6240\u6709\u4e3a\u9b54\u5854&\u63d0\u4f9b\u52a8\u529b\u7684\u5f00\u5173\u3002&",
                "\u63a2\u7d22\u5f3a\u5927\u9b54\u529b\u7684\u6765\u6e90\u5e76&\u627e\u5230\u89e3\u9664\u7684\u65b9\u6cd5\u3002&",
                "\u4e0e\u5e08\u5085\u534a\u85cf\u5206\u5934\u884c\u52a8\u5e76&\u627e\u5230\u6f5c\u5165\u5929\u53f0\u7684\u5165\u53e3\u3002&",
                "\u5c3d\u5feb\u627e\u5230\u5e76\u63f4\u52a9\u53ea\u8eab\u9762&\u5bf9\u9b54\u738b\u7684\u5e08\u5085\u534a\u85cf\u3002&",
                "\u6253\u5012\u5b88\u62a4\u9b54\u738b\u7684\u5492\u6028\u672f&\u58eb\u3002&",
                "\u4e0e\u9b54\u738b\u8fdc\u5415\u667a\u51b3\u4e00\u6b7b\u6218\u3002&",
                "\u8fde\u7eed\u7528\u5fcd\u8005\u9556\u6d88\u706d6\u4e2a&\u654c\u4eba\u3002&",
                "\u53d7\u4f24\u6b21\u6570\u5c0f\u4e8e1\u6b21\u3002&",
                "\u6574\u4e2a\u4efb\u52a1\u4f7f\u7528\u65f6\u95f4\u4f4e\u4e8e&3\u5206\u949f\u3002&",
                "\u8fde\u7eed\u7528\u56de\u65cb\u9556\u6d88\u706d5\u4e2a&\u654c\u4eba\u3002&",
                "\u53d7\u4f24\u6b21\u6570\u5c0f\u4e8e3\u6b21\u3002&",
                "\u6574\u4e2a\u4efb\u52a1\u672a\u4f7f\u7528\u8fdc\u7a0b\u6b66&\u5668\u3002&",
                "\u6574\u4e2a\u4efb\u52a1\u4f7f\u7528\u65f6\u95f4\u4f4e\u4e8e&3\u5206\u949f\u3002&",
                "\u6574\u4e2a\u4efb\u52a1\u672a\u4f7f\u7528\u8fd1\u6218\u6b66&\u5668\u3002&",
                "\u8fde\u7eed\u7528\u7206\u708e\u96f7\u6d88\u706d6\u4e2a&\u654c\u4eba\u3002&",
                "\u53d7\u4f24\u6b21\u6570\u5c0f\u4e8e3\u6b21\u3002&",
                "\u6574\u4e2a\u4efb\u52a1\u4f7f\u7528\u65f6\u95f4\u4f4e\u4e8e&3\u5206\u949f\u3002&",
                "\u6574\u4e2a\u4efb\u52a1\u672a\u4f7f\u7528\u8fdc\u7a0b\u6b66&\u5668\u3002&", "\u6267\u884c",
                "\u53d6\u6d88", "\u719f\u7ec3\u5ea6", "\u4efb\u52a1", "\u6f5c\u5165\u8840\u8272\u9ad8\u5854",
                "\u6d88\u706d\u56db\u4e2a\u6df1\u6e0a\u5de8\u517d", "\u627e\u52302\u5f20\u9a8c\u8bc1\u5149\u76d8",
                "\u4e0e\u534a\u85cf\u4f1a\u5408", "\u5feb\u901f\u5230\u8fbe\u5854\u9876",
                "\u6d88\u706d\u6240\u6709\u5e7b\u672f\u5e08", "\u5173\u95ed\u6240\u6709\u52a8\u529b\u5f00\u5173",
                "\u63a2\u7d22\u9b54\u529b\u7684\u6765\u6e90", "\u627e\u5230\u5929\u53f0\u7684\u5165\u53e3",
                "\u4e0e\u534a\u85cf\u4f1a\u5408", "\u6253\u5012\u5492\u6028\u672f\u58eb",
                "\u6253\u5012\u9b54\u738b\u8fdc\u5415\u667a", "\u4f53\u529b", "\u5fcd\u672f", "\u653b\u51fb",
                "\u9632\u5fa1", "12", "/", "\u589e\u52a0\u5fcd\u8005\u9556&\u7684\u653b\u51fb\u529b\u3002&",
                "\u589e\u52a0\u6700\u5927\u751f&\u547d\u503c\u3002&",
                "\u589e\u52a0\u751f\u547d\u6062&\u590d\u901f\u5ea6&",
                "\u589e\u52a0\u56de\u65cb\u9556&\u7684\u653b\u51fb\u529b\u3002&",
                "\u589e\u52a0\u9632\u5fa1\u529b\u3002&", "\u589e\u52a0\u9b54\u6cd5\u6062&\u590d\u901f\u5ea6\u3002&",
                "\u589e\u52a0\u751f\u547d\u6062&\u590d\u901f\u5ea6\u3002&",
                "\u589e\u52a0\u8fd1\u6218\u653b\u51fb&\u529b\u3002&",
                "\u589e\u8fdb\u7206\u708e\u96f7&\u7684\u653b\u51fb\u529b\u3002&",
                "\u51cf\u5c11\u56de\u65cb\u9556&\u7684\u9b54\u6cd5\u6d88\u8017&",
                "\u51cf\u5c11\u5fcd\u8005\u9556&\u7684\u9b54\u6cd5\u6d88\u8017\u3002&",
                "\u51cf\u5c11\u7206\u708e\u96f7&\u7684\u9b54\u6cd5\u6d88\u8017\u3002&", "\u57fa\u672c\u5c5e\u6027",
                "\u67e5\u770b\u5377\u8f74"};
        int[] paletteColors = {12170663, 10326645, 8416336, 10326645};
        stageIds = new byte[]{0, 4, 9, 14, 17, 2, 5, 10, 12, 19, 7, 3};
        upgradeLevels = new int[2][3];
        selectedIndices = new byte[2];
        blinkColors = new int[]{16711680, 16711680, 65280, 65280, 255, 255, 16776960, 16776960};
        // Credit lines drawn by drawTextScreen in mode 1 and scrolled by scrollText on screen 3.
        creditsText = new String[]{"\u6837\u4f8b\u6570\u7801\u80a1\u4efd",
                "\u516c\u53f8\u4e3a<<\u5fcd\u8005\u51b2\u51fb>>\u6e38",
                "\u620f\u7684\u8f6f\u4ef6\u8457\u4f5c\u6743\u4eba\u3002",
                "\u6837\u4f8b\u6570\u7801\u80a1\u4efd",
                "\u516c\u53f8\u5728\u4e2d\u56fd\u5927\u9646\u4ece\u4e8b\u672c",
                "\u6e38\u620f\u7684\u5546\u4e1a\u8fd0\u8425\u3002\u6837\u4f8b",
                "\u6570\u7801\u80a1\u4efd\u516c\u53f8",
                "\u540c\u65f6\u8d1f\u8d23\u5904\u7406\u672c\u6e38\u620f\u8fd0",
                "\u8425\u7684\u76f8\u5173\u5ba2\u6237\u670d\u52a1\u53ca\u6280", "\u672f\u652f\u6301\u3002",
                "\u5ba2\u670d\u7535\u8bdd:4000000000", "\u5ba2\u670d\u90ae\u7bb1:", "support@mail.example"};
        int[] directionOffsets = {-1, 0, 1, 0, 0, -1, 0, 1};
    }

    /**
     * Fills the per-instance tables, then sets up the display, the loader, the first screen and
     * the game thread, in that order.
     */
    public GameCanvas() {
        costTable = new byte[]{0, 4, 6};
        rewardTable = new byte[]{50, 60, 70};
        needsReset = false;
        introDone = false;
        scrollSpeed = 2;
        fadeTimer = 0;
        blinkCounter = 0;
        flashCounter = 0;
        String[] menuLabels = {"任务开始", "更多游戏", "游戏设置", "帮助信息", "关于内容", "退出游戏"};
        animIndex = 0;
        blinkTable = new byte[]{0, 0, 0, 0, 1, 1, 1, 1, 1};
        flashTable = new int[]{0, 0, 0, 0, 1, 1, 1, 1, 1};
        slideOffset = 0;
        selectMode = 0;
        waveTable = new byte[]{-2, -2, -2, -2, 0, 0, 0, 0};
        charsPerLine = 9;
        lastCharIndex = 0;
        waitCounter = 0;
        loadProgress = 0;
        skipBackground = false;
        showMoreGames = false;
        rollLogoPieces = new short[][]{{0, 0, 51, 60}, {0, 0, 49, 29}, {0, 0, 48, 29}, {0, 0, 48, 46}, {0, 0, 46, 46}, {0, 0, 47, 40}, {0, 0, 48, 72}, {0, 0, 51, 60}};
        rollSequence = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33, 33};
        rollLogoParts = new short[][]{
                {4, 4, 13, 80, 2, 2, 64, 89, 3, 3, 116, 88},
                {4, 4, 13, 80, 2, 2, 64, 97, 3, 3, 116, 91},
                {4, 4, 13, 92, 2, 2, 64, 106, 3, 3, 116, 100},
                {4, 4, 13, 94, 2, 2, 64, 108, 3, 3, 116, 102},
                {4, 4, 300, 300, 2, 2, 300, 300, 3, 3, 300, 300},
                {8, 8, 62, 73},
                {7, 7, 64, 80},
                {1, 1, 62, 72},
                {4, 4, 300, 300, 2, 2, 300, 300, 3, 3, 300, 300},
                {8, 8, 62, 73},
                {7, 7, 64, 80, 8, 8, 114, 73},
                {1, 1, 62, 72, 7, 7, 116, 80},
                {8, 8, 10, 73, 1, 1, 114, 72},
                {7, 7, 11, 80, 8, 8, 62, 73},
                {1, 1, 10, 72, 7, 7, 64, 80, 8, 8, 114, 73},
                {1, 1, 62, 72, 7, 7, 116, 80},
                {8, 8, 10, 73, 1, 1, 114, 72},
                {7, 7, 11, 80, 8, 8, 62, 73},
                {1, 1, 10, 72, 4, 4, 66, 94, 8, 8, 114, 73},
                {4, 4, 66, 92, 7, 7, 116, 80},
                {8, 8, 10, 73, 4, 4, 66, 83, 1, 1, 114, 72},
                {7, 7, 11, 80, 4, 4, 66, 79},
                {1, 1, 10, 72, 4, 4, 66, 75, 8, 8, 114, 73},
                {4, 4, 66, 76, 7, 7, 116, 80},
                {6, 6, 12, 103, 4, 4, 66, 80, 1, 1, 114, 72},
                {6, 6, 12, 101, 4, 4, 66, 80},
                {6, 6, 12, 92, 4, 4, 66, 80, 8, 8, 114, 73},
                {6, 6, 12, 88, 4, 4, 66, 80, 7, 7, 116, 80},
                {6, 6, 12, 84, 4, 4, 66, 80, 1, 1, 114, 72},
                {6, 6, 12, 83, 4, 4, 66, 80},
                {6, 6, 12, 89, 4, 4, 66, 80, 5, 5, 116, 102},
                {6, 6, 12, 89, 4, 4, 66, 80, 5, 5, 116, 100},
                {6, 6, 12, 89, 4, 4, 66, 80, 5, 5, 116, 91},
                {6, 6, 12, 88, 4, 4, 66, 80, 5, 5, 118, 86}};
        // Marks cover the first 12 columns and 14 rows counted from the camera tile;
        // markForegroundTiles skips tiles beyond them.
        visibleTiles = new boolean[12][14];
        hitRectBuffer = new int[4];
        fadeBarHeight = 0;
        blinkIndex = 0;
        enemyHit = false;
        floatTextPending = false;
        // Starts true so the first zone label can be shown.
        floatTextVisible = true;
        // each zone: x, y, width, height, label index, level id
        stageRects = new int[][]{
                {336, 204, 64, 84, 0, 0},
                {688, 97, 80, 79, 1, 0},
                {1024, 97, 64, 64, 2, 0},
                {1195, 150, 45, 80, 3, 0},
                {1274, 114, 45, 108, 4, 0},
                {1376, 224, 64, 64, 5, 8}};
        stageRect = new int[6];
        floatTextTimer = 0;
        floatTextFrame = 0;
        // Full-screen mode; all drawing below hard-codes a 240 x 320 canvas.
        this.setFullScreenMode(true);
        // Assigned before Sprite2.setContext, so that call receives this canvas rather than null.
        instance = this;
        world = new ResourceLoader();
        Sprite2.setContext(instance, world);
        uiFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        rawKey = 0;
        keyAction = 0;
        // Screen 0, the splash, loads the logo images before the thread starts painting.
        setScreen((byte) 0, 0);
        world.loadConfig();
        // The game thread starts here, so its first frames can run before loadCommonImages on the
        // next line returns.
        new Thread(this).start();
        world.loadCommonImages();
    }

    public static final GameCanvas getInstance() {
        return instance;
    }

    /**
     * Returns the first pooled sprite whose active flag is false, or null when every slot is in
     * use; entries must not be null.
     */
    public final Sprite2 findInactive(Sprite2[] sprites) {
        for (int idx = 0; idx < sprites.length; idx++) {
            if (!sprites[idx].active) {
                return sprites[idx];
            }
        }
        return null;
    }

    /**
     * Overlap test on (x, y, width, height) arrays with strict edges, so rectangles that only
     * touch do not count: [0,0,10,10] and [10,0,5,5] give 10 > 10, false. A null array on either
     * side gives false.
     */
    public static final boolean intersects(int[] rectA, int[] rectB) {
        if (rectA == null || rectB == null) {
            return false;
        }
        int pad1 = 0, pad2 = 0, pad3 = 0, pad4 = 0;
        if (rectA[0] < rectB[0] + rectB[2] && rectA[0] + rectA[2] > rectB[0] && rectA[1] < rectB[1] + rectB[3] && rectA[1] + rectA[3] > rectB[1]) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A new array on each call, holding the camera position and the 240 x 320 view size.
     */
    public final int[] getViewRect() {
        int[] view = new int[4];
        view[0] = cameraX;
        view[1] = cameraY;
        view[2] = 240;
        view[3] = 320;
        return view;
    }

    /**
     * Widens the view by 100 px to the left and upward only: the right and bottom edges stay at
     * cameraX + 240 and cameraY + 320, since 340 and 420 just add back the 100 px shift.
     */
    public final int[] getExtendedViewRect() {
        int[] view = new int[4];
        view[0] = cameraX - 100;
        view[1] = cameraY - 100;
        view[2] = 340;
        view[3] = 420;
        return view;
    }

    /**
     * Runs the setup of an in-game phase and then makes it current. The last two assignments run
     * for every id, including ids without a case.
     */
    public final void setSubScreen(byte subScreenId) {
        switch (subScreenId) {
            case 0:
                ResourceLoader.loadWinImage();
                scrollY = 160;
                // The first win on a slot moves saveSlot to the next slot, and unlockFlags then
                // opens that one: with saveSlot 0 and unlockedSlots[0] at -1, slot 0 is marked and
                // unlockFlags[1] becomes 0. On slot 2 saveSlot stays where it is.
                if (saveSlot < 2 && unlockedSlots[saveSlot] == -1) {
                    unlockedSlots[saveSlot] = 0;
                    saveSlot++;
                }
                unlockFlags[saveSlot] = 0;
                break;
            case 1:
                slideOffset = 0;
                slideIn = true;
                ResourceLoader.loadExtraProjectImages();
                break;
            case 2:
                // Builds the scene held in sceneId; updateLoading clears sceneId only after this
                // returns.
                initLevel(sceneId);
                switch (sceneId) {
                    case 13:
                        // Scene 13 shakes by 1 px on both axes for 1400 frames, about 70 seconds
                        // at 50 ms per frame.
                        this.startShake(1, 1, 1400, 1400);
                        break;
                }
                // The first enemy spawn row placed in this scene (column 6) supplies an event id
                // in column 8. It becomes pendingAction, which runPendingAction turns into sub
                // screen 4 on the next game frame.
                for (int idx = 0; idx < ResourceLoader.enemySpawns.length; idx++) {
                    if (sceneId == ResourceLoader.enemySpawns[idx][6]) {
                        stageFlag = false;
                        pendingAction = (byte) ResourceLoader.enemySpawns[idx][8];
                        break;
                    }
                }
                break;
            case 3:
                // Sub screen 3 shows a dialog during play; the player is put back into state 0
                // first.
                typewriterWait = false;
                player.setState((byte) 0);
                ResourceLoader.loadDialogImages();
                break;
            case 4:
                // playerShots and particles must already be filled, by startNewGame and
                // initDecorations.
                clearAllShots();
                player.sequence = pendingAction;
                player.scriptStep = -1;
                player.advanceScript();
                break;
            case 5:
                ResourceLoader.loadDialogImages();
                break;
            case 7:
                ResourceLoader.loadGmImages();
                openPauseMenu();
                break;
            case 8:
                // Sub screen 8 plays a camera path, with the bars starting closed.
                screenTimer = 0;
                fadeOffset = 0;
                break;
            case 12:
                // Level complete: health is refilled before saving, so the saved data carries full
                // health.
                player.health = player.maxHealth;
                world.saveGameData(player);
                screenTimer = 0;
                colorCycle = 0;
                startSlide();
                break;
            case 15:
                // The attributes panel always opens on page 1, with its list scrolled to the top.
                subMenuMode = 1;
                panelOpen = false;
                panelOffset = 0;
                cursorRow = 0;
                cursorColumn = 0;
                ResourceLoader.loadRoleImages();
                break;
        }
        subScreen = subScreenId;
        screenTimer = 0;
    }

    /**
     * Clears every shot pool slot and every particle. The pools must already be filled, and
     * enemyShots must be at least as long as playerShots.
     */
    private void clearAllShots() {
        for (int idx = 0; idx < playerShots.length; idx++) {
            playerShots[idx].active = false;
            enemyShots[idx].active = false;
        }
        for (int idx = 0; idx < particles.length; idx++) {
            particles[idx].active = false;
        }
    }

    /**
     * Starts typing dialog dialogId from its first character and first row.
     */
    public final void showDialog(int dialogId) {
        dialogVisible = true;
        fadeOffset = 0;
        typewriterWait = false;
        typedChars = 0;
        typeStep = 0;
        textLineStart = 0;
        textLineCount = 0;
        if (textLineStart == 0 && textLineCount == 0) {
            dialogIndex = (short) dialogId;
        }
    }

    /**
     * Resets per-scene state. Unless skipNextInit was set, the player's start is decoded from
     * ResourceLoader.spawnPoints[selectedIndex]. centerCamera needs mapWidth and mapHeight, so
     * loadMapSize must run first.
     */
    public final void resetLevelState(int scene) {
        if (!skipNextInit) {
            // spawn point packs x in bits 21..31, y in bits 10..20 and facing in bit 0
            player.prevX = (ResourceLoader.spawnPoints[selectedIndex] >> 21) & 0x7FF;
            // Example: a packed value of (100 << 21) | (48 << 10) | 1 starts the player at x 100,
            // y 48 with facing bit 1; 11 bits limit both coordinates to 0-2047.
            player.prevY = (ResourceLoader.spawnPoints[selectedIndex] >> 10) & 0x7FF;
            player.setFacingBits((byte) 0, (byte) (ResourceLoader.spawnPoints[selectedIndex] & 1));
            player.posX = player.prevX;
            player.posY = player.prevY;
        }
        skipNextInit = false;
        onSlope = false;
        fadeComplete = false;
        // The mover arrays are dropped here and rebuilt by initSprites later in initLevel.
        movingBlocks = null;
        fallingBlocks = null;
        // The player is hidden in scenes whose playerVisibility entry is -1.
        player.visible = ResourceLoader.playerVisibility[scene] != -1;
        player.setState((byte) 0);
        // The first loadout choice becomes the player's variant.
        player.variant = (byte) selectedSlotA;
        centerCamera();
        needRedraw = true;
        cursorColumn = 0;
        player.stateTimer = 0;
        player.readyToCast = true;
        // Quest flags 6 and 7 are cleared on every scene entry; the other flags persist until
        // resetProgress or a stage restart.
        ResourceLoader.questFlags[7] = 0;
        player.frameStep = 0;
        ResourceLoader.questFlags[6] = 0;
        screenTimer = 0;
        fadeBarHeight = 0;
        // Any event queued before the scene change is dropped; setSubScreen(2) may queue a new one
        // after initLevel returns.
        pendingAction = -1;
        waitCounter = 0;
    }

    /**
     * Restarts the slide-in of the result or fail panels.
     */
    public final void startSlide() {
        slideOffset = 0;
        fadeOffset = 0;
        slideIn = true;
    }

    /**
     * Acts only on a key pressed after the level complete banner has counted fadeOffset to 30.
     * Scene 3 leads to the win screen; any other scene returns to the stage map with the save
     * reloaded and quest progress cleared.
     */
    public final void handleResultKey() {
        if (keyAction != 0 && fadeOffset >= 30) {
            if (levelId == 3) {
                setSubScreen((byte) 0);
                keyReleased(0);
            } else {
                cursorRow = 0;
                cursorColumn = 0;
                setScreen((byte) 14, 0);
                // stats[9] is set to stats[10], the pair drawn as the second HUD bar, before
                // loadGameData runs.
                Player2.stats[9] = Player2.stats[10];
                world.loadGameData(player);
                player.health = player.maxHealth;
                for (int idx = 0; idx < world.questStates.length; idx++) {
                    world.questStates[idx] = 0;
                }
                for (int idx = 0; idx < ResourceLoader.questFlags.length; idx++) {
                    ResourceLoader.questFlags[idx] = 0;
                }
            }
        }
    }

    private void handleMapSelectKey(int key) {
        // selectMode 1 is the stage grid, with rows 0-3 and columns 0-2 that wrap. Mode 2 is the
        // stage info and mode 3 the loadout, with one row per slot. keyReleased at the end makes
        // each press act once.
        switch (key) {
            case 1:
            case 2:
                switch (selectMode) {
                    // On the loadout page rows 0 and 1 exist; on the other pages rows run 0 to 3
                    // for the four-row grid.
                    case 3:
                        moveCursor(0, 1, key);
                        break;
                    default:
                        moveCursor(0, 3, key);
                        break;
                }
                break;
            case 3:
            case 4:
                switch (selectMode) {
                    case 3:
                        // Left and right on the loadout edit the current row's choice: the choice
                        // is loaded into cursorColumn, wrapped through 0-2 and stored back, so
                        // cursorColumn is only scratch here.
                        switch (cursorRow) {
                            case 0:
                                cursorColumn = selectedSlotA;
                                moveCursor(0, 2, key);
                                selectedSlotA = cursorColumn;
                                break;
                            case 1:
                                cursorColumn = selectedSlotB;
                                moveCursor(0, 2, key);
                                selectedSlotB = cursorColumn;
                                break;
                        }
                        break;
                    default:
                        moveCursor(0, 2, key);
                        break;
                }
                break;
            case 5:
            case 7:
            case 53:
                switch (selectMode) {
                    case 1:
                        // Example: row 2, column 1 selects stage 7. Locked stages (-1) ignore the
                        // press.
                        selectedStage = 3 * cursorRow + cursorColumn;
                        if (saveProgress[saveSlot][selectedStage] == 0) {
                            selectMode = 2;
                            cursorColumn = 0;
                            infoLines = splitLines(stringTable[selectedStage]);
                            infoLinesB = splitLines(stringTable[selectedStage + 12]);
                        }
                        break;
                    case 2:
                        selectMode = 3;
                        cursorRow = 0;
                        cursorColumn = 0;
                        selectedSlotB = 0;
                        selectedSlotA = 0;
                        break;
                    case 3:
                        // Starting a stage clears quest states and goal counters and, after a
                        // failure, rebuilds the player from the save.
                        for (int idx = 0; idx < world.questStates.length; idx++) {
                            world.questStates[idx] = 0;
                        }
                        selectedIndices[0] = (byte) selectedSlotA;
                        selectedIndices[1] = (byte) selectedSlotB;
                        if (needsReset) {
                            createPlayer();
                            needsReset = false;
                        }
                        for (int idx = 0; idx < ResourceLoader.goalCounters.length; idx++) {
                            ResourceLoader.goalCounters[idx] = 0;
                        }
                        // Stage 6 also sets every entry of player.usedFlags to -1 before it
                        // starts.
                        if (selectedStage == 6) {
                            for (int idx = 0; idx < player.usedFlags.length; idx++) {
                                player.usedFlags[idx] = -1;
                            }
                        }
                        // sceneId and spawn index 0 are used by setSubScreen(2) once loading with
                        // loadTask 2 has finished.
                        sceneId = stageIds[selectedStage];
                        selectedIndex = 0;
                        startLoading((byte) 2);
                        break;
                }
                break;
            case 6:
                switch (selectMode) {
                    case 1:
                        // Going back from the grid releases the game images and returns to the
                        // main menu.
                        ResourceLoader.releaseGameImages();
                        setScreen((byte) 1, 0);
                        cursorRow = 0;
                        cursorColumn = 0;
                        break;
                    case 2:
                        selectMode = 1;
                        cursorRow = 0;
                        cursorColumn = 0;
                        panelOffset = 0;
                        break;
                    case 3:
                        selectMode = 2;
                        break;
                }
                break;
        }
        keyReleased(0);
    }

    /**
     * Keys for the attributes panel. Left and right switch between page 1 (column 0) and page 2
     * (column 1). Up and down move through the 12 list rows only on page 2 and set panelOpen to
     * match the direction, which updatePanel follows.
     */
    private void handleSubMenuKey(int key) {
        switch (key) {
            case 1:
            case 2:
                switch (subMenuMode) {
                    case 2:
                        moveCursor(0, 11, key);
                        panelOpen = key == 2;
                        keyReleased(0);
                        return;
                    default:
                        keyReleased(0);
                        return;
                }
            case 3:
            case 4:
                moveCursor(0, 1, key);
                subMenuMode = cursorColumn == 1 ? (byte) 2 : (byte) 1;
                cursorRow = 0;
                break;
            case 6:
                // Closing goes straight back to play by assigning subScreen, so the setup in
                // setSubScreen is skipped.
                ResourceLoader.releaseRoleImages();
                subScreen = 2;
                panelOpen = false;
                break;
        }
        keyReleased(0);
    }

    public final void initLevel(byte scene) {
        // The order matters: map size comes first for the camera clamp, and levelId is set only
        // once everything is built. If a step throws, the error is printed, and levelId and
        // savePersonInfo are skipped, so the previous level id stays.
        try {
            loadMapSize(scene);
            initActors(scene);
            initNpcs(scene);
            initSprites(scene);
            initDecorations();
            clearShots();
            this.levelId = scene;
            // Saved only once the whole scene has been built.
            world.savePersonInfo(player);
            return;
        } catch (Exception ex) {
            System.out.println("init game error = " + ex);
            return;
        }
    }

    /**
     * Deactivates both shot pools; unlike clearAllShots it leaves particles alone.
     */
    public final void clearShots() {
        for (int idx = 0; idx < playerShots.length; idx++) {
            playerShots[idx].active = false;
            enemyShots[idx].active = false;
        }
    }

    public final void loadMapSize(int scene) {
        // Columns 2 and 3 of stageIndex hold the height and width in 16 px tiles.
        mapHeight = ResourceLoader.stageIndex[scene][2];
        mapWidth = ResourceLoader.stageIndex[scene][3];
    }

    /**
     * Builds the actor list for a scene. resetLevelState runs first, so the player's position is
     * set before the player joins the list.
     */
    public final void initActors(int scene) {
        int errorStage = 0;
        try {
            Vector vector = new Vector();
            resetLevelState(scene);
            for (int idx = 0; idx < ResourceLoader.enemySpawns.length; idx++) {
                if (scene == ResourceLoader.enemySpawns[idx][6]) {
                    vector.addElement(new Boss(1, idx));
                }
            }
            // Extra enemies come from a table with no scene column, so all of them are added.
            if (ResourceLoader.extraEnemies != null) {
                for (int idx = 0; idx < ResourceLoader.extraEnemies.length; idx++) {
                    vector.addElement(new Boss(2, idx));
                }
            }
            vector.addElement(player);
            if (ResourceLoader.pickupData != null) {
                projectiles = new Pickup[ResourceLoader.pickupData.length];
                for (int idx = 0; idx < projectiles.length; idx++) {
                    projectiles[idx] = new Pickup(scene, idx);
                }
            } else {
                projectiles = null;
            }
            // errorStage becomes 7 once the list is built, so the printed value tells whether a
            // failure came before or after the actors array was filled. On failure actors keeps
            // the previous scene's array.
            errorStage = 7;
            actors = new Creature[vector.size()];
            for (int idx = 0; idx < actors.length; idx++) {
                actors[idx] = (Creature) vector.elementAt(idx);
            }
        } catch (Exception ex) {
            System.out.println("init actor ex   =" + ex + "aa =  " + errorStage);
        }
    }

    /**
     * Builds each Npc group from its ResourceLoader table with a kind number: 1 treasures, 4
     * potions, 2 crystals, 3 scroll items, 5 gates. An exception prints a message and leaves the
     * groups not yet built from the previous scene.
     */
    public final void initNpcs(int scene) {
        try {
            if (ResourceLoader.treasureData != null) {
                treasures = new Npc[ResourceLoader.treasureData.length];
                for (int idx = 0; idx < treasures.length; idx++) {
                    treasures[idx] = new Npc(scene, idx, 1);
                }
            } else {
                treasures = null;
            }
            if (ResourceLoader.potionData != null) {
                potions = new Npc[ResourceLoader.potionData.length];
                for (int idx = 0; idx < potions.length; idx++) {
                    potions[idx] = new Npc(scene, idx, 4);
                }
            } else {
                potions = null;
            }
            if (ResourceLoader.crystalData != null) {
                crystals = new Npc[ResourceLoader.crystalData.length];
                for (int idx = 0; idx < crystals.length; idx++) {
                    crystals[idx] = new Npc(scene, idx, 2);
                }
            } else {
                crystals = null;
            }
            if (ResourceLoader.scrollData != null) {
                scrollItems = new Npc[ResourceLoader.scrollData.length];
                for (int idx = 0; idx < scrollItems.length; idx++) {
                    scrollItems[idx] = new Npc(scene, idx, 3);
                }
            } else {
                scrollItems = null;
            }
            if (ResourceLoader.gateData != null) {
                gates = new Npc[ResourceLoader.gateData.length];
                for (int idx = 0; idx < gates.length; idx++) {
                    gates[idx] = new Npc(scene, idx, 5);
                }
            } else {
                gates = null;
            }
        } catch (Exception ex) {
            System.out.println("---------->ex= " + ex);
        }
    }

    /**
     * Builds the sprite groups and the two PathMover groups, one object per data row.
     */
    public final void initSprites(int scene) {
        if (ResourceLoader.wallData != null) {
            walls = new Sprite[ResourceLoader.wallData.length];
            for (int idx = 0; idx < walls.length; idx++) {
                walls[idx] = new Sprite(scene, idx, 0);
            }
        } else {
            walls = null;
        }
        if (ResourceLoader.spikeData != null) {
            spikes = new Sprite[ResourceLoader.spikeData.length];
            // trapCount keeps its previous value in scenes without spikes.
            trapCount = (byte) ResourceLoader.spikeData.length;
            for (int idx = 0; idx < spikes.length; idx++) {
                spikes[idx] = new Sprite(scene, idx, 1);
            }
        } else {
            spikes = null;
        }
        if (ResourceLoader.trapData != null) {
            trapBoxes = new Sprite[ResourceLoader.trapData.length];
            for (int idx = 0; idx < trapBoxes.length; idx++) {
                trapBoxes[idx] = new Sprite(scene, idx, 3);
            }
        } else {
            trapBoxes = null;
        }
        if (ResourceLoader.platformData != null) {
            platforms = new Sprite[ResourceLoader.platformData.length];
            for (int idx = 0; idx < platforms.length; idx++) {
                platforms[idx] = new Sprite(scene, idx, 2);
                // Platforms start active; the other groups are activated by activateVisible when
                // they come into view.
                platforms[idx].active = true;
            }
        } else {
            platforms = null;
        }
        if (ResourceLoader.moverData != null) {
            movingBlocks = new PathMover[ResourceLoader.moverData.length];
            for (int idx = 0; idx < movingBlocks.length; idx++) {
                movingBlocks[idx] = new PathMover(idx, 0);
            }
        } else {
            movingBlocks = null;
        }
        if (ResourceLoader.fallerData != null) {
            fallingBlocks = new PathMover[ResourceLoader.fallerData.length];
            for (int idx = 0; idx < fallingBlocks.length; idx++) {
                fallingBlocks[idx] = new PathMover(idx, 100);
            }
        } else {
            fallingBlocks = null;
        }
    }

    /**
     * Builds one Walker per decoration row and refills the five-slot particle pool with new Prize
     * objects.
     */
    public final void initDecorations() {
        if (ResourceLoader.decorationData != null) {
            decorations = new Walker[ResourceLoader.decorationData.length];
            for (byte idx = 0; idx < decorations.length; idx++) {
                decorations[idx] = new Walker(idx);
            }
        } else {
            decorations = null;
        }
        for (int idx = 0; idx < particles.length; idx++) {
            particles[idx] = new Prize();
        }
    }

    /**
     * The pause menu opens on its first option with the cursor animation restarted.
     */
    public final void openPauseMenu() {
        menuState = 1;
        cursorRow = 0;
        cursorColumn = 0;
        animIndex = 0;
    }

    /**
     * Runs the setup of a top-level mode and makes it current; every call also resets screenTimer.
     */
    public final void setScreen(byte screenId, int option) {
        switch (screenId) {
            case 0:
                // Screen 0, the splash, loads the logo images.
                ResourceLoader.loadLogoImages();
                break;
            case 1:
                colorCycle = 0;
                selectedOption = 0;
                scrollIndex = 0;
                cursorRow = 0;
                break;
            case 2:
            case 3:
                cursorRow = 0;
                selectedOption = option;
                // The help and credits screens start their scrolling text near the bottom, at 316.
                scrollY = 316;
                break;
            case 4:
                // Screen 4 ends the run loop after the current frame.
                stopRequested = true;
                break;
            case 6:
                // Screen 6 is loading: the bar restarts, and so does the opening wipe that
                // drawWipe runs once play is drawn.
                loadProgress = 0;
                wipeHeight = 9;
                ResourceLoader.loadOtherImages();
                break;
            case 10:
                ResourceLoader.loadTellImages();
                break;
            case 13:
                cursorRow = 0;
                // The difficulty screen frees menuImages[3]; the two prompt screens load it again
                // on demand.
                menuImages[3] = null;
                break;
            case 14:
                cursorColumn = 0;
                cursorRow = 0;
                selectMode = 1;
                panelOffset = 0;
                ResourceLoader.loadSelectImages();
                break;
            case 17:
            case 18:
                try {
                    if (menuImages[3] == null) {
                        menuImages[3] = Image.createImage("/res/logoG/3.png");
                    }
                } catch (Exception ex) {
                    System.out.println("MENU_EXIT-----MENU_EXIT  ======" + ex);
                }
                break;
        }
        screen = screenId;
        screenTimer = 0;
    }

    /**
     * MIDP calls this when the canvas is hidden. The current screen is saved and the interrupt
     * screen shown; a second call while already on screen 8 keeps the screen saved the first time.
     */
    public final void hideNotify() {
        if (isPaused) {
            if (screen != 16) {
                world.stopMusic(false);
            } else {
                world.stopLogoMusic(false);
            }
        }
        if (screen != 8) {
            prevScreen = screen;
            setScreen((byte) 8, 0);
        }
    }

    /**
     * Treats a held key like repeated presses.
     */
    public final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Runs on the event thread: it only records the key and marks input, and handleInput processes
     * it on the game thread in the next frame.
     */
    public final void keyPressed(int keyCode) {
        inputPending = true;
        rawKey = keyCode;
        mapKey(rawKey);
    }

    public final void keyReleased(int keyCode) {
        // Clearing keyAction ends a press. Menu handlers call this so a press acts once.
        // handleInput skips it on screen 5, so in play a held key keeps reaching player.onAction.
        rawKey = 0;
        keyAction = 0;
    }

    /**
     * Key codes to actions: -1 or KEY_NUM2 gives 1 (moveCursor's row up), -2 or KEY_NUM8 gives 2,
     * -3 or KEY_NUM4 gives 3, -4 or KEY_NUM6 gives 4, -6 gives 5, -7 gives 6, -5 or KEY_NUM5 gives
     * 7; #, *, 0, 1 and 3 give 11, 13, 8, 9 and 10. KEY_NUM7 and unknown codes leave keyAction
     * unchanged.
     */
    public final void mapKey(int keyCode) {
        switch (keyCode) {
            case -7:
                keyAction = 6;
                return;
            case -6:
                keyAction = 5;
                return;
            case -5:
            case 53:
                keyAction = 7;
                return;
            case -4:
            case 54:
                keyAction = 4;
                return;
            case -3:
            case 52:
                keyAction = 3;
                return;
            case -2:
            case 56:
                keyAction = 2;
                return;
            case -1:
            case 50:
                keyAction = 1;
                return;
            case 35:
                keyAction = 11;
                break;
            case 42:
                keyAction = 13;
                return;
            case 48:
                keyAction = 8;
                return;
            case 49:
                keyAction = 9;
                return;
            case 51:
                keyAction = 10;
                return;
            case 55:
                return;
        }
    }

    /**
     * Up, down and fire advance the dialog; every key is then cleared, so one press acts once.
     */
    public final void handleDialogKey(int keyCode) {
        switch (keyCode) {
            case 1:
            case 2:
            case 7:
                advanceDialog();
                break;
        }
        keyReleased(0);
    }

    /**
     * Moves the dialog on by one row or closes it. Sub screen 3 shows 4 rows and the others 3.
     * Example: with 3 rows, textLineStart 0 and textLineCount 5, 0 + 3 - 1 < 5, so the view
     * scrolls to row 1 and typeStep lets nine more characters type.
     */
    public final void advanceDialog() {
        try {
            int lines = 0;
            if (subScreen == 3) {
                lines = 4;
            } else {
                lines = 3;
            }
            if (textLineStart + lines - 1 < textLineCount) {
                textLineStart++;
                typeStep++;
                typewriterWait = false;
                return;
            }
            // In sub screens 5 and 3 the dialog closes only when the text is fully typed and was
            // already waiting. The first press finishes the page, and a second press returns to
            // sub screen 4 (from 5) or to play (from 3).
            if ((subScreen == 5 || subScreen == 3) && typedChars == ResourceLoader.dialogTexts[dialogIndex].length() && typewriterWait) {
                dialogVisible = false;
                subScreen = (byte) (subScreen == 5 ? 4 : 2);
            }
            // A press that neither scrolled nor closed completes the page: drawTypewriter then
            // jumps to the page's last character.
            typewriterWait = true;
        } catch (Exception ex) {
            System.out.println(" update dialog = " + ex);
        }
    }

    private void releaseFailImages() {
        levelTransitionSprite[2] = null;
        levelTransitionSprite[3] = null;
    }

    /**
     * Dispatches keyAction by screen and, during play, by sub screen. Screens without a case
     * ignore keys, and keys are cleared at the end on every screen except 5.
     */
    public final void handleInput() {
        switch (screen) {
            case 1:
                switch (keyAction) {
                    case 3:
                    case 52:
                        // Left and right step through the six menu options with wrap-around.
                        incScroll(5, 0);
                        selectedOption = scrollIndex;
                        break;
                    case 4:
                    case 54:
                        decScroll(0, 5);
                        selectedOption = scrollIndex;
                        break;
                    case 5:
                    case 7:
                        switch (selectedOption) {
                            case 0:
                                // New game: loads game resources and the player, queues scene 3
                                // with spawn 0 and opens the difficulty screen.
                                startNewGame();
                                sceneId = 3;
                                selectedIndex = 0;
                                cursorColumn = 0;
                                setScreen((byte) 13, 0);
                                break;
                            case 1:
                                openMoreGames();
                                break;
                            case 2:
                                setScreen((byte) 9, selectedOption);
                                break;
                            case 3:
                                setScreen((byte) 2, selectedOption);
                                break;
                            case 4:
                                setScreen((byte) 3, selectedOption);
                                break;
                            case 5:
                                setScreen((byte) 18, selectedOption);
                                break;
                        }
                        break;
                }
                break;
            case 2:
            case 3:
                switch (keyAction) {
                    case 1:
                    case 2:
                        System.out.println("keystate= " + keyAction);
                        switch (screen) {
                            case 2:
                                // Only the help screen pages with up and down, between cursorRow 0
                                // and 1, which drawTextScreen reads as the page.
                                moveCursor(0, 1, keyAction);
                                break;
                        }
                        break;
                    case 6:
                        setScreen((byte) 1, selectedOption);
                        cursorRow = 0;
                        break;
                }
                break;
            case 4:
                world.stopMusic(true);
                break;
            case 5:
                switch (subScreen) {
                    case 0:
                        handleWinKey(keyAction);
                        break;
                    case 1:
                        // Once the fail panels have finished sliding, any key refills health, sets
                        // stats[5] to 3, saves, frees the level images and returns to the stage
                        // map; needsReset makes the next stage start rebuild the player.
                        if (keyAction != 0 && !slideIn) {
                            player.health = player.maxHealth;
                            Player2.stats[5] = 3;
                            world.saveGameData(player);
                            releaseFailImages();
                            ResourceLoader.releaseLevelImages();
                            setScreen((byte) 14, 0);
                            needsReset = true;
                            waitCounter = 0;
                            ResourceLoader.firstLoad = true;
                            Player2.dying = false;
                            player.stateTimer = 0;
                            slideIn = true;
                        }
                        keyReleased(0);
                        break;
                    case 2:
                        // Play keys are ignored until the opening wipe reaches 164. The player
                        // gets the key unless Player2.dying is set, and handleGameKey then checks
                        // the soft keys.
                        if (wipeHeight == 164) {
                            if (!Player2.dying) {
                                player.onAction(keyAction);
                            }
                            handleGameKey(keyAction);
                        }
                        break;
                    case 3:
                    case 4:
                    case 5:
                        handleDialogKey(keyAction);
                        break;
                    case 7:
                        handlePauseKey(keyAction);
                        break;
                    case 11:
                        handleWeaponSelectKey(keyAction);
                        break;
                    case 12:
                        handleResultKey();
                        break;
                    case 15:
                        handleSubMenuKey(keyAction);
                        break;
                }
                break;
            case 7:
                switch (keyAction) {
                    // On the title screen, key 5 starts the logo music before the logo screen, and
                    // key 6 goes there without it.
                    case 5:
                        world.loadLogoMusic();
                        setScreen((byte) 16, selectedOption);
                        world.playLogoMusic();
                        break;
                    case 6:
                        setScreen((byte) 16, selectedOption);
                        break;
                }
                break;
            case 8:
                handleInterruptKey();
                break;
            case 9:
                switch (keyAction) {
                    case 5:
                    case 7:
                        if (isPaused) {
                            world.stopMusic(true);
                        } else {
                            world.playMusic();
                        }
                        break;
                    case 6:
                        setScreen((byte) 1, selectedOption);
                        break;
                }
                break;
            case 10:
                if (keyAction == 6) {
                    resetStory();
                    setScreen((byte) 1, 0);
                }
                break;
            case 13:
                switch (keyAction) {
                    case 1:
                    case 2:
                        moveCursor(0, 2, keyAction);
                        break;
                    case 5:
                    case 7:
                        // Only rows whose unlockFlags entry is 0 can be chosen. The row becomes
                        // saveSlot, and the cost and reward tables change the player's stats
                        // before the stage map opens.
                        if (unlockFlags[cursorRow] == 0) {
                            saveSlot = (byte) cursorRow;
                            Player2.stats[11] -= costTable[cursorRow];
                            Player2.stats[3] = rewardTable[cursorRow];
                            setScreen((byte) 14, 0);
                        }
                        break;
                }
                break;
            case 14:
                handleMapSelectKey(keyAction);
                break;
            case 17:
                switch (keyAction) {
                    case 5:
                        openMoreGames();
                        break;
                    case 6:
                        setScreen((byte) 1, selectedOption);
                        cursorRow = 0;
                        break;
                }
                break;
            case 18:
                switch (keyAction) {
                    case 5:
                        // Exit prompt: in its plain form 5 quits and 6 returns to the menu; in its
                        // second form 5 opens the portal request and 6 quits.
                        if (!showMoreGames) {
                            stopRequested = true;
                        } else {
                            openMoreGames();
                        }
                        break;
                    case 6:
                        if (!showMoreGames) {
                            setScreen((byte) 1, selectedOption);
                            cursorRow = 0;
                        } else {
                            stopRequested = true;
                        }
                        break;
                }
                break;
        }
        if (screen != 5) {
            keyReleased(0);
        }
    }

    /**
     * Left and right choose between two columns; fire returns to play with the choice applied.
     */
    private void handleWeaponSelectKey(int action) {
        switch (action) {
            case 3:
            case 4:
                moveCursor(0, 1, action);
                break;
            case 7:
                subScreen = 2;
                Player2.stats[8] = (byte) (cursorColumn + 1);
                // stats[8] is the column plus one. Column 0 sets variant 1 and moveFlags 1; column 1
                // sets variant 2 and moveFlags 4.
                if (cursorColumn == 0) {
                    player.variant = 1;
                    Player2.moveFlags = 1;
                } else if (cursorColumn == 1) {
                    player.variant = 2;
                    Player2.moveFlags = 4;
                }
                player.setState((byte) 0);
                break;
        }
        keyReleased(0);
    }

    /**
     * Drops the main menu images before game resources load, and asks for a garbage collection.
     */
    private void releaseMenuImages() {
        commonSprite[8] = null;
        for (int idx = 0; idx < mainMenuSprite.length; idx++) {
            mainMenuSprite[idx] = null;
        }
        cachedImage = null;
        System.gc();
    }

    /**
     * Only key 5 resumes. screen is restored directly, so the saved mode's setup does not run
     * again; play also gets a full tile redraw.
     */
    public final void handleInterruptKey() {
        if (keyAction == 5) {
            if (isPaused) {
                if (prevScreen != 16) {
                    world.playMusic();
                } else {
                    world.playLogoMusic();
                }
            }
            screen = prevScreen;
            switch (screen) {
                case 5:
                    switch (subScreen) {
                        case 2:
                            needRedraw = true;
                            break;
                    }
                    break;
            }
        }
        keyReleased(0);
    }

    /**
     * Any key leaves the win screen: level and game images are freed, health is refilled and
     * saved, and the main menu is shown.
     */
    public final void handleWinKey(int action) {
        int errorCode = 0;
        try {
            if (action != 0) {
                ResourceLoader.releaseLevelImages();
                winImages[1] = null;
                ResourceLoader.releaseGameImages();
                player.health = player.maxHealth;
                world.saveGameData(player);
                setScreen((byte) 1, 0);
            }
            keyReleased(0);
        } catch (Exception ex) {
            System.out.println("input errro = ex = " + ex);
        }
    }

    /**
     * Returns to the first pause page with cursorColumn set to the given value.
     */
    public final void showPauseMenu(int column) {
        menuState = 1;
        cursorColumn = column;
    }

    /**
     * Clears per-run progress: a fresh array of 36 camera path flags, so every path plays again,
     * plus quest states, quest flags and goal counters.
     */
    public final void resetProgress() {
        ResourceLoader.pathsPlayed = new byte[36];
        fill(ResourceLoader.pathsPlayed, 0);
        for (int idx = 0; idx < world.questStates.length; idx++) {
            world.questStates[idx] = 0;
        }
        for (int idx = 0; idx < ResourceLoader.questFlags.length; idx++) {
            ResourceLoader.questFlags[idx] = 0;
        }
        for (int idx = 0; idx < ResourceLoader.goalCounters.length; idx++) {
            ResourceLoader.goalCounters[idx] = 0;
        }
    }

    public final void fill(byte[] array, int fillValue) {
        for (int idx = 0; idx < array.length; idx++) {
            array[idx] = (byte) fillValue;
        }
    }

    /**
     * Ends a camera or event transition and switches to nextSubScreen, but only from sub screens
     * 4, 5, 8 and 9; from any other sub screen nothing changes.
     */
    public final void endTransition(byte nextSubScreen) {
        switch (subScreen) {
            case 4:
            case 5:
            case 8:
            case 9:
                player.setState((byte) 0);
                subScreen = nextSubScreen;
                player.frameStep = 0;
                fadeComplete = false;
                fadeOffset = 0;
                fadeBarHeight = 0;
                frameTicks = 0;
                break;
        }
    }

    /**
     * Pause menu keys by page: page 1 picks one of four rows, page 2 toggles music, page 3 shows
     * help, and page 4 confirms leaving for the main menu.
     */
    public final void handlePauseKey(int action) {
        switch (menuState) {
            case 1:
                switch (action) {
                    case 1:
                    case 2:
                        moveCursor(0, 3, action);
                        selectedOption = cursorRow;
                        break;
                    case 5:
                    case 7:
                        switch (selectedOption) {
                            case 0:
                                // Resume: frees the pause images and returns to play without going
                                // through setSubScreen.
                                screenTimer = 0;
                                ResourceLoader.releaseGmImages();
                                subScreen = 2;
                                break;
                            case 1:
                                menuState = 2;
                                break;
                            case 2:
                                scrollY = 204;
                                cursorRow = 0;
                                menuState = 3;
                                break;
                            case 3:
                                menuState = 4;
                                break;
                        }
                        break;
                }
                break;
            case 2:
                switch (action) {
                    case 5:
                    case 7:
                        if (isPaused) {
                            world.stopMusic(true);
                        } else {
                            world.playMusic();
                        }
                        break;
                    case 6:
                        menuState = 1;
                        cursorRow = 0;
                        selectedOption = 0;
                        cursorColumn = 1;
                        break;
                }
                break;
            case 3:
                if (action == 6) {
                    cursorRow = 0;
                    selectedOption = 0;
                    showPauseMenu(3);
                    scrollY = 320;
                }
                switch (action) {
                    case 1:
                    case 2:
                        moveCursor(0, 1, action);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                // Leaving for the main menu frees level and game images, clears goal counters and
                // saves with full health.
                switch (keyAction) {
                    case 5:
                        screenTimer = 0;
                        setScreen((byte) 1, 0);
                        ResourceLoader.releaseLevelImages();
                        ResourceLoader.releaseGameImages();
                        cursorColumn = 0;
                        cursorRow = 0;
                        selectedOption = 0;
                        for (int idx = 0; idx < ResourceLoader.goalCounters.length; idx++) {
                            ResourceLoader.goalCounters[idx] = 0;
                        }
                        player.health = player.maxHealth;
                        world.saveGameData(player);
                        break;
                    case 6:
                        cursorRow = 0;
                        selectedOption = 0;
                        showPauseMenu(3);
                        scrollY = 320;
                        break;
                }
                break;
        }
        keyReleased(0);
    }

    // directions 1/2 move the row, 3/4 move the column (3 wraps to max, 4 wraps to min)
    public final void moveCursor(int min, int max, int direction) {
        // min and max are the inclusive minimum and maximum. Rows stop at the ends; columns
        // wrap, so column 2 with maximum 2 and direction 4 becomes 0.
        switch (direction) {
            // Example: row 0 with minimum 0 and direction 1 stays 0, since rows never wrap.
            case 1:
                cursorRow = cursorRow > min ? cursorRow - 1 : min;
                return;
            case 2:
                cursorRow = cursorRow < max ? cursorRow + 1 : max;
                return;
            case 3:
                cursorColumn = cursorColumn > min ? cursorColumn - 1 : max;
                return;
            case 4:
                cursorColumn = cursorColumn < max ? cursorColumn + 1 : min;
                return;
        }
    }

    public final void decScroll(int limit, int wrapTo) {
        // At limit the index jumps to wrapTo; otherwise it steps by one. The main menu calls
        // these with (5,0) and (0,5) to cycle options 0-5.
        scrollIndex = scrollIndex != limit ? scrollIndex - 1 : wrapTo;
    }

    /**
     * Example: scrollIndex 5 with (5, 0) wraps to 0; any other value steps up by one.
     */
    public final void incScroll(int limit, int wrapTo) {
        scrollIndex = scrollIndex != limit ? scrollIndex + 1 : wrapTo;
    }

    public final void handleGameKey(int action) {
        // Only the two soft keys are handled here. Other keys stay in keyAction for
        // player.onAction.
        switch (action) {
            case 5:
                setSubScreen((byte) 7);
                keyReleased(0);
                return;
            case 6:
                setSubScreen((byte) 15);
                keyReleased(0);
                break;
        }
    }

    /**
     * Builds a new Player2 and loads the saved data into it, falling back to resetStats when
     * nothing could be loaded.
     */
    public final void createPlayer() {
        player = new Player2();
        if (!world.loadGameData(player)) {
            player.resetStats();
        }
    }

    public final void startNewGame() {
        // Menu images are released first so that the game images can load into the freed memory.
        // The playerShots, enemyShots and shots pools are created here, and clearShots and
        // clearAllShots depend on them.
        releaseMenuImages();
        world.loadCommonImages();
        world.loadHudImages();
        world.loadMenuImages();
        createPlayer();
        // Dialog text is read from the /res/string resource once per new game.
        ResourceLoader.dialogTexts = ResourceLoader.readStringArray("/res/string", 0);
        for (int idx = 0; idx < playerShots.length; idx++) {
            playerShots[idx] = new Enemy();
            enemyShots[idx] = new Enemy();
        }
        for (int idx = 0; idx < shots.length; idx++) {
            shots[idx] = new Bullet();
        }
        resetProgress();
        ResourceLoader.firstLoad = true;
        stageFlag = true;
        colorCycle = 0;
    }

    /**
     * Sub screen 9: movers keep running, and every 11 frames (frameTicks counts 0 to 10 before the
     * test passes) the static sprites update once and fadeComplete tells drawCameraBars to open
     * the bars.
     */
    private void updateCameraPause() {
        updateMovers();
        if (frameTicks++ >= 10) {
            updateSprites();
            fadeComplete = true;
            frameTicks = 0;
        }
    }

    /**
     * Advances game state for one frame by screen and sub screen; an exception is printed with the
     * screen and debugStep, and the frame ends.
     */
    public final void update() {
        int debugStep = 0;
        try {
            switch (screen) {
                case 0:
                    updateSplash();
                    return;
                case 2:
                    scrollText(ResourceLoader.helpText);
                    return;
                case 3:
                    scrollText(creditsText);
                    return;
                case 4:
                    return;
                case 5:
                    try {
                        debugStep = 1;
                        switch (subScreen) {
                            case 2:
                            case 3:
                                updateGame();
                                return;
                            case 4:
                                if (subScreen != 1 && subScreen != 0) {
                                    // screenTimer counts 0 to 101 and starts again.
                                    screenTimer = screenTimer > 100 ? 0 : ++screenTimer;
                                }
                                // During an event only the player, the camera and the bullets
                                // update; enemies and objects wait.
                                player.update();
                                updateCamera();
                                updateActive(shots);
                                return;
                            case 7:
                                return;
                            case 8:
                                updateCameraPath();
                                return;
                            case 9:
                                updateCameraPause();
                                return;
                            case 10:
                                updateGame();
                                return;
                            case 11:
                                updateActiveList(shots);
                                return;
                            case 12:
                                player.update();
                                return;
                            case 15:
                                updatePanel();
                                break;
                        }
                        return;
                    } catch (Exception ex) {
                        System.out.println("ex1 = " + ex + " gameState = " + subScreen);
                        return;
                    }
                case 6:
                    updateLoading();
                    return;
                case 10:
                    updateStory();
                    break;
                case 12:
                    // Screen 12 keeps screenTimer at 0 while it waits in updateLogoLoad.
                    screenTimer = 0;
                    updateLogoLoad();
                    return;
            }
            return;
        } catch (Exception ex) {
            System.out.println("update error = " + ex + "state " + screen + " debug = " + debugStep);
            return;
        }
    }

    /**
     * Eases panelOffset 3 px per frame toward cursorRow * 27. Example: moving to row 2 while open
     * scrolls from 0 to 54 in 18 frames. When scrolling back reaches or passes the target,
     * panelOpen turns true again.
     */
    private void updatePanel() {
        if (panelOpen) {
            if (panelOffset < cursorRow * 27 && panelOffset <= 297) {
                panelOffset += 3;
            }
        } else if (!panelOpen) {
            if (panelOffset > cursorRow * 27 && panelOffset >= 0) {
                panelOffset -= 3;
            } else {
                panelOpen = true;
            }
        }
    }

    private void updateActiveList(Sprite2[] sprites) {
        if (sprites != null) {
            for (int idx = 0; idx < sprites.length; idx++) {
                if (sprites[idx] != null && sprites[idx].active) {
                    sprites[idx].update();
                }
            }
        }
    }

    /**
     * Returns to the main menu once drawStory has set introDone.
     */
    public final void updateStory() {
        if (introDone) {
            resetStory();
            setScreen((byte) 1, 0);
        }
    }

    private void updateLogoLoad() {
        // fadeTimer 64 comes from drawLoading once the bar fills on screen 12. For loadTask 7
        // the game thread then sleeps 500 ms before showing the title.
        if (fadeTimer >= 64) {
            ResourceLoader.running = false;
            switch (loadTask) {
                case ResourceLoader.STATE_MENU:
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException ex) {
                    }
                    setScreen((byte) 7, 0);
                    break;
            }
        }
    }

    /**
     * Runs on each frame of screen 6 and waits for drawLoading to set waitCounter to 10. Then it
     * enters play; for a scene load it builds the scene and clears sceneId so that
     * checkSceneChange does not load it again.
     */
    public final void updateLoading() {
        if (waitCounter == 10) {
            ResourceLoader.running = false;
            setScreen((byte) 5, 0);
            switch (loadTask) {
                case ResourceLoader.STATE_SCENE:
                    setSubScreen((byte) 2);
                    sceneId = -1;
                    break;
            }
            waitCounter = 0;
        }
    }

    // cameraPaths rows: step x, step y, start tick, end tick
    public final void updateCameraPath() {
        // The path row is read as: columns 1 and 2 the x and y steps per tick, column 3 the first
        // moving tick and column 4 the last. Objects keep activating while the camera moves.
        refreshObjects();
        byte stepX = ResourceLoader.cameraPaths[cameraPathIndex][1];
        byte stepY = ResourceLoader.cameraPaths[cameraPathIndex][2];
        byte limit = ResourceLoader.cameraPaths[cameraPathIndex][4];
        // Path 30 stops moving vertically once the player is at y 118 or above.
        if (cameraPathIndex == 30 && player.posY <= 118) {
            stepY = 0;
        }
        // pathsPlayed marks a path as played (-1), so each path runs once until resetProgress
        // reallocates the flags.
        if (ResourceLoader.pathsPlayed[cameraPathIndex] == 0) {
            animTick++;
            if (animTick >= ResourceLoader.cameraPaths[cameraPathIndex][3] && animTick <= limit) {
                // When column 2 is -1, only x moves.
                if (ResourceLoader.cameraPaths[cameraPathIndex][2] != -1) {
                    cameraX += stepX;
                    cameraY += stepY;
                } else {
                    cameraX += stepX;
                }
            }
            // At the last tick the path is marked played and sub screen 9 takes over to open the
            // bars. A path already marked played does not tick at all.
            if (animTick >= limit) {
                ResourceLoader.pathsPlayed[cameraPathIndex] = -1;
                animTick = 0;
                subScreen = 9;
            }
        }
    }

    /**
     * Shows the splash for 42 frames (the test uses the value before it is incremented) and then
     * the title.
     */
    public final void updateSplash() {
        if (screenTimer++ > 40) {
            setScreen((byte) 7, 0);
            screenTimer = 0;
        }
    }

    /**
     * Example: with a 12 px font and 20 lines the block spans (12 + 5) * 20 + 10 = 350 px, so
     * scrolling restarts once scrollY is below -350.
     */
    public final void scrollText(String[] textLines) {
        if (scrollY < -((uiFont.getHeight() + 5) * textLines.length + 10)) {
            scrollY = 320;
        } else {
            scrollY = (short) (scrollY - scrollSpeed);
        }
    }

    /**
     * One play frame in a fixed order: activation and pending events first, then shots, pickups,
     * actors and objects, then movers, the camera after all movement, and checkSceneChange last,
     * so a trigger hit in this frame starts loading at once.
     */
    public final void updateGame() {
        refreshObjects();
        updateActive(playerShots);
        updateActive(enemyShots);
        updateActive(projectiles);
        updateActive(actors);
        updateActive(particles);
        updateSprites();
        updateActive(decorations);
        updateActive(potions);
        updateActive(treasures);
        updateActive(scrollItems);
        updateActive(gates);
        updateActive(levers);
        updateMovers();
        updateActive(shots);
        updateCamera();
        checkSceneChange();
    }

    /**
     * sceneId is set by checkTriggers; when it is, per-scene state is reset and loading task 2
     * starts.
     */
    public final void checkSceneChange() {
        if (sceneId != -1) {
            resetScene();
            startLoading((byte) 2);
        }
    }

    public final void updateMovers() {
        updateActive(movingBlocks);
        updateActive(fallingBlocks);
    }

    /**
     * Updates each non-null active entry; a null array is skipped.
     */
    public final void updateActive(Sprite2[] sprites) {
        if (sprites != null) {
            for (int idx = 0; idx < sprites.length; idx++) {
                if (sprites[idx] != null && sprites[idx].active) {
                    sprites[idx].update();
                }
            }
        }
    }

    /**
     * Updates every non-null entry whether it is active or not, so platforms always move.
     */
    public final void updateActors(Sprite2[] sprites) {
        if (sprites != null) {
            for (int idx = 0; idx < sprites.length; idx++) {
                if (sprites[idx] != null) {
                    sprites[idx].update();
                }
            }
        }
    }

    public final void updateSprites() {
        updateActors(platforms);
        updateActive(trapBoxes);
    }

    /**
     * Follows the player. Example: posX 500, facing 1, offset 130 gives cameraX 390. The x clamp
     * keeps the view inside the map, but on a map narrower than 240 px the second clamp wins and
     * cameraX becomes negative. Vertically the player sits 120 px below the top edge.
     */
    public final void updateCamera() {
        if (cameraLocked) {
            return;
        }
        cameraOffsetX = (short) (cameraOffsetX + 6);
        if (cameraOffsetX >= 130) {
            cameraOffsetX = 130;
        }
        if (player.facingBits == 1) {
            cameraX = player.posX + cameraOffsetX - 240;
        } else {
            cameraX = player.posX - cameraOffsetX;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX + 240 > mapWidth * 16) {
            cameraX = mapWidth * 16 - 240;
        }
        cameraY = player.posY - 120;
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY > mapHeight * 16 - 320) {
            cameraY = mapHeight * 16 - 320;
        }
        applyShake();
    }

    /**
     * Applies one shake step per axis and negates it, so the camera alternates between +offset and
     * -offset; player.prevX and prevY move by the same amounts.
     */
    public final void applyShake() {
        if (shakeStepsY > 0) {
            cameraY += shakeOffsetY;
            player.prevY += shakeOffsetY;
            shakeOffsetY = (byte) (shakeOffsetY * -1);
            shakeStepsY--;
        }
        if (shakeStepsX > 0) {
            cameraX += shakeOffsetX;
            player.prevX += shakeOffsetX;
            shakeOffsetX = (byte) (shakeOffsetX * -1);
            shakeStepsX--;
        }
    }

    /**
     * Sets the shake amplitude and the duration in frames for each axis; a later call replaces a
     * running shake.
     */
    public final void startShake(int offsetX, int offsetY, int stepsX, int stepsY) {
        shakeOffsetX = (byte) offsetX;
        shakeOffsetY = (byte) offsetY;
        shakeStepsX = (short) stepsX;
        shakeStepsY = (short) stepsY;
    }

    /**
     * Snaps the camera to the player with the full 130 px offset and copies the result into
     * prevCameraX/prevCameraY, so drawMap does not scroll from the old position. No shake is
     * applied.
     */
    public final void centerCamera() {
        cameraOffsetX = 130;
        if (player.facingBits == 1) {
            cameraX = player.posX + cameraOffsetX - 240;
        } else {
            cameraX = player.posX - cameraOffsetX;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX + 240 > mapWidth * 16) {
            cameraX = mapWidth * 16 - 240;
        }
        cameraY = player.posY - 120;
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY > mapHeight * 16 - 320) {
            cameraY = mapHeight * 16 - 320;
        }
        prevCameraX = cameraX;
        prevCameraY = cameraY;
    }

    /**
     * Per-frame work before movement: activation, gate clearing and pending events.
     */
    public final void refreshObjects() {
        activateVisible();
        refreshGates();
        runPendingAction();
    }

    /**
     * Enters sub screen 4 for a queued event and then clears the queue.
     */
    public final void runPendingAction() {
        if (pendingAction != -1) {
            setSubScreen((byte) 4);
            pendingAction = -1;
        }
    }

    public final void refreshGates() {
        if (gates != null) {
            for (int idx = 0; idx < gates.length; idx++) {
                // Gates whose toggleKind is -1 are switched off.
                if (gates[idx].toggleKind == -1) {
                    gates[idx].active = false;
                }
            }
        }
        if (levers != null) {
            for (int idx = 0; idx < levers.length; idx++) {
                if (!levers[idx].active && intersects(levers[idx].getBounds(), getViewRect())) {
                    levers[idx].active = false;
                }
            }
        }
    }

    /**
     * Activates objects as they come into view. Trap boxes of sub type 5 follow their own rule:
     * active while Sprite.triggered for their index is false, and inactive whenever they are
     * outside the view. Moving blocks are never activated in scenes 1, 18, 20 and 23.
     */
    public final void activateVisible() {
        if (walls != null) {
            for (int idx = 0; idx < walls.length; idx++) {
                if (!walls[idx].active && intersects(walls[idx].getBounds(), getViewRect())) {
                    walls[idx].active = true;
                }
            }
        }
        if (trapBoxes != null) {
            for (int idx = 0; idx < trapBoxes.length; idx++) {
                if (trapBoxes[idx].subType != 5 && !trapBoxes[idx].active && intersects(trapBoxes[idx].getBounds(), getViewRect())) {
                    trapBoxes[idx].active = true;
                }
            }
        }
        if (trapBoxes != null) {
            for (int idx = 0; idx < trapBoxes.length; idx++) {
                if (trapBoxes[idx].subType == 5 && !trapBoxes[idx].active && !Sprite.triggered[idx]) {
                    trapBoxes[idx].active = true;
                }
            }
        }
        if (trapBoxes != null) {
            for (int idx = 0; idx < trapBoxes.length; idx++) {
                if (!intersects(trapBoxes[idx].getBounds(), getViewRect()) && trapBoxes[idx].subType == 5) {
                    trapBoxes[idx].active = false;
                }
            }
        }
        if (spikes != null) {
            for (int idx = 0; idx < spikes.length; idx++) {
                if (!spikes[idx].active && intersects(spikes[idx].getBounds(), getViewRect())) {
                    spikes[idx].active = true;
                }
            }
        }
        if (movingBlocks != null) {
            for (int idx = 0; idx < movingBlocks.length; idx++) {
                if (!movingBlocks[idx].active && intersects(movingBlocks[idx].getBounds(), getViewRect()) && levelId != 1 && levelId != 18 && levelId != 20 && levelId != 23) {
                    movingBlocks[idx].active = true;
                }
            }
        }
        if (movingBlocks != null) {
            for (int idx = 0; idx < movingBlocks.length; idx++) {
                // An inactive moving block with animId 21 is rebuilt from its data row, which
                // returns it to its start; trap boxes with animId 16 are rebuilt the same way
                // below.
                if (!movingBlocks[idx].active && movingBlocks[idx].animId == 21) {
                    movingBlocks[idx] = new PathMover(idx, 0);
                }
            }
        }
        if (trapBoxes != null) {
            for (int idx = 0; idx < trapBoxes.length; idx++) {
                if (!trapBoxes[idx].active && trapBoxes[idx].animId == 16) {
                    trapBoxes[idx] = new Sprite(levelId, idx, 3);
                }
            }
        }
        if (fallingBlocks != null) {
            for (int idx = 0; idx < fallingBlocks.length; idx++) {
                int[] zoneBox;
                if (!fallingBlocks[idx].active && Sprite2.rectsOverlap((zoneBox = fallingBlocks[idx].getBounds())[0], zoneBox[1], zoneBox[2], zoneBox[3], cameraX, cameraY, 240, 320)) {
                    fallingBlocks[idx].active = true;
                }
            }
        }
    }

    /**
     * Draws the current mode; the win sub screen also advances its scrolling text during paint. An
     * exception is printed and the frame is skipped.
     */
    public final void paint(Graphics graphics) {
        try {
            switch (screen) {
                case 0:
                    drawSplash(graphics);
                    return;
                case 1:
                    drawMainMenu(graphics);
                    return;
                case 2:
                    drawTextScreen(graphics, 0);
                    return;
                case 3:
                    drawTextScreen(graphics, 1);
                    return;
                case 4:
                    return;
                case 5:
                    switch (subScreen) {
                        case 0:
                            scrollText(ResourceLoader.winText);
                            drawWinScreen(graphics);
                            return;
                        case 1:
                            drawFailScreen(graphics);
                            return;
                        case 2:
                        case 8:
                        case 9:
                            drawGame(graphics);
                            return;
                        case 3:
                            drawGame(graphics);
                            return;
                        case 4:
                            drawGame(graphics);
                            return;
                        case 5:
                            drawGame(graphics);
                            return;
                        case 7:
                            drawPauseMenu(graphics);
                            return;
                        case 11:
                            drawGame(graphics);
                            return;
                        case 12:
                            drawGame(graphics);
                            drawLevelComplete(graphics);
                            return;
                        case 15:
                            drawGame(graphics);
                            drawAttributes(graphics);
                            break;
                    }
                    return;
                case 6:
                    drawLoading(graphics);
                    return;
                case 7:
                    drawTitle(graphics);
                    return;
                case 8:
                    drawInterrupt(graphics);
                    return;
                case 9:
                    drawSoundPrompt(graphics);
                    return;
                case 10:
                    drawStory(graphics);
                    break;
                case 12:
                    drawLoading(graphics);
                    return;
                case 13:
                    drawDifficultyMenu(graphics);
                    return;
                case 14:
                    drawChallengeMenu(graphics);
                    return;
                case 16:
                    drawLogo(graphics);
                    return;
                case 17:
                    drawMoreGamesPrompt(graphics);
                    return;
                case 18:
                    drawExitPrompt(graphics);
                    return;
            }
            return;
        } catch (Exception ex) {
            System.out.println("main paint errror = " + ex + " state = " + screen);
            return;
        }
    }

    /**
     * Difficulty menu: the background, a looping cursor animation beside the current row (rows are
     * 31 px apart) drawn twice with modes 0 and 1, and the three labels, with locked rows in a
     * dimmer colour.
     */
    private void drawDifficultyMenu(Graphics graphics) {
        graphics.setFont(uiFont);
        graphics.setColor(0);
        graphics.drawImage(overlaySprite[0], 0, 0, 20);
        if (animIndex < ResourceLoader.animSequences[4][19].length - 1) {
            animIndex++;
        } else {
            animIndex = 0;
        }
        graphics.setClip(0, 0, 240, 320);
        byte frameIdx = ResourceLoader.animSequences[4][19][animIndex];
        short[] layer = ResourceLoader.frameLayouts[4][frameIdx];
        for (int idx = 0; idx < layer.length / 4; idx++) {
            short[] sprite = ResourceLoader.frameClips[4][Math.abs(layer[idx * 4 + 1]) - 1];
            ResourceLoader.drawSprite(graphics, sprite, 170, 187 + cursorRow * 31, 0, commonSprite[19]);
            ResourceLoader.drawSprite(graphics, sprite, 35 + layer[idx * 4 + 2], 210 + layer[idx * 4 + 3] + cursorRow * 31, 1, commonSprite[19]);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        // Each label is drawn first in black 1 px down and right, which leaves a shadow under the
        // white text.
        graphics.drawString(ResourceLoader.uiText[9], getWidth() / 2 + 1, 192, 17);
        graphics.setColor(16777215);
        graphics.drawString(ResourceLoader.uiText[9], getWidth() / 2, 191, 17);
        if (unlockFlags[1] == 0) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(12359318);
        }
        graphics.drawString(ResourceLoader.uiText[10], getWidth() / 2, 221, 17);
        if (unlockFlags[2] == 0) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(12359318);
        }
        graphics.drawString(ResourceLoader.uiText[11], getWidth() / 2, 251, 17);
    }

    /**
     * Draws the player's rising popup text and the blinking exit marker, except on the level
     * complete sub screen.
     */
    private void drawPopups(Graphics graphics) {
        graphics.setFont(uiFont);
        graphics.setClip(0, 0, 240, 320);
        if (subScreen != 12) {
            if (player.popupKind != -1) {
                if (flashCounter <= 15) {
                    if (flashCounter++ % 2 == 0) {
                        graphics.setColor(16711680);
                    } else {
                        graphics.setColor(16777215);
                    }
                    // The text starts 50 px above the player and climbs 2 px per frame for 16
                    // frames, alternating red and white.
                    graphics.drawString(ResourceLoader.uiText[12 + player.popupTextIndex], player.posX - cameraX - 20, player.posY - cameraY - 50 - flashCounter * 2, 20);
                } else {
                    player.popupKind = -1;
                    flashCounter = 0;
                }
            }
            // The listed scenes never show the exit marker; in the others it is skipped on every
            // fifth frame, which makes it blink.
            if (levelId == 1 || levelId == 3 || levelId == 4 || levelId == 7 || levelId == 6 || levelId == 11 || levelId == 13 || levelId == 15 || levelId == 21 || levelId == 25
                    || blinkCounter++ % 5 == 0) {
                return;
            }
            // Scenes 5 and 14 reach this branch and draw the marker mirrored.
            if (levelId == 5 || levelId == 6 || levelId == 13 || levelId == 14) {
                ResourceLoader.drawSpriteFrame(graphics, 0, 0, effectSprite[1].getWidth(), effectSprite[1].getHeight(),
                        ResourceLoader.exitPositions[levelId][0] - cameraX, ResourceLoader.exitPositions[levelId][1] - cameraY, 1, effectSprite[1]);
                return;
            }
            graphics.drawImage(effectSprite[1], ResourceLoader.exitPositions[levelId][0] - cameraX, ResourceLoader.exitPositions[levelId][1] - cameraY, 20);
        }
    }

    /**
     * Sound prompt: uiText[16] when isPaused is true, otherwise uiText[15], centred by measuring
     * its width.
     */
    public final void drawSoundPrompt(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(9219839);
        graphics.setFont(uiFont);
        if (isPaused) {
            graphics.drawString(ResourceLoader.uiText[16], 120 - uiFont.stringWidth(ResourceLoader.uiText[16]) / 2, 140, 20);
        } else {
            graphics.drawString(ResourceLoader.uiText[15], 120 - uiFont.stringWidth(ResourceLoader.uiText[15]) / 2, 140, 20);
        }
    }

    /**
     * Main menu: background, the label strip for selectedOption, and two arrows bobbing in
     * opposite directions.
     */
    public final void drawMainMenu(Graphics graphics) {
        graphics.setFont(uiFont);
        int unusedW = 0;
        getHeight();
        int unusedH = 0;
        animFrame++;
        if (animFrame > 14) {
            animFrame = 0;
        }
        int[][] offsets = new int[][]{{0, 0, 2, 2, 4, 4, 2, 2}, {0, 0, -2, -2, -4, -4, -2, -2}};
        scrollFrame = scrollFrame >= offsets[0].length - 1 ? 0 : ++scrollFrame;
        graphics.drawImage(mainMenuSprite[0], 0, 0, 20);
        graphics.setClip(0, 0, 240, 320);
        // The label image holds six 17 px strips; selectedOption picks the strip at y =
        // selectedOption * 17.
        graphics.drawRegion(mainMenuSprite[2], 0, selectedOption * 17, mainMenuSprite[2].getWidth(), mainMenuSprite[2].getHeight() / 6, 0, 120, 297, 17);
        graphics.drawImage(mainMenuSprite[1], 170 + offsets[1][scrollFrame], 301, 20);
        // The left arrow is the same image mirrored (transform 2) using the opposite offset row.
        graphics.drawRegion(mainMenuSprite[1], 0, 0, mainMenuSprite[1].getWidth(), mainMenuSprite[1].getHeight(), 2, 70 - mainMenuSprite[1].getWidth() + offsets[0][scrollFrame], 301, 20);
    }

    /**
     * Story screen: the picture drifts down until rollOffsetY reaches -64, the seven text lines
     * rise 1 px per frame from y 184 inside a 160 px window, the top and bottom 24 px are painted
     * black, and after 288 frames introDone is set.
     */
    public final void drawStory(Graphics graphics) {
        graphics.setFont(uiFont);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        try {
            graphics.drawImage(storySprite[0], 8, 24 - rollOffsetY, 20);
            graphics.setColor(16777215);
            graphics.setClip(8, 24, 160, 160);
            for (int idx = 0; idx < 7; idx++) {
                graphics.drawString(ResourceLoader.storyText[idx], 17, idx * 17 + 184 - rollTime, 20);
            }
            if (rollOffsetY > -64 && rollTime % 2 == 0) {
                rollOffsetY--;
            }
            rollTime++;
            graphics.setClip(0, 0, 240, 24);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 24);
            graphics.setClip(0, 296, 240, 24);
            graphics.fillRect(0, 296, 240, 24);
            graphics.setClip(0, 0, 240, 320);
            if (blinkIndex < blinkTable.length - 1) {
                blinkIndex++;
            } else {
                blinkIndex = 0;
            }
            if (blinkTable[blinkIndex] == 1) {
                graphics.setColor(16777215);
                graphics.drawString(ResourceLoader.uiText[7], 210, 300, 20);
            }
            if (rollTime > 288) {
                introDone = true;
            }
        } catch (Exception ex) {
            System.out.println("drawtell " + ex);
        }
    }

    // draws one w*h cell of a sprite sheet laid out row by row
    public final void drawFrame(Graphics graphics, int x, int y, int w, int h, int frame, Image image) {
        // Example: a 64 px wide sheet with 16 px cells has 4 per row, so frame 5 is column 1, row
        // 1 and the sheet is drawn at (x - 16, y - h). The clip stays set to the cell.
        int framesPerRow = image.getWidth() / w;
        graphics.setClip(x, y, w, h);
        graphics.drawImage(image, x - frame % framesPerRow * w, y - frame / framesPerRow * h, 20);
    }

    /**
     * Level complete banner: two halves slide in 8 px per frame until slideOffset is 184; then the
     * message colour cycles, fadeOffset counts frames, and from 30 on a blinking prompt appears,
     * which is also when handleResultKey starts accepting keys.
     */
    public final void drawLevelComplete(Graphics graphics) {
        graphics.setFont(uiFont);
        if (slideIn) {
            slideOffset += 8;
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(levelTransitionSprite[0], slideOffset - 143, 20, 20);
            graphics.drawImage(levelTransitionSprite[1], 240 - slideOffset, 19, 20);
        } else {
            graphics.drawImage(levelTransitionSprite[0], 120, 20, 17);
            graphics.drawImage(levelTransitionSprite[1], 120, 19, 17);
        }
        if (slideOffset == 184) {
            slideIn = false;
            colorCycle = colorCycle >= colorCycleTable.length - 1 ? 0 : colorCycle + 1;
            graphics.setColor(colorCycleTable[colorCycle]);
            for (int idx = 0; idx < player.rewardFlags.length; idx++) {
                if (player.rewardFlags[saveSlot][selectedStage] == 0) {
                    graphics.drawString("挑战目标达成", getWidth() / 2, getHeight() / 2 + 60, 17);
                    graphics.drawString("获得新的卷轴", getWidth() / 2, getHeight() / 2 + 90, 17);
                }
            }
            fadeOffset++;
        }
        if (fadeOffset >= 30) {
            graphics.setClip(0, 0, 240, 320);
            if (barAnimIndex < flashTable.length - 1) {
                barAnimIndex++;
            } else {
                barAnimIndex = 0;
            }
            if (flashTable[barAnimIndex] == 1) {
                graphics.setColor(0);
                graphics.drawString(ResourceLoader.uiText[6], getWidth() / 2, 161, 17);
                graphics.setColor(16777215);
                graphics.drawString(ResourceLoader.uiText[6], getWidth() / 2, 160, 17);
            }
        }
    }

    /**
     * Stage map in three pages by selectMode: 1 the 3 x 4 grid, 2 the brief of the chosen stage, 3
     * the loadout.
     */
    private void drawChallengeMenu(Graphics graphics) {
        graphics.setFont(uiFont);
        switch (selectMode) {
            case 1:
                graphics.setFont(uiFont);
                graphics.setClip(0, 0, 240, 320);
                for (int col = 0; col < 5; col++) {
                    for (int row = 0; row < 5; row++) {
                        // A 5 x 5 tiling of the background pattern, shifted 8 px left.
                        graphics.drawImage(selectImages[6], col * selectImages[6].getWidth() - 8, row * selectImages[6].getHeight(), 20);
                    }
                }
                graphics.drawImage(selectImages[17], getWidth() / 2, 20, 17);
                graphics.setClip(0, 0, 240, 320);
                for (int col = 0; col < 3; col++) {
                    for (int row = 0; row < 4; row++) {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.drawImage(selectImages[0], col * (selectImages[0].getWidth() + 16) + 24, row * (selectImages[0].getHeight() + 10) + 70, 20);
                        if (saveProgress[saveSlot][3 * row + col] == 0) {
                            // selectImages[1] holds the 12 stage icons side by side, each one
                            // twelfth of its width.
                            ResourceLoader.drawSpriteFrame(graphics, (3 * row + col) * (selectImages[1].getWidth() / 12), 0,
                                    selectImages[1].getWidth() / 12, selectImages[1].getHeight(),
                                    col * (selectImages[1].getWidth() / 12 + 22) + 55 - 28,
                                    row * (selectImages[1].getHeight() + 16) + 73, 0, selectImages[1]);
                        } else {
                            graphics.drawImage(selectImages[5], col * (selectImages[0].getWidth() + 16) + 55 + 18 - 27,
                                    row * (selectImages[0].getHeight() + 10) + 70 + 10, 20);
                        }
                    }
                }
                graphics.setClip(0, 0, 240, 320);
                // Cursor frame over the current cell; cells are the button width plus 16 px apart
                // horizontally and its height plus 10 px apart vertically.
                graphics.drawImage(selectImages[3], 6 + cursorColumn * (selectImages[0].getWidth() + 16), 82 + cursorRow * (selectImages[0].getHeight() + 10), 20);
                graphics.drawImage(selectImages[4], getWidth() / 2, 320 - selectImages[4].getHeight() - 12 + 2, 17);
                int stageIndex = 3 * cursorRow + cursorColumn;
                if (saveProgress[saveSlot][stageIndex] == 0) {
                    graphics.setColor(5454608);
                    // The caption joins stringTable[27], the 1-based stage number and the stage
                    // title at 28 + index, for open stages only.
                    graphics.drawString(stringTable[27] + (stageIndex + 1) + "、" + stringTable[28 + stageIndex], getWidth() / 2, 285, 17);
                    return;
                }
                break;
            case 2:
                for (int col = 0; col < 5; col++) {
                    for (int row = 0; row < 5; row++) {
                        graphics.drawImage(selectImages[6], col * selectImages[6].getWidth() - 8, row * selectImages[6].getHeight(), 20);
                    }
                }
                graphics.drawImage(selectImages[7], 0, 4, 20);
                ResourceLoader.drawSpriteFrame(graphics, 0, 0, selectImages[7].getWidth(), selectImages[7].getHeight(),
                        selectImages[7].getWidth(), 0, 1, selectImages[7]);
                graphics.setClip(0, 0, 240, 320);
                drawFrame(graphics, 78, 74, selectImages[9].getWidth(), selectImages[9].getHeight() / 2, 0, selectImages[9]);
                drawFrame(graphics, 78, 154, selectImages[9].getWidth(), selectImages[9].getHeight() / 2, 1, selectImages[9]);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(5651501);
                for (int idx = 0; idx < infoLines.length; idx++) {
                    graphics.drawString(infoLines[idx], 30, idx * 20 + 70 + 40, 20);
                }
                for (int idx = 0; idx < infoLinesB.length; idx++) {
                    graphics.drawString(infoLinesB[idx], 30, idx * 20 + 141 + 50, 20);
                }
                drawSoftKeys(graphics);
                graphics.setColor(9075303);
                // A stage whose rewardFlags entry is 0 shows the completed mark.
                if (player.rewardFlags[saveSlot][selectedStage] == 0) {
                    graphics.drawString("已达成", 103, 236, 20);
                    return;
                }
                break;
            case 3:
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(selectImages[7], 0, 4, 20);
                ResourceLoader.drawSpriteFrame(graphics, 0, 0, selectImages[7].getWidth(), selectImages[7].getHeight(),
                        selectImages[7].getWidth(), 0, 1, selectImages[7]);
                graphics.setClip(0, 0, 240, 320);
                drawFrame(graphics, 78, 74, selectImages[10].getWidth(), selectImages[10].getHeight() / 2, 1, selectImages[10]);
                drawFrame(graphics, 78, 160, selectImages[10].getWidth(), selectImages[10].getHeight() / 2, 0, selectImages[10]);
                graphics.setClip(0, 0, 240, 320);
                // The arrows animate only around the selected row.
                if (cursorRow == 0) {
                    colorCycle = colorCycle >= waveTable.length - 1 ? 0 : colorCycle + 1;
                    graphics.drawImage(selectImages[11], 87 + waveTable[colorCycle], 111, 20);
                    ResourceLoader.drawSpriteFrame(graphics, 0, 0, selectImages[11].getWidth(), selectImages[11].getHeight(),
                            145 - waveTable[colorCycle], 111, 1, selectImages[11]);
                    graphics.setClip(0, 0, 240, 320);
                }
                graphics.setColor(cursorRow == 0 ? 16711680 : 16777215);
                drawFrame(graphics, 98, 108, selectImages[15].getWidth(), selectImages[15].getHeight() / 3,
                        selectedSlotA, selectImages[15]);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(cursorRow == 1 ? 16711680 : 16777215);
                drawFrame(graphics, 98, 187, selectImages[16].getWidth(), selectImages[16].getHeight() / 3,
                        selectedSlotB, selectImages[16]);
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(selectImages[12], getWidth() / 2 + 20, 137, 17);
                // Each row's upgrade bar is cropped to upgradeLevels[row][choice] px, and the
                // marker image sits at the end of the bar.
                if (upgradeLevels[0][selectedSlotA] != 0) {
                    drawFrame(graphics, 100, 139, upgradeLevels[0][selectedSlotA], selectImages[14].getHeight(),
                            0, selectImages[14]);
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(selectImages[13], 95 + upgradeLevels[0][selectedSlotA], 134, 20);
                graphics.drawImage(selectImages[12], getWidth() / 2 + 20, 213, 17);
                if (upgradeLevels[1][selectedSlotB] != 0) {
                    drawFrame(graphics, 100, 215, upgradeLevels[1][selectedSlotB], selectImages[14].getHeight(),
                            0, selectImages[14]);
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(selectImages[8], 98 + upgradeLevels[1][selectedSlotB], 209, 17);
                graphics.setColor(2763314);
                for (int idx = 0; idx < 2; idx++) {
                    graphics.drawString(stringTable[26], 36, 100 + idx * 76 + 30, 20);
                }
                drawSoftKeys(graphics);
                if (cursorRow == 1) {
                    colorCycle = colorCycle >= waveTable.length - 1 ? 0 : colorCycle + 1;
                    graphics.drawImage(selectImages[11], 87 + waveTable[colorCycle], 190, 20);
                    ResourceLoader.drawSpriteFrame(graphics, 0, 0, selectImages[11].getWidth(), selectImages[11].getHeight(),
                            145 - waveTable[colorCycle], 190, 1, selectImages[11]);
                }
                break;
        }
    }

    /**
     * Attributes panel drawn over play: page 1 lists health and three stats, page 2 scrolls a list
     * of 12 entries with the description of the current one.
     */
    public final void drawAttributes(Graphics graphics) {
        graphics.drawImage(roleImages[0], getWidth() / 2, getHeight() / 2 - 60, 17);
        colorCycle = colorCycle >= waveTable.length - 1 ? 0 : colorCycle + 1;
        graphics.drawImage(roleImages[1], 70 + waveTable[colorCycle], 125, 20);
        graphics.setColor(6767944);
        graphics.drawString(stringTable[58 + cursorColumn], 86, 120, 20);
        ResourceLoader.drawSpriteFrame(graphics, 0, 0, roleImages[1].getWidth(), roleImages[1].getHeight(),
                170 - waveTable[colorCycle], 125, 1, roleImages[1]);
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(uiFont);
        switch (subMenuMode) {
            case 1:
                graphics.setColor(8016988);
                // Values beside the four labels: current health, then Player2.stats 9, 11 and 12.
                int[] statValues = {player.health, Player2.stats[9], Player2.stats[11], Player2.stats[12]};
                for (int idx = 0; idx < 4; idx++) {
                    graphics.drawString(stringTable[40 + idx], 71, 84 + idx * 17 + 50 + 4, 20);
                }
                graphics.setColor(8016988);
                for (int idx = 0; idx < 4; idx++) {
                    graphics.drawString(": ", 97, 84 + idx * 17 + 50 + 4, 20);
                }
                for (int idx = 0; idx < 4; idx++) {
                    graphics.drawString(String.valueOf(statValues[idx]), 111, 86 + idx * 17 + 50 + 4, 20);
                }
                return;
            case 2:
                graphics.drawImage(roleImages[3], 62, 150, 20);
                String[] lines = splitLines(stringTable[46 + cursorRow]);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(4022857);
                for (int idx = 0; idx < lines.length; idx++) {
                    // The description is shown only for entries whose rewardFlags is 0.
                    if (player.rewardFlags[saveSlot][cursorRow] == 0) {
                        graphics.drawString(lines[idx], 114, 102 + idx * 20 + 60, 20);
                    }
                }
                // The list is clipped to the frame image and scrolled by panelOffset; entries
                // whose rewardFlags is -1 are covered by roleImages[4].
                graphics.setClip(64, 152, roleImages[3].getWidth(), roleImages[3].getHeight() - 5);
                graphics.drawImage(roleImages[5], 70, 105 - panelOffset + 60, 20);
                for (int idx = 0; idx < 12; idx++) {
                    if (player.rewardFlags[saveSlot][idx] == -1) {
                        graphics.drawImage(roleImages[4], 70, 105 + idx * roleImages[4].getHeight() - panelOffset + 60, 20);
                    }
                }
                graphics.setColor(4022857);
                graphics.setColor(8016988);
                // A 1 x 6 px marker moves 3 px per row and shows the position in the list.
                graphics.fillRect(109, 95 + cursorRow * 3 + 50, 1, 6);
                return;
        }
    }

    /**
     * Soft key labels at the bottom corners: stringTable[24] on the left, [25] on the right.
     */
    public final void drawSoftKeys(Graphics graphics) {
        graphics.setColor(12170663);
        graphics.drawString(stringTable[25], 202, 300, 20);
        graphics.setColor(12170663);
        graphics.drawString(stringTable[24], 10, 300, 20);
    }

    // lines are terminated by '&'
    public static final String[] splitLines(String raw) {
        // Example: "ab&cd&" gives ["ab", "cd"]. Text after the last '&' is dropped, an empty
        // string gives an empty array, and a null argument is caught and returns null.
        try {
            Vector vector = new Vector();
            int lineStart = 0;
            for (int idx = 0; idx < raw.length(); idx++) {
                if (raw.charAt(idx) == '&') {
                    vector.addElement(raw.substring(lineStart, idx));
                    lineStart = idx + 1;
                }
            }
            String[] lines = new String[vector.size()];
            vector.copyInto(lines);
            return lines;
        } catch (Exception ex) {
            System.out.println("  retunStr error  = " + ex);
            return null;
        }
    }

    /**
     * Win screen: the win picture, winText scrolling clipped to it, and a prompt below; debugStep
     * records how far drawing got before an exception.
     */
    public final void drawWinScreen(Graphics graphics) {
        int debugStep = 0;
        try {
            debugStep = 1;
            graphics.setFont(uiFont);
            graphics.setColor(527368);
            debugStep = 2;
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(winImages[1], 0, 30, 20);
            graphics.setClip(0, 30, 240, winImages[1].getHeight());
            debugStep = 3;
            graphics.setColor(16777215);
            debugStep = 4;
            drawLines(graphics, ResourceLoader.winText, getWidth() / 2, scrollY, 17);
            debugStep = 5;
            graphics.setClip(0, 30 + winImages[1].getHeight(), 240, 60);
            graphics.setColor(16711680);
            debugStep = 6;
            graphics.drawString(ResourceLoader.uiText[3], getWidth() / 2, 290, 17);
        } catch (Exception ex) {
            System.out.println("drawGameWinex  =" + ex + " debug = " + debugStep);
        }
    }

    /**
     * Fail screen: the game frame, two panels sliding in as on the result banner, then a blinking
     * colour-cycled prompt once they stop.
     */
    public final void drawFailScreen(Graphics graphics) {
        drawGame(graphics);
        graphics.setFont(uiFont);
        if (slideIn) {
            slideOffset += 8;
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(levelTransitionSprite[2], slideOffset - 143, 20, 20);
            graphics.drawImage(levelTransitionSprite[3], 240 - slideOffset, 19, 20);
        } else {
            graphics.drawImage(levelTransitionSprite[2], 120, 20, 17);
            graphics.drawImage(levelTransitionSprite[3], 120, 19, 17);
        }
        if (slideOffset == 184) {
            slideIn = false;
        }
        if (!slideIn) {
            colorCycle = (short) (colorCycle < blinkColors.length - 1 ? colorCycle + 1 : 0);
            graphics.setColor(blinkColors[colorCycle]);
            graphics.drawString("按任意键返回", getWidth() / 2, 280, 17);
        }
    }

    /**
     * Interrupt screen: a centred message and a resume label at the bottom left.
     */
    public final void drawInterrupt(Graphics graphics) {
        graphics.setFont(uiFont);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawString(ResourceLoader.uiText[0], getWidth() / 2, getHeight() / 2, 17);
        graphics.drawString(ResourceLoader.uiText[1], 10, 290, 20);
    }

    /**
     * The draw order is the depth order. visibleTiles is cleared after the map is drawn and filled
     * while treasures, particles, playerShots and movers of type 2 are drawn. drawForegroundTiles then
     * runs after actors and platforms and covers them with the marked tiles' upper layer. The HUD,
     * bars, dialog and wipe come last so nothing is drawn over them.
     */
    public final void drawGame(Graphics graphics) {
        // The map comes first, copied from the back buffer, so everything else draws over it.
        drawMap(graphics);
        clearVisibleTiles();
        drawNpcsVisible(graphics, gates);
        drawNpcsActive(graphics, potions);
        drawWithTiles(graphics, treasures);
        drawMovers(graphics, fallingBlocks);
        drawMoversWithTiles(graphics, movingBlocks);
        drawNearby(graphics, enemyShots);
        drawDecorations(graphics);
        drawNpcsAll(graphics, scrollItems);
        drawSprites(graphics, trapBoxes);
        drawNpcsSpecial(graphics, scrollItems);
        drawWithTiles(graphics, particles);
        drawPickups(graphics);
        drawActors(graphics);
        drawWithTiles(graphics, playerShots);
        drawVisible(graphics, platforms);
        drawForegroundTiles(graphics);
        drawHud(graphics);
        drawDiscCounter(graphics);
        drawCameraBars(graphics);
        drawActive(graphics, shots);
        drawPopups(graphics);
        drawEventBars(graphics);
        drawDialog(graphics);
        drawZoneLabel(graphics);
        // The wipe goes last so its black bands cover the whole frame while it opens.
        drawWipe(graphics);
    }

    /**
     * Opening wipe: black bands above 160 - wipeHeight and below 161 + wipeHeight with white edge
     * lines, opening 9 px per frame. From 9 it passes 162 to 171, and the next frame clamps it to
     * 164 and stops drawing.
     */
    private void drawWipe(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (wipeHeight >= 164) {
            wipeHeight = 164;
            return;
        }
        wipeHeight += 9;
        graphics.setColor(16777215);
        graphics.drawLine(0, 160 - wipeHeight, 240, 160 - wipeHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 160 - wipeHeight);
        graphics.setColor(16777215);
        graphics.drawLine(0, 160 + wipeHeight, 240, 160 + wipeHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 161 + wipeHeight, 240, 161 - wipeHeight);
    }

    /**
     * Clears all foreground marks at the start of each drawn frame.
     */
    private void clearVisibleTiles() {
        for (int col = 0; col < visibleTiles.length; col++) {
            for (int row = 0; row < visibleTiles[col].length; row++) {
                visibleTiles[col][row] = false;
            }
        }
    }

    /**
     * In scene 8, until questFlags[3] is set, shows questFlags[2] out of 2 beside an icon; the y
     * positions are derived from getWidth.
     */
    public final void drawDiscCounter(Graphics graphics) {
        if (levelId == 8 && ResourceLoader.questFlags[3] != 1) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(255, 255, 0);
            graphics.drawString(ResourceLoader.questFlags[2] + " / 2", getWidth() / 2 - 25, getWidth() / 2 + 105 + 75, 20);
            ResourceLoader.drawSpriteFrame(graphics, 0, 0, 20, 20, getWidth() / 2 - 50, getWidth() / 2 + 98 + 80, 0, commonSprite[16]);
        }
    }

    private void drawPickups(Graphics graphics) {
        if (projectiles != null) {
            for (int idx = 0; idx < projectiles.length; idx++) {
                if (projectiles[idx] != null && projectiles[idx].active) {
                    projectiles[idx].paint(graphics);
                }
            }
        }
    }

    /**
     * Draws active movers that touch the view.
     */
    private void drawMovers(Graphics graphics, PathMover[] array) {
        if (array != null) {
            for (int idx = 0; idx < array.length; idx++) {
                if (array[idx].active && intersects(array[idx].getBounds(), getViewRect())) {
                    array[idx].paint(graphics);
                }
            }
        }
    }

    /**
     * Draws every entry, active or not.
     */
    private void drawNpcsAll(Graphics graphics, Npc[] pickups) {
        if (pickups != null) {
            for (int idx = 0; idx < pickups.length; idx++) {
                pickups[idx].paint(graphics);
            }
        }
    }

    /**
     * Draws scroll items of type 5, 17 and 18 again, after the trap boxes, so those types end up
     * above them.
     */
    private void drawNpcsSpecial(Graphics graphics, Npc[] pickups) {
        if (pickups != null) {
            for (int idx = 0; idx < pickups.length; idx++) {
                if (pickups[idx].type == 5 || pickups[idx].type == 17 || pickups[idx].type == 18) {
                    pickups[idx].paint(graphics);
                }
            }
        }
    }

    private void drawNpcsActive(Graphics graphics, Npc[] pickups) {
        if (pickups != null) {
            for (int idx = 0; idx < pickups.length; idx++) {
                if (pickups[idx].active) {
                    pickups[idx].paint(graphics);
                }
            }
        }
    }

    private void drawNpcsVisible(Graphics graphics, Npc[] pickups) {
        if (pickups != null) {
            for (int idx = 0; idx < pickups.length; idx++) {
                if (pickups[idx].active && intersects(pickups[idx].getBounds(), getViewRect())) {
                    pickups[idx].paint(graphics);
                }
            }
        }
    }

    /**
     * Visibility here uses getDefaultBounds rather than getBounds.
     */
    private void drawSprites(Graphics graphics, Sprite[] obstacles) {
        if (obstacles != null) {
            for (int idx = 0; idx < obstacles.length; idx++) {
                if (obstacles[idx].active && intersects(obstacles[idx].getDefaultBounds(), getViewRect())) {
                    obstacles[idx].paint(graphics);
                }
            }
        }
    }

    /**
     * Movers with animId 2 also mark the tiles they cover, so drawForegroundTiles redraws those
     * tiles over them.
     */
    private void drawMoversWithTiles(Graphics graphics, PathMover[] array) {
        if (array != null) {
            Object unusedO = null;
            for (int idx = 0; idx < array.length; idx++) {
                if (array[idx].active && intersects(array[idx].getBounds(), getViewRect())) {
                    array[idx].paint(graphics);
                    if (array[idx].animId == 2) {
                        int[] box;
                        markForegroundTiles(graphics, (box = array[idx].getBounds())[0], box[1],
                                box[0] + box[2], box[1] + box[3] - 1);
                    }
                }
            }
        }
    }

    /**
     * Redraws the upper layer of marked tiles over the sprites; marks are stored relative to the
     * camera tile.
     */
    public final void drawForegroundTiles(Graphics graphics) {
        int startCol = cameraX / 16;
        int startRow = cameraY / 16;
        for (int col = 0; col < visibleTiles.length; col++) {
            for (int row = 0; row < visibleTiles[col].length; row++) {
                if (visibleTiles[col][row]) {
                    drawForegroundTile(graphics, col + startCol, row + startRow);
                }
            }
        }
    }

    /**
     * Draws only layered tiles (reference at or below -solidTiles.length) and skips kind 1.
     * Example: code -3 reads -tileAttrs[4].
     */
    public final void drawForegroundTile(Graphics graphics, int tileX, int tileY) {
        byte tileCode = mapData[tileY * mapWidth + tileX];
        int tileRef = (tileCode >= 0) ? tileAttrs[(tileCode - 1) * 2] : -tileAttrs[(abs(tileCode) - 1) * 2];
        // references at or below -solidTiles.length point into the layered lookup table
        if (tileRef <= -solidTiles.length) {
            // Same mapping as drawTiles: a reference of -120 reads tileInfo row 7.
            int lookupRow = 127 - abs(tileRef);
            byte tileImage = tileInfo[lookupRow][2];
            byte tileKind = tileInfo[lookupRow][0];
            int drawX = tileX * 16 - cameraX;
            int drawY = tileY * 16 - cameraY;
            if (tileKind != 1) {
                drawTile(graphics, tileImage, drawX, drawY);
            }
        }
    }

    /**
     * Converts the box to an inclusive tile range and marks each on-screen tile with non-zero
     * flags. A tile that intersects the view lies at or after the camera tile in both directions,
     * so the indices are not negative; the upper bounds are checked against visibleTiles.
     */
    public final void markForegroundTiles(Graphics graphics, int startX, int startY, int endX, int endY) {
        int rowStart = toTileY(startY);
        int rowEnd = toTileY(endY);
        int colStart = toTileX(startX);
        int colEnd = toTileX(endX);
        int camTileX = cameraX / 16;
        int camTileY = cameraY / 16;
        int unusedA = 0;
        int unusedB = 0;
        Object unusedO = null;
        Object unusedO1 = null;
        int[] viewBox = getViewRect();
        for (int row = rowStart; row <= rowEnd; row++) {
            for (int col = colStart; col <= colEnd; col++) {
                int[] tileBox;
                if (getTileFlags(col, row) != 0 && intersects(tileBox = tileRect(col * 16, row * 16), viewBox)
                        && col - camTileX < visibleTiles.length && row - camTileY < visibleTiles[0].length) {
                    visibleTiles[col - camTileX][row - camTileY] = true;
                }
            }
        }
    }

    /**
     * Sprites with animId 4 mark tiles from their box out to 80 px past its right edge.
     */
    public final void drawWithTiles(Graphics graphics, Sprite2[] sprites) {
        if (sprites != null) {
            Object unusedO = null;
            for (int idx = 0; idx < sprites.length; idx++) {
                if (sprites[idx].active && intersects(sprites[idx].getBounds(), getViewRect())) {
                    sprites[idx].paint(graphics);
                    if (sprites[idx].animId == 4) {
                        int[] box;
                        markForegroundTiles(graphics, (box = sprites[idx].getBounds())[0], box[1],
                                box[0] + box[2] + 80, box[1] + box[3] - 1);
                    }
                }
            }
        }
    }

    public final void drawActive(Graphics graphics, Sprite2[] sprites) {
        if (sprites != null) {
            for (int idx = 0; idx < sprites.length; idx++) {
                if (sprites[idx].active) {
                    sprites[idx].paint(graphics);
                }
            }
        }
    }

    /**
     * Uses the extended view, so shots up to 100 px left of or above the screen still draw.
     */
    public final void drawNearby(Graphics graphics, Sprite2[] sprites) {
        if (sprites != null) {
            for (int idx = 0; idx < sprites.length; idx++) {
                if (sprites[idx].active && intersects(sprites[idx].getBounds(), getExtendedViewRect())) {
                    sprites[idx].paint(graphics);
                }
            }
        }
    }

    public final void drawVisible(Graphics graphics, Sprite2[] sprites) {
        if (sprites != null) {
            for (int idx = 0; idx < sprites.length; idx++) {
                if (sprites[idx].active && intersects(sprites[idx].getBounds(), getViewRect())) {
                    sprites[idx].paint(graphics);
                }
            }
        }
    }

    /**
     * Draws the pause page chosen by menuState; page 3 also scrolls the help text during paint.
     */
    public final void drawPauseMenu(Graphics graphics) {
        switch (menuState) {
            case 1:
                drawPauseOverlay(graphics);
                return;
            case 2:
                drawSoundPrompt(graphics);
                return;
            case 3:
                scrollText(ResourceLoader.helpText);
                drawTextScreen(graphics, 0);
                return;
            case 4:
                graphics.setFont(uiFont);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(16777215);
                graphics.drawString("确定要返回主菜单吗?", 120, 50, 17);
                graphics.drawString("是", 2, 300, 20);
                graphics.drawString("否", 220, 300, 20);
                return;
        }
    }

    /**
     * Pause page 1 is drawn over the live game frame; the selector moves 42 px per row.
     */
    public final void drawPauseOverlay(Graphics graphics) {
        drawGame(graphics);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawImage(overlaySprite[2], 0, 0, 20);
        graphics.drawImage(overlaySprite[1], getWidth() / 2, getHeight() / 2 - 50, 17);
        graphics.drawImage(overlaySprite[3], 19, 110 + cursorRow * 42, 20);
    }

    /**
     * Types the dialog text at (52, 11) in 3 rows of 19 px.
     */
    public final void drawDialog(Graphics graphics) {
        if (dialogVisible && dialogIndex != -1) {
            drawTypewriter(graphics, ResourceLoader.dialogTexts[dialogIndex], 52, 11, 263172, dialogX, 3, 19);
        }
    }

    // reveals the text one character per frame until the visible page is full
    public final void drawTypewriter(Graphics graphics, String desc, int x, int y, int color, int startIdx, int maxLines, int lineHeight) {
        // Example: 3 rows of 9 characters with typeStep 0 allow 27; for a 20-character text the
        // limit becomes 19, typedChars grows one per frame to 20, and then typewriterWait is set.
        // substring(0, typedChars) needs typedChars to stay within the text length.
        try {
            if (typewriterWait) {
                typedChars = lastCharIndex + 1;
            } else {
                int limit = maxLines * charsPerLine + (typeStep * charsPerLine);
                if (limit >= desc.length()) {
                    limit = desc.length() - 1;
                }
                if (typedChars <= limit) {
                    typedChars++;
                } else {
                    typewriterWait = true;
                }
                lastCharIndex = limit;
            }
            currentLine = desc.substring(0, typedChars);
            // Drawn twice, in black 1 px down and right and then in the text colour, which leaves
            // a shadow.
            graphics.setColor(0);
            drawDialogBox(graphics, x + 1, y + 1, currentLine, startIdx, maxLines, lineHeight);
            graphics.setColor(color);
            drawDialogBox(graphics, x, y, currentLine, startIdx, maxLines, lineHeight);
        } catch (Exception ex) {
            System.out.println("drawinfor error = " + ex);
        }
    }

    /**
     * Rewinds the story scroll and frees its image.
     */
    public final void resetStory() {
        introDone = false;
        rollOffsetY = 0;
        rollTime = 0;
        ResourceLoader.releaseTellImage();
    }

    /**
     * Draws the dialog frame (left half plus its mirror), a portrait frame chosen by lineWidth (0
     * to 3), and the text in rows of charsPerLine characters. lineStart is the number of rows
     * shown from textLineStart, and lineStep the spacing between rows.
     */
    public final void drawDialogBox(Graphics graphics, int x, int y, String text, int lineWidth, int lineStart, int lineStep) {
        graphics.setClip(0, 0, 240, 320);
        String[] rows = new String[30];
        graphics.drawImage(dialogImages[0], 0, 0, 20);
        ResourceLoader.drawSpriteFrame(graphics, 0, 0, dialogImages[0].getWidth(), dialogImages[0].getHeight(),
                dialogImages[0].getWidth(), 0, 1, dialogImages[0]);
        switch (lineWidth) {
            case 0:
                drawFrame(graphics, x - 35, y + 7, 29, 39, 0, dialogImages[1]);
                break;
            case 1:
                drawFrame(graphics, x - 35, y + 7, 29, 39, 1, dialogImages[1]);
                break;
            case 2:
                drawFrame(graphics, x - 29 - 3, y + 7, 29, 49, 2, dialogImages[1]);
                break;
            case 3:
                drawFrame(graphics, x - 35, y + 7, 29, 39, 3, dialogImages[1]);
                break;
        }
        graphics.setClip(0, 0, 240, 320);
        int rowStartPos = 0;
        int colCount = 0;
        textLineCount = 0;
        // Splits the typed text into rows and leaves textLineCount at the index of the last row,
        // which advanceDialog uses to know whether rows remain. Example: 20 characters give rows
        // 0-2 and textLineCount 2.
        for (int idx = 0; idx < text.length(); idx++) {
            if (colCount == charsPerLine) {
                textLineCount++;
                rowStartPos = idx;
                colCount = 0;
            }
            rows[textLineCount] = text.substring(rowStartPos, idx + 1);
            colCount++;
        }
        for (int idx = 0; idx < lineStart; idx++) {
            if (rows[textLineStart + idx] != null) {
                graphics.drawString(rows[textLineStart + idx], x, y + idx * lineStep, 20);
            }
        }
    }

    /**
     * Loading screen: draws the bar with a runner at its tip and signals completion when the bar
     * reaches 274, setting fadeTimer to 64 on screen 12 and waitCounter to 10 otherwise. The bar
     * passes the 240 px screen edge before it finishes.
     */
    public final void drawLoading(Graphics graphics) {
        if (!skipBackground) {
            graphics.setColor(527368);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
        }
        if (loadProgress >= 274) {
            loadProgress = 274;
            if (screen == 12) {
                fadeTimer = 64;
            } else {
                waitCounter = 10;
            }
        } else {
            if (!ResourceLoader.running) {
                loadProgress += 2;
            } else {
                loadProgress += 5;
            }
        }
        if (skipBackground) {
            return;
        }
        graphics.drawLine(0, 160, loadProgress, 160);
        if (animIndex < ResourceLoader.animSequences[4][19].length - 1) {
            animIndex++;
        } else {
            animIndex = 0;
        }
        graphics.setClip(0, 0, 240, 320);
        byte frameIdx = ResourceLoader.animSequences[4][19][animIndex];
        short[] layer = ResourceLoader.frameLayouts[4][frameIdx];
        for (int idx = 0; idx < layer.length / 4; idx++) {
            ResourceLoader.drawSprite(graphics, ResourceLoader.frameClips[4][Math.abs(layer[idx * 4 + 1]) - 1], loadProgress + layer[idx * 4 + 2],
                    173 + layer[idx * 4 + 3] + selectedOption * 18, 1, commonSprite[19]);
        }
    }

    public final void drawTextScreen(Graphics graphics, int mode) {
        graphics.setFont(uiFont);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        switch (mode) {
            case 0:
                graphics.setColor(9219839);
                switch (cursorRow) {
                    case 0:
                        for (int idx = 0; idx < 17; idx++) {
                            graphics.drawString(ResourceLoader.helpText[idx], getWidth() / 2 + 1, 12 + idx * 18 + 1, 17);
                        }
                        return;
                    case 1:
                        for (int idx = 17; idx < ResourceLoader.helpText.length; idx++) {
                            graphics.drawString(ResourceLoader.helpText[idx], getWidth() / 2 + 1, 12 + (idx - 17) * 18 + 1, 17);
                        }
                        return;
                }
                return;
            case 1:
                graphics.setColor(9219839);
                switch (cursorRow) {
                    case 0:
                        graphics.setColor(16187147);
                        graphics.setColor(9219839);
                        for (int idx = 0; idx < creditsText.length; idx++) {
                            graphics.drawString(creditsText[idx], getWidth() / 2 + 1, 5 + idx * 21 + 1, 17);
                        }
                        graphics.setColor(16777215);
                        graphics.drawString("返回", getWidth() - 39, getHeight() - 20, 20);
                        return;
                }
                return;
            case 2:
                graphics.setColor(16776960);
                graphics.drawString(ResourceLoader.uiText[34], 120 - uiFont.stringWidth(ResourceLoader.uiText[34]) / 2, 40, 20);
                return;
            case 3:
                drawLines(graphics, ResourceLoader.winText, getWidth() / 2, scrollY, 17);
                return;
        }
    }

    /**
     * Confirmation before visiting the portal; key 5 opens it and key 6 goes back.
     */
    public final void drawMoreGamesPrompt(Graphics graphics) {
        graphics.setFont(uiFont);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(menuImages[3], 120, 160, 3);
        graphics.setColor(16777215);
        graphics.drawString("你确定要访问游戏", 120, 117, 17);
        graphics.drawString("频道并退出游戏吗？", 120, 137, 17);
        graphics.drawString("确定", 2, 300, 20);
        graphics.drawString("返回", 200, 300, 20);
    }

    public final void drawExitPrompt(Graphics graphics) {
        graphics.setFont(uiFont);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (!showMoreGames) {
            graphics.setColor(16777215);
            graphics.drawString("确定退出游戏吗？", 120, 50, 17);
            graphics.drawString("是", 1, 300, 20);
            graphics.drawString("否", 220, 300, 20);
        } else {
            graphics.drawImage(menuImages[3], 120, 160, 3);
            graphics.setColor(16777215);
            graphics.drawString("更多精彩游戏", 120, 117, 17);
            graphics.drawString("尽在游戏频道", 120, 137, 17);
            graphics.drawString("wap.portal.example", 120, 157, 17);
            graphics.drawString("确定", 2, 300, 20);
            graphics.drawString("退出", 198, 300, 20);
        }
    }

    /**
     * Asks the MIDlet to open the portal page through platformRequest, then sets stopRequested so
     * the app exits after the frame, even when the request threw.
     */
    private void openMoreGames() {
        for (int step = 0; step < 2; step++) {
            if (step == 0) {
                try {
                    Start.instance.platformRequest("http://wap.portal.example/gamecms/go/jpgd?cpId=CP_ID&contentId=CONTENT_ID");
                } catch (Exception ex) {
                    System.out.println("concentwap---error----------" + ex);
                }
            } else {
                stopRequested = true;
            }
        }
    }

    public final void drawLines(Graphics graphics, String[] lines, int x, int y, int lineStep) {
        for (int idx = 0; idx < lines.length; idx++) {
            graphics.drawString(lines[idx], x, y + idx * (uiFont.getHeight() + uiFont.getHeight() / 2), lineStep);
        }
    }

    /**
     * Splash: the two menu images on black.
     */
    public final void drawSplash(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(menuImages[0], 120, 30, 17);
        graphics.drawImage(menuImages[7], 120, 170, 17);
    }

    public final void drawTitle(Graphics graphics) {
        graphics.setFont(uiFont);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(menuImages[0], 120, 30, 17);
        graphics.drawImage(menuImages[7], 120, 170, 17);
        graphics.drawImage(menuImages[1], 0, 320 - menuImages[1].getHeight(), 20);
    }

    /**
     * Logo sequence: for 53 frames it draws the title image and the animated logo. After that it
     * frees the game images, makes sure menu images are loaded, swaps logo music for game music
     * when isPaused is true, shows the main menu and clears menuImages.
     */
    public final void drawLogo(Graphics graphics) {
        introTimer++;
        if (introTimer <= rollSequence.length - 1) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(menuImages[2], 120, 40, 17);
            drawRollLogo(graphics);
        } else {
            ResourceLoader.releaseGameImages();
            ResourceLoader.ensureMenuImages();
            if (isPaused) {
                world.stopLogoMusic(true);
                ResourceLoader.logoMusicPlayer.close();
                System.gc();
                world.loadMusic();
                world.playMusic();
            }
            setScreen((byte) 1, selectedOption);
            for (int idx = 0; idx < menuImages.length; idx++) {
                menuImages[idx] = null;
            }
        }
    }

    /**
     * Draws the current logo frame: each group of four picks a piece rectangle and places it at
     * its offset plus (32, 39).
     */
    private void drawRollLogo(Graphics graphics) {
        int unusedA = 0;
        int unusedB = 0;
        int unusedC = 0;
        try {
            int pieceIdx;
            if ((pieceIdx = nextRollFrame()) < 0) {
                return;
            }
            // each part: image index, piece index, x offset, y offset
            short[] parts = rollLogoParts[pieceIdx];
            for (int idx = 0; idx < parts.length / 4; idx++) {
                short[] piece = getLogoPiece(parts[idx * 4 + 1]);
                short offX = parts[idx * 4 + 2];
                short offY = parts[idx * 4 + 3];
                int imgIdx = parts[idx * 4] - 1;
                if (menuImages[imgIdx] != null) {
                    drawClipped(graphics, piece[0], piece[1], piece[2], piece[3], offX + 32, offY + 39, 0, menuImages[imgIdx + 4], false);
                }
            }
        } catch (Exception ex) {
            System.out.println("drawRollLogo er: " + ex);
        }
    }

    /**
     * Piece indices are 1-based and ignore their sign.
     */
    private short[] getLogoPiece(int index) {
        return rollLogoPieces[Math.abs(index) - 1];
    }

    /**
     * Advances before reading, so the first call returns rollSequence[1]; after the last entry it
     * wraps to 0.
     */
    private int nextRollFrame() {
        rollIndex++;
        if (rollIndex > rollSequence.length - 1) {
            rollIndex = 0;
        }
        return rollSequence[rollIndex];
    }

    public static final void drawClipped(Graphics graphics, int srcX, int srcY, int width, int height, int x, int y, int mode, Image image, boolean hidden) {
        // Draws the width×height region at (srcX, srcY) of the image at (x, y).
        // Mode 0 shifts the whole image under a clip. Modes 1, 2 and 3 use drawRegion with
        // TRANS_MIRROR, TRANS_MIRROR_ROT180 and TRANS_ROT180. With hidden true nothing is drawn.
        // The clip stays set to the region.
        graphics.setClip(x, y, width, height);
        if (!hidden) {
            switch (mode) {
                case 0:
                    graphics.drawImage(image, x - srcX, y - srcY, 20);
                    return;
                case 1:
                    graphics.drawRegion(image, srcX, srcY, width, height, 2, x, y, 20);
                    return;
                case 2:
                    graphics.drawRegion(image, srcX, srcY, width, height, 1, x, y, 20);
                    return;
                case 3:
                    graphics.drawRegion(image, srcX, srcY, width, height, 3, x, y, 20);
                    return;
            }
        }
    }

    // scrolls the cached map buffer and only redraws the newly exposed tile strips
    public final void drawMap(Graphics graphics) {
        // A full redraw covers the tiles under the view plus one extra column and row, clamped to
        // the map.
        if (needRedraw) {
            int startCol = cameraX / 16 < 0 ? 0 : cameraX / 16;
            int startRow = cameraY / 16 < 0 ? 0 : cameraY / 16;
            int endCol = (cameraX + 240) / 16 + 1 > mapWidth ? (int) mapWidth : (cameraX + 240) / 16 + 1;
            int endRow = (cameraY + 320) / 16 + 1 > mapHeight ? (int) mapHeight : (cameraY + 320) / 16 + 1;
            drawTiles(backGraphics, startCol, startRow, endCol, endRow);
            needRedraw = false;
        } else {
            updateTileBounds();
            // Scrolling: the back buffer is shifted by the camera change and only the strips that
            // came into view are redrawn. Example: moving right 4 px copies x 4-239 to x 0, then
            // redraws tile columns from (prevCameraX + 240) / 16 to tileEndX.
            if (prevCameraX != cameraX || prevCameraY != cameraY) {
                int shiftX = 0;
                int shiftY = 0;
                int destX = 0;
                int destY = 0;
                if (cameraX > prevCameraX) {
                    shiftX = cameraX - prevCameraX;
                } else if (cameraX < prevCameraX) {
                    destX = prevCameraX - cameraX;
                }
                if (cameraY > prevCameraY) {
                    shiftY = cameraY - prevCameraY;
                } else if (cameraY < prevCameraY) {
                    destY = prevCameraY - cameraY;
                }
                backGraphics.setClip(0, 0, 240, 320);
                backGraphics.copyArea(shiftX, shiftY, 240 - shiftX, 320 - shiftY, destX, destY, 20);
                if (cameraX > prevCameraX) {
                    drawTiles(backGraphics, (prevCameraX + 240) / 16, tileStartY, tileEndX, tileEndY);
                } else if (cameraX < prevCameraX) {
                    drawTiles(backGraphics, tileStartX, tileStartY, prevCameraX / 16 + 1, tileEndY);
                }
                if (cameraY > prevCameraY) {
                    drawTiles(backGraphics, tileStartX, (prevCameraY + 320) / 16, tileEndX, tileEndY);
                } else if (cameraY < prevCameraY) {
                    drawTiles(backGraphics, tileStartX, tileStartY, tileEndX, prevCameraY / 16 + 1);
                }
            }
        }
        // The back buffer is the base layer of the frame; recording the camera here makes the next
        // call scroll from this position.
        graphics.drawImage(backBuffer, 0, 0, 20);
        prevCameraX = cameraX;
        prevCameraY = cameraY;
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws decorations touching the view, whatever their active flag.
     */
    public final void drawDecorations(Graphics graphics) {
        if (decorations != null) {
            for (int idx = 0; idx < decorations.length; idx++) {
                if (intersects(decorations[idx].getBounds(), getViewRect())) {
                    decorations[idx].paint(graphics);
                }
            }
        }
    }

    /**
     * Draws each actor whose hit box touches the view, the player included.
     */
    public final void drawActors(Graphics graphics) {
        for (int idx = 0; idx < actors.length; idx++) {
            if (intersects(actors[idx].getHitBox(true), getViewRect())) {
                actors[idx].paint(graphics);
            }
        }
    }

    /**
     * Returns the shared buffer filled with a 16 px tile rectangle at (x, y).
     */
    public final int[] tileRect(int x, int y) {
        hitRectBuffer[0] = x;
        hitRectBuffer[1] = y;
        hitRectBuffer[2] = 16;
        hitRectBuffer[3] = 16;
        return hitRectBuffer;
    }

    /**
     * Camera bars for sub screens 8 and 9: they grow 4 px per frame to 32 and hold, and once
     * fadeComplete is set they shrink 8 px per frame (32, 24, 16, 8, 0) before endTransition
     * returns to play. Both steps divide 32, so the equality checks are met exactly.
     */
    private void drawCameraBars(Graphics graphics) {
        if (subScreen == 8 || subScreen == 9) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, fadeOffset);
            graphics.fillRect(0, 320 - fadeOffset, 240, fadeOffset);
            if (fadeComplete) {
                if (fadeOffset == 0) {
                    endTransition((byte) 2);
                    return;
                }
                fadeOffset -= 8;
            }
            if (fadeOffset == 32) {
                return;
            }
            if (!fadeComplete) {
                fadeOffset = (short) (fadeOffset + 4);
            }
        }
    }

    /**
     * Event bars for sub screens 4 and 5. Outside event 23 they grow 6 px per frame to 30 and
     * hold; after fadeComplete they shrink 10 px per frame (30, 20, 10, 0), and endTransition
     * returns to play.
     */
    private void drawEventBars(Graphics graphics) {
        if (subScreen == 4 || subScreen == 5) {
            // For event 23, during stepData 104 or 105, the bars grow 8 px per frame to exactly
            // 152. At that height the player is moved to a position that depends on the level.
            if (player.sequence == 23) {
                if (player.stepData[0] == 104 || player.stepData[0] == 105) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, fadeBarHeight);
                    graphics.fillRect(0, 320 - fadeBarHeight, 240, fadeBarHeight);
                    if (fadeComplete) {
                        if (fadeBarHeight == 0) {
                            fadeBarHeight = 0;
                            return;
                        }
                        fadeBarHeight -= 8;
                    }
                    if (fadeBarHeight == 152) {
                        fadeBarHeight = 152;
                        // At full height the player is moved to a fixed point for the scene:
                        // scenes 1, 11, 3 and 6 have their own, any other uses (1056, 256); all
                        // but scene 1 also set facing bit 1.
                        if (levelId == 1) {
                            player.setPosition(112, 848);
                            return;
                        } else if (levelId == 11) {
                            player.setFacingBits((byte) 0, (byte) 1);
                            player.setPosition(160, 288);
                            return;
                        } else if (levelId == 3) {
                            player.setFacingBits((byte) 0, (byte) 1);
                            player.setPosition(80, 288);
                            return;
                        } else if (levelId == 6) {
                            player.setFacingBits((byte) 0, (byte) 1);
                            player.setPosition(560, 272);
                            return;
                        } else {
                            player.setFacingBits((byte) 0, (byte) 1);
                            player.setPosition(1056, 256);
                            return;
                        }
                    } else if (!fadeComplete) {
                        fadeBarHeight += 8;
                        return;
                    }
                }
            } else {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, fadeBarHeight);
                graphics.fillRect(0, 320 - fadeBarHeight, 240, fadeBarHeight);
                if (fadeComplete) {
                    if (fadeBarHeight == 0) {
                        endTransition((byte) 2);
                        return;
                    } else {
                        fadeBarHeight -= 10;
                    }
                }
                if (fadeBarHeight == 30) {
                    return;
                }
                if (!fadeComplete) {
                    fadeBarHeight += 6;
                }
            }
        }
    }

    /**
     * HUD, hidden on the fail screen. Bars are cut to a share of their full width: health uses 71
     * px, so 50 of 100 gives 35 px, and the second bar is 38 px scaled by stats[9] over stats[10].
     * Integer division rounds down, so a bar can vanish before its value reaches 0.
     */
    public final void drawHud(Graphics graphics) {
        if (subScreen != 1) {
            graphics.setFont(uiFont);
            graphics.setClip(0, 0, 240, 320);
            int healthWidth = player.health * 71 / player.maxHealth;
            int manaWidth = Player2.stats[9] * 38 / Player2.stats[10];
            graphics.drawImage(hudSprite[0], 0, 0, 20);
            graphics.drawImage(hudSprite[2], 2, 310, 20);
            if (healthWidth > 0) {
                drawFrame(graphics, 30, 3, healthWidth, hudSprite[1].getHeight(), 0, hudSprite[1]);
            }
            if (manaWidth > 0 && manaWidth <= hudSprite[3].getWidth()) {
                drawFrame(graphics, 32, 15, manaWidth, hudSprite[3].getHeight(), 0, hudSprite[3]);
            }
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16711597);
            graphics.drawImage(commonSprite[12], 2, 302, 20);
            graphics.drawString("X", 18, 300, 20);
            // Counters: stats[5] beside the icon, and stats[0] / stats[3] at the top right.
            graphics.drawString(String.valueOf(Player2.stats[5]), 30, 300, 20);
            graphics.drawImage(commonSprite[8], 180, 4, 20);
            graphics.setColor(16711597);
            graphics.drawString(String.valueOf(Player2.stats[0]), 197, 2, 20);
            graphics.drawString(String.valueOf(Player2.stats[3]), 220, 2, 20);
            graphics.setColor(16711597);
            graphics.drawString("/", 212, 1, 20);
        }
    }

    /**
     * Draws tiles in [startCol, endCol) x [startRow, endRow) over a dark fill and does nothing if
     * the range leaves the map. Reference 0 stays background; a non-zero reference whose absolute
     * value is below solidTiles.length is one tile (mirrored if negative); one at or below
     * -solidTiles.length draws both tileInfo layers; other values leave only background.
     */
    public final void drawTiles(Graphics graphics, int startCol, int startRow, int endCol, int endRow) {
        if (startCol >= 0 && endCol <= mapWidth && startRow >= 0 && endRow <= mapHeight) {
            graphics.setColor(8, 0, 41);
            graphics.fillRect(startCol * 16 - cameraX, startRow * 16 - cameraY, (endCol - startCol) * 16, (endRow - startRow) * 16);
            for (int row = startRow; row < endRow; row++) {
                int drawY = row * 16 - cameraY;
                for (int col = startCol; col < endCol; col++) {
                    int drawX = col * 16 - cameraX;
                    byte tileCode = mapData[row * mapWidth + col];
                    int tileRef = (tileCode >= 0) ? tileAttrs[(tileCode - 1) * 2]
                            : -tileAttrs[(abs(tileCode) - 1) * 2];
                    if ((abs(tileRef) < solidTiles.length) & (tileRef != 0)) {
                        drawTile(graphics, tileRef, drawX, drawY);
                    } else if (tileRef <= -solidTiles.length) {
                        int lookupRow = 127 - abs(tileRef);
                        drawTile(graphics, tileInfo[lookupRow][1], drawX, drawY);
                        drawTile(graphics, tileInfo[lookupRow][2], drawX, drawY);
                    }
                }
            }
        }
    }

    // negative references draw the tile mirrored
    public final void drawTile(Graphics graphics, int tileRef, int x, int y) {
        // Positive references draw tileImages[solidTiles[ref] - 1]; negative ones draw the same
        // image mirrored with transform 2.
        if (tileRef > 0) {
            graphics.drawImage(tileImages[solidTiles[tileRef] - 1], x, y, 20);
        } else {
            graphics.drawRegion(tileImages[solidTiles[-tileRef] - 1], 0, 0, 16, 16, 2, x, y, 20);
        }
    }

    /**
     * Moves negative pixel values one tile further left: -5 gives -1, where plain division would
     * give 0.
     */
    public final int toTileX(int x) {
        if (x < 0) {
            return x / 16 - 1;
        }
        return x / 16;
    }

    public final int toTileY(int y) {
        if (y < 0) {
            return y / 16 - 1;
        }
        return y / 16;
    }

    public final int abs(int value) {
        return Math.abs(value);
    }

    /**
     * Exclusive tile range under the view, counting a partly visible edge tile. Example: cameraX 8
     * gives tileStartX 0 and tileEndX 16, since 248 / 16 is 15 with 8 left over.
     */
    public final void updateTileBounds() {
        tileStartX = cameraX / 16;
        if (tileStartX < 0) {
            tileStartX = 0;
        }
        tileStartY = cameraY / 16;
        if (tileStartY < 0) {
            tileStartY = 0;
        }
        tileEndX = (cameraX + 240) / 16;
        if ((cameraX + 240) % 16 != 0) {
            tileEndX++;
        }
        if (tileEndX > mapWidth) {
            tileEndX = mapWidth;
        }
        tileEndY = (cameraY + 320) / 16;
        if ((cameraY + 320) % 16 != 0) {
            tileEndY++;
        }
        if (tileEndY > mapHeight) {
            tileEndY = mapHeight;
        }
    }

    /**
     * Returns the flags byte of a cell, or 0 for cells outside the map.
     */
    public final int getTileFlags(int col, int row) {
        if (col < 0 || col >= mapWidth || row < 0 || row >= mapHeight) {
            return 0;
        }
        byte tileCode = mapData[row * mapWidth + col];
        return tileAttrs[((abs(tileCode) - 1) * 2) + 1];
    }

    /**
     * Tests the hit box against every actor except the last, which initActors makes the player.
     * Each shown actor hit, other than animId 11 and 14, gets a hurt state by creature type and
     * damage through Boss.hurt with the player's variant, and the player's chain flags are set;
     * the cast needs every non-player actor to be a Boss.
     */
    public final boolean attackEnemies(int[] hitBox) {
        int errorCode = 0;
        try {
            enemyHit = false;
            for (int idx = 0; idx < actors.length - 1; idx++) {
                if (actors[idx].shown && actors[idx].animId != 11 && actors[idx].animId != 11
                        && actors[idx].animId != 14 && Sprite2.rectsIntersect(actors[idx].getHitBox(true), hitBox)) {
                    enemyHit = true;
                    player.hitFrameId = player.frameId;
                    player.pendingChain = true;
                    if (actors[idx].creatureType == 2) {
                        player.attacking = true;
                        actors[idx].setState((byte) 10);
                        actors[idx].setState((byte) 13);
                    } else if (actors[idx].creatureType == 1) {
                        actors[idx].setState((byte) 17);
                        player.attacking = true;
                        ((Boss) actors[idx]).flashTimer = 1;
                    }
                    Boss boss = (Boss) actors[idx];
                    int defense = player.getDefense(player.variant);
                    boss.hurt(defense, 1, player.variant);
                    enemyHit = true;
                }
            }
            return enemyHit;
        } catch (Exception ex) {
            System.out.println("attack enemy error  = " + ex + " aa = " + 0);
            return false;
        }
    }

    /**
     * Applies damage only if the box overlaps the player's hit box.
     */
    public final void hitPlayer(int[] hitBox, int damage) {
        if (Sprite2.rectsIntersect(player.getHitBox(true), hitBox)) {
            player.applyHit(damage);
        }
    }

    /**
     * Shows the loading screen, which resets the bar and the wipe, then starts the task on the
     * loader.
     */
    public final void startLoading(byte taskId) {
        setScreen((byte) 6, 0);
        world.startTask(taskId);
        // loadTask tells updateLoading and updateLogoLoad what to do once the bar fills. 2
        // enters the scene held in sceneId, and 7 goes on to the title screen.
        loadTask = taskId;
    }

    /**
     * Clears per-scene transient state before a scene change: shake, event script position and any
     * open dialog.
     */
    public final void resetScene() {
        player.visible = true;
        shakeStepsX = 0;
        shakeStepsY = 0;
        pendingIndex = -1;
        player.scriptStep = -1;
        dialogVisible = false;
        textLineStart = 0;
        typedChars = 0;
        textLineCount = 0;
    }

    // trigger zone rows: x, y, width, height, target scene, spawn index
    public final void checkTriggers(int[] hitBox) {
        // The first zone the box overlaps decides. Scenes 0, 15, 18, 13 and 20 set a quest flag
        // instead of changing scene; scene 8 sets questFlags[3] only once questFlags[2] reaches 2
        // and otherwise does nothing. Elsewhere the zone's target scene and spawn index are queued
        // for checkSceneChange.
        if (ResourceLoader.triggerZones != null) {
            for (int idx = 0; idx < ResourceLoader.triggerZones.length; idx++) {
                // A fresh four-int copy of the zone's rectangle, without the target columns.
                int[] trigBox = new int[4];
                for (int idx2 = 0; idx2 < 4; idx2++) {
                    trigBox[idx2] = ResourceLoader.triggerZones[idx][idx2];
                }
                if (Sprite2.rectsIntersect(hitBox, trigBox)) {
                    if (levelId == 0) {
                        ResourceLoader.questFlags[0] = 1;
                        return;
                    } else if (levelId == 8) {
                        if (ResourceLoader.questFlags[2] >= 2) {
                            ResourceLoader.questFlags[3] = 1;
                            return;
                        }
                    } else if (levelId == 15) {
                        ResourceLoader.questFlags[4] = 1;
                        return;
                    } else if (levelId == 18) {
                        ResourceLoader.questFlags[5] = 1;
                        return;
                    } else if (levelId == 13) {
                        ResourceLoader.questFlags[9] = 1;
                        return;
                    } else if (levelId == 20) {
                        ResourceLoader.questFlags[10] = 1;
                        return;
                    } else {
                        sceneId = (byte) ResourceLoader.triggerZones[idx][4];
                        selectedIndex = (byte) ResourceLoader.triggerZones[idx][5];
                    }
                    return;
                }
            }
            return;
        }
    }

    /**
     * Same test as Sprite2.rectsIntersect.
     */
    public final boolean overlaps(int[] boxA, int[] boxB) {
        if (Sprite2.rectsIntersect(boxA, boxB)) {
            return true;
        }
        return false;
    }

    public final int[] getQuestZone() {
        // Column 0 of questTable is levelId+1. The result is a new x, y, width, height array, and
        // questIndex records the row. Returns null when the level has no zone.
        int[] stage = new int[4];
        for (int idx = 0; idx < ResourceLoader.questTable.length; idx++) {
            if (ResourceLoader.questTable[idx][0] == levelId + 1) {
                stage[0] = ResourceLoader.questTable[idx][1];
                stage[1] = ResourceLoader.questTable[idx][2];
                stage[2] = ResourceLoader.questTable[idx][3];
                stage[3] = ResourceLoader.questTable[idx][4];
                questIndex = idx;
                return stage;
            }
        }
        return null;
    }

    /**
     * True if the box overlaps any wall, active or not; false when the scene has no walls.
     */
    public final boolean hitsWall(int[] box) {
        if (walls != null) {
            for (int idx = 0; idx < walls.length; idx++) {
                if (Sprite2.rectsIntersect(box, walls[idx].getBounds())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Checks the zones whose level id column equals levelId, copying each into stageRect, and
     * returns on the first overlap, which leaves that zone in stageRect for drawZoneLabel.
     */
    public final boolean hitsStageZone(int[] box) {
        for (int idx = 0; idx < stageRects.length; idx++) {
            if (levelId == stageRects[idx][5]) {
                stageRect[0] = stageRects[idx][0];
                stageRect[1] = stageRects[idx][1];
                stageRect[2] = stageRects[idx][2];
                stageRect[3] = stageRects[idx][3];
                stageRect[4] = stageRects[idx][4];
                if (Sprite2.rectsIntersect(box, stageRect)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws the zone label above the zone's top edge for 11 frames of two ticks each, unless
     * questFlags[3] is 1. It advances only in frames where floatTextPending was set and clears
     * that flag each time.
     */
    public final void drawZoneLabel(Graphics graphics) {
        if (floatTextPending) {
            floatTextTimer++;
            if (floatTextTimer != 0 && floatTextTimer % 2 == 0) {
                floatTextFrame++;
            }
            if (floatTextVisible) {
                if (floatTextFrame <= 10) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(8385559);
                    if (ResourceLoader.questFlags[3] != 1) {
                        graphics.drawImage(effectSprite[0], getWidth() / 2, stageRect[1] - cameraY, 17);
                        graphics.drawString(ResourceLoader.zoneLabels[stageRect[4]], getWidth() / 2, stageRect[1] - cameraY + 2, 17);
                    }
                } else {
                    floatTextTimer = 0;
                    floatTextVisible = false;
                }
            }
            floatTextPending = false;
        }
    }

    /**
     * First active sprite overlapping the box, or null.
     */
    public final Sprite2 findHit(int[] box, Sprite2[] sprites) {
        if (sprites != null) {
            for (int idx = 0; idx < sprites.length; idx++) {
                if (sprites[idx].active && Sprite2.rectsIntersect(box, sprites[idx].getBounds())) {
                    return sprites[idx];
                }
            }
            return null;
        }
        return null;
    }

    /**
     * First active moving block whose bounds contain the point, or null.
     */
    public final PathMover findMoverAt(int[] point) {
        if (movingBlocks != null) {
            for (int idx = 0; idx < movingBlocks.length; idx++) {
                int[] trigBox;
                if (movingBlocks[idx] != null && (trigBox = movingBlocks[idx].getBounds()) != null
                        && movingBlocks[idx].active && Sprite2.hitsRect(trigBox[0], trigBox[1], trigBox[2], trigBox[3], point)) {
                    return movingBlocks[idx];
                }
            }
            return null;
        }
        return null;
    }

    /**
     * First pickup that overlaps box but not exclude, or null; projectiles must not be null.
     */
    public final Pickup findPickup(int[] box, int[] exclude) {
        for (int idx = 0; idx < projectiles.length; idx++) {
            if (Sprite2.rectsIntersect(projectiles[idx].getBounds(), box)
                    && !Sprite2.rectsIntersect(projectiles[idx].getBounds(), exclude)) {
                return projectiles[idx];
            }
        }
        return null;
    }

    /**
     * Stores a value, narrowed to a byte, in ResourceLoader.switchStates at the given index.
     */
    public final void setSwitchState(int stage, int value) {
        ResourceLoader.switchStates[stage] = (byte) value;
    }

    /**
     * True if the value appears anywhere in ResourceLoader.orderTable.
     */
    public final boolean isUnlocked(int value) {
        for (int idx = 0; idx < ResourceLoader.orderTable.length; idx++) {
            if (ResourceLoader.orderTable[idx] == value) {
                return true;
            }
        }
        return false;
    }

    public final void spawnParticle(int x, int y, byte kind) {
        Prize particle;
        // A kind of -1 spawns nothing, and so does a full particles pool of 5.
        if (kind != -1 && (particle = (Prize) findInactive(particles)) != null) {
            particle.spawn(x, y, kind);
        }
    }

    /**
     * Flips one object's state: kind 0 a wall's switchOn, kind 1 a moving block's frozen flag,
     * kind 2 a falling block's moveType between 0 and 1 (any non-zero value becomes 0). Other
     * kinds do nothing.
     */
    public final void toggleObject(int kind, int index) {
        switch (kind) {
            case 0:
                walls[index].switchOn = !walls[index].switchOn;
                return;
            case 1:
                movingBlocks[index].frozen = !movingBlocks[index].frozen;
                return;
            case 2:
                PathMover mover;
                (mover = fallingBlocks[index]).moveType = (byte) (mover.moveType == 0 ? 1 : 0);
                return;
        }
    }

    /**
     * Mirrors the offset so the player keeps the same screen x when facingBits changes: facing 1
     * with 130 puts the player at x 110, and after the flip to 110 the other facing also puts it
     * at 110. updateCamera then eases the offset back up to 130.
     */
    public final void flipCameraOffset() {
        cameraOffsetX = (short) (240 - cameraOffsetX);
    }

    /**
     * Ends a stage: refills health, queues the closing event for scenes 3, 7, 11, 16 and 20,
     * applies the goal checks for scenes 3 and 7, and disables all enemy shots. Scene 7 also opens
     * stage entry 11 of the current save slot.
     */
    public final void finishStage() {
        player.health = player.maxHealth;
        stageFlag = true;
        switch (levelId) {
            case 3:
                pendingAction = 23;
                // If goal 11's counter equals its target, the goal's bonus goalTable[11][1]
                // is taken back from manaCosts[2] and the goal is reset.
                if (ResourceLoader.goalCounters[11] == ResourceLoader.goalTable[11][0]) {
                    player.manaCosts[2] -= ResourceLoader.goalTable[11][1];
                    ResourceLoader.goalCounters[11] = 0;
                    player.rewardFlags[saveSlot][11] = 0;
                }
                break;
            case 7:
                pendingAction = 41;
                saveProgress[saveSlot][11] = 0;
                // For goal 10, a counter at or below its target takes goalTable[10][1] back
                // from manaCosts[0].
                if (ResourceLoader.goalCounters[10] <= ResourceLoader.goalTable[10][0]) {
                    player.manaCosts[0] -= ResourceLoader.goalTable[10][1];
                    ResourceLoader.goalCounters[10] = 0;
                    player.rewardFlags[saveSlot][10] = 0;
                }
                break;
            case 11:
                pendingAction = 23;
                break;
            case 16:
                pendingAction = 12;
                break;
            case 20:
                pendingAction = 11;
                break;
        }
        for (int idx = 0; idx < enemyShots.length; idx++) {
            enemyShots[idx].active = false;
        }
    }

    /**
     * Game loop: a frame runs handleInput, update, a repaint made synchronous by serviceRepaints,
     * and clears inputPending; the thread then yields and spins until 50 ms after the frame began.
     * A frame that takes longer than 50 ms is not made up.
     */
    public final void run() {
        while (!stopRequested) {
            long frameEnd = System.currentTimeMillis() + 50L;
            if (inputPending || alwaysRender) {
                handleInput();
                update();
                repaint();
                serviceRepaints();
                inputPending = false;
            }
            Thread.yield();
            // busy-wait until the 50 ms frame is over
            while (frameEnd > System.currentTimeMillis()) {
            }
        }
        // Saves the player once the loop ends, then asks the MIDlet to destroy itself.
        world.saveGameData(player);
        Start.instance.destroyApp(true);
    }
}
