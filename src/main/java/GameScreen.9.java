import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas
{

    public final void drawScene(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);

        if (GameCanvas.inputLocked)
        {
            g.setColor(16777215);
            g.setClip(0, 0, 480, 800);
            g.fillRect(0, 0, 480, 800);
            if (splashImage == null)
            {
                try
                {
                    splashImage = Image.createImage("/dual.png");
                    return;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return;
                }
            }
            g.setClip(0, 0, 480, 800);
            g.drawImage(splashImage, 240, 400, 3);

            return;
        }
        switch (screenId)
        {
            case 2:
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
                    setGlyphs(Assets.smallGlyphs);
                    if (Config.url != null)
                    {
                        drawString(g, getString(88), cameraOffsetX, screenHeight - 46 + getFontHeight(), 65);
                    }
                    if (Config.version != null)
                    {
                        drawString(g, getString(229), cameraOffsetX, screenHeight - 46, 65);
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

            case 1:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (Assets.glyphs != null)
                {
                    setGlyphs(Assets.glyphs);
                    drawString(g, getString(hintStage), screenWidth >> 1, screenHeight >> 1, 65);
                }
                int barY =
                    (screenHeight >> 1) + 10;
                int barX = (screenWidth >> 1) - 32;
                g.setColor(34);
                g.fillRect(barX, barY, 64, 2);
                g.setColor(16711680);
                g.drawRect(barX, barY, 63, 1);
                int sliderPos = loadStep;
                int progressBarY = barY;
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
                    g.fillRect(0, 20, screenWidth, (screenHeight - 18) - 20 - 20);
                }
                setGlyphs(Assets.smallGlyphs);
                hintText.paint(g, 10, 20, hintViewHeight, 17);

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
                    setGlyphs(Assets.glyphs);
                    resultText.paint(g, 10, resultY, resultHeight, 17);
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

                if (Config.enabled)
                {
                    setGlyphs(Assets.smallGlyphs);
                    drawString(g, getString(86), cameraOffsetX, backPanel.getPosY() + backPanel.getBoundsHeight(0), 17);
                }

                setGlyphs(Assets.glyphs);
                g.setColor(0);
                g.fillRect(0, cachedHeight - getFontHeight(), screenWidth, getFontHeight() << 1);
                drawCurrentLabel(g, barLeft, cachedHeight + 6, panelWidth);
                drawBottomBar(g);
                break;

            case 20:
                if (isRendering())
                {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    setGlyphs(Assets.smallGlyphs);
                    promptText.paint(g, 10, (screenHeight - promptHeight) >> 1, screenHeight, 17);
                    drawBottomBar(g);
                }
                break;

            case 17:
                if (isRendering())
                {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    setGlyphs(Assets.smallGlyphs);
                    noticeText.paint(g, 10, noticeY, barWidth, 17);
                }
                drawBottomBar(g);
                break;

            case 12:
                if (isRendering())
                {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // Tile the marker horizontally when it is narrower than 800 pixels
                    if (800 > cameraMarker.getBoundsWidth(0))
                    {
                        int startX = cameraMarker.getPosX();
                        for (int i = 0; i < (800 / cameraMarker.getBoundsWidth(0)) + 1; i++)
                        {
                            cameraMarker.setPosX(i * cameraMarker.getBoundsWidth(0));
                            cameraMarker.render(g);
                        }
                        cameraMarker.setPosX(startX);
                    }
                    else
                    {
                        cameraMarker.render(g);
                    }
                    setGlyphs(Assets.glyphs);
                    if (subtitleId >= 0)
                    {
                        drawString(g, getString(subtitleId), cameraOffsetX, 10, 17);
                    }
                    int subtitleY =
                        (screenHeight - messageHeight) >> 1;
                    messageText.paint(g, 10, subtitleY, barWidth, 17);
                    drawBottomBar(g);
                }
                break;

            case 9:
            case 10:
                if (isRendering())
                {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (800 > cameraMarker.getBoundsWidth(0))
                    {
                        int startX = cameraMarker.getPosX();
                        for (int i = 0; i < (800 / cameraMarker.getBoundsWidth(0)) + 1; i++)
                        {
                            cameraMarker.setPosX(i * cameraMarker.getBoundsWidth(0));
                            cameraMarker.render(g);
                        }
                        cameraMarker.setPosX(startX);
                    }
                    else
                    {
                        cameraMarker.render(g);
                    }
                    setGlyphs(Assets.glyphs);

                    drawString(g, getString(hintTextId), cameraOffsetX, 10, 17);
                    setGlyphs(Assets.smallGlyphs);
                    titleText.paint(g, 10, 40, barWidth, 20);
                    drawBottomBar(g);

                    if (progressMax > barWidth)
                    {
                        // Scroll bar on the right edge of the list
                        int scrollBarX = screenWidth - 10;
                        g.setColor(8421504);
                        int thumbY = 40 + progressValue * barWidth / progressMax + 1;
                        int thumbHeight = barWidth < progressMax ? barWidth * barWidth / progressMax : barWidth - 1;
                        g.drawRect(scrollBarX, 40, 5, barWidth);
                        g.setColor(4849664);
                        g.fillRect(scrollBarX + 1, 41, 4, barWidth - 1);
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
                if (800 > cameraMarker.getBoundsWidth(0))
                {
                    int startX = cameraMarker.getPosX();
                    for (int i = 0; i < (800 / cameraMarker.getBoundsWidth(0)) + 1; i++)
                    {
                        cameraMarker.setPosX(i * cameraMarker.getBoundsWidth(0));
                        cameraMarker.render(g);
                    }
                    cameraMarker.setPosX(startX);
                }
                else
                {
                    cameraMarker.render(g);
                }
                drawBottomBar(g);
                drawFocus(g);
                setGlyphs(Assets.smallGlyphs);
                int y = textStartY;
                drawString(g, getString(72), cameraOffsetX, y, 65);
                y += getFontHeight();
                drawString(g, getString(73), cameraOffsetX, y, 65);
                levelIntroText.paint(g, 10, lowerCenterY, screenHeight, 17);
                break;
            }

            case 21:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                try
                {
                    if (brandImage == null)
                    {
                        brandImage = Image.createImage("/brand0.png");
                    }
                    else
                    {
                        g.drawImage(brandImage, screenWidth >> 1, screenHeight >> 1, 3);
                    }
                }
                catch (Exception e)
                {
                }
                break;

            case 6:
            {
                g.setClip(0, 23, screenWidth, viewHeight - 1);
                g.translate(hintTimer > 0 ? shakeX : 0, hintTimer > 0 ? shakeY : 0);
                g.translate(0, 22);
                if (!clampToMap)
                {
                    for (int i = CollisionMap.layerCount - 1; i >= 0; i--)
                    {
                        CollisionMap.layers[i].layer.paint(g);
                    }

                }
                g.translate(-Camera.viewX, -Camera.viewY);
                int i;
                for (i = bubbleCount - 1; i >= 0; i--)
                {
                    if (Collision.overlaps(bubbles[i].getPosX(), bubbles[i].getPosY(), clipX, clipY, clipWidth, clipHeight))
                    {
                        bubbles[i].render(g);
                    }
                }

                for (i = blockCount2 - 1; i >= 0; i--)
                {
                    if (Collision.overlaps(blocks2[i].getPosX(), blocks2[i].getPosY(), clipX, clipY, clipWidth, clipHeight))
                    {
                        blocks2[i].render(g);
                    }
                }

                for (i = enemyCount - 1; i >= 0; i--)
                {
                    if (Collision.overlaps(enemies[i].getPosX(), enemies[i].getPosY(), clipX, clipY, clipWidth, clipHeight))
                    {
                        enemies[i].render(g);
                    }
                }

                int blockCount_ = blockCount;
                for (i = blockCount_ - 1; i >= 0; i--)
                {
                    if (Collision.overlaps(blocks[i].getPosX(), blocks[i].getPosY(), clipX, clipY, clipWidth, clipHeight))
                    {
                        blocks[i].render(g);
                    }
                }

                for (i = enemyCount2 - 1; i >= 0; i--)
                {
                    if (Collision.overlaps(enemies2[i].getPosX(), enemies2[i].getPosY(), clipX, clipY, clipWidth, clipHeight))
                    {
                        enemies2[i].render(g);
                    }
                }

                for (i = bulletCount - 1; i >= 0; i--)
                {
                    if (Collision.overlaps(actors2[i].getPosX(), actors2[i].getPosY(), clipX, clipY, clipWidth, clipHeight))
                    {
                        actors2[i].render(g);
                    }
                }

                for (i = npcCount - 1; i >= 0; i--)
                {
                    AnimatedSprite sprite = npcs[i];
                    if (Collision.overlaps(sprite.getPosX(), sprite.getPosY(), clipX, clipY, clipWidth, clipHeight))
                    {
                        sprite.render(g);
                    }
                }

                for (i = markerCount - 1; i >= 0; i--)
                {
                    AnimatedSprite sprite = markers[i];
                    if (Collision.overlaps(sprite.getPosX(), sprite.getPosY(), clipX, clipY, clipWidth, clipHeight))
                    {
                        sprite.render(g);

                        if (markers[i].type == 2)
                        {
                            Assets.effects.draw(g, this, sprite.getFrameDuration(), sprite.getPosX(), sprite.getPosY(), sprite.getFlags(), -533240879);
                        }
                    }
                }

                int count = actorCount;
                for (i = 0; i < count; i++)
                {
                    Actor actor = actors[i];
                    if (actor.equals(activeCell) || !actor.visible)
                    {
                        continue;
                    }
                    drawObject(g, actor);
                }


                g.translate(Camera.viewX, Camera.viewY - 22);

                g.setColor(0);
                if (phase >= 1 && phase <= 3)
                {
                    int roadHalfWidth = Assets.barSprites[0].height >> 1;
                    int roadTopY = camY - roadHalfWidth;
                    int roadBottomY = camY + roadHalfWidth;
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


                if (clampToMap)
                {
                    g.setColor(0);
                    g.fillRect(-10, 0, screenWidth + 20, screenHeight);
                }
                g.translate(-Camera.viewX, 22 - Camera.viewY);
                if (clampToMap)
                {
                    if (activeCell != null && activeCell.type != 0)
                    {
                        drawObject(g, activeCell);
                    }
                }
                drawFocus(g);
                if (activeCell != null && activeCell.type == 0)
                {
                    drawObject(g, activeCell);
                }

                for (i = coinCount - 1; i >= 0; i--)
                {
                    coins2[i].render(g);
                }

                if (!clampToMap)
                {
                    for (i = flyerCount; i >= 0; i--)
                    {
                        int worldX = flyerX[i << 2];
                        int worldY = flyerY[i << 2];
                        int screenX = worldX - Camera.viewX;
                        int screenY = worldY - Camera.viewY;
                        if (screenX + Assets.flyerSprites[flyerType[i]].width >= 0 && screenY + Assets.flyerSprites[flyerType[i]].height >= 0 && screenX - Assets.flyerSprites[flyerType[i]].width <= 240 && screenY - Assets.flyerSprites[flyerType[i]].height <= 320)
                        {
                            {
                                Assets.flyerSprites[flyerType[i]].draw(g, worldX, worldY, 0);
                            }
                        }
                    }
                }

                if (!clampToMap)
                {
                    for (i = labelCount - 1; i >= 0; i--)
                    {
                        labels[i].render(g);
                    }

                }
                g.translate(Camera.viewX, Camera.viewY);
                g.translate(0, -22);

                g.translate(hintTimer > 0 ? -shakeX : 0, hintTimer > 0 ? -shakeY : 0);
                if (!clampToMap)
                {
                    if ((inReach || enemyNear || ledgeLeft || ledgeRight) && Collision.overlaps(Camera.x, Camera.y, screenWidth, screenHeight, player.left, player.top, player.width, player.height))
                    {
                        animator2.render(g);
                    }
                }

                applyClip(g);

                if (bodyFrameEnd >= 2 && bodyFrameStep > 0)
                {
                    labelBuffer.setLength(0);
                    labelBuffer.append(bodyFrameEnd).append(getString(50));
                    int textY = (screenHeight - 32) - CollisionMap.stepY;
                    setGlyphs(Assets.smallGlyphs);
                    drawString(g, labelBuffer.toString(), screenWidth - 1, textY, 72);
                }

                if (blockedFlag && viewportActive)
                {
                    setGlyphs(Assets.glyphs);
                    labelBuffer.setLength(0);
                    labelBuffer.append(waveTotal - comboCount2).append("/").append(waveTotal);
                    drawString(g, labelBuffer.toString(), cameraOffsetX + 3, 52, 72);
                }

                if (CollisionMap.mapCount == 10)
                {
                    setGlyphs(Assets.glyphs);
                    drawString(g, bonusText, screenWidth, 52, 72);
                }

                if (phase == 1 || phase == 2 || phase == 3)
                {
                    int roadHalfWidth = Assets.barSprites[0].height >> 1;

                    if (screenWidth > 240)
                    {
                        g.setColor(0);
                        g.fillRect(0, camY - roadHalfWidth + 1, screenWidth, Assets.barSprites[0].height);
                    }
                    Assets.barSprites[0].draw(g, camTargetX, camTargetY, 0);

                    g.setColor(16777215);
                    g.drawLine(0, camY - roadHalfWidth, screenWidth, camY - roadHalfWidth);
                    g.drawLine(0, camY + roadHalfWidth, screenWidth, camY + roadHalfWidth);
                }

                if (scrollDirty)
                {
                    g.setColor(targetY);
                    g.fillRect(0, 23, screenWidth, viewHeight - 1);
                }

                if (800 > cameraMarker.getBoundsWidth(0))
                {
                    int startX = cameraMarker.getPosX();
                    for (i = 0; i < (800 / cameraMarker.getBoundsWidth(0)) + 1; i++)
                    {
                        cameraMarker.setPosX(i * cameraMarker.getBoundsWidth(0));
                        cameraMarker.render(g);
                    }
                    cameraMarker.setPosX(startX);
                }
                else
                {
                    cameraMarker.render(g);
                }

                int clipRightX = (barValue * barLength) / barMax;
                g.setClip(0, 0, barOffset + cameraOffsetX + clipRightX, screenHeight);
                if (phase == 5 || phase == 6)
                {
                    leftPanel.render(g);
                }
                else
                {
                    rightBound.render(g);
                }

                g.setClip(barOffset + cameraOffsetX + clipRightX, 0, barLength, screenHeight);

                bottomPanel.render(g);
                applyClip(g);
                cursorSprite.render(g);
                cursorSprite.setPosX((barOffset + cameraOffsetX) + clipRightX);

                if (scrollX > 0 || bottomOverlayHeight > 0)
                {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, scrollX);
                    g.fillRect(0, screenHeight - 32 - bottomOverlayHeight, screenWidth, bottomOverlayHeight);
                    drawBorders(g, scrollX, screenHeight - 32 - bottomOverlayHeight - 1);
                }

                if (aiCooldown == 2 || aiCooldown == 3)
                {
                    int x0 = 10;
                    int y = 6;
                    setGlyphs(Assets.smallGlyphs);

                    if (dialogSpeaker >= 0)
                    {
                        Assets.speakerIcons.sprites[dialogSpeaker].draw(g, x0, 10, 0);
                        dialogPanel.render(g);
                    }

                    for (i = 0; i <= dialogLast; i++)
                    {
                        String line = dialogLines.getLine(dialogStart + i);
                        if (i == dialogLast)
                        {
                            line = line.substring(0, charIndex);
                        }
                        drawString(g, line, dialogSpeaker >= 0 ? x0 + 42 : x0, y, 20);
                        y +=
                            getFontHeight();
                    }
                    if (dialogStart + 5 < dialogLines.getLineCount())
                    {
                        Assets.dialogArrows[1].draw(g, cameraOffsetX, scrollX - 10, 0);
                    }
                    else
                    {
                        Assets.dialogArrows[4].draw(g, cameraOffsetX, scrollX - 10, 0);
                    }
                }

                if (800 > gridBottom.getBoundsWidth(0))
                {
                    int startX = gridBottom.getPosX();
                    for (i = 0; i < (800 / gridBottom.getBoundsWidth(0)) + 1; i++)
                    {
                        gridBottom.setPosX(i * gridBottom.getBoundsWidth(0));
                        gridBottom.render(g);
                    }
                    gridBottom.setPosX(startX);
                }
                else
                {
                    gridBottom.render(g);
                }

                bottomBound.setPosX(280);
                bottomBound.render(g);
                endBound.render(g);
                g.setClip(0, screenHeight - 32 + 1, screenWidth, 32);
                bgLayer.setPosX(280);
                bgLayer.render(g);
                if (bgLayer.getAnimationIndex() == 9)
                {
                    exitMarker.render(g);
                }
                applyClip(g);

                int displayValue = player.health;
                int tickCount = displayValue * (scrollMax - scrollMin) / (player.limit * dropTimer);

                int tickX = scrollMin + 280;
                int tickY = screenHeight + scrollBaseY;
                for (i = tickCount - 1; i >= 0; i--)
                {
                    Assets.progressIcons.sprites[32].draw(g, tickX, tickY, 0);
                    tickX += dropTimer;
                }
                break;
            }

            case 7:
            case 8:
                if (isRendering())
                {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    setGlyphs(Assets.glyphs);

                    drawBorders(g, cachedHeight - getFontHeight(), cachedHeight + getFontHeight());
                }
                g.setColor(0);

                g.fillRect(0, cachedHeight - getFontHeight() + 2, screenWidth, (getFontHeight() << 1) - 4);
                drawCurrentLabel(g, barLeft, cachedHeight + 6, panelWidth);
                drawBottomBar(g);
                break;
        }
        if (fadeLevel > 0)
        {
            g.setColor(0);
            fillTriangleWithAlpha(g, 0, 0, screenWidth, 0, 0, screenHeight, fadeColor);
            fillTriangleWithAlpha(g, screenWidth, 0, 0, screenHeight, screenWidth, screenHeight, fadeColor);
        }
    }

    private static int counter;
    private static int subCounter;
    private static boolean paused2;
    private static boolean busy;
    private static int screenId;
    static boolean active;
    private static AnimatedSprite animator;
    private static ImageSprite[] menuItems;
    private static ImageSprite[] altItems;
    private static StringBuffer labelBuffer;
    private static int screenWidth;
    static int cameraOffsetX;
    private static int screenHeight;
    static int camY;
    private static int viewHeight;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int textStartY;
    private static int kills;
    private static int cursorX;
    private static int cachedHeight;
    private static int panelWidth;
    static Actor player;
    private static int stateValue;
    private static boolean flagH;
    private static boolean flagI;
    private static boolean flagJ;
    private static boolean enemyNear;
    private static int phase;
    private static int barValue;
    private static int barMax;
    private static boolean clampToMap;
    private static Actor activeCell;
    private static short scrollMin;
    private static short scrollBaseY;
    private static short scrollMax;
    private static short dropTimer;
    private static int bodyFrameEnd;
    private static int bodyFrameStep;
    private static Actor[] actors;
    private static int actorCount;
    private static int hintTextId;
    private static int progressMax;
    private static int progressValue;
    private static int barWidth;
    private static int subtitleId;
    private static int subtitleHeight;
    private static TextBox statsPanel;
    private static int statsValue;
    private static AnimatedSprite backPanel;
    private static AnimatedSprite frontPanel;
    private static AnimatedSprite bgLayer;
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
    private static AnimatedSprite animator2;
    private static int nameTextY;
    private static String bonusText;
    private static int infoX;
    private static int infoY;
    private static int sliderValue = 0;
    private static int hintStage = 0;
    private static int titleOffset;
    private static int fadeLevel;
    private static int fadeColor;
    private static int camTargetX;
    private static int camTargetY;
    private static int barOffset;
    private static int barLength;
    private static int blockCount = -1;
    private static Actor[] blocks;
    private static int enemyCount = 0;
    private static Actor[] enemies;
    private static int markerCount;
    private static Actor[] markers;
    private static Actor[] actors2;
    private static int bulletCount;
    private static int[] flyerX;
    private static int[] flyerY;
    private static int[] flyerType;
    private static int flyerCount = -1;
    private static AnimatedSprite[] labels;
    private static int labelCount;
    private static Actor[] enemies2;
    private static short enemyCount2;
    private static Actor[] npcs;
    private static int npcCount;
    private static Actor[] bubbles;
    private static int bubbleCount;
    private static Actor[] blocks2;
    private static int blockCount2;
    private static boolean blockedFlag;
    static boolean viewportActive;
    private static int waveTotal;
    private static int comboCount2;
    private static Actor[] coins2;
    private static int coinCount;
    private static int aiCooldown;
    private static TextBox dialogLines;
    private static int dialogSpeaker;
    private static int scrollX;
    private static int bottomOverlayHeight;
    private static int dialogStart;
    private static int dialogLast;
    private static int charIndex;
    private static Image brandImage;
    private static boolean scrollDirty;
    private static int targetY;
    private static int hintTimer;
    private static int shakeY;
    private static int shakeX;

}
