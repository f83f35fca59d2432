/*
 * Runs a side-scrolling fighting game from one static MIDlet, keeping every image, sprite,
 * tilemap, sequence, layer and sound in fixed static tables indexed by resource id. GameCanvas
 * calls update and paint each tick. State 1 drains one queued loading event per tick behind a
 * progress screen, state 2 updates and paints two scene slots, and a cheat banner overrides both
 * while its timer runs. Menu choices start a transition effect whose end calls handleMenuAction
 * with a menu id and an action id. Gameplay steps Actor objects, scrolls by a byte script of spawn
 * and wave commands, and saves progress to a RecordStore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All state and behaviour is static; the constructor only stores the instance so static code can
 * reach Display.getDisplay and notifyDestroyed.
 */
public final class SwordsOfFury extends MIDlet {
    public static SwordsOfFury instance;
    /**
     * Created once in startApp, so a non-null value means assets were already queued and a later
     * startApp only shows and resumes it again.
     */
    public static GameCanvas currentScreen;
    /**
     * Takes the value 1 while loading events are pending and 2 once the queue is empty; queueEvent
     * and processEvents are the only writers, through setState.
     */
    public static int state;
    /**
     * Three blocks of 82 entries per image slot: entry i holds the first four bytes of the image
     * read as an int, and zero there means the slot is free; entry 82+i holds the width and 164+i
     * the height.
     */
    private static int[] imageData = new int[246];
    private static Image[] images = new Image[82];
    /**
     * Indexed from the font index: entry 0 becomes -1 once a system font is set, and zero means
     * not loaded; entry 1 is the extra width two adjacent spaces add; entry 2 is the baseline.
     */
    private static int[] fontData = new int[4];
    private static final Font[] fonts = new Font[1];
    /**
     * Format code per sound slot as returned by detectSoundType; zero means no usable player, so
     * ensureSound loads the resource again on the next request.
     */
    private static final byte[] soundTypes;
    private static final Player[] players;
    /**
     * Slot most recently started by playSound, or -1 after stopSoundSlot stops it; playSound
     * releases the player in this slot before starting a new one, so only one player is kept open.
     */
    private static int currentPlayerSlot;
    /**
     * Per sequence, pairs of shorts: the first of each pair is a value read by sequenceValue, the
     * second an offset into the matching sequenceBytes pool; a null entry means the sequence is
     * not loaded.
     */
    private static final short[][] sequenceShorts;
    private static final byte[][] sequenceBytes;
    /**
     * Four blocks of 59 entries per sprite: header int at 0+i, frame width at 59+i, frame height
     * at 118+i and frames per transform block at 177+i.
     */
    private static final int[] spriteInfo;
    private static final short[][] spriteShorts;
    /**
     * Transform ids present in each sprite sheet; the position of a transform in this array
     * selects which block of frames in the sheet drawSpriteFrame uses.
     */
    private static final int[][] spriteFrameIds;
    /**
     * Image slot holding each sprite's sheet, taken from findFreeImageSlot at load time, or -1
     * after release.
     */
    private static final int[] spriteSheetIds;
    /**
     * Five blocks of 33 entries per tilemap: width at 0+i, height at 33+i, the values read by
     * tileBoxAreaWidth at 66+i and tileBoxAreaHeight at 99+i, and the frame count at 132+i, which
     * also marks the map as loaded.
     */
    private static final int[] tilemapInfo;
    /**
     * Indexed by tilemap and then by frame: tilePartCounts gives the number of parts in a frame and
     * tileParts holds four bytes per part.
     */
    private static final byte[][] tilePartCounts;
    private static final byte[][][] tileParts;
    /**
     * Eight bytes per frame entry: two rectangles of x, y, width, height each, the body box and the
     * strike box, read by the tileBody and tileStrike methods.
     */
    private static final byte[][] tileBoxes;
    /**
     * Maps the set byte of each tilemap part to a sprite, which is resource 23 plus the stored
     * value.
     */
    private static final byte[][] tileSetIds;
    /**
     * Grid of each of the five layers: loadLayerResource passes layerColumns as the column count
     * and layerRows as the row count when it cuts the layer image into cells.
     */
    public static final int[] layerRows;
    public static final int[] layerColumns;
    /**
     * Six blocks of five entries per layer: header int at 0+i, which is nonzero once loaded, then
     * columns at 5+i, rows at 10+i, cell width at 15+i, cell height at 20+i and image slot at
     * 25+i.
     */
    private static final int[] layerInfo;
    /**
     * Set from the level header; the level's music is sound resource 186 plus this value.
     */
    private static int levelMusic;
    /**
     * Zero selects local single-player behaviour; saving progress, cheats, key input and defeat
     * handling only run when it is zero, while a positive value takes hero actions from
     * remoteAction1 and remoteAction2.
     */
    public static int remoteMode;
    /**
     * Set to 0 on the front-end menus and 1 during play; it picks menu or level music, hides the
     * menu-music setting in play and gates pausing and cheats.
     */
    private static int menuMode;
    /**
     * Current level from 0 to 11; advanceLevel treats reaching 12 as finishing the game.
     */
    public static int levelIndex;
    /**
     * Hero choice from the hero-select scene, passed to Actor.setHero when a player actor is
     * built.
     */
    public static int heroChoice;
    /**
     * Stage width in world units, 2112, which is 132 pixels at 16 units per pixel; cameraXMax is
     * scrollX plus this value.
     */
    public static int stageOffset;
    /**
     * Highest level reached, clamped to 0..11 when read back; levelListLength turns it into the number
     * of entries on the level list.
     */
    private static int highestLevel;
    /**
     * Level index kept for "Resume", or -1 when there is none; savedHero keeps the hero choice
     * and savedExperience the experience, as storeProgress shows.
     */
    private static int savedLevel;
    private static int savedHero;
    private static int savedExperience;
    /**
     * Each code is typed with phone keys, one letter per key press, through charToIndex; the first
     * two toggle a setting and the rest act at once.
     */
    private static final String[] cheatCodes;
    private static final boolean[] cheatEnabled;
    /**
     * Number of letters of each code matched so far; handleCheatInput resets an entry to zero on
     * any wrong key.
     */
    private static final int[] cheatProgress;
    private static int activeCheat;
    /**
     * Milliseconds the cheat banner stays up; while it is positive currentState reports 3, so the
     * banner replaces the game and menus and blocks their updates.
     */
    private static int cheatTimer;
    /**
     * Entry 0 is the main screen slot and entry 1 an overlay slot used for dialogue; -1 means
     * empty. Keys go to entry 1 first.
     */
    public static int[] sceneSlots;
    /**
     * Transition effect state: effectType picks the drawing, effectDuration is the full length in
     * ticks, effectTimer counts it down, and effectMenu and effectAction hold the menu and action that run
     * at the end when effectMode is 1.
     */
    public static int effectType;
    public static int effectDuration;
    private static int effectMenu;
    private static int effectAction;
    private static int effectMode;
    public static int effectTimer;
    /**
     * Ticks during which menus ignore keys, set when a story text appears so a held key does not
     * skip its first page.
     */
    public static int cooldown;
    public static int scrollOffset;
    /**
     * Set by layoutMenu; menuContentTop is the top of the content area below the logo, used by
     * contentTop and contentHeight.
     */
    private static int listTopGap;
    private static int menuContentTop;
    /**
     * Line colours for panel frames: palettePrimary for the vertical sides and paletteAlt for the
     * top and bottom edges, outermost colour last.
     */
    public static final int[][] palettePrimary;
    public static final int[][] paletteAlt;
    public static Random random;
    public static int shakeTimer;
    private static final int[] newGameMenuIds;
    private static final int[] pauseMenuIds;
    private static final int[] mainMenuIds;
    private static final int[] settingsMenuIds;
    private static int mainMenuSlot;
    private static int mainMenuSelection;
    private static int pauseMenuSlot;
    private static int pauseMenuSelection;
    private static int settingsMenuSlot;
    private static int settingsSelection;
    private static int heroSelectSlot;
    /**
     * Slot kind per slot: 0 free, 1 game world, 2 menu frame, 3 text pages, 4 list, 5 hero-select
     * scene. All dispatch switches on this value.
     */
    private static final int[] slotKinds;
    /**
     * Menu id of each slot, passed to handleMenuAction with every action the slot reports;
     * allocSlot sets it to -1.
     */
    public static final int[] slotMenuIds;
    /**
     * Two actions per menu-frame slot: entry 0 for key 0 and entry 1 for key 1, drawn at the
     * bottom left and bottom right; -1 disables a key.
     */
    private static int[][] slotOptions;
    /**
     * Child slot of each menu frame, or -1; freeing a frame frees its child as well.
     */
    private static int[] slotCurrentIds;
    /**
     * Header of the single menu frame: hintType 1 draws hintText in a box at the top, 2 draws it
     * as a choice line, and 3 draws portrait number hintValue; showLogo and showStrip toggle
     * the logo and the scrolling strip.
     */
    public static String hintText;
    public static int hintValue;
    public static int hintType;
    public static boolean showLogo;
    public static boolean showStrip;
    public static int listRows;
    /**
     * State of the one list on screen: listSelection is the chosen index, which may go outside the
     * item range and is wrapped when read; listPosition follows it in 1/256-item steps for the
     * animation; listScroll is the first visible row.
     */
    private static String[] menuTexts;
    private static int[] menuIds;
    private static int listSelection;
    private static int listScroll;
    private static int listPosition;
    /**
     * State of the one text-page slot on screen; textScroll and textScrollTarget are in 1/256 of a
     * line, and textScrollable is set when the text is taller than the space available.
     */
    private static String[] textTitles;
    private static String[] textPages;
    private static int textPage;
    private static int textScrollTarget;
    private static int textScroll;
    private static boolean textScrollable;
    private static int textAlign;
    private static int textColor;
    /**
     * Source data for the game-world TiledLayer: map cells, animation table and frame lists kept
     * so updateAnimatedTiles can step them each tick.
     */
    private static int tileLayerImage;
    private static int tileColumns;
    private static int tileRows;
    private static byte[] tileCells;
    private static byte[] tileAnimInfo;
    private static byte[][] tileAnimFrames;
    private static int tileAnimCount;
    private static int tileAnimTick;
    private static TiledLayer tiledLayer;
    /**
     * Wrapped text body shared by text pages: textLines are the lines, textHeight the visible
     * pixel height, textFullHeight the whole height, and textOffset the scroll in 1/256 of a line.
     */
    public static int textFont;
    public static int textWidth;
    public static int textHeight;
    public static String[] textLines;
    public static int textOffset;
    public static int textAnchor;
    public static int textFullHeight;
    /**
     * Scene states of the hero-select doors: sceneFadeIn while they open, sceneFadeOut while they
     * close and sceneIdle when they are still; every transition lasts sceneFadeTime ticks.
     */
    private static int sceneIdle;
    private static int sceneFadeIn;
    private static int sceneFadeOut;
    private static int sceneFadeTime;
    /**
     * Hero shown in the hero-select scene, 0 or 1; heroStep is the direction of the pending
     * change, which resetScene applies when the doors have closed.
     */
    private static int selectedHero;
    private static int heroAnimFrame;
    private static int sceneState;
    private static int sceneTimer;
    private static int heroStep;
    public static int menuMusic;
    public static int gameMusic;
    public static boolean vibraEnabled;
    /**
     * Indexed by resource id; an entry is either a plain path or "path:index", the second naming
     * one entry of a packed file read by readResourcePart.
     */
    private static final String[] resourcePaths;
    /**
     * heroes are the player actors and objects everything else, with null gaps; drawList is
     * rebuilt every update with heroes first and drawCount entries in use.
     */
    public static Actor[] heroes;
    public static Actor[] objects;
    private static Actor[] drawList;
    private static int drawCount;
    /**
     * Loading screen look: 0 draws a panel with an optional message and bar, 1 a full-screen logo
     * with a thin bar.
     */
    private static int loadingStyle;
    private static String[] loadingMessage;
    /**
     * Ring buffer of 256 loading events from eventHead to eventTail; eventsDone and eventsTotal
     * drive the loading bar.
     */
    private static int[] eventQueue;
    private static int eventHead;
    private static int eventTail;
    private static int eventsDone;
    private static int eventsTotal;
    /**
     * Enemy whose health bar is drawn in the HUD, set when the current hero strikes an enemy.
     */
    public static Actor target;
    /**
     * Sound resource id of the music to play, or -1; pendingSound is a one-shot sound to play on
     * the next update.
     */
    private static int currentMusic;
    private static int pendingSound;
    private static boolean soundEffectsOn;
    private static boolean musicOn;
    private static int cameraPosY;
    private static int cameraPosX;
    /**
     * Camera in world units: the position eases toward the target, and viewX and viewY are the
     * resulting top-left in pixels.
     */
    private static int cameraTargetX;
    private static int cameraTargetY;
    public static int viewX;
    public static int viewY;
    /**
     * Vertical band of the walkable area in world units, used to place spawned actors and to
     * centre the camera.
     */
    public static int mapBottom;
    public static int mapTop;
    /**
     * Map size, in blocks while loading and in cells once expandBlockMap has expanded it; a cell is
     * 16 pixels.
     */
    public static int mapWidth;
    public static int mapHeight;
    public static int mapTheme;
    public static int blockWidth;
    public static int blockHeight;
    /**
     * Object types used in the level, read so loadScriptAssets can load only the assets they need.
     */
    public static byte[] levelObjectTypes;
    public static int levelNumber;
    public static int mapTileLayer;
    /**
     * One byte per map cell, row-major, after expansion; negative values select animated tiles of
     * the TiledLayer.
     */
    public static byte[] mapCells;
    private static byte[] mapBlocks;
    /**
     * Three bytes per animated tile: byte 0 is the frame count and byte 2 the ticks per frame;
     * tileAnimSequences holds each tile's frame list.
     */
    public static byte[] tileAnimData;
    public static byte[][] tileAnimSequences;
    /**
     * Index of the background strip, or -1 for none; the strip image is resource 2 plus this value
     * and backgroundTiles lists its tile order.
     */
    public static int backgroundIndex;
    public static int backgroundLength;
    public static byte[] backgroundTiles;
    /**
     * Largest vertical distance between attacker and victim allowed for each attack type.
     */
    public static final int[] attackRanges;
    public static final int[] enemyStats;
    /**
     * Source of unique swing ids; attack gives an actor a new id when its attackId is zero so one
     * swing hits each target at most once.
     */
    public static int attackCounter;
    public static Actor inputTarget;
    /**
     * Action bits of the last key press, consumed once per tick by readInputAction; fireHeldTicks
     * counts how long fire has been held.
     */
    private static int pendingKeys;
    private static int fireHeldTicks;
    /**
     * Per-drop speed index into rainSpeeds; the index also serves as the drop's remaining life and
     * is counted down every tick.
     */
    private static final byte[] rainSpeeds;
    private static final short[] rainX;
    private static final short[] rainY;
    private static final byte[] rainSpeedIndex;
    /**
     * Weather from the level header: any nonzero value spawns rain drops, and only 1 moves and
     * draws them and runs lightning.
     */
    public static int weather;
    public static int lightningTimer;
    public static int lightningFlash;
    /**
     * Experience a new hero starts with on each level, so choosing a later level gives a hero of
     * matching strength.
     */
    public static final int[] levelExperience;
    /**
     * Reseeded with zero at the start of every level, so anything drawing from it plays out the
     * same way on each attempt.
     */
    public static Random levelRandom;
    private static Actor[] playerActors;
    private static int playerIndex;
    /**
     * paused blocks world stepping; worldMode is 0 when stopped, 1 while the world runs and 2
     * while a dialogue page is shown.
     */
    public static boolean paused;
    public static int worldMode;
    /**
     * Pages of the running dialogue and the index shown; dialogEndAction is the action sent after
     * the last page.
     */
    private static String[] dialogLines;
    private static int dialogLine;
    private static int dialogEndAction;
    public static int frameCount;
    /**
     * Scene phase: 0 scrolling, 1 wave fight, 2 victory countdown, 3 defeat countdown, 4 leave the
     * level.
     */
    public static int scenePhase;
    public static int scrollX;
    /**
     * Divisor of the scroll step, reset to 6 and lowered by one per moving tick, so scrolling
     * speeds up after a stop.
     */
    public static int scrollDamping;
    public static int goArrowTimer;
    /**
     * Wave limits: new wave enemies come only while the number alive is below waveLimit, and in
     * batches while it is below waveConcurrent.
     */
    public static int waveLimit;
    public static int waveConcurrent;
    public static int waveAlive;
    public static int phaseTimer;
    /**
     * Read position and remaining entries of the level script; waveCount is the number of wave
     * commands still to run.
     */
    public static int scriptPos;
    public static byte[] script;
    public static int scriptCount;
    public static int waveCount;
    /**
     * Actions applied to the two heroes when remoteMode is positive; frameTick counts stepped
     * frames modulo 256 and inputTick marks the frame whose input is ready.
     */
    private static int remoteAction2;
    private static int remoteAction1;
    private static int frameTick;
    private static int inputTick;

    static {
        int[] quarterSine = {0, 6, 12, 18, 25, 31, 37, 43, 49, 56, 62, 68, 74, 80, 86, 92, 97, 103, 109, 115, 120, 126,
                131, 136, 142, 147, 152, 157, 162, 167, 171, 176, 181, 185, 189, 193, 197, 201, 205, 209, 212, 216, 219,
                222, 225, 228, 231, 234, 236, 238, 241, 243, 244, 246, 248, 249, 251, 252, 253, 254, 254, 255, 255, 255,
                256};
        soundTypes = new byte[4];
        players = new Player[4];
        sequenceShorts = new short[38][];
        sequenceBytes = new byte[38][];
        spriteInfo = new int[236];
        spriteShorts = new short[59][];
        spriteFrameIds = new int[59][];
        spriteSheetIds = new int[59];
        tilemapInfo = new int[165];
        tilePartCounts = new byte[33][];
        tileParts = new byte[33][][];
        tileBoxes = new byte[33][];
        tileSetIds = new byte[33][];
        // Read through loadLayerResource for layers 18 to 22.
        layerRows = new int[]{1, 2, 1, 7, 8};
        layerColumns = new int[]{4, 2, 4, 6, 6};
        layerInfo = new int[30];
        cheatCodes = new String[]{"GATEKEEPER", "HIGHLANDER", "SELFPERFECT", "ASTRALWALK", "HARVEST", "HEREANDNOW"};
        cheatEnabled = new boolean[2];
        cheatProgress = new int[6];
        // No banner until a code completes; isCheatMessageShown depends on cheatTimer, not on
        // this.
        activeCheat = -1;
        sceneSlots = new int[2];
        palettePrimary = new int[][]{{6702097, 16768375, 5583616}};
        paletteAlt = new int[][]{{5583616, 12294468, 6702097}};
        random = new Random();
        newGameMenuIds = new int[]{0, 1};
        pauseMenuIds = new int[]{11, 2, 3, 10};
        mainMenuIds = new int[]{1, 2, 3, 4, 5};
        settingsMenuIds = new int[]{40, 41, 42};
        slotKinds = new int[8];
        slotMenuIds = new int[8];
        slotOptions = new int[8][2];
        slotCurrentIds = new int[8];
        sceneIdle = 0;
        sceneFadeIn = 1;
        sceneFadeOut = 2;
        // Every hero-select door animation lasts twelve ticks.
        sceneFadeTime = 12;
        // The array index is the resource id: images use ids from 0, layers 18 to 22, sprites 23
        // to 81, sequences 82 to 119, tilemaps 120 to 152, the font 153 and sounds 185 to 188, as
        // the ensure methods subtract.
        resourcePaths = new String[]{"/a:9", "/a:19", "/a:2", "/a:3", "/a:4", "/a:1", "/a:20", "/a:10", "/a:8", "/a:7",
                "/a:14", "/a:17", "/a:12", "/a:15", "/a:16", "/a:18", "/a:13", "/a:11", "/a:5", "/a:6", "/a:0", "/a:21",
                "/a:22", "/b:9", "/b:10", "/b:12", "/b:13", "/b:14", "/b:23", "/b:24", "/b:25", "/b:26", "/b:27",
                "/b:28", "/b:29", "/b:32", "/b:33", "/b:34", "/b:35", "/b:36", "/b:37", "/b:41", "/b:42", "/b:43",
                "/b:44", "/b:45", "/b:46", "/b:47", "/b:48", "/b:49", "/b:50", "/b:51", "/b:54", "/b:55", "/b:56",
                "/b:57", "/b:58", "/b:59", "/b:62", "/b:64", "/b:65", "/b:66", "/b:67", "/b:77", "/b:78", "/b:79",
                "/b:81", "/b:82", "/b:83", "/b:89", "/b:90", "/b:38", "/b:6", "/b:7", "/b:8", "/b:80", "/b:15", "/b:30",
                "/b:31", "/b:53", "/b:60", "/b:61", "/c:18", "/c:19", "/c:17", "/c:22", "/c:23", "/c:24", "/c:25",
                "/c:37", "/c:10", "/c:11", "/c:12", "/c:13", "/c:14", "/c:15", "/c:16", "/c:0", "/c:1", "/c:2", "/c:3",
                "/c:4", "/c:5", "/c:32", "/c:33", "/c:34", "/c:35", "/c:36", "/c:9", "/c:21", "/c:26", "/c:27", "/c:28",
                "/c:29", "/c:30", "/c:6", "/c:7", "/c:8", "/c:20", "/c:31", "/b:40", "/b:52", "/b:39", "/b:68", "/b:69",
                "/b:70", "/b:71", "/b:91", "/b:16", "/b:17", "/b:18", "/b:19", "/b:20", "/b:21", "/b:22", "/b:0",
                "/b:1", "/b:2", "/b:3", "/b:4", "/b:5", "/b:84", "/b:85", "/b:86", "/b:87", "/b:88", "/b:11", "/b:63",
                "/b:72", "/b:73", "/b:74", "/b:75", "/b:76", "", "/d:3", "/d:5", "/d:7", "/d:9", "/d:11", "/d:13",
                "/d:15", "/d:17", "/d:19", "/d:21", "/d:23", "/d:25", "/d:4", "/d:6", "/d:8", "/d:10", "/d:12", "/d:14",
                "/d:16", "/d:18", "/d:20", "/d:22", "/d:24", "/d:26", "/d:27", "/d:29", "/d:0", "/d:1", "/d:2", "/d:28",
                "/d:30", "/e", "/c:38", "/c:39", "/f"};
        // A full ring of 256 events; queueEvent wraps the tail with modulo 256.
        eventQueue = new int[256];
        currentMusic = -1;
        pendingSound = -1;
        attackRanges = new int[]{64, 64, 128, 128};
        enemyStats = new int[]{40, 50, 60, 50, 50, 30, 40, 50, 30};
        // A drop's index falls by one every tick, so it moves at 12, then 4, 2, 1 and 0 pixels per
        // tick before it is respawned.
        rainSpeeds = new byte[]{0, 1, 2, 4, 12};
        rainX = new short[64];
        rainY = new short[64];
        rainSpeedIndex = new byte[64];
        // Twelve entries, one per level, read with levelIndex when a new hero is built.
        levelExperience = new int[]{0, 4950, 9900, 13050, 20700, 30150, 35550, 47700, 54450, 77400, 85950, 94950};
        levelRandom = new Random();
    }

    public SwordsOfFury() {
        instance = this;
    }

    /**
     * The first call builds the canvas, empties the scene slots, queues all start-up loading and
     * starts the loop; later calls, as after a pause, only show the existing canvas and resume it.
     */
    public final void startApp() {
        if (currentScreen == null) {
            currentScreen = new GameCanvas();
            // Must come before initGameAssets, which queues events, so the slots are empty when
            // the first loaded screen opens.
            initSlots();
            initGameAssets();
            Display.getDisplay(this).setCurrent(currentScreen);
            currentScreen.start();
            return;
        }
        Display.getDisplay(this).setCurrent(currentScreen);
        // Assets stay loaded across pauses, so nothing is queued again here.
        currentScreen.resume();
    }

    public final void pauseApp() {
        if (currentScreen != null) {
            GameCanvas.pause();
        }
    }

    /**
     * Sounds stop before destroyApp stops the canvas loop, and notifyDestroyed comes last.
     */
    private static void quit() {
        stopAllSounds();
        instance.destroyApp(false);
        instance.notifyDestroyed();
    }

    public final void destroyApp(boolean unconditional) {
        if (currentScreen != null) {
            currentScreen.stop();
        }
    }

    /**
     * The banner has no stored state; it wins over the stored state while cheatTimer is positive,
     * so loading and play are frozen under it.
     */
    private static int currentState() {
        if (isCheatMessageShown()) {
            return 3;
        }
        return state;
    }

    private static void setState(int newState) {
        state = newState;
    }

