/*
 * Runs the game's main canvas: start-up configuration, the screen state machine, stage loading,
 * the side-scrolling level simulation, drawing, the menus and the room decoding callbacks.
 * update() switches on screenId every frame, and setState changes screens; setState(1, target)
 * starts a load that runs one runStage step per frame until loadStep reaches 32, then opens the
 * target screen. During play (screen 6) update runs dialogs, power-mode timers and triggers first,
 * then the hero, actors, levers, gates, hazards and particles, and finally updateCamera, while
 * drawScene paints the same lists. The room callbacks onDecodeStart, onHeader, onGridSize, onTile,
 * onLayer and onSprite fill the tile grid, the CollisionMap flags and the object lists that
 * loadRoom and later update read. Nearly all state is static and shared between these paths, so
 * each list's count (often -1 for empty) must agree with its arrays before update or drawScene
 * walk them.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.lcdui.Graphics;

/**
 * Most fields below are static and read or written by the update, draw, menu, loading and decoding
 * code alike; only the room decoder's scratch data, the AI tables and a few buffers are instance
 * fields.
 */
public final class GameScreen extends GameCanvas {
    /**
     * Milliseconds of the current frame from getFrameTime; gameplay scales motion and timers by
     * it, and update sets it to zero while a grab runs so that everything timed by it stands
     * still.
     */
    private static int elapsedTicks;
    /**
     * Same frame time as elapsedTicks but never zeroed, so grab animations, the combo timer,
     * screen shake and one-shot effects keep running during a grab.
     */
    private static int frameTicks;
    /**
     * Edge-triggered input for this frame, computed once in update from two key codes each; these
     * stay false while the game screen is blocked by a full-screen panel or a camera pan.
     */
    private static boolean upPressed;
    private static boolean leftPressed;
    private static boolean firePressed;
    /**
     * Like firePressed but also counts the down keys, and it stays live while a dialog page is
     * open or finished, so dialog text can be advanced even when all other gameplay input is
     * blocked.
     */
    private static boolean fireOrDownPressed;
    /**
     * Which physical key feeds the back and ok soft-key flags depends on
     * GameCanvas.softKeysSwapped; clearPressed is a second back key read on most screens.
     */
    private static boolean backSoftPressed;
    private static boolean clearPressed;
    /**
     * Release edges for left and right; the walking and climbing states stop on either one, so a
     * tap ends the movement even in the frame where the held flag is still seen.
     */
    private static boolean leftReleased;
    private static boolean rightReleased;
    /**
     * Level-triggered input (keys currently down), used for walking, crouching, climbing, block
     * pushing and turning.
     */
    private static boolean upHeld;
    private static boolean leftHeld;
    private static boolean rightHeld;
    /**
     * Fire or down held; used only to speed up dialog typing eightfold, so like fireOrDownPressed
     * it also works while a dialog blocks other input.
     */
    private static boolean fireOrDownHeld;
    /**
     * Number of the active screen; setState writes it and both update and drawScene switch on it,
     * and moveTo reads it to choose soft keys.
     */
    private static int screenId;
    /**
     * Track last passed to playMusic; handleState replays it when the application resumes on the
     * menu, help, about or game screen.
     */
    private static int currentTrack;
    /**
     * Track to return to after the power-mode track 4; setState sets it to -1 on opening the main
     * menu, and playMusic ignores -1.
     */
    private static int lastTrack;
    /**
     * Turned on by answering yes to the music question and flipped by the menu toggle; playMusic
     * only starts a track while it is true.
     */
    private static boolean musicEnabled;
    static boolean musicSuspended;
    /**
     * Player used for music; loading step 8 sets it together with sounds, and handleState event 3
     * clears it.
     */
    private static SoundManager soundPlayer;
    private static SoundManager sounds;
    /**
     * Milliseconds left on a splash screen; update counts it down and moves on at zero or on any
     * key change.
     */
    private static int timeout;
    private static ImageSprite[] sprites;
    private static ActorLayer spriteCache;
    private static AnimatedSprite animator;
    private static ImageSprite[] menuItems;
    private static Random random = new Random();
    private static StringBuffer textBuffer;
    /**
     * Screen size and layout values derived from it, all recomputed by resizeView; the game only
     * runs at an 800-pixel width.
     */
    private static int screenWidth;
    private static int thirdWidth;
    private static int screenHeight;
    static int halfHeight;
    /**
     * Y of the level intro text, a quarter of halfHeight below the middle: 240 + 60 = 300 on a
     * 480-pixel-high screen.
     */
    private static int lowerCenterY;
    /**
     * Left x and baseline y of the menu label bar; setState places both cursor arrows from these
     * and drawCurrentLabel draws at barY + 6.
     */
    private static int barLeft;
    private static int barY;
    /**
     * Visible height of scrolling text on the help, about and question screens: screen height
     * minus the 18-pixel soft-key bar, a 10-pixel margin and the 40-pixel title area, 412 at 480
     * high.
     */
    private static int textViewHeight;
    /**
     * The hero; created once in loading step 8 and placed by the level decoder for every level.
     */
    static Actor player;
    /**
     * Walking action the hero switches to: 4 normally, 5 in power mode and 100 once energy falls
     * to 125 or below.
     */
    private static int walkAction;
    /**
     * Set by updateShooters while the idle hero stands in reach of a shooter; drawScene then shows
     * the key icon.
     */
    private static boolean enemyNear;
    /**
     * Index into pushBlocks of the block the hero is holding, or -1; setAction clears it for every
     * action other than 28, 29 and 30.
     */
    private static int pushBlockIndex;
    /**
     * Number of attack steps the hero can chain, saved with the game; defaults to 3 and endLevel
     * raises it to at most 6.
     */
    private static int comboLength;
    /**
     * Power-mode stage: 0 normal, 1 to 3 banner slide-in, hold and slide-out, 4 transformation, 5
     * powered and 6 powered with low energy; updateTimers moves it along and setEnergy(0) returns
     * it to 0.
     */
    private static int phase;
    /**
     * Power energy between 0 and maxEnergy (500); collected flyers and successful grabs add to it
     * and powered phases drain it one point per 20 ms.
     */
    private static int energy;
    private static int maxEnergy;
    /**
     * True while the hero and an enemy are locked in a grab key sequence; camera, collision,
     * drawing and the frame clock all behave differently while it is set.
     */
    private static boolean grabbing;
    /**
     * Outcome of the running grab sequence; both stay false while keys are still expected, and
     * setAction clears both when a non-grab action starts.
     */
    private static boolean qteSucceeded;
    private static boolean qteFailed;
    /**
     * Milliseconds before the hero may push or pull a block again; set to 500 after each move and
     * counted down in updateHero.
     */
    private static short cooldown;
    /**
     * Set when a pressure plate starts a gate camera pan; a hero waiting beside a push block then
     * drops back to action 0 and the flag is cleared.
     */
    private static boolean dropTriggered;
    /**
     * Hits landed in a row; a blocked hit or any action outside the attack chain resets it, and
     * displayedCombo keeps the last value for drawing while comboTimer runs.
     */
    private static int comboCount;
    private static int displayedCombo;
    /**
     * Milliseconds the combo counter stays on screen after the last hit (1000); drawScene shows it
     * only for two hits or more.
     */
    private static int comboTimer;
    /**
     * Eleven saved booleans written and read by initSaveBuffer and loadSaveBuffer.
     */
    private static boolean[] itemFlags;
    /**
     * Checkpoint rectangles from the level decoder (type 16 objects); x is the left edge and y the
     * bottom edge, and entering one moves the hero's respawn point there and removes it from the
     * list.
     */
    private static short[] frameXs;
    private static short[] frameYs;
    private static short[] frameWidths;
    private static short[] frameHeights;
    private static int frameCount;
    /**
     * Hero and grabbed-enemy positions saved when a grab starts, so endGrab can put ordinary
     * enemies and the hero back afterwards.
     */
    private static int playerStartX;
    private static int playerStartY;
    private static int targetStartX;
    private static int targetStartY;
    /**
     * Level actors from the decoder; actors flagged as front are swapped into the first frontCount
     * slots as they arrive.
     */
    private static Actor[] actors;
    private static int actorCount;
    private static int frontCount;
    /**
     * Question-screen text and its wrapped height, which drawScene uses to center it vertically.
     */
    private static TextLayout messageText;
    private static int messageHeight;
    /**
     * Level hint text that scrolls upward on screen 13; hintY is its current top edge and
     * hintHeight its full height.
     */
    private static TextLayout hintText;
    /**
     * String id of the title drawn on the help or about screen.
     */
    private static int pageTitleId;
    private static int hintY;
    private static int hintHeight;
    private static int hintViewHeight;
    /**
     * Text of the post-level power-up screen, kept between visits and rewrapped each time setState
     * opens screen 14.
     */
    private static TextLayout levelIntroText;
    /**
     * Loading title and icon sprites, which also serve as the menu background panels on screens 5
     * and 16.
     */
    private static AnimatedSprite backPanel;
    private static AnimatedSprite frontPanel;
    private static AnimatedSprite gridBottom;
    private static AnimatedSprite dialogPanel;
    /**
     * Bar drawn above each ordinary actor's head (healthBar) and above the grabbed enemy while the
     * key sequence runs (manaBar).
     */
    private static AnimatedSprite healthBar;
    private static AnimatedSprite manaBar;
    /**
     * Demo-limit notice text and its vertical placement on screen 17.
     */
    private static int noticeY;
    private static int noticeHeight;
    private static TextLayout noticeText;
    /**
     * Score text for the endless map 10, rebuilt by enterLevel and on every kill.
     */
    private static String bonusText;
    private static int resultY;
    private static int resultHeight;
    private static TextLayout resultText;
    /**
     * Read from an application property at start-up; it selects the other palette and overlay tint
     * and drops two decoration kinds from one background layer.
     */
    private static boolean greenBlood;
    /**
     * True until a language is chosen; saved, and while it is set start-up opens the language menu
     * before the main menu.
     */
    private static boolean askLanguage;
    /**
     * Menu node of the chosen language (24 to 29), saved so start-up can reload the matching
     * string table.
     */
    private static byte languageNode;
    /**
     * String id drawn on the loading screen; enterLevel uses 34 plus the map number, menus use 19.
     */
    private static int loadingTextId = 0;
    // Frame definitions for the extra glyphs cut from image 1034 and appended to the main font.
    private static short[][] glyphFrames = {{0, -56, 0, 0, 10, 12, -1, 0, 9, 0}, {0, 4, 11, 0, 8, 12, 0, 0, 9, 0},
            {0, 11, 20, 0, 9, 13, 0, 0, 9, 0}, {0, 15, 30, 2, 7, 11, 0, 2, 8, 0}, {0, 12, 38, 2, 5, 10, 1, 2, 7, 0},
            {0, 1, 44, 2, 5, 10, 0, 2, 7, 0}, {0, 12, 50, 2, 8, 11, 0, 2, 9, 0}, {0, 88, 59, 5, 11, 8, 0, 5, 11, 0},
            {0, 7891, 71, 9, 11, 4, 0, 9, 11, 0}};
    private static TextLayout promptText;
    /**
     * Set when writing the save record fails; the next update opens the save error screen.
     */
    private static boolean saveFailed;
    private static int promptHeight;
    /**
     * Fade direction: repaintNeeded is the fade in started by every setState, redrawAll the fade
     * out near the end of a splash screen.
     */
    private static boolean repaintNeeded;
    private static boolean redrawAll;
    /**
     * Fade counter that runs from 256 down to 0 by elapsed milliseconds; fadeColor is the alpha
     * drawScene uses for the black overlay.
     */
    private static int fadeLevel;
    private static int fadeColor;
    /**
     * Wall-clock times used to charge demo play time; only gaps under 1500 ms between frames are
     * charged.
     */
    private static long startTime = 0L;
    private static long elapsedTime = 0L;
    private static boolean skipIntro;
    /**
     * Position and timer of the power-mode banner that slides in, holds and slides out during
     * phases 1 to 3.
     */
    private static int bannerX;
    private static int bannerY;
    private static int bannerTimer;
    private static int maxX;
    /**
     * Pixel length of the energy bar, measured from the progress bar sprite's event points in
     * loading step 17.
     */
    private static int barLength;
    /**
     * Actor the camera follows instead of the hero, set by level scripts through setCameraFocus;
     * null means the hero.
     */
    private static Actor cameraFocus;
    /**
     * Gate blocks from the decoder (type 8 objects); -1 means no level is loaded, so loops over
     * them run zero times.
     */
    private static int blockCount = -1;
    private static Actor[] blocks;
    /**
     * Per gate: the id that activate matches, and the collision tile indices it fills while
     * closed.
     */
    private static byte[] blockIds;
    private static int[][] blockTiles;
    /**
     * Levers and pressure plates from the decoder (type 11 objects), stored in enemies; -1 or 0
     * means none.
     */
    private static int enemyCount = 0;
    private static Actor[] enemies;
    /**
     * Per lever: whether using it pans the camera to its gate, and whether it can only be pulled
     * once.
     */
    private static boolean[] enemyActive;
    private static boolean[] enemyFlagged;
    /**
     * Per lever: times pulled, the collision index of its tile, and up to four gate ids packed one
     * per byte, highest byte first.
     */
    private static byte[] attrData;
    private static int[] attrIndex;
    private static int[] attrValues;
    /**
     * Index of the lever whose packed gate ids are activated once the camera pan reaches its gate;
     * -1 when none.
     */
    private static int flashIndex;
    /**
     * Zone rectangles from the decoder (type 24 objects) that arm markers when the hero touches
     * them; each zone is removed on first contact.
     */
    private static int hazardCount;
    private static short[] hazardX;
    private static short[] hazardY;
    private static short[] hazardW;
    private static short[] hazardH;
    private static int[] hazardIds;
    /**
     * Timed traps from the decoder (type 23 objects), armed by zones and hurting the hero through
     * their attack boxes.
     */
    private static int markerCount;
    private static Actor[] markers;
    /**
     * Flyer particles that home in on the hero and give energy; there are 20 slots, and flyer i
     * keeps four position entries in flyerX and flyerY at indices i*4 to i*4+3.
     */
    private static int[] flyerX;
    private static int[] flyerY;
    private static int[] flyerVelX;
    private static int[] flyerVelY;
    private static int[] flyerTarget;
    private static int[] flyerTouchTime;
    private static int[] flyerType;
    private static int[] flyerEnergy;
    /**
     * Index of the last live flyer, so -1 means none and loops run from flyerCount down to 0.
     */
    private static int flyerCount = -1;
    /**
     * Pool of four animated labels; the first labelCount are live and cullSprites retires finished
     * ones.
     */
    private static AnimatedSprite[] labels;
    private static int labelCount;
    /**
     * Trigger rectangles from the decoder (type 20 objects), each paired with a script in
     * triggerScripts.
     */
    private static short[] triggerX;
    private static short[] triggerY;
    private static short[] triggerWidth;
    private static short[] triggerHeight;
    private static Hit[] hits;
    private static short hitX;
    private static short hitY;
    private static Actor[] pickups;
    private static short pickupCount;
    /**
     * Bullets fired by shooters; the array starts at 16 and doubles when full.
     */
    private static int npcCount;
    private static Actor[] npcs;
    /**
     * Decorations from the decoder (type 0 objects) that only animate and draw.
     */
    private static int bubbleCount;
    private static Actor[] bubbles;
    /**
     * Camera bounds saved by setViewport and restored by restoreViewport.
     */
    private static int savedMinX;
    private static int savedMinY;
    private static int savedMaxX;
    private static int savedMaxY;
    /**
     * Number of enemies the arena was locked with; drawScene shows how many of them are gone.
     */
    private static int arenaEnemyTotal;
    /**
     * Number of live one-shot effects in coins2; effectCapacity is the array's length.
     */
    private static int coinCount;
    /**
     * Dialog panel state, one of the STATE_ constants.
     */
    private static int dialogState;
    private static TextLayout dialogLines;
    private static int dialogSpeaker;
    /**
     * Height of the black band at the top of the play area; updateDialog moves it toward targetX2.
     */
    private static int scrollX;
    /**
     * Height of the black band just above the HUD; updateDialog moves it toward targetY2.
     */
    private static int bottomOverlayHeight;
    private static int dialogBoxWidth;
    /**
     * First line of the current dialog page; a page holds five lines.
     */
    private static int dialogStart;
    /**
     * Index within the page of the line being typed; lines before it are drawn whole.
     */
    private static int dialogLast;
    /**
     * Characters shown of the line being typed, that line's length, and the typing timer that
     * spends 40 ms per character.
     */
    private static int charIndex;
    private static int lineLength;
    private static int charTimer;
    /**
     * Last size seen by sizeChanged; a change in both dimensions stamps fullScreenTimer.
     */
    private static int lastWidth;
    private static int lastHeight;
    /**
     * Image for splash screen 21, loaded on that screen's first draw and released when screen 3
     * opens.
     */
    private static Image brandImage;
    /**
     * While flashCount is positive, flashOn flips every frame and drawScene fills the play area
     * with flashColor on the lit frames.
     */
    private static boolean flashOn;
    private static int flashColor;
    /**
     * Milliseconds of screen shake left; shakeX and shakeY hold the current offset of plus or
     * minus 2 pixels.
     */
    private static int shakeTimer;
    private static int shakeY;
    private static int shakeX;
    /**
     * Room decoder scratch: grid size in tiles and pixels, tile ids row by row, and positions of
     * the room's background sprites.
     */
    private int gridCols;
    private int gridRows;
    private int pixelWidth;
    private int pixelHeight;
    private short[] tileIds;
    private short[] spriteX;
    private short[] spriteY;

    /**
     * Reads optional application properties once; a missing property leaves the GameCanvas default
     * in place, and numeric ones throw NumberFormatException when not numbers.
     */
    public GameScreen(MIDlet midlet) {
        super(midlet);
        String variance;
        if ((variance = readProperty("Glu-Canvas-Variance")) != null) {
            Integer.parseInt(variance);
        }
        String idleThreshold;
        // Idle limit in whatever unit GameCanvas uses, parsed as an integer.
        if ((idleThreshold = readProperty("Glu-Idle-Threshold")) != null) {
            GameCanvas.idleLimit = Integer.parseInt(idleThreshold);
        }
        String ignoreNotify;
        if ((ignoreNotify = readProperty("Glu-Ignore-Notify")) != null) {
            GameCanvas.ignoreNotify = ignoreNotify.toLowerCase().equals("true");
        }
        String cheats;
        if ((cheats = readProperty("Glu-Cheats-Enable")) != null) {
            GameCanvas.cheatCodesEnabled = cheats.toLowerCase().equals("true");
        }
        String leftKey;
        // Replaces the raw key codes in keyCodeMap slots 27 and 29, the two slots update reads as
        // soft keys.
        if ((leftKey = readProperty("Glu-Left-Key-Code")) != null) {
            GameCanvas.keyCodeMap[27] = Integer.parseInt(leftKey);
        }
        String rightKey;
        if ((rightKey = readProperty("Glu-Right-Key-Code")) != null) {
            GameCanvas.keyCodeMap[29] = Integer.parseInt(rightKey);
        }
        readProperty("Glu-Back-Key-Code");
        String doubleBuffer;
        if ((doubleBuffer = readProperty("Glu-Use-Double-Buffer")) != null) {
            GameCanvas.useOffscreen = doubleBuffer.toLowerCase().equals("true");
        }
        // With double buffering an 800x800 offscreen image is made up front and starts inactive.
        if (GameCanvas.useOffscreen) {
            (GameCanvas.offscreenImage = Image.createImage(800, 800)).getGraphics();
            GameCanvas.offscreenActive = false;
        }
        String locale;
        // A two-letter locale chooses the string table start-up loads; the value multi, or no
        // property at all, makes start-up ask for a language, and any other value keeps the
        // default table id.
        if ((locale = readProperty("Glu-Locale")) != null) {
            GameCanvas.multiLocale = locale.trim().toLowerCase().equals("multi");
            if (locale.trim().toLowerCase().equals("en")) {
                GameCanvas.localeStringsId = 55296;
            } else if (locale.trim().toLowerCase().equals("de")) {
                GameCanvas.localeStringsId = 55298;
            } else if (locale.trim().toLowerCase().equals("es")) {
                GameCanvas.localeStringsId = 55300;
            } else if (locale.trim().toLowerCase().equals("fr")) {
                GameCanvas.localeStringsId = 55297;
            } else if (locale.trim().toLowerCase().equals("it")) {
                GameCanvas.localeStringsId = 55299;
            } else if (locale.trim().toLowerCase().equals("pt")) {
                GameCanvas.localeStringsId = 55301;
            }
        } else {
            GameCanvas.multiLocale = true;
        }
        String softkeyReverse;
        // Swapping the soft keys changes which key is ok and which is back in update, and mirrors
        // their labels in drawBottomBar.
        if ((softkeyReverse = readProperty("Glu-Softkey-Reverse")) != null) {
            GameCanvas.softKeysSwapped = softkeyReverse.toLowerCase().equals("true");
        }
        // Any width other than 800 locks input and shows the rotate prompt; sizeChanged lifts the
        // lock when the width returns to 800.
        if (getWidth() == 800) {
            GameCanvas.inputLocked = false;
        } else {
            GameCanvas.inputLocked = true;
        }
    }

    // Returns the trimmed application property, or null when it is not set.
    private static String readProperty(String key) {
        String appProperty;
        if ((appProperty = GameCanvas.midlet.getAppProperty(key)) != null) {
            return appProperty.trim();
        }
        return null;
    }

    /**
     * Lifecycle events: 0 initializes, 1 opens the pause menu during play, 2 redraws, 3 stops
     * sound, 4 re-lays out, 5 resumes music; the base class then handles every event too.
     */
    public final void handleState(int event) {
        if (event == 0) {
            // Start-up sets frame-time limits, screen 0 and the fixed 800x480 layout before
            // reading the demo and upsell properties.
            setMinFrameTime(20);
            setMaxFrameTime(200);
            setState(0, 0);
            resizeView(800, 480);
            Config.textA = GameCanvas.midlet.getAppProperty("Glu-Wap-Type");
            MIDlet app = GameCanvas.midlet;
            Config.featureFlag = app.getAppProperty("Glu-Upsell-Enabled");
            Config.featureText = app.getAppProperty("Glu-Upsell-URL");
            GameCanvas.wapMenuText = app.getAppProperty("Glu-Wap-Menu");
            if (Config.featureText != null) {
                Config.featureText = Config.featureText.trim();
            }
            MIDlet demoApp = GameCanvas.midlet;
            // Demo properties are read only when the wap type property is not 0.
            if (!Config.textA.equals("0")) {
                Config.textD = demoApp.getAppProperty("Glu-Demo-Enabled");
                Config.url = demoApp.getAppProperty("Glu-Demo-Game-Limit");
                Config.version = demoApp.getAppProperty("Glu-Demo-Time-Limit");
                if ((Config.name = demoApp.getAppProperty("Glu-Demo-URL")) != null) {
                    Config.name = Config.name.trim();
                }
                // An enabled demo without any limit defaults to one game.
                if ((Config.enabled = "true".equals(Config.textD) && Config.name != null
                        && Config.name.length() > 0) && Config.url == null && Config.version == null) {
                    Config.url = "1";
                }
                // A game limit becomes Config.level (1 when not numeric); a time limit in seconds
                // becomes Config.count in milliseconds, so 90 becomes 90000.
                if (Config.url != null && Config.url.length() > 0) {
                    Config.level = GameCanvas.parseIntOr(Config.url = Config.url.trim(), 1);
                }
                if (Config.version != null && Config.version.length() > 0) {
                    Config.count = GameCanvas.parseIntOr(Config.version = Config.version.trim(), 1) * 1000;
                }
            }
            GameCanvas.openTag = Config.url;
            GameCanvas.closeTag = Config.version;
            String greenBloodProperty;
            if ((greenBloodProperty = GameCanvas.midlet.getAppProperty("GreenBlood")) != null
                    && "true".equals(greenBloodProperty)) {
                greenBlood = true;
            }
        } else if (event == 1 && !GameCanvas.ignoreNotify) {
            if (screenId == 6) {
                setState(7, 0);
            }
        } else if (event == 2) {
            requestRedraw();
        } else if (event == 5) {
            // On resume, music restarts only on the main menu, help, about and game screens, and
            // only if music is on.
            if (musicEnabled && (screenId == 5 || screenId == 10 || screenId == 9 || screenId == 6)) {
                playMusic(currentTrack);
            }
        } else if (event == 3) {
            // Stops the track and clears soundPlayer, after which playMusic has no player to
            // start.
            try {
                stopMusic();
                soundPlayer = null;
            } catch (Exception e) {}
        } else if (event == 4) {
            // Re-lays out the screen at the canvas's current size.
            resizeView(getScreenWidth(), getScreenHeight());
        }
        super.handleState(event);
    }

    /**
     * Recomputes every layout value; for 800x480 the play view is 426 high (22-pixel top margin,
     * 32-pixel HUD), cameraLift 142, pairLift 160, the culling area 1600 by 1278 and bannerStopX
     * 280.
     */
    static void resizeView(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
        thirdWidth = screenWidth / 3;
        pairLift = screenHeight / 3;
        textViewHeight = screenHeight - 18 - 10 - 40;
        hintViewHeight = screenHeight - 18 - 40;
        // The dialog box is 10 pixels inside each edge, and its text leaves 32 pixels for the
        // speaker portrait plus 10 of padding: 780 and 738 at 800 wide.
        dialogTextWidth = (dialogBoxWidth = screenWidth - 20) - 32 - 10;
        cameraLift = (viewHeight = screenHeight - 32 - 22) / 3;
        // The culling area is twice the screen wide and three view heights high, so objects up to
        // half a screen beyond the sides are still drawn.
        clipWidth = screenWidth << 1;
        clipHeight = viewHeight * 3;
        // statusIcon exists only after loading step 17, so the first layout skips it.
        if (statusIcon != null) {
            statusIcon.setPosY(screenHeight);
        }
        // Hero position on the level intro screen: two thirds across and 25 pixels below the
        // middle.
        introHeroX = thirdWidth << 1;
        introHeroY = halfHeight + 25;
        textStartY = halfHeight >> 1;
        lowerCenterY = halfHeight + (halfHeight >> 2);
        // Resting x for a 240-pixel banner centered on screen: (800 - 240) / 2 = 280.
        bannerStopX = screenWidth - 240 >> 1;
    }

    public final void playMusic(int track) {
        // Tracks outside 0 to 4 are ignored; an accepted call always stops the current track and
        // clears musicSuspended, even when music is off.
        if (track < 5 && track >= 0) {
            // Track 4 is not remembered as the track to return to.
            lastTrack = track != 4 ? track : lastTrack;
            currentTrack = track;
            stopMusic();
            if (musicEnabled && soundPlayer != null) {
                soundPlayer.play(track);
            }
            musicSuspended = false;
        }
    }

    public static void stopMusic() {
        if (soundPlayer != null) {
            soundPlayer.stop();
        }
    }

    private void setState(int state, int argument) {
        // Help and about keep the menu music playing; every other screen change stops it, and the
        // screens that want music start it again below.
        if (state != 10 && state != 9) {
            stopMusic();
        }
        switch (state) {
            case 1:
                // Loading screen: the step counter restarts and argument is the screen that update
                // opens after 32 steps.
                loadStep = 0;
                loadTarget = argument;
                break;
            case 2:
                // Splash screens last 3000 ms unless a key skips them.
                timeout = 3000;
                break;
            case 3:
                timeout = 3000;
                // The brand image from splash 21 is not needed once the next splash opens.
                brandImage = null;
                break;
            case 4:
            case 21:
                timeout = 3000;
                break;
            case 5:
                // Main menu: menu music, an empty node stack and node 0 focused; screenId is set
                // before moveTo because moveTo picks the soft keys from it.
                playMusic(2);
                screenId = 5;
                stackDepth = 0;
                moveTo(0);
                skipIntro = false;
                // Label bar 30 pixels from each side and 46 above the bottom, so panelWidth is 740
                // on an 800 screen.
                barLeft = 30;
                barY = screenHeight - 46;
                panelWidth = screenWidth - (barLeft << 1);
                cursorStart.setPosX(barLeft);
                cursorStart.setPosY(barY);
                cursorEnd.setPosX(barLeft + panelWidth);
                cursorEnd.setPosY(barY);
                // The second cheat sequence unlocks every level.
                if (GameCanvas.sequenceMatched[1]) {
                    unlockedLevels = 9;
                }
                // Only the entry right after the unlocked ones carries flag 0x400.
                for (int i = 0; i < unlockedLevels; i++) {
                    nodeFlags[i + 11] &= ~0x400;
                }
                nodeFlags[11 + unlockedLevels] |= 0x400;
                // With -1 stored, a later playMusic(lastTrack) is ignored until some track other
                // than 4 has been played.
                lastTrack = -1;
                break;
            case 6:
                // Entering gameplay restarts the demo time allowance from its configured seconds.
                if (Config.enabled && Config.version != null) {
                    Config.count = GameCanvas.parseIntOr(Config.version, 1) * 1000;
                }
                // Coming back from the pause menu or a question resumes music: the power track 4
                // outside phase 0, otherwise the remembered track.
                if (!musicSuspended && (screenId == 7 || screenId == 12)) {
                    playMusic(phase != 0 ? 4 : lastTrack);
                }
                break;
            case 7:
                // Pause menu at node 21 with the label bar in the middle of the screen.
                screenId = 7;
                stackDepth = 0;
                moveTo(21);
                barY = halfHeight;
                cursorStart.setPosX(barLeft);
                cursorStart.setPosY(barY);
                cursorEnd.setPosX(barLeft + panelWidth);
                cursorEnd.setPosY(barY);
                break;
            case 8:
                // Language menu: moveTo runs while screenId still holds the previous screen, so
                // the soft keys are set again right after it.
                moveTo(24);
                stackDepth = 0;
                setSoftKeys(14, -1);
                barLeft = 30;
                barY = halfHeight;
                panelWidth = screenWidth - (barLeft << 1);
                cursorStart.setPosX(barLeft);
                cursorStart.setPosY(barY);
                cursorEnd.setPosX(barLeft + panelWidth);
                cursorEnd.setPosY(barY);
                break;
            case 9:
            case 10:
                {
                    // Help (9) and about (10) build one scrollable page from a single string.
                    titleText = new TextLayout(this);
                    setGlyphs(Assets.mainFont);
                    String template;
                    if (state == 10) {
                        pageTitleId = 26;
                        template = getString(69);
                    } else {
                        pageTitleId = 22;
                        template = getString(47);
                    }
                    // Every '%' in the text is replaced with the MIDlet version.
                    textBuffer.setLength(0);
                    int start = 0;
                    int indexOf = template.indexOf("%");
                    String version;
                    if ((version = GameCanvas.midlet.getAppProperty("MIDlet-Version")) == null) {
                        version = "undefined";
                    }
                    for (; indexOf >= 0; indexOf = template.indexOf("%", start)) {
                        textBuffer.append(template.substring(start, indexOf));
                        textBuffer.append(version);
                        start = indexOf + 1;
                    }
                    textBuffer.append(template.substring(start));
                    // Wrap width leaves 10 pixels on each side plus 2 more for the scroll bar.
                    titleText.wrap(textBuffer.toString(), screenWidth - 20 - 2);
                    titleText.reset();
                    textScroll = 0;
                    // Total text height; update keeps textScroll between 0 and textHeight -
                    // textViewHeight.
                    textHeight = titleText.getLineCount() * titleText.getLineHeight();
                    setSoftKeys(-1, 2);
                    break;
                }
            case 12:
                {
                    messageText = new TextLayout(this);
                    setGlyphs(Assets.smallFont);
                    // No subtitle by default; drawScene skips it while subtitleId is negative.
                    subtitleId = -1;
                    messageText.wrap(getString(questionTextId), screenWidth - 20);
                    messageText.reset();
                    messageHeight = messageText.getLineCount() * messageText.getLineHeight();
                    setSoftKeys(15, 16);
                    break;
                }
            case 13:
                {
                    hintText = new TextLayout(this);
                    setGlyphs(Assets.mainFont);
                    hintText.wrap(getString(introTextId), screenWidth - 20);
                    hintText.reset();
                    // Starts just below the visible area so the hint scrolls in from the bottom.
                    hintY = 20 + hintViewHeight;
                    hintText.setTop(hintY);
                    hintHeight = hintText.getLineCount() * hintText.getLineHeight();
                    setSoftKeys(-1, 67);
                    break;
                }
            case 14:
                {
                    fullScreenPanel = false;
                    // Post-level power-up screen: the hero stands at the intro spot and plays the
                    // newest combo step, action 6 + comboLength - 1, so comboLength 4 shows action
                    // 9.
                    player.setVisible(false);
                    player.setPosX(introHeroX);
                    player.setPosY(introHeroY);
                    setSoftKeys(52, -1);
                    listMode = 6 + comboLength - 1;
                    setAction(listMode);
                    if (levelIntroText == null) {
                        levelIntroText = new TextLayout(this);
                    }
                    setGlyphs(Assets.mainFont);
                    textBuffer.setLength(0);
                    // Text lines: the combo name for this length plus a suffix, a fixed line, and
                    // the combo length followed by its label.
                    textBuffer.append(getString(74 + comboLength - 1)).append(getString(82));
                    textBuffer.append("\n").append(getString(83));
                    textBuffer.append("\n").append(comboLength).append(getString(84));
                    levelIntroText.wrap(textBuffer.toString(), screenWidth - 20);
                    levelIntroText.reset();
                    break;
                }
            case 17:
                {
                    noticeText = new TextLayout(this);
                    setGlyphs(Assets.mainFont);
                    noticeText.wrap(getString(68), screenWidth - 20);
                    noticeText.reset();
                    noticeHeight = noticeText.getLineCount() * noticeText.getLineHeight();
                    // Centered in the area above the 18-pixel soft-key bar.
                    noticeY = screenHeight - 18 - noticeHeight >> 1;
                    setSoftKeys(85, 25);
                    break;
                }
            case 18:
                {
                    if (resultText == null) {
                        resultText = new TextLayout(this);
                    }
                    setGlyphs(Assets.smallFont);
                    textBuffer.setLength(0);
                    // A new best score is stored immediately and announced with an extra line.
                    boolean newBest = score > bestScore;
                    if (newBest) {
                        bestScore = score;
                    }
                    textBuffer.append(getString(62)).append(score).append("\n");
                    textBuffer.append(getString(70)).append(bestScore);
                    if (newBest) {
                        textBuffer.append("\n\n");
                        textBuffer.append(getString(63));
                    }
                    resultText.wrap(textBuffer.toString(), screenWidth - 20);
                    resultText.reset();
                    resultHeight = resultText.getLineCount() * resultText.getLineHeight();
                    resultY = screenHeight - 18 - resultHeight >> 1;
                    setSoftKeys(25, -1);
                    break;
                }
            case 20:
                {
                    setGlyphs(Assets.mainFont);
                    (promptText = new TextLayout(this)).wrap(getString(49), screenWidth - 20);
                    promptText.reset();
                    promptHeight = promptText.getLineCount() * promptText.getLineHeight();
                    setSoftKeys(-1, 1);
                    break;
                }
            default:
                break;
        }
        // Common tail: every screen change requests a redraw and starts a fade in at its
        // strongest.
        screenId = state;
        requestRedraw();
        repaintNeeded = true;
        redrawAll = false;
        fadeLevel = 256;
        fadeColor = 255;
    }

