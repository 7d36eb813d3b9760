import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas {

	private static int elapsedTicks;
	private static int frameTicks;
	private static boolean canMoveUp;
	private static boolean paused2;
	private static boolean canFire;
	private static boolean waiting;
	private static boolean busy3;
	private static boolean actionHeld;
	private static boolean cancelHeld;
	private static int screenId;       // screen / phase id
	private static boolean optionToggle;
	static boolean busy2;
	private static ImageSprite[] sprites2;
	private static StringBuffer labelBuffer;
	private static int screenWidth2;
	private static int screenHeight2;
	private static int viewHeight;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static int cursorX;
	private static int panelWidth;
	static Actor player;
	private static int selectedIndex;
	private static int cursorY;
	private static boolean hasSaved;
	private static Actor activeCell;
	private static boolean hasBest;
	private static boolean hasNewRecord;
	private static short dropTimer;
	private static int transitionId;
	private static int dirX;
	private static int dirY;
	private static AnimatedSprite cursorStart;   // menu cursor animation
	private static AnimatedSprite cursorEnd;     // menu cursor animation
	private static AnimatedSprite exitMarker;
	private static AnimatedSprite cursorSprite;
	private static AnimatedSprite healthBar;
	private static AnimatedSprite manaBar;
	private static boolean darkTheme;
	private static boolean isHighDetail;
	private static byte lastSelection;
	private static int hintStage = 0;
	private static boolean hideHealthBars;
	private static int targetX;
	private static boolean scrollDirty;
	private static int targetY;
	private static int leftIcon;
	private static int rightIcon;
	// menu nodes: text id in the low byte, target node in bits 16-23, action in 0xF000,
	// 0x200 / 0x400 mark the first / last node of a group, 0x800 marks a selectable node
	private static int[] nodeFlags;
	private static int currentNode;      // currently highlighted node
	private static int[] nodeStack;
	private static int stackDepth;
	private static String emptyString = "";

	private Image tileImage;
	private int gridCols;
	private int gridRows;
	private int pixelWidth;
	private int pixelHeight;
	private short[] tileIds;
	// decoder scratch state
	private SpriteSet buffer;
	private short[] spriteX;
	private short[] spriteY;
	private byte[] levels;
	private short[] kinds;
	private int entryCount2;

	private static void drawBorders(Graphics g, int top, int bot) {
		g.setColor(0x505050);
		g.drawLine(0, bot, GameScreen.screenWidth2, bot);
		g.drawLine(0, top - 1, GameScreen.screenWidth2, top - 1);

		Assets.cornerSprites[0].draw(g, 0, top, 1);
		Assets.cornerSprites[0].draw(g, GameScreen.screenWidth2, top, 3);
		Assets.cornerSprites[0].draw(g, 0, bot, 0);
		Assets.cornerSprites[0].draw(g, GameScreen.screenWidth2, bot, 2);
	}

	private void drawFocus(Graphics g) {
		int glowColor = greenBlood ? 0xA000FF00 : 0xA0FF0000;
		player.draw(g);
		Assets.actorSprites.draw(g, this, player.getImageId(), player.getX(), player.getY(),
				player.getSize(),
				(selectedIndex != 0) ? glowColor : -1056964609);
	}

	private void drawObject(Graphics g, Actor obj) {
		if (!Collision.contains(obj.getX(), obj.getY(), GameScreen.clipX, GameScreen.clipY,
				GameScreen.clipWidth, GameScreen.clipHeight)) {
			return;
		}
		obj.draw(g);
		int sprite = obj.getImageId();
		if (obj.type == 4) {
			Assets.objectSprites.draw(g, this, sprite, obj.getX(), obj.getY(), obj.getSize(),
					-1056964609);
		} else if (obj.type == 6) {
			int itemTint = -1056964609;
			if (obj.state != 35 && obj.state != 36 && obj.state != 39 && obj.state != 41
					&& obj.state != 42) {
				if (obj.state == 3 || obj.state == 43 || obj.state == 46) {
					itemTint = -11591808;
				}
			} else {
				itemTint = -1067088270;
			}
			Assets.itemSprites.draw(g, this, sprite, obj.getX(), obj.getY(), obj.getSize(), itemTint);
		} else if (obj.type == 8) {
			Assets.enemySprites.draw(g, this, sprite, obj.getX(), obj.getY(), obj.getSize(),
					-1056964609);
		} else if (obj.type == 10) {
			Assets.npcSprites.draw(g, this, sprite, obj.getX(), obj.getY(), obj.getSize(),
					-1056964609);
		} else if (obj.type == 3) {
			Assets.layer3Frames.draw(g, this, sprite, obj.getX(), obj.getY(), obj.getSize(),
					-533240879);
		}
		if (!GameScreen.fullScreenPanel && obj.health > 0 && !obj.equals(GameScreen.activeCell)) {
			if (obj.visible && obj.anim.getAnimId() != 10
					&& obj.anim.getAnimId() != 29) {
				GameScreen.healthBar.setPosX(obj.getX());
				GameScreen.healthBar.setPosY(obj.getY() - (CollisionMap.stepY << 2));
				GameScreen.healthBar.render(g);
			}
		}
		if (GameScreen.clampToMap && !GameScreen.cursorHidden && !GameScreen.ignoreObstacles
				&& obj.equals(GameScreen.activeCell)) {
			GameScreen.manaBar.setPosX(obj.getX());
			GameScreen.manaBar.setPosY(obj.getY() - (CollisionMap.stepY << 2));
			GameScreen.manaBar.render(g);
		}
	}

	public static void setScrollTarget(int x, int y) {
		GameScreen.targetX = x;
		// GameScreen.3 counts the flashes down in blinkCount
		GameScreen.blinkCount = x;
		GameScreen.targetY = y;
		GameScreen.scrollDirty = false;
	}

	private static void setIcons(int left, int right) {
		GameScreen.leftIcon = left;
		GameScreen.rightIcon = right;
	}

	private void drawBottomBar(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, GameScreen.screenHeight2 - 18, GameScreen.screenWidth2, 18);
		g.setColor(0xFFFFFF);
		g.drawLine(0, GameScreen.screenHeight2 - 18, GameScreen.screenWidth2,
				GameScreen.screenHeight2 - 18);
		setFont(Assets.barFont);
		if (GameCanvas.mirrored) {
			if (GameScreen.rightIcon >= 0) {
				drawString(g, getString(GameScreen.rightIcon), 4, GameScreen.screenHeight2 - 1,
						Graphics.LEFT | Graphics.BOTTOM);
			}
			if (GameScreen.leftIcon >= 0) {
				drawString(g, getString(GameScreen.leftIcon), GameScreen.screenWidth2 - 4,
						GameScreen.screenHeight2 - 1, Graphics.RIGHT | Graphics.BOTTOM);
			}
		} else {
			if (GameScreen.leftIcon >= 0) {
				drawString(g, getString(GameScreen.leftIcon), 4, GameScreen.screenHeight2 - 1,
						Graphics.LEFT | Graphics.BOTTOM);
			}
			if (GameScreen.rightIcon >= 0) {
				drawString(g, getString(GameScreen.rightIcon), GameScreen.screenWidth2 - 4,
						GameScreen.screenHeight2 - 1, Graphics.RIGHT | Graphics.BOTTOM);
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

	private void updateScroll() {
		int newNode = GameScreen.currentNode;
		int flags = GameScreen.nodeFlags[GameScreen.currentNode];
		int action = flags & 0xF000;
		int actionArg = (flags >> 16) & 0xFF;
		int textId = flags & 0xFF;
		if (GameScreen.canFire || GameScreen.busy3) {
			if (action == 0x1000) {
				switch (GameScreen.currentNode) {
				case 10:
					GameScreen.dirX = 5;
					GameScreen.dirY = 5;
					GameScreen.transitionId = 56;
					setPhase(12, 0);
					return;
				case 0:
					emptyString = Config.name;
					GameScreen.dirX = 5;
					GameScreen.dirY = 5;
					GameScreen.transitionId = 230;
					setPhase(12, 0);
					return;
				case 3:
					enterLevel(10);
					return;
				case 22:
					hintStage = 19;
					GameScreen.dirX = 5;
					GameScreen.dirY = GameScreen.screenId;
					GameScreen.transitionId = 30;
					if (Config.enabled && GameScreen.screenId == 7) {
						setPhase(17, 0);
					} else {
						setPhase(12, 0);
					}
					return;
				case 5:
					setPhase(10, 0);
					return;
				case 6:
					setPhase(9, 0);
					return;
				case 2:
					emptyString = Config.featureText;
					GameScreen.dirX = 5;
					GameScreen.dirY = 5;
					GameScreen.transitionId = 230;
					setPhase(12, 0);
					return;
				case 7:
				case 23:
					GameScreen.dirX = 11;
					GameScreen.dirY = GameScreen.screenId;
					GameScreen.transitionId = 45;
					setPhase(12, 0);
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
				GameScreen.lastSelection = (byte) GameScreen.currentNode;
				GameScreen.isHighDetail = false;
				initSaveBuffer();
				if (GameScreen.screenId == 8) {
					hintStage = 19;
					GameScreen.dirX = 5;
					GameScreen.dirY = 5;
					GameScreen.transitionId = 17;
					setPhase(1, 12);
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
					setPhase(16, 0);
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
						setMenuLevel(2);
					}
					break;
				default:
					break;
				}
			}
			requestRedraw();
		} else if (GameScreen.canMoveUp || paused2) {
			newNode = findNode(paused2, newNode, false);
			requestRedraw();
		} else if (GameScreen.actionHeld || GameScreen.cancelHeld) {
			if (GameScreen.screenId == 5) {
				if (GameScreen.stackDepth > 0) {
					GameScreen.stackDepth--;
					newNode = GameScreen.nodeStack[GameScreen.stackDepth];
					requestRedraw();
				} else {
					GameScreen.dirX = 11;
					GameScreen.dirY = GameScreen.screenId;
					GameScreen.transitionId = 45;
					setPhase(12, 0);
					return;
				}
			} else if (GameScreen.screenId != 8) {
				setPhase(6, 0);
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
			setIcons((action == 0x3000) ? 61 : 00,
					(GameScreen.stackDepth == 0) ? 01 : 02);
		} else if (GameScreen.screenId == 8) {
			setIcons(14, -1);
		} else {
			setIcons((action == 0x3000) ? 61 : 00,
					(GameScreen.stackDepth == 0) ? 60 : 02);
		}
	}

	private void drawCurrentLabel(Graphics g, int x, int y, int width) {
		int currentNode = GameScreen.currentNode;
		int pageStart = findBranchStart(GameScreen.currentNode);
		setFont(Assets.labelFont);
		GameScreen.labelBuffer.setLength(0);
		if (pageStart == 11) {
			GameScreen.labelBuffer.append(GameScreen.currentNode - pageStart + 1).append(". ");
		}
		int textId = GameScreen.nodeFlags[currentNode] & 0xFF;
		GameScreen.labelBuffer.append(getString(textId));
		switch (textId) {
		case 27:
			GameScreen.labelBuffer
					.append(getString(GameScreen.musicEnabled ? 65 : 66));
			break;
		default:
			break;
		}
		if (currentNode == GameScreen.currentNode) {
			GameScreen.cursorStart.render(g);
			GameScreen.cursorEnd.render(g);
		}
		setFont(Assets.labelFont);
		if (Config.enabled && currentNode == 1) {
			drawString(g, getString(87), x + (width >> 1), y, Graphics.BASELINE | Graphics.HCENTER);
		} else if ("true".equals(Config.featureFlag) && currentNode == 2) {
			setFont(Assets.boldFont);
			drawString(g, GameScreen.labelBuffer.toString(), x + (width >> 1), y,
					Graphics.BASELINE | Graphics.HCENTER);
		} else {
			drawString(g, GameScreen.labelBuffer.toString(), x + (width >> 1), y, Graphics.BASELINE | Graphics.HCENTER);
		}
		getFontHeight();
	}

	private static void loadPaths(byte[] blob) {
		int off = 0;
		int pathsPresent = blob[off++];
		CollisionMap.tileTable = new int[pathsPresent][];
		CollisionMap.tileData = new byte[pathsPresent];
		for (int i = 0; i < pathsPresent; i++) {
			byte numPts = blob[off++];
			CollisionMap.tileData[i] = blob[off++];
			CollisionMap.tileTable[i] = new int[numPts];
			for (int j = 0; j < numPts; j++) {
				CollisionMap.tileTable[i][j] = ((blob[off] & 0xFF) << 24)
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
		int w = Math.min(GameScreen.screenWidth2, pixelWidth);
		int h = Math.min(GameScreen.viewHeight, pixelHeight);
		GameCanvas.stateCode = 5;
		TileLayer layer = TileLayer.create(w, h);
		GameCanvas.stateCode = 6;
		layer.setTiles(gridCols, gridRows, tileImage, CollisionMap.stepX,
				CollisionMap.stepY);
		GameCanvas.stateCode = 7;
		for (int y = 0, i = 0; y < gridRows; y++) {
			for (int x = 0; x < gridCols; x++, i++) {
				layer.setCell(x, y, tileIds[i]);
			}
		}
		GameCanvas.stateCode = 8;
		layer.setAnimCapacity(entryCount2, pixelWidth < pixelHeight);
		GameCanvas.stateCode = 9;
		if (entryCount2 > 0) {
			AnimatedSprite pool = new AnimatedSprite();
			pool.setLibrary(buffer.spriteList);
			for (int priority = 0; priority < 16; priority++) {
				for (int i = 0; i < entryCount2; i++) {
					if (levels[i] != priority) {
						continue;
					}
					pool.setAnimation(kinds[i]);
					pool.update(0);
					layer.addSprite(
							buffer.spriteList.getSprite(
									pool.getFrameDuration()),
							spriteX[i] + pool.getDeltaX(),
							spriteY[i] + pool.getDeltaY(), 0);
				}
			}
		}
		GameCanvas.stateCode = 10;
		tileImage = null;
		buffer = null;
		spriteX = null;
		spriteY = null;
		levels = null;
		kinds = null;
		entryCount2 = -1;
		tileIds = null;
		GameCanvas.stateCode = 11;
		layer.setOffset(0, 0);
		Placement pl = new Placement();
		pl.layer = layer;
		pl.view = layer;
		pl.offsetX = w;
		pl.offsetY = h;
		pl.width = pixelWidth;
		pl.height = pixelHeight;
		GameCanvas.stateCode = 12;
		return pl;
	}

	public final void onDecodeStart() {
		Assets.keyMasks[0] |= readFlag();
		Assets.keyMasks[1] |= readFlag();
		Assets.keyMasks[2] |= readFlag();
		Assets.keyMasks[3] |= readFlag();
		Assets.keyMasks[4] |= readFlag();
		Assets.keyMasks[5] |= readFlag();
		Assets.keyMasks[6] |= readFlag();
		Assets.keyMasks[7] |= readFlag();
		Assets.keyMasks[8] |= readFlag();
		Assets.keyMasks[9] |= readFlag();
		Assets.keyMasks[10] |= readFlag();
	}

	public final void onHeader(int imageId, int stepX, int stepY, int offsetY) {
		if (Assets.imageTable[imageId] == null) {
			Assets.imageTable[imageId] = ResourceLoader.loadImage(stepX);
		}
		this.tileImage = Assets.imageTable[imageId];
		CollisionMap.stepX = stepY;
		CollisionMap.stepY = offsetY;
		CollisionMap.tileWidth = CollisionMap.stepX;
		CollisionMap.tileHeight = CollisionMap.stepY;
		CollisionMap.offsetX = offsetY >> 1;
		CollisionMap.scaleX = 65536 / CollisionMap.stepX + 1;
		CollisionMap.scaleY = 65536 / CollisionMap.stepY + 1;
	}

	public final void onGridSize(int cols, int rows) {
		this.gridCols = cols;
		this.gridRows = rows;
		this.tileIds = new short[this.gridCols * this.gridRows];
		this.pixelWidth = this.gridCols * CollisionMap.stepX;
		this.pixelHeight = this.gridRows * CollisionMap.stepY;
		if (CollisionMap.cursorX == CollisionMap.tileCount) {
			CollisionMap.mapWidth = this.gridCols;
			CollisionMap.mapHeight = this.gridRows;
			CollisionMap.flags = new byte[this.gridCols * this.gridRows];
			CollisionMap.cellStart = CollisionMap.stepX;
			CollisionMap.cellEnd = this.pixelWidth - CollisionMap.stepX;
			CollisionMap.rowStart = CollisionMap.stepY;
			CollisionMap.rowEnd = this.pixelHeight - CollisionMap.stepY;
			CollisionMap.minX = CollisionMap.cellStart;
			CollisionMap.maxX = CollisionMap.cellEnd;
			CollisionMap.minY = CollisionMap.rowStart;
			CollisionMap.maxY = CollisionMap.rowEnd;
		}
	}

	public final void onTile(int col, int row, int tileId) {
		if (CollisionMap.cursorX != CollisionMap.layerCount - 1 && tileId == 1) {
			this.tileIds[(row * this.gridCols) + col] = 0;
			return;
		}
		this.tileIds[(row * this.gridCols) + col] = (short) tileId;
	}

	private void openMenu(int newNode) {
		moveTo(newNode);
	}

	private static void loadSceneData(byte[] blob) {
		loadPaths(blob);
	}

	private static void flashScreen(int x, int y) {
		setScrollTarget(x, y);
	}

}