    /**
     * State 1 draws the loading screen, 2 the scene slots, 3 the cheat banner; other values draw
     * nothing.
     */
    public static final void paint(Graphics graphics) {
        switch (currentState()) {
            case 1:
                paintLoading(graphics);
                return;
            case 2:
                paintSlots(graphics);
                return;
            case 3:
                paintCheat(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Every key press during state 2 goes first to the cheat matcher and then to the topmost slot
     * through dispatchKey, which calls slotKey.
     */
    public static final void keyPressed(int keyCode) {
        if (currentState() == 2) {
            handleCheatInput(keyCode);
            dispatchKey(keyCode);
        }
    }

    /**
     * While loading only the effect timer and one queued event advance; in play the slots and
     * effects update first and any pending sound plays after.
     */
    public static final void update() {
        switch (currentState()) {
            case 1:
                updateLoading();
                return;
            case 2:
                updateGame();
                playPendingSound();
                break;
            default:
                break;
        }
    }

    /**
     * Goes through dispatchSoftKey, which lets the overlay slot claim the key before the main slot.
     */
    public static final void softKeyPressed(int keyCode) {
        if (currentState() == 2) {
            dispatchSoftKey(keyCode);
        }
    }

    private static void drawRegionWithAnchor(Graphics graphics, Image image, int srcX, int srcY, int srcW, int srcH,
            int transform, int x, int y, int anchor) {
        // drawRegion is always given top-left anchoring, so only the centre, right and bottom bits
        // of anchor matter; for example x 66, width 20 and anchor 17 place the left edge at 56.
        graphics.drawRegion(image, srcX, srcY, srcW, srcH, transform, anchorX(x, srcW, anchor),
                anchorY(y, srcH, anchor), 20);
    }

    private static void fillRectColor(Graphics graphics, int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    private static void drawLineColor(Graphics graphics, int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Width and height are cached so layout code can read them without the Image.
     */
    private static final void loadImageData(int index, byte[] data, int offset, int length) {
        images[index] = createImageFromBytes(data, offset, length);
        imageData[82 + index] = images[index].getWidth();
        imageData[164 + index] = images[index].getHeight();
    }

    private static final void loadImageStream(int index, InputStream stream) throws IOException {
        // readInt consumes the first four bytes, which are stored as the slot's signature and also
        // mark the slot as used.
        imageData[0 + index] = readInt(stream);
        byte[] raw = readAllBytes(stream);
        // The four consumed bytes are written back in front of the rest so Image.createImage sees
        // the full file.
        byte[] withHeader = new byte[4 + raw.length];
        System.arraycopy(raw, 0, withHeader, 4, raw.length);
        withHeader[0] = (byte) ((imageData[0 + index] & 0xFF000000) >> 24);
        withHeader[1] = (byte) ((imageData[0 + index] & 0x00FF0000) >> 16);
        withHeader[2] = (byte) ((imageData[0 + index] & 0x0000FF00) >> 8);
        withHeader[3] = (byte) ((imageData[0 + index] & 0x000000FF) >> 0);
        loadImageData(index, withHeader, 0, withHeader.length);
    }

    /**
     * Any failure is swallowed and leaves the signature zero, so ensureImageSlot tries again on
     * the next request.
     */
    private static final void loadImageResource(int index, int resourceId) {
        try {
            InputStream stream = openResource(resourceId);
            loadImageStream(index, stream);
            stream.close();
        } catch (Exception ex) {
        }
    }

    private static int allocImageSlot(int resourceId) {
        // Slots for resource images equal their resource id.
        int slot = resourceId;
        loadImageResource(slot, resourceId);
        return slot;
    }

    private static final int findFreeImageSlot() {
        int i;
        // Searches down from the last slot, so images made at run time, such as sprite sheets,
        // fill the table from the top, away from the low ids used for resource images.
        for (i = 81; imageData[0 + i] != 0; i--) {
        }
        return i;
    }

    /**
     * Returns -1 when the image cannot be built; releaseImage ignores -1, so a failed sheet can be
     * released without a check.
     */
    private static int createImageSlot(byte[] data, int offset, int length) {
        try {
            int slot = findFreeImageSlot();
            loadImageStream(slot, new ByteArrayInputStream(data, offset, length));
            return slot;
        } catch (Exception e) {
        }
        return -1;
    }

    private static void releaseImage(int index) {
        if (index != -1) {
            // Clearing the signature lets findFreeImageSlot reuse the slot and makes
            // ensureImageSlot reload it.
            imageData[0 + index] = 0;
            images[index] = null;
        }
    }

    private static int imageWidth(int index) {
        return imageData[82 + index];
    }

    private static int imageHeight(int index) {
        return imageData[164 + index];
    }

    private static Image imageAt(int index) {
        return images[index];
    }

    private static void drawImageSlot(int index, Graphics graphics, int x, int y, int anchor) {
        // PNG and JPEG signatures are drawn whole
        if (imageData[0 + index] != 0x89504E47
                && imageData[0 + index] != 0xFFD8FFE0
                && imageData[0 + index] != -1) {
            // Signatures other than these three go through drawRegion at full size, which places
            // the image through the same anchor conversion.
            drawRegionWithAnchor(index, graphics, 0, 0, imageData[82 + index], imageData[164 + index], x, y, anchor);
            return;
        }
        graphics.drawImage(imageAt(index), x, y, anchor);
    }

    private static void drawRegionWithAnchor(int index, Graphics graphics, int srcX, int srcY, int srcW, int srcH,
            int x, int y, int anchor) {
        drawRegionWithAnchor(index, graphics, srcX, srcY, srcW, srcH, 0, x, y, anchor);
    }

    private static void drawRegionWithAnchor(int index, Graphics graphics, int srcX, int srcY, int srcW, int srcH,
            int transform, int x, int y, int anchor) {
        drawRegionWithAnchor(graphics, imageAt(index), srcX, srcY, srcW, srcH, transform, x, y, anchor);
    }

    private static int ensureImageSlot(int resourceId) {
        int slot = resourceId;
        // Loads only when the slot is free, so callers can call this every frame to get a slot id
        // cheaply.
        if (imageData[0 + slot] == 0) {
            loadImageResource(slot, resourceId);
        }
        return slot;
    }

    private static void releaseImageSlot(int resourceId) {
        releaseImage(resourceId);
    }

    private static void initFont(int index, int face, int style, int size) {
        fonts[index] = Font.getFont(face, style, size);
        // Measures how much wider two adjacent spaces are than two single spaces; wrapText adds
        // twice this value to the gap between words.
        fontData[1 + index] = fonts[index].stringWidth("  ") - 2 * fonts[index].charWidth(' ');
        fontData[0 + index] = -1;
        fontData[2 + index] = fonts[index].getBaselinePosition();
    }

    private static final void loadFontResource(int index, int resourceId) {
        try {
            InputStream stream;
            // Resource-backed fonts are not parsed: a stream that opens is just closed, and only a
            // missing stream falls back to a system font.
            if ((stream = openResource(resourceId)) != null) {
                stream.close();
                return;
            }
            initFontFallback(index, resourceId);
        } catch (Exception ex) {
        }
    }

    /**
     * The font measure and draw helpers return 0 or draw nothing until the font is set, marked by
     * -1 in fontData.
     */
    private static int fontStringWidth(int index, String text) {
        if (fontData[0 + index] == -1) {
            return fonts[index].stringWidth(text);
        }
        return 0;
    }

    private static int fontCharWidth(int index, char ch) {
        if (fontData[0 + index] == -1) {
            return fonts[index].charWidth(ch);
        }
        return 0;
    }

    private static int fontHeight(int index) {
        if (fontData[0 + index] == -1) {
            return fonts[index].getHeight();
        }
        return 0;
    }

    private static int fontSpaceWidth(int index) {
        return fontData[1 + index];
    }

    private static void drawText(int index, Graphics graphics, String text, int x, int y, int anchor) {
        if (fontData[0 + index] == -1) {
            // MIDP text drawing does not accept the vertical-centre anchor, so the text moves up
            // by half the font height and is drawn with the top anchor.
            if ((anchor & 2) != 0) {
                y -= fontHeight(index) >> 1;
                anchor = anchor & ~2 | 16;
            }
            graphics.setFont(fonts[index]);
            graphics.drawString(text, x, y, anchor);
        }
    }

    private static int ensureFont(int resourceId) {
        // Fonts start at resource id 153, so that id is index 0.
        int index = resourceId - 153;
        if (fontData[0 + index] == 0) {
            loadFontResource(index, resourceId);
        }
        return index;
    }

    private static int readInt(InputStream stream) throws IOException {
        // Big-endian; past the end of the stream read gives -1, which the mask turns into 255, so
        // a short stream produces 0xFF bytes instead of an exception.
        return (stream.read() & 255) << 24 | (stream.read() & 255) << 16 | (stream.read() & 255) << 8
                | stream.read() & 255;
    }

    private static Image createImageFromBytes(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    private static int anchorX(int x, int width, int anchor) {
        // Right (8) takes the full width off x and horizontal centre (1) half of it; with neither,
        // x is the left edge.
        if ((anchor & 8) != 0) {
            x -= width;
        } else if ((anchor & 1) != 0) {
            x -= width / 2;
        }
        return x;
    }

    private static int anchorY(int y, int height, int anchor) {
        // Bottom (32) takes the full height off y and vertical centre (2) half of it.
        if ((anchor & 32) != 0) {
            y -= height;
        } else if ((anchor & 2) != 0) {
            y -= height / 2;
        }
        return y;
    }

    private static int scaleFixed(int value, int scale) {
        // Multiplies by scale/256 using a long so large values do not overflow; scaleFixed(100,
        // 128) is 50.
        return (int) (((long) value * scale) >> 8);
    }

    private static int lerpFixed(int from, int to, int t) {
        // t runs from 0 to 256: lerpFixed(10, 30, 128) is 20, t 0 gives from and 256 gives to.
        return from + (int) (((long) (to - from) * t) >> 8);
    }

    private static final void createPlayerFromResource(int index, int resourceId, String mimeType) {
        try {
            // Opens its own stream because detectSoundType has already read from the one it
            // opened.
            players[index] = Manager.createPlayer(openResource(resourceId), mimeType);
        } catch (Exception ex) {
        }
    }

    // Detects the audio format from the file signature
    private static byte detectSoundType(InputStream stream) throws IOException {
        int magic;
        // Only the first four bytes are read.
        if ((magic = new DataInputStream(stream).readInt()) == 0x4D546864) {
            return 1; // MIDI
        }
        if (magic == 0x52494646) {
            return 4; // WAV
        }
        if (magic == 0x2321414D) {
            return 6; // AMR
        }
        return 0;
    }

    private static void loadSound(int index, int resourceId) {
        try {
            // An unknown format keeps type 0, so no player is made and ensureSound retries on the
            // next request.
            InputStream stream = openResource(resourceId);
            byte type = detectSoundType(stream);
            stream.close();
            if (type == 1) {
                createPlayerFromResource(index, resourceId, "audio/midi");
            } else if (type == 4) {
                createPlayerFromResource(index, resourceId, "audio/x-wav");
            } else if (type == 6) {
                createPlayerFromResource(index, resourceId, "audio/amr");
            }
            soundTypes[index] = type;
        } catch (Exception ex) {
        }
    }

    private static void releaseSound(int index) {
        // Any failure while stopping or closing is ignored; the slot is cleared in every case.
        if (players[index] != null) {
            try {
                Player player = players[index];
                player.stop();
                player.deallocate();
                player.close();
            } catch (Exception ex) {
            }
        }
        players[index] = null;
        soundTypes[index] = 0;
    }

    private static final void playSound(int slot, int loops) {
        try {
            // Only one player is kept open: the previous one is released, and the requested slot
            // is loaded again in case it was the one released.
            if (currentPlayerSlot >= 0 && players[currentPlayerSlot] != null) {
                releaseSound(currentPlayerSlot);
                ensureSound(185 + slot);
                currentPlayerSlot = -1;
            }
            // Stopping before start means a looping music slot restarts from its beginning.
            try {
                players[slot].stop();
            } catch (Exception ex) {
            }
            try {
                players[slot].setLoopCount(loops);
            } catch (Exception ex) {
            }
            players[slot].start();
            currentPlayerSlot = slot;
        } catch (Exception e) {
        }
    }

    private static void playSoundLooped(int slot, int loops) {
        playSound(slot, loops);
    }

    private static void playSoundOnce(int slot) {
        playSoundLooped(slot, 1);
    }

    private static void stopSoundSlot(int slot) {
        if (players[slot] != null) {
            try {
                players[slot].stop();
            } catch (Exception ex) {
            }
        }
        // Forgetting the slot keeps the next playSound from releasing a player that is already
        // stopped.
        if (currentPlayerSlot == slot) {
            currentPlayerSlot = -1;
        }
    }

    public static final void stopAllSounds() {
        int i = 4;
        // Covers all four sound slots, resources 185 to 188.
        while (--i >= 0) {
            stopSoundSlot(i);
        }
    }

    private static int ensureSound(int resourceId) {
        // Sounds start at resource id 185.
        int index = resourceId - 185;
        if (soundTypes[index] == 0) {
            loadSound(index, resourceId);
        }
        return index;
    }

    private static void releaseSoundResource(int resourceId) {
        releaseSound(resourceId - 185);
    }

    private static final void loadSequence(int index, InputStream stream) throws IOException {
        DataInputStream data = new DataInputStream(stream);
        // The header gives the number of pairs, doubled here into a count of shorts, then the byte
        // pool size; for three pairs six shorts are read before the pool.
        sequenceShorts[index] = new short[data.readUnsignedShort() << 1];
        sequenceBytes[index] = new byte[data.readUnsignedShort()];
        for (int i = 0; i < sequenceShorts[index].length; i++) {
            sequenceShorts[index][i] = (short) data.readUnsignedShort();
        }
        data.readFully(sequenceBytes[index]);
    }

    private static final void loadSequenceResource(int index, int resourceId) {
        try {
            InputStream stream = openResource(resourceId);
            loadSequence(index, stream);
            stream.close();
        } catch (Exception ex) {
        }
    }

    private static void releaseSequence(int index) {
        sequenceShorts[index] = null;
        sequenceBytes[index] = null;
    }

    public static final int sequenceValue(int index, int position) {
        // Reads the first short of pair position; the hero-select scene uses position 0 as the
        // frame count of its loop.
        return sequenceShorts[index][position << 1];
    }

    public static final int sequenceByte(int index, int position, int offset) {
        // The second short of the pair is an offset into the byte pool, so sequenceByte(s, 0, 3)
        // reads the pool at pair 0's offset plus 3.
        return sequenceBytes[index][sequenceShorts[index][(position << 1) + 1] + offset];
    }

    public static final int ensureSequence(int resourceId) {
        // Sequences start at resource id 82.
        int index = resourceId - 82;
        if (sequenceShorts[index] == null) {
            loadSequenceResource(index, resourceId);
        }
        return index;
    }

    private static void releaseSequenceResource(int resourceId) {
        releaseSequence(resourceId - 82);
    }

    private static final void loadSprite(int index, InputStream stream) throws IOException {
        DataInputStream data;
        // After the magic number come the frame count, an int that is skipped, the transform list,
        // another skipped int, the frame size and the length-prefixed sheet image.
        int count = (data = new DataInputStream(stream)).readUnsignedShort();
        spriteInfo[177 + index] = count;
        spriteShorts[index] = new short[count];
        data.readInt();
        spriteFrameIds[index] = new int[data.readUnsignedShort()];
        for (int i = 0; i < spriteFrameIds[index].length; i++) {
            spriteFrameIds[index][i] = data.readInt();
        }
        data.readInt();
        spriteInfo[59 + index] = data.readUnsignedShort();
        spriteInfo[118 + index] = data.readUnsignedShort();
        byte[] sheet = new byte[data.readInt()];
        data.readFully(sheet);
        // The sheet goes into a free image slot at the top of the table, not into the slot named
        // by its resource id.
        spriteSheetIds[index] = createImageSlot(sheet, 0, sheet.length);
    }

    private static final int findSpriteFrame(int index, int frameId) {
        int length = spriteFrameIds[index].length;
        // Returns 0 when the transform is not listed, so an unlisted transform draws the first
        // block of frames.
        while (--length >= 0) {
            if (spriteFrameIds[index][length] == frameId) {
                return length;
            }
        }
        return 0;
    }

    private static final void loadSpriteResource(int index, int resourceId) {
        try {
            InputStream stream = openResource(resourceId);
            spriteInfo[0 + index] = readInt(stream);
            // The header is stored before the check, so a resource with another header still
            // counts as loaded for ensureSprite, while drawSpriteFrame draws nothing for it.
            if (spriteInfo[0 + index] == 0x54535052) {
                loadSprite(index, stream);
            }
            stream.close();
        } catch (Exception ex) {
        }
    }

    private static void releaseSpriteData(int index) {
        // Clearing the header lets ensureSprite load the sprite again.
        spriteInfo[0 + index] = 0;
        spriteShorts[index] = null;
        releaseImage(spriteSheetIds[index]);
        spriteSheetIds[index] = -1;
    }

    public static final void drawSprite(int index, Graphics graphics, int frame, int x, int y) {
        drawSpriteFrame(index, graphics, frame, x, y, 0);
    }

    public static final void drawSpriteAnchored(int index, Graphics graphics, int frame, int x, int y, int anchor) {
        // Converts the anchor to a top-left corner from the frame size before drawing.
        drawSprite(index, graphics, frame, anchorX(x, spriteWidth(index), anchor),
                anchorY(y, spriteHeight(index), anchor));
    }

    private static void drawSpriteFrame(int index, Graphics graphics, int frame, int x, int y, int transform) {
        if (spriteInfo[0 + index] == 0x54535052) {
            int frameW = spriteInfo[59 + index];
            int frameH = spriteInfo[118 + index];
            int frameCount = spriteInfo[177 + index];
            // Each transform has its own run of frames in the sheet: frame 2 with a transform at
            // position 1 and four frames per run gives cell 6.
            int cell = frame + findSpriteFrame(index, transform) * frameCount;
            // Cells run row-major across the sheet: a 64-pixel sheet with 16-pixel frames has four
            // per row, so cell 6 is row 1, column 2.
            int perRow = imageWidth(spriteSheetIds[index]) / frameW;
            int row = cell / perRow;
            int col = cell % perRow;
            drawRegionWithAnchor(spriteSheetIds[index], graphics, frameW * col, frameH * row, frameW, frameH,
                    transform, x, y, 20);
        }
    }

    public static final int spriteWidth(int spriteIndex) {
        return spriteInfo[59 + spriteIndex];
    }

    public static final int spriteHeight(int spriteIndex) {
        return spriteInfo[118 + spriteIndex];
    }

    public static final int ensureSprite(int resourceId) {
        // Sprites start at resource id 23.
        int spriteIndex = resourceId - 23;
        if (spriteInfo[0 + spriteIndex] == 0) {
            loadSpriteResource(spriteIndex, resourceId);
        }
        return spriteIndex;
    }

    private static void releaseSpriteResource(int resourceId) {
        releaseSpriteData(resourceId - 23);
    }

    private static final void loadTilemap(int index, DataInputStream stream) throws IOException {
        // Layout in order: width, height, set count, frame count, set ids, then per frame a part
        // count and four bytes per part, then the two counts and eight bytes of rectangles per
        // frame.
        tilemapInfo[0 + index] = stream.readUnsignedByte();
        tilemapInfo[33 + index] = stream.readUnsignedByte();
        int tileSetCount = stream.readUnsignedByte();
        // The frame count doubles as the loaded mark that ensureTilemap checks.
        int rowCount = tilemapInfo[132 + index] = stream.readUnsignedByte();
        stream.readFully(tileSetIds[index] = new byte[tileSetCount]);
        tilePartCounts[index] = new byte[rowCount];
        tileParts[index] = new byte[rowCount][];
        for (int i = 0; i < rowCount; i++) {
            byte count = tilePartCounts[index][i] = stream.readByte();
            stream.readFully(tileParts[index][i] = new byte[count << 2]);
        }
        tilemapInfo[66 + index] = stream.readUnsignedByte();
        tilemapInfo[99 + index] = stream.readUnsignedByte();
        stream.readFully(tileBoxes[index] = new byte[rowCount << 3]);
    }

    private static final void loadTilemapResource(int index, int resourceId) {
        try {
            DataInputStream stream = new DataInputStream(openResource(resourceId));
            loadTilemap(index, stream);
            stream.close();
        } catch (Exception ex) {
        }
        // Every sprite the map's parts refer to is loaded together with the map.
        int length = tileSetIds[index].length;
        while (--length >= 0) {
            ensureSprite(23 + tileSetIds[index][length]);
        }
    }

    private static void releaseTilemap(int index) {
        // The sprites are released only when the map was loaded.
        if (tilePartCounts[index] != null) {
            int length = tileSetIds[index].length;
            while (--length >= 0) {
                releaseSpriteResource(23 + tileSetIds[index][length]);
            }
        }
        // A zero frame count makes ensureTilemap load the map again.
        tilemapInfo[132 + index] = 0;
        tilePartCounts[index] = null;
        tileParts[index] = null;
    }

    public static final void drawTilemap(int index, Graphics graphics, int frame, int x, int y, int anchor,
            int transform) {
        drawTilemap(index, graphics, frame, x, y, anchor, transform, tileSetIds[index]);
    }

    /**
     * Draws frame of a tilemap as a set of sprite parts positioned inside the map's box, with the
     * box anchored like an image and the parts laid out again for the transform.
     */
    public static final void drawTilemap(int index, Graphics graphics, int frame, int x, int y, int anchor,
            int transform, byte[] tileSets) {
        // For the transforms that rotate by a quarter turn, 4 to 7, the map's width and height
        // swap.
        int spanX = tilemapSpanX(index, transform);
        int spanY = tilemapSpanY(index, transform);
        int left = anchorX(x, spanX, anchor);
        int top = anchorY(y, spanY, anchor);
        byte partCount;
        // Parts are read from the end: each part's bytes are y offset, x offset, sprite frame and
        // set index in ascending order, and the last part is drawn first.
        int pos = (partCount = tilePartCounts[index][frame]) << 2;
        byte[] parts = tileParts[index][frame];
        int i = partCount;
        while (--i >= 0) {
            pos--;
            // Looks the sprite up every time, so a sprite freed by another map is loaded again
            // while drawing.
            int sprite = ensureSprite(23 + tileSets[parts[pos]]);
            pos--;
            byte spriteFrame = parts[pos];
            pos--;
            byte offsetX = parts[pos];
            pos--;
            byte offsetY = parts[pos];
            drawSpriteFrame(sprite, graphics, spriteFrame,
                    left + tilePartX(index, sprite, offsetX, offsetY, transform),
                    top + tilePartY(index, sprite, offsetX, offsetY, transform), transform);
        }
    }

    /**
     * Transform values follow the MIDP Sprite constants: 2 and 3 mirror horizontally, so with a
     * 40-pixel map, 10-pixel sprite and offset 5 the part lands at 25; 4 to 7 swap the axes.
     */
    private static final int tilePartX(int index, int sprite, int offsetX, int offsetY, int transform) {
        switch (transform) {
            case 2:
            case 3:
                return tilemapWidth(index) - spriteWidth(sprite) - offsetX;
            case 4:
            case 6:
                return offsetY;
            case 5:
            case 7:
                return tilemapHeight(index) - spriteHeight(sprite) - offsetY;
            default:
                return offsetX;
        }
    }

    /**
     * Transforms 1 and 3 flip vertically, measured from the map height; 4 to 7 take the y position
     * from the part's x offset.
     */
    private static final int tilePartY(int index, int sprite, int offsetX, int offsetY, int transform) {
        switch (transform) {
            case 1:
            case 3:
                return tilemapHeight(index) - spriteHeight(sprite) - offsetY;
            case 4:
            case 5:
                return offsetX;
            case 6:
            case 7:
                return tilemapWidth(index) - spriteWidth(sprite) - offsetX;
            default:
                return offsetY;
        }
    }

    private static int tilemapWidth(int index) {
        return tilemapInfo[0 + index];
    }

    private static int tilemapSpanX(int index, int transform) {
        // Width of the map's box after the transform; the quarter-turn transforms use the height.
        switch (transform) {
            case 4:
            case 5:
            case 6:
            case 7:
                return tilemapInfo[33 + index];
            default:
                return tilemapInfo[0 + index];
        }
    }

    private static int tilemapHeight(int index) {
        return tilemapInfo[33 + index];
    }

    private static int tilemapSpanY(int index, int transform) {
        switch (transform) {
            case 4:
            case 5:
            case 6:
            case 7:
                return tilemapInfo[0 + index];
            default:
                return tilemapInfo[33 + index];
        }
    }

    public static final int tileBoxAreaWidth(int index) {
        return tilemapInfo[66 + index];
    }

    public static final int tileBoxAreaHeight(int index) {
        return tilemapInfo[99 + index];
    }

    public static final int tileBodyWidth(int index, int cell) {
        // Byte 2 of a rectangle entry is used as its width by tileBodyLeft, and byte 3 as its
        // height.
        return tileBoxes[index][2 + 8 * cell];
    }

    public static final int tileBodyHeight(int index, int cell) {
        return tileBoxes[index][3 + 8 * cell];
    }

    private static int tileBodyX(int index, int cell) {
        return tileBoxes[index][0 + 8 * cell];
    }

    public static final int tileBodyLeft(int index, int cell, int transform) {
        // Returns the left of the frame's first rectangle after the transform; mirrored transforms
        // measure from the right using tileBoxAreaWidth, for example area 30, width 10 and x 4
        // give 16.
        switch (transform) {
            case 2:
            case 3:
                return tileBoxAreaWidth(index) - tileBodyWidth(index, cell) - tileBodyX(index, cell);
            case 4:
            case 6:
                return tileBodyY(index, cell);
            case 5:
            case 7:
                return tileBoxAreaHeight(index) - tileBodyHeight(index, cell) - tileBodyY(index, cell);
            default:
                return tileBodyX(index, cell);
        }
    }

    private static int tileBodyY(int index, int cell) {
        return tileBoxes[index][1 + 8 * cell];
    }

    public static final int tileBodyTop(int index, int cell, int transform) {
        // Vertical counterpart of tileBodyLeft: flips measure from the bottom using
        // tileBoxAreaHeight, and quarter turns read the x offset.
        switch (transform) {
            case 1:
            case 3:
                return tileBoxAreaHeight(index) - tileBodyHeight(index, cell) - tileBodyY(index, cell);
            case 4:
            case 5:
                return tileBodyX(index, cell);
            case 6:
            case 7:
                return tileBoxAreaWidth(index) - tileBodyWidth(index, cell) - tileBodyX(index, cell);
            default:
                return tileBodyY(index, cell);
        }
    }

    public static final int tileStrikeWidth(int index, int cell) {
        return tileBoxes[index][6 + 8 * cell];
    }

    private static int tileStrikeHeight(int index, int cell) {
        return tileBoxes[index][7 + 8 * cell];
    }

    private static int tileStrikeX(int index, int cell) {
        return tileBoxes[index][4 + 8 * cell];
    }

    public static final int tileStrikeLeft(int index, int cell, int transform) {
        // Same transform rules as tileBodyLeft, applied to the second rectangle in bytes 4 to 7.
        switch (transform) {
            case 2:
            case 3:
                return tileBoxAreaWidth(index) - tileStrikeWidth(index, cell) - tileStrikeX(index, cell);
            case 4:
            case 6:
                return tileStrikeY(index, cell);
            case 5:
            case 7:
                return tileBoxAreaHeight(index) - tileStrikeHeight(index, cell) - tileStrikeY(index, cell);
            default:
                return tileStrikeX(index, cell);
        }
    }

    private static int tileStrikeY(int index, int cell) {
        return tileBoxes[index][5 + 8 * cell];
    }

    public static final int tileStrikeTop(int index, int cell, int transform) {
        switch (transform) {
            case 1:
            case 3:
                return tileBoxAreaHeight(index) - tileStrikeHeight(index, cell) - tileStrikeY(index, cell);
            case 4:
            case 5:
                return tileStrikeX(index, cell);
            case 6:
            case 7:
                return tileBoxAreaWidth(index) - tileStrikeWidth(index, cell) - tileStrikeX(index, cell);
            default:
                return tileStrikeY(index, cell);
        }
    }

    public static final int ensureTilemap(int resourceId) {
        // Tilemaps start at resource id 120.
        int index = resourceId - 120;
        if (tilemapInfo[132 + index] == 0) {
            loadTilemapResource(index, resourceId);
        }
        return index;
    }

    private static void releaseTilemapResource(int resourceId) {
        releaseTilemap(resourceId - 120);
    }

    private static String[] splitString(String text, char separator) {
        // The array is sized from the separator count, so a trailing separator leaves a null last
        // element, as "a\n" gives "a" and null; the text drawing code skips nulls.
        int count = 1;
        int i = text.length();
        while (--i >= 0) {
            if (text.charAt(i) == separator) {
                count++;
            }
        }
        String[] parts = new String[count];
        int start = 0;
        int partIndex = 0;
        while (start < text.length()) {
            int indexOf;
            if ((indexOf = text.indexOf(separator, start)) == -1) {
                parts[partIndex] = text.substring(start);
                break;
            }
            parts[partIndex] = text.substring(start, indexOf);
            start = indexOf + 1;
            partIndex++;
        }
        return parts;
    }

    private static String[] splitByString(String text, String separator) {
        // The separator is replaced by a NUL character before splitting, so text containing NUL
        // would also split there.
        return splitString(replaceAll(text, separator, "\0"), '\0');
    }

    /**
     * Wraps greedily: each word goes on the current line if the line width, the gap and the word
     * fit within maxWidth, otherwise a newline starts a new line.
     */
    private static final String wrapText(String text, int fontIndex, int maxWidth) {
        StringBuffer buffer = new StringBuffer(text.length());
        int spaceWidth = fontSpaceWidth(fontIndex);
        int lineWidth = 0;
        int wordEnd;
        for (int wordStart = 0; wordStart < text.length(); wordStart = wordEnd) {
            // Skips whitespace, which also means runs of spaces collapse to a single space in the
            // output.
            for (; wordStart < text.length() && " \t\n\r".indexOf(text.charAt(wordStart)) != -1; wordStart++) {
            }
            if ((wordEnd = indexOfAny(text, " \t\n\r", wordStart)) == -1) {
                wordEnd = text.length();
            }
            String word;
            int wordWidth;
            // A word wider than the line is cut one character at a time until it fits; the loop
            // then continues from the cut point, so the rest becomes the next word.
            while (true) {
                word = text.substring(wordStart, wordEnd);
                if ((wordWidth = fontStringWidth(fontIndex, word)) <= maxWidth) {
                    break;
                }
                wordEnd--;
            }
            // The gap is one space plus twice the measured extra spacing of the font, and none at
            // the start of a line.
            int gap = lineWidth > 0 ? fontCharWidth(fontIndex, ' ') + 2 * spaceWidth : 0;
            if (lineWidth + gap + wordWidth > maxWidth) {
                buffer.append('\n');
                lineWidth = 0;
            }
            if (lineWidth > 0) {
                buffer.append(' ');
                lineWidth += gap;
            }
            buffer.append(word);
            lineWidth += wordWidth;
        }
        return buffer.toString();
    }

    /**
     * Wraps each existing line separately, so newlines in the source are kept and paragraphs never
     * join.
     */
    private static String wrapLines(String text, int fontIndex, int maxWidth) {
        StringBuffer buffer = new StringBuffer(text.length());
        int start = 0;
        while (true) {
            int lineStart = start;
            // The loop ends one step after the last newline, so text ending with a newline also
            // wraps an empty final line.
            if (start > text.length()) {
                return buffer.toString();
            }
            int lineEnd;
            if ((lineEnd = text.indexOf(10, lineStart)) == -1) {
                lineEnd = text.length();
            }
            buffer.append(wrapText(text.substring(lineStart, lineEnd), fontIndex, maxWidth));
            if (lineEnd < text.length()) {
                buffer.append(text.charAt(lineEnd));
            }
            start = lineEnd + 1;
        }
    }

    private static int indexOfAny(String text, String chars, int from) {
        int length = text.length();
        int charIndex = chars.length();
        while (--charIndex >= 0) {
            int indexOf;
            // A match at index 0 is ignored; wrapText never needs it because it calls this only
            // after skipping whitespace.
            if ((indexOf = text.indexOf(chars.charAt(charIndex), from)) > 0) {
                length = Math.min(indexOf, length);
            }
        }
        // Returns -1 when none of the characters occurs after from.
        if (length < text.length()) {
            return length;
        }
        return -1;
    }

    private static String replaceAll(String text, String target, String repl) {
        int indexOf;
        if ((indexOf = text.indexOf(target)) < 0) {
            return text;
        }
        // The replacement is not scanned again, so replaceAll("a%1", "%1", "%1x") stops after one
        // replacement.
        return new StringBuffer().append(text.substring(0, indexOf)).append(repl)
                .append(replaceAll(text.substring(indexOf + target.length()), target, repl)).toString();
    }

    private static String formatPercent(String format, String value) {
        // "%%" is turned into "%" before "%1" is filled in.
        return replaceAll(replaceAll(format, "%%", "%"), "%1", value);
    }

    private static final void initLayer(int index, int imageSlot, int columns, int rows) {
        layerInfo[25 + index] = imageSlot;
        layerInfo[5 + index] = columns;
        layerInfo[10 + index] = rows;
        // Cell size is the image size split by the grid: a 64-pixel image with four columns gives
        // 16-pixel cells.
        layerInfo[15 + index] = imageWidth(imageSlot) / columns;
        layerInfo[20 + index] = imageHeight(imageSlot) / rows;
    }

    private static final void loadLayerResource(int index, int resourceId) {
        try {
            InputStream stream = openResource(resourceId);
            // The header int is the loaded mark; the image is then read again from the start into
            // the slot equal to the resource id.
            layerInfo[0 + index] = readInt(stream);
            stream.close();
            initLayer(index, allocImageSlot(resourceId), layerColumns[index], layerRows[index]);
        } catch (Exception ex) {
        }
    }

    private static void releaseLayer(int index) {
        layerInfo[0 + index] = 0;
        releaseImage(layerInfo[25 + index]);
    }

    private static int layerImage(int index) {
        return layerInfo[25 + index];
    }

    private static int layerCellW(int index) {
        return layerInfo[15 + index];
    }

    private static int layerCellH(int index) {
        return layerInfo[20 + index];
    }

    private static void drawLayerCell(int index, Graphics graphics, int cell, int x, int y) {
        // Cells run row-major: with four columns of 16 by 16 pixels, cell 5 comes from x 16, y 16.
        int sx = cell % layerInfo[5 + index] * layerInfo[15 + index];
        int sy = cell / layerInfo[5 + index] * layerInfo[20 + index];
        drawRegionWithAnchor(layerInfo[25 + index], graphics, sx, sy, layerInfo[15 + index], layerInfo[20 + index], x,
                y, 20);
    }

    private static int ensureLayer(int resourceId) {
        // Layers start at resource id 18.
        int index = resourceId - 18;
        if (layerInfo[0 + index] == 0) {
            loadLayerResource(index, resourceId);
        }
        return index;
    }

    private static void releaseLayerResource(int resourceId) {
        releaseLayer(resourceId - 18);
    }

    private static void vibrate(int duration) {
        Display.getDisplay(instance).vibrate(duration);
    }

    private static void startNewGame(int mode) {
        // Starts a fresh local game and, after a transition, opens hero select through action 224.
        remoteMode = mode;
        stageOffset = 2112;
        startTransition(16, 224, 1);
    }

    private static void loadSavedRun() {
        remoteMode = 0;
        stageOffset = 2112;
        // Restores a saved run: the hero, the level, a new player actor, then the saved experience
        // over the level's default, and the level load.
        heroChoice = savedHero;
        levelIndex = savedLevel;
        resetWorld();
        currentActor().setExperience(savedExperience);
        finishLoad();
    }

    private static void restartFromSave() {
        loadSavedRun();
    }

    private static void openHeroSelect(boolean fromStart) {
        showHeroSelect(fromStart);
    }

    private static void chooseHero(int hero) {
        heroChoice = hero;
        // Stores the hero, then action 222 opens the level list with as many entries as levelListLength
        // allows.
        startTransition(16, 222, 1);
    }

    private static void showLevelList(int count) {
        showLevelSelect(1, count);
    }

    private static void startLevel(int newLevel) {
        levelIndex = newLevel;
        resetWorld();
        finishLoad();
    }

    private static void onLevelComplete() {
        advanceLevel();
    }

    private static void onPlayerDeath() {
        // After a type 2 transition, action 204 asks whether to continue.
        startTransition(16, 204, 2);
    }

    private static void onGameComplete() {
        // A finished game deletes the saved level before the ending text loads through action 227.
        clearSave();
        startTransition(16, 227, 2);
    }

    private static void advanceLevel() {
        // Twelve levels exist, so reaching index 12 finishes the game instead of loading a level.
        if (++levelIndex == 12) {
            onGameComplete();
            return;
        }
        // Keeps the highest level reached; replaying an early level never lowers it.
        highestLevel = maxOf(levelIndex, highestLevel);
        finishLoad();
    }

    private static int levelListLength() {
        // Cheat 0 shows all twelve levels; otherwise the list shows every level up to and
        // including the one after the highest reached.
        if (isCheatOn(0)) {
            return 12;
        }
        return highestLevel + 1;
    }

    private static final void finishLoad() {
        // Progress is saved before the level's loading events are queued.
        storeProgress();
        loadLevel(levelIndex);
    }

    private static void setMenuMode(int mode) {
        menuMode = mode;
        // Mode 0 plays the menu music, sound 185; mode 1 plays the level music at 186 plus
        // levelMusic.
        if (mode == 0) {
            applyMusicSetting(true);
            setMusic(185);
            return;
        }
        applyMusicSetting(false);
        setMusic(186 + levelMusic);
    }

    private static int getMenuMode() {
        return menuMode;
    }

    private static void setLevelMusic(int index) {
        levelMusic = index;
    }

    private static int getLevelMusic() {
        return levelMusic;
    }

    private static boolean canPause() {
        // Cheats and pausing act only while a level is playing and not already paused.
        if (state == 2 && menuMode == 1 && !paused) {
            return true;
        }
        return false;
    }

    public static final void requestPause() {
        pauseGame(true);
    }

    private static void pauseGame(boolean fromUser) {
        if (canPause()) {
            // Closes any dialogue overlay first; continueDialog opens it again on resume.
            setOverlaySlot(-1);
            paused = true;
            // A pause from requestPause opens the pause menu at once, while one from a game key
            // goes through a transition to action 225, which also resets the menu selection.
            if (fromUser) {
                showPauseMenu(0);
                return;
            }
            startTransition(16, 225, 2);
        }
    }

    private static void resumeGame() {
        paused = false;
        // The game-world slot is recreated with the type 2 effect, which also reopens any open
        // dialogue line.
        showWorld(2);
    }

    private static String expandKeys(String text) {
        // Replaces the key placeholders in help and dialogue text with keypad labels; the
        // replacements contain no "%", so order does not matter.
        return replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(text, "%L", "4"),
                "%R", "6"), "%U", "2"), "%D", "8"), "%F", "5"), "%A", "SOFTKEY"), "%S", "#"), "%C", "*");
    }

    private static boolean isSaveEnabled() {
        return true;
    }

    private static boolean hasSavedLevel() {
        // A saved level of -1 means there is nothing to resume.
        if (savedLevel != -1) {
            return true;
        }
        return false;
    }

    private static void writeSave(DataOutputStream stream) throws IOException {
        // The four ints are written in the order readSave reads them.
        stream.writeInt(highestLevel);
        stream.writeInt(savedLevel);
        stream.writeInt(savedHero);
        stream.writeInt(savedExperience);
    }

    private static void readSave(DataInputStream stream) throws IOException {
        // Only the reached level is range-checked on load; the other values are taken as stored.
        highestLevel = clampRange(stream.readInt(), 0, 11);
        savedLevel = stream.readInt();
        savedHero = stream.readInt();
        savedExperience = stream.readInt();
    }

    private static void saveGame() {
        try {
            RecordStore store = null;
            // The store is deleted completely before writing, so the new store holds one record,
            // which then gets id 1 as loadGame expects.
            try {
                (store = RecordStore.openRecordStore("SaveGameStore", false)).deleteRecord(1);
                store.closeRecordStore();
            } catch (Exception e) {
                // The close is attempted even when opening failed; the exception from a null store
                // is caught.
                try {
                    store.closeRecordStore();
                } catch (Exception e2) {
                }
            }
            RecordStore.deleteRecordStore("SaveGameStore");
        } catch (Exception e3) {
        }
        if (isSaveEnabled()) {
            RecordStore store = null;
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutputStream out;
                writeSave(out = new DataOutputStream(stream));
                out.close();
                byte[] bytes = stream.toByteArray();
                (store = RecordStore.openRecordStore("SaveGameStore", true)).addRecord(bytes, 0, bytes.length);
                store.closeRecordStore();
            } catch (Exception e4) {
                try {
                    store.closeRecordStore();
                } catch (Exception e5) {
                }
            }
        }
    }

    private static void loadGame() {
        // Starts with no saved level, so a missing or unreadable store leaves "Resume" unavailable
        // while the other fields keep their values.
        savedLevel = -1;
        RecordStore store = null;
        try {
            byte[] record = (store = RecordStore.openRecordStore("SaveGameStore", false)).getRecord(1);
            DataInputStream stream;
            readSave(stream = new DataInputStream(new ByteArrayInputStream(record)));
            stream.close();
            store.closeRecordStore();
        } catch (Exception ex) {
            try {
                store.closeRecordStore();
            } catch (Exception ex2) {
            }
        }
    }

    private static void storeProgress() {
        // Progress values change only in local play, but the save is written in every case.
        if (remoteMode == 0) {
            savedLevel = levelIndex;
            savedHero = heroChoice;
            savedExperience = currentActor().experience;
        }
        saveGame();
    }

    private static void clearSave() {
        savedLevel = -1;
        saveGame();
    }

    // Maps a letter to the phone key code that types it
    private static final int charToIndex(char c) {
        // Only capital letters map correctly: 'A' gives 50, 'P' 55, 'T' 56 and anything from 'W'
        // up 57.
        if (c >= 'W') {
            return 57;
        }
        if (c >= 'P') {
            return 55 + (c - 80) / 4;
        }
        return 50 + (c - 65) / 3;
    }

    private static void handleCheatInput(int keyCode) {
        int i = 6;
        // All six codes are checked on every key, each with its own progress, so typing one code
        // does not block another.
        while (--i >= 0) {
            if (charToIndex(cheatCodes[i].charAt(cheatProgress[i])) == keyCode) {
                // Completing a code resets its progress, so it can be typed again.
                if (++cheatProgress[i] == cheatCodes[i].length()) {
                    cheatProgress[i] = 0;
                    // The first two codes toggle a setting; the others act only during local play,
                    // and the banner shows only when the code took effect.
                    if (i < 2 ? toggleCheat(i) : activateCheat(i)) {
                        activeCheat = i;
                        cheatTimer = 1000;
                    }
                }
                continue;
            }
            // A wrong key resets the code to its start, even when that key is the code's first
            // letter.
            cheatProgress[i] = 0;
        }
    }

    private static boolean isCheatMessageShown() {
        if (cheatTimer > 0) {
            return true;
        }
        return false;
    }

    private static String cheatName(int index) {
        return (new String[]{"Full access", "Invulnerability", "Level up!", "Victory", "Defeat",
                "All the powers!"})[index];
    }

    private static void paintCheat(Graphics graphics) {
        // Each paint takes 83 ms off the banner time, so 1000 ms lasts about twelve paints.
        cheatTimer -= 83;
        fillRectColor(graphics, 0, 0, 132, 176, 0);
        StringBuffer buffer = new StringBuffer(cheatName(activeCheat));
        if (activeCheat < 2) {
            buffer.append(' ').append(cheatEnabled[activeCheat] ? "ON" : "OFF");
        }
        graphics.setColor(16777215);
        // Anchor 65 is horizontal centre with baseline, so the label is centred on the screen at x
        // 66 and y 88.
        drawText(ensureFont(153), graphics, buffer.toString(), 66, 88, 65);
    }

    public static final boolean isCheatOn(int index) {
        return cheatEnabled[index];
    }

    private static final boolean activateCheat(int index) {
        // These cheats act only in a running local game, so typing them on a menu does nothing and
        // shows no banner.
        if (getMenuMode() == 1 && remoteMode == 0) {
            if (index == 3) {
                // Jumps straight to the victory countdown for the level.
                startVictory();
                return true;
            }
            if (index == 2) {
                currentActor().levelUp();
                return true;
            }
            if (index == 4) {
                stopWorldDefeated();
                return true;
            }
            if (index == 5) {
                currentActor().grantAllPowers();
                return true;
            }
        }
        return false;
    }

    private static final boolean toggleCheat(int index) {
        if (index < 2) {
            cheatEnabled[index] = !cheatEnabled[index];
            return true;
        }
        return false;
    }

    /**
     * Picks the label cell from layer 18 for a soft key action: 5, 17 and 19 give cell 3, 11 cell
     * 2, 14 cell 0 and any other action cell 1.
     */
    private static int softKeyLabelCell(int action) {
        switch (action) {
            case 5:
            case 17:
            case 19:
                return 3;
            case 11:
                return 2;
            case 14:
                return 0;
            default:
                return 1;
        }
    }

    private static void initSlots() {
        int i = 2;
        // Empties both scene slots without freeing, since nothing is allocated yet at start-up,
        // then computes the menu layout.
        while (--i >= 0) {
            sceneSlots[i] = -1;
        }
        layoutMenu();
    }

    private static final void setSceneSlot(int index, int id) {
        // Frees the slot being replaced, together with its child if it is a menu frame.
        if (sceneSlots[index] != -1) {
            freeSlot(sceneSlots[index]);
        }
        sceneSlots[index] = id;
    }

    private static final void setMainSlot(int index) {
        setSceneSlot(0, index);
        // Cancels any running effect so the new screen starts with keys enabled.
        effectTimer = 0;
    }

    private static void showSlot(int index, int type) {
        setMainSlot(index);
        if (type != 0) {
            // A type 2 effect lasts 12 ticks and any other six.
            startEffect(type, type == 2 ? 12 : 6);
        }
    }

    private static void setOverlaySlot(int index) {
        // The overlay slot holds the dialogue; -1 closes it.
        setSceneSlot(1, index);
    }

    private static int mainSlot() {
        return sceneSlots[0];
    }

    private static void paintSlots(Graphics graphics) {
        // The main slot is painted first so the overlay draws over it.
        for (int i = 0; i < 2; i++) {
            if (sceneSlots[i] != -1) {
                paintSlot(sceneSlots[i], graphics);
            }
        }
        paintEffect(graphics);
    }

    private static void paintEffect(Graphics graphics) {
        if (effectTimer > 0) {
            // drawTransition draws only type 2 effects; other types are shown by the panels themselves.
            drawTransition(graphics, effectType, effectProgress());
        }
    }

    private static void dispatchSoftKey(int keyCode) {
        // Keys are ignored while an effect runs.
        if (effectTimer <= 0) {
            int i = 2;
            // The overlay is asked first; the main slot gets the key only when the overlay is
            // empty or declines it.
            while (--i >= 0 && (sceneSlots[i] == -1 || !slotSoftKey(sceneSlots[i], keyCode))) {
            }
        }
    }

    private static void dispatchKey(int keyCode) {
        if (effectTimer <= 0) {
            int i = 2;
            // Only the topmost non-empty slot gets the key press.
            do {
                if (--i < 0) {
                    return;
                }
            } while (sceneSlots[i] == -1);
            slotKey(sceneSlots[i], keyCode);
        }
    }

    private static void updateGame() {
        if (cooldown > 0) {
            cooldown--;
        }
        // When a transition started by startTransition reaches zero, its stored menu and action run now.
        if (effectTimer > 0 && --effectTimer == 0 && effectMode == 1) {
            runMenuAction(effectMenu, effectAction);
        }
        int i = 2;
        // Both slots get their per-tick update, overlay first.
        while (--i >= 0) {
            if (sceneSlots[i] != -1) {
                updateSlot(sceneSlots[i]);
            }
        }
    }

    private static void runMenuAction(int menu, int action) {
        handleMenuAction(menu, action);
    }

    // Starts a transition effect and runs the menu action when it ends
    private static void startTransition(int menu, int action, int type) {
        effectType = type;
        effectMenu = menu;
        effectAction = action;
        // Type 2 lasts 12 ticks and others six, so a type 1 transition runs its action six updates
        // later.
        effectTimer = effectDuration = type == 2 ? 12 : 6;
        effectMode = 1;
    }

    private static void startEffect(int type, int duration) {
        effectType = type;
        effectDuration = duration;
        effectTimer = duration;
        // Mode 0 only animates; nothing runs when it ends.
        effectMode = 0;
    }

    private static boolean isEffectActive() {
        if (effectTimer > 0) {
            return true;
        }
        return false;
    }

    private static boolean isCooldownActive() {
        // Menus take no keys while an effect runs or the cooldown is positive.
        if (!isEffectActive() && cooldown <= 0) {
            return false;
        }
        return true;
    }

    private static boolean isEffectOfType(int type) {
        if (effectTimer > 0 && effectType == type) {
            return true;
        }
        return false;
    }

    private static int effectProgress() {
        if (effectMode == 0) {
            // Mode 0 falls from 256 to 0 and mode 1 rises from 0 to 256; with duration 6 and timer
            // 3 both give 128.
            return effectTimer * 256 / effectDuration;
        }
        if (effectMode == 1) {
            return (effectDuration - effectTimer) * 256 / effectDuration;
        }
        return 0;
    }

    private static void resetScroll() {
        scrollOffset = 0;
        // The reset to menu mode is queued, so it happens in order with the loading events already
        // queued.
        queueEvent(0x90000);
    }

    private static void resetMenu() {
        setMenuMode(0);
    }

    private static void advanceScroll() {
        int width = imageWidth(ensureImageSlot(5));
        // The offset wraps at the strip image width, so the tiling in drawScroll never drifts.
        scrollOffset = (scrollOffset + 1) % width;
    }

    private static void drawScroll(Graphics graphics) {
        int image;
        int width = imageWidth(image = ensureImageSlot(5));
        int top = 176 - imageHeight(image);
        fillRectColor(graphics, 0, 0, 132, top, 0);
        // Starting one width to the left keeps the left edge covered: width 50 and offset 10 draw
        // at -40, 10, 60 and 110.
        int x = scrollOffset - width;
        while (x < 132) {
            drawImageSlot(image, graphics, x, top, 20);
            x += width;
        }
    }

    private static void layoutMenu() {
        int lineHeight = fontHeight(ensureFont(153));
        // Rows of the 106-pixel list area, at most 6; with a 14-pixel font 7 rows fit, capped to
        // 6.
        listRows = 106 / lineHeight;
        listRows = minOf(listRows, 6);
        // A third of the space left over sits above the list; in the same example (106 - 84) / 3
        // is 7, making menuContentTop 53.
        listTopGap = (106 - listRows * lineHeight) / 3;
        menuContentTop = 4 + listTopGap + 42;
    }

    private static void clipScreen(Graphics graphics) {
        graphics.setClip(0, 0, 132, 176);
    }

    private static void drawPanel(Graphics graphics, int x, int y, int w, int h) {
        drawPanel(graphics, x, y, w, h, true);
    }

    private static void drawPanel(Graphics graphics, int x, int y, int w, int h, boolean animate) {
        int layer;
        int cornerW = layerCellW(layer = ensureLayer(19));
        int cornerH = layerCellH(layer);
        // During a type 1 effect the panel shrinks toward one text line plus 32 pixels and its
        // centre slides toward the middle of the content area.
        if (animate && isEffectOfType(1)) {
            int newHeight = maxOf(scaleFixed(h, 256 - effectProgress()), fontHeight(ensureFont(153)) + 32);
            int center = lerpFixed(y + h / 2, menuContentTop + (176 - menuContentTop - 14) / 2, effectProgress());
            h = newHeight;
            y = center - h / 2;
        }
        int[] edgeColors;
        int edgeCount = (edgeColors = paletteAlt[0]).length;
        // The black body starts below a band as thick as the edge-colour count plus seven, which
        // is 10 with three colours.
        int inset = 7 + edgeCount;
        fillRectColor(graphics, x, y + inset, w, h - 2 * inset, 0);
        int i = edgeCount;
        while (--i >= 0) {
            drawLineColor(graphics, x + cornerW, y + inset - i, x + w - cornerW - 1, y + inset - i, edgeColors[i]);
            drawLineColor(graphics, x + cornerW, y + h - 1 - inset + i, x + w - cornerW - 1, y + h - 1 - inset + i,
                    edgeColors[i]);
        }
        int[] sideColors;
        int side = (sideColors = palettePrimary[0]).length;
        while (--side >= 0) {
            drawLineColor(graphics, x + side, y + cornerH, x + side, y + h - cornerH - 1, sideColors[side]);
            drawLineColor(graphics, x + w - 1 - side, y + cornerH, x + w - 1 - side, y + h - cornerH - 1,
                    sideColors[side]);
        }
        // Corners from layer 19 cells 0 to 3 are drawn last, over the ends of the edge lines.
        drawLayerCell(layer, graphics, 0, x, y);
        drawLayerCell(layer, graphics, 1, x + w - cornerW, y);
        drawLayerCell(layer, graphics, 2, x, y + h - cornerH);
        drawLayerCell(layer, graphics, 3, x + w - cornerW, y + h - cornerH);
        if (animate && isEffectOfType(1)) {
            // While animating, later drawing is clipped to the panel's inside, so callers reset
            // the clip with clipScreen afterwards.
            graphics.setClip(x + 5, y + 16, w - 10, h - 32);
        }
    }

    private static int contentTop() {
        int slot;
        // Returns the top of the content area: below the logo when a menu frame shows it, below
        // the title box for header type 1, otherwise 4.
        if ((slot = mainSlot()) != -1 && slotKind(slot) == 2) {
            if (showLogo) {
                return menuContentTop;
            }
            if (hasTitleBox()) {
                return 4 + listHeight(1);
            }
        }
        return 4;
    }

    private static int contentHeight() {
        int slot;
        // Returns the height of the content area, so top plus height ends at 162, or at 158 below
        // a title box.
        if ((slot = mainSlot()) != -1 && slotKind(slot) == 2) {
            if (showLogo) {
                return 162 - menuContentTop;
            }
            if (hasTitleBox()) {
                return 154 - listHeight(1);
            }
        }
        return 158;
    }

    private static int hintLineY(int lines) {
        return (2 * lines + 1) * fontHeight(ensureFont(153)) / 2;
    }

    private static int hintCenterY(boolean large) {
        int height = imageHeight(ensureImageSlot(14));
        if (large) {
            height = imageHeight(ensureImageSlot(15));
        }
        // Height of a portrait header, using the portrait image, or the power-icon image when
        // large, plus half a text line.
        return height + fontHeight(ensureFont(153)) / 2;
    }

    private static void drawHintBar(Graphics graphics, int index, int y) {
        int top = y;
        int image;
        int cellW = imageWidth(image = ensureImageSlot(14)) / 9;
        // Index 0 to 8 is a portrait cell in image 14, split in ninths; 10 and up select a cell of
        // image 15, split in tenths.
        if (index >= 10) {
            index -= 10;
            cellW = imageWidth(image = ensureImageSlot(15)) / 10;
        }
        int left = (132 - cellW) / 2;
        drawRegionWithAnchor(image, graphics, cellW * index, 0, cellW, imageHeight(image), left, y, 20);
        int bottom = y + imageHeight(image);
        int arrows;
        int arrowW = imageWidth(arrows = ensureImageSlot(7)) / 2;
        int arrowH = imageHeight(arrows);
        int middle = (bottom + top) / 2;
        // Arrows from image 7 sit on both sides of the picture, centred on its middle row.
        drawRegionWithAnchor(arrows, graphics, 0, 0, arrowW, arrowH, left, middle, 10);
        drawRegionWithAnchor(arrows, graphics, arrowW, 0, arrowW, arrowH, left + cellW, middle, 6);
        int lineY = bottom + fontHeight(ensureFont(153)) / 4;
        drawLineColor(graphics, 13, lineY, 119, lineY, 5257737);
    }

    private static void drawChoiceList(Graphics graphics, String[] items, int y) {
        int font = ensureFont(153);
        int top = y;
        int maxHalf = 0;
        graphics.setColor(12294468);
        for (int i = 0; i < items.length; i++) {
            maxHalf = maxOf(maxHalf, fontStringWidth(font, items[i]) / 2);
            drawText(font, graphics, items[i], 66, y, 17);
            y += fontHeight(font);
        }
        int arrows;
        int arrowW = imageWidth(arrows = ensureImageSlot(7)) / 2;
        int arrowH = imageHeight(arrows);
        int middle = (y + top) / 2;
        // The arrows sit just outside the widest item, centred on the screen at x 66.
        drawRegionWithAnchor(arrows, graphics, 0, 0, arrowW, arrowH, 66 - maxHalf - arrowW / 5, middle, 10);
        drawRegionWithAnchor(arrows, graphics, arrowW, 0, arrowW, arrowH, 66 + maxHalf + arrowW / 5, middle, 6);
        int lineY = y + fontHeight(font) / 4;
        drawLineColor(graphics, 13, lineY, 119, lineY, 5257737);
    }

    private static int listHeight(int count) {
        // Panel height for count text lines plus 10 pixels.
        return count * fontHeight(ensureFont(153)) + 10;
    }

    private static void drawSimpleList(Graphics graphics, String[] items, int y) {
        int font = ensureFont(153);
        drawPanel(graphics, 8, y, 116, listHeight(items.length), false);
        graphics.setColor(12294468);
        y += 16;
        for (int i = 0; i < items.length; i++) {
            drawText(font, graphics, items[i], 66, y, 17);
            y += fontHeight(font);
        }
    }

    private static void drawSingleItem(Graphics graphics, String item) {
        drawSimpleList(graphics, new String[]{item}, 4);
    }

    private static void drawLogo(Graphics graphics) {
        drawImageSlot(ensureImageSlot(1), graphics, 66, 4, 17);
    }

    private static void drawProgressBar(Graphics graphics, int x, int y, int max, int value) {
        drawImageSlot(ensureImageSlot(16), graphics, x, y, 20);
        x += 3;
        y += 2;
        // Fills at most 65 pixels: with max 102 and value 51 the ratio is 128 and the fill is 32
        // pixels wide.
        fillRectColor(graphics, x, y, lerpFixed(0, 65, value * 256 / max), 2, 16777215);
    }

    private static void drawFrame(Graphics graphics, int x, int y, int w, int h, int progress, int borderColor,
            int shadeColor, int fillColor, int emptyColor) {
        graphics.setColor(borderColor);
        graphics.drawLine(x - 1, y - 2, x + w + 1, y - 2);
        graphics.drawLine(x - 1, y + h + 1, x + w + 1, y + h + 1);
        graphics.drawLine(x - 2, y, x - 2, y + h);
        graphics.drawLine(x + w + 2, y, x + w + 2, y + h);
        graphics.drawLine(x - 1, y - 1, x + w + 1, y - 1);
        graphics.drawLine(x - 1, y - 1, x - 1, y + h);
        graphics.setColor(shadeColor);
        graphics.drawLine(x, y + h, x + w, y + h);
        graphics.drawLine(x + w + 1, y, x + w + 1, y + h);
        graphics.setColor(fillColor);
        // The filled part is progress plus one pixel wide, so even zero progress shows one pixel.
        graphics.fillRect(x, y, progress + 1, h);
        graphics.setColor(emptyColor);
        graphics.fillRect(x + progress + 1, y, w - progress, h);
    }

    private static void drawVerticalBar(Graphics graphics, int x, int y, int h, int first, int last, int total) {
        int capH = layerCellH(ensureLayer(20));
        int knob;
        int knobH = imageHeight(knob = ensureImageSlot(6));
        int[] colors = {4204545, 14925681, 14925681, 14925681, 11964739, 11964739, 4204545};
        // Draws a scroll bar: first, last and total are in 1/256 of a line, mapped onto the track
        // between the caps, with a knob at each end and a coloured strip between them.
        int track = h - 2 * capH;
        int start = first * track / total;
        int length = last * track / total - start - knobH;
        int count = colors.length;
        int left = x + (9 - count) / 2;
        int top = y + start + capH;
        drawImageSlot(knob, graphics, left, top, 20);
        drawImageSlot(knob, graphics, left, top + length, 20);
        if (length > 0) {
            int lineTop = top + knobH / 2;
            int lineX = left + count;
            int i = count;
            while (--i >= 0) {
                lineX--;
                drawLineColor(graphics, lineX, lineTop, lineX, lineTop + length, colors[i]);
            }
        }
        drawBarCap(3, graphics, x, y, 20);
        drawBarCap(2, graphics, x, y + h, 36);
    }

    private static int layerCellWidthSafe() {
        return layerCellW(ensureLayer(20));
    }

    private static void drawBarCap(int cell, Graphics graphics, int x, int y, int anchor) {
        int layer = ensureLayer(20);
        // Only right, bottom and vertical-centre anchor bits are handled.
        if ((anchor & 8) != 0) {
            x -= layerCellW(layer);
        }
        if ((anchor & 32) != 0) {
            y -= layerCellH(layer);
        } else if ((anchor & 2) != 0) {
            y -= layerCellH(layer) / 2;
        }
        drawLayerCell(layer, graphics, cell, x, y);
    }

    private static final void drawLabel(Graphics graphics, int action, int x, int y, int anchor) {
        int layer;
        int cellW = layerCellW(layer = ensureLayer(18));
        // Places a soft key label three pixels in from the side on the left or right.
        if ((anchor & 8) != 0) {
            x -= 3 + cellW;
        } else {
            x += 3;
        }
        if ((anchor & 32) != 0) {
            y -= 2;
        }
        // The label cell comes from the action id through softKeyLabelCell.
        drawLayerCell(layer, graphics, softKeyLabelCell(action), x, y - layerCellH(layer));
    }

    private static void drawSoftKeyLabel(Graphics graphics, int action, int side) {
        if (side == 8) {
            // Side 8 puts the label at the bottom right and side 4 at the bottom left; any other
            // side draws nothing.
            drawLabel(graphics, action, 132, 176, 40);
            return;
        }
        if (side == 4) {
            drawLabel(graphics, action, 0, 176, 36);
        }
    }

    private static void drawTitledBox(Graphics graphics, String title, int x, int y, int color) {
        graphics.setColor(color);
        int font;
        drawText(font = ensureFont(153), graphics, title, x, y, 17);
        // Caps sit half a string width plus two spaces out from the centre.
        int width = fontStringWidth(font, new StringBuffer().append(title).append("  ").toString());
        int middle;
        drawBarCap(0, graphics, x - width / 2, middle = y + fontHeight(font) / 2, 10);
        drawBarCap(1, graphics, x + width / 2, middle, 6);
    }

    private static void drawOptionList(Graphics graphics, String[] items, int first, int count, int position) {
        int font;
        int lineHeight = fontHeight(font = ensureFont(153));
        int panelH = count * lineHeight + 32;
        int panelY;
        // The panel is centred inside the content area given by contentTop and contentHeight.
        int textY = (panelY = contentTop() + (contentHeight() - panelH) / 2) + 16;
        int highlight;
        int normal;
        // Text fades toward black with the panel during a type 1 effect.
        if (isEffectOfType(1)) {
            highlight = blendColor(16777215, 0, effectProgress());
            normal = blendColor(7824981, 0, effectProgress());
        } else {
            highlight = 16777215;
            normal = 7824981;
        }
        drawPanel(graphics, 8, panelY, 116, panelH);
        // position is in 1/256 of an item: 384 makes item 1 current and item 2 next, and both are
        // drawn halfway between the highlight and normal colours.
        int current = (position >> 8) % items.length;
        int next = (position + 256 >> 8) % items.length;
        for (int i = first; i < first + count; i++) {
            int item;
            int color;
            if ((item = wrapIndex(i, 0, items.length)) == current) {
                color = blendColor(highlight, normal, position % 256);
            } else if (item == next) {
                color = blendColor(highlight, normal, 256 - position % 256);
            } else {
                color = normal;
            }
            graphics.setColor(color);
            drawText(font, graphics, items[item], 66, textY, 17);
            textY += lineHeight;
        }
    }

    private static void initHud() {
        shakeTimer = 0;
        queueHudImages();
        // Loads the background strip image (loading step 5, after step 0 has read the new level's
        // background index) and image 17, the HUD frame, then runs world setup steps 0 and 1, the
        // shared level assets and step 2.
        queueEvent(0xA0005);
        queueEvent(0x10011);
        queueEvent(0x70000);
        queueEvent(0x70001);
        queueLevelAssets();
        queueEvent(0x70002);
    }

    private static void runWorldStep(int step) {
        // Step 0 builds the TiledLayer from the level map, step 1 places the camera and weather,
        // and step 2 loads assets for the level's object types.
        switch (step) {
            case 0:
                setupTileLayer(mapWidth, mapHeight, ensureLayer(mapTileLayer), mapCells, tileAnimData,
                        tileAnimSequences);
                return;
            case 1:
                placeCamera();
                startParticles();
                return;
            case 2:
                loadScriptAssets();
                break;
            default:
                break;
        }
    }

    private static void releaseWorld() {
        releaseHudImages();
        releaseTileLayer();
        releaseLevelAssets();
    }

    private static void paintWorld(Graphics graphics) {
        // Shake offsets move between -8 and 7 pixels, jumping by seven each tick while the timer
        // runs.
        int shakeX = shakeTimer > 0 ? -8 + shakeTimer * 7 % 16 : 0;
        int shakeY = shakeTimer > 0 ? -8 + shakeTimer * 7 % 16 : 0;
        int x = viewX;
        int y = viewY;
        // The background strip moves at a quarter of the camera speed.
        drawBackgroundStrip(graphics, 0, 0, x / 4 + shakeX, shakeY, 132);
        paintTileLayer(graphics, 0, 0, x + shakeX, y + shakeY);
        // Objects and rain are drawn in world pixels, so the graphics are moved by the camera and
        // moved back before the HUD.
        graphics.translate(-x - shakeX, -y - shakeY);
        paintObjects(graphics);
        drawParticles(graphics);
        graphics.translate(x + shakeX, y + shakeY);
        if (worldMode == 1) {
            drawHud(graphics);
        }
        int frame;
        drawImageSlot(frame = ensureImageSlot(17), graphics, 0, 176 - imageHeight(frame), 20);
    }

    private static void updateWorldEffects() {
        if (shakeTimer > 0) {
            shakeTimer--;
        }
        // The camera, rain and animated tiles run only while the world is active, so they freeze
        // during dialogue.
        if (worldMode == 1) {
            stepCamera();
            updateParticles();
            updateAnimatedTiles();
        }
    }

    private static void showResumeMenu() {
        String[] items = {"Resume", "New game"};
        // Builds the Resume or New game choice as menu 13; key 1 goes back through action 11.
        int slot = createMenuSlotNamed(13);
        int list = createListSlot(13);
        setMenuItems(items, newGameMenuIds);
        setSlotCurrent(slot, list);
        setSlotOption(slot, 1, 11);
        showSlot(slot, 1);
    }

    private static void showWorld(int effect) {
        // The world slot has menu id 15, the id dialogue actions are sent with.
        showSlot(allocWorldSlot(15), effect);
        if (worldMode == 2) {
            continueDialog();
        }
    }

    private static void showHeroSelect(boolean fromStart) {
        int slot = createNamedSlot(7, "Hero", 2);
        setLogoShown(false);
        heroSelectSlot = createHeroSelectSlot(7);
        // A fresh start resets the shown hero to the first; returning from the level list keeps
        // the last hero shown.
        if (fromStart) {
            resetShownHero();
        }
        setSlotCurrent(slot, heroSelectSlot);
        // The back key exists only in local play.
        if (remoteMode == 0) {
            setSlotOption(slot, 1, 11);
        }
        showSlot(slot, 1);
    }

    private static void showEnding() {
        int slot = createMenuSlotNamed(9);
        setLogoShown(false);
        // Ending text; key 0 sends action 15 to menu 9, which returns to the main menu.
        setSlotCurrent(slot, createTextSlot(
                "And this is how this story ends. \nAnd what happened later...\n\nit's a completely different story. "));
        setSlotOption(slot, 0, 15);
        showSlot(slot, 2);
    }

    private static void showLevelSelect(int effect, int count) {
        int slot = createMenuSlotNamed(6);
        int list = createListSlot(6);
        String[] items = new String[count];
        int[] ids = new int[count];
        int i = count;
        while (--i >= 0) {
            items[i] = levelName(i);
            // Level entries send action 60 plus the level number.
            ids[i] = 60 + i;
        }
        setMenuItems(items, ids);
        setSlotCurrent(slot, list);
        if (remoteMode == 0) {
            setSlotOption(slot, 1, 11);
        }
        showSlot(slot, effect);
    }

    private static void showPauseMenu(int effect) {
        String[] labels;
        int count;
        String[] items = new String[count = (labels = new String[]{"Resume", "Settings", "Help", "Main menu"}).length];
        int[] ids = new int[count];
        int i = labels.length;
        // Copies back to front, keeping the order of labels and ids together.
        while (--i >= 0) {
            count--;
            items[count] = labels[i];
            ids[count] = pauseMenuIds[i];
        }
        int slot = createMenuSlotNamed(10);
        pauseMenuSlot = createListSlot(10);
        setMenuItems(items, ids);
        setListSelection(pauseMenuSlot, pauseMenuSelection);
        setSlotCurrent(slot, pauseMenuSlot);
        setSlotOption(slot, 1, 11);
        showSlot(slot, effect);
    }

    private static void showMainMenu(int effect) {
        String[] items = {"Game", "Settings", "Help", "Credits", "Quit"};
        int slot = createMenuSlotNamed(1);
        mainMenuSlot = createListSlot(1);
        setMenuItems(items, mainMenuIds);
        setListSelection(mainMenuSlot, mainMenuSelection);
        setSlotCurrent(slot, mainMenuSlot);
        // Key 1 on the main menu sends action 5, which asks whether to quit.
        setSlotOption(slot, 1, 5);
        showSlot(slot, effect);
    }

    private static final String soundLabel(int setting) {
        if (setting == 0) {
            return "silence";
        }
        return "music";
    }

    private static final void showSettingsMenu() {
        String[] labels = {formatPercent("Menu: %1", soundLabel(menuMusic)),
                formatPercent("Game: %1", soundLabel(gameMusic)),
                formatPercent("Vibra: %1", vibraEnabled ? "on" : "off")};
        int count;
        // During play the menu-music entry is left out, so there is one item fewer.
        String[] items = new String[count = getMenuMode() == 0 ? labels.length : labels.length - 1];
        int[] ids = new int[count];
        int i = labels.length;
        while (--i >= 0) {
            // the menu music option is hidden during play
            if (getMenuMode() == 1 && settingsMenuIds[i] == 40) {
                continue;
            }
            // Filling from the end means a skipped entry leaves no gap: with two slots the last
            // label goes to 1, the second to 0 and the first is dropped.
            count--;
            items[count] = labels[i];
            ids[count] = settingsMenuIds[i];
        }
        setMenuItems(items, ids);
    }

    private static void showSettingsPage(int effect) {
        int slot = createMenuSlotNamed(2);
        settingsMenuSlot = createListSlot(2);
        showSettingsMenu();
        setListSelection(settingsMenuSlot, settingsSelection);
        setSlotCurrent(slot, settingsMenuSlot);
        setSlotOption(slot, 1, 11);
        showSlot(slot, effect);
    }

    private static void showConfirm(int id, String title, String text, int effect) {
        int slot = createNamedSlot(id, title, 2);
        setLogoShown(title == null);
        setSlotCurrent(slot, createMenuText(text, 1));
        // Key 0 answers yes with action 16 and key 1 no with action 17.
        setSlotOption(slot, 0, 16);
        setSlotOption(slot, 1, 17);
        showSlot(slot, effect);
    }

    private static void showInfoPage(int id, int effect) {
        int slot = createNamedSlot(id, "Help", 2);
        setLogoShown(false);
        // Three help pages flipped with the left and right keys; key placeholders are expanded
        // before wrapping.
        setSlotCurrent(slot, createMenuText(new String[]{"Controls", "Development", "Powers"},
                new String[]{expandKeys("%L - left;\n%R - right;\n%U - up;\n%D - down;\n%F - attack;\n%F (held) - shield block;\n%S - power selection;\n%C - power use;\n%A - pause \n(game menu)"),
                        expandKeys("As the enemies are killed and the treasures are collected your character becomes more experienced.\nThe increase in experience is represented by the indicator at the top of the screen. When it reaches maximum, your character will achieve a new power, equipment or new (higher) max. value of vitality points and magic energy. "),
                        expandKeys("As the character advances, he will acquire new powers - special blows (in the case of the sword master) and spells (in the case of the warlock).\nSelect the desired power with the %S button and use it with the %C button.")}));
        setSlotOption(slot, 1, 11);
        showSlot(slot, effect);
    }

    private static void showCreditsPage(int effect) {
        int slot = createNamedSlot(4, "Credits", 2);
        setLogoShown(false);
        // Two pages flipped with the left and right keys; key 1 returns through action 11.
        setSlotCurrent(slot, createMenuText(new String[]{"Page", "Team"},
                new String[]{"Swords of Fury\n1.0.2\n\n(C) Example Studio Ltd. 2006. All rights reserved.\n\nwww.studio.example\n\nThe game is based on the GEM Sapphire (C) technology Example Studio Ltd. 2003-2006.\n\nFor distribution and licensing information contact: sales@studio.example; in case of technical problems: support@studio.example",
                        "Design:\nAlan Brook\n\nProgramming:\nCarl Dunmore\nEric Fenwick\n\nGraphics:\nGary Holt\n\nSound:\nIan Jarvis\n\nSpecial thanks to:\nKen Lowell\nMark Norris\nOscar Pryce\nRalph Stone\nVictor Wade"}));
        setSlotOption(slot, 1, 11);
        showSlot(slot, effect);
    }

    private static void handleMenuAction(int menu, int action) {
        // Menu 0 is the sound question at start-up: yes turns on both music settings, no turns
        // both off, and either way the menu music is applied and the main menu follows.
        if (menu == 0) {
            if (action == 16) {
                menuMusic = 1;
                setMusic(185);
                gameMusic = 1;
            } else {
                gameMusic = 0;
                menuMusic = 0;
            }
            applyMusicSetting(true);
            startTransition(16, 203, 1);
        } else if (menu == 7) {
            // Menu 7 is hero select: key 1 goes back, anything else locks in the shown hero.
            if (action == 11) {
                startTransition(16, 203, 1);
                return;
            }
            chooseHero(shownHero());
        } else if (menu == 6) {
            if (action == 11) {
                startTransition(16, 223, 1);
                return;
            }
            // Level ids start at 60; smaller actions do nothing.
            if (action >= 60) {
                startLevel(action - 60);
            }
        } else if (menu == 5) {
            if (action == 16) {
                quit();
                return;
            }
            if (action == 17) {
                startTransition(16, 203, 1);
            }
        } else if (menu == 12) {
            // Menu 12 confirms stopping a game: no returns to the pause menu; yes goes back to the
            // main menu in local play.
            if (action != 16) {
                startTransition(16, 214, 1);
                return;
            }
            if (remoteMode <= 0) {
                startTransition(16, 219, 2);
            }
        } else if (menu == 8) {
            // Menu 8 is the death question: yes restarts the current location, no returns to the
            // main menu.
            if (action == 16) {
                startTransition(16, 228, 2);
                return;
            }
            startTransition(16, 219, 2);
        } else if (menu == 13) {
            // Menu 13 is Resume or New game: 0 resumes the save, 1 asks to confirm a new game, and
            // the back key returns to the main menu.
            if (action == 0) {
                startTransition(16, 231, 2);
                return;
            }
            if (action == 1) {
                startTransition(16, 230, 1);
                return;
            }
            startTransition(16, 203, 1);
        } else if (menu == 1) {
            // The selection is remembered so the menu reopens on the same item.
            mainMenuSelection = selectedOption();
            if (action == 1) {
                // With a saved game the choice of Resume or New game comes first; otherwise a new
                // game starts at once.
                if (hasSavedLevel()) {
                    startTransition(16, 229, 1);
                    return;
                }
                startNewGame(0);
            } else if (action == 2) {
                startTransition(16, 206, 1);
            } else if (action == 3) {
                startTransition(16, 201, 1);
            } else if (action == 4) {
                startTransition(16, 202, 1);
            } else if (action == 5) {
                startTransition(16, 205, 1);
            }
        } else if (menu == 2) {
            settingsSelection = selectedOption();
            // Leaving settings saves them and goes back to whichever menu opened them, depending
            // on the menu mode.
            if (action == 11) {
                saveSettings();
                settingsSelection = 0;
                if (getMenuMode() == 0) {
                    startTransition(16, 203, 1);
                    return;
                }
                startTransition(16, 214, 1);
            } else if (action == 40) {
                toggleMenuMusic();
                showSettingsMenu();
            } else if (action == 41) {
                toggleGameMusic();
                showSettingsMenu();
                if (getMenuMode() == 1) {
                    // Changing the game music setting during play applies it at once.
                    applyMusicSetting(false);
                }
            } else if (action == 42) {
                toggleVibra();
                showSettingsMenu();
                // Vibrates once so the user feels the setting change.
                vibrate(100);
            }
        } else if (menu == 14) {
            // Menu 14 confirms a new game: yes deletes the save and starts over, no returns to the
            // Resume or New game choice.
            if (action == 16) {
                clearSave();
                startNewGame(0);
                return;
            }
            startTransition(16, 229, 1);
        } else if (menu == 3) {
            startTransition(16, 203, 1);
        } else if (menu == 11) {
            startTransition(16, 214, 1);
        } else if (menu == 4) {
            startTransition(16, 203, 1);
        } else if (menu == 9) {
            startTransition(16, 203, 1);
        } else if (menu == 10) {
            pauseMenuSelection = selectedOption();
            if (action == 11) {
                // Resume from the pause menu acts only in local play.
                if (remoteMode <= 0) {
                    startTransition(16, 215, 2);
                }
            } else if (action == 2) {
                startTransition(16, 206, 1);
            } else if (action == 3) {
                startTransition(16, 216, 1);
            } else if (action == 10) {
                startTransition(16, 218, 1);
            }
        } else if (menu == 15) {
            dialogAction(action);
        } else if (menu == 16) {
            if (action == 200) {
                showConfirm(0, null, "Enable sound?", 2);
            } else if (action == 201) {
                showInfoPage(3, 1);
            } else if (action == 202) {
                showCreditsPage(1);
            } else if (action == 203) {
                showMainMenu(1);
            } else if (action == 205) {
                showConfirm(5, null, "Really quit?", 1);
            } else if (action == 206) {
                showSettingsPage(1);
            } else if (action == 224) {
                openHeroSelect(true);
            } else if (action == 229) {
                showResumeMenu();
            } else if (action == 223) {
                openHeroSelect(false);
            } else if (action == 222) {
                showLevelList(levelListLength());
            } else if (action == 214) {
                showPauseMenu(1);
            } else if (action == 225) {
                pauseMenuSelection = 0;
                showPauseMenu(2);
            } else if (action == 215) {
                resumeGame();
            } else if (action == 216) {
                showInfoPage(11, 1);
            } else if (action == 218) {
                showConfirm(12, "Stop the game?",
                        "Stopping the game while going through a location will make it necessary to pass through it once again.",
                        1);
            } else if (action == 204) {
                showConfirm(8, "You're dead",
                        "Do you want to continue? \n(you will be moved back to the beginning of the location)", 2);
            } else if (action == 227) {
                loadEnding();
            } else if (action == 219) {
                loadMenuAssets();
            } else if (action == 228) {
                restartFromSave();
            } else if (action == 231) {
                loadSavedRun();
            } else if (action == 230) {
                showConfirm(14, "New game",
                        "Starting a new game will stop the current game and will restore the character to its initial state.",
                        1);
            }
        }
    }

    /**
     * Wraps into the range from min up to but not including max, even for negatives: wrapIndex(-1,
     * 0, 3) is 2.
     */
    public static final int wrapIndex(int value, int min, int max) {
        int result;
        if ((result = min + (value - min) % (max - min)) >= min) {
            return result;
        }
        return result + (max - min);
    }

    /**
     * Returns the smaller value, and maxOf below the larger.
     */
    public static final int minOf(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    public static final int maxOf(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    private static int absValue(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    public static final int clampRange(int value, int min, int max) {
        // When min is above max the result is min.
        return maxOf(min, minOf(value, max));
    }

    private static boolean spansOverlap(int start, int end, int otherStart, int otherEnd) {
        // Ends are inclusive, so spans that only touch count as overlapping.
        if (end >= otherStart && start <= otherEnd) {
            return true;
        }
        return false;
    }

    private static boolean rectOverlap(int x, int y, int w, int h, int otherX, int otherY, int otherW, int otherH) {
        if (spansOverlap(x, x + w, otherX, otherX + otherW) && spansOverlap(y, y + h, otherY, otherY + otherH)) {
            return true;
        }
        return false;
    }

    public static final int distance(int a, int b) {
        return Math.abs(a - b);
    }

    private static boolean isWithin(int value, int lo, int hi) {
        if (value >= lo && value <= hi) {
            return true;
        }
        return false;
    }

    public static final boolean isBetween(int value, int lo, int hi) {
        // Works whichever bound is larger.
        if (lo < hi) {
            if (value >= lo && value <= hi) {
                return true;
            }
            return false;
        }
        if (value >= hi && value <= lo) {
            return true;
        }
        return false;
    }

    public static final int randomRange(Random rnd, int min, int max) {
        // Takes the absolute remainder, so the result lies from min up to max - 1; randomRange(r,
        // 10, 16) gives 10 to 15.
        return min + absValue(rnd.nextInt() % (max - min));
    }

    public static final boolean randomBool(Random rnd) {
        if ((rnd.nextInt() & 1) == 1) {
            return true;
        }
        return false;
    }

    public static final boolean randomChance(Random rnd, int chance) {
        if (randomRange(rnd, 0, 100) < chance) {
            return true;
        }
        return false;
    }

    private static Actor[] growArray(Actor[] source, int size) {
        Actor[] result = new Actor[size];
        // Copies as many entries as fit; the rest of a larger array stays null.
        System.arraycopy(source, 0, result, 0, Math.min(source.length, size));
        return result;
    }

    private static int allocSlot(int kind) {
        int i = 8;
        // Searches from the last slot down and returns -1 when all eight are taken.
        while (--i >= 0) {
            if (slotKinds[i] == 0) {
                slotKinds[i] = kind;
                slotMenuIds[i] = -1;
                break;
            }
        }
        return i;
    }

    private static void freeSlot(int index) {
        // Freeing a menu frame also frees its child first.
        if (slotKinds[index] == 2) {
            releaseSlotCurrent(index);
        }
        slotKinds[index] = 0;
    }

    private static void paintSlot(int index, Graphics graphics) {
        switch (slotKinds[index]) {
            case 1:
                paintWorldSlot(graphics);
                return;
            case 2:
                paintFrame(index, graphics);
                return;
            case 3:
                paintTextPages(graphics);
                return;
            case 4:
                paintList(index, graphics);
                return;
            case 5:
                paintHeroSelect(graphics);
                break;
            default:
                break;
        }
    }

    private static void slotKey(int index, int key) {
        switch (slotKinds[index]) {
            case 1:
                worldKey(key);
                return;
            case 2:
                frameKey(index, key);
                return;
            case 3:
                textPagesKey(index, key);
                return;
            case 4:
                listKey(index, key);
                return;
            case 5:
                heroSelectKey(key);
                break;
            default:
                break;
        }
    }

    private static boolean slotSoftKey(int index, int key) {
        switch (slotKinds[index]) {
            case 1:
                return worldSoftKey();
            case 2:
                return frameSoftKey(index, key);
            case 3:
                return textPagesSoftKey(index, key);
            case 4:
                return listSoftKey(index, key);
            case 5:
                return heroSelectSoftKey(index, key);
            default:
                return false;
        }
    }

    // Per-frame update of a slot
    private static void updateSlot(int index) {
        switch (slotKinds[index]) {
            case 1:
                updateWorldSlot();
                return;
            case 2:
                updateFrame(index);
                return;
            case 3:
                updateTextPages();
                return;
            case 4:
                updateList(index);
                return;
            case 5:
                updateHeroSelect();
                break;
            default:
                break;
        }
    }

    private static void reportSlotAction(int index, int action) {
        // Reports an action with the slot's menu id right away, without a transition.
        runMenuAction(slotMenuIds[index], action);
    }

    private static int slotKind(int index) {
        return slotKinds[index];
    }

    private static int allocWorldSlot(int type) {
        int slot = allocSlot(1);
        slotMenuIds[slot] = type;
        return slot;
    }

    private static void paintWorldSlot(Graphics graphics) {
        paintWorld(graphics);
    }

    private static void updateWorldSlot() {
        updateWorldInput();
        updateWorldEffects();
    }

    private static boolean worldSoftKey() {
        // In the game world the keys reaching slotSoftKey pause the game and are always
        // consumed.
        pauseGame(false);
        return true;
    }

    private static void worldKey(int key) {
        setInputKeys(key);
    }

    private static int createNamedSlot(int type, String title, int kind) {
        int slot = createMenuSlotNamed(type);
        if (title != null) {
            setMenuTitle(title, kind);
        }
        return slot;
    }

    private static int createMenuSlotNamed(int type) {
        int slot = allocSlot(2);
        // Resets the shared header state, so one menu frame at a time owns the title and portrait.
        slotOptions[slot][1] = -1;
        slotOptions[slot][0] = -1;
        slotCurrentIds[slot] = -1;
        hintText = null;
        hintType = 0;
        showLogo = true;
        showStrip = true;
        slotMenuIds[slot] = type;
        return slot;
    }

    private static void setMenuTitle(String title, int type) {
        hintText = title;
        hintType = type;
    }

    private static void setHintValue(int value) {
        hintValue = value;
        hintType = 3;
    }

    private static void setLogoShown(boolean flag) {
        showLogo = flag;
    }

    private static void setStripShown(boolean flag) {
        showStrip = flag;
    }

    private static void releaseSlotCurrent(int index) {
        if (slotCurrentIds[index] != -1) {
            freeSlot(slotCurrentIds[index]);
            slotCurrentIds[index] = -1;
        }
    }

    private static boolean hasTitleBox() {
        if (hintType == 1) {
            return true;
        }
        return false;
    }

    private static int hintOptionCount() {
        // Height of the header above a text page: a choice line for type 2, a portrait bar for
        // type 3, none otherwise.
        if (hintType == 2) {
            return hintLineY(1);
        }
        if (hintType == 3) {
            return hintCenterY(hintValue >= 10);
        }
        return 0;
    }

    private static void paintFrame(int index, Graphics graphics) {
        if (showStrip) {
            drawScroll(graphics);
        }
        // The logo also shows during a type 1 effect, so it stays visible while panels animate.
        if (showLogo || isEffectOfType(1)) {
            drawLogo(graphics);
        }
        if (hintType == 1) {
            drawSingleItem(graphics, hintText);
        }
        if (slotCurrentIds[index] != -1) {
            paintSlot(slotCurrentIds[index], graphics);
        }
        // Soft key labels are hidden while menus ignore keys.
        if (!isCooldownActive()) {
            if (slotOptions[index][0] != -1) {
                drawSoftKeyLabel(graphics, slotOptions[index][0], 4);
            }
            if (slotOptions[index][1] != -1) {
                drawSoftKeyLabel(graphics, slotOptions[index][1], 8);
            }
        }
    }

    private static void frameKey(int index, int key) {
        if (!isCooldownActive()) {
            // The fire action on a frame with no child, or with a text, list or scene child, is
            // treated as key 0; other keys go to the child.
            if (GameCanvas.keyToAction(key) == 256
                    && (slotCurrentIds[index] == -1 || slotKind(slotCurrentIds[index]) >= 3)) {
                frameSoftKey(index, 0);
                return;
            }
            if (slotCurrentIds[index] != -1) {
                slotKey(slotCurrentIds[index], key);
            }
        }
    }

    private static void updateFrame(int index) {
        if (showStrip) {
            advanceScroll();
        }
        if (slotCurrentIds[index] != -1) {
            updateSlot(slotCurrentIds[index]);
        }
    }

    private static boolean frameSoftKey(int index, int key) {
        if (!isCooldownActive()) {
            // The child gets the key first; otherwise the frame's own action for that key, 0 or 1,
            // is sent.
            if (slotCurrentIds[index] != -1 && slotSoftKey(slotCurrentIds[index], key)) {
                return true;
            }
            if (slotOptions[index][key] != -1) {
                reportSlotAction(index, slotOptions[index][key]);
            }
        }
        // Always consumes the key, so the game slot below a menu never receives it.
        return true;
    }

    private static void setSlotOption(int index, int option, int value) {
        slotOptions[index][option] = value;
    }

    private static void setSlotCurrent(int index, int id) {
        if (slotCurrentIds[index] != -1) {
            freeSlot(slotCurrentIds[index]);
            slotCurrentIds[index] = -1;
        }
        slotCurrentIds[index] = id;
    }

    private static int createListSlot(int type) {
        // Clears the shared list state; the caller supplies items with setMenuItems afterwards.
        menuTexts = null;
        menuIds = null;
        listSelection = 0;
        listPosition = 0;
        listScroll = 0;
        int slot = allocSlot(4);
        slotMenuIds[slot] = type;
        return slot;
    }

    private static int visibleRows() {
        // Visible rows: the rows that fit, or fewer when the list is shorter.
        return minOf(listRows, menuTexts.length);
    }

    private static void setMenuItems(String[] texts, int[] ids) {
        menuTexts = texts;
        menuIds = ids;
    }

    private static void setListSelection(int slot, int selection) {
        // The stored selection is clamped to the items, and the list jumps straight there without
        // animating.
        listSelection = clampRange(selection, 0, menuIds.length - 1);
        listPosition = listSelection << 8;
        // Scrolls until the selection sits no lower than the second-last visible row; the shift
        // applies to the whole sum.
        while (listPosition > listScroll + visibleRows() - 2 << 8) {
            listScroll++;
        }
    }

    private static int selectedOption() {
        return wrapIndex(listSelection, 0, menuIds.length);
    }

    private static void setMenuPos(int selection) {
        listSelection = selection;
    }

    private static void paintList(int index, Graphics graphics) {
        drawOptionList(graphics, menuTexts, listScroll, visibleRows(),
                wrapIndex(listPosition, 0, menuIds.length << 8));
        clipScreen(graphics);
        if (effectTimer == 0) {
            drawSoftKeyLabel(graphics, 18, 4);
        }
    }

    private static void listKey(int index, int key) {
        int action;
        if ((action = GameCanvas.keyToAction(key)) == 256) {
            // Fire is accepted only when the animation has settled on the selected item.
            if (menuPosCompare() == 0) {
                listSoftKey(index, 0);
            }
        } else if (action == 1) {
            // Action 1 decrements and 2 increments the selection with no bound; it wraps when
            // read.
            setMenuPos(listSelection - 1);
        } else if (action == 2) {
            setMenuPos(listSelection + 1);
        }
    }

    private static boolean listSoftKey(int index, int key) {
        if (key == 0) {
            reportSlotAction(index, menuIds[wrapIndex(listSelection, 0, menuIds.length)]);
            return true;
        }
        return false;
    }

    private static int menuPosCompare() {
        int difference;
        // Returns 1 when the animated position is below the target, -1 when above, 0 when on it.
        if ((difference = listPosition - (listSelection << 8)) < 0) {
            return 1;
        }
        if (difference > 0) {
            return -1;
        }
        return 0;
    }

    private static void updateList(int index) {
        if (menuPosCompare() != 0) {
            if (menuPosCompare() == 1) {
                // Moves 42/256 of an item per tick, about six ticks per step, and snaps to the
                // target once it passes into its last step.
                if (isWithin(listPosition += 42, listSelection << 8, (listSelection << 8) + 42)) {
                    listPosition = listSelection << 8;
                }
                // With one visible row the view follows the position directly.
                if (visibleRows() == 1) {
                    listScroll = listPosition >> 8;
                    return;
                }
                while (listPosition > listScroll + visibleRows() - 2 << 8) {
                    listScroll++;
                }
            } else if (menuPosCompare() == -1) {
                if (isWithin(listPosition -= 42, (listSelection << 8) - 42, listSelection << 8)) {
                    listPosition = listSelection << 8;
                }
                if (visibleRows() == 1) {
                    listScroll = listPosition >> 8;
                    return;
                }
                // Moving back keeps at least one row above the selection visible.
                while (listPosition >> 8 < listScroll + 1) {
                    listScroll--;
                }
            }
        }
    }

    private static int createTextSlot(String text) {
        return createMenuText(null, new String[]{text}, 4);
    }

    private static int createMenuText(String text, int align) {
        return createMenuText(null, new String[]{text}, align);
    }

    private static int createMenuText(String[] titles, String[] texts) {
        return createMenuText(titles, texts, 4);
    }

    private static int createMenuText(String[] titles, String[] pages, int align) {
        // Text pages share one set of static fields, so only one text slot works at a time.
        int slot = allocSlot(3);
        textTitles = titles;
        textPages = pages;
        textAlign = align;
        textColor = 7824981;
        showTextPage(0);
        return slot;
    }

    private static void setTextColor(int color) {
        textColor = color;
    }

    // Text width, narrower when a scroll bar is needed
    private static final int textWidthFor(boolean withScrollBar) {
        if (withScrollBar) {
            return 94;
        }
        return 106;
    }

    private static void showTextPage(int page) {
        textPage = page;
        textScroll = 0;
        textScrollTarget = 0;
        int font = ensureFont(153);
        int header = hintOptionCount();
        // A title row with a page counter is shown only when there are several pages.
        int titleHeight = textTitles != null && textPages.length > 1 ? fontHeight(font) : 0;
        int maxHeight = contentHeight() - 32 - titleHeight - header;
        String text;
        // Lays the text out at full width first to see whether it fits.
        setTextBody(text = textPages[page], textWidthFor(false), maxHeight, textAlign);
        // textVisibleExtent is the visible part and textFullExtent the whole text, both in 1/256 of
        // a line, so this is true when the text is taller than its space.
        textScrollable = textVisibleExtent() < textFullExtent();
        if (textScrollable) {
            // Text that will scroll is laid out again narrower to leave room for the bar.
            setTextBody(text, textWidthFor(true), maxHeight, textAlign);
        }
    }

    private static void paintTextPages(Graphics graphics) {
        int font = ensureFont(153);
        int header = hintOptionCount();
        boolean hasTitle = textTitles != null && textTitles.length > 1;
        int titleHeight = hasTitle ? fontHeight(font) : 0;
        // The panel grows with the header, title row and visible text plus 32 pixels of frame.
        int panelH = header + titleHeight + textHeight + 32;
        int panelY;
        int y = (panelY = contentTop() + (contentHeight() - panelH) / 2) + 16;
        drawPanel(graphics, 8, panelY, 116, panelH);
        if (header > 0) {
            if (hintType == 2) {
                drawChoiceList(graphics, new String[]{hintText}, y);
            } else if (hintType == 3) {
                drawHintBar(graphics, hintValue, y);
            }
            y += header;
        }
        if (hasTitle) {
            int capW = layerCellWidthSafe();
            String counter = new StringBuffer().append(textPage + 1).append("/").append(textTitles.length).toString();
            int counterW = fontStringWidth(font, counter);
            int titleW = fontStringWidth(font, textTitles[textPage]);
            // Spreads the free width equally before the title, between the title and the counter,
            // and after it.
            int gap = (116 - 2 * (capW + 5) - counterW - titleW) / 3;
            graphics.setColor(12294468);
            int titleX = 13 + gap;
            drawText(font, graphics, textTitles[textPage], titleX, y, 20);
            int capX;
            drawBarCap(0, graphics, capX = titleX + (titleW + gap), y + fontHeight(font) / 2, 6);
            int counterX;
            drawText(font, graphics, counter, counterX = capX + capW, y, 20);
            drawBarCap(1, graphics, counterX + counterW, y + fontHeight(font) / 2, 6);
            y += titleHeight;
        }
        int color;
        if (isEffectOfType(1)) {
            color = blendColor(textColor, 0, effectProgress());
        } else {
            color = textColor;
        }
        graphics.setColor(color);
        setTextScroll(textScroll);
        // Clips to the text box only when no effect runs, since an animating panel has already set
        // its own clip.
        drawTextBody(graphics, 13, y, effectTimer == 0);
        if (textScrollable) {
            drawVerticalBar(graphics, 13 + textWidth + 3, y, textHeight, textScrollTarget,
                    textScrollTarget + textVisibleExtent(), textFullExtent());
        }
        clipScreen(graphics);
        if (effectTimer == 0 && hasTitle) {
            drawSoftKeyLabel(graphics, 14, 4);
        }
    }

    private static void updateTextPages() {
        // A held up or down key moves one line (256) only once the previous scroll has finished,
        // within 0 to the overflow height.
        if (textScrollable && textScroll == textScrollTarget) {
            int maxScroll = textFullExtent() - textVisibleExtent();
            if (GameCanvas.keyState == 1) {
                textScrollTarget = clampRange(textScrollTarget - 256, 0, maxScroll);
            } else if (GameCanvas.keyState == 2) {
                textScrollTarget = clampRange(textScrollTarget + 256, 0, maxScroll);
            }
        }
        // Scrolls 64 per tick, a quarter of a line, so each line takes four ticks.
        if (textScroll < textScrollTarget) {
            textScroll = minOf(textScroll + 64, textScrollTarget);
            return;
        }
        if (textScroll > textScrollTarget) {
            textScroll = maxOf(textScroll - 64, textScrollTarget);
        }
    }

    private static void textPagesKey(int index, int key) {
        int action = GameCanvas.keyToAction(key);
        if (textTitles != null && textTitles.length > 1) {
            // With several pages, left and right flip pages and wrap around.
            if (action == 4) {
                showTextPage(wrapIndex(textPage - 1, 0, textPages.length));
                return;
            }
            if (action == 8) {
                showTextPage(wrapIndex(textPage + 1, 0, textPages.length));
            }
        }
    }

    private static boolean textPagesSoftKey(int index, int key) {
        // Fire on a multi-page text shows the next page and consumes the key.
        if (key == 0 && textTitles != null && textTitles.length > 1) {
            showTextPage(wrapIndex(textPage + 1, 0, textPages.length));
            return true;
        }
        return false;
    }

    private static void setupTileLayer(int columns, int rows, int layer, byte[] cells, byte[] animInfo,
            byte[][] animFrames) {
        tileColumns = columns;
        tileRows = rows;
        tileLayerImage = layer;
        tileCells = cells;
        tileAnimInfo = animInfo;
        tileAnimFrames = animFrames;
        // The length of the frame lists is the number of animated tiles.
        tileAnimCount = animFrames.length;
        tileAnimTick = 0;
        initTileLayer();
    }

    private static final void createAnimatedTiles() {
        for (int i = 0; i < tileAnimCount; i++) {
            // Animated tiles take indices -1, -2 and onward in the order created, matching
            // negative map cells.
            tiledLayer.createAnimatedTile(tileAnimFrames[i][0]);
        }
    }

    private static void updateAnimatedTiles() {
        if (tileAnimFrames != null) {
            tileAnimTick++;
            int infoIndex = tileAnimCount * 3;
            int tile = tileAnimCount;
            while (--tile >= 0) {
                infoIndex -= 3;
                // Tile n shows frame tick / ticksPerFrame modulo the frame count: with 3 frames of
                // 4 ticks, tick 9 shows frame 2.
                tiledLayer.setAnimatedTile(-(tile + 1),
                        tileAnimFrames[tile][tileAnimTick / tileAnimInfo[infoIndex + 2] % tileAnimInfo[infoIndex]]);
            }
        }
    }

    private static void releaseTileLayer() {
        tileCells = null;
        tileAnimInfo = null;
        tileAnimFrames = null;
        tiledLayer = null;
    }

    private static void fillTileLayer() {
        // Filled from the last cell back; cells are row-major with tileColumns per row.
        int cell = tileRows * tileColumns;
        int row = tileRows;
        while (--row >= 0) {
            int column = tileColumns;
            while (--column >= 0) {
                tiledLayer.setCell(column, row, tileCells[--cell]);
            }
        }
    }

    private static final void initTileLayer() {
        int cellW = layerCellW(tileLayerImage);
        int cellH = layerCellH(tileLayerImage);
        Image image = imageAt(layerImage(tileLayerImage));
        tiledLayer = new TiledLayer(tileColumns, tileRows, image, cellW, cellH);
        // Animated tiles must exist before cells that use negative indices are set, or
        // TiledLayer.setCell throws.
        createAnimatedTiles();
        fillTileLayer();
    }

    private static void paintTileLayer(Graphics graphics, int x, int y, int cameraLeft, int cameraTop) {
        // The layer moves opposite to the camera so the visible part lands at the given screen
        // point.
        tiledLayer.setPosition(x - cameraLeft, y - cameraTop);
        tiledLayer.paint(graphics);
    }

    private static void setTextBody(String text, int width, int maxHeight, int anchor) {
        textWidth = width;
        textFont = ensureFont(153);
        textLines = splitString(wrapLines(text, textFont, width), '\n');
        // The visible height is capped by maxHeight; the full height is kept for scrolling.
        textHeight = minOf(maxHeight, textFullHeight = textPixelHeight());
        textOffset = 0;
        textAnchor = anchor;
    }

    private static final int textPixelHeight() {
        // Returns the text height in pixels, counting only non-null lines.
        int height = 0;
        for (int i = 0; i < textLines.length; i++) {
            if (textLines[i] != null) {
                height += fontHeight(textFont);
            }
        }
        return height;
    }

    private static void drawTextBody(Graphics graphics, int x, int y, boolean clip) {
        if (clip) {
            graphics.setClip(x, y, textWidth, textHeight);
        }
        // The offset is in 1/256 of a line: 128 with a 14-pixel font moves the text up 7 pixels.
        int lineY = y - textOffset * fontHeight(textFont) / 256;
        for (int i = 0; i < textLines.length; i++) {
            String line;
            if ((line = textLines[i]) != null) {
                // Align 4 is left aligned; anything else centres each line in the box.
                if (textAnchor == 4) {
                    drawText(textFont, graphics, line, x, lineY, 20);
                } else {
                    drawText(textFont, graphics, line, x + textWidth / 2, lineY, 17);
                }
                lineY += fontHeight(textFont);
            }
        }
        if (clip) {
            graphics.setClip(0, 0, 132, 176);
        }
    }

    private static int textFullExtent() {
        return textFullHeight * 256 / fontHeight(textFont);
    }

    private static int textVisibleExtent() {
        return textHeight * 256 / fontHeight(textFont);
    }

    private static void setTextScroll(int offset) {
        textOffset = offset;
    }

    private static int createHeroSelectSlot(int type) {
        heroAnimFrame = 0;
        heroStep = 0;
        // heroStep is zero here, so resetScene keeps the hero and only starts the doors opening.
        resetScene();
        int slot = allocSlot(5);
        slotMenuIds[slot] = type;
        return slot;
    }

    private static void resetShownHero() {
        selectedHero = 0;
    }

    private static int shownHero() {
        return selectedHero;
    }

    private static void paintHeroSelect(Graphics graphics) {
        int font = ensureFont(153);
        int header = hintOptionCount();
        int height = contentHeight();
        int top = contentTop();
        drawPanel(graphics, 8, top, 116, height);
        if (header > 0) {
            drawChoiceList(graphics, new String[]{hintText}, top + 16);
        }
        int doors;
        int doorW = imageWidth(doors = ensureImageSlot(9)) / 2;
        int doorH = imageHeight(doors);
        int pedestal = ensureImageSlot(8);
        int lineHeight = fontHeight(font);
        // Spreads the free height equally around the door picture and the name.
        int gap = (height - header - doorH - lineHeight - 32) / 3;
        int nameY = top + (height - 16 - gap - lineHeight);
        String[] names = {"Thardenis", "Glapharoc"};
        int progress = sceneTimerProgress();
        drawTitledBox(graphics, names[selectedHero], 66, nameY, blendColor(12294468, 0, progress));
        int baseY = nameY - gap;
        drawImageSlot(pedestal, graphics, 66, baseY, 33);
        int figureY = baseY - imageHeight(pedestal) / 2;
        drawSpriteAnchored(ensureSprite(59), graphics, 0, 66, figureY, 3);
        drawTilemap(ensureTilemap(120 + selectedHero), graphics,
                sequenceByte(ensureSequence(82 + selectedHero), 0, heroAnimFrame), 66, figureY, 33, 0);
        int doorY = baseY - doorH;
        int halfPedestal;
        // At progress 0 the doors stand a pedestal width apart and at 256 they overlap, so fading
        // in opens them and fading out closes them.
        int offset = lerpFixed(-(halfPedestal = imageWidth(pedestal) / 2), halfPedestal, progress);
        drawRegionWithAnchor(doors, graphics, 0, 0, doorW, doorH, 66 + offset, doorY, 24);
        drawRegionWithAnchor(doors, graphics, doorW, 0, doorW, doorH, 66 - offset, doorY, 20);
        graphics.setColor(0);
        // Black boxes cover the door halves that slide past the panel's edges.
        int coverW = 66 + offset - doorW - 8 - 5;
        graphics.fillRect(13, doorY, coverW, doorH);
        graphics.fillRect(66 - offset + doorW, doorY, coverW, doorH);
        clipScreen(graphics);
        if (sceneState == sceneIdle) {
            drawSoftKeyLabel(graphics, 14, 4);
        }
    }

    private static void heroSelectKey(int key) {
        int action;
        // Left and right do nothing while the doors move; otherwise they close the doors, and the
        // hero changes when they have closed.
        if (sceneState == sceneIdle && ((action = GameCanvas.keyToAction(key)) == 4 || action == 8)) {
            heroStep = action == 4 ? -1 : 1;
            startSceneFade();
        }
    }

    private static boolean heroSelectSoftKey(int index, int key) {
        if (sceneState == sceneIdle && key == 0) {
            // Fire on a still scene chooses the shown hero by sending action 14 to menu 7.
            reportSlotAction(index, 14);
            return true;
        }
        return false;
    }

    private static void updateHeroSelect() {
        // The hero animation loops over the frame count stored at position 0 of its sequence.
        heroAnimFrame = (heroAnimFrame + 1) % sequenceValue(ensureSequence(82 + selectedHero), 0);
        if (sceneTimer > 0 && --sceneTimer == 0) {
            // Once closed, the doors reopen on the new hero; once open, the scene becomes idle.
            if (sceneState == sceneFadeOut) {
                resetScene();
                return;
            }
            if (sceneState == sceneFadeIn) {
                sceneState = sceneIdle;
            }
        }
    }

    private static final void startSceneFade() {
        sceneState = sceneFadeOut;
        sceneTimer = sceneFadeTime;
    }

    private static final void resetScene() {
        // There are two heroes, so stepping wraps between 0 and 1.
        selectedHero = wrapIndex(selectedHero + heroStep, 0, 2);
        heroStep = 0;
        sceneState = sceneFadeIn;
        sceneTimer = sceneFadeTime;
    }

    private static int sceneTimerProgress() {
        if (sceneState == sceneFadeIn) {
            // Falls from 256 to 0 while opening and rises from 0 to 256 while closing.
            return sceneTimer * 256 / sceneFadeTime;
        }
        if (sceneState == sceneFadeOut) {
            return (sceneFadeTime - sceneTimer) * 256 / sceneFadeTime;
        }
        return 0;
    }

    private static void toggleMenuMusic() {
        menuMusic = (menuMusic + 1) % 2;
        // Restarts the menu music setting at once.
        applyMusicSetting(true);
    }

    private static void toggleGameMusic() {
        gameMusic = (gameMusic + 1) % 2;
    }

    private static void toggleVibra() {
        vibraEnabled = !vibraEnabled;
    }

    private static void loadSettings() {
        // Only the vibration setting is stored; it defaults to on when nothing is stored.
        vibraEnabled = true;
        RecordStore store = null;
        try {
            byte[] record = (store = RecordStore.openRecordStore("SettingsStore", false)).getRecord(1);
            store.closeRecordStore();
            vibraEnabled = new DataInputStream(new ByteArrayInputStream(record)).readBoolean();
        } catch (Exception ex) {
            try {
                store.closeRecordStore();
            } catch (Exception ex2) {
            }
        }
    }

    private static void saveSettings() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(stream)).writeBoolean(vibraEnabled);
            out.close();
            byte[] bytes = stream.toByteArray();
            // The settings record is updated in place when it exists and added otherwise, so it
            // stays record 1.
            if ((store = RecordStore.openRecordStore("SettingsStore", true)).getNumRecords() >= 1) {
                store.setRecord(1, bytes, 0, bytes.length);
            } else {
                store.addRecord(bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            try {
                store.closeRecordStore();
            } catch (Exception ex2) {
            }
        }
    }

    private static byte[] readAllBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        int read;
        // Reads until the stream returns no bytes.
        while ((read = stream.read(buffer, 0, 256)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    // Reads one entry of a packed resource file: a table of offset/length pairs followed by the data
    private static final byte[] readResourcePart(String path, int index) throws IOException {
        DataInputStream stream;
        (stream = new DataInputStream(resourcePaths.getClass().getResourceAsStream(path))).skip(index << 2);
        int offset = stream.readUnsignedShort();
        int length = stream.readUnsignedShort();
        // After reading entry 2 the stream is at byte 12, so it skips offset - 12 to reach the
        // data.
        stream.skip(offset - (index << 2) - 4);
        byte[] bytes = new byte[length];
        stream.readFully(bytes);
        stream.close();
        return bytes;
    }

    private static byte[] readResource(String path) {
        try {
            // A colon (58) separates a packed file path from an entry index.
            if (path.indexOf(58) != -1) {
                return readResourcePart(path.substring(0, path.indexOf(58)),
                        Integer.parseInt(path.substring(path.indexOf(58) + 1)));
            }
            InputStream resourceAsStream;
            byte[] bytes = readAllBytes(resourceAsStream = resourcePaths.getClass().getResourceAsStream(path));
            resourceAsStream.close();
            return bytes;
        } catch (Exception ex) {
            // Any failure gives null.
            return null;
        }
    }

    private static InputStream openPath(String path) {
        if (path.indexOf(58) != -1) {
            return new ByteArrayInputStream(readResource(path));
        }
        return resourcePaths.getClass().getResourceAsStream(path);
    }

    private static InputStream openResource(int resourceId) {
        return openPath(resourcePaths[resourceId]);
    }

    private static void initFontFallback(int index, int resourceId) {
        if (resourceId == 153) {
            initFont(index, Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        }
    }

    private static void setObjects(Actor[] actors) {
        // Objects start with room for ten and grow as needed.
        objects = new Actor[10];
        drawList = null;
        drawCount = 0;
        heroes = actors;
    }

    private static int heroPortrait() {
        if (heroes[0] != null) {
            // Returns the portrait number of the first hero, used for player lines in dialogue, or
            // 1 when there is none.
            return heroes[0].portrait;
        }
        return 1;
    }

    private static void updateObjects() {
        // The draw list is built before the updates, so drawing this tick uses the set of actors
        // that existed before them.
        rebuildObjectList();
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].updateHero();
        }
        int length = objects.length;
        // Removing an actor only nulls its entry, so removal inside this loop is allowed.
        while (--length >= 0) {
            Actor actor;
            if ((actor = objects[length]) != null) {
                actor.update();
                if (actor.isFinished()) {
                    removeObject(actor);
                }
            }
        }
    }

    // Collects visible actors and sorts them by vertical position for drawing
    private static void rebuildObjectList() {
        int size = objects.length + heroes.length;
        // Grown only when too small, so it is reused between ticks.
        if (drawList == null || drawList.length < size) {
            drawList = new Actor[size];
        }
        Actor[] all = objects;
        Actor[] list;
        (list = drawList)[0] = heroes[0];
        if (heroes.length > 1) {
            list[1] = heroes[1];
        }
        drawCount = heroes.length;
        int length = all.length;
        while (--length >= 0) {
            Actor actor;
            if ((actor = all[length]) != null && actor.isVisible()) {
                list[drawCount++] = actor;
            }
        }
        int last = drawCount;
        // Selection sort that moves the smallest posY to the end; paintObjects draws from the end
        // down, so actors further down the screen are drawn last and appear in front.
        while (--last >= 1) {
            int lowest = last;
            int i = last;
            while (--i >= 0) {
                if (list[i].posY < list[lowest].posY) {
                    lowest = i;
                }
            }
            Actor swap = list[lowest];
            list[lowest] = list[last];
            list[last] = swap;
        }
    }

    private static void paintObjects(Graphics graphics) {
        if (drawList == null) {
            rebuildObjectList();
        }
        int count = drawCount;
        while (--count >= 0) {
            drawList[count].paint(graphics);
        }
    }

    public static final void addObject(Actor actor) {
        int i;
        // Fills the first free entry, doubling the table when full.
        for (i = 0; i < objects.length && objects[i] != null; i++) {
        }
        if (i >= objects.length) {
            objects = growArray(objects, 2 * objects.length);
        }
        objects[i] = actor;
    }

    public static final void removeObject(Actor actor) {
        // Wave enemies carry flag 64, and removing one lowers the live wave count.
        if (actor.hasFlag(64)) {
            onWaveEnemyRemoved();
        }
        int length = objects.length;
        while (--length >= 0) {
            if (objects[length] != null && objects[length] == actor) {
                objects[length] = null;
                break;
            }
        }
    }

    public static final Actor findObjectNear(Actor self, int x, int y, int kinds) {
        return findObjectNear(self, x, y, kinds, 192, 51);
    }

    public static final Actor findObjectNear(Actor self, int x, int y, int kinds, int rangeX, int rangeY) {
        for (int i = 0; i < heroes.length; i++) {
            // Heroes count only when kinds has bit 1; every match must carry flag 8 and lie
            // strictly inside both ranges.
            if ((kinds & 1) != 0 && heroes[i] != self && heroes[i].hasFlag(8) && distance(x, heroes[i].posX) < rangeX
                    && distance(y, heroes[i].posY) < rangeY) {
                return heroes[i];
            }
        }
        int length = objects.length;
        while (--length >= 0) {
            Actor other;
            if ((other = objects[length]) != null && (other.kind & kinds) != 0 && other != self && other.hasFlag(8)
                    && distance(x, other.posX) < rangeX && distance(y, other.posY) < rangeY) {
                return other;
            }
        }
        return null;
    }

    private static boolean hasObjectOfKind(int kinds) {
        int length = objects.length;
        while (--length >= 0) {
            Actor actor;
            // Checks kind bits, not flags; kind 2 is the enemy kind used by stepWorld.
            if ((actor = objects[length]) != null && (actor.kind & kinds) != 0) {
                return true;
            }
        }
        return false;
    }

    public static final int stunObjectsNear(int x, int y, int rangeX, int rangeY, int stunTime) {
        int count = 0;
        int length = objects.length;
        while (--length >= 0) {
            Actor actor;
            // Only active enemies inside the box are stunned; the return value is how many.
            if ((actor = objects[length]) != null && (actor.kind & 2) != 0 && actor.hasFlag(8)
                    && distance(x, actor.posX) < rangeX && distance(y, actor.posY) < rangeY) {
                actor.stunTimer = stunTime;
                count++;
            }
        }
        return count;
    }

    private static void sweepEnemies() {
        Actor source = new Actor();
        int length = objects.length;
        while (--length >= 0) {
            Actor other;
            if ((other = objects[length]) != null && (other.kind & 2) != 0 && other.hasFlag(8)) {
                // Hits every active enemy with power 10000 from a fresh Actor, as the level-end
                // sweep.
                other.takeHit(source, 0, 10000);
            }
        }
    }

    public static final void hitAllEnemies(Actor source) {
        int length = objects.length;
        while (--length >= 0) {
            Actor other;
            if ((other = objects[length]) != null && (other.kind & 2) != 0 && other.hasFlag(8)) {
                other.takeHit(source, 1, 1);
            }
        }
    }

    public static final void hitAllEnemiesWithEffect(Actor source) {
        int length = objects.length;
        while (--length >= 0) {
            Actor other;
            if ((other = objects[length]) != null && (other.kind & 2) != 0 && other.hasFlag(8)) {
                other.takeHit(source, 0, 1);
                Actor effect;
                (effect = new Actor()).initEffect(source, 2, other.posX + other.centerOffsetX(), 0, other.posY + 1,
                        source.facing());
                addObject(effect);
            }
        }
    }

    public static final void hitHeroesWithEffect(Actor source) {
        int length = heroes.length;
        while (--length >= 0) {
            Actor hero;
            if ((hero = heroes[length]) != null && hero.hasFlag(8)) {
                hero.takeHit(source, 0, 1);
                Actor effect;
                (effect = new Actor()).initEffect(source, 2, hero.posX + hero.centerOffsetX(), 0, hero.posY + 1,
                        source.facing());
                addObject(effect);
            }
        }
    }

    private static int averageHeroX() {
        if (heroes.length > 1) {
            int sum = 0;
            int count = 0;
            // Heroes in state 16 are left out; if both are, the plain average is used.
            if (heroes[0].state != Actor.STATE_DEAD) {
                sum = heroes[0].posX;
                count++;
            }
            if (heroes[1].state != Actor.STATE_DEAD) {
                sum += heroes[1].posX;
                count++;
            }
            if (count == 0) {
                return (heroes[0].posX + heroes[1].posX) / 2;
            }
            return sum / count;
        }
        return heroes[0].posX;
    }

    // Loading events: the high 16 bits select the operation, the low 16 bits the resource
    private static void queueEvent(int code) {
        eventQueue[eventTail] = code;
        eventTail = (eventTail + 1) % 256;
        // Progress restarts with each new event, so the bar measures the whole pending queue.
        eventsDone = 0;
        eventsTotal = wrapIndex(eventTail - eventHead, 0, 256);
        // Switches to the loading screen until the queue is empty.
        setState(1);
    }

    private static void setMessage(String text) {
        if (text == null) {
            loadingMessage = null;
            return;
        }
        // Message lines wrap to 106 pixels, the width of the loading panel's text area.
        loadingMessage = splitString(wrapLines(text, ensureFont(153), 106), '\n');
    }

    private static void updateLoading() {
        if (effectTimer > 0) {
            // The effect keeps counting during loading so transitions look right behind the
            // loading screen.
            effectTimer--;
        }
        processEvents();
    }

    private static final void processEvents() {
        // One event per tick keeps the loading screen repainting between steps.
        if (eventHead != eventTail) {
            dispatchEvent(eventQueue[eventHead]);
            eventsDone++;
            eventHead = (eventHead + 1) % 256;
        }
        // Play resumes in the same tick the last event runs.
        if (eventHead == eventTail) {
            setState(2);
        }
    }

    private static void paintLoading(Graphics graphics) {
        // Scaled to 102 to match drawProgressBar's max and drawFrame's width; the +1 shows
        // progress even before the first event finishes.
        int progress = eventsTotal > 0 ? (eventsDone + 1) * 102 / eventsTotal : 0;
        if (loadingStyle == 0) {
            fillRectColor(graphics, 0, 0, 132, 176, 0);
            int font;
            int lineHeight = fontHeight(font = ensureFont(153));
            int panelH = 32 + lineHeight;
            int panelY = 176 - panelH - 15;
            if (loadingMessage != null) {
                panelH += loadingMessage.length * lineHeight;
                panelY = (176 - panelH) / 2;
            }
            drawPanel(graphics, 8, panelY, 116, panelH, false);
            panelY += 16;
            if (loadingMessage != null) {
                graphics.setColor(12294468);
                for (int i = 0; i < loadingMessage.length; i++) {
                    drawText(font, graphics, loadingMessage[i], 66, panelY, 17);
                    panelY += lineHeight;
                }
            }
            int bar = ensureImageSlot(16);
            drawProgressBar(graphics, (132 - imageWidth(bar)) / 2, panelY + (lineHeight - imageHeight(bar)) / 2, 102,
                    progress);
        } else if (loadingStyle == 1) {
            fillRectColor(graphics, 0, 0, 132, 176, 16777215);
            int logo = ensureImageSlot(0);
            int bottom = (176 + imageHeight(logo)) / 2;
            drawImageSlot(logo, graphics, (132 - imageWidth(logo)) / 2, bottom, 36);
            drawFrame(graphics, 15, 155, 102, 6, progress, 491968, 7785976, 173033, 16777215);
        }
        paintEffect(graphics);
    }

    private static final void dispatchEvent(int code) {
        int type = code & 0xFFFF0000;
        int id = code & 0xFFFF;
        // Codes 1 to 5 and 0xB0000 are whole commands; other codes carry an operation in the high
        // half and a resource id in the low half.
        if (code != 0) {
            if (type == 0x10000) {
                ensureImageSlot(id);
            } else if (type == 0x80000) {
                ensureImageSlot(id);
            } else if (type == 0x20000) {
                ensureSound(id);
            } else if (type == 0x30000) {
                ensureSprite(id);
            } else if (type == 0xC0000) {
                ensureTilemap(id);
            } else if (type == 0xD0000) {
                releaseTilemapResource(id);
            } else if (type == 0x40000) {
                ensureSequence(id);
            } else if (type == 0xE0000) {
                releaseSequenceResource(id);
            } else if (type == 0xF0000) {
                releaseSpriteResource(id);
            } else if (type == 0x50000) {
                ensureFont(id);
            } else if (type == 0x60000) {
                ensureLayer(id);
            } else if (type == 0x70000) {
                runWorldStep(id);
            } else if (type == 0x90000) {
                resetMenu();
            } else if (type == 0xA0000) {
                loadLevelStep(id);
            } else if (code == 0xB0000) {
                ensureLayer(mapTileLayer);
            } else if (code == 1) {
                loadGame();
                loadSettings();
            } else if (code == 2) {
                releaseImageSlot(0);
                startTransition(16, 200, 2);
            } else if (code == 3) {
                setMenuMode(1);
                showWorld(2);
            } else if (code == 4) {
                showMainMenu(2);
            } else if (code == 5) {
                showEnding();
            }
        }
    }

    private static void initGameAssets() {
        // The first event loads the save and settings; then the font (153), layers 18 to 20,
        // images 1, 5, 6 and 7, the hero figures and sequences for hero select, sprite 59 and the
        // type 2 effect's tilemap 150 and sequence 112.
        new Actor();
        loadingStyle = 1;
        setMessage(null);
        loadCommonAssets();
        queueEvent(1);
        queueEvent(0x50099);
        queueEvent(0x60012);
        queueEvent(0x60013);
        queueEvent(0x60012);
        queueEvent(0x60013);
        queueEvent(0x60014);
        queueEvent(0x10001);
        queueEvent(0x10005);
        queueEvent(0x80006);
        queueEvent(0x80007);
        queueEvent(0xC0078);
        queueEvent(0xC0079);
        queueEvent(0x40052);
        queueEvent(0x40053);
        queueEvent(0x3003B);
        queueEvent(0xC0096);
        queueEvent(0x40070);
        // The last event frees the splash image and moves on to the sound question through action
        // 200.
        queueEvent(2);
    }

    private static final void loadCommonAssets() {
        // Images 8 and 9 and sound 185 are used by the menus and hero select; resetScroll queues
        // the switch to menu mode after them.
        queueEvent(0x80008);
        queueEvent(0x80009);
        queueEvent(0x200B9);
        resetScroll();
    }

    private static final void releaseMenuAssets() {
        // Stops the menu music and frees menu-only resources when a level is about to load.
        setMusic(-1);
        releaseSoundResource(185);
        releaseImageSlot(8);
        releaseImageSlot(9);
    }

    private static void loadMenuAssets() {
        loadingStyle = 0;
        setMessage(null);
        unloadLevel();
        loadCommonAssets();
        // Event 4 opens the main menu once loading ends.
        queueEvent(4);
    }

    private static void loadLevel(int level) {
        // Unloads the current level first, then frees menu resources, queues the level, HUD and
        // world steps, and finally event 3 starts play.
        unloadLevel();
        loadingStyle = 0;
        setMessage(levelText(level));
        releaseMenuAssets();
        loadLevelAssets(level);
        initHud();
        queueEvent(3);
    }

    private static void unloadLevel() {
        setMusic(-1);
        // Frees the previous level's music before a new level or menu loads.
        releaseSoundResource(186 + getLevelMusic());
        releaseLevelMap();
        releaseWorld();
    }

    private static void loadEnding() {
        loadingStyle = 0;
        setMessage(null);
        unloadLevel();
        loadCommonAssets();
        // Event 5 shows the ending text once loading ends.
        queueEvent(5);
    }

    private static void queueHudImages() {
        target = null;
        // Images 10 to 16 are the HUD frame, bars, arrow, portraits, power icons and progress bar
        // image.
        queueEvent(0x8000A);
        queueEvent(0x8000B);
        queueEvent(0x8000C);
        queueEvent(0x8000D);
        queueEvent(0x8000E);
        queueEvent(0x8000F);
        queueEvent(0x80010);
    }

    private static void releaseHudImages() {
        target = null;
        // Frees the same images the HUD queue loaded.
        releaseImageSlot(10);
        releaseImageSlot(11);
        releaseImageSlot(12);
        releaseImageSlot(13);
        releaseImageSlot(14);
        releaseImageSlot(15);
        releaseImageSlot(16);
    }

    private static void drawHud(Graphics graphics) {
        Actor hero;
        if ((hero = currentActor()) != null) {
            drawHeroBars(graphics, hero.portrait, hero.health, hero.mana, hero.maxHealth(), hero.maxMana());
            drawExperienceBar(graphics, hero.experience, hero.levelStartExp(), hero.levelEndExp());
            // The chosen power's icon shows at the top centre; active timed powers show in a row
            // at the bottom left.
            int power = hero.selectedPower();
            int icons;
            int iconW = imageWidth(icons = ensureImageSlot(15)) / 10;
            if (power > -1) {
                drawRegionWithAnchor(icons, graphics, iconW * power, 0, iconW, imageHeight(icons), 66, 11, 17);
            }
            int x = 16;
            if (hero.isWrathActive()) {
                drawRegionWithAnchor(icons, graphics, iconW * 3, 0, iconW, imageHeight(icons), 16, 160, 36);
                x = 16 + (iconW + 16);
            }
            if (hero.isScalesActive()) {
                drawRegionWithAnchor(icons, graphics, iconW << 2, 0, iconW, imageHeight(icons), x, 160, 36);
                x += iconW + 16;
            }
            if (hero.isCocoonActive()) {
                drawRegionWithAnchor(icons, graphics, iconW * 9, 0, iconW, imageHeight(icons), x, 160, 36);
            }
        }
        if (target != null) {
            drawEnemyBar(graphics, target.enemyPortrait(), target.health, target.enemyMaxHealth());
        }
        // The go arrow blinks every two ticks while its timer runs.
        if (goArrowTimer > 0) {
            int arrow;
            int arrowW = imageWidth(arrow = ensureImageSlot(13)) / 2;
            drawRegionWithAnchor(arrow, graphics, arrowW * (goArrowTimer / 2 % 2), 0, arrowW, imageHeight(arrow), 122,
                    50, 24);
        }
    }

    private static void drawHeroBars(Graphics graphics, int portrait, int health, int mana, int maxHealth,
            int maxMana) {
        int frame;
        // The top half of image 10 frames the hero bars.
        drawRegionWithAnchor(frame = ensureImageSlot(10), graphics, 0, 0, imageWidth(frame), imageHeight(frame) / 2, 2,
                8, 20);
        int bars;
        int barW = imageWidth(bars = ensureImageSlot(11));
        // Image 11 has four rows: health back, mana back, health fill and mana fill.
        int barH = imageHeight(bars) / 4;
        // A fill width of health over max: 30 of 60 health fills half the bar.
        int healthW = lerpFixed(0, barW, health * 256 / maxHealth);
        int manaW = lerpFixed(0, barW, mana * 256 / maxMana);
        drawRegionWithAnchor(bars, graphics, 0, 0, barW, barH, 20, 15, 20);
        drawRegionWithAnchor(bars, graphics, 0, 2 * barH, healthW, barH, 20, 15, 20);
        drawRegionWithAnchor(bars, graphics, 0, barH, barW, barH, 20, 18, 20);
        drawRegionWithAnchor(bars, graphics, 0, 3 * barH, manaW, barH, 20, 18, 20);
        drawPortrait(graphics, portrait, 15, 18);
    }

    private static void drawExperienceBar(Graphics graphics, int value, int start, int end) {
        drawProgressBar(graphics, (132 - imageWidth(ensureImageSlot(16))) / 2, 2, end - start, value - start);
    }

    private static void drawEnemyBar(Graphics graphics, int portrait, int health, int maxHealth) {
        int frame;
        int frameW = imageWidth(frame = ensureImageSlot(10));
        int halfH = imageHeight(frame) / 2;
        drawRegionWithAnchor(frame, graphics, 0, halfH, frameW, halfH, 130 - frameW, 8, 20);
        int bars;
        int barW = imageWidth(bars = ensureImageSlot(12));
        int barH = imageHeight(bars) / 6;
        // Each bar segment holds up to 100 health, at most five: max 250 gives three segments of
        // 83.
        int segments = clampRange(1 + (maxHealth - 1) / 100, 1, 5);
        int perSegment = maxHealth / segments;
        // With 100 health of 250 the current segment is 1 and the fill is 16/83 of the bar, drawn
        // from row 2; the rest comes from row 1.
        int segment = clampRange((health - 1) / perSegment, 0, segments - 1);
        int filled;
        if ((filled = health == 0 ? 0 : (health - 1) % perSegment * barW / perSegment) > 0) {
            drawRegionWithAnchor(bars, graphics, 0, (segment + 1) * barH, filled, barH, 130 - barW - 18, 15, 20);
        }
        if (barW - filled > 0) {
            drawRegionWithAnchor(bars, graphics, filled, segment * barH, barW - filled, barH,
                    130 - barW - 18 + filled, 15, 20);
        }
        drawPortrait(graphics, portrait, 117, 18);
    }

    private static void drawPortrait(Graphics graphics, int portrait, int x, int y) {
        int portraits;
        int cellW = imageWidth(portraits = ensureImageSlot(14)) / 9;
        // Anchor 3 centres the portrait on the given point.
        drawRegionWithAnchor(portraits, graphics, cellW * portrait, 0, cellW, imageHeight(portraits), x, y, 3);
    }

    // Switches between menu and game music settings
    private static void applyMusicSetting(boolean menu) {
        if (menu) {
            // Switching to menu music stops every player first.
            stopAllSounds();
            setSoundFlags(false, menuMusic == 1);
            refreshMusic();
            return;
        }
        setSoundFlags(false, gameMusic == 1);
    }

    private static final void setSoundFlags(boolean effectsOn, boolean musicEnabled) {
        // Both flags are read by playPendingSound and refreshMusic.
        soundEffectsOn = effectsOn;
        musicOn = musicEnabled;
        refreshMusic();
    }

    private static void playPendingSound() {
        if (pendingSound != -1) {
            // A one-shot sound is dropped while music plays, since only one player is kept open.
            if (currentMusic != -1 && musicOn) {
                pendingSound = -1;
                return;
            }
            if (soundEffectsOn) {
                playSoundOnce(ensureSound(pendingSound));
            }
            pendingSound = -1;
        }
    }

    public static final void refreshMusic() {
        // Starts the music looping when enabled, otherwise stops its slot.
        if (currentMusic != -1 && musicOn) {
            playSoundLooped(ensureSound(currentMusic), -1);
            return;
        }
        if (currentMusic != -1) {
            stopSoundSlot(ensureSound(currentMusic));
        }
    }

    public static final void vibrateIfEnabled() {
        if (vibraEnabled) {
            vibrate(100);
        }
    }

    private static void setMusic(int music) {
        // Stops the old music when the id changes; -1 means no music.
        if (currentMusic != -1 && music != currentMusic) {
            stopSoundSlot(ensureSound(currentMusic));
        }
        if (currentMusic != music) {
            currentMusic = music;
            // Starts the new music only when music is enabled.
            if (currentMusic != -1 && musicOn) {
                playSoundLooped(ensureSound(currentMusic), -1);
            }
        }
    }

    private static void drawTransition(Graphics graphics, int type, int progress) {
        if (type == 2) {
            int frames = ensureTilemap(150);
            int sequence = ensureSequence(112);
            int frameH = tilemapHeight(frames);
            int frameW = tilemapWidth(frames);
            // A black curtain rises from the bottom, its height growing with progress: at 128 it
            // covers half of the screen plus the border height.
            int height = (176 + frameH) * progress >> 8;
            int top = 176 + frameH - height;
            fillRectColor(graphics, 0, top, 132, height, 0);
            int x = 0;
            int step = 0;
            while (x < 132) {
                // The animated border is tiled across the top of the curtain, each copy two frames
                // ahead of the last.
                drawTilemap(frames, graphics,
                        sequenceByte(sequence, 0, (effectTimer + step) % sequenceValue(sequence, 0)), x, top, 36, 0);
                x += frameW;
                step += 2;
            }
        }
    }

    public static final int blendColor(int from, int to, int t) {
        // Mixes each colour channel with t from 0 to 256 and keeps from's top byte: blending white
        // to black at 128 gives mid grey.
        return from & 0xFF000000 | lerpFixed((from & 0xff0000) >> 16, (to & 0xff0000) >> 16, t) << 16
                | lerpFixed((from & 0xff00) >> 8, (to & 0xff00) >> 8, t) << 8 | lerpFixed(from & 0xff, to & 0xff, t);
    }

    private static void placeCamera() {
        centerCamera(true);
    }

    private static final void setCameraTarget(int x, int y) {
        cameraTargetX = x;
        cameraTargetY = y;
    }

    private static final void setCameraPosition(int x, int y) {
        cameraPosX = x;
        cameraPosY = y;
        clampCamera();
    }

    private static final void centerCamera(boolean jump) {
        Actor hero;
        int x = (hero = currentActor()).posX;
        // The target is the hero's x, with y moved down by half the walkable band.
        int y = hero.posY + (mapBottom - mapTop) / 2;
        setCameraTarget(x, y);
        if (jump) {
            setCameraPosition(x, y);
        }
    }

    private static final void clampCamera() {
        // World units are 1/16 pixel; with the stage 2112 wide both bounds equal scrollX / 16, so
        // the view follows the scroll exactly.
        viewX = clampRange(toPixels(cameraPosX) - 66, toPixels(cameraX()), toPixels(cameraXMax()) - 132);
        // Keeps the view inside the map, 16 pixels per cell.
        viewY = clampRange(toPixelsY(cameraPosY) - 176, 0, mapHeight * 16 - 176);
    }

    private static void stepCamera() {
        centerCamera(false);
        // Moves one sixth of the remaining distance each tick: from 0 to 600 the first step is
        // 100.
        setCameraPosition(cameraPosX + (cameraTargetX - cameraPosX) / 6, cameraPosY + (cameraTargetY - cameraPosY) / 6);
    }

    private static String levelName(int level) {
        String[] names = {"Mountains", "Cemetery", "Shrine", "Forest", "Highway", "Necropolis", "Peak", "Wall",
                "Fortress", "Crypt", "Battlefield", "Temple"};
        // Shows the number from 1: level 0 is "1. Mountains".
        return new StringBuffer().append(level + 1).append(". ").append(names[level]).toString();
    }

    private static String levelText(int level) {
        return (new String[]{"Othara mountains", "Haunted cemetery", "Forgotten shrine", "Murghun forest",
                "Imperial highway", "Old necropolis", "Celestial peak", "Wall", "Fortress of the Seven Winds", "Crypt",
                "Ancient battlefield", "The Temple of Oblivion"})[level];
    }

    private static void loadLevelAssets(int level) {
        levelNumber = level;
        // Eight loading steps in order, then the background layer.
        queueEvent(0xA0000);
        queueEvent(0xA0001);
        queueEvent(0xA0002);
        queueEvent(0xA0003);
        queueEvent(0xA0004);
        queueEvent(0xA0005);
        queueEvent(0xA0006);
        queueEvent(0xA0007);
        queueEvent(0xB0000);
    }

    private static void loadLevelStep(int step) {
        try {
            switch (step) {
                case 0: {
                    DataInputStream stream;
                    // Step 0 reads the level header and block map; later steps use its theme,
                    // background index and music index.
                    loadHeader(stream = new DataInputStream(openResource(154 + levelNumber)));
                    loadBody(stream);
                    stream.close();
                    return;
                }
                case 1: {
                    DataInputStream stream;
                    // Step 1 expands the block map with the theme's block set.
                    expandBlockMap(stream = new DataInputStream(openResource(178 + mapTheme)));
                    stream.close();
                    return;
                }
                case 2: {
                    DataInputStream stream;
                    // Step 2 reads the object type list, then the level script from the same file.
                    byte[] types = levelObjectTypes = new byte[(stream = new DataInputStream(
                            openResource(166 + levelNumber))).readUnsignedShort()];
                    stream.readFully(types);
                    loadLevelScript(stream);
                    stream.close();
                    return;
                }
                case 3: {
                    DataInputStream stream;
                    loadStripOrder(stream = new DataInputStream(openResource(180 + backgroundIndex)));
                    stream.close();
                    return;
                }
                case 4: {
                    DataInputStream stream;
                    loadTileAnimations(stream = new DataInputStream(openResource(183 + mapTheme)));
                    stream.close();
                    return;
                }
                case 5:
                    // The background strip image is resource 2 plus the background index.
                    ensureImageSlot(2 + backgroundIndex);
                    return;
                case 6:
                    ensureSound(186 + getLevelMusic());
                    return;
                case 7:
                    // The last step places the hero and starts the world.
                    startWorld();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    private static void queueLevelAssets() {
        for (int i = 0; i < 5; i++) {
            // Five groups of shared effect sequences, tilemaps and sprites used by every level.
            queueEvent(0x40000 | 110 + i);
            queueEvent(0xC0000 | 148 + i);
            queueEvent(0x30000 | 71 + i);
            queueEvent(0x30000 | 60 + i);
            queueEvent(0x30000 | 64 + i);
        }
        queueEvent(0x40073);
        queueEvent(0x40074);
        queueEvent(0x40075);
        queueEvent(0x40077);
        queueEvent(0x3001B);
    }

    private static void loadScriptAssets() {
        boolean needsShared = false;
        for (int i = 0; i < levelObjectTypes.length; i++) {
            int type;
            // Types below 60 are enemies, with 30 to 59 reusing the assets of 0 to 29; 70 to 79
            // are obstacles, 80 to 89 decorations.
            if ((type = levelObjectTypes[i]) < 60) {
                if (type >= 30) {
                    type -= 30;
                }
                ensureSequence(84 + type);
                ensureTilemap(122 + type);
            } else if (type >= 70) {
                if (type < 80) {
                    type -= 70;
                    ensureSprite(76 + type);
                    if (type == 3) {
                        ensureSequence(118);
                    }
                } else if (type < 90) {
                    type -= 80;
                    ensureSequence(108 + type);
                    ensureTilemap(146 + type);
                    // Decorations also need the shared sequence 85 and tilemap 123, loaded once
                    // after the loop.
                    needsShared = true;
                }
            }
        }
        if (needsShared) {
            ensureSequence(85);
            ensureTilemap(123);
        }
    }

    private static void releaseLevelAssets() {
        // Releases the same groups queueLevelAssets loaded.
        for (int i = 0; i < 5; i++) {
            releaseSequenceResource(110 + i);
            releaseTilemapResource(148 + i);
            releaseSpriteResource(71 + i);
            releaseSpriteResource(60 + i);
            releaseSpriteResource(64 + i);
        }
        releaseSequenceResource(115);
        releaseSequenceResource(116);
        releaseSequenceResource(117);
        releaseSequenceResource(119);
        releaseSpriteResource(27);
        if (levelObjectTypes != null) {
            boolean needsShared = false;
            for (int i = 0; i < levelObjectTypes.length; i++) {
                int type;
                if ((type = levelObjectTypes[i]) < 60) {
                    if (type >= 30) {
                        type -= 30;
                    }
                    releaseSequenceResource(84 + type);
                    releaseTilemapResource(122 + type);
                } else if (type < 70) {
                    // Pickups, 60 to 69, release sprite 71.
                    releaseSpriteResource(71);
                } else if (type < 80) {
                    type -= 70;
                    releaseSpriteResource(76 + type);
                    if (type == 3) {
                        releaseSequenceResource(118);
                    }
                } else if (type < 90) {
                    type -= 80;
                    releaseSequenceResource(108 + type);
                    releaseTilemapResource(146 + type);
                    needsShared = true;
                }
            }
            if (needsShared) {
                releaseSequenceResource(85);
                releaseTilemapResource(123);
            }
        }
    }

    private static void loadStripOrder(DataInputStream stream) throws IOException {
        backgroundLength = stream.readUnsignedByte();
        // One strip tile index per entry, looped by drawBackgroundStrip.
        stream.readFully(backgroundTiles = new byte[backgroundLength]);
    }

    private static void drawBackgroundStrip(Graphics graphics, int x, int y, int offset, int offsetY, int width) {
        if (backgroundIndex != -1) {
            int strip;
            int stripH = imageHeight(strip = ensureImageSlot(2 + backgroundIndex));
            int tileW = imageWidth(strip) / 5;
            // Starts at the tile under the offset, so a 20-pixel tile and offset 50 start with
            // tile 2 at x -10.
            int tile = offset / tileW;
            int tileX = x + tile * tileW - offset;
            while (tileX - x < width) {
                // Tile indices loop over the strip table.
                tile %= backgroundLength;
                drawRegionWithAnchor(strip, graphics, backgroundTiles[tile++] * tileW, 0, tileW, stripH, tileX,
                        y - offsetY, 20);
                tileX += tileW;
            }
        }
    }

    private static void releaseLevelMap() {
        // Runs only when a level map is loaded, so calling it from a menu is harmless.
        if (mapCells != null) {
            mapCells = null;
            mapBlocks = null;
            tileAnimData = null;
            tileAnimSequences = null;
            releaseLayerResource(mapTileLayer);
            releaseImageSlot(2 + backgroundIndex);
        }
    }

    private static void loadHeader(DataInputStream stream) throws IOException {
        mapWidth = stream.readUnsignedByte();
        mapHeight = stream.readUnsignedByte();
        mapTheme = stream.readUnsignedByte();
        // A signed byte, so -1 means no background strip.
        backgroundIndex = stream.readByte();
        mapTop = stream.readUnsignedShort();
        mapBottom = stream.readUnsignedShort();
        int music = stream.readUnsignedByte();
        int weatherType = stream.readUnsignedByte();
        setLevelMusic(music);
        // The last header byte is the weather type.
        setWeather(weatherType);
    }

    private static void loadBody(DataInputStream stream) throws IOException {
        mapBlocks = new byte[mapWidth * mapHeight];
        stream.readFully(mapBlocks);
    }

    // Expands the block map into a cell map
    private static void expandBlockMap(DataInputStream stream) throws IOException {
        // Reads the block count, block size, layer and block data, then turns the block map into
        // one byte per cell.
        int blockCount = stream.readUnsignedByte();
        blockWidth = stream.readUnsignedByte();
        blockHeight = stream.readUnsignedByte();
        mapTileLayer = 21 + stream.readUnsignedByte();
        byte[] blocks;
        stream.readFully(blocks = new byte[blockCount * blockWidth * blockHeight]);
        int cellCount = mapWidth * mapHeight;
        int blockSize;
        mapCells = new byte[(blockSize = blockWidth * blockHeight) * cellCount];
        for (int cell = 0; cell < cellCount; cell++) {
            int block;
            // Block 0 is empty and its cells stay zero.
            if ((block = mapBlocks[cell] & 255) > 0) {
                // Block ids start at 1: source moves back before each read, so block 1 uses data
                // bytes 0 to blockSize - 1.
                int source = block * blockSize;
                // Start of the block's top-left cell in the expanded map, blockHeight rows of
                // mapWidth times blockWidth cells per block row.
                int target = cell / mapWidth * blockSize * mapWidth + cell % mapWidth * blockWidth;
                int row = blockHeight;
                while (--row >= 0) {
                    int column = blockWidth;
                    while (--column >= 0) {
                        source--;
                        mapCells[target + column + row * mapWidth * blockWidth] = blocks[source];
                    }
                }
            }
        }
        // From here the map size is in cells.
        mapWidth *= blockWidth;
        mapHeight *= blockHeight;
        mapBlocks = null;
    }

    private static final void loadTileAnimations(DataInputStream stream) throws IOException {
        int count = stream.readUnsignedByte();
        // Three bytes per animated tile; byte 0 is also the length of its frame list.
        stream.readFully(tileAnimData = new byte[count * 3]);
        tileAnimSequences = new byte[count][];
        for (int i = 0; i < count; i++) {
            stream.readFully(tileAnimSequences[i] = new byte[tileAnimData[i * 3]]);
        }
    }

    public static final int toPixels(int value) {
        // Divides world units by 16 to get pixels: 1024 becomes 64.
        return value * 16 >> 8;
    }

    public static final int toPixelsY(int value) {
        return value * 16 >> 8;
    }

    // Returns 1 on a hit, 2 on a blocked hit, 0 otherwise
    private static int collideActors(Actor attacker, Actor victim, int range, boolean blocking) {
        if (attacker == victim) {
            return 0;
        }
        int attackerX = attacker.posX;
        int attackerY = attacker.posY;
        int victimX = victim.posX;
        // Vertical distance between the two actors must be within the attack range.
        if (distance(attackerY, victim.posY) > range) {
            return 0;
        }
        // Only victims with flag 2 can be hit.
        if (!victim.hasFlag(2)) {
            return 0;
        }
        int[] boxes = attacker.hitBoxes;
        int[] targetBoxes = victim.hitBoxes;
        int box = 0;
        // A blocking victim is tested with its second box, entries 4 to 7, instead of the body
        // box, entries 0 to 3.
        if (blocking) {
            box = 4;
        }
        // An attack box of zero width or height never hits; the box x is relative to the attacker
        // and its y taken as stored.
        if (boxes[6] != 0 && boxes[7] != 0) {
            int x = attackerX + boxes[4];
            int y = boxes[5];
            int w = boxes[6];
            int h = boxes[7];
            int targetX = victimX + targetBoxes[box];
            box++;
            int targetY = targetBoxes[box];
            box++;
            int targetW = targetBoxes[box];
            box++;
            if (!rectOverlap(x, y, w, h, targetX, targetY, targetW, targetBoxes[box])) {
                return 0;
            }
            if (blocking) {
                return 2;
            }
            return 1;
        }
        return 0;
    }

    public static final boolean attack(Actor actor, int type, int power) {
        int attack = actor.attackId;
        int range = attackRanges[type];
        // A swing keeps its id over the frames, so each target takes at most one hit from it.
        if (attack == 0) {
            attackCounter++;
            actor.attackId = attack = attackCounter;
        }
        boolean hit = false;
        int kind;
        boolean projectile = (kind = actor.kind) == 1;
        boolean waveEnemy = kind == 64;
        // Enemies (kind 2) and wave enemies (64) attack heroes; kind 1 and kind 32 attack objects;
        // other kinds hit nothing.
        if (!projectile && kind != 32) {
            if (kind == 2 || waveEnemy) {
                Actor[] list;
                int length = (list = heroes).length;
                while (--length >= 0) {
                    Actor hero;
                    boolean blocking = (hero = list[length]).isBlockingAgainst(actor);
                    int result;
                    if (hero != null && hero.hasFlag(8) && hero.lastAttackId != attack
                            && (result = collideActors(actor, hero, range, blocking)) != 0) {
                        // A blocked hit does no damage but still marks the hero as hit by this
                        // swing.
                        if (result == 1) {
                            hero.takeHit(actor, type, power);
                            hit = true;
                        }
                        hero.lastAttackId = attack;
                        if (waveEnemy) {
                            actor.registerHit(hero);
                        }
                    }
                }
            }
        } else {
            Actor[] list = objects;
            Actor struck = null;
            int length = list.length;
            while (--length >= 0) {
                Actor other;
                int result;
                if ((other = list[length]) != null && other.hasFlag(8) && other.lastAttackId != attack
                        && (result = collideActors(actor, other, range, false)) != 0) {
                    if (result == 1) {
                        if (other.kind == 2) {
                            struck = other;
                        }
                        other.takeHit(actor, type, power);
                        hit = true;
                    }
                    other.lastAttackId = attack;
                    if (!projectile) {
                        actor.registerHit(other);
                    }
                }
            }
            // A projectile is removed after its first hit.
            if (hit && projectile) {
                actor.destroy();
            }
            if (struck != null) {
                // Non-projectile strikes credit the owner, and the HUD shows the struck enemy only
                // when the striker is the current hero.
                if (!projectile) {
                    actor = actor.owner;
                }
                if (actor == currentActor()) {
                    target = struck;
                }
            }
        }
        return hit;
    }

    private static void setInputTarget(Actor actor) {
        pendingKeys = 0;
        inputTarget = actor;
        fireHeldTicks = 0;
    }

    private static void setInputKeys(int key) {
        // Only the last pressed action is kept until the next tick reads it.
        pendingKeys = GameCanvas.keyToAction(key);
    }

    private static int readInputAction() {
        int action = -1;
        // A fire press starts counting; holding it more than four ticks raises the shield when
        // possible, and releasing sends 12 to lower it or 8 to attack.
        if (fireHeldTicks == 0) {
            if ((pendingKeys & 256) != 0) {
                fireHeldTicks++;
            }
        } else if ((GameCanvas.keyState & 256) != 0) {
            fireHeldTicks++;
            if (inputTarget.canRaiseShield() && fireHeldTicks > 4 && !inputTarget.isShielding()) {
                action = 11;
            }
        } else {
            action = inputTarget.isShielding() ? 12 : 8;
            fireHeldTicks = 0;
        }
        if (action == -1) {
            // With no fire action, bits 512 and 1024 give actions 9 and 10.
            if ((pendingKeys & 512) != 0) {
                action = 9;
            } else if ((pendingKeys & 1024) != 0) {
                action = 10;
            }
        }
        if (action == -1) {
            int direction;
            // Otherwise the first held direction bit becomes action 0 to 7, or -1 when none is
            // held.
            if ((GameCanvas.keyState & 8) != 0) {
                direction = 1;
            } else if ((GameCanvas.keyState & 4) != 0) {
                direction = 0;
            } else if ((GameCanvas.keyState & 1) != 0) {
                direction = 2;
            } else if ((GameCanvas.keyState & 2) != 0) {
                direction = 3;
            } else if ((GameCanvas.keyState & 16) != 0) {
                direction = 4;
            } else if ((GameCanvas.keyState & 32) != 0) {
                direction = 5;
            } else if ((GameCanvas.keyState & 64) != 0) {
                direction = 6;
            } else {
                if ((GameCanvas.keyState & 128) == 0) {
                    pendingKeys = 0;
                    return action;
                }
                direction = 7;
            }
            action = direction;
        }
        // Pending keys are cleared each tick, so a press is used only once.
        pendingKeys = 0;
        return action;
    }

    private static void setWeather(int value) {
        weather = value;
    }

    private static void startParticles() {
        if (weather != 0) {
            // All drops start at the same random speed index.
            byte speed = (byte) randomRange(random, 0, rainSpeeds.length);
            int i = 64;
            while (--i >= 0) {
                spawnParticle(i, speed);
            }
            // Lightning comes every 10 to 15 seconds, in milliseconds.
            lightningTimer = randomRange(random, 10, 16) * 1000;
        }
    }

    private static final void spawnParticle(int index, byte speed) {
        // Drops are spread over four quadrants of 164 by 208 pixels starting 16 pixels above and
        // left of the view, sixteen per quadrant.
        rainX[index] = (short) (viewX - 16 + 82 * (index / 16 % 2) + randomRange(random, 0, 82));
        rainY[index] = (short) (viewY - 16 + 104 * (index / 32) + randomRange(random, 0, 104));
        rainSpeedIndex[index] = speed;
    }

    private static void updateParticles() {
        if (weather == 1) {
            int i = 64;
            while (--i >= 0) {
                rainX[i] -= rainSpeeds[rainSpeedIndex[i]] / 2;
                rainY[i] += rainSpeeds[rainSpeedIndex[i]];
                // The speed index counts down each tick, so drops slow and respawn when it falls
                // below zero.
                if (--rainSpeedIndex[i] < 0) {
                    spawnParticle(i, (byte) randomRange(random, 0, rainSpeeds.length));
                }
            }
            if (lightningFlash > 0) {
                lightningFlash--;
            }
            // Each tick takes 83 ms off the timer; on expiry a six-tick flash starts and the phone
            // vibrates if enabled.
            if ((lightningTimer -= 83) < 0) {
                lightningFlash = 6;
                lightningTimer = randomRange(random, 10, 16) * 1000;
                vibrateIfEnabled();
            }
        }
    }

    private static void drawParticles(Graphics graphics) {
        if (weather == 1) {
            graphics.setColor(9803157);
            int i = 64;
            while (--i >= 0) {
                graphics.drawLine(rainX[i], rainY[i], rainX[i] - rainSpeeds[rainSpeedIndex[i]] / 2,
                        rainY[i] + rainSpeeds[rainSpeedIndex[i]]);
            }
            // The flash lights every other tick.
            if (worldMode == 1 && lightningFlash > 0 && lightningFlash % 2 == 0) {
                fillRectColor(graphics, viewX, viewY, 132, 176, 16777215);
            }
        }
    }

    private static void resetWorld() {
        playerIndex = 0;
        if (remoteMode == 0) {
            // Local play uses a single hero with the level's starting experience.
            playerActors = new Actor[1];
            playerActors[playerIndex] = new Actor();
            playerActors[playerIndex].setHero(heroChoice);
            playerActors[playerIndex].setExperience(levelExperience[levelIndex]);
        }
    }

    private static void startWorld() {
        // Fixed seed, so a level plays the same on each attempt.
        levelRandom.setSeed(0L);
        if (remoteMode == 0) {
            // The hero starts at x 512, two cells in, in the middle of the walkable band.
            playerActors[playerIndex].setPosition(512, (mapTop + mapBottom) / 2);
        }
        paused = false;
        worldMode = 1;
        dialogLines = null;
        dialogLine = 0;
        dialogEndAction = 0;
        frameCount = 0;
        scrollX = 0;
        // Wave limits start at ten.
        setWaveLimits(10, 10);
        startScrolling();
        waveAlive = 0;
        phaseTimer = 0;
        scriptPos = 0;
        waveCount = 0;
        frameTick = 0;
        inputTick = -1;
        setObjects(playerActors);
        setInputTarget(currentActor());
    }

    private static Actor currentActor() {
        return playerActors[playerIndex];
    }

    public static final void shareExperience(Actor actor, int amount) {
        int length = playerActors.length;
        while (--length >= 0) {
            // Every player gets the amount and the earner an extra tenth: 50 gives 55.
            playerActors[length].addExperience(amount);
            if (playerActors[length] == actor) {
                playerActors[length].addExperience(amount / 10);
            }
        }
    }

    private static void loadLevelScript(DataInputStream stream) throws IOException {
        // Entry count, a byte that is skipped, then the length-prefixed script bytes.
        scriptCount = stream.readUnsignedShort();
        stream.readUnsignedByte();
        stream.readFully(script = new byte[stream.readUnsignedShort()]);
    }

    public static final int cameraX() {
        return scrollX;
    }

    public static final int cameraXMax() {
        return scrollX + stageOffset;
    }

    private static void updateWorldInput() {
        if (!paused && effectTimer == 0) {
            // Local input is read every tick and marks the frame ready at once.
            if (remoteMode == 0) {
                int action = readInputAction();
                inputTarget.action = action;
                inputTick = frameTick;
            }
            // A frame steps only when its input is ready; frameTick counts modulo 256.
            if (inputTick == frameTick) {
                if (remoteMode > 0) {
                    heroes[playerIndex].action = remoteAction1;
                    heroes[1 - playerIndex].action = remoteAction2;
                }
                if (worldMode == 1) {
                    stepWorld();
                    frameCount++;
                }
                frameTick = frameTick + 1 & 255;
            }
        }
    }

    private static void stopWorldPlay() {
        worldMode = 0;
        onLevelComplete();
    }

    private static void stopWorldDefeated() {
        worldMode = 0;
        onPlayerDeath();
    }

    // Scrolls the stage towards the heroes and runs the level script entries that come into view
    private static final void scrollWorld() {
        int goal;
        // The stage scrolls forward only, to keep the heroes' average x at its centre.
        if ((goal = averageHeroX() - stageOffset / 2) > scrollX) {
            if (scrollDamping > 1) {
                scrollDamping--;
            }
            // The step is the remaining distance over the damping, clamped to the end of the map.
            int step = (goal - scrollX) / scrollDamping;
            if (goal > scrollX + step) {
                goal = scrollX + step;
            }
            scrollX = clampRange(goal, 0, mapWidth * 256 - stageOffset);
        }
        if (goArrowTimer > 0) {
            goArrowTimer--;
        }
        int edge = scrollX;
        // At the map's end the right edge triggers entries, so the last ones always run.
        if (cameraXMax() == mapWidth << 8) {
            edge = cameraXMax();
        }
        int position;
        while (scriptCount > 0
                && edge >= (position = (script[scriptPos + 1] & 255 | (script[scriptPos] & 255) << 8) << 7)) {
            scriptCount--;
            scriptPos += 2;
            int command;
            // Command 99 spawns an object with a type, an x offset of 256 per unit and a vertical
            // fraction of the band.
            if ((command = script[scriptPos++] & 255) == 99) {
                spawnObject(script[scriptPos++] & 255, position + ((script[scriptPos++] & 255) << 8),
                        lerpFixed(mapTop, mapBottom, (script[scriptPos++] & 255) << 1));
                continue;
            }
            if (command == 100) {
                showLocationText(script[scriptPos++] & 255);
                continue;
            }
            // Command 101 starts a wave of the given number of commands and stops reading.
            if (command == 101) {
                waveCount = script[scriptPos++] & 255;
                startWave();
                break;
            }
        }
    }

    private static final void playWorldScript() {
        // New wave enemies come only while the live count is below the limit, and in a batch while
        // below the concurrent count.
        if (waveAlive < waveLimit) {
            while (waveAlive < waveConcurrent && waveCount > 0) {
                waveCount--;
                int command;
                if ((command = script[scriptPos++] & 255) == 102) {
                    setWaveLimits(script[scriptPos++] & 255, script[scriptPos++] & 255);
                    continue;
                }
                if (command == 104) {
                    showLocationText(script[scriptPos++] & 255);
                    continue;
                }
                if (command == 103) {
                    spawnWaveEnemy(script[scriptPos++] & 255, (script[scriptPos++] & 255) << 1,
                            script[scriptPos++] & 255, lerpFixed(mapTop, mapBottom, (script[scriptPos++] & 255) << 1));
                }
            }
        }
        // Goes back to scrolling once no wave enemy is alive after this tick's spawns.
        if (waveAlive == 0) {
            startScrolling();
        }
    }

    private static void stepWorld() {
        // Phase 4 ends the level; phases 2 and 3 count down while objects update every other tick.
        if (scenePhase == 4) {
            stopWorldPlay();
            return;
        }
        if (scenePhase == 2) {
            if (--phaseTimer == 0) {
                showLevelEndText();
                return;
            }
            if (phaseTimer % 2 == 0) {
                updateObjects();
            }
        } else if (scenePhase == 3) {
            if (--phaseTimer == 0) {
                stopWorldDefeated();
                return;
            }
            if (phaseTimer % 2 == 0) {
                updateObjects();
            }
        } else {
            updateObjects();
            if (worldMode == 1) {
                if (scenePhase == 0) {
                    // An exhausted script with no enemies left starts the victory countdown.
                    if (scriptCount == 0 && !hasObjectOfKind(2)) {
                        startVictory();
                        return;
                    }
                    scrollWorld();
                    return;
                }
                if (scenePhase == 1) {
                    playWorldScript();
                }
            }
        }
    }

    private static void spawnWaveEnemy(int type, int side, int variant, int y) {
        int direction = 0;
        // Side 0 spawns at the left edge moving with -1, and 256 at the right edge with 1; other
        // values stand still.
        if (side == 0) {
            direction = -1;
        } else if (side == 256) {
            direction = 1;
        }
        Actor enemy;
        (enemy = new Actor()).initEnemy(type, scrollX + lerpFixed(0, stageOffset, side), direction, y, false);
        // Flag 64 marks a wave enemy so its removal lowers the live count.
        enemy.setFlag(64);
        waveAlive++;
        addObject(enemy);
    }

    public static final void onWaveEnemyRemoved() {
        waveAlive--;
    }

    private static void spawnObject(int type, int x, int y) {
        // Types below 60 are enemies, 60 to 69 pickups, 70 to 79 obstacles, 80 to 89 decorations;
        // others are ignored.
        if (type < 60) {
            Actor actor;
            (actor = new Actor()).initEnemy(type, x, y);
            addObject(actor);
            return;
        }
        if (type < 70) {
            Actor actor;
            (actor = new Actor()).initPickup(type - 60, x, y);
            addObject(actor);
            return;
        }
        if (type < 80) {
            Actor actor;
            (actor = new Actor()).initObstacle(type - 70, x, y);
            addObject(actor);
            return;
        }
        if (type < 90) {
            Actor actor;
            (actor = new Actor()).initDecoration(type - 80, x, y);
            addObject(actor);
        }
    }

    private static void setWaveLimits(int limit, int concurrent) {
        // Sets the wave limits read by playWorldScript.
        waveLimit = limit;
        waveConcurrent = concurrent;
    }

    private static void startWave() {
        scenePhase = 1;
        goArrowTimer = 0;
    }

    private static void startScrolling() {
        scenePhase = 0;
        scrollDamping = 6;
        startGoArrow();
    }

    private static void startVictory() {
        scenePhase = 2;
        phaseTimer = 12;
    }

    public static final void triggerLevelEnd() {
        scenePhase = 2;
        // A longer countdown than startVictory, and every enemy left is hit at once.
        phaseTimer = 36;
        sweepEnemies();
    }

    public static final void triggerDefeat() {
        // Only local play counts down to the death question.
        if (remoteMode == 0) {
            scenePhase = 3;
            phaseTimer = 60;
        }
    }

    private static void startGoArrow() {
        goArrowTimer = 36;
    }

    public static final void showPowerMessage(int index) {
        String[] messages = {"PW:0:CHARGE\nPress %C to use the power.\nThardenis will perform a series of powerful attacks.",
                "SHIELD\nHold %F for longer to raise the shield and to cover yourself from a missile or a blow.",
                "PW:1:TORNADO\nPress %C to use the power.\nThardenis will attack the enemies in front of and behind him.\nPress %S to toggle between possessed powers.",
                "BASTARD SWORD\nA new sword causes more damage.",
                "PW:2:EARTHQUAKE\nPress %C to use the power.\nAll enemies will be stunned.\nPress %S to toggle between possessed powers.",
                "HALFPLATE\nA new piece of armor will increase your resistance.",
                "AVENGER\nA new sword causes more damage.\nEach hit with it steals from the enemy some magic energy which is given to you.",
                "PW:3:WRATH\nPress %C to use the power.\nThe damage caused by you are doubled for the time the power remains.\nPress %S to toggle between possessed powers.",
                "TOWER SHIELD\nEach missile knocked off by the tower shield gives you some magic energy.",
                "PW:4:DRAGON'S SCALES\nPress %C to use the power.\nThe efficiency of the armor protecting you is doubled for the time the power remains.\nPress %S to toggle between possessed powers.",
                "PW:5:TOUCH OF DEATH\nPress %C to use the power.\nThe spell will suck up part of the health of the enemies in front of you and will cure your injuries.",
                "AURA OF HUNGER\nIt steals particles of magic energy from enemies standing close by. The magic energy is given to you.",
                "PW:6:KNOCK BACK\nPress %C to use the power.\nGlapharoc will paralyze the enemies in front and behind him.\nPress %S to toggle between possessed powers.",
                "STING\nThe new staff causes more damage.",
                "PW:7:DRAGON'S BREATH\nPress %C to use the power.\nGlapharoc will strike enemies, sending a wave of fire which wounds everybody in its way.\nPress %S to toggle between possessed powers.",
                "AURA OF THUNDER\nThere is a chance that the enemy that hits Glapharoc will be stunned.\nThe properties of the previous aura remain.",
                "PW:8:INFERNO\nPress %C to use the power.\nGlapharoc will strike all the enemies.\nPress %S to toggle between possessed powers.",
                "WYRM'S TONGUE\nThe new staff causes more damage. Each hit takes some vitality from the enemy giving it to Glapharoc.",
                "AURA OF VENGANCE\nThe enemy attacking Glapharoc also hurts himself, receiving part of the damage that he made to the warlock.\nThe properties of the previous aura remain.",
                "PW:9:COCOON\nPress %C to use the power.\nGlapharoc is immune to the blows while the power lasts.\nPress %S to toggle between possessed powers.",
                "The maximum value of vitality and magic energy has increased."};
        // Power messages show only in local play; PW prefixes show the power icon.
        if (remoteMode == 0) {
            showStoryText(messages[index]);
        }
    }

    private static final void showLevelEndText() {
        String[] texts = {"PL:Well... It is time for you to reconcile with your god...\n\nEN:8:A curse on you and your descendants... agh...\n\nThe beast's body was shaken by convulsions which stopped after a moment and left the body in a grotesque pose.\n\nIn front of you there is a winding path leading into a foggy valley...",
                "When the bones of the undead crumbled into the dust you saw in the distance among the ridges a building of an old Gal'Ubresh's temple forgotten by people.\n\nThere, it is said, one of the keys to Gothamoon was hidden a long time ago.",
                "After a few hours of unsuccessful searching you had to give up. There was no key anywhere.\n\nAnd evidence suggested that somebody had stolen it from here not long ago.\n\nThe next time it will be worthwhile cross-examining the keys' guards before killing them.\n\nMeanwhile, you have no choice but to go for the other keys. At first towards the old necropolis in the Murghun forest.",
                "The draconoids souls have joined their ancestors. \n\nThe cutting you are going along has slowly started changing into a stone highway.",
                "Whoever he was, his axes have had carried death... However it was too slow for you.\n\nHis time has come, and the way to necropolis stood wide open for you...",
                "Your curses have re-echoed in the neighborhood for a long time. Also this time somebody has forestalled you and took the second key. But this time he was incautious and left the trace.\n\nThe feather you found among the ruins wasn't a bird's feather... such big feathers may belong only to one creature.\n\nBy chance you were supposed to pay the visit to these creatures next.",
                "The feathers fell down and the blood started to solidify. As you can see, it is not only you that is mortal. \n\nYou hope that you will not have to prove it though.",
                "The body of a dead archangel shattered the gate.\n\nYou saw in front of you the corridors of a primeval fortress - dark, cold but not empty...",
                "The angel's blood is pouring down the stairs.\n\nSomewhere there, deep in the crypt, the last of the Gothamoon's keys is supposed to be hidden.\n\nBut what happened to the rest?",
                "The bones of an angel of death have scattered on the floor.\n\nAs you expected he didn't have any of the keys with him... As his brother has started the ritual and must have had them with him.\n\nNothing but try to disturb him has left...",
                "When the Archangel's body was falling to the ground, the sound of incantations being sung was coming from afar.\n\nYour journey has come to the end... It's time to end this one way or another...",
                "The rumbling of a falling body blended in with the roar coming from outside the gate.\n\nYou have made a step towards the darkness... You will have to face it anyway... \n\nUnfortunately this time on the darkness' own conditions..."};
        // Phase 4 waits for the text to close, since the world does not step during dialogue, and
        // then ends the level.
        scenePhase = 4;
        showStoryText(texts[levelIndex]);
    }

    private static final void showLocationText(int index) {
        showStoryText((new String[]{"Othara mountains.\nOne of the wildest and most inaccessible parts of Rahuda.\nA land of a burnt soil and rocks as sharp as razor blades.\n\nThe site of wild tribes, where until today lives the race of beastmen... damned children of Gal'Ubresh - a forgotten blood god.\n\nSomewhere here, a long time ago, one of the keys of Gothamoon was hidden...",
                "PL:Khrondall is roaring, Gaia is shedding tears - a bad omen...", "EN:7:Blood for the blood god!",
                "EN:7:Humble yourself against the power of the blood god or die!\n\nPL:Never!", "EN:7:Death! Argh!",
                "EN:8:Curse on heretics!\nLet them experience the wrath of the Highest!\nTheir blood will blaze with a vivid flame ...\n\nPL:You speak too much.",
                "An old, forgotten graveyard has come out from the fog.\n\nWith each step, the anxiety has grown up within you, a subconscious conviction that entering here was a mistake...\n\nEspecially when strange sounds began to reach your ears... like whispers...",
                "PL:I don't like this place.", "PL:I like the natives even less.",
                "PL:As I can see, a joyful spirit has reigned over the graveyard...",
                "PL:Is it my destiny to face each of their ancestors?!",
                "EN:2:Welcome you poor little creature. It is time for you to move to the bosom of our happy family...\n\nPL:Forgive me but I'm not interested.",
                "A huge chapel gate has opened before you.\n\nThe torches burning here and there and the hum coming from afar suggest that this place has not been completely forgotten...",
                "EN:7:Heretic! He is profaning the holy place! Let's offer him as a sacrifice to the Lord!",
                "EN:8:Your heart will burnt on the altar today!\n\nEN:8:You will die by our hands!\n\nPL:You are no match for me!",
                "PL:What a charming company...", "EN:7:Blood!!!",
                "EN:8:Bow down yourself before the great Gal'Ubresh and his embodiment!\n\nPL:Before this horned eyesore wearing metal plates? You are joking!\n\nEN:7:Rip out his heart!!!\n\nPL:Come and take it by yourself, if you are so almighty!",
                "Murghun forest is called the mother of all the woods.\n\nThe trees growing here can remember the creation of the world, and the people living here, as they are probably related to dragons, do not desire unwelcome guests.",
                "PL:The birds have fallen silent... It's a bad sign...\n\nEN:5:Go away you heretic!\n\nPL:Unfortunately I have no choice - I have to go on.\n\nEN:5:Then we have no choice, either! Die!",
                "EN:4:You are killing our brothers, you monster!\n\nPL:Let me pass by, and nobody will be hurt.\n\nEN:4:No way! You have to pay!\n\nPL:You see.",
                "PL:Go away and I will pass without blood being shed.\n\nEN:4:Never!\n\nPL:I thought so.",
                "EN:4:Can you see this head, man? I'll replace it with yours!\n\nPL:Unfortunately I'm very attached to it.\n\nEN:4:Not for long!",
                "A long time ago it was forgotten who had built this highway.\n\nIt is said that it is thousands of years old, and that its builders passed away from this world a long time ago.\n\nHowever, the road itself has remained, and considering its age it holds quite well...",
                "EN:5:Intruder!", "EN:4:I'll add your head to my collection.\n\nPL:Somehow, I don't feel honored.",
                "EN:4:Turn back or you'll die!\n\nPL:It's a little late for negotiations, don't you think?",
                "EN:5:You've chosen death coming here!\n\nPL:Yes, I have - yours.",
                "Old cemeteries raise anxiety.\n\nAs you've experienced earlier, this is quite a justified response.\n\nIt would be naive to expect the way to be easier just right here...",
                "PL:Ha! Old friends... Veeery old friends...",
                "PL:For Khronadall's sake! Where can so many of them come from?",
                "PL:As for the place of eternal rest, there is little of rest here.",
                "PL:For Gothart's sake? Who are you?\n\nEN:3:You'll die!",
                "Celestial peak. \nThe highest mountain in the whole of Rahuda. A place, where ages ago the winged creatures built their unconquerable fortress. \n\nThe place which no mortal has had the courage to visit... Until today...",
                "EN:6:How dare you defile this land with your presence, mortal!\n\nPL:The seals of Gothamoon are cracking. The darkness arises...\n\nEN:6:We don't care at all.\n\nPL:Then, you don't give me a choice...",
                "EN:6:You will die now!\n\nPL:Many have already promised me that...",
                "EN:6:Put away your arms, fool!\n\nPL:I only want the answer.\n\nEN:6:There will be no answers!\n\nPL:Then the arms will not be put away.",
                "EN:6:I don't know what powers favor you, to allow you to get this far.\n\nEN:6:However, it's time to die!\n\nPL:I'm not in a hurry.",
                "It wasn't easy to climb the walls. Especially, because of the patrols around them.\n\nBut you have gone through too much to turn back now.\n\nYou haven't been noticed so far... But you are sure, that it's only matter of time...",
                "EN:6:To your arms! Stranger in the fortress!",
                "EN:6:You'll die, you filthy litter!\n\nPL:Maybe, but not by your hand!",
                "EN:6:Go on brothers! For the glory of light!",
                "EN:6:You won't prevail over all of us. There are legions of us.\n\nPL:So it will be a very busy evening.",
                "EN:6:I am Asturiel - the light of day!\nI am the key!\n\nPL:Sorry... but I don't have time, step aside or fight.",
                "The eyes have slowly got used to the dusk prevailing inside.\n\nThe din of a falling gate still reverberates through the corridors.\nThe sound of quickly approaching steps has come from afar...",
                "The cold eyes of the heaven dwellers have looked at you. In silence they took out their arms and moved in your direction.\n\nPL:We really have little to say to each other...",
                "EN:6:You know I won't let you enter the crypts.\n\nPL:You know I won't ask for permission.\n\nEN:6:Then I will end your life.\n\nPL:There's no doubt you'll try.",
                "The crypts have welcomed you with humidity and cold. In the air the trails of dust moved by your footsteps are floating.\n\nA familiar sound of bones clattering comes from afar...",
                "PL:Wraiths! I have to avoid their touch at any price.", "PL:Where do they all come from?",
                "EN:6:Then you have crept up here, you worm.\n\nPL:I have come for the key.\n\nEN:6:And do you think I will give it to you? After I had to get myself dirty, associating with the mortals in order to get the rest of them?\n\nPL:So, it was you! What do you need these keys for? Surely not...\n\nEN:6:The darkness will reward me!\n\nPL:I won't let this. You will destroy us!\n\nEN:6:My brother has just started the ceremony. Meanwhile, let me eat your soul!",
                "The Island of Sadness isn't a place you would like to visit.\n\nHere there is a battlefield on which millions of creatures died a thousand years ago. The greatest battle that legends recall.\n\nNow the powers of darkness govern this sphere...",
                "PL:Songsters of light, allied with darkness?\n\nEN:6:When faced with a choice: a life or fighting with darkness, I choose life.\n\nPL:I am greedy...  I choose both fighting and life... but to achieve it, I have to take your life first.",
                "PL:You have great company, you heaven dweller.\n\nEN:6:Kill!\n\nPL:You fit together, even with eloquence.",
                "EN:6:Now I will take your poor soul from you!\n\nPL:Promises, only promises...",
                "EN:6:It's time to pay with blood, little man...\n\nPL:If you insist... Then pay...",
                "The Temple of Oblivion is ringing with a monotonous song.\n\nA thicker and thicker power aura can be sensed in the air.\n\nHere, everything will be decided...",
                "EN:6:My master is giving you the last chance to give up.\n\nPL:A chance I won't use.\n\nEN:6:Then it's time to die!\n\nPL:If you are in such a hurry to leave this world...",
                "EN:6:You won't cross!\n\nPL:That is what everybody says", "EN:3:Turn back!\n\nPL:No way.",
                "EN:3:You will die!\n\nPL:Everybody dies some day.",
                "EN:6:You will be condemned!\n\nPL:If it must be so...",
                "EN:6:You're late... The gate is opening and nothing can stop it!\n\nPL:Let me convince myself about it.\n\nEN:6:Over my dead body.\n\nPL:If you insist..."})[index]);
    }

    // Paragraphs are shown one after another as dialogue pages
    private static final void showStoryText(String text) {
        // Blocks keys for twelve ticks so a held key does not skip the first page.
        cooldown = 12;
        startDialog(splitByString(text, "\n\n"), 201);
    }

    private static final void startDialog(String[] lines, int endAction) {
        dialogEndAction = endAction;
        dialogLine = 0;
        dialogLines = lines;
        continueDialog();
    }

    private static void continueDialog() {
        worldMode = 2;
        // Every page but the last sends 200 to go on; the last sends the end action.
        showDialogLine(dialogLines[dialogLine], dialogLine < dialogLines.length - 1 ? 200 : dialogEndAction, 1);
    }

    // Lines prefixed with PL:, EN:n: or PW:n: show the speaker's portrait
    private static void showDialogLine(String text, int action, int align) {
        int slot = createMenuSlotNamed(15);
        setLogoShown(false);
        setStripShown(false);
        int speaker = -1;
        int color = 7824981;
        // PL lines show the hero portrait, EN lines the digit after the prefix, and PW lines power
        // icon 10 plus the digit; each sets its own text colour.
        if (text.startsWith("PL:")) {
            text = text.substring(3);
            speaker = heroPortrait();
            color = 15654331;
        } else if (text.startsWith("EN:")) {
            speaker = text.charAt(3) - 48;
            text = text.substring(5);
            color = 15601954;
        } else if (text.startsWith("PW:")) {
            speaker = 10 + text.charAt(3) - 48;
            text = text.substring(5);
        }
        if (speaker != -1) {
            setHintValue(speaker);
        }
        int body = createMenuText(null, new String[]{expandKeys(text)}, align);
        setTextColor(color);
        setSlotCurrent(slot, body);
        setSlotOption(slot, 0, action);
        // Dialogue uses the overlay slot, so keys reach it before the game slot.
        setOverlaySlot(slot);
    }

    private static void dialogAction(int action) {
        // Closes the overlay before the next page opens it again.
        setOverlaySlot(-1);
        handleDialogNext(action);
    }

    private static void handleDialogNext(int action) {
        if (action == 200) {
            dialogLine++;
            continueDialog();
            return;
        }
        // Action 201 resumes the world in local play.
        if (action == 201 && remoteMode == 0) {
            worldMode = 1;
        }
    }
}