    private void loadResources() {
        // Loads fonts, menu cursor sprites and corner sprites; each block checks for null, so
        // calling it again loads nothing new.
        if (chunkHeader == null) {
            // Shared header bytes copied to the front of encoded sprite data in later loads; the
            // palette resource depends on greenBlood.
            chunkHeader = ResourceLoader.loadPalette(greenBlood ? 1037 : 1038);
        }
        if (Assets.smallFont == null) {
            Assets.smallFont = ResourceLoader.loadSprites(1030);
            // A second copy of the small font decoded with another palette, used to draw the
            // feature menu entry.
            Assets.smallFontAlt = ResourceLoader.decodeSprites(1030, ResourceLoader.loadPalette(1036));
        }
        if (Assets.mainFont == null) {
            Assets.mainFont = ResourceLoader.loadSprites(1029);
            Image image = ResourceLoader.loadImage(1034);
            // The extra glyphs are appended after the base font, so their glyph indices follow the
            // last base glyph.
            ImageSprite[] extraGlyphs = new ImageSprite[glyphFrames.length];
            for (int i = 0; i < extraGlyphs.length; i++) {
                extraGlyphs[i] = new ImageSprite(image);
                extraGlyphs[i].load(glyphFrames[i]);
            }
            ImageSprite[] baseGlyphs;
            Assets.mainFont = new ImageSprite[(baseGlyphs = Assets.mainFont).length + extraGlyphs.length];
            System.arraycopy(baseGlyphs, 0, Assets.mainFont, 0, baseGlyphs.length);
            System.arraycopy(extraGlyphs, 0, Assets.mainFont, baseGlyphs.length, extraGlyphs.length);
            // The font must be selected before getFontHeight: the dialog box fits five lines plus
            // 26 pixels of padding.
            setGlyphs(Assets.mainFont);
            dialogBoxHeight = 5 * getFontHeight() + 20 + 6;
        }
        if (Assets.titleFont == null) {
            Assets.titleFont = ResourceLoader.loadSprites(1028);
        }
        if (Assets.uiSprites == null) {
            // Left and right menu cursor arrows, starting on animations 0 and 1.
            Assets.uiSprites = new SpriteSet(1027, null, 1024);
            (cursorStart = new AnimatedSprite()).setLibrary(Assets.uiSprites.library);
            cursorStart.setAnimation(0);
            (cursorEnd = new AnimatedSprite()).setLibrary(Assets.uiSprites.library);
            cursorEnd.setAnimation(1);
        }
        if (Assets.cornerSprites == null) {
            // the menu frame corners: the language menu (screen 8) draws them before any stage is loaded
            Assets.cornerSprites = ResourceLoader.loadSprites(2053);
        }
    }

    // A level room could not be decoded: the game cannot go on.
    private void onLoadFailed() {
        changeState(3);
    }

    private static ImageSprite[] altTiles;
    private static ActorLayer altLayer;
    private static AnimatedSprite altAnimation;
    private static ImageSprite[] altOverlays;
    private static ImageSprite[] altImages;
    static int halfWidth;
    private static int lives;
    static int idleAction;
    private static int health;
    private static boolean hurt;
    private static boolean dying;
    private static boolean jumping;
    private static boolean falling;
    private static boolean climbing;
    private static int selectedIndex;
    private static int hurtTimer;
    private static boolean bossActive;
    private static Actor boss;
    private static short digitOffsetX;
    private static short digitOffsetY;
    private static short iconOffsetX;
    private static short glyphWidth;
    private static int killCount;
    private static int timeBonus;
    private static short[] sparkX;
    private static short[] sparkY;
    private static short[] sparkDX;
    private static short[] sparkDY;
    private static int sparkCount;
    private static Actor[] layerActors;
    private static int layerActorCount;
    private static int roomLeft;
    private static int roomTop;
    private static int next;
    private static int previous;
    private static AnimatedSprite loadingTitle;
    private static AnimatedSprite loadingIcon;
    private static AnimatedSprite backSoftKey;
    private static AnimatedSprite hudFrame;
    private static AnimatedSprite hudPanel;
    private static AnimatedSprite healthFill;
    private static AnimatedSprite progressBar;
    private static AnimatedSprite progressFill;
    private static AnimatedSprite progressMarker;
    private static AnimatedSprite menuSoftKey;
    private static AnimatedSprite pauseIcon;
    private static byte[] chunkHeader;
    private static int loadStep = 0;
    private static int barStart;
    private static int barEnd;
    private static int shotCount = -1;
    private static int[] shotX;
    private static int[] shotY;
    private static byte[] shotDirection;
    private static byte[] shotType;
    private static Actor heldItem;
    private byte[][] baseAi;
    private byte[][] actor4Ai;
    private byte[][] actor0Ai;
    private byte[][] actor8Ai;
    private byte[][] actor10Ai;
    private byte[][] actor6Ai;
    private byte[][] actor3Ai;
    private static byte[] pickupFlags;
    private static int[][] pickupSlots;
    private static Actor[] hazards;
    private static boolean[] hazardActive;
    private static boolean[] hazardHit;
    private static byte[] hazardStates;
    private static int[] hazardTimers;
    private static int[] hazardDelays;
    private static int pathCount;
    private static short[] pathStartX;
    private static short[] pathStartY;
    private static short[] pathEndX;
    private static short[] pathEndY;
    private static int[] pathSpeed;
    private static boolean[] enemyAlive;
    private static boolean[] enemySeen;
    private static int[][] enemyWaypoints;
    private static Actor[] switches;
    private static boolean[] switchStates;
    private static int switchCount;
    private static short[] gateX;
    private static short[] gateY;
    private static short[] gateWidth;
    private static short[] gateHeight;
    private static Hit[] gates;
    private static short gateCount;
    private static short openGate;
    private static Hit activeGate;
    private static boolean gateOpening;
    private static int gateTimer;
    private static Actor[] doors;
    private static short[] doorTargetRoom;
    private static short[] doorTargetSpot;
    private static byte[] doorStates;
    private static short doorCount;
    private static Actor[] collectibles;
    private static int collectibleCount;
    private static Actor[] decorations;
    private static int decorationCount;
    private static Actor[] platforms;
    private static int platformCount;
    private static boolean exitOpen;
    private static int exitRoom;
    private static Actor[] effects;
    private static int effectCapacity;
    private static int effectCount;
    private static int effectTimer;
    private static TextLayout dialogBox;
    private static int dialogX;
    private static int dialogY;
    private static int dialogStep;
    private static int dialogLine;
    private static int dialogChar;
    private static int dialogDelay;
    private static boolean dialogOpen;

    // Runs one step of the stage loading sequence; each call advances loadStep by one.
    private void runStage(int stage) {
        boolean loadingLevel;
        boolean loadingMenu;

        // A level load targets 6 (gameplay) or 13 (hint screen before gameplay); a menu load
        // targets 5, or question screen 12 when either answer leads to the menu.
        loadingLevel = stage == 6 || stage == 13;
        loadingMenu = stage == 5 || (stage == 12 && (yesScreen == 5 || noScreen == 5));

        // Steps with no case (0 to 6, 9 to 11, 19 and 28) do nothing but still advance the 32-cell
        // loading bar.
        switch (loadStep) {
            case 7:
                {
                    // Release the previous stage's resources and reset its state.
                    if (loadingLevel) {
                        Assets.loadingSprites = null;
                        loadingTitle = null;
                        loadingIcon = null;
                    }
                    // The previous level's background and banner assets are released only when
                    // going back to the menu.
                    if (loadingMenu) {
                        altImages = null;
                        altTiles = null;
                        altLayer = null;
                        altAnimation = null;
                        altOverlays = null;
                        Assets.barSprites = null;
                    }
                    // Counts set to -1 mark empty lists, so the update and draw loops over them
                    // run zero times.
                    layerActors = null;
                    layerActorCount = -1;
                    Assets.actor0Sprites = null;
                    Assets.actor1Sprites = null;
                    Assets.actor2Sprites = null;
                    Assets.actor4Sprites = null;
                    Assets.actor4Shapes = null;
                    Assets.actor3Sprites = null;
                    Assets.actor3Shapes = null;
                    Assets.actor5Sprites = null;
                    Assets.actor6Sprites = null;
                    Assets.actor6Shapes = null;
                    Assets.actor7Sprites = null;
                    Assets.actor8Sprites = null;
                    Assets.actor8Shapes = null;
                    Assets.actor9Sprites = null;
                    Assets.actor10Sprites = null;
                    Assets.actor10Shapes = null;
                    pickupFlags = null;
                    pickups = null;
                    if (pickupSlots != null) {
                        for (int index = 0; index < pickupSlots.length; index++) {
                            pickupSlots[index] = null;
                        }
                    }
                    pickupSlots = null;
                    pickupCount = -1;
                    blockCount = -1;
                    Assets.pickupKind0Sprites = null;
                    Assets.pickupKind4Sprites = null;
                    Assets.pickupKind3Sprites = null;
                    Assets.pickupKind1Sprites = null;
                    Assets.pickupKind2Sprites = null;
                    hazardDelays = null;
                    hazardTimers = null;
                    hazardStates = null;
                    hazardHit = null;
                    hazardActive = null;
                    hazards = null;
                    hazardCount = -1;
                    Assets.hazardKind0Sprites = null;
                    Assets.hazardKind2Sprites = null;
                    Assets.hazardKind1Sprites = null;
                    Assets.hazardKind4Sprites = null;
                    Assets.hazardKind5Sprites = null;
                    Assets.hazardKind3Sprites = null;
                    pathStartX = null;
                    pathStartY = null;
                    pathEndX = null;
                    pathEndY = null;
                    pathSpeed = null;
                    pathCount = -1;
                    enemyAlive = null;
                    enemySeen = null;
                    enemies = null;
                    enemyCount = -1;
                    Assets.enemyKind4Sprites = null;
                    Assets.enemyKind1Sprites = null;
                    Assets.enemyKind0Sprites = null;
                    Assets.enemyKind5Sprites = null;
                    Assets.enemyKind2Sprites = null;
                    Assets.enemyKind2Frames = null;
                    Assets.reset();
                    CollisionMap.layers = null;
                    CollisionMap.currentLayer = null;
                    switchStates = null;
                    switches = null;
                    switchCount = -1;
                    selectedIndex = -1;
                    if (enemyWaypoints != null) {
                        for (int index = 0; index < enemyWaypoints.length; index++) {
                            enemyWaypoints[index] = null;
                        }
                        enemyWaypoints = null;
                    }
                    Assets.switchSprites = null;
                    shotX = null;
                    shotY = null;
                    shotDirection = null;
                    shotType = null;
                    shotCount = -1;
                    heldItem = null;
                    cameraFocus = null;
                    gateX = null;
                    gateY = null;
                    gateWidth = null;
                    gateHeight = null;
                    gates = null;
                    gateCount = -1;
                    openGate = -1;
                    activeGate = null;
                    gateOpening = false;
                    gateTimer = 0;
                    dialogOpen = false;
                    dialogBox = null;
                    effectTimer = 0;
                    dialogLine = 0;
                    dialogStep = 0;
                    dialogChar = 0;
                    dialogDelay = 0;
                    dialogX = 0;
                    dialogY = 0;
                    baseAi = null;
                    this.actor3Ai = null;
                    this.actor4Ai = null;
                    this.actor6Ai = null;
                    this.actor0Ai = null;
                    this.actor10Ai = null;
                    this.actor8Ai = null;
                    Assets.effectSprites = null;
                    effects = null;
                    effectCapacity = 0;
                    effectCount = 0;
                    doors = null;
                    doorTargetRoom = null;
                    doorTargetSpot = null;
                    doorStates = null;
                    doorCount = -1;
                    Assets.doorSprites = null;
                    Assets.doorExtraSprites = null;
                    collectibles = null;
                    collectibleCount = -1;
                    decorations = null;
                    decorationCount = -1;
                    Assets.decorKind0Sprites = null;
                    Assets.decorKind4Sprites = null;
                    Assets.decorKind5Sprites = null;
                    Assets.decorKind6Sprites = null;
                    Assets.decorKind2Sprites = null;
                    Assets.decorKind1Sprites = null;
                    Assets.decorDefaultSprites = null;
                    platforms = null;
                    platformCount = -1;
                    Assets.platformKind1Sprites = null;
                    Assets.platformKind2Sprites = null;
                    Assets.platformKind3Sprites = null;
                    Assets.platformKind0Sprites = null;
                    bossActive = false;
                    boss = null;
                    dying = false;
                    hurt = false;
                    climbing = false;
                    falling = false;
                    jumping = false;
                    idleAction = 0;
                    health = 4;
                    killCount = 0;
                    coinCount = 0;
                    timeBonus = 0;
                    exitOpen = false;
                    exitRoom = -1;
                    sparkX = null;
                    sparkY = null;
                    sparkDX = null;
                    sparkDY = null;
                    sparkCount = 0;
                    // the hero's grab, climbing, walk and combo state
                    grabbedActor = null;
                    grabbing = false;
                    ceilingCheck = false;
                    onClimbable = false;
                    checkDropTile = false;
                    ledgeRight = false;
                    ledgeLeft = false;
                    walkAction = 4;
                    comboCount = 0;
                    displayedCombo = 0;
                    comboTimer = 0;
                    frameCount = 0;
                    break;
                }
            case 8:
                {
                    // Shared HUD, map and player resources stay loaded between stages.
                    if (Assets.hudSprites == null) {
                        // glyphWidth is one pixel wider than HUD item 32, the health tick image,
                        // giving a one-pixel gap between ticks; items 34 and 35 give the tick
                        // span's ends.
                        glyphWidth = (short) ((Assets.hudSprites = new SpriteSet(2051, null, 2048)).items[32].width + 1);
                        digitOffsetX = Assets.hudSprites.items[34].srcOffsetX;
                        digitOffsetY = Assets.hudSprites.items[34].srcOffsetY;
                        iconOffsetX = Assets.hudSprites.items[35].srcOffsetX;
                    }
                    if (Assets.flyerSprites == null) {
                        byte[] data = ResourceLoader.loadPalette(2060);
                        // Encoded chunks start with the shared header bytes.
                        System.arraycopy(chunkHeader, 0, data, 0, chunkHeader.length - 4);
                        GameCanvas.appendChunkCrc(data);
                        Assets.flyerSprites = ResourceLoader.decodeSprites(2055, data);
                    }
                    if (Assets.digitSprites == null) {
                        Assets.digitSprites = new SpriteSet(2052, null, 2049);
                    }
                    if (Assets.mapSprites == null) {
                        Assets.mapSprites = new SpriteSet(2054, null, 2050);

                        healthBar = new AnimatedSprite();
                        healthBar.setLibrary(Assets.mapSprites.library);
                        healthBar.setAnimation(6);

                        manaBar = new AnimatedSprite();
                        manaBar.setLibrary(Assets.mapSprites.library);
                        manaBar.setAnimation(4);

                        keyIcon = new AnimatedSprite();
                        keyIcon.setLibrary(Assets.mapSprites.library);
                        keyIcon.setAnimation(0);
                    }
                    if (Assets.cornerSprites == null) {
                        Assets.cornerSprites = ResourceLoader.loadSprites(2053);
                    }
                    if (Assets.pauseSprites == null) {
                        Assets.pauseSprites = new SpriteSet(3074, null, 3072);

                        pauseIcon = new AnimatedSprite();
                        pauseIcon.setLibrary(Assets.pauseSprites.library);
                        pauseIcon.setAnimation(0);
                        pauseIcon.setPosX(10);
                        pauseIcon.setPosY(10);
                        // The pause sprite also serves as the frame drawn beside a dialog
                        // speaker's portrait.
                        dialogPanel = pauseIcon;
                    }
                    // The hero actor and its overlay frames load once and persist between levels.
                    if (player == null) {
                        byte[] data = ResourceLoader.loadPalette(25602);
                        System.arraycopy(chunkHeader, 0, data, 0, chunkHeader.length - 4);
                        GameCanvas.appendChunkCrc(data);

                        Assets.playerFrames = ShapeLayer.load((Assets.playerSprites = new SpriteSet(25601, data, 25600)).library, 343, 346,
                                345);

                        player = new Actor();
                    }
                    if (labels == null) {
                        labels = new AnimatedSprite[4];
                        for (int index = 0; index < 4; index++) {
                            labels[index] = new AnimatedSprite();
                            labels[index].setLibrary(Assets.digitSprites.library);
                        }
                    }
                    labelCount = 0;
                    // Five music tracks with ids 0 to 4, the range playMusic accepts.
                    if (sounds == null) {
                        sounds = new SoundManager(this, 5);
                        // the music plays through soundPlayer until the exit clears it; sounds stays set
                        soundPlayer = sounds;
                        sounds.enableSound(true);
                        sounds.loadSound(0, 56320, -1, 1);
                        sounds.loadSound(1, 56321, -1, 1);
                        sounds.loadSound(2, 56322, -1, 1);
                        sounds.loadSound(3, 56323, -1, 1);
                        sounds.loadSound(4, 56324, -1, 1);
                    }
                    break;
                }
            case 12:
                // Menu: the loading title is centered at the top and the icon around the middle;
                // they become the menu's background panels.
                if (loadingMenu) {
                    if (Assets.loadingSprites == null) {
                        Assets.loadingSprites = new SpriteSet(4097, null, 4096);
                    }
                    loadingTitle = new AnimatedSprite();
                    loadingTitle.setLibrary(Assets.loadingSprites.library);
                    loadingTitle.setAnimation(1);
                    loadingTitle.setPosX(halfWidth);
                    loadingTitle.setPosY(0);

                    loadingIcon = new AnimatedSprite();
                    loadingIcon.setLibrary(Assets.loadingSprites.library);
                    loadingIcon.setAnimation(0);
                    loadingIcon.setPosX(halfWidth + loadingIcon.getWidth(0) / 2);
                    loadingIcon.setPosY(halfHeight - loadingIcon.getHeight(0) / 2);
                    backPanel = loadingTitle;
                    frontPanel = loadingIcon;
                }
                // Level: the room list of mapNumber sets how many layers are decoded and which one
                // carries collision.
                if (loadingLevel) {
                    Assets.reset();
                    CollisionMap.layerCount = CollisionMap.levelRooms[CollisionMap.mapNumber].length;
                    CollisionMap.mainRoom = CollisionMap.mainRoomIndex[CollisionMap.mapNumber];
                    CollisionMap.layers = new Placement[CollisionMap.layerCount];
                    GameCanvas.roomId = 1;
                    GameCanvas.roomId = CollisionMap.levelRooms[CollisionMap.mapNumber][0];
                }
                break;
            case 13:
                if (loadingLevel) {
                    try {
                        // loadingRoom must be set before loadRoom, because onGridSize builds the
                        // collision map only for the main room and onTile keeps tile id 1 only in
                        // the last room.
                        CollisionMap.loadingRoom = 0;
                        CollisionMap.layers[0] = loadRoom(GameCanvas.roomId, CollisionMap.loadingRoom == CollisionMap.layerCount - 1);
                    } catch (Exception e) {
                        // A room that fails to decode ends the game through onLoadFailed.
                        onLoadFailed();
                    }
                }
                break;
            case 14:
                if (loadingLevel) {
                    // The remaining rooms all load in this one step; the flag passed is true only
                    // for the last room.
                    while (CollisionMap.loadingRoom < CollisionMap.layerCount - 1) {
                        CollisionMap.loadingRoom++;
                        CollisionMap.layers[CollisionMap.loadingRoom] = loadRoom(CollisionMap.levelRooms[CollisionMap.mapNumber][CollisionMap.loadingRoom], CollisionMap.loadingRoom == CollisionMap.layerCount - 1);
                    }
                    // The main room's layer is the one the camera scrolls directly; updateCamera
                    // gives the others parallax offsets.
                    CollisionMap.currentLayer = CollisionMap.layers[CollisionMap.mainRoom];
                }
                break;
            case 15:
                if (loadingLevel) {
                    // The hero's library is set here because the decoder placed the hero before
                    // this step.
                    player.setLibrary(Assets.playerSprites.library);
                    setAction(idleAction);
                    keyIcon.setPosX(mapX << 1);
                    keyIcon.setPosY(screenHeight - 32 - (mapY << 1));
                }
                break;
            case 16:
                if (loadingLevel) {
                    // AI tables are 34 rows of 16 bytes; baseAi serves every type without its own
                    // table.
                    baseAi = toRows(ResourceLoader.loadRaw(22529));
                    // Only actor types the decoder saw are loaded; each encoded set gets the
                    // shared header copied in before decoding.
                    if (Assets.usedActorTypes[0]) {
                        byte[] data = ResourceLoader.loadPalette(19459);
                        System.arraycopy(chunkHeader, 0, data, 0, chunkHeader.length - 4);
                        GameCanvas.appendChunkCrc(data);
                        Assets.actor0Sprites = new SpriteSet(19458, data, 19456);
                        actor0Ai = toRows(ResourceLoader.loadRaw(19457));
                    }
                    if (Assets.usedActorTypes[1]) {
                        byte[] data = ResourceLoader.loadPalette(22531);
                        System.arraycopy(chunkHeader, 0, data, 0, chunkHeader.length - 4);
                        GameCanvas.appendChunkCrc(data);
                        Assets.actor1Sprites = new SpriteSet(22530, data, 22528);
                    }
                    if (Assets.usedActorTypes[2]) {
                        byte[] data = ResourceLoader.loadPalette(22532);
                        System.arraycopy(chunkHeader, 0, data, 0, chunkHeader.length - 4);
                        GameCanvas.appendChunkCrc(data);
                        // Type 2 reuses type 1's animation library when it is loaded and only
                        // swaps the palette.
                        if (Assets.actor1Sprites != null) {
                            Assets.actor2Sprites = new SpriteSet(22530, data, Assets.actor1Sprites.library);
                        } else {
                            Assets.actor2Sprites = new SpriteSet(22530, data, 22528);
                        }
                    }
                    if (Assets.usedActorTypes[3]) {
                        byte[] data = ResourceLoader.loadPalette(26627);
                        System.arraycopy(chunkHeader, 0, data, 0, chunkHeader.length - 4);
                        GameCanvas.appendChunkCrc(data);
                        Assets.actor3Shapes = ShapeLayer.load((Assets.actor3Sprites = new SpriteSet(26626, data, 26624)).library, 208, 211, 210);
                        actor3Ai = toRows(ResourceLoader.loadRaw(26625));
                    }
                    if (Assets.usedActorTypes[4]) {
                        byte[] data = ResourceLoader.loadPalette(23555);
                        System.arraycopy(chunkHeader, 0, data, 0, chunkHeader.length - 4);
                        GameCanvas.appendChunkCrc(data);
                        Assets.actor4Shapes = ShapeLayer.load((Assets.actor4Sprites = new SpriteSet(23554, data, 23552)).library, 138, 141, 140);
                        actor4Ai = toRows(ResourceLoader.loadRaw(23553));
                    }
                    if (Assets.usedActorTypes[5]) {
                        Assets.actor5Sprites = new SpriteSet(18433, null, 18432);
                    }
                    if (Assets.usedActorTypes[6]) {
                        byte[] data = ResourceLoader.loadPalette(27653);
                        System.arraycopy(chunkHeader, 0, data, 0, chunkHeader.length - 4);
                        GameCanvas.appendChunkCrc(data);
                        Assets.actor6Shapes = ShapeLayer.load((Assets.actor6Sprites = new SpriteSet(27652, data, 27648)).library, 200, 203, 202);
                        // Type 6 uses a map-specific AI table: maps 1 and 2 have their own and
                        // every other map shares a third one.
                        if (CollisionMap.mapNumber == 1) {
                            actor6Ai = toRows(ResourceLoader.loadRaw(27649));
                        } else if (CollisionMap.mapNumber == 2) {
                            actor6Ai = toRows(ResourceLoader.loadRaw(27650));
                        } else {
                            actor6Ai = toRows(ResourceLoader.loadRaw(27651));
                        }
                    }
                    if (Assets.usedActorTypes[7]) {
                        Assets.actor7Sprites = new SpriteSet(21505, null, 21504);
                    }
                    if (Assets.usedActorTypes[8]) {
                        byte[] data = ResourceLoader.loadPalette(20484);
                        System.arraycopy(chunkHeader, 0, data, 0, chunkHeader.length - 4);
                        GameCanvas.appendChunkCrc(data);
                        Assets.actor8Shapes = ShapeLayer.load((Assets.actor8Sprites = new SpriteSet(20483, data, 20480)).library, 140, 143, 142);
                        // Type 8 has AI tables for maps 6 and 8 only.
                        if (CollisionMap.mapNumber == 6) {
                            actor8Ai = toRows(ResourceLoader.loadRaw(20481));
                        } else if (CollisionMap.mapNumber == 8) {
                            actor8Ai = toRows(ResourceLoader.loadRaw(20482));
                        }
                    }
                    if (Assets.usedActorTypes[9]) {
                        Assets.actor9Sprites = new SpriteSet(28673, null, 28672);
                    }
                    if (Assets.usedActorTypes[10]) {
                        byte[] data = ResourceLoader.loadPalette(24579);
                        System.arraycopy(chunkHeader, 0, data, 0, chunkHeader.length - 4);
                        GameCanvas.appendChunkCrc(data);
                        Assets.actor10Shapes = ShapeLayer.load((Assets.actor10Sprites = new SpriteSet(24578, data, 24576)).library, 169, 172, 171);
                        actor10Ai = toRows(ResourceLoader.loadRaw(24577));
                    }
                    // The decoder created actors before their sprites existed; each now gets its
                    // stats, library, AI table and idle state, and initType needs the sprite sets
                    // loaded above.
                    for (int index = actorCount - 1; index >= 0; index--) {
                        Actor actor = actors[index];
                        actor.active = true;
                        initType(actor);
                        setAiTable(actor);
                        updateState(actor, 1);
                        setAction(actor, 0);
                    }
                }
                break;
            case 17:
                // HUD sprites are built once; hudPanel being non-null marks that they already
                // exist.
                if (hudPanel == null) {
                    hudPanel = new AnimatedSprite();
                    hudPanel.setLibrary(Assets.hudSprites.library);
                    hudPanel.setAnimation(2);

                    gridBottom = new AnimatedSprite();
                    gridBottom.setLibrary(Assets.hudSprites.library);
                    gridBottom.setAnimation(6);
                    gridBottom.setPosX(0);
                    // The bottom strips are anchored at the screen's bottom edge.
                    gridBottom.setPosY(screenHeight);

                    healthFill = new AnimatedSprite();
                    healthFill.setLibrary(Assets.hudSprites.library);
                    healthFill.setAnimation(7);
                    healthFill.setPosX(0);
                    healthFill.setPosY(screenHeight);

                    progressBar = new AnimatedSprite();
                    progressBar.setLibrary(Assets.hudSprites.library);
                    progressBar.setPosX(halfWidth);
                    progressBar.setAnimation(3);

                    progressFill = new AnimatedSprite();
                    progressFill.setLibrary(Assets.hudSprites.library);
                    progressFill.setPosX(halfWidth);
                    progressFill.setAnimation(4);

                    progressMarker = new AnimatedSprite();
                    progressMarker.setLibrary(Assets.hudSprites.library);
                    progressMarker.setPosX(halfWidth);
                    progressMarker.setAnimation(5);

                    statusIcon = new AnimatedSprite();
                    statusIcon.setLibrary(Assets.hudSprites.library);
                    // Animation 8 is the normal-mode status icon.
                    showHudIcon(8);

                    hudFrame = new AnimatedSprite();
                    hudFrame.setLibrary(Assets.hudSprites.library);
                    hudFrame.setAnimation(0);

                    int[] bounds = new int[8];
                    // The progress bar animation's event points give the bar's start x in
                    // bounds[1] and end x in bounds[5].
                    progressBar.pollEvents(bounds);
                    barStart = bounds[1];
                    barLength = (barEnd = bounds[5]) - barStart;

                    menuSoftKey = new AnimatedSprite();
                    menuSoftKey.setLibrary(Assets.hudSprites.library);
                    menuSoftKey.setAnimation(1);
                    // Soft-key sprites trade sides when the soft keys are swapped.
                    if (GameCanvas.softKeysSwapped) {
                        menuSoftKey.setPosX(15);
                    } else {
                        menuSoftKey.setPosX(screenWidth);
                    }
                    menuSoftKey.setPosY(screenHeight);

                    backSoftKey = new AnimatedSprite();
                    backSoftKey.setLibrary(Assets.hudSprites.library);
                    if (GameCanvas.softKeysSwapped) {
                        backSoftKey.setPosX(screenWidth - 15);
                    } else {
                        backSoftKey.setPosX(0);
                    }
                    backSoftKey.setPosY(screenHeight);
                    backSoftKey.setAnimation(14);
                }
                break;
            case 18:
                if (loadingLevel) {
                    // Image strips for the power banner that drawScene draws in phases 1 to 3.
                    Assets.barSprites = ResourceLoader.loadSprites(3073);
                }
                break;
            case 20:
                if (loadingLevel) {
                    // Gates: one sprite set per gate type, made on first use; setStatus starts
                    // each gate in its decoded state, 1 when it starts open.
                    for (int index = blockCount - 1; index >= 0; index--) {
                        Actor actor = blocks[index];
                        byte type = actor.type;
                        if (type == 0) {
                            if (Assets.pickupKind0Sprites == null) {
                                Assets.pickupKind0Sprites = new SpriteSet(29707, null, 29696);
                            }
                            actor.setLibrary(Assets.pickupKind0Sprites.library);
                        } else if (type == 4) {
                            if (Assets.pickupKind4Sprites == null) {
                                Assets.pickupKind4Sprites = new SpriteSet(29708, null, 29697);
                            }
                            actor.setLibrary(Assets.pickupKind4Sprites.library);
                        } else if (type == 3) {
                            if (Assets.pickupKind3Sprites == null) {
                                Assets.pickupKind3Sprites = new SpriteSet(29709, null, 29698);
                            }
                            actor.setLibrary(Assets.pickupKind3Sprites.library);
                        } else if (type == 1) {
                            if (Assets.pickupKind1Sprites == null) {
                                Assets.pickupKind1Sprites = new SpriteSet(29710, null, 29699);
                            }
                            actor.setLibrary(Assets.pickupKind1Sprites.library);
                        } else if (type == 2) {
                            if (Assets.pickupKind2Sprites == null) {
                                Assets.pickupKind2Sprites = new SpriteSet(29711, null, 29700);
                            }
                            actor.setLibrary(Assets.pickupKind2Sprites.library);
                        }
                        setStatus(actor, actor.clearing);
                    }
                    // Levers and plates: likewise one sprite set per type; setMode starts each in
                    // state 0, the clearing value the decoder gives them.
                    for (int index = enemyCount - 1; index >= 0; index--) {
                        Actor actor = enemies[index];
                        byte type = actor.type;
                        if (type == 2) {
                            if (Assets.hazardKind2Sprites == null) {
                                Assets.hazardKind2Sprites = new SpriteSet(29713, null, 29702);
                            }
                            actor.setLibrary(Assets.hazardKind2Sprites.library);
                        } else if (type == 0) {
                            if (Assets.hazardKind0Sprites == null) {
                                Assets.hazardKind0Sprites = new SpriteSet(29712, null, 29701);
                            }
                            actor.setLibrary(Assets.hazardKind0Sprites.library);
                        } else if (type == 3) {
                            if (Assets.hazardKind3Sprites == null) {
                                Assets.hazardKind3Sprites = new SpriteSet(29717, null, 29706);
                            }
                            actor.setLibrary(Assets.hazardKind3Sprites.library);
                        } else if (type == 4) {
                            if (Assets.hazardKind4Sprites == null) {
                                Assets.hazardKind4Sprites = new SpriteSet(29715, null, 29704);
                            }
                            actor.setLibrary(Assets.hazardKind4Sprites.library);
                        } else if (type == 1) {
                            if (Assets.hazardKind1Sprites == null) {
                                Assets.hazardKind1Sprites = new SpriteSet(29714, null, 29703);
                            }
                            actor.setLibrary(Assets.hazardKind1Sprites.library);
                        } else if (type == 5) {
                            if (Assets.hazardKind5Sprites == null) {
                                Assets.hazardKind5Sprites = new SpriteSet(29716, null, 29705);
                            }
                            actor.setLibrary(Assets.hazardKind5Sprites.library);
                        }
                        setMode(actor, actor.clearing);
                    }
                }
                break;
            case 21:
                if (loadingLevel) {
                    // Camera reset for the new level: follow the hero, no switch pan, position and
                    // speed zero.
                    cameraOnPlayer = true;
                    cameraOnSwitch = false;
                    Camera.x = 0;
                    Camera.y = 0;
                    Camera.targetX = 0;
                    Camera.targetY = 0;
                    Camera.speedX = 0;
                    Camera.speedY = 0;
                    // Follow limit is 300, and a larger follow distance is cut down to it.
                    Camera.followLimit = 300;
                    if (Camera.followDistance > Camera.followLimit) {
                        Camera.followDistance = Camera.followLimit;
                    }
                    roomLeft = CollisionMap.currentLayer.offsetX;
                    roomTop = CollisionMap.currentLayer.offsetY;
                    // The camera may scroll from 0 to the room size minus the view size, for
                    // example 0 to 2400 for a 3200-pixel room seen 800 wide.
                    Camera.setBounds(0, CollisionMap.currentLayer.width - CollisionMap.currentLayer.offsetX, 0, CollisionMap.currentLayer.height - CollisionMap.currentLayer.offsetY);
                    // Snap the camera once before tracking resumes.
                    Camera.tracking = false;
                    updateCamera();
                    Camera.tracking = true;
                }
                break;
            case 22:
                // Markers get sprites by type; type 2 also gets an overlay frame set that
                // drawScene paints over it.
                if (loadingLevel && markerCount >= 0) {
                    for (int index = markerCount - 1; index >= 0; index--) {
                        Actor actor = markers[index];
                        byte type = actor.type;
                        if (type == 4) {
                            if (Assets.enemyKind4Sprites == null) {
                                Assets.enemyKind4Sprites = new SpriteSet(9221, null, 9216);
                            }
                            actor.setLibrary(Assets.enemyKind4Sprites.library);
                        } else if (type == 1) {
                            if (Assets.enemyKind1Sprites == null) {
                                Assets.enemyKind1Sprites = new SpriteSet(9222, null, 9217);
                            }
                            actor.setLibrary(Assets.enemyKind1Sprites.library);
                        } else if (type == 5) {
                            if (Assets.enemyKind5Sprites == null) {
                                Assets.enemyKind5Sprites = new SpriteSet(9224, null, 9219);
                            }
                            actor.setLibrary(Assets.enemyKind5Sprites.library);
                        } else if (type == 0) {
                            if (Assets.enemyKind0Sprites == null) {
                                Assets.enemyKind0Sprites = new SpriteSet(9223, null, 9218);
                            }
                            actor.setLibrary(Assets.enemyKind0Sprites.library);
                        } else if (type == 2) {
                            if (Assets.enemyKind2Sprites == null) {
                                Assets.enemyKind2Frames = ShapeLayer.load((Assets.enemyKind2Sprites = new SpriteSet(9225, null, 9220)).library, 32, 35, 34);
                            }
                            actor.setLibrary(Assets.enemyKind2Sprites.library);
                        }
                        setFrame(actor, actor.clearing);
                    }
                }
                break;
            case 23:
                if (loadingLevel && pushBlockCount >= 0) {
                    // Every push block shares one sprite set; setPushBlockState with the decoded
                    // clearing value 0 sets state 0, which touches no collision cells.
                    Assets.switchSprites = new SpriteSet(30721, null, 30720);
                    for (int index = pushBlockCount - 1; index >= 0; index--) {
                        Actor actor = pushBlocks[index];
                        actor.setLibrary(Assets.switchSprites.library);
                        setPushBlockState(index, actor.clearing);
                    }
                }
                break;
            case 24:
                if (loadingLevel) {
                    byte[] data = ResourceLoader.loadPalette(7170);
                    System.arraycopy(chunkHeader, 0, data, 0, chunkHeader.length - 4);
                    GameCanvas.appendChunkCrc(data);
                    // Effects array starts with room for 32 and addEffect doubles it when full.
                    Assets.effectSprites = new SpriteSet(7169, data, 7168);
                    effectCapacity = 32;
                    coinCount = 0;
                    coins2 = new Actor[effectCapacity];
                }
                break;
            case 25:
                if (loadingLevel) {
                    // Shooters all start on animation 0 of the door sprite set.
                    Assets.doorSprites = new SpriteSet(5122, null, 5120);
                    for (int index = enemyCount2 - 1; index >= 0; index--) {
                        enemies2[index].setLibrary(Assets.doorSprites.library);
                        enemies2[index].setAnimation(0);
                    }
                }
                break;
            case 26:
                if (loadingLevel) {
                    // Bullet sprites used by updateShooters.
                    Assets.doorExtraSprites = new SpriteSet(5123, null, 5121);
                }
                break;
            case 27:
                if (loadingLevel) {
                    // Twenty flyers, each with four position entries; spawnFlyers stops adding new
                    // ones at index 18.
                    flyerX = new int[80];
                    flyerY = new int[80];
                    flyerVelX = new int[20];
                    flyerVelY = new int[20];
                    flyerTarget = new int[20];
                    flyerTouchTime = new int[20];
                    flyerType = new int[20];
                    flyerEnergy = new int[20];
                    flyerCount = -1;
                }
                break;
            case 29:
                if (loadingLevel && bubbleCount >= 0) {
                    for (int index = bubbleCount - 1; index >= 0; index--) {
                        Actor actor = bubbles[index];
                        if (actor.type == 0) {
                            if (Assets.decorKind0Sprites == null) {
                                Assets.decorKind0Sprites = new SpriteSet(10247, null, 10240);
                            }
                            actor.setLibrary(Assets.decorKind0Sprites.library);
                        } else if (actor.type == 2) {
                            if (Assets.decorKind2Sprites == null) {
                                Assets.decorKind2Sprites = new SpriteSet(10248, null, 10241);
                            }
                            actor.setLibrary(Assets.decorKind2Sprites.library);
                        } else if (actor.type == 1) {
                            if (Assets.decorKind1Sprites == null) {
                                Assets.decorKind1Sprites = new SpriteSet(10249, null, 10242);
                            }
                            actor.setLibrary(Assets.decorKind1Sprites.library);
                        } else if (actor.type == 4) {
                            if (Assets.decorKind4Sprites == null) {
                                Assets.decorKind4Sprites = new SpriteSet(10251, null, 10244);
                            }
                            actor.setLibrary(Assets.decorKind4Sprites.library);
                        } else if (actor.type == 5) {
                            if (Assets.decorKind5Sprites == null) {
                                Assets.decorKind5Sprites = new SpriteSet(10252, null, 10245);
                            }
                            actor.setLibrary(Assets.decorKind5Sprites.library);
                        } else if (actor.type == 6) {
                            if (Assets.decorKind6Sprites == null) {
                                Assets.decorKind6Sprites = new SpriteSet(10253, null, 10246);
                            }
                            actor.setLibrary(Assets.decorKind6Sprites.library);
                        } else {
                            if (Assets.decorDefaultSprites == null) {
                                Assets.decorDefaultSprites = new SpriteSet(10250, null, 10243);
                            }
                            actor.setLibrary(Assets.decorDefaultSprites.library);
                        }
                        actor.setAnimation(0);
                        // Start each decoration at a random frame so they do not animate in sync.
                        actor.setFrame(Math.abs(random.nextInt() % actor.getFrameCount()));
                    }
                }
                break;
            case 30:
                // Breakable blocks get a sprite set per type and start on animation 0.
                if (loadingLevel && blockCount2 > 0) {
                    for (int index = blockCount2 - 1; index >= 0; index--) {
                        Actor actor = blocks2[index];
                        if (actor.type == 1) {
                            if (Assets.platformKind1Sprites == null) {
                                Assets.platformKind1Sprites = new SpriteSet(6148, null, 6144);
                            }
                            actor.setLibrary(Assets.platformKind1Sprites.library);
                        } else if (actor.type == 2) {
                            if (Assets.platformKind2Sprites == null) {
                                Assets.platformKind2Sprites = new SpriteSet(6149, null, 6145);
                            }
                            actor.setLibrary(Assets.platformKind2Sprites.library);
                        } else if (actor.type == 0) {
                            if (Assets.platformKind0Sprites == null) {
                                Assets.platformKind0Sprites = new SpriteSet(6151, null, 6147);
                            }
                            actor.setLibrary(Assets.platformKind0Sprites.library);
                        } else if (actor.type == 3) {
                            if (Assets.platformKind3Sprites == null) {
                                Assets.platformKind3Sprites = new SpriteSet(6150, null, 6146);
                            }
                            actor.setLibrary(Assets.platformKind3Sprites.library);
                        }
                        actor.setAnimation(0);
                    }
                }
                break;
            case 31:
                {
                    ResourceLoader.readIndex(null);
                    break;
                }
            default:
                break;
        }

        // One step per call: update calls this every loading frame and switches screens once
        // loadStep reaches 32.
        loadStep++;
    }

