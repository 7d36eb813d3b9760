import javax.microedition.lcdui.Displayable;

public final class GameScreen extends GameCanvas {
    private static int elapsedTicks;
    private static int frameTicks;
    private static boolean canMoveLeft;
    private static boolean aggressive;
    private static boolean canMoveUp;
    private static boolean paused2;
    private static boolean canFire;
    private static boolean waiting;
    private static boolean busy3;
    private static boolean actionHeld;
    private static boolean cancelHeld;
    private static boolean crouchHeld;
    private static boolean fadeOut;
    private static boolean pendingHit;
    private static boolean finished2;
    private static boolean allowUp;
    private static boolean allowDown;
    private static boolean cheatsEnabled;
    private static boolean debugView;
    private static int screenId;
    private static int menuIndex;
    private static int pendingSceneId;
    private static boolean fading;
    static boolean gameActive;
    private static int timeout;
    private static SpriteSheet[] sprites;
    private static SpriteLibrary spriteCache;
    private static AnimatedSprite animator;
    private static SpriteSheet[] menuItems;
    private static SpriteSheet[] otherSprites;
    private static StringBuffer labelBuffer;
    private static int screenWidth;
    static int cameraOffsetX;
    private static int screenHeight;
    static int camY;
    private static int startX;
    private static int startY;
    private static int auxCounter;
    private static int auxLimit;
    private static int auxIndex;
    private static int auxTimer;
    static Actor player;
    static int currentLevel;
    private static int cameraY;
    private static int auxValue;
    private static boolean ceilingCheck;
    private static boolean flagF;
    private static boolean flagG;
    private static boolean flagH;
    private static boolean flagI;
    private static boolean flagJ;
    private static boolean flagK;
    private static int levelNumber;
    private static int defaultLimit;
    private static int phase;
    private static int cursorX;
    private static int auxState;
    private static int kills;
    private static int listSelect;
    private static int listMode;
    private static boolean clampToMap;
    private static Actor activeCell;
    private static int bodyFrameCursor;
    private static boolean[] itemFlags;
    private static int hintTextId;
    private static int progressMax;
    private static int progressValue;
    private static int barWidth;
    private static TextLayout titleText;
    private static int transitionId;
    private static int dirX;
    private static int dirY;
    private static TextLayout statsPanel;
    private static int helpY;
    private static int introTextId;
    private static int helpHeight;
    private static int helpTextId;
    private static AnimatedSprite frontPanel;
    private static AnimatedSprite backPanel;
    private static AnimatedSprite cursorStart;
    private static AnimatedSprite cursorEnd;
    private static AnimatedSprite bgLayer;
    private static AnimatedSprite exitMarker;
    private static AnimatedSprite cursorSprite;
    private static AnimatedSprite coinSprite;
    private static AnimatedSprite effectLayer;
    private static AnimatedSprite healthBar;
    private static AnimatedSprite manaBar;
    private static int pendingFlag;
    private static int bonusCounter;
    private static String bonusText;
    private static boolean isHighDetail;
    private static byte lastSelection;
    private static int loadProgress = 0;
    private static int hintStage = 0;
    private static boolean infoVisible;
    private static boolean repaintNeeded;
    private static boolean redrawAll;
    private static int fadeLevel;
    private static int fadeColor;
    private static long startTime = 0L;
    private static long elapsedTime = 0L;
    private static int camTargetX;
    private static int camSpeed;
    private static int stageOffset;
    private static boolean flagV;
    private static Actor activeEntity;
    private static boolean busy2;
    private static boolean restorePending;
    private static int comboCount2;
    private static int gameMode;
    private static boolean busy;
    private static int blinkCount;
    private static boolean scrollDirty;
    private static int hintTimer;
    private static int shakeY;
    private static int shakeX;
    private static final int LEVEL_ACTION_DELAY = 400;
    private static String emptyString = "";

