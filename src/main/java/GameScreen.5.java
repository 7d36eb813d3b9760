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
    private static boolean crouchHeld;
    private static boolean fadeOut;
    private static boolean pendingHit;
    private static boolean finished2;
    private static boolean allowUp;
    private static boolean allowDown;
    private static boolean cheatsEnabled;
    static boolean busy2;
    private static ImageSprite[] sprites2;
    private static int screenWidth2;
    static int camY;
    static Actor player;
    static int currentLevel;
    private static int cameraY;
    private static int levelWidth;
    private static boolean pendingTurn;
    private static boolean isAttackAnim;
    private static boolean ceilingCheck;
    private static boolean onClimbable;
    private static boolean checkDropTile;
    private static boolean ledgeRight;
    private static boolean ledgeLeft;
    private static int enemyIndex;
    private static int coins;
    private static int phase;
    private static int barValue;
    private static int barMax;
    private static boolean clampToMap;
    private static Actor activeCell;
    private static boolean cursorHidden;
    private static boolean ignoreObstacles;
    private static short dropTimer;
    private static int countdown;
    private static short cooldown;
    private static boolean dropTriggered;
    private static int bodyFrameStep;
    private static short[] frameXs;
    private static short[] frameYs;
    private static short[] frameWidths;
    private static short[] frameHeights;
    private static boolean[] projFlip;
    private static int frameCount;
    private static AnimatedSprite bgLayer;
    private static AnimatedSprite cursorSprite;
    private static AnimatedSprite animator2;
    private static byte[] moveSequence;
    private static int moveIndex;
    private static int camTargetX;
    private static int camTargetY;
    private static int camSpeed;
    private int[] cachedBounds;
    private static boolean busy;
    private static Actor[] actors2;
    private static boolean[] actorFlip;
    private static boolean blockedFlag;
    private static int boundLeft;
    private static int boundMaxX;
    private static int boundMinY;
    private static int boundBottom;
    private static int aiCooldown;
    private static boolean autoStartBlocked;
    private static int hintTimer;

    private void updateHero() {
        if(player.getY() >= CollisionMap.rowEnd) {
            onFireKey(false);
            return;
        }
        int ready = player.animate(clampToMap ? frameTicks : elapsedTicks) ? 0 : 1;
        if( bodyFrameStep > 0 ) {
            bodyFrameStep -= frameTicks;
        }
        if( cooldown > 0 ) {
            cooldown -= elapsedTicks;
        }
        fillBounds( player );
        if( cachedBounds[0] == 341 ) {
            hintTimer = 500;
        } else if( cachedBounds[0] == 342 ) {
            setViewport( player.getX() + cachedBounds[1], player.getY() + cachedBounds[2],
                    Assets.impactEffect.id, 2, player.facingRight );
        }
        boolean wantsMove = (canMoveUp && player.facingRight) || (paused2 && !player.facingRight);
        boolean actionPressed = canFire || wantsMove;
        if(player.state == 0 || player.state == 1 || player.state == 93) {
            if(player.state == 0) {
                countdown -= elapsedTicks;
                if(countdown < 0) setAction(93);
            }
            if(ready == 1 && player.state == 93) setAction(currentLevel);
            if((allowUp && player.facingRight) || (allowDown && !player.facingRight)) setAction(48);
            if((allowUp && !player.facingRight) || (allowDown && player.facingRight)) {
                setAction(2);
                levelWidth = cameraY;
            }
            if(pendingHit) {
                if(ledgeLeft && !player.facingRight) {
                    setAction(15);
                } else if(ledgeRight && player.facingRight) {
                    setAction(15);
                } else {
                    setAction(13);
                }
            }
            if(canFire) setAction(6);
            if(finished2) setAction(26);
            if(!fullScreenPanel && !busy && barValue == barMax && busy3 && phase == 0 && aiCooldown == 0) {
                barValue = barMax;
                phase = 1;
                camTargetX = screenWidth2;
                camTargetY = camY;
                camSpeed = 150;
                resetKeyEdges();
                changeMode(4);
            }
        } else if(player.state == 48) {
            if(ready == 1) {
                setAction(currentLevel);
                player.setFacingRight(!player.facingRight);
            }
        } else if(player.state == 26) {
            if(!finished2) setAction(currentLevel);
        } else if(player.state == 27) {
            if(ready == 1) {
                if(finished2) {
                    setAction(26);
                } else {
                    setAction(currentLevel);
                }
            }
        } else if(player.state == 2 || player.state == 3) {
            if(ready == 1) setAction(levelWidth);
        } else if(player.state == 4 || player.state == 5 || player.state == 100) {
            if(crouchHeld || fadeOut || (player.facingRight && !allowDown) || (!player.facingRight && !allowUp)) setAction(3);
            if(pendingHit) {
                if(ledgeLeft && !player.facingRight) {
                    setAction(15);
                } else if(ledgeRight && player.facingRight) {
                    setAction(15);
                } else {
                    setAction(13);
                }
            }
        } else if(player.state == 6) {
            if(actionPressed) {
                if(player.canChain) {
                    setAction(7);
                    player.frameIndex = 0;
                } else {
                    pendingTurn = wantsMove;
                    levelWidth = 7;
                }
            }
            if(finished2) setAction(26);
            if(ready == 1) {
                setAction(levelWidth);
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
                    levelWidth = 8;
                }
            }
            if(finished2) setAction(26);
            if(ready == 1) {
                setAction(levelWidth);
                if(pendingTurn) {
                    player.setFacingRight(!player.facingRight);
                    pendingTurn = false;
                }
            }
        } else if(player.state == 8) {
            if(actionPressed) {
                if(levelNumber >= 4) {
                    if(player.canChain) {
                        setAction(9);
                        player.frameIndex = 0;
                    } else {
                        pendingTurn = wantsMove;
                        levelWidth = 9;
                    }
                } else {
                    pendingTurn = wantsMove;
                    levelWidth = 6;
                }
            }
            if(finished2) setAction(26);
            if(ready == 1) {
                setAction(levelWidth);
                if(pendingTurn) {
                    player.setFacingRight(!player.facingRight);
                    pendingTurn = false;
                }
            }
        } else if(player.state == 9) {
            if(actionPressed) {
                if(levelNumber >= 5) {
                    if(player.canChain) {
                        setAction(10);
                        player.frameIndex = 0;
                    } else {
                        pendingTurn = wantsMove;
                        levelWidth = 10;
                    }
                } else {
                    pendingTurn = wantsMove;
                    levelWidth = 6;
                }
            }
            if(finished2) setAction(26);
            if(ready == 1) {
                setAction(levelWidth);
                if(pendingTurn) {
                    player.setFacingRight(!player.facingRight);
                    pendingTurn = false;
                }
            }
        } else if(player.state == 10) {
            if(actionPressed) {
                if(levelNumber >= 6) {
                    if(player.canChain) {
                        setAction(11);
                        player.frameIndex = 0;
                    } else {
                        pendingTurn = wantsMove;
                        levelWidth = 11;
                    }
                } else {
                    pendingTurn = wantsMove;
                    levelWidth = 6;
                }
            }
            if(finished2) setAction(26);
            if(ready == 1) {
                setAction(levelWidth);
                if(pendingTurn) {
                    player.setFacingRight(!player.facingRight);
                    pendingTurn = false;
                }
            }
        } else if(player.state == 11) {
            if(actionPressed) {
                pendingTurn = wantsMove;
                levelWidth = 6;
            }
            if(finished2) setAction(26);
            if(ready == 1) {
                setAction(levelWidth);
                if(pendingTurn) {
                    player.setFacingRight(!player.facingRight);
                    pendingTurn = false;
                }
            }
        } else if(player.state == 12) {
            if(ready == 1) {
                setAction(levelWidth);
                if(pendingTurn) {
                    player.setFacingRight(!player.facingRight);
                    pendingTurn = false;
                }
            }
        } else if(player.state == 13 || player.state == 14 || player.state == 13 || player.state == 15) {
            if(player.state != 15 && cheatsEnabled) {
                setAction(12);
                levelWidth = 16;
            }
            if(player.state == 13 && canMoveLeft) setAction(14);
            if(ready == 1) setAction(16);
        } else if(player.state == 16) {
            if(cheatsEnabled) {
                setAction(12);
                levelWidth = 16;
            }
        } else if(player.state == 19 || player.state == 20 || player.state == 21) {
            if(allowUp || allowDown) player.setFacingRight(allowDown);
            if(ready == 1) setAction(currentLevel);
        } else if(player.state == 23) {
            if(ready == 1) setAction(currentLevel);
        } else if(player.state == 24) {
            if(ready == 1) setAction(currentLevel);
        } else if(player.state == 18) {
            if(ready == 1) setAction(101);
        } else if(player.state == 102) {
            if(ready == 1) setAction(103);
        } else if(player.state == 103) {
            if(ready == 1) setAction(currentLevel);
        } else if(player.state == 45) {
            if(ready == 1) setAction(46);
        } else if(player.state == 46 || player.state == 22) {
            if(ready == 1) onFireKey(false);
        } else if(player.state == 34 || player.state == 35) {
            if(aggressive || (player.facingRight && canMoveUp) || (!player.facingRight && paused2)) setAction(16);
            if(canMoveLeft || (player.facingRight && paused2) || (!player.facingRight && canMoveUp)) setAction(36);
            if(canFire) setAction(37);
            if(ready == 1 && player.state == 34) setAction(35);
        } else if(player.state == 36 || player.state == 37) {
            if(ready == 1) setAction(19);
        } else if(player.state == 38 || player.state == 39) {
            if((player.state == 38 && (allowUp || allowDown))) {
                setAction(39);
                player.setFacingRight(allowDown);
            } else if(player.state == 39 && ((player.facingRight && !allowDown) ||( !player.facingRight && !allowUp))) {
                setAction(38);
            } else if(canMoveLeft) {
                if((CollisionMap.flags[ CollisionMap.indexAt(player.getX(), player.top - 1) ] & 1 ) == 0
                        && (CollisionMap.flags[ CollisionMap.indexAt(player.getX(), player.top - 1 - CollisionMap.stepY) ] & 1 ) == 0) {
                    setAction(13);
                    player.setY(player.getY() - 36);
                    player.updateBounds();
                }
            } else if(aggressive) {
                setAction(16);
                player.setY(player.getY() + CollisionMap.stepY);
                player.updateBounds();
            }
        } else if(player.state == 31 || player.state == 32) {
            if(ready == 1) setAction(currentLevel);
        } else if(player.state == 28) {
            if(actors2 != null && enemyIndex >= 0) {
                Actor body = actors2[enemyIndex];
                if(body.state == 0) {
                    int bodyIndex = CollisionMap.indexAt(player.getX(), player.getY() - 1);
                    int enemyIndex2 = CollisionMap.indexAt(body.getX(), body.getY() - 1);
                    if(cooldown <= 0 && allowUp) {
                        actorFlip[enemyIndex] = false;
                        if(player.facingRight) {
                            if( (CollisionMap.flags[bodyIndex - 1] & 1) == 0
                                    && (CollisionMap.flags[bodyIndex - 2] & 1) == 0 ) {
                                setEnemyState(enemyIndex, 1);
                                setAction(29);
                                player.animate(elapsedTicks);
                            }
                        } else {
                            if( (CollisionMap.flags[enemyIndex2 - 1] & 1) == 0 ) {
                                setEnemyState(enemyIndex, 2);
                                setAction(30);
                                player.animate(elapsedTicks);
                            }
                        }
                    } else if(cooldown <= 0 && allowDown) {
                        actorFlip[enemyIndex] = true;
                        if(player.facingRight) {
                            if( (CollisionMap.flags[enemyIndex2 + 2] & 1) == 0 ) {
                                setEnemyState(enemyIndex, 2);
                                setAction(30);
                                player.animate(elapsedTicks);
                            }
                        } else {
                            if( (CollisionMap.flags[bodyIndex + 1] & 1) == 0
                                    && (CollisionMap.flags[bodyIndex + 2] & 1) == 0 ) {
                                setEnemyState(enemyIndex, 1);
                                setAction(29);
                                player.animate(elapsedTicks);
                            }
                        }
                    } else {
                        if(pendingHit) {
                            setAction(13);
                        } else if(cheatsEnabled) {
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
                setAction(28);
                cooldown = 500;
            }
        } else if(player.state == 50) {
            if(ready == 1) {
                setAction(cursorHidden ? 52 : 51);
                // Run the helper's current animation to its end.
                while(activeCell.animate(frameTicks));
                setActorAction(activeCell, cursorHidden ? 30 : 31);
                if(!cursorHidden) markMovePhaseDone();
            }
        } else if(player.state == 53) {
            if(ready == 1) {
                setAction(cursorHidden ? 55 : 54);
                while(activeCell.animate(frameTicks));
                setActorAction(activeCell, cursorHidden ? 27 : 28);
                if(!cursorHidden) markMovePhaseDone();
            }
        } else if(player.state == 56) {
            if(ready == 1) {
                setAction(cursorHidden ? 58 : 57);
                while(activeCell.animate(frameTicks));
                setActorAction(activeCell, cursorHidden ? 27 : 28);
                if(!cursorHidden) markMovePhaseDone();
            }
        } else if(player.state == 59) {
            if(ready == 1) {
                setAction(cursorHidden ? 61 : 60);
                while(activeCell.animate(frameTicks));
                setActorAction(activeCell, cursorHidden ? 34 : 35);
                if(!cursorHidden) markMovePhaseDone();
            }
        } else if(player.state == 64 || player.state == 67 || player.state == 90) {
            if(ready == 1) {
                while(activeCell.animate(frameTicks));
                if(player.state == 64) {
                    setAction(cursorHidden ? 65 : 66);
                    setActorAction(activeCell, cursorHidden ? 38 : 39);
                } else if(player.state == 67) {
                    setAction(cursorHidden ? 68 : 69);
                    setActorAction(activeCell, cursorHidden ? 41 : 42);
                } else {
                    setAction(cursorHidden ? 91 : 92);
                    setActorAction(activeCell, cursorHidden ? 48 : 49);
                }
                if(!cursorHidden) markMovePhaseDone();
            }
        } else if(player.state == 77 || player.state == 80) {
            if(ready == 1) {
                while(activeCell.animate(frameTicks));
                if(player.state == 77) {
                    setAction(cursorHidden ? 78 : 79);
                    setActorAction(activeCell, cursorHidden ? 28 : 29);
                } else {
                    setAction(cursorHidden ? 81 : 82);
                    setActorAction(activeCell, cursorHidden ? 31 : 32);
                }
                if(!cursorHidden) markMovePhaseDone();
            }
        } else if(player.state == 71 || player.state == 74) {
            if(ready == 1) {
                while(activeCell.animate(frameTicks));
                if(player.state == 71) {
                    setAction(cursorHidden ? 72 : 73);
                    setActorAction(activeCell, cursorHidden ? 28 : 29);
                } else {
                    setAction(cursorHidden ? 75 : 76);
                    setActorAction(activeCell, cursorHidden ? 31 : 32);
                }
                if(!cursorHidden) markMovePhaseDone();
            }
        } else if(player.state == 51 || player.state == 54
                || player.state == 57 || player.state == 60 ||
                player.state == 66 || player.state == 69 || player.state == 92 ||
                player.state == 73 || player.state == 76 || player.state == 79 || player.state == 82) {
            if(ready == 1) {
                if(player.state == 73 || player.state == 79 || player.state == 92) {
                    player.setFacingRight(!player.facingRight);
                }
                updatePlayers();
                setAction(currentLevel);
                applyDamage( 300 );
            }
        } else if(player.state == 52 || player.state == 55
                || player.state == 58 || player.state == 61 ||
                player.state == 65 || player.state == 68 || player.state == 91
                || player.state == 72 || player.state == 75 || player.state == 78 || player.state == 81) {
            if(ready == 1) {
                if(player.state == 61 || player.state == 72 || player.state == 75) {
                    player.setFacingRight(!player.facingRight);
                }
                if(player.state == 55 || player.state == 58
                        || player.state == 61 || player.state == 52) {
                    setEnergy(barValue + 150);
                }
                if(player.state == 91 || player.state == 75 || player.state == 81 ) {
                    setEnergy(0);
                }
                activeCell.counter = 0;
                updatePlayers();
                setAction(currentLevel);
            }
        } else if(player.state == 33) {
            if(ready == 1) setAction(currentLevel);
        } else if(player.state == 43) {
            if(allowUp || allowDown) {
                player.setFacingRight(allowDown);
                setAction(44);
            }
            if(pendingHit) setAction(13);
        } else if(player.state == 44) {
            if((crouchHeld || fadeOut) || (player.facingRight && !allowDown) || (!player.facingRight && !allowUp)) setAction(43);
            if(pendingHit) setAction(13);
        } else if(player.state == 40) {
            if(pendingHit) setAction(41);
            if(finished2) setAction(42);
            if(paused2) {
                if(player.facingRight) {
                    setAction(13);
                    player.setX(player.getX() + CollisionMap.stepX);
                    player.updateBounds();
                } else {
                    player.setFacingRight(true);
                }
            }
            if(canMoveUp) {
                if(!player.facingRight) {
                    setAction(13);
                    player.setX(player.getX() - CollisionMap.stepX);
                    player.updateBounds();
                } else {
                    player.setFacingRight(false);
                }
            }
        } else if(player.state == 42) {
            if(!finished2) setAction(40);
        } else if(player.state == 41) {
            if(!pendingHit) setAction(40);
        } else if(ready == 1) {
            setAction(currentLevel);
        }
        // Scripted key sequence: the expected key advances it, any other key ends the phase.
        if(clampToMap && !ignoreObstacles && !cursorHidden) {
            byte step;
            if((step = qteKeys[qteIndex]) == 0) {
                if(canMoveLeft) {
                    advanceMoveStep();
                } else if(canMoveUp || aggressive || paused2 || canFire) {
                    markMovePhaseDone();
                }
            } else if(step == 2) {
                if(canMoveUp) {
                    advanceMoveStep();
                } else if(canMoveLeft || aggressive || paused2 || canFire) {
                    markMovePhaseDone();
                }
            } else if(step == 3) {
                if(paused2) {
                    advanceMoveStep();
                } else if(canMoveUp || aggressive || canMoveLeft || canFire) {
                    markMovePhaseDone();
                }
            } else if(step == 1) {
                if(aggressive) {
                    advanceMoveStep();
                } else if(canMoveUp || canMoveLeft || paused2 || canFire) {
                    markMovePhaseDone();
                }
            } else if(step == 4) {
                if(canFire) {
                    advanceMoveStep();
                } else if(canMoveUp || aggressive || paused2 || canMoveLeft) {
                    markMovePhaseDone();
                }
            }
        }
        int width = player.getSpeedX();
        int height = player.getSpeedY();
        int origDx = width;
        int oldX = player.getX() - width;
        int oldY = player.getY() - height;
        if(!clampToMap) {
            if(oldX + width < CollisionMap.cellStart) {
                width = CollisionMap.cellStart - oldX;
            } else if(oldX + width > CollisionMap.cellEnd) {
                width = CollisionMap.cellEnd - oldX;
            }
            if(oldY + height < CollisionMap.rowStart) {
                height = CollisionMap.rowStart - oldY;
            } else if(oldY + height > CollisionMap.rowEnd) {
                height = CollisionMap.rowEnd - oldY;
            }
        }
        if(blockedFlag && !clampToMap) {
            if(oldX + width < boundLeft) {
                width = boundLeft - oldX;
            } else if(oldX + width > boundMaxX) {
                width = boundMaxX - oldX;
            }
            if(oldY + height < boundMinY) {
                height = boundMinY - oldY;
            } else if(oldY + height > boundBottom) {
                height = boundBottom - oldY;
            }
        }
        boolean movingRight = width > 0;
        boolean movingDown = height > 0;
        int pointX = movingRight ? (player.left + player.width) : player.left;
        int pointY = movingDown ? (player.top + player.height) : player.top;
        int trace;
        if(!clampToMap) {
            if(!isAttackAnim && width != 0) {
                if((trace = CollisionMap.trace(
                        pointX,player.top, width, 0, 1, false, player.height)) > 0) {
                    width = (
                            movingRight ? trace - player.halfWidth : trace + CollisionMap.stepX + player.halfWidth)
                            - oldX;
                }
                if(!player.onGround && (trace = CollisionMap.trace(
                        pointX, oldY - 40, width, 0, 4, false, player.height)) > 0) {
                    setAction(40);
                    width = trace - oldX;
                }
            }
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
                        trace : trace + CollisionMap.stepY + player.height) - oldY;
            }
            if(player.state != 17 && player.state != 45 && player.state != 22 &&
                    height != 0 && (trace = CollisionMap.trace(
                    oldX, player.top, 0, height, 2, true, 1)) > 0) {
                setAction(38);
                height = trace + player.height - oldY;
            }
            if((player.state == 13 || player.state == 14 || player.state == 13 || player.state == 15)
                    && (trace = CollisionMap.trace(
                    pointX, player.top, origDx, height, 1, false, CollisionMap.offsetX >> 1)) > 0
                    && (CollisionMap.flags[CollisionMap.index - CollisionMap.mapWidth] & 1) == 0
                    && (CollisionMap.flags[CollisionMap.index + (movingRight ? -1 : 1) ] & 1) == 0) {
                setAction(34);
                height = CollisionMap.pixelY + player.height - oldY;
                width = (
                        movingRight ? trace - player.halfWidth : trace + CollisionMap.stepX + player.halfWidth) - oldX;
            }
            ledgeRight = (CollisionMap.flags[
                    CollisionMap.indexAt( oldX, oldY - CollisionMap.offsetX )] & 32 ) > 0 && player.facingRight;
            if(((ledgeLeft = (CollisionMap.flags[
                    CollisionMap.indexAt( oldX, oldY - CollisionMap.offsetX )] & 16 ) > 0 && !player.facingRight)
                    || ledgeRight)
                    && animator2.getAnimationIndex() != 0) {
                animator2.setAnimation(0);
            }
            if(ceilingCheck && (trace = CollisionMap.trace(
                    oldX, player.top, 0, height, 2, true, 1)) < 0) {
                setAction(16);
                height = CollisionMap.stepY + CollisionMap.offsetX;
            }
            if(height != 0 && checkDropTile
                    && (trace = (
                    CollisionMap.indexAt(oldX + width, oldY + height - 40))) > 0) {
                if((CollisionMap.flags[trace] & 4) == 0) {
                    setAction(16);
                }
            }
            if(!isAttackAnim && player.onGround && player.state != 45 && player.state != 46) {
                if(( trace= CollisionMap.trace( player.left,
                        oldY + CollisionMap.offsetX, 0, height, 1, true, player.width )) < 0 ) {
                    if((trace = CollisionMap.trace( player.left,
                            oldY + CollisionMap.offsetX, 0, height, 8, true, player.width )) < 0 ) {
                        setAction(16);
                    } else {
                        if(!onClimbable) {
                            setAction(43);
                        }
                    }
                } else {
                    if(onClimbable) {
                        setAction(currentLevel);
                    }
                }
            }
        }
        moveActor(player, oldX + width, oldY + height );
        player.updateSprite();
        if(isIdle() && ( CollisionMap.flags[
                CollisionMap.indexAt(player.getX(), player.getY() - 1)] & 64) > 0 ) {
            onTriggerTile();
        }
        // Take the first listed area that contains the player and remove it from the list.
        for (int i = frameCount - 1; i >= 0; i--) {
            if (Collision.pointInRect(player.getX(), player.getY(), frameXs[i],
                    frameYs[i] - frameHeights[i],
                    frameWidths[i], frameHeights[i])) {
                player.x = frameXs[i];
                player.y = frameYs[i];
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
}