    // map position of the key icon (never set: 0)
    private static int mapX;
    private static int mapY;
    private static boolean downPressed;
    private static boolean rightPressed;
    private static boolean okSoftPressed;
    private static boolean downHeld;
    private static boolean fireHeld;
    private static int loadTarget;
    private static int introHeroX;
    private static int introHeroY;
    private static boolean ceilingCheck;
    /**
     * Hero attack damage, saved; 80 by default and 30 more with each combo upgrade.
     */
    private static int playerDamage;
    /**
     * Power-mode countdown: 2715 ms of transformation, then the 20 ms energy-drain tick.
     */
    private static int phaseTimer;
    /**
     * Pause before the level-intro attack replays, set to LEVEL_ACTION_DELAY when the animation
     * ends.
     */
    private static int listSelect;
    /**
     * Action the hero plays on the level intro screen.
     */
    private static int listMode;
    private static Actor grabbedActor;
    /**
     * Levels unlocked; setState marks the level entry after the unlocked ones as the end of the
     * level group, so the cursor cannot move past it.
     */
    private static int unlockedLevels;
    private static int textHeight;
    private static int textScroll;
    private static TextLayout titleText;
    /**
     * Question screen setup: the text id and the screens for yes and no; update treats text ids
     * 17, 51, 56 and 230 specially.
     */
    private static int questionTextId;
    private static int yesScreen;
    private static int noScreen;
    /**
     * Hint scroll time accumulator in milliseconds, carrying a negative remainder between frames.
     */
    private static int helpY;
    private static int introTextId;
    private static AnimatedSprite cursorStart;
    private static AnimatedSprite cursorEnd;
    private static AnimatedSprite statusIcon;
    private static int bestScore;
    private static int score;
    private static int bannerStopX;
    /**
     * Arena enemies still to defeat; updateState decrements it on each death while the arena is
     * locked.
     */
    private static int arenaEnemiesLeft;
    /**
     * True while the camera pans to a lever's gate; input, AI decisions through fullScreenPanel
     * aside, and starting power mode wait until the gate finishes.
     */
    private static boolean busy;
    /**
     * Number of lit frames left for flashScreen.
     */
    private static int flashCount;
    private static final int LEVEL_ACTION_DELAY = 400;
    /**
     * URL opened when the question with text 230 is confirmed; the menu stores the demo or feature
     * URL here.
     */
    private static String emptyString = "";

    private void initSaveBuffer() {
        // Writes the 20-byte save record: version 4, language flag and node, combo length, damage
        // (two bytes), unlocked levels, eleven item flags and best score (two bytes); a failed
        // write sets saveFailed.
        GameCanvas.writeBuffer = new byte[20];
        GameCanvas.writePos = 0;
        GameCanvas.writeByte((byte) 4);
        GameCanvas.writeByte((byte) (askLanguage ? 1 : 0));
        GameCanvas.writeByte(languageNode);
        GameCanvas.writeByte((byte) comboLength);
        GameCanvas.writeChar((char) playerDamage);
        GameCanvas.writeByte((byte) unlockedLevels);
        for (int i = 0; i < 11; i++) {
            GameCanvas.writeByte((byte) (itemFlags[i] ? 1 : 0));
        }
        GameCanvas.writeChar((char) bestScore);
        saveFailed = !GameCanvas.saveRecordData(1, GameCanvas.writeBuffer);
    }

    private void loadSaveBuffer() {
        // Reads the record in the order initSaveBuffer writes it; a missing record or a version
        // byte other than 4 resets to defaults and writes a fresh record.
        GameCanvas.readBuffer = GameCanvas.loadRecordData(1);
        GameCanvas.readPos = 0;
        if (GameCanvas.readBuffer == null || 4 != GameCanvas.readByte()) {
            setDefaults();
            initSaveBuffer();
        } else {
            askLanguage = 1 == GameCanvas.readByte();
            languageNode = GameCanvas.readByte();
            comboLength = GameCanvas.readByte();
            playerDamage = GameCanvas.readChar();
            unlockedLevels = GameCanvas.readByte();
            itemFlags = new boolean[11];
            for (int i = 0; i < 11; i++) {
                itemFlags[i] = 1 == GameCanvas.readByte();
            }
            bestScore = GameCanvas.readChar();
        }
    }

    private static void setDefaults() {
        // Fresh-game values; language node 24 is the menu entry that loads the default string
        // table.
        comboLength = 3;
        playerDamage = 80;
        unlockedLevels = 0;
        itemFlags = new boolean[11];
        bestScore = 0;
        askLanguage = true;
        languageNode = 24;
    }

    public final void update() {
        // Per-frame logic; nothing runs unless the canvas is 800 wide, so another width pauses the
        // game.
        if (getWidth() != 800) {
            return;
        }
        frameTicks = elapsedTicks = getFrameTime();
        advanceKeyState();
        // input is ignored while the game screen is busy
        boolean allowInput = !(screenId == 6 && (fullScreenPanel || busy));
        upPressed = allowInput && (wasKeyPressed((byte) 1) || wasKeyPressed((byte) 18));
        downPressed = allowInput && (wasKeyPressed((byte) 6) || wasKeyPressed((byte) 24));
        leftPressed = allowInput && (wasKeyPressed((byte) 2) || wasKeyPressed((byte) 20));
        rightPressed = allowInput && (wasKeyPressed((byte) 5) || wasKeyPressed((byte) 22));
        firePressed = allowInput && (wasKeyPressed((byte) 8) || wasKeyPressed((byte) 21));
        fireOrDownPressed = (allowInput || dialogState == STATE_OPEN || dialogState == STATE_END_OF_TALK) && (wasKeyPressed((byte) 8) || wasKeyPressed((byte) 21) || wasKeyPressed((byte) 6) || wasKeyPressed((byte) 24));
        if (GameCanvas.softKeysSwapped) {
            okSoftPressed = wasKeyPressed((byte) 29);
            backSoftPressed = wasKeyPressed((byte) 27);
        } else {
            okSoftPressed = wasKeyPressed((byte) 27);
            backSoftPressed = wasKeyPressed((byte) 29);
        }
        clearPressed = wasKeyPressed((byte) 4) || wasKeyPressed((byte) 15);
        leftReleased = allowInput && (isKeyReleased((byte) 2) || isKeyReleased((byte) 20));
        rightReleased = allowInput && (isKeyReleased((byte) 5) || isKeyReleased((byte) 22));
        upHeld = allowInput && (isKeyDown((byte) 1) || isKeyDown((byte) 18));
        downHeld = allowInput && (isKeyDown((byte) 6) || isKeyDown((byte) 24));
        leftHeld = allowInput && (isKeyDown((byte) 2) || isKeyDown((byte) 20));
        rightHeld = allowInput && (isKeyDown((byte) 5) || isKeyDown((byte) 22));
        fireHeld = allowInput && (isKeyDown((byte) 8) || isKeyDown((byte) 21));
        fireOrDownHeld = allowInput || dialogState == STATE_OPEN || dialogState == STATE_END_OF_TALK;
        fireOrDownHeld = fireOrDownHeld && (isKeyDown((byte) 8) || isKeyDown((byte) 21) || isKeyDown((byte) 6) || isKeyDown((byte) 24));
        // A failed save takes the whole frame: the error screen opens before anything else runs.
        if (saveFailed) {
            setState(20, 0);
            saveFailed = false;
            return;
        }
        // Fade step over 256 ms: a fade in lowers the alpha from 255 toward 0, a fade out raises
        // it; 100 ms into a fade out gives 256 - 156 = 100.
        if (fadeLevel > 0) {
            if ((fadeLevel -= elapsedTicks) <= 0) {
                fadeLevel = 0;
            }
            if (repaintNeeded) {
                fadeColor = fadeLevel & 255;
            } else if (redrawAll) {
                fadeColor = 256 - fadeLevel & 255;
            }
            requestRedraw();
        }
        switch (screenId) {
            case 0:
                // Start-up, run once: string table (the default one when asking for a language,
                // else the configured locale), room lists, menu nodes and sprite-kind widths.
                textBuffer = new StringBuffer(256);
                if (multiLocale) {
                    askLanguage = true;
                    loadStrings(55296);
                } else {
                    askLanguage = false;
                    loadStrings(localeStringsId);
                }
                loadPaths(ResourceLoader.loadRaw(1026));
                loadNodes(ResourceLoader.loadRaw(1025));
                // Bit widths onSprite reads for a background sprite kind, by layer type: 7 bits
                // for types 1, 6 and 19, 6 for 3, 9 and 13, 3 for 15.
                CollisionMap.kindBits = new byte[21];
                CollisionMap.kindBits[1] = 7;
                CollisionMap.kindBits[6] = 7;
                CollisionMap.kindBits[19] = 7;
                CollisionMap.kindBits[3] = 6;
                CollisionMap.kindBits[13] = 6;
                CollisionMap.kindBits[9] = 6;
                CollisionMap.kindBits[15] = 3;
                loadResources();
                loadSaveBuffer();
                // A saved language replaces the start-up strings; node 24 needs no reload.
                if (languageNode == 25) {
                    loadStrings(55297);
                } else if (languageNode == 26) {
                    loadStrings(55299);
                } else if (languageNode == 27) {
                    loadStrings(55298);
                } else if (languageNode == 28) {
                    loadStrings(55300);
                } else if (languageNode == 29) {
                    loadStrings(55301);
                }
                // Splash images and the animated splash for screen 3, centered on screen.
                menuItems = ResourceLoader.loadSprites(8193);
                sprites = ResourceLoader.loadSprites(8194);
                spriteCache = ResourceLoader.getGroup(8192);
                spriteCache.load(sprites);
                animator = new AnimatedSprite();
                animator.setLibrary(spriteCache);
                animator.setAnimation(0);
                animator.setPosX(halfWidth);
                animator.setPosY(halfHeight);
                // Splash chain: 4, then 21, then 3, then the language menu or the music question.
                setState(4, 0);
                return;
            case 1:
                // Loading: one step per frame, then the target screen opens.
                runStage(loadTarget);
                if (loadStep >= 32) {
                    setState(loadTarget, 0);
                    return;
                }
                return;
            case 2:
            case 3:
            case 4:
            case 21:
                boolean fromCase2 = screenId == 2;
                boolean fromCase4 = screenId == 4;
                boolean fromCase21 = screenId == 21;
                // Only splash 3 plays an animation.
                if (!fromCase2 && !fromCase4 && !fromCase21) {
                    animator.update(elapsedTicks);
                }
                // Under 256 ms left, a fade out starts so the splash goes dark as it ends.
                if ((timeout -= elapsedTicks) < 256 && fadeLevel <= 0) {
                    repaintNeeded = false;
                    redrawAll = true;
                    fadeLevel = 256;
                    fadeColor = 0;
                }
                // Any key change skips to the next splash.
                if (timeout <= 0 || wasKeyChanged()) {
                    if (fromCase2) {
                        setState(4, 0);
                    } else if (fromCase4) {
                        setState(21, 0);
                    } else if (fromCase21) {
                        setState(3, 0);
                    } else if (askLanguage) {
                        loadingTextId = 19;
                        setState(8, 0);
                    } else {
                        loadingTextId = 19;
                        yesScreen = 5;
                        noScreen = 5;
                        questionTextId = 17;
                        setState(1, 12);
                    }
                }
                return;
            case 5:
                updateMenu();
                frontPanel.update(elapsedTicks);
                backPanel.update(elapsedTicks);
                cursorStart.update(elapsedTicks);
                cursorEnd.update(elapsedTicks);
                return;
            case 6:
                // Demo time limit: each frame charges the real time since the previous one, gaps
                // of 1500 ms or more are free, and running out opens the demo notice.
                if (Config.enabled && Config.version != null && GameCanvas.parseIntOr(Config.version, 1) > 0) {
                    startTime = System.currentTimeMillis();
                    if (elapsedTime > 0 && startTime - elapsedTime < 1500) {
                        Config.count = (int) (Config.count - (startTime - elapsedTime));
                    }
                    elapsedTime = System.currentTimeMillis();
                    if (Config.count <= 0) {
                        setState(17, 0);
                    }
                }
                // Back opens the pause menu.
                if (backSoftPressed || clearPressed) {
                    setState(7, 0);
                    return;
                }
                // A grab freezes the world: elapsedTicks 0 stops everything timed by it while
                // frameTicks keeps the grab animations going.
                if (grabbing) {
                    elapsedTicks = 0;
                }
                // Dialog, power timers and triggers always run; the rest waits while a dialog page
                // is open or finished.
                updateDialog();
                updateTimers();
                checkTriggers();
                if (dialogState != STATE_OPEN && dialogState != STATE_END_OF_TALK) {
                    // Phases 1 to 3 (banner) freeze the world; phase 4 (transformation) skips
                    // levers, gates, hazards, shooters, bullets, decorations, blocks, actors and
                    // push blocks, moving only the hero, HUD and camera.
                    boolean normalMode = phase != 1 && phase != 2 && phase != 3;
                    if (normalMode) {
                        if (phase != 4) {
                            updateRespawns();
                            updateEnemies();
                            updateHazards();
                            updateShooters();
                            updateProjectiles();
                            updateBubbles();
                            updateBlocks();
                        }
                        updateHero();
                        if (phase != 4) {
                            updateActors();
                        }
                        progressMarker.update(elapsedTicks);
                        healthBar.update(elapsedTicks);
                        manaBar.update(elapsedTicks);
                        if (phase != 4) {
                            updatePushBlocks();
                        }
                        updateCamera();
                        // Shake alternates plus or minus 2 pixels: y flips every 128 ms of
                        // remaining time, x every 64 ms.
                        if (shakeTimer > 0) {
                            shakeTimer -= frameTicks;
                            shakeY = (shakeTimer >> 7 & 1) == 0 ? 2 : -2;
                            shakeX = (shakeTimer >> 6 & 1) == 0 ? 2 : -2;
                        }
                        progressFill.update(elapsedTicks);
                        backSoftKey.update(elapsedTicks);
                        hudFrame.update(elapsedTicks);
                        statusIcon.update(elapsedTicks);
                        removeEffects();
                        updateFlyers();
                        cullSprites();
                    }
                }
                // The arena unlocks when its last enemy is gone.
                if (arenaLocked && arenaEnemiesLeft <= 0) {
                    restoreViewport();
                }
                // flashOn flips every frame and each switch to on uses one count, so
                // flashScreen(1, ...) lights exactly one frame.
                if (flashCount > 0) {
                    if (flashOn = !flashOn) {
                        flashCount--;
                    }
                } else {
                    flashOn = false;
                }
                return;
            case 7:
                updateMenu();
                cursorStart.update(elapsedTicks);
                cursorEnd.update(elapsedTicks);
                return;
            case 8:
                updateMenu();
                cursorStart.update(elapsedTicks);
                cursorEnd.update(elapsedTicks);
                // Selecting a language also clears the language question and saves.
                if (!firePressed && !okSoftPressed) {
                    return;
                }
                askLanguage = false;
                initSaveBuffer();
                return;
            case 9:
            case 10:
                // About 150 pixels per second and at least 1 per frame: 50 ms gives 50 * 150 /
                // 1024 = 7.
                int scrollSpeed = Math.max(1, elapsedTicks * 150 >> 10);
                // When the third cheat sequence has matched, screen 9 swaps its text for the fixed
                // string below and restarts the scroll; the flag is cleared so this happens once
                // per match.
                if (GameCanvas.sequenceMatched[2]) {
                    if (screenId == 9) {
                        pageTitleId = 26;
                        titleText.wrap(" !\"%&'()+,-./012345678:;?ABCDEFGHIJKLMNOPQRSTUVWYZ[\\]_abcdefghijklmnopqrstuvwxyz{}\u00A0\u00A1\u00BA\u00BF\u00C0\u00C1\u00C4\u00C8\u00C9\u00D3\u00D6\u00DC\u00DF\u00E0\u00E1\u00E2\u00E3\u00E4\u00E7\u00E8\u00E9\u00EA\u00EC\u00ED\u00EE\u00EF\u00F1\u00F2\u00F3\u00F4\u00F5\u00F6\u00F9\u00FA\u00FB\u00FC\u0153\u2026", screenWidth - 20 - 2);
                        titleText.reset();
                        textScroll = 0;
                        textHeight = titleText.getLineCount() * titleText.getLineHeight();
                        requestRedraw();
                    }
                    GameCanvas.sequenceMatched[2] = false;
                }
                // Scrolling is clamped to 0 to textHeight - textViewHeight, and the text layout
                // moves opposite to the offset.
                if (downHeld || upHeld) {
                    int delta = downHeld ? scrollSpeed : -scrollSpeed;
                    if (textScroll + delta > textHeight - textViewHeight) {
                        delta = textHeight - textViewHeight - textScroll;
                    }
                    if (textScroll + delta < 0) {
                        delta = -textScroll;
                    }
                    textScroll += delta;
                    titleText.scroll(-delta);
                    requestRedraw();
                }
                if (backSoftPressed || clearPressed) {
                    setState(5, 0);
                    return;
                }
                return;
            case 11:
                // Exit: save first, then leave.
                initSaveBuffer();
                changeState(3);
                return;
            case 12:
                if (okSoftPressed || firePressed) {
                    // Yes answers: the exit confirmation goes straight to its screen; the rest are
                    // told apart by question text id.
                    if (yesScreen == 11) {
                        setState(yesScreen, 0);
                        return;
                    }
                    if (questionTextId == 17) {
                        musicEnabled = true;
                        setState(yesScreen, 0);
                        return;
                    }
                    // Continue after death: the hero returns to the last checkpoint with full
                    // health, power mode ends, the camera snaps, climbing and ledge flags clear; a
                    // demo shows its notice instead of resuming.
                    if (questionTextId == 51) {
                        player.setPosX(player.spawnX);
                        player.setPosY(player.spawnY);
                        player.setFacingRight(player.savedFacing);
                        player.savedState = player.initialState;
                        player.health = player.maxHealth;
                        if (phase != 0) {
                            setEnergy(0);
                        }
                        setAction(idleAction);
                        Camera.tracking = false;
                        updateCamera();
                        Camera.tracking = true;
                        grabbedActor = null;
                        onClimbable = false;
                        ceilingCheck = false;
                        ledgeLeft = false;
                        ledgeRight = false;
                        checkDropTile = false;
                        if (Config.enabled) {
                            setState(17, 0);
                            return;
                        }
                        setState(yesScreen, 0);
                        return;
                    }
                    // Reset confirmed: defaults are restored and saved.
                    if (questionTextId == 56) {
                        setDefaults();
                        initSaveBuffer();
                        setState(yesScreen, 0);
                        return;
                    }
                    if (questionTextId == 230) {
                        requestUrl(emptyString);
                        return;
                    }
                    // Any other question loads its yes screen through the loading screen.
                    setState(1, yesScreen);
                    return;
                }
                // No answers: music question turns music off, declined continue loads the main
                // menu, because noScreen is the loading screen there.
                if (backSoftPressed || clearPressed) {
                    if (questionTextId == 17) {
                        musicEnabled = false;
                    } else if (questionTextId == 51) {
                        loadingTextId = 19;
                        setState(noScreen, 5);
                        return;
                    } else if (questionTextId == 230) {
                        setState(noScreen, 5);
                    }
                    setState(noScreen, 0);
                    return;
                }
                return;
            case 13:
                // The hint scrolls one pixel per started 40 ms and helpY carries the overshoot: 50
                // ms from 0 moves 2 pixels and leaves -30.
                helpY += elapsedTicks;
                int moveRow = 0;
                while (helpY > 0) {
                    helpY -= 40;
                    moveRow++;
                }
                hintText.scroll(-moveRow);
                hintY -= moveRow;
                // Ends when the text's bottom has scrolled above the top margin, or on back.
                if (40 + hintY + hintHeight < 20 || clearPressed || backSoftPressed) {
                    setState(6, 0);
                    return;
                }
                return;
            case 14:
                // Keeps the intro attack looping at the intro spot, pausing LEVEL_ACTION_DELAY ms
                // after each run.
                if (player.state != listMode) {
                    setAction(listMode);
                    player.setPosX(introHeroX);
                    player.setPosY(introHeroY);
                }
                if (listSelect > 0) {
                    if ((listSelect -= elapsedTicks) <= 0) {
                        setAction(listMode);
                        player.setPosX(introHeroX);
                        player.setPosY(introHeroY);
                    }
                } else if (!player.update(elapsedTicks)) {
                    listSelect = LEVEL_ACTION_DELAY;
                }
                if (okSoftPressed) {
                    // Ok enters the level after the one just finished.
                    enterLevel(CollisionMap.mapNumber + 1);
                    return;
                }
                return;
            case 16:
                frontPanel.update(elapsedTicks);
                backPanel.update(elapsedTicks);
                // Demo menu: ok starts the first level, back returns to the main menu.
                setSoftKeys(89, 2);
                if (okSoftPressed) {
                    enterLevel(0);
                    return;
                } else if (backSoftPressed) {
                    setState(5, 0);
                    return;
                } else {
                    return;
                }
            case 17:
                if (okSoftPressed) {
                    // Demo notice: ok opens the demo URL, back loads the main menu.
                    requestUrl(Config.name);
                    return;
                } else if (backSoftPressed) {
                    loadingTextId = 19;
                    setState(1, 5);
                    return;
                } else {
                    return;
                }
            case 18:
                if (okSoftPressed) {
                    loadingTextId = 19;
                    setState(1, 5);
                    return;
                }
                return;
            case 20:
                if (backSoftPressed || clearPressed) {
                    changeState(3);
                    return;
                }
                return;
            default:
                return;
        }
    }

    public final void endLevel(boolean completed) {
        // Called when a level ends: completed levels may grant a combo upgrade, unlock the next
        // level and save; a failed level shows the score in map 10 or asks whether to continue.
        if (completed) {
            boolean powerUpCollected = false;
            // Maps 1, 3 and 5 each grant one combo step and 30 damage, up to lengths 4, 5 and 6;
            // finishing them again after that grants nothing.
            if (CollisionMap.mapNumber == 1 && comboLength < 4) {
                comboLength++;
                playerDamage += 30;
                powerUpCollected = true;
            } else if (CollisionMap.mapNumber == 3 && comboLength < 5) {
                comboLength++;
                playerDamage += 30;
                powerUpCollected = true;
            } else if (CollisionMap.mapNumber == 5 && comboLength < 6) {
                comboLength++;
                playerDamage += 30;
                powerUpCollected = true;
            }
            // With an upgrade the power-up screen comes first, and its ok key enters the next
            // level.
            if (powerUpCollected) {
                phase = 0;
                if (unlockedLevels == CollisionMap.mapNumber) {
                    unlockedLevels++;
                }
                setState(14, 0);
            } else if (CollisionMap.mapNumber < 9) {
                // A level is unlocked only when the finished map is the newest one unlocked.
                if (unlockedLevels == CollisionMap.mapNumber) {
                    unlockedLevels++;
                }
                // A demo stops after its game limit: with a limit of 2, finishing map 1 shows the
                // notice.
                if (Config.enabled && CollisionMap.mapNumber >= Config.level - 1) {
                    setState(17, 0);
                } else {
                    enterLevel(CollisionMap.mapNumber + 1);
                }
            } else if (CollisionMap.mapNumber == 9) {
                loadingTextId = 19;
                setState(1, 5);
            }
            initSaveBuffer();
        } else if (CollisionMap.mapNumber == 10) {
            setState(18, 0);
            initSaveBuffer();
        } else {
            // Otherwise the continue question: yes resumes gameplay, no goes through the loading
            // screen to the menu.
            yesScreen = 6;
            noScreen = 1;
            questionTextId = 51;
            resetKeyEdges();
            setState(12, 0);
        }
    }

    private void enterLevel(int level) {
        // Map 10 is the endless score mode, loaded straight into gameplay with the score reset;
        // other maps load into the hint screen first.
        CollisionMap.mapNumber = level;
        loadingTextId = 34 + CollisionMap.mapNumber;
        if (level == 10) {
            loadingTextId = 19;
            setState(1, 6);
            score = 0;
            textBuffer.setLength(0);
            textBuffer.append(getString(62)).append("000");
            bonusText = textBuffer.toString();
            return;
        }
        // Hint text ids: 91 for map 0, 92 for map 1, 200 for map 2, and 91 + map - 1 from map 3
        // on, so 93 for map 3.
        introTextId = 91 + CollisionMap.mapNumber;
        if (CollisionMap.mapNumber == 2) {
            introTextId = 200;
        }
        if (CollisionMap.mapNumber > 2) {
            introTextId--;
        }
        setState(1, 13);
    }

    private void updateTimers() {
        // Advances power mode; updateHero starts it and setEnergy ends it when energy reaches 0.
        if (phase == 1) {
            if (bannerTimer > 0) {
                // The banner moves with the time left: x = left * (screenWidth - bannerStopX) /
                // 150, so 75 ms left gives 75 * 520 / 150 = 260 on an 800 screen.
                bannerX = (bannerTimer -= elapsedTicks) * (screenWidth - bannerStopX) / 150;
                if (bannerTimer <= 0) {
                    phase = 2;
                    bannerTimer = 1500;
                    bannerX = bannerStopX;
                    flashScreen(1, 16777215);
                }
            }
        } else if (phase == 2) {
            // The banner holds at bannerStopX for 1500 ms.
            if (bannerTimer > 0 && (bannerTimer -= elapsedTicks) <= 0) {
                phase = 3;
                bannerTimer = 150;
                bannerX = bannerStopX;
            }
        } else if (phase == 3 && bannerTimer > 0) {
            // The slide-out is offset by 100 ms, so x runs from 173 at the start to -346 at the
            // end on an 800 screen.
            bannerX = ((bannerTimer -= elapsedTicks) - 100) * (screenWidth - bannerStopX) / 150;
            if (bannerTimer <= 0) {
                phase = 4;
                // Transformation action 47 plays for 2715 ms with status icon 10.
                setAction(47);
                phaseTimer = 2715;
                showHudIcon(10);
            }
        }
        if (phase == 4) {
            if ((phaseTimer -= elapsedTicks) <= 0) {
                // Powered: idle and walk switch to their power variants 1 and 5.
                idleAction = 1;
                walkAction = 5;
                phase = 5;
                phaseTimer = 20;
                setAction(idleAction);
                showHudIcon(11);
            }
        } else if (phase == 5 || phase == 6) {
            // Drains one energy point per 20 ms and carries the remainder in phaseTimer, so 500
            // energy lasts 10 seconds.
            for (phaseTimer -= elapsedTicks; phaseTimer < 0; phaseTimer += 20) {
                energy--;
            }
            // At 125 or below the low-energy walk 100 takes over, replacing a powered walk in
            // progress.
            if (energy <= 125) {
                walkAction = 100;
                phase = 6;
                showHudIcon(12);
                if (player.state == 5) {
                    setAction(walkAction);
                }
            }
            // At 0, setEnergy ends power mode; any power idle or walk in progress switches to the
            // normal one and the level music returns.
            if (energy <= 0) {
                setEnergy(0);
                showHudIcon(13);
                if (player.state == 1) {
                    setAction(idleAction);
                }
                if (player.state == 100 || player.state == 5) {
                    setAction(walkAction);
                }
                resetKeyEdges();
                playMusic(lastTrack);
            }
        }
    }

    private static void showHudIcon(int time) {
        // The parameter is a status icon animation index: 8 normal, 9 energy full, 10 to 13 the
        // power stages.
        if (statusIcon != null && time >= 0) {
            statusIcon.setAnimation(time);
            statusIcon.setPosX(0);
            statusIcon.setPosY(screenHeight);
        }
    }

    public static void setCameraFocus(Actor actor) {
        cameraFocus = actor;
    }

    public static void setCameraOnSwitch(boolean onSwitch) {
        cameraOnSwitch = onSwitch;
    }
    static boolean enabled;

    /**
     * Camera lift used during a grab, a third of the screen height.
     */
    private static int pairLift;
    /**
     * A third of the play view height; the camera aims its top edge twice this plus one tile above
     * the focus.
     */
    private static int cameraLift;
    /**
     * Culling rectangle in world coordinates, recentered on the camera each frame by updateCamera.
     */
    private static int clipX;
    private static int clipY;
    private static int clipHeight;


    private static int pendingState;

    // ---- Camera limits and scroll zones ----
    private static int viewWidth;
    private static int viewHeight;
    /**
     * Camera limit zones from the decoder (type 4 objects): a start point, a length in tiles and a
     * direction from 0 to 3.
     */
    private static int scrollZoneCount = -1;
    private static int[] zoneXs;
    private static int[] zoneYs;
    private static byte[] zoneDirections;
    private static byte[] zoneLengths;


    private int[] frameEvent;

    private void updateCamera() {
        // Steers the camera, applies zone or arena limits, eases the position, fires pending gate
        // activations and sets layer offsets and the culling area; called each game frame, and
        // with Camera.tracking off to snap the view.
        int lookAhead = CollisionMap.tileWidth << 1;
        int lift = CollisionMap.tileHeight;
        Actor focus = player;
        if (cameraFocus != null) {
            focus = cameraFocus;
        }
        int focusX = focus.getPosX();
        int focusY = focus.getPosY();
        // CALCULATE CAMERA POSITION
        int desiredX;
        int desiredY;
        if (grabbing) {
            // During a grab the camera centers on the midpoint between the hero and the enemy.
            desiredX = (player.getPosX() + grabbedActor.getPosX() >> 1) - halfWidth;
            desiredY = (player.getPosY() + grabbedActor.getPosY() >> 1) - (pairLift << 1) - lift;
        } else {
            // Otherwise it looks two tiles ahead in the facing direction and keeps the focus low:
            // the view top sits 2 * cameraLift plus one tile above it, 300 pixels with 16-pixel
            // tiles at 800x480.
            desiredX = focusX + (focus.facingRight ? lookAhead : -lookAhead) - halfWidth;
            desiredY = focusY - (cameraLift << 1) - lift;
        }
        boolean lockedX = false;
        boolean lockedY = false;
        // Zone limits apply only while the camera follows normally, not during a grab or a gate
        // pan.
        if (!grabbing && !cameraOnSwitch) {
            for (int zone = scrollZoneCount - 1; zone >= 0; zone--) {
                byte direction = zoneDirections[zone];
                byte length = zoneLengths[zone];
                int zoneX = zoneXs[zone];
                int zoneY = zoneYs[zone];
                if (direction != 2 && direction != 3) {
                    // horizontal limit: the zone runs downwards from (zoneX, zoneY)
                    int zoneEndY = zoneY + length * CollisionMap.tileHeight;
                    int camX = Camera.x;
                    int camY = Camera.y;
                    int minY = Math.min(zoneY, zoneEndY);
                    int maxY = Math.max(zoneY, zoneEndY);
                    int camBottom = camY + viewHeight;
                    // A zone counts only when its vertical segment overlaps the current view and
                    // its x lies inside the view.
                    if ((camY >= minY && camY <= maxY || camBottom >= minY && camBottom <= maxY
                            || zoneY >= camY && zoneY <= camBottom)
                            && zoneX >= camX && zoneX <= camX + screenWidth) {
                        // Direction 0: with the focus right of the line the camera may not scroll
                        // left past it; direction 1 mirrors this, keeping the view's right edge at
                        // the line.
                        if (direction == 0 && focusX > zoneX) {
                            Camera.setBounds(Math.min(zoneX, CollisionMap.currentLayer.width - screenWidth), Camera.maxX, Camera.minY, Camera.maxY);
                            lockedX = true;
                        } else if (direction == 1 && focusX < zoneX) {
                            Camera.setBounds(Camera.minX, zoneX - screenWidth, Camera.minY, Camera.maxY);
                            lockedX = true;
                        }
                    }
                } else {
                    // vertical limit: the zone runs rightwards from (zoneX, zoneY)
                    int zoneEndX = zoneX + length * CollisionMap.tileWidth;
                    int camX = Camera.x;
                    int camY = Camera.y;
                    int minX = Math.min(zoneX, zoneEndX);
                    int maxX = Math.max(zoneX, zoneEndX);
                    int camRight = camX + screenWidth;
                    if ((camX >= minX && camX <= maxX || camRight >= minX && camRight <= maxX
                            || zoneX >= camX && zoneX <= camRight)
                            && zoneY >= camY && zoneY <= camY + viewHeight) {
                        // Directions 2 and 3 do the same vertically with the view height.
                        if (direction == 2 && focusY > zoneY) {
                            Camera.setBounds(Camera.minX, Camera.maxX, Math.min(zoneY, CollisionMap.currentLayer.height - viewHeight), Camera.maxY);
                            lockedY = true;
                        } else if (direction == 3 && focusY < zoneY) {
                            Camera.setBounds(Camera.minX, Camera.maxX, Camera.minY, zoneY - viewHeight);
                            lockedY = true;
                        }
                    }
                }
            }
        }
        // Without an arena lock, any axis not held by a zone gets the whole room range back, so
        // leaving a zone releases it.
        if (!arenaLocked) {
            // horizontal level scrolling
            if (!lockedX) {
                Camera.setBounds(0, CollisionMap.currentLayer.width - screenWidth, Camera.minY, Camera.maxY);
            }
            // vertical level scrolling
            if (!lockedY) {
                Camera.setBounds(Camera.minX, Camera.maxX, 0, CollisionMap.currentLayer.height - viewHeight);
            }
        }

        if (cameraOnPlayer) {
            Camera.scrollTo(desiredX, desiredY);
        }
        // UPDATE ELAPSED ANIMATION INFORMATION
        int ticks = frameTicks;
        // Eases toward the target: x = target - remaining * delta / duration, so with half the
        // duration left the camera is half way.
        if (Camera.remaining > 0) {
            if ((Camera.remaining -= ticks) < 0) {
                Camera.remaining = 0;
            }
            if (Camera.tracking) {
                if (Camera.x != Camera.targetX) {
                    Camera.x = Camera.targetX - Camera.remaining * Camera.deltaX / Camera.duration;
                }
                if (Camera.y != Camera.targetY) {
                    Camera.y = Camera.targetY - Camera.remaining * Camera.deltaY / Camera.duration;
                }
            }
        }
        // When a lever's pan reaches its gate the lever's four packed ids are activated; activate
        // only changes gates resting in state 0 or 1, and updateRespawns, which runs earlier in
        // the frame, clears busy when the gate's animation ends.
        if (Camera.x == Camera.targetX && Camera.y == Camera.targetY && busy) {
            // four codes packed into one int, highest byte first
            int packed = attrValues[flashIndex];
            int first = packed >>> 24;
            int second = packed >> 16 & 0xff;
            int third = packed >> 8 & 0xff;
            int fourth = packed & 0xff;

            activate(first);
            activate(second);
            activate(third);
            activate(fourth);
        }

        // Background layers are not drawn during a grab, so their offsets are left alone.
        if (!grabbing) {
            CollisionMap.currentLayer.layer.setOffset(Camera.x, Camera.y);
            // calculate scroll on other layers
            for (int m = 0; m < CollisionMap.layerCount; m++) {
                if (m != CollisionMap.mainRoom) {
                    Placement layer = CollisionMap.layers[m];
                    // Parallax: each other layer scrolls in proportion to its own range; a
                    // 1600-wide layer behind a 3200-wide room, both seen 800 wide, moves 400 when
                    // the camera moves 1200.
                    int vX = Camera.x * (layer.width - layer.offsetX) / (CollisionMap.currentLayer.width - CollisionMap.currentLayer.offsetX);
                    int vY = Camera.y * (layer.height - layer.offsetY) / (CollisionMap.currentLayer.height - CollisionMap.currentLayer.offsetY);
                    if (vX < 0) {
                        vX = 0;
                    }
                    if (vX > layer.width - layer.offsetX) {
                        vX = layer.width - layer.offsetX;
                    }
                    if (vY < 0) {
                        vY = 0;
                    }

                    if (vY > layer.height - layer.offsetY) {
                        vY = layer.height - layer.offsetY;
                    }
                    layer.layer.setOffset(vX, vY);
                }
            }
        }

        // CALCULATE CLIP AREA
        clipX = Camera.x - halfWidth;
        clipY = Camera.y - (clipHeight - viewHeight >> 1);
    }