    private void initSaveBuffer() {
        GameCanvas.writeBuffer = new byte[20];
        GameCanvas.writePos = 0;
        GameCanvas.writeByte((byte) 4);
        GameCanvas.writeByte((byte) (isHighDetail ? 1 : 0));
        GameCanvas.writeByte(lastSelection);
        GameCanvas.writeByte((byte) levelNumber);
        GameCanvas.writeChar((char) defaultLimit);
        GameCanvas.writeByte((byte) bodyFrameCursor);
        for (int i = 0; i < 11; i++) {
            GameCanvas.writeByte((byte) (itemFlags[i] ? 1 : 0));
        }
        GameCanvas.writeChar((char) pendingFlag);
        infoVisible = !GameCanvas.saveRecordData(1, GameCanvas.writeBuffer);
    }

    private void loadSaveBuffer() {
        GameCanvas.readBuffer = GameCanvas.loadRecordData(1);
        GameCanvas.readPos = 0;
        if (GameCanvas.readBuffer == null || 4 != GameCanvas.readByte()) {
            setDefaults();
            initSaveBuffer();
        } else {
            GameCanvas.readByte();
            lastSelection = GameCanvas.readByte();
            levelNumber = GameCanvas.readByte();
            defaultLimit = GameCanvas.readChar();
            bodyFrameCursor = GameCanvas.readByte();
            itemFlags = new boolean[11];
            for (int i = 0; i < 11; i++) {
                itemFlags[i] = 1 == GameCanvas.readByte();
            }
            pendingFlag = GameCanvas.readChar();
        }
    }

    private static void setDefaults() {
        levelNumber = 3;
        defaultLimit = 80;
        bodyFrameCursor = 0;
        itemFlags = new boolean[11];
        pendingFlag = 0;
        isHighDetail = true;
        lastSelection = 24;
    }

