import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas {
    private static int elapsedTicks;
    private static int frameTicks;
    private static boolean canMoveLeft;
    private static boolean canMoveUp;
    private static boolean pauseRequested;
    private static boolean canFire;
    private static boolean waiting;
    private static boolean busyFlag;
    private static boolean actionHeld;
    private static boolean cancelHeld;
    private static boolean crouchHeld;
    private static boolean fadeOut;
    private static boolean pendingHit;
    private static boolean finishedFlag;
    private static boolean allowUp;
    private static boolean allowDown;
    private static boolean cheatMode;
    private static boolean debugView;
    private static boolean hudHidden;
    private static int screenId;
    private static int stateArgument;
    private static int currentTrack;
    private static int lastTrack;
    private static boolean musicEnabled;
    static boolean musicSuspended;
    private static SoundManager soundPlayer;
    private static int timeout;
    private static ImageSprite[] sprites;
    private static ActorLayer spriteCache;
    private static AnimatedSprite animator;
    private static ImageSprite[] menuItems;
    private static ImageSprite[] otherSprites;
    private static Random random = new Random();
    private static StringBuffer textBuffer;
    private static int screenWidth;
    static int halfWidth;
    private static int thirdWidth;
    private static int screenHeight;
    static int halfHeight;
    private static int thirdHeight;
    private static int contentHeight;
    private static int contentThird;
    private static int listTop;
    private static int listBottom;
    private static int doubleWidth;
    private static int tripleContentHeight;
    private static int twoThirdsWidth;
    private static int belowCenterY;
    private static int quarterHeight;
    private static int lowerCenterY;
    private static int barLeft;
    private static int barY;
    private static int barWidth;
    static Actor player;
    static int stageCount;
    private static int cameraX;
    private static int cameraY;
    private static boolean showingDialog;
    private static boolean showingHelp;
    private static boolean showingScore;
    private static boolean showingMap;
    private static boolean showingShop;
    private static boolean showingBonus;
    private static boolean jumpStarted;
    private static boolean jumpHeld;
    private static boolean enemyNear;
    private static int enemyIndex;
    private static int levelNumber;
    private static int coins;
    private static int bossStage;
    private static int phase;
    private static int barValue;
    private static int barMax;
    private static int listScroll;
    private static int levelIndex;
    private static boolean clampToMap;
    private static Actor focusActor;
    private static boolean cursorHidden;
    private static boolean ignoreObstacles;
    private static short scrollMin;
    private static short scrollBaseY;
    private static short scrollMax;
    private static short dropTimer;
    private static int pendingCount;
    private static short cooldown;
    private static boolean dropTriggered;
    private static int comboCount;
    private static int bodyFrameEnd;
    private static int bodyFrameStep;
    private static int unlockedCount;
    private static boolean[] itemFlags;
    private static short[] frameXs;
    private static short[] frameYs;
    private static short[] frameWidths;
    private static short[] frameHeights;
    private static boolean[] frameFlipped;
    private static int frameCount;
    private static int playerStartX;
    private static int playerStartY;
    private static int targetStartX;
    private static int targetStartY;
    private static Actor[] actors;
    private static int actorCount;
    private static int frontCount;
    private static int marginX;
    private static int marginY;
    private static int infoTitleId;
    private static int infoTextHeight;
    private static int infoScroll;
    private static int infoViewHeight;
    private static TextLayout infoText;
    private static int messageSelection;
    private static TextLayout messageText;
    private static int messageTextId;
    private static int messageHeight;
    private static int messageScroll;
    private static int messageY;
    private static TextLayout hintText;
    private static int hintScroll;
    private static int hintTextId;
    private static int hintY;
    private static int hintHeight;
    private static int hintViewHeight;
    private static TextLayout levelIntroText;
    private static AnimatedSprite backPanel;
    private static AnimatedSprite frontPanel;
    private static AnimatedSprite barStartMarker;
    private static AnimatedSprite barEndMarker;
    private static AnimatedSprite bottomMarker;
    private static AnimatedSprite exitMarker;
    private static AnimatedSprite cursorSprite;
    private static AnimatedSprite cameraMarker;
    private static AnimatedSprite gridBottom;
    private static AnimatedSprite bottomBound;
    private static AnimatedSprite bottomPanel;
    private static AnimatedSprite rightBound;
    private static AnimatedSprite leftPanel;
    private static AnimatedSprite endBound;
    private static AnimatedSprite dialogPanel;
    private static AnimatedSprite healthBar;
    private static AnimatedSprite manaBar;
    private static AnimatedSprite overlaySprite;
    private static byte[] moveSequence;
    private static int moveIndex;
    private static int noticeY;
    private static int noticeHeight;
    private static TextLayout noticeText;
    private static int bestScore;
    private static int lastScore;
    private static String bonusText;
    private static int resultY;
    private static int resultHeight;
    private static TextLayout resultText;
    private static boolean greenBlood;
    private static byte[] bloodData;
    private static boolean isHighDetail;
    private static byte lastSelection;
    private static int introStep = 0;
    private static int hintStage = 0;
    // Frame definitions for the extra glyphs cut from image 1034 and appended to the main font.
    private static short[][] glyphFrames = {{0, -56, 0, 0, 10, 12, -1, 0, 9, 0}, {0, 4, 11, 0, 8, 12, 0, 0, 9, 0},
            {0, 11, 20, 0, 9, 13, 0, 0, 9, 0}, {0, 15, 30, 2, 7, 11, 0, 2, 8, 0}, {0, 12, 38, 2, 5, 10, 1, 2, 7, 0},
            {0, 1, 44, 2, 5, 10, 0, 2, 7, 0}, {0, 12, 50, 2, 8, 11, 0, 2, 9, 0}, {0, 88, 59, 5, 11, 8, 0, 5, 11, 0},
            {0, 7891, 71, 9, 11, 4, 0, 9, 11, 0}};
    private static TextLayout promptText;
    private static boolean infoVisible;
    private static int promptHeight;
    private static boolean repaintNeeded;
    private static boolean redrawAll;
    private static int fadeLevel;
    private static int fadeColor;
    private static long startTime = 0L;
    private static long elapsedTime = 0L;
    private static boolean skipIntro;
    private static int camTargetX;
    private static int camTargetY;
    private static int camSpeed;
    private static int centeredOffsetX;
    private static int barOffset;
    private static int maxX;
    private static int barLength;
    private static int entryCount = -1;
    private static int[] xTable;
    private static int[] yTable;
    private static byte[] tileData;
    private static byte[] tileMap;
    private static boolean tileReady;
    private static boolean tileLocked;
    private static Actor activeEntity;
    private int[] cachedBounds;
    private static int moveLength;
    private byte[][] backTiles;
    private byte[][] frontTiles;
    private byte[][] maskTiles;
    private byte[][] shadowTiles;
    private byte[][] detailTiles;
    private byte[][] edgeTiles;
    private byte[][] floorTiles;
    private static int blockCount = -1;
    private static Actor[] blocks;
    private static byte[] blockIds;
    private static int[][] blockTiles;
    private static int enemyCount = 0;
    private static Actor[] enemies;
    private static boolean[] enemyActive;
    private static boolean[] enemyFlagged;
    private static byte[] attrData;
    private static int[] attrIndex;
    private static int[] attrValues;
    private static boolean attrsLoaded;
    private static int flashIndex;
    private static int hazardCount;
    private static short[] hazardX;
    private static short[] hazardY;
    private static short[] hazardW;
    private static short[] hazardH;
    private static int[] hazardIds;
    private static int markerCount;
    private static Actor[] markers;
    private static boolean[] markerVisible;
    private static boolean[] markerReached;
    private static int[][] slotBoxes;
    private static Actor[] props;
    private static boolean[] propFlipped;
    private static int activeFlyers;
    private static int[] flyerX;
    private static int[] flyerY;
    private static int[] flyerVelX;
    private static int[] flyerVelY;
    private static int[] flyerTarget;
    private static int[] flyerHits;
    private static int[] flyerType;
    private static int[] flyerLife;
    private static int flyerCount = -1;
    private static AnimatedSprite[] labels;
    private static int labelCount;
    private static short[] overlayXs;
    private static short[] overlayYs;
    private static short[] overlayWidths;
    private static short[] overlayHeights;
    private static Hit[] hits;
    private static short hitX;
    private static short hitY;
    private static Hit activeHit;
    private static boolean hitActive;
    private static int hitTimer;
    private static Actor[] pickups;
    private static short[] pickupX;
    private static short[] pickupY;
    private static byte[] pickupTypes;
    private static short pickupCount;
    private static int npcCount;
    private static Actor[] npcs;
    private static int bubbleCount;
    private static Actor[] bubbles;
    private static int debrisCount;
    private static Actor[] debris;
    private static int savedMinX;
    private static int savedMinY;
    private static int savedMaxX;
    private static int savedMaxY;
    private static int activePhase;
    private static boolean blockedFlag;
    static boolean viewportActive;
    private static int waveTotal;
    private static int comboTotal;
    private static int boundLeft;
    private static int boundRight;
    private static int boundTop;
    private static int boundBottom;
    private static Actor[] coinActors;
    private static int coinCount;
    private static int aiCooldown;
    private static int pendingScene;
    private static TextLayout dialogLines;
    private static int dialogSpeaker;
    private static int scrollX;
    private static int bottomOverlayHeight;
    private static int anchorX;
    private static int anchorY;
    private static int dialogBoxHeight;
    private static int dialogBoxWidth;
    private static int dialogTextWidth;
    private static int dialogStart;
    private static int dialogLast;
    private static int charIndex;
    private static int lineLength;
    private static int charTimer;
    private static boolean introFinished;
    private static int lastWidth;
    private static int lastHeight;
    private static Image brandImage;
    private static int targetX;
    private static boolean scrollDirty;
    private static int targetY;
    private static int hintTimer;
    private static int shakeY;
    private static int shakeX;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static int lastKey = 0;
    private static int[] menuItemFlags;
    private static int currentMenu;
    private static int[] menuStack;
    private static int menuSelection;
    private static String emptyText = "";
    private Image backgroundImage;
    private int gridCols;
    private int gridRows;
    private int pixelWidth;
    private int pixelHeight;
    private short[] tileIds;
    private SpriteSet spriteSet;
    private short[] spriteX;
    private short[] spriteY;
    private byte[] tileLevels;
    private short[] tileKinds;
    private int spriteCount;

    public GameScreen(MIDlet midlet) {
        super(midlet);
        String variance;
        if ((variance = readProperty("Glu-Canvas-Variance")) != null) {
            Integer.parseInt(variance);
        }
        String idleThreshold;
        if ((idleThreshold = readProperty("Glu-Idle-Threshold")) != null) {
            GameCanvas.idleLimit = Integer.parseInt(idleThreshold);
        }
        String ignoreNotify;
        if ((ignoreNotify = readProperty("Glu-Ignore-Notify")) != null) {
            GameCanvas.paused = ignoreNotify.toLowerCase().equals("true");
        }
        String cheats;
        if ((cheats = readProperty("Glu-Cheats-Enable")) != null) {
            GameCanvas.sequenceEnabled = cheats.toLowerCase().equals("true");
        }
        String leftKey;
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
        if (GameCanvas.useOffscreen) {
            (GameCanvas.offscreenImage = Image.createImage(800, 800)).getGraphics();
            GameCanvas.offscreenActive = false;
        }
        String locale;
        if ((locale = readProperty("Glu-Locale")) != null) {
            GameCanvas.loaded = locale.trim().toLowerCase().equals("multi");
            if (locale.trim().toLowerCase().equals("en")) {
                GameCanvas.statusCode = 55296;
            } else if (locale.trim().toLowerCase().equals("de")) {
                GameCanvas.statusCode = 55298;
            } else if (locale.trim().toLowerCase().equals("es")) {
                GameCanvas.statusCode = 55300;
            } else if (locale.trim().toLowerCase().equals("fr")) {
                GameCanvas.statusCode = 55297;
            } else if (locale.trim().toLowerCase().equals("it")) {
                GameCanvas.statusCode = 55299;
            } else if (locale.trim().toLowerCase().equals("pt")) {
                GameCanvas.statusCode = 55301;
            }
        } else {
            GameCanvas.loaded = true;
        }
        String softkeyReverse;
        if ((softkeyReverse = readProperty("Glu-Softkey-Reverse")) != null) {
            GameCanvas.mirrored = softkeyReverse.toLowerCase().equals("true");
            GameCanvas.softKeysSwapped = GameCanvas.mirrored;
        }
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

    public final void handleEvent(int event) {
        if (event == 0) {
            setTickRate(20);
            setIdleDelay(200);
            setState(0, 0);
            resizeView(800, 480);
            Config.textA = GameCanvas.midlet.getAppProperty("Glu-Wap-Type");
            MIDlet app = GameCanvas.midlet;
            Config.featureFlag = app.getAppProperty("Glu-Upsell-Enabled");
            Config.featureText = app.getAppProperty("Glu-Upsell-URL");
            GameCanvas.cachedTitle = app.getAppProperty("Glu-Wap-Menu");
            if (Config.featureText != null) {
                Config.featureText = Config.featureText.trim();
            }
            MIDlet demoApp = GameCanvas.midlet;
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
        } else if (event == 1 && !GameCanvas.paused) {
            if (screenId == 6) {
                setState(7, 0);
            }
        } else if (event == 2) {
            requestRepaint();
        } else if (event == 5) {
            if (musicEnabled && (screenId == 5 || screenId == 10 || screenId == 9 || screenId == 6)) {
                playMusic(currentTrack);
            }
        } else if (event == 3) {
            try {
                stopMusic();
                soundPlayer = null;
            } catch (Exception e) {}
        } else if (event == 4) {
            resizeView(getScreenWidth(), getScreenHeight());
        }
        super.handleState(event);
    }

    static void resizeView(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        cameraOffsetX = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
        thirdWidth = screenWidth / 3;
        pairLift = screenHeight / 3;
        barWidth = screenHeight - 18 - 10 - 40;
        hintViewHeight = screenHeight - 18 - 40;
        baseY = (dialogBoxWidth = screenWidth - 20) - 32 - 10;
        cameraLift = (viewHeight = screenHeight - 32 - 22) / 3;
        clipWidth = screenWidth << 1;
        clipHeight = viewHeight * 3;
        if (bottomMarker != null) {
            bottomMarker.setY(screenHeight);
        }
        twoThirdsWidth = thirdWidth << 1;
        belowCenterY = halfHeight + 25;
        textStartY = halfHeight >> 1;
        lowerCenterY = halfHeight + (halfHeight >> 2);
        stageOffset = screenWidth - 240 >> 1;
        // The same values, read under these names elsewhere.
        camY = halfHeight;
        screenWidth2 = screenWidth;
        screenHeight2 = screenHeight;
        startX = twoThirdsWidth;
        startY = belowCenterY;
    }

    public final void playMusic(int track) {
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
        if (state != 10 && state != 9) {
            stopMusic();
        }
        switch (state) {
            case 1:
                loadStep = 0;
                menuIndex = argument;
                break;
            case 2:
                timeout = 3000;
                break;
            case 3:
                timeout = 3000;
                brandImage = null;
                break;
            case 4:
            case 21:
                timeout = 3000;
                break;
            case 5:
                playMusic(2);
                screenId = 5;
                menuSelection = 0;
                // the menu code (GameScreen.10) keeps the depth in stackDepth
                stackDepth = 0;
                openMenu(0);
                skipIntro = false;
                barLeft = 30;
                barY = screenHeight - 46;
                cachedHeight = barY;
                panelWidth = screenWidth - (barLeft << 1);
                barStartMarker.setX(barLeft);
                barStartMarker.setY(barY);
                barEndMarker.setX(barLeft + panelWidth);
                barEndMarker.setY(barY);
                if (GameCanvas.sequenceMatched[1]) {
                    bodyFrameCursor = 9;
                }
                // Only the entry right after the unlocked ones carries flag 0x400.
                for (int i = 0; i < bodyFrameCursor; i++) {
                    nodeFlags[i + 11] &= ~0x400;
                }
                nodeFlags[11 + bodyFrameCursor] |= 0x400;
                lastTrack = -1;
                break;
            case 6:
                if (Config.enabled && Config.version != null) {
                    Config.count = GameCanvas.parseIntOr(Config.version, 1) * 1000;
                }
                if (!musicSuspended && (screenId == 7 || screenId == 12)) {
                    playMusic(phase != 0 ? 4 : lastTrack);
                }
                break;
            case 7:
                screenId = 7;
                menuSelection = 0;
                stackDepth = 0;
                openMenu(21);
                barY = halfHeight;
                cachedHeight = barY;
                barStartMarker.setX(barLeft);
                barStartMarker.setY(barY);
                barEndMarker.setX(barLeft + panelWidth);
                barEndMarker.setY(barY);
                break;
            case 8:
                openMenu(24);
                menuSelection = 0;
                stackDepth = 0;
                setIcons(14, -1);
                barLeft = 30;
                barY = halfHeight;
                cachedHeight = barY;
                panelWidth = screenWidth - (barLeft << 1);
                barStartMarker.setX(barLeft);
                barStartMarker.setY(barY);
                barEndMarker.setX(barLeft + panelWidth);
                barEndMarker.setY(barY);
                break;
            case 9:
            case 10:
                {
                    titleText = new TextLayout(this);
                    setFont(Assets.mainFont);
                    String template;
                    if (state == 10) {
                        hintTextId = 26;
                        template = getString(69);
                    } else {
                        hintTextId = 22;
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
                    titleText.layout(textBuffer.toString(), screenWidth - 20 - 2);
                    titleText.reset();
                    progressValue = 0;
                    progressMax = titleText.lineCount() * titleText.lineHeight();
                    setIcons(-1, 2);
                    break;
                }
            case 12:
                {
                    messageText = new TextLayout(this);
                    setFont(Assets.smallFont);
                    subtitleId = -1;
                    messageText.layout(getString(transitionId), screenWidth - 20);
                    messageText.reset();
                    messageHeight = messageText.lineCount() * messageText.lineHeight();
                    setIcons(15, 16);
                    break;
                }
            case 13:
                {
                    hintText = new TextLayout(this);
                    setFont(Assets.mainFont);
                    hintText.layout(getString(introTextId), screenWidth - 20);
                    hintText.reset();
                    hintY = 20 + hintViewHeight;
                    hintText.setTop(hintY);
                    hintHeight = hintText.lineCount() * hintText.lineHeight();
                    setIcons(-1, 67);
                    break;
                }
            case 14:
                {
                    fullScreenPanel = false;
                    player.setVisible(false);
                    player.setX(twoThirdsWidth);
                    player.setY(belowCenterY);
                    setIcons(52, -1);
                    listMode = 6 + levelNumber - 1;
                    setAction(listMode);
                    if (levelIntroText == null) {
                        levelIntroText = new TextLayout(this);
                    }
                    setFont(Assets.mainFont);
                    textBuffer.setLength(0);
                    textBuffer.append(getString(74 + levelNumber - 1)).append(getString(82));
                    textBuffer.append("\n").append(getString(83));
                    textBuffer.append("\n").append(levelNumber).append(getString(84));
                    levelIntroText.layout(textBuffer.toString(), screenWidth - 20);
                    levelIntroText.reset();
                    break;
                }
            case 17:
                {
                    noticeText = new TextLayout(this);
                    setFont(Assets.mainFont);
                    noticeText.layout(getString(68), screenWidth - 20);
                    noticeText.reset();
                    noticeHeight = noticeText.lineCount() * noticeText.lineHeight();
                    noticeY = screenHeight - 18 - noticeHeight >> 1;
                    noticeText.setTop(noticeY);
                    setIcons(85, 25);
                    break;
                }
            case 18:
                {
                    if (resultText == null) {
                        resultText = new TextLayout(this);
                    }
                    setFont(Assets.smallFont);
                    textBuffer.setLength(0);
                    boolean newBest = bonusCounter > pendingFlag;
                    if (newBest) {
                        pendingFlag = bonusCounter;
                    }
                    textBuffer.append(getString(62)).append(bonusCounter).append("\n");
                    textBuffer.append(getString(70)).append(pendingFlag);
                    if (newBest) {
                        textBuffer.append("\n\n");
                        textBuffer.append(getString(63));
                    }
                    resultText.layout(textBuffer.toString(), screenWidth - 20);
                    resultText.reset();
                    resultHeight = resultText.lineCount() * resultText.lineHeight();
                    resultY = screenHeight - 18 - resultHeight >> 1;
                    setIcons(25, -1);
                    break;
                }
            case 20:
                {
                    setFont(Assets.mainFont);
                    (promptText = new TextLayout(this)).layout(getString(49), screenWidth - 20);
                    promptText.reset();
                    promptHeight = promptText.lineCount() * promptText.lineHeight();
                    setIcons(-1, 1);
                    break;
                }
            default:
                break;
        }
        screenId = state;
        requestRepaint();
        repaintNeeded = true;
        redrawAll = false;
        fadeLevel = 256;
        fadeColor = 255;
    }

    private void loadResources() {
        if (chunkHeader == null) {
            chunkHeader = ResourceLoader.loadBytes(greenBlood ? 1037 : 1038);
        }
        if (Assets.smallFont == null) {
            Assets.smallFont = ResourceLoader.loadSprites(1030);
            Assets.smallFontAlt = ResourceLoader.decodeSprites(1030, ResourceLoader.loadBytes(1036));
            Assets.glyphs = Assets.labelFont = Assets.smallFont;
            Assets.boldFont = Assets.smallFontAlt;
        }
        if (Assets.mainFont == null) {
            Assets.mainFont = ResourceLoader.loadSprites(1029);
            Image image = ResourceLoader.loadImage(1034);
            ImageSprite[] extraGlyphs = new ImageSprite[glyphFrames.length];
            for (int i = 0; i < extraGlyphs.length; i++) {
                extraGlyphs[i] = new ImageSprite(image);
                extraGlyphs[i].define(glyphFrames[i]);
            }
            ImageSprite[] baseGlyphs;
            Assets.mainFont = new ImageSprite[(baseGlyphs = Assets.mainFont).length + extraGlyphs.length];
            System.arraycopy(baseGlyphs, 0, Assets.mainFont, 0, baseGlyphs.length);
            System.arraycopy(extraGlyphs, 0, Assets.mainFont, baseGlyphs.length, extraGlyphs.length);
            Assets.smallGlyphs = Assets.mainFont;
            setFont(Assets.mainFont);
            defaultX = 5 * getFontHeight() + 20 + 6;
        }
        if (Assets.titleFont == null) {
            Assets.titleFont = ResourceLoader.loadSprites(1028);
            Assets.barFont = Assets.titleFont;
        }
        if (Assets.uiSprites == null) {
            Assets.uiSprites = new SpriteSet(1027, null, 1024);
            (barStartMarker = new AnimatedSprite()).setFrames(Assets.uiSprites.frames);
            barStartMarker.setAnimation(0);
            (barEndMarker = new AnimatedSprite()).setFrames(Assets.uiSprites.frames);
            barEndMarker.setAnimation(1);
            // The menu code moves and draws them as the menu cursor.
            cursorStart = barStartMarker;
            cursorEnd = barEndMarker;
        }
    }

    // Other names the screen code uses for the methods above.
    private void switchState(int state, int argument) {
        setState(state, argument);
    }

    private void setPhase(int state, int argument) {
        setState(state, argument);
    }

    private void setFont(ImageSprite[] glyphs) {
        setGlyphs(glyphs);
    }

    private void setState(Actor actor, int state) {
        updateState(actor, state);
    }

    private void setPlayerState(int action) {
        setAction(action);
    }

    private void setPlayerAction(int action) {
        setAction(action);
    }

    private static void setActorAction(Actor actor, int action) {
        setAction(actor, action);
    }

    // A level room could not be decoded: the game cannot go on.
    private void onLoadFailed() {
        changeState(3);
    }

    private void requestRepaint() {
        requestRedraw();
    }

    private void setTickRate(int t) {
        setMinFrameTime(t);
    }

    private void setIdleDelay(int t) {
        setMaxFrameTime(t);
    }

    // GameCanvas hook: handleEvent above does the work.
    public final void handleState(int event) {
        handleEvent(event);
    }

    private void initTiles() {
        loadResources();
    }

    private void resetState() {
        resetKeyEdges();
    }

    private void setMenuLevel(int track) {
        playMusic(track);
    }

    private void changeMode(int track) {
        playMusic(track);
    }
}