    private void killPlayer() {
        // Death is action 45 when the hero is interruptible and 17 otherwise; 45 leads to 46 and
        // 17 lands as 22, and both end the level as failed.
        player.health = 0;
        setAction(player.interruptible ? 45 : 17);
    }

    /** Subtracts health from the player. */
    private void applyDamage(int value) {
        player.health -= value;
        // While hurtTimer is positive isIdle is false, which keeps enemy and marker attacks from
        // landing again.
        player.hurtTimer = 250;

        if (player.health <= 0) {
            killPlayer();
        }
    }

    /** Reads the first marker of the actor's current frame (kind, x, y) into frameEvent. */
    private void readFrameEvent(Actor actor) {
        if (frameEvent == null) {
            // The four-int buffer is allocated once and reused for every actor.
            frameEvent = new int[4];
        }

        actor.pollEvents(frameEvent);
    }

    /** Sets the energy value, clamped to 0..maxEnergy. */
    private void setEnergy(int value) {
        if (value >= maxEnergy) {
            // Reaching the maximum in phase 0 shows icon 9, which also makes drawScene show the
            // back soft key.
            value = maxEnergy;

            if (phase == 0) {
                showHudIcon(9);
            }
        } else if (value <= 0) {
            // Reaching zero ends power mode: phase 0, normal icon and the normal idle and walk
            // actions.
            value = 0;
            phase = 0;
            showHudIcon(8);
            idleAction = 0;
            walkAction = 4;
        }

        energy = value;
    }

    /** Sets player to a particular action. */
    public final void setAction(int action) {
        // Hits 23 and 24 become action 18 when the hero cannot be interrupted.
        if ((action == 23) || (action == 24))
            if (!player.interruptible) action = 18;
        // Entering idle restarts the 10-second wait before action 93 plays.
        if (action == 0) {
            idleTimer = 10000;
        }
        // Only actions 7 to 12 and 20 keep the combo count; any other action, including the first
        // attack 6, resets it.
        if ((action != 7) && (action != 8) && (action != 9) && (action != 10)
                && (action != 11) && (action != 12) && (action != 20))
            comboCount = 0;
        player.setAnimation(action);
        // interruptible decides how hits and death play out: hits 23 and 24 turn into 18 and death
        // uses 17 instead of 45.
        player.interruptible = ((action != 13) && (action != 17) && (action != 14)
                && (action != 16) && (action != 12) && (action != 47)
                && (action != 34) && (action != 35) && (action != 36)
                && (action != 37) && (action != 38) && (action != 39)
                && (action != 13) && (action != 15) && (action != 59)
                && (action != 60) && (action != 61) && (action != 40)
                && (action != 42) && (action != 41) && (action != 18)
                && (action != 101) && (action != 66) && (action != 71)
                && (action != 73) && (action != 72) && (action != 79)
                && (action != 90) && (action != 92) && (action != 91)
                && (action != 94));
        // Actions 34 to 37 skip the horizontal and vertical tile traces in updateHero.
        isAttackAnim = ((action == 34) || (action == 35) || (action == 36) || (action == 37));
        // Ceiling hang 38 and 39, wall cling 40 to 42 and climbing 43 and 44 each turn on their
        // own collision checks in updateHero.
        ceilingCheck = ((action == 38) || (action == 39));
        checkDropTile = (action == 40) || (action == 42)
                || (action == 41);
        onClimbable = (action == 43) || (action == 44);

        if (action != 29 && action != 30 && action != 28) {
            pushBlockIndex = -1;
        }

        // leaving the two-actor actions ends the shared camera
        if (action != 56 && action != 57 && action != 58 && action != 53 && action != 54 && action != 55
                && action != 50 && action != 51 && action != 52 && action != 59 && action != 60 && action != 61
                && action != 64 && action != 66 && action != 65 && action != 67 && action != 69 && action != 68
                && action != 90 && action != 92 && action != 91 && action != 71 && action != 73 && action != 72
                && action != 74 && action != 76 && action != 75 && action != 77 && action != 79 && action != 78
                && action != 80 && action != 82 && action != 81) {
            grabbing = false;
            grabbedActor = null;
            qteSucceeded = false;
            qteFailed = false;
        }
        player.stateChanged = false;

        // Default follow-up; callers that queue a different action set nextAction after this call.
        nextAction = idleAction;
    }

    /** Whether the player is free to act. */
    private static boolean isIdle() {
        // The first cheat sequence makes the hero never idle, so enemy and marker attacks, which
        // require isIdle, cannot land.
        if (GameCanvas.sequenceMatched[0]) {
            return false;
        }

        // Idle means not hurt, not grabbing, and not in a knock-back, recovery, death or
        // fall-death action.
        if (player.hurtTimer <= 0 && !grabbing
                && player.state != 18 && player.state != 102 && player.state != 103
                && player.state != 45 && player.state != 17
                && player.state != 22 && player.state != 46) {
            return true;
        }

        return false;
    }

    /**
     * Action started when the current one ends; setAction resets it to idleAction.
     */
    private static int nextAction;
    /**
     * Set when the back direction is pressed during an attack; the facing flips when the queued
     * action starts.
     */
    private static boolean pendingTurn;
    private static boolean isAttackAnim;
    private static boolean onClimbable;
    private static boolean checkDropTile;
    private static boolean ledgeRight;
    private static boolean ledgeLeft;
    /**
     * Milliseconds the hero stays in action 0 before action 93 plays.
     */
    private static int idleTimer;
    /**
     * Facing stored with each checkpoint and restored at respawn.
     */
    private static boolean[] projFlip;
    private static Actor[] pushBlocks;
    /**
     * Direction of each push block's current move, set when the hero starts it.
     */
    private static boolean[] pushBlockMovingRight;

    private void updateHero() {
        // Falling to the bottom bound ends the level as failed.
        if(player.getPosY() >= CollisionMap.maxY) {
            endLevel(false);
            return;
        }
        // ready is 1 on the frame the current animation finishes; during a grab the hero animates
        // on frameTicks because elapsedTicks is 0.
        int ready = player.animate(grabbing ? frameTicks : elapsedTicks) ? 0 : 1;
        if( comboTimer > 0 ) {
            comboTimer -= frameTicks;
        }
        if( cooldown > 0 ) {
            cooldown -= elapsedTicks;
        }
        readFrameEvent( player );
        // Animation events: 341 shakes the screen for 500 ms, 342 spawns effect 2 at the event's
        // offset from the hero.
        if( frameEvent[0] == 341 ) {
            shakeTimer = 500;
        } else if( frameEvent[0] == 342 ) {
            addEffect( player.getPosX() + frameEvent[1], player.getPosY() + frameEvent[2],
                    Assets.effectSprites.library, 2, player.facingRight );
        }
        // wantsMove means pressing toward the hero's back, that is, turning around during an
        // attack.
        boolean wantsMove = (leftPressed && player.facingRight) || (rightPressed && !player.facingRight);
        boolean actionPressed = firePressed || wantsMove;
        if(player.state == 0 || player.state == 1 || player.state == 93) {
            if(player.state == 0) {
                idleTimer -= elapsedTicks;
                if(idleTimer < 0) setAction(93);
            }
            if(ready == 1 && player.state == 93) setAction(idleAction);
            // Holding back turns (48); holding forward starts walking through action 2 and then
            // walkAction.
            if((leftHeld && player.facingRight) || (rightHeld && !player.facingRight)) setAction(48);
            if((leftHeld && !player.facingRight) || (rightHeld && player.facingRight)) {
                setAction(2);
                nextAction = walkAction;
            }
            // Up jumps: 15 when a ledge is flagged on the facing side, 13 otherwise.
            if(upHeld) {
                if(ledgeLeft && !player.facingRight) {
                    setAction(15);
                } else if(ledgeRight && player.facingRight) {
                    setAction(15);
                } else {
                    setAction(13);
                }
            }
            if(firePressed) setAction(6);
            if(downHeld) setAction(26);
            // Power mode starts from idle with a full bar, the ok soft key, phase 0 and no dialog:
            // the banner enters from the right over 150 ms and the power track plays.
            if(!fullScreenPanel && !busy && energy == maxEnergy && okSoftPressed && phase == 0 && dialogState == STATE_INIT) {
                energy = maxEnergy;
                phase = 1;
                bannerX = screenWidth;
                bannerY = halfHeight;
                bannerTimer = 150;
                resetKeyEdges();
                playMusic(4);
            }
        } else if(player.state == 48) {
            // The turn flips the facing once its animation ends.
            if(ready == 1) {
                setAction(idleAction);
                player.setFacingRight(!player.facingRight);
            }
        } else if(player.state == 26) {
            if(!downHeld) setAction(idleAction);
        } else if(player.state == 27) {
            // Block recoil 27 returns to crouching if down is still held.
            if(ready == 1) {
                if(downHeld) {
                    setAction(26);
                } else {
                    setAction(idleAction);
                }
            }
        } else if(player.state == 2 || player.state == 3) {
            if(ready == 1) setAction(nextAction);
        } else if(player.state == 4 || player.state == 5 || player.state == 100) {
            // Walking stops (3) on release or when the forward key is no longer held; up jumps as
            // from idle.
            if(leftReleased || rightReleased || (player.facingRight && !rightHeld) || (!player.facingRight && !leftHeld)) setAction(3);
            if(upHeld) {
                if(ledgeLeft && !player.facingRight) {
                    setAction(15);
                } else if(ledgeRight && player.facingRight) {
                    setAction(15);
                } else {
                    setAction(13);
                }
            }
        } else if(player.state == 6) {
            // Attack chain: a press on a chainable frame starts the next step at once; otherwise
            // the step is queued for when this animation ends. With comboLength 3 the chain runs
            // 6, 7, 8 and starts over at 6.
            if(actionPressed) {
                if(player.canChain) {
                    setAction(7);
                    player.frameIndex = 0;
                } else {
                    pendingTurn = wantsMove;
                    nextAction = 7;
                }
            }
            if(downHeld) setAction(26);
            if(ready == 1) {
                setAction(nextAction);
                if(pendingTurn) {
                    player.setFacingRight(!player.facingRight);
                    pendingTurn = false;
                }
            }
        } else if(player.state == 7) {
            if(actionPressed) {
                if(player.canChain) {
                    setAction(8);
                    player.frameIndex = 0;
                } else {
                    pendingTurn = wantsMove;
                    nextAction = 8;
                }
            }
            if(downHeld) setAction(26);
            if(ready == 1) {
                setAction(nextAction);
                if(pendingTurn) {
                    player.setFacingRight(!player.facingRight);
                    pendingTurn = false;
                }
            }
        } else if(player.state == 8) {
            if(actionPressed) {
                // Step 9 needs comboLength 4 or more; without it the press queues a new chain from
                // 6.
                if(comboLength >= 4) {
                    if(player.canChain) {
                        setAction(9);
                        player.frameIndex = 0;
                    } else {
                        pendingTurn = wantsMove;
                        nextAction = 9;
                    }
                } else {
                    pendingTurn = wantsMove;
                    nextAction = 6;
                }
            }
            if(downHeld) setAction(26);
            if(ready == 1) {
                setAction(nextAction);
                if(pendingTurn) {
                    player.setFacingRight(!player.facingRight);
                    pendingTurn = false;
                }
            }
        } else if(player.state == 9) {
            if(actionPressed) {
                // Step 10 needs comboLength 5 or more.
                if(comboLength >= 5) {
                    if(player.canChain) {
                        setAction(10);
                        player.frameIndex = 0;
                    } else {
                        pendingTurn = wantsMove;
                        nextAction = 10;
                    }
                } else {
                    pendingTurn = wantsMove;
                    nextAction = 6;
                }
            }
            if(downHeld) setAction(26);
            if(ready == 1) {
                setAction(nextAction);
                if(pendingTurn) {
                    player.setFacingRight(!player.facingRight);
                    pendingTurn = false;
                }
            }
        } else if(player.state == 10) {
            if(actionPressed) {
                // Step 11 needs comboLength 6.
                if(comboLength >= 6) {
                    if(player.canChain) {
                        setAction(11);
                        player.frameIndex = 0;
                    } else {
                        pendingTurn = wantsMove;
                        nextAction = 11;
                    }
                } else {
                    pendingTurn = wantsMove;
                    nextAction = 6;
                }
            }
            if(downHeld) setAction(26);
            if(ready == 1) {
                setAction(nextAction);
                if(pendingTurn) {
                    player.setFacingRight(!player.facingRight);
                    pendingTurn = false;
                }
            }
        } else if(player.state == 11) {
            if(actionPressed) {
                // The last step always loops back to 6.
                pendingTurn = wantsMove;
                nextAction = 6;
            }
            if(downHeld) setAction(26);
            if(ready == 1) {
                setAction(nextAction);
                if(pendingTurn) {
                    player.setFacingRight(!player.facingRight);
                    pendingTurn = false;
                }
            }
        } else if(player.state == 12) {
            if(ready == 1) {
                setAction(nextAction);
                if(pendingTurn) {
                    player.setFacingRight(!player.facingRight);
                    pendingTurn = false;
                }
            }
        } else if(player.state == 13 || player.state == 14 || player.state == 13 || player.state == 15) {
            // Jumps: fire starts the air attack 12 followed by the fall 16; up again during 13
            // gives 14; when the jump ends the hero falls (16).
            if(player.state != 15 && fireHeld) {
                setAction(12);
                nextAction = 16;
            }
            if(player.state == 13 && upPressed) setAction(14);
            if(ready == 1) setAction(16);
        } else if(player.state == 16) {
            if(fireHeld) {
                setAction(12);
                nextAction = 16;
            }
        } else if(player.state == 19 || player.state == 20 || player.state == 21) {
            // Landings 19 to 21 may steer the facing and then return to idle.
            if(leftHeld || rightHeld) player.setFacingRight(rightHeld);
            if(ready == 1) setAction(idleAction);
        } else if(player.state == 23) {
            if(ready == 1) setAction(idleAction);
        } else if(player.state == 24) {
            if(ready == 1) setAction(idleAction);
        } else if(player.state == 18) {
            // Recovery chains: 18 goes to 101, 102 to 103 to idle; 45 to 46, and 46 or 22 end the
            // level as failed.
            if(ready == 1) setAction(101);
        } else if(player.state == 102) {
            if(ready == 1) setAction(103);
        } else if(player.state == 103) {
            if(ready == 1) setAction(idleAction);
        } else if(player.state == 45) {
            if(ready == 1) setAction(46);
        } else if(player.state == 46 || player.state == 22) {
            if(ready == 1) endLevel(false);
        } else if(player.state == 34 || player.state == 35) {
            // Hanging on a ledge (34, 35): down or back drops (16), up or forward climbs (36),
            // fire does 37; 34 becomes 35 once it ends.
            if(downPressed || (player.facingRight && leftPressed) || (!player.facingRight && rightPressed)) setAction(16);
            if(upPressed || (player.facingRight && rightPressed) || (!player.facingRight && leftPressed)) setAction(36);
            if(firePressed) setAction(37);
            if(ready == 1 && player.state == 34) setAction(35);
        } else if(player.state == 36 || player.state == 37) {
            // Ledge climbs end in landing 19.
            if(ready == 1) setAction(19);
        } else if(player.state == 38 || player.state == 39) {
            // Under a ceiling: sideways input switches between 38 (still) and 39 (moving), facing
            // the held direction.
            if((player.state == 38 && (leftHeld || rightHeld))) {
                setAction(39);
                player.setFacingRight(rightHeld);
            } else if(player.state == 39 && ((player.facingRight && !rightHeld) ||( !player.facingRight && !leftHeld))) {
                setAction(38);
            } else if(upPressed) {
                // Up climbs over only if the two tiles above the hero's top are free of solid flag
                // 1, lifting the hero 36 pixels.
                if((CollisionMap.flags[ CollisionMap.indexAt(player.getPosX(), player.top - 1) ] & 1 ) == 0
                        && (CollisionMap.flags[ CollisionMap.indexAt(player.getPosX(), player.top - 1 - CollisionMap.tileHeight) ] & 1 ) == 0) {
                    setAction(13);
                    player.setPosY(player.getPosY() - 36);
                    player.updateBounds();
                }
            } else if(downPressed) {
                // Down drops the hero one tile.
                setAction(16);
                player.setPosY(player.getPosY() + CollisionMap.tileHeight);
                player.updateBounds();
            }
        } else if(player.state == 31 || player.state == 32) {
            if(ready == 1) setAction(idleAction);
        } else if(player.state == 28) {
            if(pushBlocks != null && pushBlockIndex >= 0) {
                Actor body = pushBlocks[pushBlockIndex];
                // Holding a block at rest: pulling needs two free tiles behind the hero, pushing
                // needs the tile beyond the block free; the block gets state 1 with pull action 29
                // or state 2 with push action 30.
                if(body.state == 0) {
                    int bodyIndex = CollisionMap.indexAt(player.getPosX(), player.getPosY() - 1);
                    int enemyIndex2 = CollisionMap.indexAt(body.getPosX(), body.getPosY() - 1);
                    if(cooldown <= 0 && leftHeld) {
                        pushBlockMovingRight[pushBlockIndex] = false;
                        if(player.facingRight) {
                            if( (CollisionMap.flags[bodyIndex - 1] & 1) == 0
                                    && (CollisionMap.flags[bodyIndex - 2] & 1) == 0 ) {
                                setPushBlockState(pushBlockIndex, 1);
                                setAction(29);
                                // Animating once right away starts the move in this frame.
                                player.animate(elapsedTicks);
                            }
                        } else {
                            if( (CollisionMap.flags[enemyIndex2 - 1] & 1) == 0 ) {
                                setPushBlockState(pushBlockIndex, 2);
                                setAction(30);
                                player.animate(elapsedTicks);
                            }
                        }
                    } else if(cooldown <= 0 && rightHeld) {
                        pushBlockMovingRight[pushBlockIndex] = true;
                        if(player.facingRight) {
                            if( (CollisionMap.flags[enemyIndex2 + 2] & 1) == 0 ) {
                                setPushBlockState(pushBlockIndex, 2);
                                setAction(30);
                                player.animate(elapsedTicks);
                            }
                        } else {
                            if( (CollisionMap.flags[bodyIndex + 1] & 1) == 0
                                    && (CollisionMap.flags[bodyIndex + 2] & 1) == 0 ) {
                                setPushBlockState(pushBlockIndex, 1);
                                setAction(29);
                                player.animate(elapsedTicks);
                            }
                        }
                    } else {
                        // With no direction held: up jumps, fire attacks, and a plate-triggered
                        // pan sends the hero back to action 0.
                        if(upHeld) {
                            setAction(13);
                        } else if(fireHeld) {
                            setAction(6);
                        } else if(dropTriggered) {
                            setAction(0);
                            dropTriggered = false;
                        }
                    }
                }
            }
        } else if(player.state == 29 || player.state == 30) {
            if(ready == 1) {
                // After a move the hero holds the block again and must wait 500 ms before the next
                // one.
                setAction(28);
                cooldown = 500;
            }
        } else if(player.state == 50) {
            // Grab intros: when the hero's intro ends, the enemy's animation is finished too and
            // both play the success or failure continuation; an unfinished sequence counts as
            // failed.
            if(ready == 1) {
                setAction(qteSucceeded ? 52 : 51);
                // Run the helper's current animation to its end.
                while(grabbedActor.animate(frameTicks));
                setAction(grabbedActor, qteSucceeded ? 30 : 31);
                if(!qteSucceeded) failQte();
            }
        } else if(player.state == 53) {
            if(ready == 1) {
                setAction(qteSucceeded ? 55 : 54);
                while(grabbedActor.animate(frameTicks));
                setAction(grabbedActor, qteSucceeded ? 27 : 28);
                if(!qteSucceeded) failQte();
            }
        } else if(player.state == 56) {
            if(ready == 1) {
                setAction(qteSucceeded ? 58 : 57);
                while(grabbedActor.animate(frameTicks));
                setAction(grabbedActor, qteSucceeded ? 27 : 28);
                if(!qteSucceeded) failQte();
            }
        } else if(player.state == 59) {
            if(ready == 1) {
                setAction(qteSucceeded ? 61 : 60);
                while(grabbedActor.animate(frameTicks));
                setAction(grabbedActor, qteSucceeded ? 34 : 35);
                if(!qteSucceeded) failQte();
            }
        } else if(player.state == 64 || player.state == 67 || player.state == 90) {
            // Boss intros (64, 67 and 90 for type 6, 77 and 80 for type 10, 71 and 74 for type 8)
            // follow the same pattern with their own continuations.
            if(ready == 1) {
                while(grabbedActor.animate(frameTicks));
                if(player.state == 64) {
                    setAction(qteSucceeded ? 65 : 66);
                    setAction(grabbedActor, qteSucceeded ? 38 : 39);
                } else if(player.state == 67) {
                    setAction(qteSucceeded ? 68 : 69);
                    setAction(grabbedActor, qteSucceeded ? 41 : 42);
                } else {
                    setAction(qteSucceeded ? 91 : 92);
                    setAction(grabbedActor, qteSucceeded ? 48 : 49);
                }
                if(!qteSucceeded) failQte();
            }
        } else if(player.state == 77 || player.state == 80) {
            if(ready == 1) {
                while(grabbedActor.animate(frameTicks));
                if(player.state == 77) {
                    setAction(qteSucceeded ? 78 : 79);
                    setAction(grabbedActor, qteSucceeded ? 28 : 29);
                } else {
                    setAction(qteSucceeded ? 81 : 82);
                    setAction(grabbedActor, qteSucceeded ? 31 : 32);
                }
                if(!qteSucceeded) failQte();
            }
        } else if(player.state == 71 || player.state == 74) {
            if(ready == 1) {
                while(grabbedActor.animate(frameTicks));
                if(player.state == 71) {
                    setAction(qteSucceeded ? 72 : 73);
                    setAction(grabbedActor, qteSucceeded ? 28 : 29);
                } else {
                    setAction(qteSucceeded ? 75 : 76);
                    setAction(grabbedActor, qteSucceeded ? 31 : 32);
                }
                if(!qteSucceeded) failQte();
            }
        } else if(player.state == 51 || player.state == 54
                || player.state == 57 || player.state == 60 ||
                player.state == 66 || player.state == 69 || player.state == 92 ||
                player.state == 73 || player.state == 76 || player.state == 79 || player.state == 82) {
            // Failure endings: after endGrab the hero takes 300 damage; 73, 79 and 92 leave the
            // hero facing the other way.
            if(ready == 1) {
                if(player.state == 73 || player.state == 79 || player.state == 92) {
                    player.setFacingRight(!player.facingRight);
                }
                endGrab();
                setAction(idleAction);
                applyDamage( 300 );
            }
        } else if(player.state == 52 || player.state == 55
                || player.state == 58 || player.state == 61 ||
                player.state == 65 || player.state == 68 || player.state == 91
                || player.state == 72 || player.state == 75 || player.state == 78 || player.state == 81) {
            // Success endings: grabs on ordinary enemies (52, 55, 58, 61) give 150 energy, the
            // last-life finishers 91, 75 and 81 empty it; the enemy's counter resets.
            if(ready == 1) {
                if(player.state == 61 || player.state == 72 || player.state == 75) {
                    player.setFacingRight(!player.facingRight);
                }
                if(player.state == 55 || player.state == 58
                        || player.state == 61 || player.state == 52) {
                    setEnergy(energy + 150);
                }
                if(player.state == 91 || player.state == 75 || player.state == 81 ) {
                    setEnergy(0);
                }
                grabbedActor.counter = 0;
                endGrab();
                setAction(idleAction);
            }
        } else if(player.state == 33) {
            if(ready == 1) setAction(idleAction);
        } else if(player.state == 43) {
            // On a climbable tile 43 holds still and 44 moves; sideways input moves along and up
            // jumps off.
            if(leftHeld || rightHeld) {
                player.setFacingRight(rightHeld);
                setAction(44);
            }
            if(upHeld) setAction(13);
        } else if(player.state == 44) {
            if((leftReleased || rightReleased) || (player.facingRight && !rightHeld) || (!player.facingRight && !leftHeld)) setAction(43);
            if(upHeld) setAction(13);
        } else if(player.state == 40) {
            // Clinging (40): up and down switch to 41 and 42 while held; pressing the facing
            // direction jumps and moves one tile that way, the other direction only turns.
            if(upHeld) setAction(41);
            if(downHeld) setAction(42);
            if(rightPressed) {
                if(player.facingRight) {
                    setAction(13);
                    player.setPosX(player.getPosX() + CollisionMap.tileWidth);
                    player.updateBounds();
                } else {
                    player.setFacingRight(true);
                }
            }
            if(leftPressed) {
                if(!player.facingRight) {
                    setAction(13);
                    player.setPosX(player.getPosX() - CollisionMap.tileWidth);
                    player.updateBounds();
                } else {
                    player.setFacingRight(false);
                }
            }
        } else if(player.state == 42) {
            if(!downHeld) setAction(40);
        } else if(player.state == 41) {
            if(!upHeld) setAction(40);
        } else if(ready == 1) {
            setAction(idleAction);
        }
        // Scripted key sequence: the expected key advances it, any other key ends the phase.
        if(grabbing && !qteFailed && !qteSucceeded) {
            byte step;
            // Key codes: 0 up, 1 down, 2 left, 3 right, 4 fire; each equals keyIcon's animation
            // index for that key.
            if((step = qteKeys[qteIndex]) == 0) {
                if(upPressed) {
                    advanceQte();
                } else if(leftPressed || downPressed || rightPressed || firePressed) {
                    failQte();
                }
            } else if(step == 2) {
                if(leftPressed) {
                    advanceQte();
                } else if(upPressed || downPressed || rightPressed || firePressed) {
                    failQte();
                }
            } else if(step == 3) {
                if(rightPressed) {
                    advanceQte();
                } else if(leftPressed || downPressed || upPressed || firePressed) {
                    failQte();
                }
            } else if(step == 1) {
                if(downPressed) {
                    advanceQte();
                } else if(leftPressed || upPressed || rightPressed || firePressed) {
                    failQte();
                }
            } else if(step == 4) {
                if(firePressed) {
                    advanceQte();
                } else if(leftPressed || downPressed || rightPressed || upPressed) {
                    failQte();
                }
            }
        }
        // The step comes from the animation's delta; oldX and oldY recover where this step
        // started.
        int width = player.getDeltaX();
        int height = player.getDeltaY();
        int origDx = width;
        int oldX = player.getPosX() - width;
        int oldY = player.getPosY() - height;
        // Room bounds keep the hero one tile inside the room; skipped during a grab, when both
        // fighters are placed directly.
        if(!grabbing) {
            if(oldX + width < CollisionMap.minX) {
                width = CollisionMap.minX - oldX;
            } else if(oldX + width > CollisionMap.maxX) {
                width = CollisionMap.maxX - oldX;
            }
            if(oldY + height < CollisionMap.minY) {
                height = CollisionMap.minY - oldY;
            } else if(oldY + height > CollisionMap.maxY) {
                height = CollisionMap.maxY - oldY;
            }
        }
        // A locked arena further clamps the hero to its rectangle.
        if(arenaLocked && !grabbing) {
            if(oldX + width < arenaLeft) {
                width = arenaLeft - oldX;
            } else if(oldX + width > arenaRight) {
                width = arenaRight - oldX;
            }
            if(oldY + height < arenaTop) {
                height = arenaTop - oldY;
            } else if(oldY + height > arenaBottom) {
                height = arenaBottom - oldY;
            }
        }
        boolean movingRight = width > 0;
        boolean movingDown = height > 0;
        // Leading edge in the direction of travel, used as the trace origin.
        int pointX = movingRight ? (player.left + player.width) : player.left;
        int pointY = movingDown ? (player.top + player.height) : player.top;
        int trace;
        if(!grabbing) {
            if(!isAttackAnim && width != 0) {
                // Horizontal trace on solid flag 1 across the hero's height; a positive result is
                // the hit tile's x, and the step is cut so the hero's half width rests against it.
                if((trace = CollisionMap.trace(
                        pointX,player.top, width, 0, 1, false, player.height)) > 0) {
                    width = (
                            movingRight ? trace - player.halfWidth : trace + CollisionMap.tileWidth + player.halfWidth)
                            - oldX;
                }
                // In the air, a flag-4 tile 40 pixels above the feet starts the wall cling 40.
                if(!player.onGround && (trace = CollisionMap.trace(
                        pointX, oldY - 40, width, 0, 4, false, player.height)) > 0) {
                    setAction(40);
                    width = trace - oldX;
                }
            }
            // Vertical trace: moving down onto a tile lands with the action matching the airborne
            // one (12 to 20, 17 to 22, 101 to 102, 15 to 21, else 19), snapped to the tile.
            if(!isAttackAnim && height != 0 && (trace = CollisionMap.trace(
                    player.left, pointY, 0, height - 1, 1, true,  player.width )) > 0) {
                if(height > 0) {
                    setAction(
                            player.state == 12 ? 20 :
                                    (player.state == 17 ? 22 :
                                            (player.state == 101 ? 102 :
                                                    (player.state == 15 ? 21 : 19
                                            ))));
                }
                height =  (movingDown ?
                        trace : trace + CollisionMap.tileHeight + player.height) - oldY;
            }
            // A flag-2 tile met while moving vertically catches the hero under a ceiling (38),
            // unless dying.
            if(player.state != 17 && player.state != 45 && player.state != 22 &&
                    height != 0 && (trace = CollisionMap.trace(
                    oldX, player.top, 0, height, 2, true, 1)) > 0) {
                setAction(38);
                height = trace + player.height - oldY;
            }
            // During a jump, a wall tile at head height with free tiles above it and behind it is
            // a ledge: the hero hangs on it (34).
            if((player.state == 13 || player.state == 14 || player.state == 13 || player.state == 15)
                    && (trace = CollisionMap.trace(
                    pointX, player.top, origDx, height, 1, false, CollisionMap.halfTileHeight >> 1)) > 0
                    && (CollisionMap.flags[CollisionMap.index - CollisionMap.mapWidth] & 1) == 0
                    && (CollisionMap.flags[CollisionMap.index + (movingRight ? -1 : 1) ] & 1) == 0) {
                setAction(34);
                height = CollisionMap.pixelY + player.height - oldY;
                width = (
                        movingRight ? trace - player.halfWidth : trace + CollisionMap.tileWidth + player.halfWidth) - oldX;
            }
            // Ledge flags from the decoder: 32 marks a ledge to the right, 16 to the left;
            // standing at one while facing it resets the key icon to the up key.
            ledgeRight = (CollisionMap.flags[
                    CollisionMap.indexAt( oldX, oldY - CollisionMap.halfTileHeight )] & 32 ) > 0 && player.facingRight;
            if(((ledgeLeft = (CollisionMap.flags[
                    CollisionMap.indexAt( oldX, oldY - CollisionMap.halfTileHeight )] & 16 ) > 0 && !player.facingRight)
                    || ledgeRight)
                    && keyIcon.getAnimationIndex() != 0) {
                keyIcon.setAnimation(0);
            }
            // Losing the ceiling while hanging drops the hero one and a half tiles.
            if(ceilingCheck && (trace = CollisionMap.trace(
                    oldX, player.top, 0, height, 2, true, 1)) < 0) {
                setAction(16);
                height = CollisionMap.tileHeight + CollisionMap.halfTileHeight;
            }
            // While clinging, a target tile without flag 4 ends the cling with a fall.
            if(height != 0 && checkDropTile
                    && (trace = (
                    CollisionMap.indexAt(oldX + width, oldY + height - 40))) > 0) {
                if((CollisionMap.flags[trace] & 4) == 0) {
                    setAction(16);
                }
            }
            // On the ground: no solid tile below starts a fall unless a climbable tile (flag 8) is
            // there, which starts climbing; solid ground while climbing returns to idle.
            if(!isAttackAnim && player.onGround && player.state != 45 && player.state != 46) {
                if(( trace= CollisionMap.trace( player.left,
                        oldY + CollisionMap.halfTileHeight, 0, height, 1, true, player.width )) < 0 ) {
                    if((trace = CollisionMap.trace( player.left,
                            oldY + CollisionMap.halfTileHeight, 0, height, 8, true, player.width )) < 0 ) {
                        setAction(16);
                    } else {
                        if(!onClimbable) {
                            setAction(43);
                        }
                    }
                } else {
                    if(onClimbable) {
                        setAction(idleAction);
                    }
                }
            }
        }
        moveActor(player, oldX + width, oldY + height );
        player.commitMove();
        // Tiles with flag 64 (decoder type 7 rectangles) kill an idle hero.
        if(isIdle() && ( CollisionMap.flags[
                CollisionMap.indexAt(player.getPosX(), player.getPosY() - 1)] & 64) > 0 ) {
            killPlayer();
        }
        // Take the first listed area that contains the player and remove it from the list.
        for (int i = frameCount - 1; i >= 0; i--) {
            if (Collision.pointInRect(player.getPosX(), player.getPosY(), frameXs[i],
                    frameYs[i] - frameHeights[i],
                    frameWidths[i], frameHeights[i])) {
                // The checkpoint becomes the respawn point used by the continue question.
                player.spawnX = frameXs[i];
                player.spawnY = frameYs[i];
                player.savedFacing = projFlip[i];
                frameCount--;
                projFlip[i] = projFlip[frameCount];
                frameHeights[i] = frameHeights[frameCount];
                frameWidths[i] = frameWidths[frameCount];
                frameXs[i] = frameXs[frameCount];
                frameYs[i] = frameYs[frameCount];
                break;
            }
        }
    }