    public final void update() {
        if (((Displayable) this).getWidth() != 800) {
            return;
        }
        frameTicks = elapsedTicks = getFrameTime();
        GameCanvas gameCanvas = this;
        advanceKeyState();
        // input is ignored while the game screen is busy
        boolean allowInput = !(screenId == 6 && (fullScreenPanel || busy));
        canMoveLeft = allowInput && (gameCanvas.isKeyHeld((byte) 1) || gameCanvas.isKeyHeld((byte) 18));
        aggressive = allowInput && (gameCanvas.isKeyHeld((byte) 6) || gameCanvas.isKeyHeld((byte) 24));
        canMoveUp = allowInput && (gameCanvas.isKeyHeld((byte) 2) || gameCanvas.isKeyHeld((byte) 20));
        paused2 = allowInput && (gameCanvas.isKeyHeld((byte) 5) || gameCanvas.isKeyHeld((byte) 22));
        canFire = allowInput && (gameCanvas.isKeyHeld((byte) 8) || gameCanvas.isKeyHeld((byte) 21));
        waiting = (allowInput || gameMode == 2 || gameMode == 3) && (gameCanvas.isKeyHeld((byte) 8) || gameCanvas.isKeyHeld((byte) 21) || gameCanvas.isKeyHeld((byte) 6) || gameCanvas.isKeyHeld((byte) 24));
        if (GameCanvas.mirrored) {
            busy3 = gameCanvas.isKeyHeld((byte) 29);
            actionHeld = gameCanvas.isKeyHeld((byte) 27);
        } else {
            busy3 = gameCanvas.isKeyHeld((byte) 27);
            actionHeld = gameCanvas.isKeyHeld((byte) 29);
        }
        cancelHeld = gameCanvas.isKeyHeld((byte) 4) || gameCanvas.isKeyHeld((byte) 15);
        crouchHeld = allowInput && (gameCanvas.isKeyReleased((byte) 2) || gameCanvas.isKeyReleased((byte) 20));
        fadeOut = allowInput && (gameCanvas.isKeyReleased((byte) 5) || gameCanvas.isKeyReleased((byte) 22));
        pendingHit = allowInput && (gameCanvas.isKeyPressed((byte) 1) || gameCanvas.isKeyPressed((byte) 18));
        finished2 = allowInput && (gameCanvas.isKeyPressed((byte) 6) || gameCanvas.isKeyPressed((byte) 24));
        allowUp = allowInput && (gameCanvas.isKeyPressed((byte) 2) || gameCanvas.isKeyPressed((byte) 20));
        allowDown = allowInput && (gameCanvas.isKeyPressed((byte) 5) || gameCanvas.isKeyPressed((byte) 22));
        cheatsEnabled = allowInput && (gameCanvas.isKeyPressed((byte) 8) || gameCanvas.isKeyPressed((byte) 21));
        debugView = allowInput || gameMode == 2 || gameMode == 3;
        debugView = debugView && (gameCanvas.isKeyPressed((byte) 8) || gameCanvas.isKeyPressed((byte) 21) || gameCanvas.isKeyPressed((byte) 6) || gameCanvas.isKeyPressed((byte) 24));
        if (infoVisible) {
            switchState(20, 0);
            infoVisible = false;
            return;
        }
        if (fadeLevel > 0) {
            if ((fadeLevel -= elapsedTicks) <= 0) {
                fadeLevel = 0;
            }
            if (repaintNeeded) {
                fadeColor = fadeLevel & 255;
            } else if (redrawAll) {
                fadeColor = 256 - fadeLevel & 255;
            }
            gameCanvas.requestRedraw();
        }
        switch (screenId) {
            case 0:
                labelBuffer = new StringBuffer(256);
                // GameScreen.java writes its texts through textBuffer: the same buffer
                textBuffer = labelBuffer;
                if (loaded) {
                    isHighDetail = true;
                    gameCanvas.loadStrings(55296);
                } else {
                    isHighDetail = false;
                    gameCanvas.loadStrings(statusCode);
                }
                loadSceneData(ResourceLoader.loadRaw(1026));
                loadNodes(ResourceLoader.loadRaw(1025));
                CollisionMap.tileFlags = new byte[21];
                CollisionMap.tileFlags[1] = 7;
                CollisionMap.tileFlags[6] = 7;
                CollisionMap.tileFlags[19] = 7;
                CollisionMap.tileFlags[3] = 6;
                CollisionMap.tileFlags[13] = 6;
                CollisionMap.tileFlags[9] = 6;
                CollisionMap.tileFlags[15] = 3;
                initTiles();
                loadSaveBuffer();
                if (lastSelection == 25) {
                    gameCanvas.loadStrings(55297);
                } else if (lastSelection == 26) {
                    gameCanvas.loadStrings(55299);
                } else if (lastSelection == 27) {
                    gameCanvas.loadStrings(55298);
                } else if (lastSelection == 28) {
                    gameCanvas.loadStrings(55300);
                }
                menuItems = ResourceLoader.loadSprites(8193);
                sprites = ResourceLoader.loadSprites(8194);
                spriteCache = ResourceLoader.getGroup(8192);
                spriteCache.load(sprites);
                animator = new AnimatedSprite();
                animator.setLibrary(spriteCache);
                animator.setAnimation(0);
                animator.setPosX(cameraOffsetX);
                animator.setPosY(camY);
                switchState(4, 0);
                return;
            case 1:
                runStage(menuIndex);
                if (loadStep >= 32) {
                    switchState(menuIndex, 0);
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
                if (!fromCase2 && !fromCase4 && !fromCase21) {
                    animator.update(elapsedTicks);
                }
                if ((timeout -= elapsedTicks) < 256 && fadeLevel <= 0) {
                    repaintNeeded = false;
                    redrawAll = true;
                    fadeLevel = 256;
                    fadeColor = 0;
                }
                if (timeout <= 0 || gameCanvas.wasKeyChanged()) {
                    if (fromCase2) {
                        switchState(4, 0);
                    } else if (fromCase4) {
                        switchState(21, 0);
                    } else if (fromCase21) {
                        switchState(3, 0);
                    } else if (isHighDetail) {
                        hintStage = 19;
                        switchState(8, 0);
                    } else {
                        hintStage = 19;
                        dirX = 5;
                        dirY = 5;
                        transitionId = 17;
                        switchState(1, 12);
                    }
                }
                return;
            case 5:
                updateScroll();
                frontPanel.update(elapsedTicks);
                backPanel.update(elapsedTicks);
                cursorStart.update(elapsedTicks);
                cursorEnd.update(elapsedTicks);
                return;
            case 6:
                if (Config.enabled && Config.version != null && GameCanvas.parseIntOr(Config.version, 1) > 0) {
                    startTime = System.currentTimeMillis();
                    if (elapsedTime > 0 && startTime - elapsedTime < 1500) {
                        Config.count = (int) (Config.count - (startTime - elapsedTime));
                    }
                    elapsedTime = System.currentTimeMillis();
                    if (Config.count <= 0) {
                        switchState(17, 0);
                    }
                }
                if (actionHeld || cancelHeld) {
                    switchState(7, 0);
                    return;
                }
                if (clampToMap) {
                    elapsedTicks = 0;
                }
                handleInput();
                updateTimers();
                updateHud();
                if (gameMode != 2 && gameMode != 3) {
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
                        effectLayer.update(elapsedTicks);
                        healthBar.update(elapsedTicks);
                        manaBar.update(elapsedTicks);
                        if (phase != 4) {
                            updateEnemies2();
                        }
                        updateCamera();
                        if (hintTimer > 0) {
                            hintTimer -= frameTicks;
                            shakeY = (hintTimer >> 7 & 1) == 0 ? 2 : -2;
                            shakeX = (hintTimer >> 6 & 1) == 0 ? 2 : -2;
                        }
                        coinSprite.update(elapsedTicks);
                        exitMarker.update(elapsedTicks);
                        cursorSprite.update(elapsedTicks);
                        bgLayer.update(elapsedTicks);
                        removeEffects();
                        updateFlyers();
                        cullSprites();
                    }
                }
                if (blockedFlag && comboCount2 <= 0) {
                    restoreViewport();
                }
                if (blinkCount > 0) {
                    if (scrollDirty = !scrollDirty) {
                        blinkCount--;
                    }
                } else {
                    scrollDirty = false;
                }
                return;
            case 7:
                updateScroll();
                cursorStart.update(elapsedTicks);
                cursorEnd.update(elapsedTicks);
                return;
            case 8:
                updateScroll();
                cursorStart.update(elapsedTicks);
                cursorEnd.update(elapsedTicks);
                if (!canFire && !busy3) {
                    return;
                }
                isHighDetail = false;
                initSaveBuffer();
                return;
            case 9:
            case 10:
                int scrollSpeed = Math.max(1, elapsedTicks * 150 >> 10);
                if (GameCanvas.sequenceMatched[2]) {
                    if (screenId == 9) {
                        hintTextId = 26;
                        titleText.set(" !\"%&'()+,-./012345678:;?ABCDEFGHIJKLMNOPQRSTUVWYZ[\\]_abcdefghijklmnopqrstuvwxyz{}\u00A0\u00A1\u00BA\u00BF\u00C0\u00C1\u00C4\u00C8\u00C9\u00D3\u00D6\u00DC\u00DF\u00E0\u00E1\u00E2\u00E3\u00E4\u00E7\u00E8\u00E9\u00EA\u00EC\u00ED\u00EE\u00EF\u00F1\u00F2\u00F3\u00F4\u00F5\u00F6\u00F9\u00FA\u00FB\u00FC\u0153\u2026", screenWidth - 20 - 2);
                        titleText.reset();
                        progressValue = 0;
                        progressMax = titleText.getLineCount() * titleText.getLineHeight();
                        gameCanvas.requestRedraw();
                    }
                    GameCanvas.sequenceMatched[2] = false;
                }
                if (finished2 || pendingHit) {
                    int delta = finished2 ? scrollSpeed : -scrollSpeed;
                    if (progressValue + delta > progressMax - barWidth) {
                        delta = progressMax - barWidth - progressValue;
                    }
                    if (progressValue + delta < 0) {
                        delta = -progressValue;
                    }
                    progressValue += delta;
                    titleText.scroll(-delta);
                    gameCanvas.requestRedraw();
                }
                if (actionHeld || cancelHeld) {
                    switchState(5, 0);
                    return;
                }
                return;
            case 11:
                initSaveBuffer();
                gameCanvas.changeState(3);
                return;
            case 12:
                if (busy3 || canFire) {
                    if (dirX == 11) {
                        switchState(dirX, 0);
                        return;
                    }
                    if (transitionId == 17) {
                        musicEnabled = true;
                        switchState(dirX, 0);
                        return;
                    }
                    if (transitionId == 51) {
                        GameScreen screen = this;
                        player.setX(player.x);
                        player.setY(player.y);
                        player.setState(player.savedFacing);
                        player.savedState = player.initialState;
                        if (phase != 0) {
                            screen.setEnergy(0);
                        }
                        screen.setAction(currentLevel);
                        Camera.tracking = false;
                        screen.updateCamera();
                        Camera.tracking = true;
                        activeCell = null;
                        onClimbable = false;
                        ceilingCheck = false;
                        ledgeLeft = false;
                        ledgeRight = false;
                        checkDropTile = false;
                        if (Config.enabled) {
                            switchState(17, 0);
                            return;
                        }
                        switchState(dirX, 0);
                        return;
                    }
                    if (transitionId == 56) {
                        setDefaults();
                        initSaveBuffer();
                        switchState(dirX, 0);
                        return;
                    }
                    if (transitionId == 230) {
                        gameCanvas.requestUrl(emptyString);
                        return;
                    }
                    switchState(1, dirX);
                    return;
                }
                if (actionHeld || cancelHeld) {
                    if (transitionId == 17) {
                        musicEnabled = false;
                    } else if (transitionId == 51) {
                        hintStage = 19;
                        switchState(dirY, 5);
                        return;
                    } else if (transitionId == 230) {
                        switchState(dirY, 5);
                    }
                    switchState(dirY, 0);
                    return;
                }
                return;
            case 13:
                helpY += elapsedTicks;
                int moveRow = 0;
                while (helpY > 0) {
                    helpY -= 40;
                    moveRow++;
                }
                hintText.scroll(-moveRow);
                hintY -= moveRow;
                if (40 + hintY + hintHeight < 20 || cancelHeld || actionHeld) {
                    switchState(6, 0);
                    return;
                }
                return;
            case 14:
                if (player.state != listMode) {
                    setAction(listMode);
                    player.setX(startX);
                    player.setY(startY);
                }
                if (listSelect > 0) {
                    if ((listSelect -= elapsedTicks) <= 0) {
                        setAction(listMode);
                        player.setX(startX);
                        player.setY(startY);
                    }
                } else if (!player.update(elapsedTicks)) {
                    listSelect = LEVEL_ACTION_DELAY;
                }
                if (busy3) {
                    enterLevel(CollisionMap.mapCount + 1);
                    return;
                }
                return;
            case 16:
                frontPanel.update(elapsedTicks);
                backPanel.update(elapsedTicks);
                setIcons(89, 2);
                if (busy3) {
                    enterLevel(0);
                    return;
                } else if (actionHeld) {
                    switchState(5, 0);
                    return;
                } else {
                    return;
                }
            case 17:
                if (busy3) {
                    gameCanvas.requestUrl(Config.name);
                    return;
                } else if (actionHeld) {
                    hintStage = 19;
                    switchState(1, 5);
                    return;
                } else {
                    return;
                }
            case 18:
                if (busy3) {
                    hintStage = 19;
                    switchState(1, 5);
                    return;
                }
                return;
            case 20:
                if (actionHeld || cancelHeld) {
                    gameCanvas.changeState(3);
                    return;
                }
                return;
            default:
                return;
        }
    }

