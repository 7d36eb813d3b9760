import java.util.Random;

public final class GameScreen extends GameCanvas {
    private static int tick;
    private static int subTick;
    private static boolean paused;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean keyLeft;
    private static boolean keyRight;
    private static boolean keyUp;
    private static boolean keyDown;
    private static boolean keyFire;
    private static boolean keyJump;
    private static boolean keyAction;
    private static boolean keyMenu;
    private static boolean keySelect;
    static boolean gameActive;
    private static SoundManager sounds;
    private static ImageSprite[] altTiles;
    private static ActorLayer altLayer;
    private static AnimatedSprite altAnimation;
    private static ImageSprite[] altOverlays;
    private static ImageSprite[] altImages;
    private static Random random = new Random();
    private static int screenWidth;
    static int cameraOffsetX;
    private static int screenHeight;
    static int camY;
    private static int score;
    private static int lives;
    private static int bonus;
    static Actor player;
    static int currentLevel;
    private static int health;
    private static int shownHealth;
    private static boolean hurt;
    private static boolean dying;
    private static boolean jumping;
    private static boolean falling;
    private static boolean climbing;
    private static boolean shooting;
    private static boolean ducking;
    private static int selectedIndex;
    private static int scrollX;
    private static int scrollY;
    private static int targetX;
    private static int targetY;
    private static int blinkTimer;
    private static int hurtTimer;
    private static boolean bossActive;
    private static Actor boss;
    private static short digitOffsetX;
    private static short digitOffsetY;
    private static short iconOffsetX;
    private static short glyphWidth;
    private static int comboCount;
    private static int killCount;
    private static int coinCount;
    private static int timeBonus;
    private static int bestScore;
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
    private static AnimatedSprite hudIcon;
    private static AnimatedSprite backSoftKey;
    private static AnimatedSprite hudFrame;
    private static AnimatedSprite hudPanel;
    private static AnimatedSprite healthBar;
    private static AnimatedSprite healthFill;
    private static AnimatedSprite progressBar;
    private static AnimatedSprite progressFill;
    private static AnimatedSprite progressMarker;
    private static AnimatedSprite menuSoftKey;
    private static AnimatedSprite pauseIcon;
    private static AnimatedSprite mapFrame;
    private static AnimatedSprite mapBackground;
    private static AnimatedSprite mapMarker;
    private static byte[] chunkHeader;
    private static int loadStep = 0;
    private static TextLayout helpBox;
    private static int barStart;
    private static int barEnd;
    private static int barLength;
    private static int shotCount = -1;
    private static int[] shotX;
    private static int[] shotY;
    private static byte[] shotDirection;
    private static byte[] shotType;
    private static boolean cameraFollow;
    private static boolean cameraLocked;
    private static Actor heldItem;
    private byte[][] baseMap;
    private byte[][] layer4Map;
    private byte[][] layer0Map;
    private byte[][] layer8Map;
    private byte[][] layer10Map;
    private byte[][] layer6Map;
    private byte[][] layer3Map;
    private static int blockCount = -1;
    private static Actor[] pickups;
    private static byte[] pickupFlags;
    private static int[][] pickupSlots;
    private static int hazardCount = 0;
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
    private static int enemyCount;
    private static Actor[] enemies;
    private static boolean[] enemyAlive;
    private static boolean[] enemySeen;
    private static int[][] enemyWaypoints;
    private static Actor[] switches;
    private static boolean[] switchStates;
    private static int switchCount;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] burstX;
    private static int[] burstY;
    private static int[] burstDX;
    private static int[] burstDY;
    private static int[] burstLife;
    private static int[] burstType;
    private static int burstCount = -1;
    private static AnimatedSprite[] scoreDigits;
    private static int scoreDigitIndex;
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
        boolean hasBoss;
        boolean hasAlt;

        hasBoss = stage == 6 || stage == 13;
        hasAlt = stage == 5 || (stage == 12 && (dirX == 5 || dirY == 5));

        switch (loadStep) {
            case 7:
                {
                    // Release the previous stage's resources and reset its state.
                    if (hasBoss) {
                        Assets.loadingSprites = null;
                        loadingTitle = null;
                        loadingIcon = null;
                    }
                    if (hasAlt) {
                        altImages = null;
                        altTiles = null;
                        altLayer = null;
                        altAnimation = null;
                        altOverlays = null;
                        Assets.stageExtras = null;
                        Assets.barSprites = null;
                    }
                    layerActors = null;
                    layerActorCount = -1;
                    Assets.layer0Sprites = null;
                    Assets.layer1Sprites = null;
                    Assets.layer2Sprites = null;
                    Assets.layer4Sprites = null;
                    Assets.layer4Frames = null;
                    Assets.layer3Sprites = null;
                    Assets.layer3Frames = null;
                    Assets.layer5Sprites = null;
                    Assets.layer6Sprites = null;
                    Assets.layer6Frames = null;
                    Assets.layer7Sprites = null;
                    Assets.layer8Sprites = null;
                    Assets.layer8Frames = null;
                    Assets.layer9Sprites = null;
                    Assets.layer10Sprites = null;
                    Assets.layer10Frames = null;
                    Assets.actor0 = Assets.actor1 = Assets.actor2 = Assets.actor3 = Assets.actor4 = Assets.actor5 = null;
                    Assets.actor6 = Assets.actor7 = Assets.actor8 = Assets.actor9 = Assets.actor10 = null;
                    Assets.objectSprites = Assets.itemSprites = Assets.enemySprites = Assets.npcSprites = null;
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
                    Assets.effects = null;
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
                    activeEntity = null;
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
                    baseMap = null;
                    this.layer3Map = null;
                    this.layer4Map = null;
                    this.layer6Map = null;
                    this.layer0Map = null;
                    this.layer10Map = null;
                    this.layer8Map = null;
                    frameTiles = frameTilesB = frameTilesC = frameTilesD = frameTilesE = frameTilesF = frameTilesG = null;
                    Assets.effectSprites = null;
                    Assets.spriteSet = Assets.hitEffect = Assets.impactEffect = null;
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
                    particleX = null;
                    particleY = null;
                    burstX = null;
                    burstY = null;
                    burstDX = null;
                    burstDY = null;
                    burstLife = null;
                    burstType = null;
                    burstCount = -1;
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
                    currentLevel = 0;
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
                    // the same per-stage resets under the names the other pieces use
                    activeCell = null;
                    clampToMap = false;
                    ceilingCheck = false;
                    onClimbable = false;
                    checkDropTile = false;
                    ledgeRight = false;
                    ledgeLeft = false;
                    cameraY = 4;
                    comboCount = 0;
                    bodyFrameEnd = 0;
                    bodyFrameStep = 0;
                    frameCount = 0;
                    break;
                }
            case 8:
                {
                    // Shared HUD, map and player resources stay loaded between stages.
                    if (Assets.hudSprites == null) {
                        glyphWidth = (short) ((Assets.hudSprites = new SpriteSet(2051, null, 2048)).items[32].width + 1);
                        Assets.progressIcons = Assets.hudSprites;
                        digitOffsetX = Assets.hudSprites.items[34].offsetX;
                        digitOffsetY = Assets.hudSprites.items[34].offsetY;
                        iconOffsetX = Assets.hudSprites.items[35].offsetX;
                        // The HUD drawing reads these under other names.
                        scrollMin = digitOffsetX;
                        scrollBaseY = digitOffsetY;
                        scrollMax = iconOffsetX;
                        dropTimer = glyphWidth;
                    }
                    if (Assets.hudText == null) {
                        byte[] data = ResourceLoader.decodeChunk(2060);
                        // Encoded chunks start with the shared header bytes.
                        System.arraycopy(chunkHeader, 0, data, 0, chunkHeader.length - 4);
                        GameCanvas.appendChunkCrc(data);
                        Assets.hudText = ResourceLoader.decodeSprites(2055, data);
                        Assets.flyerSprites = Assets.hudText;
                    }
                    if (Assets.digitSprites == null) {
                        Assets.digitSprites = new SpriteSet(2052, null, 2049);
                    }
                    if (Assets.mapSprites == null) {
                        Assets.mapSprites = new SpriteSet(2054, null, 2050);

                        mapFrame = new AnimatedSprite();
                        mapFrame.setLibrary(Assets.mapSprites.library);
                        mapFrame.setAnimation(6);

                        mapBackground = new AnimatedSprite();
                        mapBackground.setLibrary(Assets.mapSprites.library);
                        mapBackground.setAnimation(4);

                        mapMarker = new AnimatedSprite();
                        mapMarker.setLibrary(Assets.mapSprites.library);
                        mapMarker.setAnimation(0);
                        // Read elsewhere as the bars over actors and the action/QTE key icon.
                        healthBar = mapFrame;
                        manaBar = mapBackground;
                        animator2 = mapMarker;
                        qteIcon = mapMarker;
                    }
                    if (Assets.hudData == null) {
                        Assets.hudData = ResourceLoader.decodeSpriteArray(2053);
                        Assets.cornerSprites = Assets.dialogArrows = Assets.hudData;
                    }
                    if (Assets.pauseSprites == null) {
                        Assets.pauseSprites = new SpriteSet(3074, null, 3072);
                        Assets.speakerIcons = Assets.pauseSprites;

                        pauseIcon = new AnimatedSprite();
                        pauseIcon.setLibrary(Assets.pauseSprites.library);
                        pauseIcon.setAnimation(0);
                        pauseIcon.setPosX(10);
                        pauseIcon.setPosY(10);
                        dialogPanel = pauseIcon;
                    }
                    if (player == null) {
                        byte[] data = ResourceLoader.decodeChunk(25602);
                        System.arraycopy(chunkHeader, 0, data, 0, chunkHeader.length - 4);
                        GameCanvas.appendChunkCrc(data);

                        Assets.playerFrames = ShapeLayer.load((Assets.playerSprites = new SpriteSet(25601, data, 25600)).library, 343, 346,
                                345);
                        Assets.actorSprites = Assets.playerFrames;

                        player = new Actor();
                    }
                    if (scoreDigits == null) {
                        scoreDigits = new AnimatedSprite[4];
                        for (int index = 0; index < 4; index++) {
                            scoreDigits[index] = new AnimatedSprite();
                            scoreDigits[index].setLibrary(Assets.digitSprites.library);
                        }
                    }
                    scoreDigitIndex = 0;
                    // GameScreen.8/9 show these sprites as labels
                    labels = scoreDigits;
                    labelCount = 0;
                    if (sounds == null) {
                        sounds = new SoundManager(this, 5);
                        // GameScreen.java plays its music through soundPlayer
                        soundPlayer = sounds;
                        sounds.setEnabled(true);
                        sounds.load(0, 56320, -1, 1);
                        sounds.load(1, 56321, -1, 1);
                        sounds.load(2, 56322, -1, 1);
                        sounds.load(3, 56323, -1, 1);
                        sounds.load(4, 56324, -1, 1);
                    }
                    break;
                }
            case 12:
                if (hasAlt) {
                    if (Assets.loadingSprites == null) {
                        Assets.loadingSprites = new SpriteSet(4097, null, 4096);
                    }
                    loadingTitle = new AnimatedSprite();
                    loadingTitle.setLibrary(Assets.loadingSprites.library);
                    loadingTitle.setAnimation(1);
                    loadingTitle.setPosX(cameraOffsetX);
                    loadingTitle.setPosY(0);

                    loadingIcon = new AnimatedSprite();
                    loadingIcon.setLibrary(Assets.loadingSprites.library);
                    loadingIcon.setAnimation(0);
                    loadingIcon.setPosX(cameraOffsetX + loadingIcon.getFrameWidth(0) / 2);
                    loadingIcon.setPosY(camY - loadingIcon.getFrameHeight(0) / 2);
                    backPanel = loadingTitle;
                    frontPanel = loadingIcon;
                }
                if (hasBoss) {
                    Assets.reset();
                    CollisionMap.layerCount = CollisionMap.tileTable[CollisionMap.mapCount].length;
                    CollisionMap.tileCount = CollisionMap.tileData[CollisionMap.mapCount];
                    CollisionMap.layers = new Placement[CollisionMap.layerCount];
                    GameCanvas.roomId = 1;
                    GameCanvas.roomId = CollisionMap.tileTable[CollisionMap.mapCount][0];
                }
                break;
            case 13:
                if (hasBoss) {
                    try {
                        CollisionMap.cursorX = 0;
                        CollisionMap.layers[0] = loadRoom(GameCanvas.roomId, CollisionMap.cursorX == CollisionMap.layerCount - 1);
                    } catch (Exception e) {
                        onLoadFailed();
                    }
                }
                break;
            case 14:
                if (hasBoss) {
                    while (CollisionMap.cursorX < CollisionMap.layerCount - 1) {
                        CollisionMap.cursorX++;
                        CollisionMap.layers[CollisionMap.cursorX] = loadRoom(CollisionMap.tileTable[CollisionMap.mapCount][CollisionMap.cursorX], CollisionMap.cursorX == CollisionMap.layerCount - 1);
                    }
                    CollisionMap.currentLayer = CollisionMap.layers[CollisionMap.tileCount];
                }
                break;
            case 15:
                if (hasBoss) {
                    player.setLibrary(Assets.playerSprites.library);
                    startLevel(currentLevel);
                    mapMarker.setPosX(mapX << 1);
                    mapMarker.setPosY(screenHeight - 32 - (mapY << 1));
                }
                break;
            case 16:
                if (hasBoss) {
                    baseMap = parseMap(ResourceLoader.readChunk(22529));
                    if (Assets.stageLayers[0]) {
                        byte[] data = ResourceLoader.decodeChunk(19459);
                        System.arraycopy(chunkHeader, 0, data, 0, chunkHeader.length - 4);
                        GameCanvas.appendChunkCrc(data);
                        Assets.layer0Sprites = new SpriteSet(19458, data, 19456);
                        Assets.actor0 = Assets.layer0Sprites;
                        layer0Map = parseMap(ResourceLoader.readChunk(19457));
                    }
                    if (Assets.stageLayers[1]) {
                        byte[] data = ResourceLoader.decodeChunk(22531);
                        System.arraycopy(chunkHeader, 0, data, 0, chunkHeader.length - 4);
                        GameCanvas.appendChunkCrc(data);
                        Assets.layer1Sprites = new SpriteSet(22530, data, 22528);
                        Assets.actor1 = Assets.layer1Sprites;
                    }
                    if (Assets.stageLayers[2]) {
                        byte[] data = ResourceLoader.decodeChunk(22532);
                        System.arraycopy(chunkHeader, 0, data, 0, chunkHeader.length - 4);
                        GameCanvas.appendChunkCrc(data);
                        if (Assets.layer1Sprites != null) {
                            Assets.layer2Sprites = new SpriteSet(22530, data, Assets.layer1Sprites.library);
                            Assets.actor2 = Assets.layer2Sprites;
                        } else {
                            Assets.layer2Sprites = new SpriteSet(22530, data, 22528);
                            Assets.actor2 = Assets.layer2Sprites;
                        }
                    }
                    if (Assets.stageLayers[3]) {
                        byte[] data = ResourceLoader.decodeChunk(26627);
                        System.arraycopy(chunkHeader, 0, data, 0, chunkHeader.length - 4);
                        GameCanvas.appendChunkCrc(data);
                        Assets.layer3Frames = ShapeLayer.load((Assets.layer3Sprites = new SpriteSet(26626, data, 26624)).library, 208, 211, 210);
                        Assets.actor3 = Assets.layer3Sprites;
                        layer3Map = parseMap(ResourceLoader.readChunk(26625));
                    }
                    if (Assets.stageLayers[4]) {
                        byte[] data = ResourceLoader.decodeChunk(23555);
                        System.arraycopy(chunkHeader, 0, data, 0, chunkHeader.length - 4);
                        GameCanvas.appendChunkCrc(data);
                        Assets.layer4Frames = ShapeLayer.load((Assets.layer4Sprites = new SpriteSet(23554, data, 23552)).library, 138, 141, 140);
                        Assets.actor4 = Assets.layer4Sprites;
                        Assets.objectSprites = Assets.layer4Frames;
                        layer4Map = parseMap(ResourceLoader.readChunk(23553));
                    }
                    if (Assets.stageLayers[5]) {
                        Assets.layer5Sprites = new SpriteSet(18433, null, 18432);
                        Assets.actor5 = Assets.layer5Sprites;
                    }
                    if (Assets.stageLayers[6]) {
                        byte[] data = ResourceLoader.decodeChunk(27653);
                        System.arraycopy(chunkHeader, 0, data, 0, chunkHeader.length - 4);
                        GameCanvas.appendChunkCrc(data);
                        Assets.layer6Frames = ShapeLayer.load((Assets.layer6Sprites = new SpriteSet(27652, data, 27648)).library, 200, 203, 202);
                        Assets.actor6 = Assets.layer6Sprites;
                        Assets.itemSprites = Assets.layer6Frames;
                        if (CollisionMap.mapCount == 1) {
                            layer6Map = parseMap(ResourceLoader.readChunk(27649));
                        } else if (CollisionMap.mapCount == 2) {
                            layer6Map = parseMap(ResourceLoader.readChunk(27650));
                        } else {
                            layer6Map = parseMap(ResourceLoader.readChunk(27651));
                        }
                    }
                    if (Assets.stageLayers[7]) {
                        Assets.layer7Sprites = new SpriteSet(21505, null, 21504);
                        Assets.actor7 = Assets.layer7Sprites;
                    }
                    if (Assets.stageLayers[8]) {
                        byte[] data = ResourceLoader.decodeChunk(20484);
                        System.arraycopy(chunkHeader, 0, data, 0, chunkHeader.length - 4);
                        GameCanvas.appendChunkCrc(data);
                        Assets.layer8Frames = ShapeLayer.load((Assets.layer8Sprites = new SpriteSet(20483, data, 20480)).library, 140, 143, 142);
                        Assets.actor8 = Assets.layer8Sprites;
                        Assets.enemySprites = Assets.layer8Frames;
                        if (CollisionMap.mapCount == 6) {
                            layer8Map = parseMap(ResourceLoader.readChunk(20481));
                        } else if (CollisionMap.mapCount == 8) {
                            layer8Map = parseMap(ResourceLoader.readChunk(20482));
                        }
                    }
                    if (Assets.stageLayers[9]) {
                        Assets.layer9Sprites = new SpriteSet(28673, null, 28672);
                        Assets.actor9 = Assets.layer9Sprites;
                    }
                    if (Assets.stageLayers[10]) {
                        byte[] data = ResourceLoader.decodeChunk(24579);
                        System.arraycopy(chunkHeader, 0, data, 0, chunkHeader.length - 4);
                        GameCanvas.appendChunkCrc(data);
                        Assets.layer10Frames = ShapeLayer.load((Assets.layer10Sprites = new SpriteSet(24578, data, 24576)).library, 169, 172, 171);
                        Assets.actor10 = Assets.layer10Sprites;
                        Assets.npcSprites = Assets.layer10Frames;
                        layer10Map = parseMap(ResourceLoader.readChunk(24577));
                    }
                    // the same maps under GS.7's names (setFrames)
                    frameTiles = baseMap;
                    frameTilesB = layer4Map;
                    frameTilesC = layer0Map;
                    frameTilesD = layer8Map;
                    frameTilesE = layer10Map;
                    frameTilesF = layer6Map;
                    frameTilesG = layer3Map;
                    for (int index = actorCount - 1; index >= 0; index--) {
                        Actor actor = actors[index];
                        actor.active = true;
                        prepareActor(actor);
                        attachActor(actor);
                        updateState(actor, 1);
                        placeActor(actor, 0);
                    }
                }
                break;
            case 17:
                if (hudPanel == null) {
                    hudPanel = new AnimatedSprite();
                    hudPanel.setLibrary(Assets.hudSprites.library);
                    hudPanel.setAnimation(2);

                    gridBottom = new AnimatedSprite();
                    gridBottom.setLibrary(Assets.hudSprites.library);
                    gridBottom.setAnimation(6);
                    gridBottom.setPosX(0);
                    gridBottom.setPosY(screenHeight);

                    healthFill = new AnimatedSprite();
                    healthFill.setLibrary(Assets.hudSprites.library);
                    healthFill.setAnimation(7);
                    healthFill.setPosX(0);
                    healthFill.setPosY(screenHeight);

                    progressBar = new AnimatedSprite();
                    progressBar.setLibrary(Assets.hudSprites.library);
                    progressBar.setPosX(cameraOffsetX);
                    progressBar.setAnimation(3);

                    progressFill = new AnimatedSprite();
                    progressFill.setLibrary(Assets.hudSprites.library);
                    progressFill.setPosX(cameraOffsetX);
                    progressFill.setAnimation(4);

                    progressMarker = new AnimatedSprite();
                    progressMarker.setLibrary(Assets.hudSprites.library);
                    progressMarker.setPosX(cameraOffsetX);
                    progressMarker.setAnimation(5);

                    bgLayer = new AnimatedSprite();
                    bgLayer.setLibrary(Assets.hudSprites.library);
                    showHudIcon(8);

                    hudFrame = new AnimatedSprite();
                    hudFrame.setLibrary(Assets.hudSprites.library);
                    hudFrame.setAnimation(0);

                    int[] bounds = new int[8];
                    progressBar.getBounds(bounds);
                    barStart = bounds[1];
                    barLength = (barEnd = bounds[5]) - barStart;

                    menuSoftKey = new AnimatedSprite();
                    menuSoftKey.setLibrary(Assets.hudSprites.library);
                    menuSoftKey.setAnimation(1);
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
                    // The HUD code reads these sprites under the names below.
                    cameraMarker = hudPanel;
                    bottomBound = healthFill;
                    bottomPanel = progressBar;
                    rightBound = progressFill;
                    leftPanel = progressMarker;
                    endBound = menuSoftKey;
                    exitMarker = backSoftKey;
                    cursorSprite = hudFrame;
                    bottomMarker = bgLayer;
                    coinSprite = progressFill;
                    effectLayer = progressMarker;
                    barOffset = barStart;
                }
                break;
            case 18:
                if (hasBoss) {
                    Assets.stageExtras = ResourceLoader.decodeSpriteArray(3073);
                    Assets.barSprites = Assets.stageExtras;
                }
                break;
            case 20:
                if (hasBoss) {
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
                if (hasBoss) {
                    cameraFollow = true;
                    cameraLocked = false;
                    // GameScreen.4/7 name these flags cameraOnPlayer/cameraOnSwitch
                    cameraOnPlayer = true;
                    cameraOnSwitch = false;
                    Camera.x = 0;
                    Camera.y = 0;
                    Camera.viewX = 0;
                    Camera.viewY = 0;
                    Camera.targetX = 0;
                    Camera.targetY = 0;
                    Camera.speedX = 0;
                    Camera.speedY = 0;
                    Camera.followLimit = 300;
                    if (Camera.followDistance > Camera.followLimit) {
                        Camera.followDistance = Camera.followLimit;
                    }
                    roomLeft = CollisionMap.currentLayer.offsetX;
                    roomTop = CollisionMap.currentLayer.offsetY;
                    Camera.setBounds(0, CollisionMap.currentLayer.width - CollisionMap.currentLayer.offsetX, 0, CollisionMap.currentLayer.height - CollisionMap.currentLayer.offsetY);
                    // Snap the camera once before tracking resumes.
                    Camera.tracking = false;
                    updateCamera();
                    Camera.tracking = true;
                }
                break;
            case 22:
                if (hasBoss && markerCount >= 0) {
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
                                Assets.effects = Assets.enemyKind2Frames;
                            }
                            actor.setLibrary(Assets.enemyKind2Sprites.library);
                        }
                        setFrame(actor, actor.clearing);
                    }
                }
                break;
            case 23:
                if (hasBoss && bulletCount >= 0) {
                    Assets.switchSprites = new SpriteSet(30721, null, 30720);
                    for (int index = bulletCount - 1; index >= 0; index--) {
                        Actor actor = actors2[index];
                        actor.setLibrary(Assets.switchSprites.library);
                        setEnemyState(index, actor.clearing);
                    }
                }
                break;
            case 24:
                if (hasBoss) {
                    byte[] data = ResourceLoader.decodeChunk(7170);
                    System.arraycopy(chunkHeader, 0, data, 0, chunkHeader.length - 4);
                    GameCanvas.appendChunkCrc(data);
                    Assets.effectSprites = new SpriteSet(7169, data, 7168);
                    Assets.spriteSet = Assets.hitEffect = Assets.impactEffect = Assets.effectSprites;
                    effectCapacity = 32;
                    coinCount = 0;
                    coins2 = new Actor[effectCapacity];
                }
                break;
            case 25:
                if (hasBoss) {
                    Assets.doorSprites = new SpriteSet(5122, null, 5120);
                    for (int index = enemyCount2 - 1; index >= 0; index--) {
                        enemies2[index].setLibrary(Assets.doorSprites.library);
                        enemies2[index].setAnimation(0);
                    }
                }
                break;
            case 26:
                if (hasBoss) {
                    Assets.doorExtraSprites = new SpriteSet(5123, null, 5121);
                }
                break;
            case 27:
                if (hasBoss) {
                    particleX = new int[80];
                    particleY = new int[80];
                    burstX = new int[20];
                    burstY = new int[20];
                    burstDX = new int[20];
                    burstDY = new int[20];
                    burstLife = new int[20];
                    burstType = new int[20];
                    burstCount = -1;
                    // GameScreen.8/9 move and draw the energy flyers in these arrays
                    flyerX = particleX;
                    flyerY = particleY;
                    flyerVelX = burstX;
                    flyerVelY = burstY;
                    flyerTarget = burstDX;
                    flyerHits = burstDY;
                    flyerType = burstLife;
                    flyerLife = burstType;
                    flyerCount = -1;
                }
                break;
            case 29:
                if (hasBoss && bubbleCount >= 0) {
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
                        actor.setFrame(Math.abs(random.nextInt() % actor.getAnimation().getFrameCount()));
                    }
                }
                break;
            case 30:
                if (hasBoss && blockCount2 > 0) {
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
                    ResourceLoader.release(null);
                    break;
                }
            default:
                break;
        }

        loadStep++;
    }

    // map position of the marker (never set: 0)
    private static int mapX;
    private static int mapY;
}