	private static int frameTime;
	static boolean active;
	private static AnimatedSprite keyIcon;
	/**
	 * Grab sequence: keys to press, index of the next key, and length (2 to 4).
	 */
	private static byte[] qteKeys;
	private static int qteIndex;
	private static int qteLength;
	/**
	 * Arena lock set by setViewport: the camera keeps the given bounds and fighters inside it are
	 * clamped to a rectangle one tile within them.
	 */
	private static boolean arenaLocked;
	private static int arenaLeft;
	private static int arenaRight;
	private static int arenaTop;
	private static int arenaBottom;
	/**
	 * Set to 500 when a type 6 actor's animation reaches event 199.
	 */
	private static int bossDelay;

	// Moves on to the next key of the grab sequence, or finishes the sequence.
	private static void advanceQte() {
		if ( qteIndex < qteLength - 1 ) {
			qteIndex++;
			// keyIcon shows the next key to press.
			keyIcon.setAnimation( qteKeys[qteIndex] );
			return;
		}
		// Success costs the grabbed enemy a life; bosses use lives to count the finishing grabs
		// they still need.
		qteSucceeded = true;
		grabbedActor.lives--;
	}

	private static void failQte() {
		// updateHero plays the failure ending when the intro animation finishes.
		qteSucceeded = false;
		qteFailed = true;
	}

	// Puts the player and the grabbed actor back after a grab.
	private void endGrab() {
		// Ordinary enemies and the hero return to where they stood before the grab; bosses (types
		// 6, 8, 10) keep their x, shifted together just enough to stay inside the arena.
		if ( grabbedActor.type != 10 && grabbedActor.type != 8 && grabbedActor.type != 6 ) {
			placeActor( player, playerStartX, playerStartY );
			placeActor( grabbedActor, targetStartX, targetStartY );
		} else {
			int dx = 0;
			int minX = Math.min( player.getPosX(), grabbedActor.getPosX() );
			int maxX = Math.max( player.getPosX(), grabbedActor.getPosX() );
			if ( minX < arenaLeft ) {
				dx = arenaLeft - minX;
			} else if ( maxX > arenaRight ) {
				dx = arenaRight - maxX;
			}
			placeActor( player, player.getPosX() + dx, playerStartY );
			placeActor( grabbedActor, grabbedActor.getPosX() + dx, targetStartY );
		}
		// Camera input unlocks and the view snaps back to normal following.
		Camera.lockInput = false;
		Camera.tracking = false;
		updateCamera();
		Camera.tracking = true;
	}

	public static void placeActor( Actor a, int mx, int my ) {
		a.setPosX( mx );
		a.setPosY( my );
		a.updateBounds();
	}

	// Splits a flat buffer into 34 rows of 16 bytes.
	private static byte[][] toRows( byte[] data ) {
		// The source must hold at least 34 * 16 = 544 bytes.
		byte[][] rows = new byte[34][];
		for ( int row = 0; row < 34; row++ ) {
			rows[row] = new byte[16];
		}
		int pos = 0;
		for ( int row = 0; row < 34; row++ ) {
			for ( int col = 0; col < 16; col++ ) {
				rows[row][col] = data[pos++];
			}
		}
		return rows;
	}

	private static boolean isFacingPlayer( Actor a ) {
		// True when a faces the hero: facing right while left of the hero, or facing left
		// otherwise, including equal x.
		if ( a.getPosX() < player.getPosX() ) {
			return a.facingRight;
		}
		if ( !a.facingRight ) {
			return true;
		}
		return false;
	}

	private void updateActors() {
		// Every level actor per frame: falling out, respawning, animation-end follow-ups, movement
		// with collision, deadly tiles, grabs, hits both ways and AI sensing.
		for ( int idx = actorCount - 1; idx >= 0; idx-- ) {
			Actor a;
			// An actor that falls to the bottom bound is removed.
			if ( ( a = actors[idx] ).getPosY() >= CollisionMap.maxY ) {
				removeActor( a );
			} else if ( !a.alive ) {
				// A dead actor with respawns counts down, then returns at its spawn point with a
				// fresh setup and AI state 30; outside map 10 each return costs a life.
				a.respawnTimer -= elapsedTicks;
				if ( a.respawnTimer <= 0 ) {
					if ( CollisionMap.mapNumber != 10 ) {
						a.lives--;
					}
					a.alive = true;
					a.setAnimation( 3 );
					a.setPosX( a.spawnX );
					a.setPosY( a.spawnY );
					initType( a );
					setAiTable( a );
					updateState( a, 30 );
				}
			} else if ( a.brain.getCurrent() != 12 ) {
				a.inArena = false;
				if ( arenaLocked ) {
					// Membership in a locked arena decides whether the arena clamp below applies.
					a.inArena = Collision.pointInRect( a.getPosX(), a.getPosY(), arenaLeft, arenaTop, arenaRight - arenaLeft, arenaBottom - arenaTop );
				}
				boolean finished;
				// The grabbed enemy animates on frameTicks like the hero; all others freeze with
				// elapsedTicks during a grab.
				if ( finished = !a.animate( a.equals( grabbedActor ) ? frameTicks : elapsedTicks ) ) {
					// Follow-ups when an animation ends: 16 kills type 0 or leads to 18, 14 to 21,
					// 15 to 20, 20 to idle, 17 to death; animate(0) refreshes finished for the new
					// animation.
					if ( a.state == 16 ) {
						if ( a.type == 0 ) {
							updateState( a, 12 );
						} else {
							setAction( a, 18 );
							finished = !a.animate( 0 );
						}
					} else if ( a.state == 14 ) {
						setAction( a, 21 );
						finished = !a.animate( 0 );
					} else if ( a.state == 15 ) {
						setAction( a, 20 );
						finished = !a.animate( 0 );
					} else if ( a.state == 20 ) {
						updateState( a, 1 );
					} else if ( a.state == 17 ) {
						updateState( a, 12 );
					}
					// Per-type follow-ups: type 4's 25 leads to 26, type 0's 5 and 6 to the fall
					// 38 and 39 to death, type 8's 26 turns it around.
					if ( a.type == 4 ) {
						if ( a.state == 25 ) {
							setAction( a, 26 );
							finished = !a.animate( 0 );
						}
					} else if ( a.type == 0 ) {
						if ( a.state != 6 && a.state != 5 ) {
							if ( a.state == 39 ) {
								updateState( a, 12 );
							}
						} else {
							setAction( a, 38 );
							finished = !a.animate( 0 );
						}
					} else if ( a.type == 8 && a.state == 26 ) {
						a.setFacingRight( !a.facingRight );
						updateState( a, 1 );
					}
				}

				// clamp the step to the map, the arena and the tiles
				int dx = a.getDeltaX();
				int dy = a.getDeltaY();
				int baseX = a.getPosX() - dx;
				int baseY = a.getPosY() - dy;
				if ( !grabbing ) {
					if ( baseX + dx < CollisionMap.minX ) {
						dx = CollisionMap.minX - baseX;
					} else if ( baseX + dx > CollisionMap.maxX ) {
						dx = CollisionMap.maxX - baseX;
					}
					if ( baseY + dy < CollisionMap.minY ) {
						dy = CollisionMap.minY - baseY;
					} else if ( baseY + dy > CollisionMap.maxY ) {
						dy = CollisionMap.maxY - baseY;
					}
				}
				if ( a.inArena && arenaLocked && !grabbing ) {
					if ( baseX + dx < arenaLeft ) {
						dx = arenaLeft - baseX;
					} else if ( baseX + dx > arenaRight ) {
						dx = arenaRight - baseX;
					}
					if ( baseY + dy < arenaTop ) {
						dy = arenaTop - baseY;
					} else if ( baseY + dy > arenaBottom ) {
						dy = arenaBottom - baseY;
					}
				}
				boolean movingRight = dx > 0;
				boolean movingDown = dy > 0;
				int edgeX = movingRight ? a.left + a.width : a.left;
				int edgeY = movingDown ? a.top + a.height : a.top;
				if ( !grabbing ) {
					int hitX;
					// Wall trace as for the hero, stopping the actor's half width from the hit
					// tile.
					if ( dx != 0 && ( hitX = CollisionMap.trace( edgeX, a.top, dx, dy, 1, false, a.height ) ) > 0 ) {
						dx = ( movingRight ? hitX - a.halfWidth : hitX + CollisionMap.tileWidth + a.halfWidth ) - baseX;
					}
					int hitY;
					// Landing while moving down: 18 lands as 17, the fall 38 ends in AI state 5,
					// 21 lands as 15, and a thrown 40 bursts into flyers and an effect and dies.
					if ( dy != 0 && ( hitY = CollisionMap.trace( a.left, edgeY, 0, dy, 1, true, a.width ) ) > 0 && dy > 0 ) {
						dy = ( movingDown ? hitY : hitY + CollisionMap.tileHeight + a.height ) - baseY;
						if ( a.state == 18 ) {
							setAction( a, 17 );
						} else if ( a.state == 38 ) {
							updateState( a, 5 );
						} else if ( a.state == 21 ) {
							setAction( a, 15 );
						} else if ( a.state == 40 ) {
							spawnFlyers( a.getPosX(), baseY + dy, 35 );
							addEffect( a.getPosX(), baseY + dy, Assets.effectSprites.library, a.type == 0 ? 6 : 5, player.facingRight );
							updateState( a, 12 );
						}
					}
					// Ordinary actors walking off a ledge start falling (38); bosses 6, 8 and 10
					// never fall.
					if ( a.type != 8 && a.type != 6 && a.type != 10 && a.onGround && a.state != 17
							&& CollisionMap.trace( a.left, baseY + 1, 0, dy, 1, true, a.width ) < 0 ) {
						if ( a.state == 17 ) {
							setAction( a, 18 );
						} else {
							setAction( a, 38 );
						}
					}
				}
				placeActor( a, baseX + dx, baseY + dy );
				a.commitMove();

				int state = a.brain.getCurrent();
				boolean vulnerable;
				// Vulnerable unless hurt or in a death, grab or block state; a vulnerable actor on
				// a flag-64 tile dies.
				if ( ( vulnerable = a.hurtTimer <= 0 && state != 10 && state != 29 && state != 30 && state != 28 && state != 12 )
						&& ( CollisionMap.flags[CollisionMap.indexAt( a.getPosX(), a.getPosY() )] & 0x40 ) > 0 ) {
					updateState( a, 10 );
					if ( a.type == 0 ) {
						setAction( a, 39 );
					}
				} else {
					// Near: within 3 tiles across and 5 tiles up or down.
					boolean nearPlayer = Math.abs( a.getPosX() - player.getPosX() ) < CollisionMap.tileWidth * 3
							&& Math.abs( a.getPosY() - player.getPosY() ) < CollisionMap.tileHeight * 5;
					boolean facingPlayer = isFacingPlayer( a );
					// playerFacing is true when the hero faces this actor.
					boolean playerFacing = a.getPosX() < player.getPosX() ? !player.facingRight : player.facingRight;
					// A grab starts on the up key when no dialog runs, the actor is weakened and
					// grabbable, within 3 tiles on the same row, both face each other, and the
					// hero stands idle on the ground.
					if ( dialogState == STATE_INIT && a.type != 5 && a.type != 7 && a.type != 9 && !grabbing && a.weakened && upPressed
							&& ( Math.abs( a.getPosX() - player.getPosX() ) < CollisionMap.tileWidth * 3 && Math.abs( a.getPosY() - player.getPosY() ) < CollisionMap.tileHeight )
							&& player.onGround && isIdle() && facingPlayer && playerFacing && state != 29 && state != 10 && state != 12 && player.state != 33
							&& player.state != 31 && player.state != 32 ) {
						// start a grab: pick the actions and the length of the key sequence
						qteLength = 3;
						updateState( a, 29 );
						if ( a.type == 4 ) {
							setAction( a, 29 );
						} else if ( a.type != 1 && a.type != 2 ) {
							if ( a.type == 0 ) {
								setAction( a, 26 );
								qteLength = 2;
							} else if ( a.type == 3 ) {
								setAction( a, 33 );
							} else if ( a.type == 6 ) {
								if ( CollisionMap.mapNumber == 1 ) {
									setAction( a, 47 );
								} else if ( CollisionMap.mapNumber == 2 ) {
									setAction( a, 37 );
								} else {
									// Type 6 on later maps: a 3-key grab while lives remain, the
									// 4-key finishing grab on the last life; types 8 and 10 do the
									// same.
									setAction( a, a.lives > 1 ? 37 : 40 );
									qteLength = a.lives > 1 ? 3 : 4;
								}
							} else if ( a.type == 8 ) {
								if ( CollisionMap.mapNumber == 6 ) {
									setAction( a, 27 );
								} else if ( CollisionMap.mapNumber == 8 ) {
									setAction( a, a.lives > 1 ? 27 : 30 );
									qteLength = a.lives > 1 ? 3 : 4;
								}
							} else if ( a.type == 10 ) {
								setAction( a, a.lives > 1 ? 27 : 30 );
								qteLength = a.lives > 1 ? 3 : 4;
							}
						} else {
							setAction( a, 26 );
							// Types 1 and 2 use a 2-key grab with animation 26.
							qteLength = 2;
						}
						grabbedActor = a;
						qteKeys = new byte[qteLength];
						int previousKey = -1;
						for ( int k = 0; k < qteLength; k++ ) {
							int key;
							// never the same key twice in a row
							while ( ( key = Math.abs( random.nextInt() % 5 ) ) == previousKey ) {}
							qteKeys[k] = (byte) key;
							previousKey = key;
						}
						playerStartX = player.getPosX();
						playerStartY = player.getPosY();
						targetStartX = a.getPosX();
						targetStartY = a.getPosY();
						// Both fighters stand at the midpoint of their x positions, at the enemy's
						// height.
						int midX = a.getPosX() + player.getPosX() >> 1;
						a.setPosX( midX );
						player.setPosX( midX );
						player.setPosY( a.getPosY() );
						qteIndex = 0;
						keyIcon.setAnimation( qteKeys[qteIndex] );
						grabbing = true;
						if ( a.type == 4 ) {
							setAction( 50 );
						} else if ( a.type != 1 && a.type != 2 ) {
							if ( a.type == 0 ) {
								setAction( 56 );
							} else if ( a.type == 3 ) {
								setAction( 59 );
							} else if ( a.type == 6 ) {
								if ( CollisionMap.mapNumber == 1 ) {
									setAction( 90 );
								} else if ( CollisionMap.mapNumber == 2 ) {
									setAction( 64 );
								} else {
									setAction( a.lives > 1 ? 64 : 67 );
								}
							} else if ( a.type == 8 ) {
								if ( CollisionMap.mapNumber == 6 ) {
									setAction( 71 );
								} else if ( CollisionMap.mapNumber == 8 ) {
									setAction( a.lives > 1 ? 71 : 74 );
								}
							} else if ( a.type == 10 ) {
								setAction( a.lives > 1 ? 77 : 80 );
							}
						} else {
							setAction( 53 );
						}
						qteSucceeded = false;
						qteFailed = false;
						// Camera input locks and the screen flashes for one frame.
						Camera.lockInput = true;
						flashScreen( 1, 16777215 );
					} else if ( !grabbing || !a.equals( grabbedActor ) ) {
						// The hero's attack box on an active frame reaches a vulnerable, hittable
						// actor.
						if ( !grabbing && vulnerable && player.attackFrame > 0 && a.type != 5 && a.type != 9 && a.type != 7 && Collision.intersects( player.getPosX()
								+ player.attackBox[0], player.getPosY() + player.attackBox[1], player.attackBox[2], player.attackBox[3], a.left, a.top, a.width, a.height ) ) {
							// the player's attack reaches this actor
							boolean blocked = false;
							int center;
							// hitPoint packs the contact point with x in the high 16 bits and y in
							// the low 16.
							int hitX = ( center = Collision.hitPoint( player.getPosX() + player.attackBox[0], player.getPosY() + player.attackBox[1], player.attackBox[2],
									player.attackBox[3], a.left, a.top, a.width, a.height ) ) >> 16;
							int hitY = center & 0xffff;
							// Enemies that face the hero and are not already in state 11 may
							// block.
							boolean canBlock = facingPlayer && state != 11;
							if ( a.type == 4 ) {
								if ( canBlock && a.state != 6 ) {
									int roll;
									// Type 4: a roll of 0 or 1 out of 8 (1 in 4) blocks with a
									// spark and state 27, 2 or 3 (another 1 in 4) blocks with
									// state 28.
									if ( ( roll = random.nextInt() & 7 ) <= 1 ) {
										addEffect( hitX, hitY, Assets.effectSprites.library, 2, player.facingRight );
										updateState( a, 27 );
										blocked = true;
									} else if ( roll <= 3 ) {
										updateState( a, 28 );
										blocked = true;
									}
								}
							} else if ( a.type == 3 ) {
								// Type 3 blocks 1 in 4 hits with state 28.
								if ( canBlock && ( random.nextInt() & 7 ) <= 1 ) {
									updateState( a, 28 );
									blocked = true;
								}
							} else if ( a.type == 6 ) {
								if ( canBlock && a.state != 1 ) {
									// Type 6 blocks half of ground attacks and all of them in
									// state 26, and always blocks air attacks 12 and 20 with state
									// 27.
									int roll = random.nextInt() & 1;
									if ( player.state != 12 && player.state != 20 ) {
										if ( roll == 0 || a.state == 26 ) {
											updateState( a, 28 );
											blocked = true;
										}
									} else {
										updateState( a, 27 );
										blocked = true;
									}
								}
							} else if ( a.type == 10 ) {
								// Type 10 blocks 5 in 8 ground attacks and every air attack.
								if ( canBlock && ( ( random.nextInt() & 7 ) < 5 || player.state == 12 || player.state == 20 ) ) {
									updateState( a, 27 );
									blocked = true;
								}
							} else if ( a.type == 8 && canBlock
									&& ( a.facingRight && a.getPosX() < player.getPosX() || !a.facingRight && a.getPosX() > player.getPosX() ) ) {
								updateState( a, 27 );
								blocked = true;
							}
							if ( !blocked ) {
								// A landed hit raises the combo and shows it for a second; outside
								// phase 0 the hero's damage is doubled.
								displayedCombo = ++comboCount;
								comboTimer = 1000;
								addEffect( hitX, hitY, Assets.effectSprites.library, 0, a.facingRight );
								setHealth( a, a.health - ( phase == 0 ? player.damage : player.damage << 1 ) );
								// An enemy already in state 11 is finished with flyers worth 35
								// plus 15 per combo hit; outside phase 0 ordinary enemies are
								// knocked into state 11; otherwise they die at 0 health or react,
								// with the airborne variant in the air.
								if ( state == 11 ) {
									spawnFlyers( a.getPosX(), a.getPosY(), 35 + 15 * comboCount );
									addEffect( a.getPosX(), a.getPosY(), Assets.effectSprites.library, a.type == 0 ? 6 : 5, player.facingRight );
									updateState( a, 12 );
								} else if ( phase != 0 && a.type != 8 && a.type != 6 && a.type != 10 ) {
									updateState( a, 11 );
								} else if ( a.health <= 0 ) {
									boolean wasOnGround = a.onGround;
									updateState( a, 10 );
									if ( !wasOnGround ) {
										setAction( a, 18 );
									}
								} else {
									boolean wasOnGround = a.onGround;
									updateState( a, 7 );
									if ( !wasOnGround ) {
										setAction( a, 14 );
									}
								}
								// 100 ms of flash and invulnerability on the enemy.
								a.flashTimer = 100;
								a.hurtTimer = 100;
								// Impact effect chosen by the hero's attack step.
								if ( player.state != 6 && player.state != 10 ) {
									if ( player.state != 7 && player.state != 9 ) {
										addEffect( hitX, hitY, Assets.effectSprites.library, 9, !player.facingRight );
									} else {
										addEffect( hitX, hitY, Assets.effectSprites.library, 8, !player.facingRight );
									}
								} else {
									addEffect( hitX, hitY, Assets.effectSprites.library, 7, !player.facingRight );
								}
								player.hit = true;
								player.flashTimer = 100;
							} else {
								// A blocked hit resets the combo; bosses 8 and 10 show a spark.
								comboCount = 0;
								if ( a.type == 10 || a.type == 8 ) {
									addEffect( hitX, hitY, Assets.effectSprites.library, 2, !player.facingRight );
								}
							}
						} else {
							// Otherwise the actor's own attack box on an active frame may hit an
							// idle hero.
							boolean touching = Collision.intersects( a.getPosX() + a.attackBox[0], a.getPosY() + a.attackBox[1], a.attackBox[2], a.attackBox[3], player.left,
									player.top, player.width, player.height );
							if ( isIdle() && a.attackFrame > 0 ) {
								// this actor's attack reaches the player
								int center;
								int hitX = ( center = Collision.hitPoint( a.getPosX() + a.attackBox[0], a.getPosY() + a.attackBox[1], a.attackBox[2],
										a.attackBox[3], player.left, player.top, player.width, player.height ) ) >> 16;
								int hitY = center & 0xffff;
								// Unless crouching, the hero is hit: action 24 when both face the
								// same way, 23 otherwise, and damage; a type 6 in state 35 knocks
								// the hero into 18.
								if ( player.state != 26 && player.state != 27 && touching ) {
									if ( a.type == 6 ) {
										if ( a.state != 35 ) {
											if ( a.state == 33 && CollisionMap.mapNumber == 1 ) {
												addEffect( hitX, hitY, Assets.effectSprites.library, 0, player.facingRight );
												setAction( player.facingRight == a.facingRight ? 24 : 23 );
											} else {
												addEffect( hitX, hitY, Assets.effectSprites.library, 0, player.facingRight );
												setAction( player.facingRight == a.facingRight ? 24 : 23 );
											}
										} else {
											addEffect( hitX, hitY, Assets.effectSprites.library, 0, player.facingRight );
											setAction( 18 );
										}
									} else {
										addEffect( hitX, hitY, Assets.effectSprites.library, 0, player.facingRight );
										setAction( player.facingRight == a.facingRight ? 24 : 23 );
									}
									applyDamage( a.damage );
									a.flashTimer = 100;
									a.hit = true;
									player.flashTimer = 100;
								} else if ( player.state == 26 && touching ) {
									if ( a.type == 8 && a.state == 6 ) {
										setAction( player.facingRight == a.facingRight ? 24 : 23 );
										applyDamage( a.damage );
										a.flashTimer = 100;
										a.hit = true;
										player.flashTimer = 100;
									} else {
										addEffect( hitX, hitY, Assets.effectSprites.library, 2, player.facingRight );
										setAction( 27 );
										if ( player.facingRight && a.getPosX() < player.getPosX() || !player.facingRight && a.getPosX() > player.getPosX() ) {
											player.setFacingRight( !player.facingRight );
										}
									}
								}
							}
							// feed the AI with what the actor sees
							if ( a.alertTimer > 0 ) {
								// alertTimer counts down from the 2000 set by updateState; marks
								// 11 to 14 are set below 1500, 1000, 500 and 0 ms.
								a.alertTimer -= elapsedTicks;
								if ( a.alertTimer < 1500 ) {
									a.brain.mark( 11 );
								}
								if ( a.alertTimer < 1000 ) {
									a.brain.mark( 12 );
								}
								if ( a.alertTimer < 500 ) {
									a.brain.mark( 13 );
								}
								if ( a.alertTimer < 0 ) {
									a.brain.mark( 14 );
								}
							}
							if ( nearPlayer ) {
								a.brain.mark( 8 );
							}
							// Mark 15 while the hero is busy or hurt.
							if ( !isIdle() ) {
								a.brain.mark( 15 );
							}
							// Mark 5 when the hero is off this row or beyond 12 tiles (not in AI
							// state 3); otherwise the tile one step toward the hero decides: 2
							// wall, 3 gap below, 4 open floor.
							if ( !( Math.abs( a.getPosY() - player.getPosY() ) < CollisionMap.tileHeight && Math.abs( a.getPosX() - player.getPosX() ) < CollisionMap.tileWidth * 12 )
									&& a.brain.getCurrent() != 3 ) {
								a.brain.mark( 5 );
							} else {
								boolean playerOnRight = player.getPosX() > a.getPosX();
								int aheadX = playerOnRight ? a.left + a.width + CollisionMap.tileWidth : a.left - CollisionMap.tileWidth;
								int footY = a.getPosY() - 1;
								if ( ( CollisionMap.flags[CollisionMap.indexAt( aheadX, footY )] & 1 ) > 0 ) {
									a.brain.mark( 2 );
								} else if ( ( CollisionMap.flags[CollisionMap.indexAt( aheadX, footY + 2 )] & 1 ) == 0 ) {
									a.brain.mark( 3 );
								} else {
									a.brain.mark( 4 );
								}
							}
							int farDistance = Math.abs( a.getPosX() - player.getPosX() );
							int farMin = CollisionMap.tileWidth * 6;
							int farMax = CollisionMap.tileWidth << 3;
							// Mark 6 at 6 to 8 tiles and mark 7 at 3 to 6 tiles, both on the same
							// row; mark 1 when the animation just ended.
							if ( farDistance >= farMin && farDistance <= farMax && Math.abs( a.getPosY() - player.getPosY() ) < CollisionMap.tileHeight ) {
								a.brain.mark( 6 );
							}
							int nearDistance = Math.abs( a.getPosX() - player.getPosX() );
							int nearMin = CollisionMap.tileWidth * 3;
							int nearMax = CollisionMap.tileWidth * 6;
							if ( nearDistance >= nearMin && nearDistance <= nearMax && Math.abs( a.getPosY() - player.getPosY() ) < CollisionMap.tileHeight ) {
								a.brain.mark( 7 );
							}
							if ( finished ) {
								a.brain.mark( 1 );
							}
							int decision;
							// brain.advance picks a new AI state from the marks; 0 or less keeps
							// the current one, and types 5, 7 and 9 never decide.
							if ( !fullScreenPanel && a.type != 5 && a.type != 7 && a.type != 9 && ( decision = a.brain.advance() ) > 0 ) {
								updateState( a, decision );
							}
							if ( a.type == 6 ) {
								readFrameEvent( a );
								if ( frameEvent[0] == 199 ) {
									bossDelay = 500;
								}
							}
						}
					}
				}
			}
		}
	}

	// === Variaveis estaticas ===










	/** Indica se o jogador esta ao alcance de um inimigo com que pode interagir. */
	private static boolean inReach;




	// === Variaveis de estado de jogo ===

	private static boolean cameraOnPlayer;

	/**
	 * True while the camera pans to a lever's gate; zone limits are ignored meanwhile.
	 */
	private static boolean cameraOnSwitch;

	// === Variaveis de estado de interruptores e inimigos ===

	/** Flags de marcador ativado por uma zona. */
	private static boolean[] markerFlagsA;

	/** Flags de marcador para remocao. */
	private static boolean[] markerFlagsB;


	private static void removeActor(Actor actor){
        // Swaps the actor with the last live one and shrinks the count, so list order is not kept.
        int idx=-1;
        for(int i=actorCount-1;i>=0;i--)
            if(actors[i].equals(actor)){idx=i;break;}
        if(idx>=0){
            actorCount--;
            if(actorCount>0){Actor t=actors[idx];actors[idx]=actors[actorCount];actors[actorCount]=t;}
        }
    }
	/**
	 * Define a animacao de um actor e se esta pode ser interrompida.
	 * Depende do tipo de actor para decidir que estados nao sao interrompiveis.
	 */
	public static void setAction(Actor actor, int state)
	{
		actor.setAnimation(state);
		// Falls, hits and thrown states are never interruptible; each type adds its own.
		actor.interruptible = (state != 38 && state != 14 && state != 16 && state != 18 && state != 21 && state != 40);

		// Ajustar interruptible por tipo de actor
		if (actor.type == 4)
		{
			actor.interruptible &= (state != 6);
		}
		else if (actor.type == 1 || actor.type == 2)
		{
			actor.interruptible &= (state != 26);
		}
		else if (actor.type == 0)
		{
			actor.interruptible &= (state != 26 && state != 5 && state != 6 && state != 27 && state != 28 && state != 6 && state != 5 && state != 39);
		}
		else if (actor.type == 6)
		{
			actor.interruptible &= (state != 3 && state != 37 && state != 41 && state != 44 && state != 48);
		}
		else if (actor.type == 5)
		{
			actor.interruptible &= (state != 1 && state != 4);
		}
		else if (actor.type == 7)
		{
			actor.interruptible &= (state != 0 && state != 1 && state != 2);
		}
		else if (actor.type == 10)
		{
			actor.interruptible &= (state != 28);
		}
		else if (actor.type == 8)
		{
			actor.interruptible &= (state != 33);
		}
	}

	/**
	 * Adiciona um novo actor ao array actors[].
	 * Inicializa as constantes do tipo (dimensoes, vida, dano, imagem) conforme a classe.
	 * Redimensiona o array se necessario.
	 */
	public final Actor addActor(int actorType, int actorClass, int x, int y)
	{
		// initType below reads this type's sprite library, so the type's sprite set must already
		// be loaded.
		Actor actor = new Actor();
		actor.id = (byte) actorType;
		actor.type = (byte) actorClass;
		actor.alive = true;
		actor.setPosX(x);
		actor.setPosY(y);
		actor.spawnX = (short) x;
		actor.spawnY = (short) y;

		// Inicializar constantes por classe de actor
		initType(actor);

		// Definir a tabela de estados da IA correspondente ao tipo
		setAiTable(actor);

		// Inicializar ou redimensionar o array de actores
		if (actors == null)
		{
			// The array starts at 16 and doubles when full; updateState(actor, 1) puts the actor
			// in idle before it counts.
			actors = new Actor[ACTOR_INIT];
			actorCount = 0;
		}

		if (actorCount == actors.length)
		{
			Actor[] newActors = new Actor[actors.length << 1];
			System.arraycopy(actors, 0, newActors, 0, actors.length);
			actors = newActors;
		}

		actors[actorCount] = actor;

		updateState(actor, 1);

		actorCount++;

		return actor;
	}

	/**
	 * Seleciona a tabela de estados da IA para o tipo de actor.
	 */
	private void setAiTable(Actor actor)
	{
		// Types without their own table (1, 2, 5, 7, 9) use baseAi.
		if (actor.type == 4)
		{
			actor.brain.setTable(actor4Ai);
		}
		else if (actor.type == 3)
		{
			actor.brain.setTable(actor3Ai);
		}
		else if (actor.type == 0)
		{
			actor.brain.setTable(actor0Ai);
		}
		else if (actor.type == 6)
		{
			actor.brain.setTable(actor6Ai);
		}
		else if (actor.type == 8)
		{
			actor.brain.setTable(actor8Ai);
		}
		else if (actor.type == 10)
		{
			actor.brain.setTable(actor10Ai);
		}
		else
		{
			actor.brain.setTable(baseAi);
		}
	}

	/**
	 * Inicializa as constantes fisicas e de gameplay de um actor por tipo.
	 */
	private static void initType(Actor actor)
	{
		// Hit box, health, damage, sprite library and lives per type; bosses 6, 8 and 10 get
		// several lives, each consumed by a finishing grab.
		switch (actor.type)
		{
			case 0:
				actor.width = 24;
				actor.height = 40;
				actor.health = 200;
				actor.damage = 50;
				actor.setLibrary(Assets.actor0Sprites.library);
				actor.lives = 1;
				break;

			case 1:
			case 2:
				// Type 1 is the weaker variant: 320 health and 100 damage against 750 and 150.
				boolean weaker = (actor.type == 1);
				actor.width = 30;
				actor.height = 60;
				actor.health = weaker ? 320 : 750;
				actor.damage = weaker ? 100 : 150;
				actor.setLibrary(weaker ? Assets.actor1Sprites.library : Assets.actor2Sprites.library);
				actor.lives = 1;
				break;

			case 3:
				actor.width = 30;
				actor.height = 50;
				actor.health = 700;
				actor.damage = 100;
				actor.setLibrary(Assets.actor3Sprites.library);
				actor.lives = 1;
				break;

			case 4:
				actor.width = 30;
				actor.height = 50;
				actor.health = 800;
				actor.damage = 100;
				actor.setLibrary(Assets.actor4Sprites.library);
				actor.lives = 1;
				break;

			case 5:
				actor.width = 30;
				actor.height = 50;
				actor.setLibrary(Assets.actor5Sprites.library);
				// Types 5, 7 and 9 get very high health and keep their default damage; the hit
				// code leaves them out anyway.
				actor.health = 100000;
				break;

			case 6:
				actor.width = 30;
				actor.height = 50;
				actor.health = 500;
				actor.damage = 100;
				actor.setLibrary(Assets.actor6Sprites.library);
				// Type 6 lives: 1 on map 1, 2 on map 2, 4 elsewhere.
				actor.lives = (CollisionMap.mapNumber == 1) ? 1
				          : (CollisionMap.mapNumber == 2) ? 2 : 4;
				break;

			case 7:
				actor.width = 30;
				actor.height = 50;
				actor.setLibrary(Assets.actor7Sprites.library);
				actor.health = 100000;
				break;

			case 8:
				actor.width = 30;
				actor.height = 60;
				actor.health = 500;
				actor.damage = 200;
				actor.setLibrary(Assets.actor8Sprites.library);
				actor.lives = (CollisionMap.mapNumber == 6) ? 3 : 4;
				break;

			case 9:
				actor.width = 30;
				actor.height = 50;
				actor.setLibrary(Assets.actor9Sprites.library);
				actor.health = 100000;
				break;

			case 10:
				actor.width = 30;
				actor.height = 50;
				actor.health = 500;
				actor.damage = 300;
				actor.setLibrary(Assets.actor10Sprites.library);
				actor.lives = 4;
				break;
		}

		// Calcular meias dimensoes e posicao da hitBox
		actor.halfWidth = (short) (actor.width >> 1);
		actor.halfHeight = (short) (actor.height >> 1);
		actor.left = (short) (actor.getPosX() - actor.halfWidth);
		actor.top = (short) (actor.getPosY() - actor.height);
		// weakened is cleared; setHealth sets it again once health drops below 200.
		actor.weakened = false;
	}

	/** Capacidade inicial do array de actores. */
	private static final int ACTOR_INIT = 16;

	/** Encontra o ultimo actor adicionado com o ID especificado. */
	public static Actor findActor(int actorType)
	{
		// Searches from the end, so the most recently added match wins.
		for (int i = actorCount - 1; i >= 0; --i)
		{
			if (actors[i].id == actorType)
			{
				return actors[i];
			}
		}
		return null;
	}

	/** Posiciona um actor em (x,y) e recalcula a posicao da hitBox. */
	public static void moveActor(Actor actor, int x, int y)
	{
		// Unlike placeActor this sets left and top directly and does not call updateBounds.
		actor.setPosX(x);
		actor.setPosY(y);
		actor.left = (short) (x - actor.halfWidth);
		actor.top = (short) (y - actor.height);
	}

	/** Fixa a saude de um actor com clamping e ajuste do estado de dano. */
	public static void setHealth(Actor actor, int health)
	{
		actor.health = health;
		// Bosses never drop below 1 health from hits, so only a finishing grab ends them; below
		// 200 any actor can be grabbed.
		if ((actor.type == 8 || actor.type == 10 || actor.type == 6) && actor.health <= 0)
		{
			actor.health = 1;
		}
		if (actor.health <= 0)
		{
			actor.health = 0;
		}
		actor.weakened = (actor.health < 200);
	}