    public final void onFireKey(boolean pressed) {
        if (pressed) {
            boolean powerUpCollected = false;
            if (CollisionMap.mapCount == 1 && levelNumber < 4) {
                levelNumber++;
                defaultLimit += 30;
                powerUpCollected = true;
            } else if (CollisionMap.mapCount == 3 && levelNumber < 5) {
                levelNumber++;
                defaultLimit += 30;
                powerUpCollected = true;
            } else if (CollisionMap.mapCount == 5 && levelNumber < 6) {
                levelNumber++;
                defaultLimit += 30;
                powerUpCollected = true;
            }
            if (powerUpCollected) {
                phase = 0;
                if (bodyFrameCursor == CollisionMap.mapCount) {
                    bodyFrameCursor++;
                }
                switchState(14, 0);
            } else if (CollisionMap.mapCount < 9) {
                if (bodyFrameCursor == CollisionMap.mapCount) {
                    bodyFrameCursor++;
                }
                if (Config.enabled && CollisionMap.mapCount >= Config.level - 1) {
                    switchState(17, 0);
                } else {
                    enterLevel(CollisionMap.mapCount + 1);
                }
            } else if (CollisionMap.mapCount == 9) {
                hintStage = 19;
                switchState(1, 5);
            }
            initSaveBuffer();
        } else if (CollisionMap.mapCount == 10) {
            switchState(18, 0);
            initSaveBuffer();
        } else {
            dirX = 6;
            dirY = 1;
            transitionId = 51;
            resetState();
            switchState(12, 0);
        }
    }

