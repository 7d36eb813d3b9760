public final class GameScreen extends GameCanvas {
    private static int clipHeightBackup;
    private static int frameTicks;
    private static boolean mirrorMode;
    private static boolean pauseActive;
    private static boolean touchActive;
    private static boolean screenMarkedAlive;
    private static boolean bossActionSkipped;
    static boolean enabled;

    private static ImageSprite[] introHouseSprites;

    static int cameraOffsetX;
    private static int pairLift;
    private static int viewOffset;
    private static int cameraLift;
    private static int clipX;
    private static int clipY;
    private static int clipHeight;

    static Actor player;

    static int phaseTimer;
    private static int pendingState;
    private static int actionStartTimer;

    // Flags for groups of related actions, refreshed by setAction
    private static boolean actionGroup34;
    private static boolean actionGroup38;
    private static boolean actionGroup43;
    private static boolean actionGroup40;
    private static int actionParam;

    // ---- Energy ----
    private static int energyNotified;
    private static int energy;
    private static int maxEnergy;

    // ---- Two-actor camera ----
    private static boolean cellMode;
    private static Actor linkedActor;
    private static boolean pairStarted;
    private static boolean pairFinished;

    private static short statusBits;
    private static int bonusTimer;
    private static int comboStep;

    // ---- Camera limits and scroll zones ----
    private static int viewWidth;
    private static int viewHeight;
    private static int scrollZoneCount = -1;
    private static int[] zoneXs;
    private static int[] zoneYs;
    private static byte[] zoneDirections;
    private static byte[] zoneLengths;
    private static boolean followPlayer;
    private static boolean boostActive;

    private static Actor activeEntity;

    private int[] boundsCache;

    private static int[] arrivalCodes;
    private static boolean runCodesOnArrival;
    private static int arrivalCodeIndex;
    private static boolean boundsLocked;

    private void updateCamera() {
        int lookAhead = CollisionMap.stepX << 1;
        int lift = CollisionMap.stepY;
        Actor focus = player;
        if (activeEntity != null) {
            focus = activeEntity;
        }
        int focusX = focus.getX();
        int focusY = focus.getY();
        // CALCULATE CAMERA POSITION
        int desiredX;
        int desiredY;
        if (clampToMap) {
            desiredX = (player.getX() + activeCell.getX() >> 1) - cameraOffsetX;
            desiredY = (player.getY() + activeCell.getY() >> 1) - (pairLift << 1) - lift;
        } else {
            desiredX = focusX + (focus.facingRight ? lookAhead : -lookAhead) - cameraOffsetX;
            desiredY = focusY - (cameraLift << 1) - lift;
        }
        boolean lockedX = false;
        boolean lockedY = false;
        if (!clampToMap && !cameraOnSwitch) {
            for (int zone = scrollZoneCount - 1; zone >= 0; zone--) {
                byte direction = zoneDirections[zone];
                byte length = zoneLengths[zone];
                int zoneX = zoneXs[zone];
                int zoneY = zoneYs[zone];
                if (direction != 2 && direction != 3) {
                    // horizontal limit: the zone runs downwards from (zoneX, zoneY)
                    int zoneEndY = zoneY + length * CollisionMap.stepY;
                    int camX = Camera.x;
                    int camY = Camera.y;
                    int minY = Math.min(zoneY, zoneEndY);
                    int maxY = Math.max(zoneY, zoneEndY);
                    int camBottom = camY + 266;
                    if ((camY >= minY && camY <= maxY || camBottom >= minY && camBottom <= maxY
                            || zoneY >= camY && zoneY <= camBottom)
                            && zoneX >= camX && zoneX <= camX + 240) {
                        if (direction == 0 && focusX > zoneX) {
                            Camera.setBounds(Math.min(zoneX, CollisionMap.currentLayer.width - 240), Camera.maxX, Camera.minY, Camera.maxY);
                            lockedX = true;
                        } else if (direction == 1 && focusX < zoneX) {
                            Camera.setBounds(Camera.minX, zoneX - 240, Camera.minY, Camera.maxY);
                            lockedX = true;
                        }
                    }
                } else {
                    // vertical limit: the zone runs rightwards from (zoneX, zoneY)
                    int zoneEndX = zoneX + length * CollisionMap.stepX;
                    int camX = Camera.x;
                    int camY = Camera.y;
                    int minX = Math.min(zoneX, zoneEndX);
                    int maxX = Math.max(zoneX, zoneEndX);
                    int camRight = camX + 240;
                    if ((camX >= minX && camX <= maxX || camRight >= minX && camRight <= maxX
                            || zoneX >= camX && zoneX <= camRight)
                            && zoneY >= camY && zoneY <= camY + 266) {
                        if (direction == 2 && focusY > zoneY) {
                            Camera.setBounds(Camera.minX, Camera.maxX, Math.min(zoneY, CollisionMap.currentLayer.height - 266), Camera.maxY);
                            lockedY = true;
                        } else if (direction == 3 && focusY < zoneY) {
                            Camera.setBounds(Camera.minX, Camera.maxX, Camera.minY, zoneY - 266);
                            lockedY = true;
                        }
                    }
                }
            }
        }
        if (!viewportActive) {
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
        Camera.viewX = Camera.x;
        Camera.viewY = Camera.y;
        if (Camera.x == Camera.targetX && Camera.y == Camera.targetY && busy) {
            // four codes packed into one int, highest byte first
            int packed = attrValues[flashIndex];
            int first = packed >>> 24;
            int second = packed >> 16 & 0xff;
            int third = packed >> 8 & 0xff;
            int fourth = packed & 0xff;

            processCode(first);
            processCode(second);
            processCode(third);
            processCode(fourth);
        }

        if (!clampToMap) {
            CollisionMap.currentLayer.view.setPosition(Camera.x, Camera.y);
            // calculate scroll on other layers
            for (int m = 0; m < CollisionMap.layerCount; m++) {
                if (m != CollisionMap.tileCount) {
                    Placement layer = CollisionMap.layers[m];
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
                    layer.view.setPosition(vX, vY);
                }
            }
        }

        // CALCULATE CLIP AREA
        clipX = Camera.x - cameraOffsetX;
        clipY = Camera.y - (clipHeight - viewHeight >> 1);
    }

    private void resetActionState() {
        player.health = 0;
        setAction(player.interruptible ? 45 : 17);
    }

    /** Subtracts energy from the player. */
    private void applyDamage(int value) {
        player.health -= value;
        player.hurtTimer = 250;

        if (player.health <= 0) {
            resetActionState();
        }
    }

    /** Copies the actor's bounds into a reusable buffer. */
    private void fillBounds(Actor actor) {
        if (boundsCache == null) {
            boundsCache = new int[4];
            // GameScreen.5/6 read this buffer as cachedBounds/bossState
            cachedBounds = boundsCache;
            bossState = boundsCache;
        }

        actor.copyBounds(boundsCache);
    }

    /** Sets the energy value, clamped to 0..maxEnergy. */
    private void setEnergy(int value) {
        if (value >= barMax) {
            value = barMax;

            if (phase == 0) {
                setLayerTime(9);
            }
        } else if (value <= 0) {
            value = 0;
            phase = 0;
            setLayerTime(8);
            currentLevel = 0;
            cameraY = 4;
        }

        barValue = value;
    }

    /** Sets player to a particular action. */
    public final void setAction(int action) {
        if ((action == 23) || (action == 24))
            if (!player.interruptible) action = 18;
        if (action == 0) {
            countdown = 10000;
        }
        if ((action != 7) && (action != 8) && (action != 9) && (action != 10)
                && (action != 11) && (action != 12) && (action != 20))
            comboCount = 0;
        player.setAnimation(action);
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
        isAttackAnim = ((action == 34) || (action == 35) || (action == 36) || (action == 37));
        ceilingCheck = ((action == 38) || (action == 39));
        checkDropTile = (action == 40) || (action == 42)
                || (action == 41);
        onClimbable = (action == 43) || (action == 44);

        if (action != 29 && action != 30 && action != 28) {
            enemyIndex = -1;
        }

        // leaving the two-actor actions ends the shared camera
        if (action != 56 && action != 57 && action != 58 && action != 53 && action != 54 && action != 55
                && action != 50 && action != 51 && action != 52 && action != 59 && action != 60 && action != 61
                && action != 64 && action != 66 && action != 65 && action != 67 && action != 69 && action != 68
                && action != 90 && action != 92 && action != 91 && action != 71 && action != 73 && action != 72
                && action != 74 && action != 76 && action != 75 && action != 77 && action != 79 && action != 78
                && action != 80 && action != 82 && action != 81) {
            clampToMap = false;
            activeCell = null;
            cursorHidden = false;
            ignoreObstacles = false;
        }
        player.stateChanged = false;

        levelWidth = currentLevel;
    }

    /** Whether the player is free to act. */
    private static boolean isIdle() {
        if (GameCanvas.sequenceMatched[0]) {
            return false;
        }

        if (player.hurtTimer <= 0 && !clampToMap
                && player.state != 18 && player.state != 102 && player.state != 103
                && player.state != 45 && player.state != 17
                && player.state != 22 && player.state != 46) {
            return true;
        }

        return false;
    }

    private void onTriggerTile() {
        resetActionState();
    }

    private void startLevel(int action) {
        setAction(action);
    }

    private void updateBoss(Actor actor) {
        fillBounds(actor);
    }

    private void hurtPlayer(int value) {
        applyDamage(value);
    }

    private static boolean isPlayerActive() {
        return isIdle();
    }
}