	/**
	 * Atualiza o estado de um actor e reproduz a animacao apropriada.
	 * Os casos que terminam com break passam o actor ao estado 1.
	 */
	public final void updateState(Actor actor, int newState)
	{
		// Sets the AI state, restarts the 2000 ms alert timer and starts the matching animation,
		// turning toward the hero in most states; cases that break fall back to idle at the end.
		int cx = actor.getPosX();
		int px = player.getPosX();
		boolean playerRight = (px > cx);

		// Passar o novo estado a animacao
		actor.brain.setCurrent(newState);
		actor.alertTimer = 2000;

		switch (newState)
		{
			case 1:
				// Idle does not restart animation 0 when it is already in it.
				if (actor.state != 0)
				{
					setAction(actor, 0);
				}
				return;

			case 3:
				setAction(actor, 4);
				actor.setFacingRight(playerRight);
				return;

			case 4:
				if (actor.type == 4)
				{
					setAction(actor, 25);
				}
				else if (actor.type == 3)
				{
					setAction(actor, 30);
				}
				actor.setFacingRight(playerRight);
				return;

			case 5:
				setAction(actor, 0);
				actor.setFacingRight(playerRight);
				return;

			// The hit reaction mirrors the hero's attack step: step 6 gives animation 8 up to step
			// 10 giving 12, anything else 13.
			case 7:
				if (player.state == 6)
				{
					setAction(actor, 8);
				}
				else if (player.state == 7)
				{
					setAction(actor, 9);
				}
				else if (player.state == 8)
				{
					setAction(actor, 10);
				}
				else if (player.state == 9)
				{
					setAction(actor, 11);
				}
				else if (player.state == 10)
				{
					setAction(actor, 12);
				}
				else
				{
					setAction(actor, 13);
				}
				actor.setFacingRight(playerRight);
				return;

			case 10:
				// Death bursts into flyers worth 35 plus 15 per combo hit.
				spawnFlyers(actor.getPosX(), actor.getPosY(), 35 + 15 * comboCount);
				setAction(actor, 16);
				return;

			case 11:
				// Knocked state: the animation depends on type and on whether the actor was
				// interruptible.
				if (actor.type == 1 || actor.type == 2)
				{
					setAction(actor, actor.interruptible ? 32 : 40);
				}
				else if (actor.type == 0)
				{
					setAction(actor, actor.interruptible ? 31 : 40);
				}
				else if (actor.type == 3)
				{
					setAction(actor, actor.interruptible ? 37 : 40);
				}
				else if (actor.type == 4)
				{
					setAction(actor, actor.interruptible ? 35 : 40);
				}
				actor.setFacingRight(playerRight);
				actor.weakened = false;
				return;

			case 12:
				// Death: counts down the arena, scores in map 10, then respawns, runs the actor's
				// script or removes it.
				if (arenaLocked)
				{
					--arenaEnemiesLeft;
				}
				// Atualizar o contador do HUD (limite 999, mostrado com tres digitos)
				if (CollisionMap.mapNumber == 10)
				{
					// The score stops at 999 and is padded to three digits, so 7 shows as 007.
					score += score >= 999 ? 0 : 1;
					textBuffer.setLength(0);
					textBuffer.append(getString(62));
					if (score < 100)
					{
						textBuffer.append("0");
					}
					if (score < 10)
					{
						textBuffer.append("0");
					}
					textBuffer.append(score);
					bonusText = textBuffer.toString();
				}

				if (actor.respawns > 0)
				{
					actor.respawnTimer = actor.respawnDelay;
					actor.alive = false;
				}
				else if (actor.scene != null)
				{
					// Actors with a script run it; bosses stay in the list after it.
					activateTrigger(actor.scene);
					if (actor.type != 8 && actor.type != 10 && actor.type != 6)
					{
						removeActor(actor);
					}
				}
				else
				{
					removeActor(actor);
				}
				return;

			case 16:
				if (actor.type == 6)
				{
					if (CollisionMap.mapNumber == 7)
					{
						// Random pick between AI states 18 and 21.
						int toss = (random.nextInt() & 1) == 0 ? 18 : 21;
						updateState(actor, toss);
					}
					else
					{
						updateState(actor, 18);
					}
				}
				else
				{
					// Passo aleatorio
					int action = (random.nextInt() & 1) == 0 ? 18 : 21;
					updateState(actor, action);
				}
				return;

			case 17:
				// Random pick between AI states 24 and 4.
				int jumpVariant = random.nextInt() & 1;
				if (jumpVariant == 0)
				{
					updateState(actor, 24);
				}
				else
				{
					updateState(actor, 4);
				}
				return;

			case 18:
				if (actor.type == 6)
				{
					setAction(actor, 31);
				}
				else
				{
					setAction(actor, 5);
				}
				actor.setFacingRight(playerRight);
				return;

			case 19:
				if (actor.type == 6)
				{
					setAction(actor, 32);
				}
				actor.setFacingRight(playerRight);
				return;

			case 20:
				if (actor.type == 6)
				{
					setAction(actor, 33);
				}
				actor.setFacingRight(playerRight);
				return;

			case 21:
				if (actor.type == 6)
				{
					setAction(actor, 34);
				}
				else
				{
					setAction(actor, 6);
				}
				actor.setFacingRight(playerRight);
				return;

			case 22:
				if (actor.type == 6)
				{
					setAction(actor, 35);
				}
				actor.setFacingRight(playerRight);
				return;

			case 23:
				if (actor.type == 6)
				{
					setAction(actor, 36);
				}
				actor.setFacingRight(playerRight);
				return;

			case 24:
				if (actor.type == 4)
				{
					setAction(actor, 23);
				}
				else if (actor.type == 3)
				{
					setAction(actor, 27);
				}
				else if (actor.type == 6)
				{
					setAction(actor, 29);
				}
				else if (actor.type == 10)
				{
					setAction(actor, 24);
				}
				return;

			case 25:
				setAction(actor, 1);
				actor.setFacingRight(playerRight);
				return;

			case 27:
				setAction(actor, 7);
				actor.setFacingRight(playerRight);
				return;

			case 28:
				if (actor.type == 4)
				{
					setAction(actor, 28);
				}
				else if (actor.type == 3)
				{
					setAction(actor, 29);
				}
				else if (actor.type == 6)
				{
					if (CollisionMap.mapNumber == 7)
					{
						setAction(actor, 30);
					}
					else
					{
						setAction(actor, 26);
					}
				}
				return;

			case 31:
				// From behind: animation 26 unless the actor faces the hero, which sends it to
				// idle.
				boolean behind = isFacingPlayer(actor);
				if (!behind)
				{
					setAction(actor, 26);
				}
				else
				{
					updateState(actor, 1);
				}
				return;

			case 32:
				// Resolves a grab: ordinary enemies die unless still in their escape animation,
				// which keeps them alive (type 0 in AI 5); bosses with lives left get 500 health
				// back and go idle, on the last life the hero's energy empties and they die.
				if (actor.type == 4)
				{
					if (actor.state == 31)
					{
						break;
					}
					else
					{
						updateState(actor, 12);
						return;
					}
				}
				else if (actor.type == 1 || actor.type == 2)
				{
					if (actor.state == 28)
					{
						break;
					}
					else
					{
						updateState(actor, 12);
						return;
					}
				}
				else if (actor.type == 0)
				{
					if (actor.state == 28)
					{
						updateState(actor, 5);
					}
					else
					{
						updateState(actor, 12);
					}
					return;
				}
				else if (actor.type == 3)
				{
					if (actor.state == 35)
					{
						break;
					}
					else
					{
						updateState(actor, 12);
						return;
					}
				}
				else if (actor.type == 8)
				{
					if (actor.state == 29 || actor.state == 32)
					{
						updateState(actor, 1);
						return;
					}
					else if (actor.state == 28)
					{
						if (actor.lives > 0)
						{
							setHealth(actor, 500);
							break;
						}
						setEnergy(0);
						updateState(actor, 12);
					}
					else
					{
						setEnergy(0);
						updateState(actor, 12);
					}
					return;
				}
				else if (actor.type == 6)
				{
					if (actor.state == 39 || actor.state == 42 || actor.state == 49)
					{
						if (actor.state == 49)
						{
							actor.setFacingRight(actor.facingRight);
						}
						updateState(actor, 1);
						return;
					}
					else if (actor.state == 38)
					{
						if (actor.lives > 0)
						{
							setHealth(actor, 500);
							break;
						}
						setEnergy(0);
						updateState(actor, 12);
					}
					else
					{
						setEnergy(0);
						updateState(actor, 12);
					}
					return;
				}
				else if (actor.type == 10)
				{
					if (actor.state == 29 || actor.state == 32)
					{
						updateState(actor, 1);
						return;
					}
					else if (actor.state == 28)
					{
						if (actor.lives > 0)
						{
							setHealth(actor, 500);
							break;
						}
						updateState(actor, 12);
					}
					else
					{
						updateState(actor, 12);
					}
					return;
				}
				return;

			case 33:
				actor.setFacingRight(playerRight);

				// Verificar as tiles a frente do actor, acima e abaixo do nivel dos pes
				int px2 = actor.facingRight ? (actor.left + actor.width) : actor.left;
				px2 = px2 + 1;
				int py = actor.getPosY() - 1;
				// Free space at foot level ahead and solid floor just below it: keep walking (AI
				// 3); otherwise the break returns to idle.
				if ((CollisionMap.flags[CollisionMap.indexAt(px2, py)] & 1) == 0)
				{
					if ((CollisionMap.flags[CollisionMap.indexAt(px2, py + 2)] & 1) > 0)
					{
						updateState(actor, 3);
						return;
					}
				}
				break;

			default:
				return;
		}
		// Shared tail for the cases that break: back to idle.
		updateState(actor, 1);
	}
	// === Metodos de IA ===

	/**
	 * Conclui as transicoes dos interruptores cuja animacao terminou
	 * e atualiza as tiles de colisao associadas.
	 */
	private void updateRespawns()
	{
		// Finishes gate moves: closing (3) ends closed (0) with its tiles made solid, opening (2)
		// ends open (1) with its tiles cleared; either one ends a lever's camera pan.
		for (int i = blockCount - 1; i >= 0; --i)
		{
			Actor block = blocks[i];
			boolean expired = !block.animate(elapsedTicks);
			int st = block.state;

			if (expired && st == 3)
			{
				setStatus(block, 0);

				// Marcar as tiles de colisao associadas a este interruptor
				for (int j = 0; j < blockTiles[i].length; ++j)
				{
					CollisionMap.flags[blockTiles[i][j]] |= 1;
				}

				// Devolver a camara ao jogador
				if (busy)
				{
					cameraOnPlayer = true;
					cameraOnSwitch = false;
					busy = false;
					flashIndex = -1;
				}
			}
			else if (expired && st == 2)
			{
				setStatus(block, 1);

				// Limpar as tiles de colisao
				for (int j = 0; j < blockTiles[i].length; ++j)
				{
					// Open gates clear every flag bit of their tiles, not only the solid bit.
					CollisionMap.flags[blockTiles[i][j]] = 0;
				}

				// Devolver a camara ao jogador
				if (busy)
				{
					cameraOnPlayer = true;
					cameraOnSwitch = false;
					busy = false;
					flashIndex = -1;
				}
			}
		}
	}

	/** Encontra o indice do bloco com o ID correspondente, ou -1. */
	private static int indexOfId(int id)
	{
		// Searches from the end; with blockCount -1 the result is -1.
		int result = -1;
		for (int k = blockCount - 1; k >= 0; --k)
		{
			if (blockIds[k] == id)
			{
				result = k;
				break;
			}
		}
		return result;
	}

	/**
	 * Ativa um interruptor: o estado 0 passa a 2 e o estado 1 passa a 3.
	 */
	public final void activate(int id)
	{
		int idx;
		// Closed gates (0) start opening (2) and open ones (1) start closing (3); gates already
		// moving are left alone.
		if ((idx = indexOfId(id)) >= 0)
		{
			Actor sw;
			if ((sw = blocks[idx]).state == 0)
			{
				setStatus(sw, 2);
			}
			else if (sw.state == 1)
			{
				setStatus(sw, 3);
			}
		}
	}

	/** Fixa o estado de um interruptor com animacao correspondente. */
	private static void setStatus(Actor actor, int state)
	{
		// Animation index and state are kept equal for gates.
		actor.setAnimation(state);
		actor.state = state;
	}
	// === Metodos de colisao ===

	/**
	 * Atualiza todos os inimigos: fim das transicoes de estado, interaccao
	 * com o jogador ao alcance e reaccao as tiles de colisao.
	 */
	private void updateEnemies()
	{
		// Levers and plates: finishing a move toggles between 0 and 1 and may pan the camera; hand
		// levers (types 2 to 4) are pulled with down, plates (types 0, 1, 5) react to solid tiles
		// above them.
		inReach = false;
		for (int i = enemyCount - 1; i >= 0; --i)
		{
			Actor enemy = enemies[i];
			boolean expired = !enemy.animate(elapsedTicks);
			int st = enemy.state;
			int flags = attrValues[i];
			int idx = flags >>> 24; // ID do interruptor associado
			int ex = enemy.getPosX(), ey = enemy.getPosY();
			byte eType = enemy.type;

			// A move ending in state 3 rests in 0, one ending in 2 rests in 1.
			if (expired && (st == 3 || st == 2))
			{
				// The camera aims at the gate whose id is the lever's top byte; updateCamera
				// activates all four ids when it arrives.
				if (enemyActive[i])
				{
					// Focar a camara no interruptor associado
					Actor block = blocks[indexOfId(idx)];
					int bx = block.getPosX() - halfWidth;
					int by = block.getPosY() - (cameraLift << 1) - CollisionMap.tileHeight;
					Camera.scrollTo(bx, by);
					cameraOnPlayer = false;
					cameraOnSwitch = true;
					busy = true;
					flashIndex = i;
					if (eType == 0 || eType == 5 || eType == 1)
					{
						dropTriggered = true;
					}
				}
				int ns = (st == 3 ? 0 : 1);
				setMode(enemy, ns);
			}

			// Verificar se o jogador esta ao alcance
			int distX = ex - player.getPosX();
			int threshold = CollisionMap.tileWidth << 1;
			// Usable when the hero stands idle at the same y within two tiles, no arena is locked,
			// and the lever is reusable or not yet pulled.
			if ((eType == 2 || eType == 3 || eType == 4) && ey == player.getPosY() && (player.state == 0 || player.state == 1 || player.state == 93)
					&& (!enemyFlagged[i] || (enemyFlagged[i] && attrData[i] == 0)) && !arenaLocked
					&& Math.abs(distX) <= threshold)
			{
				inReach = true;
				if (keyIcon.getAnimationIndex() != 1)
				{
					keyIcon.setAnimation(1);
				}
				// Down pulls: the hero stands one tile left of the lever facing it, and the lever
				// moves 0 to 2 or 1 to 3 with pull action 31 or 32; attrData counts pulls.
				if (downPressed)
				{
					if (enemy.state == 0)
					{
						setAction(31);
						player.setPosX(ex - CollisionMap.tileWidth);
						player.setFacingRight(true);
						setMode(enemy, 2);
					}
					else
					{
						setAction(32);
						player.setPosX(ex - CollisionMap.tileWidth);
						player.setFacingRight(true);
						setMode(enemy, 3);
					}
					attrData[i]++;
				}
			}

			// Reagir as tiles acima do inimigo
			if (eType == 0 || eType == 5 || eType == 1)
			{
				// Plates press (0 to 2) when either tile above is solid and release (1 to 3) when
				// both are free, for example under a push block.
				if (st == 0)
				{
					if ((CollisionMap.flags[attrIndex[i] - CollisionMap.mapWidth] & 1) > 0)
					{
						setMode(enemy, 2);
					}
					else if ((CollisionMap.flags[attrIndex[i] - 1 - CollisionMap.mapWidth] & 1) > 0)
					{
						setMode(enemy, 2);
					}
				}
				else if (st == 1)
				{
					if ((CollisionMap.flags[attrIndex[i] - CollisionMap.mapWidth] & 1) == 0 && (CollisionMap.flags[attrIndex[i] - 1 - CollisionMap.mapWidth] & 1) == 0)
					{
						setMode(enemy, 3);
					}
				}
			}
		}
	}

	/** Fixa o estado de um inimigo com animacao correspondente. */
	private static void setMode(Actor actor, int mode)
	{
		// Animation index and state are kept equal for levers.
		actor.setAnimation(mode);
		actor.state = mode;
	}

	/**
	 * Atualiza as zonas de ativacao e os marcadores: colisoes com o jogador,
	 * dano e remocao.
	 */
	private void updateHazards()
	{
		// Verificar se o jogador toca cada zona
		for (int i = hazardCount - 1; i >= 0; --i)
		{
			// Zones: the first contact arms the markers named in the zone's id word, then the zone
			// is removed.
			int mask = hazardIds[i];
			short hx = hazardX[i], hy = hazardY[i];

			if (Collision.intersects(player.left, player.top, player.width, player.height, hx, hy, hazardW[i], hazardH[i]))
			{
				// Marcar todos os marcadores associados como ativos
				for (int j = 0; j < 4; ++j)
				{
					// Each of the four bytes names a marker id; zero bytes are skipped.
					int blockId = mask & 255;
					if (blockId > 0)
					{
						for (int k = 0; k < markerCount; ++k)
						{
							if (markers[k].id == blockId)
							{
								markerFlagsA[k] = true;
								break;
							}
						}
					}
					mask >>= 8;
				}
				// Remover esta zona (swap com a ultima)
				int last = --hazardCount;
				if (last >= 0)
				{
					hazardX[i] = hazardX[last];
					hazardY[i] = hazardY[last];
					hazardW[i] = hazardW[last];
					hazardH[i] = hazardH[last];
					hazardIds[i] = hazardIds[last];
				}
			}
		}

		// Processar marcadores
		for (int i = markerCount - 1; i >= 0; --i)
		{
			Actor m = markers[i];
			int mState = m.state;
			// Markers: completed is true on the frame the current animation ends.
			boolean completed = !m.animate(elapsedTicks);

			// Atualizar a hitbox
			m.updateHitbox();

			byte mType = m.type;
			int px = m.getPosX(), py = m.getPosY();

			// Ponto de contacto (x no bits altos, y nos baixos) e colisao com o jogador
			int intersection = Collision.hitPoint(px + m.attackBox[0], py + m.attackBox[1], m.attackBox[2], m.attackBox[3], player.left, player.top, player.width, player.height);
			int crossX = intersection >> 16;
			int crossY = intersection & 0xffff;
			boolean hit = Collision.intersects(player.left, player.top, player.width, player.height, px + m.attackBox[0], py + m.attackBox[1], m.attackBox[2], m.attackBox[3]);

			// Armed (0): a zone-armed marker loses health by elapsed ms and fires (state 1) once
			// it drops below 0.
			if (mState == 0)
			{
				if (markerFlagsA[i])
				{
					// Ativado por uma zona: consumir a vida com o tempo
					m.health -= elapsedTicks;
					if (m.health < 0)
					{
						setFrame(m, 1);
					}
				}

				// Its attack box on an active frame hurts an idle hero with hit action 23.
				if (m.attackFrame > 0 && isIdle() && hit)
				{
					addEffect(crossX, crossY, Assets.effectSprites.library, 0, player.facingRight);
					setAction(23);
					applyDamage(m.damage);
				}
			}
			else if (mState == 1)
			{
				// Firing (1): a type 2 marker is deflected by a crouching hero facing against it;
				// otherwise it hurts an idle hero, type 0 also making the hero uninterruptible
				// first.
				boolean canKill = false;
				if (mType == 2)
				{
					// Depende do estado do jogador e da orientacao relativa
					canKill = ((player.state == 26 || player.state == 26)
					           && ((player.facingRight && !m.facingRight) || (!player.facingRight && m.facingRight)));
				}

				if (!canKill)
				{
					if (m.attackFrame > 0 && isIdle() && hit)
					{
						if (mType == 0)
						{
							player.interruptible = false;
						}
						addEffect(crossX, crossY, Assets.effectSprites.library, 0, player.facingRight);
						setAction(23);
						applyDamage(m.damage);
					}
				}
				else if (hit)
				{
					addEffect(crossX, crossY, Assets.effectSprites.library, 2, player.facingRight);
				}

				if (completed)
				{
					setFrame(m, 2);
				}
			}
			else if (mState == 2)
			{
				// Remover o marcador (swap com o ultimo)
				if (completed || markerFlagsB[i])
				{
					int last = --markerCount;
					if (last >= 0)
					{
						markerFlagsA[i] = markerFlagsA[last];
						markerFlagsB[i] = markerFlagsB[last];
						markers[i] = markers[last];
					}
				}
			}
		}
	}

	//--------
	// common
	//--------
	
	public static final byte STATE_INIT = 0;
	public static final byte STATE_OPENING = 1;
	public static final byte STATE_OPEN = 2;
	public static final byte STATE_END_OF_TALK = 3;
	public static final byte STATE_CLOSING = 4;
	
	/**
	 * Band height used by full-screen panels, and the bottom band height of a dialog.
	 */
	static final byte PANEL_WIDTH = 20;
	static final byte PANEL_HEIGHT = 20;
	
	private static boolean keyReleased;
	/**
	 * Per push block, the four collision cells it fills: two rows above its own tile and two above
	 * the tile to its right.
	 */
	private static int[][] pushBlockCells;
	private static int pushBlockCount;
	private static Hit[] triggerScripts;
	/**
	 * activeTrigger is the index of the running trigger or -1; currentTrigger is the script being
	 * run, which may also come from an actor or a shooter.
	 */
	private static short triggerCount;
	private static short activeTrigger;
	private static Hit currentTrigger;
	/**
	 * Set when a script timer runs out or a dialog step finishes; checkTriggers then runs the
	 * current script again.
	 */
	private static boolean scriptResume;
	private static int scriptTimer;
	/**
	 * Shooters (decoder type 5): messageXs bullets left, messageYs ms to the next bullet,
	 * messageFlags a script parameter.
	 */
	private static Actor[] enemies2;
	private static short[] messageXs;
	private static short[] messageYs;
	private static byte[] messageFlags;
	private static short enemyCount2;
	/**
	 * Bullet type, cycling 0 to 8 across all shooters.
	 */
	private static int bulletIndex;
	/**
	 * Breakable blocks (decoder type 22).
	 */
	private static Actor[] blocks2;
	private static int blockCount2;
	/**
	 * One-shot effect actors, removed when their animation ends.
	 */
	private static Actor[] coins2;
	/**
	 * Targets for the top and bottom dialog bands.
	 */
	private static int targetX2;
	private static int targetY2;
	/**
	 * Top band height of a dialog: five text lines plus padding.
	 */
	private static int dialogBoxHeight;
	private static int dialogTextWidth;
	/**
	 * True while a scripted full-screen panel is up; gameplay input is blocked and AI decisions
	 * stop.
	 */
	private static boolean fullScreenPanel;
	
	
	
	/** Sets an actor's animation and state to the same value. */
	private static void setActorState(Actor actor, int facingDirection)
	{
		actor.setAnimation(facingDirection);
		actor.state = facingDirection;
	}
	
	//=========================================================================
	// Push blocks (crates)
	//=========================================================================
	
	/** Moves the pushed blocks and notes the block the player stands beside. */
	private void updatePushBlocks()
	{
		// Attaches the hero to a block at rest and slides moving blocks; when a slide ends, all
		// four cells shift one column and are made solid.
		int pX = player.getPosX();
		int pY = player.getPosY();
		int eX;
		int eY;
		int newX;
		
		Actor a;
		int e = pushBlockCount - 1;
		
		while (e >= 0)
		{
			a = pushBlocks[e];
			
			int state = a.state;
			eX = a.getPosX();
			eY = a.getPosY();
			
			if (pushBlockIndex < 0
					&& state == 0)
			{
				// Attach when the hero is level with the block exactly against one side and holds
				// toward it: the left side at x - halfWidth facing right, the right side two tiles
				// past x plus halfWidth facing left.
				if ((pY == eY && ((pX == eX - player.halfWidth && player.facingRight && rightHeld) || (pX == eX + (CollisionMap.tileWidth << 1) + player.halfWidth && !player.facingRight && leftHeld)))
				        )
				{
					// remember the block the player is next to
					setAction(28);
					pushBlockIndex = e;
				}
			}
			else if (state == 1
					|| state == 2)
			{
				boolean animating = !a.animate(elapsedTicks);
				
				// Moves getSpeed pixels each frame in the stored direction.
				newX = pushBlockMovingRight[e] ? eX + a.getSpeed()
				           : eX - a.getSpeed();
				
				a.setPosX(newX);
				
				if (animating)
				{
					// Moving right, cells shift +1: the block now fills its old right column and
					// the new one, while the left column cleared by setPushBlockState stays free.
					for (int i = 0; i < pushBlockCells[e].length; i++)
					{
						pushBlockCells[e][i] += pushBlockMovingRight[e] ? 1
												 : -1;
						CollisionMap.flags[pushBlockCells[e][i]] |= 1;
					}
					
					setPushBlockState(e, 0);
				}
			}
			
			e--;
		}
	}
	
	/** Changes a push block's animation state and clears its collision cells while it moves. */
	private static void setPushBlockState(int index, int state)
	{
		// Animation is type + state, and the decoder stores kind * 3 in type, so each kind owns
		// three consecutive animations.
		Actor actor = pushBlocks[index];
		
		actor.setAnimation(actor.type + state);
		actor.state = state;
		
		// states 1 and 2 clear part of the block's collision cells
		if (state == 1
				|| state == 2)
		{
			int srcPos = 0;
			int length = pushBlockCells[index].length;
			
			// Moving right clears cells 0 and 1 (left column), moving left cells 2 and 3 (right
			// column), which is the column the block leaves.
			if (pushBlockMovingRight[index])
			{
				length >>= 1;
			}
			else
			{
				srcPos = 2;
			}
			
			for (int i = srcPos; i < length; i++)
			{
				CollisionMap.flags[pushBlockCells[index][i]] = 0;
			}
		}
	}
	
	//=========================================================================
	// Flyer particles (hunter enemies)
	//=========================================================================
	
	
	/** Spawns flyer/bubble particles using a packed random value. */
	private static void spawnFlyers(int x, int y, int amount)
	{
		// Splits amount into flyers of 6 energy, the last one holding the remainder: 35 gives five
		// of 6 and one of 5.
		int rand;
		int slot;
		int direction;
		boolean done = false;
		
		while (!done)
		{
			rand = random.nextInt();
			
			// From 18 flyers on, the remaining amount goes to an existing flyer instead of a new
			// one.
			if (flyerCount >= 18
					&& amount > 0)
			{
				done = true;
				flyerEnergy[flyerCount - 1] += amount;
				amount = 0;
			}
			else
			{
				flyerCount++;
				slot = flyerCount << 2;
				
				// random x
				direction = (rand & 0x80) > 0 ? 1 : -1;
				flyerX[slot] = x + ((rand & 0x0F) * direction);
				flyerVelX[flyerCount] = ((rand & 0x07) * direction) << 8;
				
				// random y
				direction = (rand & 0x100) > 0 ? 1 : -1;
				flyerY[slot] = y + ((rand & 0x0F) * direction) - 10;
				flyerVelY[flyerCount] = (((rand >> 3) & 0x07)) << 8;
				
				flyerType[flyerCount] = rand & 0x03;
				flyerTouchTime[flyerCount] = 0;
				flyerTarget[flyerCount] = -1;
				flyerEnergy[flyerCount] = 6;
				
				amount -= 6;
				
				if (amount < 0)
				{
					flyerEnergy[flyerCount] += amount;
					amount = 0;
					done = true;
				}
			}
		}
	}
	
	/** Advances flyer particle motion and applies player collision rewards. */
	private void updateFlyers()
	{
		// Flyers accelerate toward the hero's middle by 12 units (1/256 pixel) per ms, up to
		// 0x1200, 18 pixels per frame; when aligned or at the cap they slow down, x to a quarter,
		// y by an eighth.
		int slot;
		int accel;
		int pX;
		int pY;
		
		for (int i = flyerCount; i >= 0; i--)
		{
			slot = i << 2;
			
			accel = 12 * elapsedTicks;
			pX = player.getPosX();
			pY = player.getPosY() - (player.height >> 1);
			
			//----- X -----//
			
			// left
			if (pX < flyerX[slot]
			        && flyerVelX[i] > -0x1200)
			{
				flyerVelX[i] -= accel;
			}
			// right
			else if (pX > flyerX[slot]
			             && flyerVelX[i] < 0x1200)
			{
				flyerVelX[i] += accel;
			}
			else
			{
				flyerVelX[i] = flyerVelX[i] >> 2;
			}
			
			//----- Y -----//
			
			// up
			if (pY + CollisionMap.halfTileHeight < flyerY[slot]
			        && flyerVelY[i] > -0x1200)
			{
				flyerVelY[i] -= accel;
			}
			// down
			else if (pY - CollisionMap.halfTileHeight > flyerY[slot]
			             && flyerVelY[i] < 0x1200)
			{
				flyerVelY[i] += accel;
			}
			else
			{
				flyerVelY[i] -= flyerVelY[i] >> 3;
			}
			
			// Touching the hero for more than 75 ms collects the flyer: its energy is added and
			// the last flyer takes its slot.
			if (Collision.pointInRect(flyerX[slot], flyerY[slot], player.left, player.top, player.width, player.height))
			{
				if (flyerTouchTime[i] > 75)
				{
					// collect energy
					setEnergy(energy + flyerEnergy[i]);
					
					// effect
					addEffect(flyerX[slot],
							  flyerY[slot],
							  Assets.effectSprites.library,
							  4,
							  false);
					
					//remove flyer
					System.arraycopy(flyerX, flyerCount << 2, flyerX, i << 2, 4);
					System.arraycopy(flyerY, flyerCount << 2, flyerY, i << 2, 4);
					
					flyerTouchTime[i] = flyerTouchTime[flyerCount];
					flyerVelX[i] = flyerVelX[flyerCount];
					flyerVelY[i] = flyerVelY[flyerCount];
					flyerTarget[i] = flyerTarget[flyerCount];
					flyerType[i] = flyerType[flyerCount];
					flyerEnergy[i] = flyerEnergy[flyerCount];
					
					if (flyerCount >= 0)
					{
						flyerCount--;
					}
				}
				else
				{
					flyerTouchTime[i] += elapsedTicks;
				}
			}
			
			// Positions are whole pixels; velocities are in 1/256 pixel.
			flyerX[slot] += flyerVelX[i] >> 8;
			flyerY[slot] += flyerVelY[i] >> 8;
			
			// Copies the first three position entries one place along, keeping a short history
			// behind each flyer.
			System.arraycopy(flyerX, slot, flyerX, slot + 1, 3);
			System.arraycopy(flyerY, slot, flyerY, slot + 1, 3);
		}
	}
	
	//=========================================================================
	// Sprite particles (smash/dust effects)
	//=========================================================================
	
	/**
	 * Remove sprite from list
	 */
	public static void removeSprite(int index)
	{
		// Swaps the finished label with the last live one.
		if (labelCount > 0)
		{
			// decrease number of slots occupied
			labelCount--;
			AnimatedSprite tmp = labels[index];
			labels[index] = labels[labelCount];
			labels[labelCount] = tmp;
		}
	}
	
	/**
	 * Add new sprite to list
	 */
	public static void addSprite(int id, int x, int y)
	{
		// Ignored when all four labels are live.
		if (labelCount < 4)
		{
			// animation
			labels[labelCount].setAnimation(id);
			labels[labelCount].setPosX(x);
			labels[labelCount].setPosY(y);
			
			labelCount++;
		}
	}
	
	/**
	 * Retires labels whose animation has ended.
	 */
	private void cullSprites()
	{
		AnimatedSprite as;
		boolean flag;
		int i = labelCount - 1;
		
		while (i >= 0)
		{
			as = labels[i];
			flag = as.update(frameTicks);
			flag = !flag;
			
			if (flag)
			{
				removeSprite(i);
			}
			
			i--;
		}
	}
	
	//=========================================================================
	// Level trigger / cinematic option system
	//=========================================================================
	
	private void checkTriggers()
	{
		// triggers are scanned only while no cinematic is running
		if (grabbing
				|| phase == 4
				|| activeTrigger >= 0
				|| currentTrigger != null)
		{
			// While a script runs, scriptResume (from a timer or dialog) lets it continue by
			// running it again.
			if (scriptResume)
			{
				activateTrigger(currentTrigger);
			}
			
			// check timer
			if (scriptTimer > 0)
			{
				scriptTimer -= elapsedTicks;
				
				if (scriptTimer <= 0)
				{
					scriptTimer = -1;
					scriptResume = true;
				}
			}
		}
		else
		{
			// Only the first trigger found overlapping the hero starts.
			for (int i = triggerCount - 1; i >= 0; i--)
			{
				if (Collision.intersects(player.left, player.top, player.width, player.height,
				                triggerX[i], triggerY[i], triggerWidth[i], triggerHeight[i]))
				{
					activeTrigger = (short)i;
					
					// activate
					activateTrigger(triggerScripts[activeTrigger]);
					
					return;
				}
			}
		}
	}
	
	/**
	 * Runs the script one step via Hit.update; a finished script removes its trigger, the last
	 * trigger taking its slot, and clears currentTrigger.
	 */
	private void activateTrigger(Hit co)
	{
		// current cinematic (handles some timer)
		currentTrigger = co;
		currentTrigger.update(this);
		
		if (currentTrigger.finished)
		{
			// cinematic is over, remove
			if (activeTrigger >= 0)
			{
				int spot1 = activeTrigger;
				triggerCount--;
				triggerX[spot1] = triggerX[triggerCount];
				triggerY[spot1] = triggerY[triggerCount];
				triggerWidth[spot1] = triggerWidth[triggerCount];
				triggerHeight[spot1] = triggerHeight[triggerCount];
				triggerScripts[spot1] = triggerScripts[triggerCount];
				triggerScripts[triggerCount] = null;
				activeTrigger = -1;
			}
			
			currentTrigger = null;
		}
		
		scriptResume = false;
	}
	
	/**
	 * Set timer. Always decreasing, use negative value to disable
	 */
	public static void setTimer(int counter)
	{
		scriptTimer = counter;
	}
	
	//=========================================================================
	// Shooter enemies
	//=========================================================================
	
	private void updateShooters()
	{
		// Shooters: an idle hero nearby can press down to be pulled in; the shooter's fire
		// animation then starts a bullet burst or runs a small script.
		int minusX;
		boolean animating;
		int bulletX;
		int bulletY;
		int minArea;
		
		enemyNear = false;
		
		int i = enemyCount2 - 1;
		Actor eshooter;
		
		while (i >= 0)
		{
			eshooter = enemies2[i];
			animating = !eshooter.animate(elapsedTicks);
			
			if (animating
					&& eshooter.state == 1)
			{
				// shot!
				eshooter.setAnimation(2);
				
				// get shot type
				if (messageXs[i] > 0)
				{
					// With bullets left the first one comes 200 ms later.
					messageYs[i] = 200;
				}
				else
				{
					if (messageFlags[i] > 0)
					{
						// script
						Hit tmp = new Hit();
						
						// Builds a 10-byte script of five shorts, two offset by the shooter's
						// parameter, and runs it as the current trigger.
						writeBuffer = new byte[10];
						writePos = 0;
						writeShort((short)1);
						writeShort((short)2);
						writeShort((short)(messageFlags[i] + 3 * 3 + 1 - 1));
						writeShort((short)(messageFlags[i] + 7 * 16 + 1 - 1));
						writeShort((short)3);
						
						tmp.load(writeBuffer);
						
						currentTrigger = tmp;
						activateTrigger(currentTrigger);
					}
				}
			}
			else if (eshooter.state == 0)
			{
				// check whether the player is within the shooter's range
				minusX = eshooter.getPosX() - player.getPosX();
				minArea = CollisionMap.tileWidth * 3;
				
				// Reach: the idle hero within 3 tiles across and less than one tile up or down.
				if ((player.state == 0
						|| player.state == 1
						|| player.state == 93)
						&& Math.abs(player.getPosY() - eshooter.getPosY()) < CollisionMap.tileHeight
						&& Math.abs(minusX) <= minArea)
				{
					// active by player
					enemyNear = true;
					
					if (keyIcon.getAnimationIndex() != 1)
					{
						keyIcon.setAnimation(1);
					}
					
					if (downPressed)
					{
						// pull the player to the shooter
						setAction(33);
						
						player.setPosX(eshooter.getPosX());
						player.setPosY(eshooter.getPosY());
						player.setHeld(true);
						
						eshooter.setAnimation(1);
					}
				}
			}
			else
			{
				if (eshooter.state == 2)
				{
					if (messageXs[i] > 0
							&& messageYs[i] > 0)
					{
						// One bullet every 200 ms until messageXs reaches 0.
						messageYs[i] -= elapsedTicks;
						
						if (messageYs[i] <= 0)
						{
							bulletX = eshooter.getPosX();
							bulletY = eshooter.getPosY();
							
							// grow the bullet array when needed
							if (npcs == null)
							{
								npcs = new Actor[16];
								npcCount = 0;
							}
							else if (npcCount == npcs.length)
							{
								Actor[] grown = new Actor[npcs.length << 1];
								System.arraycopy(npcs, 0, grown, 0, npcs.length);
								npcs = grown;
							}
							
							Actor bullet = new Actor();
							bullet.setPosX(bulletX);
							bullet.setPosY(bulletY);
							bullet.width = 20;
							bullet.height = 20;
							bullet.halfWidth = bullet.width >> 1;
							bullet.halfHeight = bullet.height >> 1;
							bullet.updateBounds();
							bullet.setLibrary(Assets.doorExtraSprites.library);
							// With setFrame, bullet type t uses animations 3t to 3t + 2.
							bullet.type = (byte)bulletIndex;
							setFrame(bullet, 0);
							npcs[npcCount] = bullet;
							npcCount++;
							
							messageXs[i]--;
							bulletIndex++;
							
							if (bulletIndex >= 9)
							{
								bulletIndex = 0;
							}
							
							if (messageXs[i] > 0)
							{
								messageYs[i] = 200;
							}
						}
					}
				}
			}
			
			i--;
		}
	}
	