    private void enterLevel(int level) {
        CollisionMap.mapCount = level;
        CollisionMap.mapNumber = level;
        hintStage = 34 + CollisionMap.mapCount;
        if (level == 10) {
            hintStage = 19;
            switchState(1, 6);
            bonusCounter = 0;
            labelBuffer.setLength(0);
            labelBuffer.append(getString(62)).append("000");
            bonusText = labelBuffer.toString();
            return;
        }
        introTextId = 91 + CollisionMap.mapCount;
        if (CollisionMap.mapCount == 2) {
            introTextId = 200;
        }
        if (CollisionMap.mapCount > 2) {
            introTextId--;
        }
        switchState(1, 13);
    }

    private void updateTimers() {
        if (phase == 1) {
            if (camSpeed > 0) {
                camTargetX = (camSpeed -= elapsedTicks) * (screenWidth - stageOffset) / 150;
                if (camSpeed <= 0) {
                    phase = 2;
                    camSpeed = 1500;
                    camTargetX = stageOffset;
                    setScrollTarget(1, 16777215);
                }
            }
        } else if (phase == 2) {
            if (camSpeed > 0 && (camSpeed -= elapsedTicks) <= 0) {
                phase = 3;
                camSpeed = 150;
                camTargetX = stageOffset;
            }
        } else if (phase == 3 && camSpeed > 0) {
            camTargetX = ((camSpeed -= elapsedTicks) - 100) * (screenWidth - stageOffset) / 150;
            if (camSpeed <= 0) {
                phase = 4;
                setAction(47);
                kills = 2715;
                setLayerTime(10);
            }
        }
        if (phase == 4) {
            if ((kills -= elapsedTicks) <= 0) {
                currentLevel = 1;
                cameraY = 5;
                phase = 5;
                kills = 20;
                setAction(currentLevel);
                setLayerTime(11);
            }
        } else if (phase == 5 || phase == 6) {
            for (kills -= elapsedTicks; kills < 0; kills += 20) {
                barValue--;
            }
            if (barValue <= 125) {
                cameraY = 100;
                phase = 6;
                setLayerTime(12);
                if (player.state == 5) {
                    setAction(cameraY);
                }
            }
            if (barValue <= 0) {
                setEnergy(0);
                setLayerTime(13);
                if (player.state == 1) {
                    setAction(currentLevel);
                }
                if (player.state == 100 || player.state == 5) {
                    setAction(cameraY);
                }
                resetState();
                playMusic(lastTrack);
            }
        }
    }

    private static void setLayerTime(int time) {
        if (bgLayer != null && time >= 0) {
            bgLayer.setAnimation(time);
            bgLayer.setPosX(0);
            bgLayer.setPosY(screenHeight);
        }
    }

    public static void setCurrentScene(Actor entity) {
        activeEntity = entity;
    }

    public static void setMuted(boolean muted) {
        flagV = muted;
        // GameScreen.4 reads this flag as cameraOnSwitch
        cameraOnSwitch = muted;
    }

    private static void showHudIcon(int time) {
        setLayerTime(time);
    }
}