	//=========================================================================
	// Projectiles (bullets / enemy shots)
	//=========================================================================
	
	private void updateProjectiles()
	{
		// update bullets
		Actor b;
		
		boolean animating;
		int i = npcCount - 1;
		
		while (i >= 0)
		{
			b = npcs[i];
			
			// animate
			animating = !b.animate(elapsedTicks);
			b.updateBounds();
			
			// Bullets in state 1 or 2 touching the hero restore 400 health up to the maximum and
			// vanish; state 0 becomes 1 and 1 becomes 2 when their animation ends.
			if (b.state == 1
					|| b.state == 2)
			{
				// check colision with player
				if (!grabbing
						&& player.state != 45
						&& player.state != 17
						&& player.state != 22
						&& player.state != 46
						&& Collision.intersects(player.left, player.top, player.width, player.height,
						                         b.left, b.top, b.width, b.height))
				{
					// effect
					addEffect(b.getPosX(),
							   b.getPosY(),
							   Assets.effectSprites.library,
							   3,
							   false);
					
					// wound
					player.health += 400;
					
					if (player.health > player.maxHealth)
					{
						player.health = player.maxHealth;
					}
					
					// remove bullet
					int spot2 = i;
					npcCount--;
					npcs[spot2] = npcs[npcCount];
					npcs[npcCount] = null;
				}
				else
				{
					if (b.state == 1)
					{
						if (animating)
						{
							setFrame(b, 2);
						}
					}
				}
			}
			else
			{
				if (animating)
				{
					setFrame(b, 1);
				}
			}
			
			i--;
		}
	}
	
	private static void setFrame(Actor actor, int frame)
	{
		// Three animations per type: type 2 frame 1 uses animation 7; animate(0) shows the first
		// frame at once.
		actor.setAnimation(actor.type * 3 + frame);
		actor.state = frame;
		actor.animate(0);
	}
	
	//=========================================================================
	// Bubble particles
	//=========================================================================
	
	private static void updateBubbles()
	{
		int i = bubbleCount - 1;
		
		while (i >= 0)
		{
			// Decorations only animate.
			bubbles[i].animate(elapsedTicks);
			i--;
		}
	}
	
	//=========================================================================
	// Block physics objects
	//=========================================================================
	
	private static void updateBlocks()
	{
		Actor block;
		boolean ended;
		// Breakable blocks: in state 0 an active attack box touching the hero starts the smash
		// (1); afterwards removable blocks leave and the rest rest on animation 2.
		int i = blockCount2 - 1;
		
		while (i >= 0)
		{
			block = blocks2[i];
			
			ended = !block.animate(elapsedTicks);
			
			if (block.state == 0)
			{
				// active, check for player
				block.updateHitbox();
				
				if (block.attackFrame > 0)
				{
					// check collision
					if (Collision.intersects(player.left, player.top, player.width, player.height,
					                block.getPosX() + block.attackBox[0], block.getPosY() + block.attackBox[1], block.attackBox[2], block.attackBox[3]))
					{
						// smash
						block.setAnimation(1);
					}
				}
			}
			else if (block.state == 1)
			{
				// smash animation
				if (ended)
				{
					// check if should be removed
					if (block.removable)
					{
						// remove block
						blockCount2--;
						// The last block takes the removed one's slot.
						blocks2[i] = blocks2[blockCount2];
					}
					else
					{
						// wait
						block.setAnimation(2);
					}
				}
			}
			
			i--;
		}
	}
	
	//=========================================================================
	// Viewport / camera-bound helpers
	//=========================================================================
	
	/**
	 * Restricts the visible area
	 */
	public static void setViewport(int left, int right, int top, int bottom, int enemyCount)
	{
		// save previous values
		savedMaxY = Camera.maxY;
		savedMinX = Camera.minX;
		savedMaxX = Camera.maxX;
		savedMinY = Camera.minY;
		// Camera bounds are for the view's top-left corner, so the view size comes off the right
		// and bottom edges.
		Camera.setBounds(left, right - screenWidth, top, bottom - viewHeight);
		arenaLocked = true;
		arenaEnemyTotal = enemyCount;
		arenaEnemiesLeft = enemyCount;
		arenaLeft = left + CollisionMap.tileWidth;
		arenaRight = right - CollisionMap.tileHeight;
		arenaTop = top + CollisionMap.tileHeight;
		arenaBottom = bottom - CollisionMap.tileHeight;
	}
	
	/**
	 * Restores the visible area saved by setViewport
	 */
	public static void restoreViewport()
	{
		// restore previous values
		Camera.setBounds(savedMinX, savedMaxX, savedMinY, savedMaxY);
		
		arenaLocked = false;
	}
	
	//=========================================================================
	// One-shot effect cleanup / spawning
	//=========================================================================
	
	/** Removes finished effect actors from the coin/effect array. */
	private void removeEffects()
	{
		Actor effect;
		boolean finished;
		// Effects play on frameTicks, so they finish even during a grab.
		int i = coinCount - 1;
		
		while (i >= 0)
		{
			effect = coins2[i];
			finished = !effect.animate(frameTicks);
			
			if (finished)
			{
				coinCount--;
				coins2[i] = coins2[coinCount];
				coins2[coinCount] = null;
			}
			
			i--;
		}
	}
	
	/**
	 * Add effect to array
	 *
	 * @param x x position of effect
	 * @param y y position of effect
	 * @param layer image data of the effect
	 * @param action animation to play
	 * @param invertY selects transform 2 instead of 0
	 */
	private void addEffect(int x, int y, ActorLayer layer, int action, boolean invertY)
	{
		// prepare effect
		Actor aux = new Actor();
		aux.setLibrary(layer);
		aux.setPosX(x);
		aux.setPosY(y);
		aux.setAnimation(action);
		aux.setTransform(invertY ? 2 : 0);
		// animate(0) shows the first frame right away.
		aux.animate(0);
		
		// add effect to the vector
		if (coinCount == effectCapacity)
		{
			effectCapacity <<= 1;
			Actor[] temp = new Actor[effectCapacity];
			System.arraycopy(coins2, 0, temp, 0, coinCount);
			coins2 = temp;
		}
		coins2[coinCount] = aux;
		
		coinCount++;
	}
	
	/**
	 * Set new animation state of the view (content to draw)
	 */
	public static void setDialogState(int s)
	{
		// STATE_OPEN starts typing the page at dialogStart from its first character, so
		// dialogLines must already be set.
		dialogState = s;
		
		switch (s)
		{
			case STATE_INIT:
				dialogLines = null;
				break;
			
			case STATE_OPENING:
				return;
			
			case STATE_OPEN:
				charIndex = 0;
				dialogLast = 0;
				int length = dialogLines.getLine(dialogStart).length();
				lineLength = length;
				charTimer = 0;
				return;
			
			case STATE_END_OF_TALK:
				return;
			
			case STATE_CLOSING:
				return;
			
			default:
				break;
		}
	}
	
	private void updateDialog()
	{
		// Moves the two black bands toward their targets while opening or closing, and types
		// dialog pages while open.
		int dx = targetX2 - scrollX;
		int dy = targetY2 - bottomOverlayHeight;
		int magX = dx;
		int magY = dy;
		
		switch (dialogState)
		{
			case STATE_OPENING:
			
				// continue moving
				if (dx == 0 && dy == 0)
				{
					break;
				}
				
				// x
				if (dx > 2)
				{
					// Eased step: distance * ms / 128, at least 2 and never past the target, so
					// 100 pixels and 50 ms give 39; a distance of 2 or less is covered in one
					// step.
					dx = (dx * elapsedTicks) >> 7;
					
					if (dx >= 0
							&& dx < 2)
					{
						dx = 2;
					}
					
					if (dx > magX)
					{
						dx = magX;
					}
				}
				
				scrollX += dx;
				
				// y
				if (dy > 2)
				{
					dy = (dy * elapsedTicks) >> 7;
					
					if (dy >= 0
							&& dy < 2)
					{
						dy = 2;
					}
					
					if (dy > magY)
					{
						dy = magY;
					}
				}
				
				bottomOverlayHeight += dy;
				
				// Both bands in place: the script may continue.
				if (scrollX == targetX2 && bottomOverlayHeight == targetY2)
				{
					scriptResume = true;
				}
				
				break;
			
			case STATE_OPEN:
			
				int delta2 = elapsedTicks;
				
				if (fireOrDownHeld)
				{
					delta2 <<= 3;
				}
				
				charTimer += delta2;
				
				// char
				while (charTimer > 0)
				{
					charTimer -= 40;
					charIndex++;
					
					// end of line?
					if (charIndex >= lineLength)
					{
						charIndex = 0;
						dialogLast++;
						
						// forced or end of text?
						if (dialogStart + dialogLast >= dialogLines.getLineCount()
								|| dialogLast == 5)
						{
							// lowest row for speecher
							charIndex = lineLength;
							dialogLast--;
							setDialogState(STATE_END_OF_TALK);
							return;
						}
						lineLength = dialogLines.getLine(dialogStart + dialogLast).length();
					}
				}
				
				break;
			
			case STATE_END_OF_TALK:
			
				// A key shows the next page, or at the end keeps the last page and lets the script
				// continue.
				if (fireOrDownPressed)
				{
					dialogStart += 5;
					
					// continuous talk
					if (dialogStart < dialogLines.getLineCount())
					{
						setDialogState(STATE_OPEN);
						return;
					}
					dialogStart -= 5;
					dialogLast = dialogLines.getLineCount() - dialogStart - 1;
					
					// end of text reached
					scriptResume = true;
				}
				break;
			
			case STATE_CLOSING:
			
				// continue moving
				if (dx == 0 && dy == 0)
				{
					break;
				}
				
				// x
				if (dx < -2)
				{
					// Closing mirrors opening with negative steps.
					dx = (dx * elapsedTicks) >> 7;
					
					if (dx <= 0
							&& dx > -2)
					{
						dx = -2;
					}
					
					if (dx < magX)
					{
						dx = magX;
					}
				}
				
				scrollX += dx;
				
				// y
				if (dy < -2)
				{
					dy = (dy * elapsedTicks) >> 7;
					
					if (dy <= 0
							&& dy > -2)
					{
						dy = -2;
					}
					
					if (dy < magY)
					{
						dy = magY;
					}
				}
				
				bottomOverlayHeight += dy;
				
				if (scrollX == targetX2 && bottomOverlayHeight == targetY2)
				{
					scriptResume = true;
					// Closing ends in STATE_INIT directly, without going through setDialogState.
					dialogState = STATE_INIT;
				}
				
				break;
			
			default:
				break;
		}
	}
	
	public final void setDialogText(int speaker, int textId)
	{
		// A negative speaker means no portrait, so lines may use the portrait's 32 pixels.
		dialogSpeaker = speaker;
		
		dialogLines = new TextLayout(this);
		setGlyphs(Assets.mainFont);
		dialogLines.wrap(getString(textId),
						  dialogSpeaker < 0 ? dialogTextWidth + 32
											 : dialogTextWidth);
		dialogStart = 0;
	}
	
	public final void slideIn()
	{
		// The top band grows to the dialog box height and the bottom band to 20.
		targetX2 = dialogBoxHeight;
		targetY2 = PANEL_HEIGHT;
		setDialogState(STATE_OPENING);
	}
	
	public final void slideOut()
	{
		// Bands return to 0, or to 20 while a full-screen panel is up.
		targetX2 = fullScreenPanel ? PANEL_HEIGHT
										: 0;
		targetY2 = fullScreenPanel ? PANEL_HEIGHT
										: 0;
		setDialogState(STATE_CLOSING);
	}
	
	public final void expandPanel()
	{
		// Full-screen panel: both bands grow to 20.
		targetX2 = PANEL_HEIGHT;
		targetY2 = PANEL_HEIGHT;
		
		fullScreenPanel = true;
		setDialogState(STATE_OPENING);
	}
	
	public final void collapsePanel()
	{
		fullScreenPanel = false;
		targetX2 = 0;
		targetY2 = 0;
		setDialogState(STATE_CLOSING);
	}
	
	public final void resetPanel()
	{
		targetX2 = fullScreenPanel ? PANEL_HEIGHT
										: 0;
		targetY2 = fullScreenPanel ? PANEL_HEIGHT
										: 0;
		setDialogState(STATE_CLOSING);
	}
	
	public final void showTitle()
	{
		// Both bands grow to half of the view height plus 22, 224 each on a 426-pixel view, so
		// together they cover it.
		targetX2 = ((viewHeight + PANEL_WIDTH + 2) >> 1);
		targetY2 = ((viewHeight + PANEL_WIDTH + 2) >> 1);
		setDialogState(STATE_OPENING);
	}
	
	public final void sizeChanged(int w, int h)
	{
		// Only 800-wide sizes run the game: returning to 800 unlocks input and calls showNotify
		// once, any other width locks it and calls hideNotify once.
		if (w == 800)
		{
			if (inputLocked)
			{
				inputLocked = false;
				showNotify();
			}
			
			GameScreen.resizeView(800, 480);
			setScreenSize(800, 480);
		}
		else
		{
			if (!inputLocked)
			{
				inputLocked = true;
				hideNotify();
			}
		}
		
		if (lastWidth != w
				&& lastHeight != h)
		{
			fullScreenTimer = System.currentTimeMillis();
			
			lastWidth = w;
			lastHeight = h;
		}
	}

    public final void drawScene(Graphics g)
    {
        // Draws the current screen; the fade overlay from update is drawn last over every screen.
        g.setClip(0, 0, screenWidth, screenHeight);

        // Locked: a portrait-sized fill and the rotate image, which is loaded on the first locked
        // frame and drawn from the next one on.
        if (GameCanvas.inputLocked)
        {
            g.setColor(16777215);
            g.setClip(0, 0, 480, 800);
            g.fillRect(0, 0, 480, 800);
            if (rotateImage == null)
            {
                try
                {
                    rotateImage = Image.createImage("/dual.png");
                    return;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return;
                }
            }
            g.setClip(0, 0, 480, 800);
            g.drawImage(rotateImage, 240, 400, Graphics.HCENTER | Graphics.VCENTER);

            return;
        }
        switch (screenId)
        {
            case 2:
                // Most screens repaint their static parts only while isRendering is true.
                if (isRendering())
                {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    sprites[0].draw(g, screenWidth >> 1, screenHeight >> 1, 0);
                }
                break;

            case 16:
                if (isRendering())
                {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    frontPanel.render(g);
                    backPanel.render(g);
                    setGlyphs(Assets.mainFont);
                    if (Config.url != null)
                    {
                        drawString(g, getString(88), halfWidth, screenHeight - 46 + getFontHeight(), Graphics.BASELINE | Graphics.HCENTER);
                    }
                    if (Config.version != null)
                    {
                        drawString(g, getString(229), halfWidth, screenHeight - 46, Graphics.BASELINE | Graphics.HCENTER);
                    }
                }
                drawBottomBar(g);
                break;

            case 4:
                if (isRendering())
                {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    menuItems[0].draw(g, screenWidth >> 1, screenHeight >> 1, 0);
                }
                break;

            // Loading: the text above a bar of 32 two-pixel cells lit up to loadStep.
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (Assets.smallFont != null)
                {
                    setGlyphs(Assets.smallFont);
                    drawString(g, getString(loadingTextId), screenWidth >> 1, screenHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);
                }
                int loadBarY =
                    (screenHeight >> 1) + 10;
                int barX = (screenWidth >> 1) - 32;
                g.setColor(34);
                g.fillRect(barX, loadBarY, 64, 2);
                g.setColor(16711680);
                g.drawRect(barX, loadBarY, 63, 1);
                int sliderPos = loadStep;
                int progressBarY = loadBarY;
                for (int x = 0; x < 32; x++)
                {
                    g.setColor(x > sliderPos ? 4456448 : 16711680);
                    g.fillRect(barX, progressBarY, 2, 2);
                    barX += 2;
                }
                break;

            case 3:
            {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                animator.render(g);
                break;
            }
            case 13:
                g.setColor(0);

                if (isRendering())
                {
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
                else
                {
                    // A partial redraw clears only the text area between the 20-pixel top and the
                    // soft-key bar.
                    g.fillRect(0, 20, screenWidth, (screenHeight - 18) - 20 - 20);
                }
                setGlyphs(Assets.mainFont);
                hintText.paint(g, 10, 20, hintViewHeight, Graphics.TOP | Graphics.HCENTER);

                if (isRendering())
                {
                    drawBorders(g, 20, (screenHeight - 18) - 20);
                    drawBottomBar(g);
                }
                break;

            case 18:
                if (isRendering())
                {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    drawBorders(g, 20, (screenHeight - 18) - 20);
                    setGlyphs(Assets.smallFont);
                    resultText.paint(g, 10, resultY, resultHeight, Graphics.TOP | Graphics.HCENTER);
                    drawBottomBar(g);
                }
                break;

            case 5:
                if (isRendering())
                {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    frontPanel.render(g);
                    backPanel.render(g);
                }

                // Demo builds show an extra line under the menu panel.
                if (Config.enabled)
                {
                    setGlyphs(Assets.mainFont);
                    drawString(g, getString(86), halfWidth, backPanel.getPosY() + backPanel.getHeight(0), Graphics.TOP | Graphics.HCENTER);
                }

                setGlyphs(Assets.smallFont);
                g.setColor(0);
                // The label bar is cleared and redrawn every frame since the cursor arrows
                // animate.
                g.fillRect(0, barY - getFontHeight(), screenWidth, getFontHeight() << 1);
                drawCurrentLabel(g, barLeft, barY + 6, panelWidth);
                drawBottomBar(g);
                break;

            case 20:
                if (isRendering())
                {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    setGlyphs(Assets.mainFont);
                    promptText.paint(g, 10, (screenHeight - promptHeight) >> 1, screenHeight, Graphics.TOP | Graphics.HCENTER);
                    drawBottomBar(g);
                }
                break;

            case 17:
                if (isRendering())
                {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    setGlyphs(Assets.mainFont);
                    noticeText.paint(g, 10, noticeY, textViewHeight, Graphics.TOP | Graphics.HCENTER);
                }
                drawBottomBar(g);
                break;

            case 12:
                if (isRendering())
                {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // Tile the HUD panel horizontally when it is narrower than 800 pixels
                    if (800 > hudPanel.getWidth(0))
                    {
                        int startX = hudPanel.getPosX();
                        for (int i = 0; i < (800 / hudPanel.getWidth(0)) + 1; i++)
                        {
                            hudPanel.setPosX(i * hudPanel.getWidth(0));
                            hudPanel.render(g);
                        }
                        hudPanel.setPosX(startX);
                    }
                    else
                    {
                        hudPanel.render(g);
                    }
                    setGlyphs(Assets.smallFont);
                    if (subtitleId >= 0)
                    {
                        drawString(g, getString(subtitleId), halfWidth, 10, Graphics.TOP | Graphics.HCENTER);
                    }
                    int subtitleY =
                        (screenHeight - messageHeight) >> 1;
                    messageText.paint(g, 10, subtitleY, textViewHeight, Graphics.TOP | Graphics.HCENTER);
                    drawBottomBar(g);
                }
                break;

            case 9:
            case 10:
                if (isRendering())
                {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (800 > hudPanel.getWidth(0))
                    {
                        int startX = hudPanel.getPosX();
                        for (int i = 0; i < (800 / hudPanel.getWidth(0)) + 1; i++)
                        {
                            hudPanel.setPosX(i * hudPanel.getWidth(0));
                            hudPanel.render(g);
                        }
                        hudPanel.setPosX(startX);
                    }
                    else
                    {
                        hudPanel.render(g);
                    }
                    setGlyphs(Assets.smallFont);

                    drawString(g, getString(pageTitleId), halfWidth, 10, Graphics.TOP | Graphics.HCENTER);
                    setGlyphs(Assets.mainFont);
                    titleText.paint(g, 10, 40, textViewHeight, Graphics.TOP | Graphics.LEFT);
                    drawBottomBar(g);

                    // Thumb position and size scale with the view: 412 of 824 pixels gives a
                    // 206-pixel thumb, and a scroll of 206 puts it at 40 + 103 + 1 = 144.
                    if (textHeight > textViewHeight)
                    {
                        // Scroll bar on the right edge of the list
                        int scrollBarX = screenWidth - 10;
                        g.setColor(8421504);
                        int thumbY = 40 + textScroll * textViewHeight / textHeight + 1;
                        int thumbHeight = textViewHeight < textHeight ? textViewHeight * textViewHeight / textHeight : textViewHeight - 1;
                        g.drawRect(scrollBarX, 40, 5, textViewHeight);
                        g.setColor(4849664);
                        g.fillRect(scrollBarX + 1, 41, 4, textViewHeight - 1);
                        g.setColor(14483456);
                        g.fillRect(scrollBarX + 1, thumbY, 4, thumbHeight);
                        g.setColor(11337728);
                        g.fillRect(scrollBarX + 2, thumbY + 1, 3, thumbHeight - 1);
                    }

                }
                break;

            case 14:
            {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (800 > hudPanel.getWidth(0))
                {
                    int startX = hudPanel.getPosX();
                    for (int i = 0; i < (800 / hudPanel.getWidth(0)) + 1; i++)
                    {
                        hudPanel.setPosX(i * hudPanel.getWidth(0));
                        hudPanel.render(g);
                    }
                    hudPanel.setPosX(startX);
                }
                else
                {
                    hudPanel.render(g);
                }
                drawBottomBar(g);
                drawFocus(g);
                setGlyphs(Assets.mainFont);
                // Intro screen: two title lines from textStartY, the hero via drawFocus, then the
                // combo text.
                int y = textStartY;
                drawString(g, getString(72), halfWidth, y, Graphics.BASELINE | Graphics.HCENTER);
                y += getFontHeight();
                drawString(g, getString(73), halfWidth, y, Graphics.BASELINE | Graphics.HCENTER);
                levelIntroText.paint(g, 10, lowerCenterY, screenHeight, Graphics.TOP | Graphics.HCENTER);
                break;
            }

            case 21:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                try
                {
                    // The image is loaded on the first frame of this screen and drawn from the
                    // next one on.
                    if (brandImage == null)
                    {
                        brandImage = Image.createImage("/brand0.png");
                    }
                    else
                    {
                        g.drawImage(brandImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                catch (Exception e)
                {
                }
                break;

            case 6:
            {
                // Gameplay: world drawing is clipped to the play area 23 pixels below the top and
                // shifted by screen shake; overlays and the HUD follow in screen coordinates.
                g.setClip(0, 23, screenWidth, viewHeight - 1);
                g.translate(shakeTimer > 0 ? shakeX : 0, shakeTimer > 0 ? shakeY : 0);
                g.translate(0, 22);
                // Layers already hold their scroll offsets from updateCamera; none are drawn
                // during a grab.
                if (!grabbing)
                {
                    for (int i = CollisionMap.layerCount - 1; i >= 0; i--)
                    {
                        CollisionMap.layers[i].layer.paint(g);
                    }

                }
                // From here coordinates are world coordinates, and each list is culled by position
                // against the clip rectangle.
                g.translate(-Camera.x, -Camera.y);
                int i;
                for (i = bubbleCount - 1; i >= 0; i--)
                {
                    if (Collision.pointInRect(bubbles[i].getPosX(), bubbles[i].getPosY(), clipX, clipY, clipWidth, clipHeight))
                    {
                        bubbles[i].render(g);
                    }
                }

                for (i = blockCount2 - 1; i >= 0; i--)
                {
                    if (Collision.pointInRect(blocks2[i].getPosX(), blocks2[i].getPosY(), clipX, clipY, clipWidth, clipHeight))
                    {
                        blocks2[i].render(g);
                    }
                }

                for (i = enemyCount - 1; i >= 0; i--)
                {
                    if (Collision.pointInRect(enemies[i].getPosX(), enemies[i].getPosY(), clipX, clipY, clipWidth, clipHeight))
                    {
                        enemies[i].render(g);
                    }
                }

                int blockCount_ = blockCount;
                for (i = blockCount_ - 1; i >= 0; i--)
                {
                    if (Collision.pointInRect(blocks[i].getPosX(), blocks[i].getPosY(), clipX, clipY, clipWidth, clipHeight))
                    {
                        blocks[i].render(g);
                    }
                }

                for (i = enemyCount2 - 1; i >= 0; i--)
                {
                    if (Collision.pointInRect(enemies2[i].getPosX(), enemies2[i].getPosY(), clipX, clipY, clipWidth, clipHeight))
                    {
                        enemies2[i].render(g);
                    }
                }

                for (i = pushBlockCount - 1; i >= 0; i--)
                {
                    if (Collision.pointInRect(pushBlocks[i].getPosX(), pushBlocks[i].getPosY(), clipX, clipY, clipWidth, clipHeight))
                    {
                        pushBlocks[i].render(g);
                    }
                }

                for (i = npcCount - 1; i >= 0; i--)
                {
                    AnimatedSprite sprite = npcs[i];
                    if (Collision.pointInRect(sprite.getPosX(), sprite.getPosY(), clipX, clipY, clipWidth, clipHeight))
                    {
                        sprite.render(g);
                    }
                }

                for (i = markerCount - 1; i >= 0; i--)
                {
                    AnimatedSprite sprite = markers[i];
                    if (Collision.pointInRect(sprite.getPosX(), sprite.getPosY(), clipX, clipY, clipWidth, clipHeight))
                    {
                        sprite.render(g);

                        if (markers[i].type == 2)
                        {
                            // Type 2 markers get their overlay frames drawn on top.
                            Assets.enemyKind2Frames.draw(g, this, sprite.getCell(), sprite.getPosX(), sprite.getPosY(), sprite.getTransform(), -533240879);
                        }
                    }
                }

                int count = actorCount;
                for (i = 0; i < count; i++)
                {
                    Actor actor = actors[i];
                    // The grabbed actor is skipped here and drawn later, above the dimming.
                    if (actor.equals(grabbedActor) || !actor.visible)
                    {
                        continue;
                    }
                    drawObject(g, actor);
                }


                // Back to screen coordinates, still shifted by the shake.
                g.translate(Camera.x, Camera.y - 22);

                g.setColor(0);
                // The banner and the transformation dim the view with alpha-128 triangle pairs
                // that form rectangles: above and below the banner band, or the whole view.
                if (phase >= 1 && phase <= 3)
                {
                    int roadHalfWidth = Assets.barSprites[0].height >> 1;
                    int roadTopY = halfHeight - roadHalfWidth;
                    int roadBottomY = halfHeight + roadHalfWidth;
                    fillTriangleWithAlpha(g, 0, 0, screenWidth, 0, 0, roadTopY, 128);
                    fillTriangleWithAlpha(g, screenWidth, 0, 0, roadTopY, screenWidth, roadTopY, 128);
                    fillTriangleWithAlpha(g, 0, roadBottomY, screenWidth, roadBottomY, 0, screenHeight - 32, 128);
                    fillTriangleWithAlpha(g, screenWidth, roadBottomY, 0, screenHeight - 32, screenWidth, screenHeight - 32, 128);
                }
                else if (phase == 4)
                {
                    fillTriangleWithAlpha(g, 0, 0, screenWidth, 0, 0, screenHeight, 128);
                    fillTriangleWithAlpha(g, screenWidth, 0, 0, screenHeight, screenWidth, screenHeight, 128);
                }


                // A grab blacks out the world behind the two fighters.
                if (grabbing)
                {
                    g.setColor(0);
                    g.fillRect(-10, 0, screenWidth + 20, screenHeight);
                }
                // Back to world coordinates for the fighters and effects.
                g.translate(-Camera.x, 22 - Camera.y);
                if (grabbing)
                {
                    if (grabbedActor != null && grabbedActor.type != 0)
                    {
                        drawObject(g, grabbedActor);
                    }
                }
                // Hero and its overlay; a grabbed type 0 enemy is drawn over the hero, other
                // grabbed enemies under it.
                drawFocus(g);
                if (grabbedActor != null && grabbedActor.type == 0)
                {
                    drawObject(g, grabbedActor);
                }

                for (i = coinCount - 1; i >= 0; i--)
                {
                    coins2[i].render(g);
                }

                if (!grabbing)
                {
                    // Flyers are culled by screen position with their sprite size as margin.
                    for (i = flyerCount; i >= 0; i--)
                    {
                        int worldX = flyerX[i << 2];
                        int worldY = flyerY[i << 2];
                        int screenX = worldX - Camera.x;
                        int screenY = worldY - Camera.y;
                        if (screenX + Assets.flyerSprites[flyerType[i]].width >= 0 && screenY + Assets.flyerSprites[flyerType[i]].height >= 0 && screenX - Assets.flyerSprites[flyerType[i]].width <= screenWidth && screenY - Assets.flyerSprites[flyerType[i]].height <= screenHeight)
                        {
                            {
                                Assets.flyerSprites[flyerType[i]].draw(g, worldX, worldY, 0);
                            }
                        }
                    }
                }

                if (!grabbing)
                {
                    for (i = labelCount - 1; i >= 0; i--)
                    {
                        labels[i].render(g);
                    }

                }
                // Back to plain screen space, removing the shake as well.
                g.translate(Camera.x, Camera.y);
                g.translate(0, -22);

                g.translate(shakeTimer > 0 ? -shakeX : 0, shakeTimer > 0 ? -shakeY : 0);
                if (!grabbing)
                {
                    // The key icon shows at a lever, shooter or ledge while the hero is on screen.
                    if ((inReach || enemyNear || ledgeLeft || ledgeRight) && Collision.intersects(Camera.x, Camera.y, screenWidth, screenHeight, player.left, player.top, player.width, player.height))
                    {
                        keyIcon.render(g);
                    }
                }

                applyClip(g);

                // Combo counter at the right, one tile above the HUD.
                if (displayedCombo >= 2 && comboTimer > 0)
                {
                    textBuffer.setLength(0);
                    textBuffer.append(displayedCombo).append(getString(50));
                    int textY = (screenHeight - 32) - CollisionMap.tileHeight;
                    setGlyphs(Assets.mainFont);
                    drawString(g, textBuffer.toString(), screenWidth - 1, textY, Graphics.BASELINE | Graphics.RIGHT);
                }

                // Arena progress as defeated/total.
                if (arenaLocked)
                {
                    setGlyphs(Assets.smallFont);
                    textBuffer.setLength(0);
                    textBuffer.append(arenaEnemyTotal - arenaEnemiesLeft).append("/").append(arenaEnemyTotal);
                    drawString(g, textBuffer.toString(), halfWidth + 3, 52, Graphics.BASELINE | Graphics.RIGHT);
                }

                if (CollisionMap.mapNumber == 10)
                {
                    setGlyphs(Assets.smallFont);
                    drawString(g, bonusText, screenWidth, 52, Graphics.BASELINE | Graphics.RIGHT);
                }

                // Power banner: a black band and the banner strip between two lines at halfHeight.
                if (phase == 1 || phase == 2 || phase == 3)
                {
                    int roadHalfWidth = Assets.barSprites[0].height >> 1;

                    if (screenWidth > 240)
                    {
                        g.setColor(0);
                        g.fillRect(0, halfHeight - roadHalfWidth + 1, screenWidth, Assets.barSprites[0].height);
                    }
                    Assets.barSprites[0].draw(g, bannerX, bannerY, 0);

                    g.setColor(16777215);
                    g.drawLine(0, halfHeight - roadHalfWidth, screenWidth, halfHeight - roadHalfWidth);
                    g.drawLine(0, halfHeight + roadHalfWidth, screenWidth, halfHeight + roadHalfWidth);
                }

                if (flashOn)
                {
                    g.setColor(flashColor);
                    g.fillRect(0, 23, screenWidth, viewHeight - 1);
                }

                // The HUD panel is tiled across 800 pixels when narrower.
                if (800 > hudPanel.getWidth(0))
                {
                    int startX = hudPanel.getPosX();
                    for (i = 0; i < (800 / hudPanel.getWidth(0)) + 1; i++)
                    {
                        hudPanel.setPosX(i * hudPanel.getWidth(0));
                        hudPanel.render(g);
                    }
                    hudPanel.setPosX(startX);
                }
                else
                {
                    hudPanel.render(g);
                }

                // Energy bar: up to energy * barLength / maxEnergy the fill shows (the powered
                // variant in phases 5 and 6), beyond it the empty bar; 250 of 500 on a 200-pixel
                // bar fills 100.
                int clipRightX = (energy * barLength) / maxEnergy;
                g.setClip(0, 0, barStart + halfWidth + clipRightX, screenHeight);
                if (phase == 5 || phase == 6)
                {
                    progressMarker.render(g);
                }
                else
                {
                    progressFill.render(g);
                }

                g.setClip(barStart + halfWidth + clipRightX, 0, barLength, screenHeight);

                progressBar.render(g);
                applyClip(g);
                hudFrame.render(g);
                // hudFrame marks the fill's end; the position set here takes effect on the next
                // frame.
                hudFrame.setPosX((barStart + halfWidth) + clipRightX);

                // Dialog or panel bands over the view, with border lines.
                if (scrollX > 0 || bottomOverlayHeight > 0)
                {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, scrollX);
                    g.fillRect(0, screenHeight - 32 - bottomOverlayHeight, screenWidth, bottomOverlayHeight);
                    drawBorders(g, scrollX, screenHeight - 32 - bottomOverlayHeight - 1);
                }

                if (dialogState == STATE_OPEN || dialogState == STATE_END_OF_TALK)
                {
                    int x0 = 10;
                    int y = 6;
                    setGlyphs(Assets.mainFont);

                    // A speaker's portrait and frame, with text starting 42 pixels in.
                    if (dialogSpeaker >= 0)
                    {
                        Assets.pauseSprites.items[dialogSpeaker].draw(g, x0, 10, 0);
                        dialogPanel.render(g);
                    }

                    for (i = 0; i <= dialogLast; i++)
                    {
                        String line = dialogLines.getLine(dialogStart + i);
                        // The line being typed is cut at charIndex.
                        if (i == dialogLast)
                        {
                            line = line.substring(0, charIndex);
                        }
                        drawString(g, line, dialogSpeaker >= 0 ? x0 + 42 : x0, y, Graphics.TOP | Graphics.LEFT);
                        y +=
                            getFontHeight();
                    }
                    // A more-text marker when another page follows, an end marker otherwise.
                    if (dialogStart + 5 < dialogLines.getLineCount())
                    {
                        Assets.cornerSprites[1].draw(g, halfWidth, scrollX - 10, 0);
                    }
                    else
                    {
                        Assets.cornerSprites[4].draw(g, halfWidth, scrollX - 10, 0);
                    }
                }

                if (800 > gridBottom.getWidth(0))
                {
                    int startX = gridBottom.getPosX();
                    for (i = 0; i < (800 / gridBottom.getWidth(0)) + 1; i++)
                    {
                        gridBottom.setPosX(i * gridBottom.getWidth(0));
                        gridBottom.render(g);
                    }
                    gridBottom.setPosX(startX);
                }
                else
                {
                    gridBottom.render(g);
                }

                healthFill.setPosX(280);
                healthFill.render(g);
                menuSoftKey.render(g);
                g.setClip(0, screenHeight - 32 + 1, screenWidth, 32);
                statusIcon.setPosX(280);
                statusIcon.render(g);
                // The back soft key is drawn only with status icon 9, the full-energy icon.
                if (statusIcon.getAnimationIndex() == 9)
                {
                    backSoftKey.render(g);
                }
                applyClip(g);

                int displayValue = player.health;
                // Health ticks: the tick span scaled by the health fraction and divided by tick
                // width, so 650 of 1300 over a 100-pixel span with 5-pixel ticks gives 10.
                int tickCount = displayValue * (iconOffsetX - digitOffsetX) / (player.maxHealth * glyphWidth);

                int tickX = digitOffsetX + 280;
                int tickY = screenHeight + digitOffsetY;
                for (i = tickCount - 1; i >= 0; i--)
                {
                    Assets.hudSprites.items[32].draw(g, tickX, tickY, 0);
                    tickX += glyphWidth;
                }
                break;
            }

            case 7:
            case 8:
                if (isRendering())
                {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    setGlyphs(Assets.smallFont);

                    drawBorders(g, barY - getFontHeight(), barY + getFontHeight());
                }
                g.setColor(0);

                g.fillRect(0, barY - getFontHeight() + 2, screenWidth, (getFontHeight() << 1) - 4);
                drawCurrentLabel(g, barLeft, barY + 6, panelWidth);
                drawBottomBar(g);
                break;
        }
        if (fadeLevel > 0)
        {
            g.setColor(0);
            // Fade overlay: two triangles covering the screen with alpha fadeColor.
            fillTriangleWithAlpha(g, 0, 0, screenWidth, 0, 0, screenHeight, fadeColor);
            fillTriangleWithAlpha(g, screenWidth, 0, 0, screenHeight, screenWidth, screenHeight, fadeColor);
        }
    }

    private static int counter;
    private static int clipWidth;
    private static int textStartY;
    private static int panelWidth;
    private static int subtitleId;


	/**
	 * String ids of the soft-key labels, -1 for none.
	 */
	private static int leftSoftKey;
	private static int rightSoftKey;
	// menu nodes: text id in the low byte, target node in bits 16-23, action in 0xF000,
	// 0x200 / 0x400 mark the first / last node of a group, 0x800 marks a selectable node
	private static int[] nodeFlags;
	private static int currentNode;      // currently highlighted node
	/**
	 * Menu nesting stack of node indices, ten deep; stackDepth is its size.
	 */
	private static int[] nodeStack;
	private static int stackDepth;

	/**
	 * Decoder scratch: the room's tile image and background sprite list, released at the end of
	 * loadRoom.
	 */
	private Image tileImage;
	// decoder scratch state
	private SpriteSet spriteSet;
	private byte[] spriteLevels;
	private short[] spriteKinds;
	private int spriteCount;

	/**
	 * Horizontal border lines with a corner sprite at each end, in four transforms.
	 */
	private static void drawBorders(Graphics g, int top, int bot) {
		g.setColor(0x505050);
		g.drawLine(0, bot, GameScreen.screenWidth, bot);
		g.drawLine(0, top - 1, GameScreen.screenWidth, top - 1);

		Assets.cornerSprites[0].draw(g, 0, top, 1);
		Assets.cornerSprites[0].draw(g, GameScreen.screenWidth, top, 3);
		Assets.cornerSprites[0].draw(g, 0, bot, 0);
		Assets.cornerSprites[0].draw(g, GameScreen.screenWidth, bot, 2);
	}

	/**
	 * Draws the hero with its overlay frames; the tint depends on selectedIndex, which a level
	 * load sets to -1.
	 */
	private void drawFocus(Graphics g) {
		int glowColor = greenBlood ? 0xA000FF00 : 0xA0FF0000;
		player.render(g);
		Assets.playerFrames.draw(g, this, player.getCell(), player.getPosX(), player.getPosY(),
				player.getTransform(),
				(selectedIndex != 0) ? glowColor : -1056964609);
	}

	/**
	 * Culled by the clip rectangle; draws the actor, the type's overlay frames with its tint, and
	 * the head bars.
	 */
	private void drawObject(Graphics g, Actor obj) {
		if (!Collision.pointInRect(obj.getPosX(), obj.getPosY(), GameScreen.clipX, GameScreen.clipY,
				GameScreen.clipWidth, GameScreen.clipHeight)) {
			return;
		}
		obj.render(g);
		int sprite = obj.getCell();
		if (obj.type == 4) {
			Assets.actor4Shapes.draw(g, this, sprite, obj.getPosX(), obj.getPosY(), obj.getTransform(),
					-1056964609);
		} else if (obj.type == 6) {
			// Type 6's overlay tint changes with its state.
			int itemTint = -1056964609;
			if (obj.state != 35 && obj.state != 36 && obj.state != 39 && obj.state != 41
					&& obj.state != 42) {
				if (obj.state == 3 || obj.state == 43 || obj.state == 46) {
					itemTint = -11591808;
				}
			} else {
				itemTint = -1067088270;
			}
			Assets.actor6Shapes.draw(g, this, sprite, obj.getPosX(), obj.getPosY(), obj.getTransform(), itemTint);
		} else if (obj.type == 8) {
			Assets.actor8Shapes.draw(g, this, sprite, obj.getPosX(), obj.getPosY(), obj.getTransform(),
					-1056964609);
		} else if (obj.type == 10) {
			Assets.actor10Shapes.draw(g, this, sprite, obj.getPosX(), obj.getPosY(), obj.getTransform(),
					-1056964609);
		} else if (obj.type == 3) {
			Assets.actor3Shapes.draw(g, this, sprite, obj.getPosX(), obj.getPosY(), obj.getTransform(),
					-533240879);
		}
		// Health bar four tiles above living, visible, non-grabbed actors outside death and grab
		// states, hidden while a full-screen panel is up.
		if (!GameScreen.fullScreenPanel && obj.health > 0 && !obj.equals(GameScreen.grabbedActor)) {
			if (obj.visible && obj.brain.getCurrent() != 10
					&& obj.brain.getCurrent() != 29) {
				GameScreen.healthBar.setPosX(obj.getPosX());
				GameScreen.healthBar.setPosY(obj.getPosY() - (CollisionMap.tileHeight << 2));
				GameScreen.healthBar.render(g);
			}
		}
		// The grabbed enemy shows the other bar while the key sequence is running.
		if (GameScreen.grabbing && !GameScreen.qteSucceeded && !GameScreen.qteFailed
				&& obj.equals(GameScreen.grabbedActor)) {
			GameScreen.manaBar.setPosX(obj.getPosX());
			GameScreen.manaBar.setPosY(obj.getPosY() - (CollisionMap.tileHeight << 2));
			GameScreen.manaBar.render(g);
		}
	}

	public static void flashScreen(int count, int color) {
		// The flash starts on the next update, which lights the first frame.
		GameScreen.flashCount = count;
		GameScreen.flashColor = color;
		GameScreen.flashOn = false;
	}

	private static void setSoftKeys(int left, int right) {
		GameScreen.leftSoftKey = left;
		GameScreen.rightSoftKey = right;
	}

	/**
	 * Soft-key bar: swapped soft keys put each label on the other side.
	 */
	private void drawBottomBar(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, GameScreen.screenHeight - 18, GameScreen.screenWidth, 18);
		g.setColor(0xFFFFFF);
		g.drawLine(0, GameScreen.screenHeight - 18, GameScreen.screenWidth,
				GameScreen.screenHeight - 18);
		setGlyphs(Assets.titleFont);
		if (GameCanvas.softKeysSwapped) {
			if (GameScreen.rightSoftKey >= 0) {
				drawString(g, getString(GameScreen.rightSoftKey), 4, GameScreen.screenHeight - 1,
						Graphics.LEFT | Graphics.BOTTOM);
			}
			if (GameScreen.leftSoftKey >= 0) {
				drawString(g, getString(GameScreen.leftSoftKey), GameScreen.screenWidth - 4,
						GameScreen.screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
			}
		} else {
			if (GameScreen.leftSoftKey >= 0) {
				drawString(g, getString(GameScreen.leftSoftKey), 4, GameScreen.screenHeight - 1,
						Graphics.LEFT | Graphics.BOTTOM);
			}
			if (GameScreen.rightSoftKey >= 0) {
				drawString(g, getString(GameScreen.rightSoftKey), GameScreen.screenWidth - 4,
						GameScreen.screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
			}
		}
	}

	private static void loadNodes(byte[] stream) {
		int count = stream.length >> 2;
		GameScreen.nodeFlags = new int[count];
		int off = 0;
		for (int i = 0; i < count; i++) {
			GameScreen.nodeFlags[i] = ((stream[off] & 0xFF) << 24)
					| ((stream[off + 1] & 0xFF) << 16) | ((stream[off + 2] & 0xFF) << 8)
					| (stream[off + 3] & 0xFF);
			off += 4;
		}
		GameScreen.nodeStack = new int[10];
		GameScreen.currentNode = -1;
		GameScreen.stackDepth = 0;
		GameScreen.nodeFlags[9] &= ~0x800;
		if (Config.enabled) {
			GameScreen.nodeFlags[0] |= 0x800;
			GameScreen.nodeFlags[3] &= ~0x800;
		}
		if ("true".equals(Config.featureFlag) && Config.featureText != null
				&& Config.featureText.length() > 0) {
			GameScreen.nodeFlags[2] |= 0x800;
		}
	}

	private static int findNode(boolean dir, int current, boolean single) {
		int mask = dir ? 0x400 : 0x200;
		while ((GameScreen.nodeFlags[current] & mask) <= 0) {
			current += dir ? 1 : -1;
			if ((GameScreen.nodeFlags[current] & 0x800) != 0) {
				break;
			}
		}
		return current;
	}

	private void updateMenu() {
		int newNode = GameScreen.currentNode;
		int flags = GameScreen.nodeFlags[GameScreen.currentNode];
		int action = flags & 0xF000;
		int actionArg = (flags >> 16) & 0xFF;
		int textId = flags & 0xFF;
		if (GameScreen.firePressed || GameScreen.okSoftPressed) {
			if (action == 0x1000) {
				switch (GameScreen.currentNode) {
				case 10:
					GameScreen.yesScreen = 5;
					GameScreen.noScreen = 5;
					GameScreen.questionTextId = 56;
					setState(12, 0);
					return;
				case 0:
					emptyString = Config.name;
					GameScreen.yesScreen = 5;
					GameScreen.noScreen = 5;
					GameScreen.questionTextId = 230;
					setState(12, 0);
					return;
				case 3:
					enterLevel(10);
					return;
				case 22:
					loadingTextId = 19;
					GameScreen.yesScreen = 5;
					GameScreen.noScreen = GameScreen.screenId;
					GameScreen.questionTextId = 30;
					if (Config.enabled && GameScreen.screenId == 7) {
						setState(17, 0);
					} else {
						setState(12, 0);
					}
					return;
				case 5:
					setState(10, 0);
					return;
				case 6:
					setState(9, 0);
					return;
				case 2:
					emptyString = Config.featureText;
					GameScreen.yesScreen = 5;
					GameScreen.noScreen = 5;
					GameScreen.questionTextId = 230;
					setState(12, 0);
					return;
				case 7:
				case 23:
					GameScreen.yesScreen = 11;
					GameScreen.noScreen = GameScreen.screenId;
					GameScreen.questionTextId = 45;
					setState(12, 0);
					return;
				case 25:
					loadStrings(55297);
					break;
				case 26:
					loadStrings(55299);
					break;
				case 27:
					loadStrings(55298);
					break;
				case 28:
					loadStrings(55300);
					break;
				case 24:
					loadStrings(55296);
					break;
				case 29:
					loadStrings(55301);
					break;
				default:
					if (GameScreen.currentNode >= 11 && GameScreen.currentNode <= 20) {
						enterLevel(GameScreen.currentNode - 11);
					}
					return;
				}
				GameScreen.languageNode = (byte) GameScreen.currentNode;
				GameScreen.askLanguage = false;
				initSaveBuffer();
				if (GameScreen.screenId == 8) {
					loadingTextId = 19;
					GameScreen.yesScreen = 5;
					GameScreen.noScreen = 5;
					GameScreen.questionTextId = 17;
					setState(1, 12);
					return;
				}
				if (GameScreen.stackDepth > 0) {
					GameScreen.stackDepth--;
					moveTo(GameScreen.nodeStack[GameScreen.stackDepth]);
					requestRedraw();
				}
				return;
			}
			if (action == 0x2000) {
				if (Config.enabled && GameScreen.currentNode == 1) {
					setState(16, 0);
				} else {
					newNode = actionArg;
					GameScreen.nodeStack[GameScreen.stackDepth] = GameScreen.currentNode;
					GameScreen.stackDepth++;
					GameScreen.nodeStack[GameScreen.stackDepth] = newNode;
					requestRedraw();
				}
			} else if (action == 0x3000) {
				switch (textId) {
				case 27:
					GameScreen.musicEnabled = !GameScreen.musicEnabled;
					if (GameScreen.screenId == 5) {
						playMusic(2);
					}
					break;
				default:
					break;
				}
			}
			requestRedraw();
		} else if (GameScreen.leftPressed || rightPressed) {
			newNode = findNode(rightPressed, newNode, false);
			requestRedraw();
		} else if (GameScreen.backSoftPressed || GameScreen.clearPressed) {
			if (GameScreen.screenId == 5) {
				if (GameScreen.stackDepth > 0) {
					GameScreen.stackDepth--;
					newNode = GameScreen.nodeStack[GameScreen.stackDepth];
					requestRedraw();
				} else {
					GameScreen.yesScreen = 11;
					GameScreen.noScreen = GameScreen.screenId;
					GameScreen.questionTextId = 45;
					setState(12, 0);
					return;
				}
			} else if (GameScreen.screenId != 8) {
				setState(6, 0);
			}
		}
		moveTo(newNode);
	}

	private static int findBranchStart(int node) {
		while ((GameScreen.nodeFlags[node] & 0x200) == 0) {
			node--;
		}
		while ((GameScreen.nodeFlags[node] & 0x800) == 0) {
			node++;
		}
		return node;
	}

	private void moveTo(int newNode) {
		if ((GameScreen.nodeFlags[newNode] & 0x800) == 0) {
			newNode = findNode(true, newNode, false);
		}
		if (newNode != GameScreen.currentNode) {
			GameScreen.cursorStart.setAnimation(
					(newNode == findBranchStart(newNode)) ? 2 : 0);
			AnimatedSprite animatedSprite = GameScreen.cursorEnd;
			int currentNode = newNode;
			int branchStart = newNode;
			while ((GameScreen.nodeFlags[branchStart] & 0x400) == 0) {
				branchStart++;
			}
			while ((GameScreen.nodeFlags[branchStart] & 0x800) == 0) {
				branchStart--;
			}
			animatedSprite.setAnimation((currentNode == branchStart) ? 3 : 1);
			GameScreen.cursorStart.setPosX(GameScreen.barLeft);
			GameScreen.cursorEnd.setPosX(GameScreen.barLeft + GameScreen.panelWidth);
		}
		GameScreen.currentNode = newNode;
		int action = GameScreen.nodeFlags[GameScreen.currentNode] & 0xF000;
		if (GameScreen.screenId == 5) {
			setSoftKeys((action == 0x3000) ? 61 : 00,
					(GameScreen.stackDepth == 0) ? 01 : 02);
		} else if (GameScreen.screenId == 8) {
			setSoftKeys(14, -1);
		} else {
			setSoftKeys((action == 0x3000) ? 61 : 00,
					(GameScreen.stackDepth == 0) ? 60 : 02);
		}
	}

	private void drawCurrentLabel(Graphics g, int x, int y, int width) {
		int currentNode = GameScreen.currentNode;
		int pageStart = findBranchStart(GameScreen.currentNode);
		setGlyphs(Assets.smallFont);
		GameScreen.textBuffer.setLength(0);
		if (pageStart == 11) {
			GameScreen.textBuffer.append(GameScreen.currentNode - pageStart + 1).append(". ");
		}
		int textId = GameScreen.nodeFlags[currentNode] & 0xFF;
		GameScreen.textBuffer.append(getString(textId));
		switch (textId) {
		case 27:
			GameScreen.textBuffer
					.append(getString(GameScreen.musicEnabled ? 65 : 66));
			break;
		default:
			break;
		}
		if (currentNode == GameScreen.currentNode) {
			GameScreen.cursorStart.render(g);
			GameScreen.cursorEnd.render(g);
		}
		setGlyphs(Assets.smallFont);
		if (Config.enabled && currentNode == 1) {
			drawString(g, getString(87), x + (width >> 1), y, Graphics.BASELINE | Graphics.HCENTER);
		} else if ("true".equals(Config.featureFlag) && currentNode == 2) {
			setGlyphs(Assets.smallFontAlt);
			drawString(g, GameScreen.textBuffer.toString(), x + (width >> 1), y,
					Graphics.BASELINE | Graphics.HCENTER);
		} else {
			drawString(g, GameScreen.textBuffer.toString(), x + (width >> 1), y, Graphics.BASELINE | Graphics.HCENTER);
		}
		getFontHeight();
	}

	private static void loadPaths(byte[] blob) {
		int off = 0;
		int pathsPresent = blob[off++];
		CollisionMap.levelRooms = new int[pathsPresent][];
		CollisionMap.mainRoomIndex = new byte[pathsPresent];
		for (int i = 0; i < pathsPresent; i++) {
			byte numPts = blob[off++];
			CollisionMap.mainRoomIndex[i] = blob[off++];
			CollisionMap.levelRooms[i] = new int[numPts];
			for (int j = 0; j < numPts; j++) {
				CollisionMap.levelRooms[i][j] = ((blob[off] & 0xFF) << 24)
						| ((blob[off + 1] & 0xFF) << 16) | ((blob[off + 2] & 0xFF) << 8)
						| (blob[off + 3] & 0xFF);
				off += 4;
			}
		}
	}

	private Placement loadRoom(int blockId, boolean pass2) {
		GameCanvas.stateCode = 3;
		decodeTiles(blockId);
		GameCanvas.stateCode = 4;
		int w = Math.min(GameScreen.screenWidth, pixelWidth);
		int h = Math.min(GameScreen.viewHeight, pixelHeight);
		GameCanvas.stateCode = 5;
		TileLayer layer = TileLayer.create(w, h);
		GameCanvas.stateCode = 6;
		layer.setTiles(gridCols, gridRows, tileImage, CollisionMap.tileWidth,
				CollisionMap.tileHeight);
		GameCanvas.stateCode = 7;
		for (int y = 0, i = 0; y < gridRows; y++) {
			for (int x = 0; x < gridCols; x++, i++) {
				layer.setCell(x, y, tileIds[i]);
			}
		}
		GameCanvas.stateCode = 8;
		layer.setAnimCapacity(spriteCount, pixelWidth < pixelHeight);
		GameCanvas.stateCode = 9;
		if (spriteCount > 0) {
			AnimatedSprite pool = new AnimatedSprite();
			pool.setLibrary(spriteSet.library);
			for (int priority = 0; priority < 16; priority++) {
				for (int i = 0; i < spriteCount; i++) {
					if (spriteLevels[i] != priority) {
						continue;
					}
					pool.setAnimation(spriteKinds[i]);
					pool.update(0);
					layer.addSprite(
							spriteSet.library.getSprite(
									pool.getCell()),
							spriteX[i] + pool.getDeltaX(),
							spriteY[i] + pool.getDeltaY(), 0);
				}
			}
		}
		GameCanvas.stateCode = 10;
		tileImage = null;
		spriteSet = null;
		spriteX = null;
		spriteY = null;
		spriteLevels = null;
		spriteKinds = null;
		spriteCount = -1;
		tileIds = null;
		GameCanvas.stateCode = 11;
		layer.setOffset(0, 0);
		Placement pl = new Placement();
		pl.layer = layer;
		pl.offsetX = w;
		pl.offsetY = h;
		pl.width = pixelWidth;
		pl.height = pixelHeight;
		GameCanvas.stateCode = 12;
		return pl;
	}

	public final void onDecodeStart() {
		Assets.usedActorTypes[0] |= readFlag();
		Assets.usedActorTypes[1] |= readFlag();
		Assets.usedActorTypes[2] |= readFlag();
		Assets.usedActorTypes[3] |= readFlag();
		Assets.usedActorTypes[4] |= readFlag();
		Assets.usedActorTypes[5] |= readFlag();
		Assets.usedActorTypes[6] |= readFlag();
		Assets.usedActorTypes[7] |= readFlag();
		Assets.usedActorTypes[8] |= readFlag();
		Assets.usedActorTypes[9] |= readFlag();
		Assets.usedActorTypes[10] |= readFlag();
	}

	public final void onHeader(int slot, int imageId, int tileWidth, int tileHeight) {
		if (Assets.imageTable[slot] == null) {
			Assets.imageTable[slot] = ResourceLoader.loadImage(imageId);
		}
		this.tileImage = Assets.imageTable[slot];
		CollisionMap.tileWidth = tileWidth;
		CollisionMap.tileHeight = tileHeight;
		CollisionMap.halfTileHeight = tileHeight >> 1;
		CollisionMap.scaleX = 65536 / CollisionMap.tileWidth + 1;
		CollisionMap.scaleY = 65536 / CollisionMap.tileHeight + 1;
	}

	public final void onGridSize(int cols, int rows) {
		this.gridCols = cols;
		this.gridRows = rows;
		this.tileIds = new short[this.gridCols * this.gridRows];
		this.pixelWidth = this.gridCols * CollisionMap.tileWidth;
		this.pixelHeight = this.gridRows * CollisionMap.tileHeight;
		if (CollisionMap.loadingRoom == CollisionMap.mainRoom) {
			CollisionMap.mapWidth = this.gridCols;
			CollisionMap.mapHeight = this.gridRows;
			CollisionMap.flags = new byte[this.gridCols * this.gridRows];
			CollisionMap.minX = CollisionMap.tileWidth;
			CollisionMap.maxX = this.pixelWidth - CollisionMap.tileWidth;
			CollisionMap.minY = CollisionMap.tileHeight;
			CollisionMap.maxY = this.pixelHeight - CollisionMap.tileHeight;
		}
	}

	public final void onTile(int col, int row, int tileId) {
		if (CollisionMap.loadingRoom != CollisionMap.layerCount - 1 && tileId == 1) {
			this.tileIds[(row * this.gridCols) + col] = 0;
			return;
		}
		this.tileIds[(row * this.gridCols) + col] = (short) tileId;
	}


   public final void onLayer(int type, int count) {
      if(type == 2) {
         actorCount = 0;
         actors = new Actor[count];
         frontCount = 0;
      } else if(type == 1 || type == 6 || type == 19 || type == 3 || type == 13 || type == 9 || type == 15) {
         this.spriteKinds = new short[count];
         this.spriteX = new short[count];
         this.spriteY = new short[count];
         this.spriteLevels = new byte[count];
         this.spriteCount = 0;
         // Each sprite-based type shares one lazily created sprite set
         SpriteSet spriteSet;
         if(type == 1) {
            if(Assets.spriteSet1 == null) {
               Assets.spriteSet1 = new SpriteSet(12289, null, 12288);
            }

            spriteSet = Assets.spriteSet1;
         } else if(type == 3) {
            if(Assets.spriteSet2 == null) {
               Assets.spriteSet2 = new SpriteSet(13314, null, 13312);
            }

            spriteSet = Assets.spriteSet2;
         } else if(type == 6) {
            if(Assets.spriteSet3 == null) {
               Assets.spriteSet3 = new SpriteSet(14337, null, 14336);
            }

            spriteSet = Assets.spriteSet3;
         } else if(type == 9) {
            if(Assets.spriteSet4 == null) {
               Assets.spriteSet4 = new SpriteSet(15361, null, 15360);
            }

            spriteSet = Assets.spriteSet4;
         } else if(type == 13) {
            if(Assets.spriteSet5 == null) {
               Assets.spriteSet5 = new SpriteSet(16385, null, 16384);
            }

            spriteSet = Assets.spriteSet5;
         } else if(type == 19) {
            if(Assets.spriteSet6 == null) {
               Assets.spriteSet6 = new SpriteSet(11265, null, 11264);
            }

            spriteSet = Assets.spriteSet6;
         } else {
            if(Assets.spriteSet7 == null) {
               Assets.spriteSet7 = new SpriteSet(17409, null, 17408);
            }

            spriteSet = Assets.spriteSet7;
         }

         this.spriteSet = spriteSet;
      } else if(type == 11) {
         enemies = new Actor[count];
         attrValues = new int[count];
         attrIndex = new int[count];
         attrData = new byte[count];
         enemyActive = new boolean[count];
         enemyFlagged = new boolean[count];
         enemyCount = 0;
      } else if(type == 8) {
         blocks = new Actor[count];
         blockIds = new byte[count];
         blockTiles = new int[count][];
         blockCount = 0;
      } else if(type == 4) {
         zoneXs = new int[count];
         zoneYs = new int[count];
         zoneLengths = new byte[count];
         zoneDirections = new byte[count];
         scrollZoneCount = 0;
      } else if(type == 23) {
         markers = new Actor[count];
         markerFlagsB = new boolean[count];
         markerFlagsA = new boolean[count];
         markerCount = 0;
      } else if(type == 24) {
         hazardX = new short[count];
         hazardY = new short[count];
         hazardW = new short[count];
         hazardH = new short[count];
         hazardIds = new int[count];
         hazardCount = 0;
      } else if(type == 18) {
         pushBlocks = new Actor[count];
         pushBlockMovingRight = new boolean[count];
         pushBlockCells = new int[count][];
         pushBlockCount = 0;
      } else if(type == 20) {
         triggerX = new short[count];
         triggerY = new short[count];
         triggerWidth = new short[count];
         triggerHeight = new short[count];
         triggerScripts = new Hit[count];
         triggerCount = 0;
         activeTrigger = (short)-1;
      } else if(type == 5) {
         enemies2 = new Actor[count];
         messageXs = new short[count];
         messageYs = new short[count];
         messageFlags = new byte[count];
         enemyCount2 = 0;
      } else if(type == 16) {
         frameXs = new short[count];
         frameYs = new short[count];
         frameWidths = new short[count];
         frameHeights = new short[count];
         projFlip = new boolean[count];
         frameCount = 0;
      } else if(type == 0) {
         bubbles = new Actor[count];
         bubbleCount = 0;
      } else if(type == 22) {
         blocks2 = new Actor[count];
         blockCount2 = 0;
      }
   }

   public final void onSprite(int type, int x, int y) {
      if(type != 1 && type != 6 && type != 19 && type != 3 && type != 13 && type != 9 && type != 15) {
         if(type == 2) {
            Actor actor;
            (actor = new Actor()).setPosX(x);
            actor.setPosY(y);
            actor.spawnX = (short)x;
            actor.spawnY = (short)y;
            actor.id = (byte) readBits(8);
            actor.type = (byte) readBits(4);
            actor.group = (byte) readBits(4);
            actor.param = (short) readBits(16);
            actor.setVisible(!readFlag());
            boolean inFront = readFlag();
            int dataLength;
            if ((dataLength = readBits(16)) > 0) {
               byte[] data = new byte[dataLength];

               for (int i = 0; i < dataLength; ++i) {
                  data[i] = (byte) readBits(8);
               }

               actor.scene = new Hit(data);
            }

            Assets.usedActorTypes[actor.type] = true;
            actors[actorCount] = actor;
            if (inFront) {
               // Front actors are kept at the start of the list
               Actor previous = actors[frontCount];
               actors[frontCount] = actor;
               actors[actorCount] = previous;
               ++frontCount;
            }

            ++actorCount;
         } else {
            if (type == 14) {
               int flag = 1 << readBits(2);
               int column = x / CollisionMap.tileWidth;
               int row = y / CollisionMap.tileHeight;
               int up = readBits(8);
               int down = readBits(8);
               int left = readBits(8);
               int right = readBits(8);

               for(int i = 0; i <= up; ++i) {
                  CollisionMap.setFlag(column, row - i, flag);
               }

               for(int i = 0; i <= down; ++i) {
                  CollisionMap.setFlag(column, row + i, flag);
               }

               for(int i = 0; i <= left; ++i) {
                  CollisionMap.setFlag(column - i, row, flag);
               }

               for(int i = 0; i <= right; ++i) {
                  CollisionMap.setFlag(column + i, row, flag);
               }
            } else if (type == 17) {
               player.setPosX(x);
               player.setPosY(y);
               player.spawnX = (short)x;
               player.spawnY = (short)y;
               player.width = 30;
               player.height = 50;
               player.halfWidth = player.width >> 1;
               player.halfHeight = player.height >> 1;
               player.left = x - player.halfWidth;
               player.top = y - player.halfHeight;
               player.setVisible(readFlag());
               player.state = player.initialState;
               player.health = 1300;
               player.maxHealth = 1300;
               player.damage = playerDamage;
               player.active = true;
               maxEnergy = 500;
               setEnergy(0);
            } else if (type == 16) {
               frameXs[frameCount] = (short)x;
               frameYs[frameCount] = (short)y;
               frameHeights[frameCount] = (short)(readBits(4) * CollisionMap.tileHeight);
               frameWidths[frameCount] = (short)(readBits(4) * CollisionMap.tileWidth);
               projFlip[frameCount] = readFlag();
               ++frameCount;
            } else {
               if (type == 12) {
                  CollisionMap.setFlag(x / CollisionMap.tileWidth, y / CollisionMap.tileHeight, readFlag() ? 32 : 16);
                  return;
               } else if (type == 8) {
                  Actor block = new Actor();
                  blockIds[blockCount] = (byte)readBits(8);
                  block.setPosX(x);
                  block.setPosY(y);
                  block.type = (byte)readBits(3);
                  block.clearing = (byte)(readFlag() ? 1 : 0);
                  block.setVisible(!readFlag());
                  blocks[blockCount] = block;
                  int tile = CollisionMap.indexAt(x, y);
                  int index;
                  if (block.type != 0 && block.type != 2 && block.type != 5) {
                     // Two columns of five tiles above the block
                     blockTiles[blockCount] = new int[10];
                     int leftTile = tile - 1;
                     index = tile - CollisionMap.mapWidth;
                     blockTiles[blockCount][0] = index;
                     index -= CollisionMap.mapWidth;
                     blockTiles[blockCount][1] = index;
                     index -= CollisionMap.mapWidth;
                     blockTiles[blockCount][2] = index;
                     index -= CollisionMap.mapWidth;
                     blockTiles[blockCount][3] = index;
                     index -= CollisionMap.mapWidth;
                     blockTiles[blockCount][4] = index;
                     index = leftTile - CollisionMap.mapWidth;
                     blockTiles[blockCount][5] = index;
                     index -= CollisionMap.mapWidth;
                     blockTiles[blockCount][6] = index;
                     index -= CollisionMap.mapWidth;
                     blockTiles[blockCount][7] = index;
                     index -= CollisionMap.mapWidth;
                     blockTiles[blockCount][8] = index;
                     index -= CollisionMap.mapWidth;
                     blockTiles[blockCount][9] = index;
                  } else {
                     blockTiles[blockCount] = new int[3];
                     blockTiles[blockCount][0] = tile;
                     blockTiles[blockCount][1] = tile + 1;
                     blockTiles[blockCount][2] = tile + 2;
                  }

                  if (block.clearing == 1) {
                     for (int i = 0; i < blockTiles[blockCount].length; ++i) {
                        CollisionMap.flags[blockTiles[blockCount][i]] = 0;
                     }
                  } else {
                     for (int i = 0; i < blockTiles[blockCount].length; ++i) {
                        CollisionMap.flags[blockTiles[blockCount][i]] |= 1;
                     }
                  }

                  ++blockCount;
               } else if (type == 11) {
                  Actor enemy;
                  (enemy = new Actor()).setPosX(x);
                  enemy.setPosY(y);
                  byte enemyType = (byte)readBits(3);
                  enemy.type = enemyType;
                  boolean flag = readFlag();
                  enemyActive[enemyCount] = flag;
                  flag = readFlag();
                  enemyFlagged[enemyCount] = flag;

                  // Four bytes packed big-endian into one int
                  byte byte1 = (byte) readBits(8);
                  byte byte2 = (byte) readBits(8);
                  byte byte3 = (byte) readBits(8);
                  byte byte4 = (byte) readBits(8);
                  attrValues[enemyCount] = (byte1 & 255) << 24 | (byte2 & 255) << 16 | (byte3 & 255) << 8 | byte4 & 255;
                  enemy.clearing = 0;
                  attrIndex[enemyCount] = (short)CollisionMap.indexAt(x, y);
                  attrData[enemyCount] = 0;
                  enemies[enemyCount] = enemy;
                  ++enemyCount;
               } else if (type == 4) {
                  zoneXs[scrollZoneCount] = x;
                  zoneYs[scrollZoneCount] = y;
                  zoneDirections[scrollZoneCount] = (byte)readBits(2);
                  zoneLengths[scrollZoneCount] = (byte)readBits(8);
                  ++scrollZoneCount;
               } else if (type == 23) {
                  Actor marker;
                  (marker = new Actor()).setPosX(x);
                  marker.setPosY(y);
                  byte value = (byte)readBits(8);
                  marker.id = value;
                  value = (byte)readBits(3);
                  marker.type = value;
                  short limit = (short)readBits(16);
                  marker.damage = limit;
                  limit = (short)readBits(16);
                  marker.health = limit;
                  marker.clearing = 0;
                  boolean flag = readFlag();
                  marker.setVisible(!flag);
                  markers[markerCount] = marker;
                  flag = readFlag();
                  markerFlagsB[markerCount] = flag;
                  ++markerCount;
               } else if (type == 24) {
                  hazardX[hazardCount] = (short)x;
                  hazardY[hazardCount] = (short)y;
                  hazardW[hazardCount] = (short)(readBits(8) * CollisionMap.tileWidth);
                  hazardH[hazardCount] = (short)(readBits(8) * CollisionMap.tileHeight);
                  // Four bytes packed big-endian into one int
                  byte byte1 = (byte) readBits(8);
                  byte byte2 = (byte) readBits(8);
                  byte byte3 = (byte) readBits(8);
                  byte byte4 = (byte) readBits(8);
                  hazardIds[hazardCount] = (byte1 & 255) << 24 | (byte2 & 255) << 16 | (byte3 & 255) << 8 | byte4 & 255;
                  ++hazardCount;
               } else if (type == 18) {
                  Actor part;
                  (part = new Actor()).setPosX(x);
                  part.setPosY(y);
                  byte partType = (byte) (readBits(2) * 3);
                  part.type = partType;
                  part.clearing = 0;
                  int tile = CollisionMap.indexAt(x, y);
                  pushBlockCells[pushBlockCount] = new int[4];
                  int rightTile = tile + 1;
                  int index = tile - CollisionMap.mapWidth;
                  pushBlockCells[pushBlockCount][0] = index;
                  index -= CollisionMap.mapWidth;
                  pushBlockCells[pushBlockCount][1] = index;
                  pushBlockCells[pushBlockCount][2] = index = rightTile - CollisionMap.mapWidth;
                  pushBlockCells[pushBlockCount][3] = index -= CollisionMap.mapWidth;

                  for (int i = 0; i < pushBlockCells[pushBlockCount].length; ++i) {
                     CollisionMap.flags[pushBlockCells[pushBlockCount][i]] |= 1;
                  }

                  pushBlocks[pushBlockCount] = part;
                  ++pushBlockCount;
               } else if (type == 20) {
                  int width = readBits(8);
                  int height = readBits(8);
                  int dataLength;
                  if ((dataLength = readBits(16)) > 0) {
                     byte[] data = new byte[dataLength];

                     for (int i = 0; i < dataLength; ++i) {
                        data[i] = (byte) readBits(8);
                     }

                     triggerX[triggerCount] = (short)x;
                     triggerY[triggerCount] = (short)y;
                     triggerWidth[triggerCount] = (short)(width * CollisionMap.tileWidth);
                     triggerHeight[triggerCount] = (short)(height * CollisionMap.tileHeight);
                     triggerScripts[triggerCount] = new Hit(data);
                     ++triggerCount;
                  }
               } else if (type == 5) {
                  messageFlags[enemyCount2] = (byte)readBits(4);
                  messageXs[enemyCount2] = (short)readBits(16);
                  Actor enemy;
                  (enemy = new Actor()).setPosX(x);
                  enemy.setPosY(y);
                  enemies2[enemyCount2] = enemy;
                  ++enemyCount2;
               } else if (type == 7) {
                  int width = readBits(8);
                  int height = readBits(8);
                  width *= CollisionMap.tileWidth;
                  height *= CollisionMap.tileHeight;

                  // Marks every tile of the rectangle
                  for (height += y; y <= height; y += CollisionMap.tileHeight) {
                     int index = CollisionMap.indexAt(x, y);

                     for (int end = CollisionMap.indexAt(x + width, y); index <= end; ++index) {
                        CollisionMap.flags[index] |= 64;
                     }
                  }
               } else if (type == 0) {
                  byte bubbleType = (byte)readBits(3);
                  Actor bubble;
                  (bubble = new Actor()).setPosX(x);
                  bubble.setPosY(y);
                  bubble.type = bubbleType;
                  bubbles[bubbleCount] = bubble;
                  ++bubbleCount;
               } else if (type == 22) {
                  byte blockType = (byte)readBits(2);
                  boolean reverse = readFlag();
                  Actor block;
                  (block = new Actor()).setPosX(x);
                  block.setPosY(y);
                  block.type = blockType;
                  block.removable = reverse;
                  blocks2[blockCount2] = block;
                  ++blockCount2;
               }
            }
         }
      } else {
         short kind = (short)readBits(CollisionMap.kindBits[type]);
         byte level = (byte)readBits(4);
         if(!greenBlood || type != 19 || kind != 45 && kind != 46) {
            this.spriteKinds[this.spriteCount] = kind;
            this.spriteX[this.spriteCount] = (short)x;
            this.spriteY[this.spriteCount] = (short)y;
            this.spriteLevels[this.spriteCount] = level;
            ++this.spriteCount;
         }
      }
   }

}
