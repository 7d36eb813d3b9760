import java.util.Random;

/**
 * Level view that updates enemies, projectiles, triggers, dialog panels and the viewport.
 */
public final class GameScreen extends GameCanvas
	
{
	//--------
	// common
	//--------
	
	public static final byte STATE_INIT = 0;
	public static final byte STATE_OPENING = 1;
	public static final byte STATE_OPEN = 2;
	public static final byte STATE_END_OF_TALK = 3;
	public static final byte STATE_CLOSING = 4;
	
	static final byte PARANEL_WIDTH = 20;
	static final byte PANEL_HEIGHT = 20;
	
	private static int elapsedTicks;
	private static int frameTicks;
	private static boolean aggressive;
	private static boolean keyHeld;
	private static boolean keyReleased;
	private static boolean waiting;
	private static boolean keyRepeat;
	private static boolean allowUp;
	private static boolean allowDown;
	private static boolean debugView;
	static boolean gameRunning;
	private static int viewHeight;
	private static int spawnTimer;
	private static int spawnDelay;
	private static int spawnLimit;
	static Actor player;
	private static int scoreTotal;
	private static int scoreBonus;
	private static boolean levelComplete;
	private static boolean levelFailed;
	private static boolean enemyNear;
	private static int enemyIndex;
	private static int phase;
	private static int barValue;
	private static boolean clampToMap;
	private static short levelId;
	private static int marginX;
	private static int marginY;
	private static AnimatedSprite animator0;
	private static AnimatedSprite animator1;
	private static AnimatedSprite animator2;
	private static int[][] enemyParts;
	private static Actor[] actors2;
	private static boolean[] actorFlip;
	private static int bulletCount;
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
	private static Hit[] objects;
	private static short objectX;
	private static short activeTrigger;
	private static Hit currentTrigger;
	private static boolean flagY;
	private static int messageCount;
	private static Actor[] enemies2;
	private static short[] messageXs;
	private static short[] messageYs;
	private static byte[] messageFlags;
	private static short enemyCount2;
	private static int bulletIndex;
	private static Actor[] npcs;
	private static int npcCount;
	private static Actor[] bubbles;
	private static int bubbleCount;
	private static Actor[] blocks2;
	private static int blockCount2;
	private static int savedMinX;
	private static int savedMinY;
	private static int savedMaxX;
	private static int savedMaxY;
	private static boolean blockedFlag;
	static boolean viewportActive;
	private static int waveTotal;
	private static int comboCount2;
	private static int boundLeft;
	private static int boundMaxX;
	private static int boundMinY;
	private static int boundBottom;
	private static Actor[] coins2;
	private static int effectCapacity;
	private static int coinCount;
	private static int aiCooldown;
	private static TextLayout dialogLines;
	private static int dialogSpeaker;
	private static int scrollX;
	private static int bottomOverlayHeight;
	private static int targetX2;
	private static int targetY2;
	private static int defaultX;
	private static int baseY;
	private static int dialogStart;
	private static int dialogLast;
	private static int charIndex;
	private static int lineLength;
	private static int charTimer;
	private static boolean fullScreenPanel;
	private static int lastWidth;
	private static int lastHeight;
	
	
	
	/** Sets an actor's animation and state to the same value. */
	private static void setActorState(Actor actor, int facingDirection)
	{
		actor.setAnimation(facingDirection);
		actor.state = facingDirection;
	}
	
	//=========================================================================
	// Enemy updates
	//=========================================================================
	
	/** Updates melee enemies and checks player hit / pounce interactions. */
	private void updateEnemies2()
	{
		int pX = player.getX();
		int pY = player.getY();
		int eX;
		int eY;
		int newX;
		
		Actor a;
		int e = bulletCount - 1;
		
		while (e >= 0)
		{
			a = actors2[e];
			
			int state = a.state;
			eX = a.getX();
			eY = a.getY();
			
			if (enemyIndex < 0
					&& state == 0)
			{
				if ((pY == eY && ((pX == eX - player.halfWidth && player.facingRight && allowDown) || (pX == eX + (CollisionMap.stepX << 1) + player.halfWidth && !player.facingRight && allowUp)))
				        )
				{
					// remember the enemy the player is next to
					setAction(28);
					enemyIndex = e;
				}
			}
			else if (state == 1
					|| state == 2)
			{
				boolean animating = !a.animate(elapsedTicks);
				
				newX = actorFlip[e] ? eX + a.getSpeed()
				           : eX - a.getSpeed();
				
				a.setX(newX);
				
				if (animating)
				{
					for (int i = 0; i < enemyParts[e].length; i++)
					{
						enemyParts[e][i] += actorFlip[e] ? 1
												 : -1;
						CollisionMap.flags[enemyParts[e][i]] |= 1;
					}
					
					setEnemyState(e, 0);
				}
			}
			
			e--;
		}
	}
	
	/** Changes an enemy's animation state and clears disabled collision parts. */
	private static void setEnemyState(int index, int state)
	{
		Actor actor = actors2[index];
		
		actor.setAnimation(actor.type + state);
		actor.state = state;
		
		// states 1 and 2 clear part of the enemy's collision cells
		if (state == 1
				|| state == 2)
		{
			int srcPos = 0;
			int length = enemyParts[index].length;
			
			if (actorFlip[index])
			{
				length >>= 1;
			}
			else
			{
				srcPos = 2;
			}
			
			for (int i = srcPos; i < length; i++)
			{
				CollisionMap.flags[enemyParts[index][i]] = 0;
			}
		}
	}
	
	//=========================================================================
	// Flyer particles (hunter enemies)
	//=========================================================================
	
	private static Random random = new Random();
	
	/** Spawns flyer/bubble particles using a packed random value. */
	private static void spawnEnemy(int x, int y, int actionDelay)
	{
		int rand;
		int slot;
		int direction;
		boolean done = false;
		
		while (!done)
		{
			rand = random.nextInt();
			
			if (flyerCount >= 18
					&& actionDelay > 0)
			{
				done = true;
				flyerLife[flyerCount - 1] += actionDelay;
				actionDelay = 0;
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
				flyerHits[flyerCount] = 0;
				flyerTarget[flyerCount] = -1;
				flyerLife[flyerCount] = 6;
				
				actionDelay -= 6;
				
				if (actionDelay < 0)
				{
					flyerLife[flyerCount] += actionDelay;
					actionDelay = 0;
					done = true;
				}
			}
		}
	}
	
	/** Advances flyer particle motion and applies player collision rewards. */
	private void updateFlyers()
	{
		int slot;
		int accel;
		int pX;
		int pY;
		
		for (int i = flyerCount; i >= 0; i--)
		{
			slot = i << 2;
			
			accel = 12 * elapsedTicks;
			pX = player.getX();
			pY = player.getY() - (player.height >> 1);
			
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
			if (pY + CollisionMap.offsetX < flyerY[slot]
			        && flyerVelY[i] > -0x1200)
			{
				flyerVelY[i] -= accel;
			}
			// down
			else if (pY - CollisionMap.offsetX > flyerY[slot]
			             && flyerVelY[i] < 0x1200)
			{
				flyerVelY[i] += accel;
			}
			else
			{
				flyerVelY[i] -= flyerVelY[i] >> 3;
			}
			
			if (Collision.pointInRect(flyerX[slot], flyerY[slot], player.left, player.top, player.width, player.height))
			{
				if (flyerHits[i] > 75)
				{
					// collect energy
					setEnergy(barValue + flyerLife[i]);
					
					// effect
					addEffect(flyerX[slot],
							  flyerY[slot],
							  Assets.spriteSet.library,
							  4,
							  false);
					
					//remove flyer
					System.arraycopy(flyerX, flyerCount << 2, flyerX, i << 2, 4);
					System.arraycopy(flyerY, flyerCount << 2, flyerY, i << 2, 4);
					
					flyerHits[i] = flyerHits[flyerCount];
					flyerVelX[i] = flyerVelX[flyerCount];
					flyerVelY[i] = flyerVelY[flyerCount];
					flyerTarget[i] = flyerTarget[flyerCount];
					flyerType[i] = flyerType[flyerCount];
					flyerLife[i] = flyerLife[flyerCount];
					
					if (flyerCount >= 0)
					{
						flyerCount--;
					}
				}
				else
				{
					flyerHits[i] += elapsedTicks;
				}
			}
			
			flyerX[slot] += flyerVelX[i] >> 8;
			flyerY[slot] += flyerVelY[i] >> 8;
			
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
		if (labelCount < 4)
		{
			// animation
			labels[labelCount].setAnimation(id);
			labels[labelCount].setPosX(x);
			labels[labelCount].setPosY(y);
			
			labelCount++;
		}
	}
	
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
		if (clampToMap
				|| phase == 4
				|| activeTrigger >= 0
				|| currentTrigger != null)
		{
			if (flagY)
			{
				activateTrigger(currentTrigger);
			}
			
			// check timer
			if (messageCount > 0)
			{
				messageCount -= elapsedTicks;
				
				if (messageCount <= 0)
				{
					messageCount = -1;
					flagY = true;
				}
			}
		}
		else
		{
			for (int i = objectX - 1; i >= 0; i--)
			{
				if (Collision.intersects(player.left, player.top, player.width, player.height,
				                overlayXs[i], overlayYs[i], overlayWidths[i], overlayHeights[i]))
				{
					activeTrigger = (short)i;
					
					// activate
					activateTrigger(objects[activeTrigger]);
					
					return;
				}
			}
		}
	}
	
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
				objectX--;
				spot1 = activeTrigger;
				overlayXs[spot1] = overlayXs[objectX];
				overlayYs[spot1] = overlayYs[objectX];
				overlayWidths[spot1] = overlayWidths[objectX];
				overlayHeights[spot1] = overlayHeights[objectX];
				objects[spot1] = objects[objectX];
				objects[objectX] = null;
				activeTrigger = -1;
			}
			
			currentTrigger = null;
		}
		
		flagY = false;
	}
	
	/**
	 * Set timer. Always decreasing, use negative value to disable
	 */
	public static void setTimer(int counter)
	{
		messageCount = counter;
	}
	
	//=========================================================================
	// Shooter enemies
	//=========================================================================
	
	private void updateShooters()
	{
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
					messageYs[i] = 200;
				}
				else
				{
					if (messageFlags[i] > 0)
					{
						// script
						Hit tmp = new Hit();
						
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
				minusX = eshooter.getX() - player.getX();
				minArea = CollisionMap.stepX * 3;
				
				if ((player.state == 0
						|| player.state == 1
						|| player.state == 93)
						&& Math.abs(player.getY() - eshooter.getY()) < CollisionMap.stepY
						&& Math.abs(minusX) <= minArea)
				{
					// active by player
					enemyNear = true;
					
					if (animator2.getAnimationIndex() != 1)
					{
						animator2.setAnimation(1);
					}
					
					if (aggressive)
					{
						// pull the player to the shooter
						setAction(33);
						
						player.setX(eshooter.getX());
						player.setY(eshooter.getY());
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
						messageYs[i] -= elapsedTicks;
						
						if (messageYs[i] <= 0)
						{
							bulletX = eshooter.getX();
							bulletY = eshooter.getY();
							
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
							bullet.setX(bulletX);
							bullet.setY(bulletY);
							bullet.width = 20;
							bullet.height = 20;
							bullet.halfWidth = bullet.width >> 1;
							bullet.halfHeight = bullet.height >> 1;
							bullet.updateBounds();
							bullet.setLayer(Assets.doorExtraSprites.library);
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
			
			if (b.state == 1
					|| b.state == 2)
			{
				// check colision with player
				if (!clampToMap
						&& player.state != 45
						&& player.state != 17
						&& player.state != 22
						&& player.state != 46
						&& Collision.intersects(player.left, player.top, player.width, player.height,
						                         b.left, b.top, b.width, b.height))
				{
					// effect
					addEffect(b.getX(),
							   b.getY(),
							   Assets.spriteSet.library,
							   3,
							   false);
					
					// wound
					player.injury += 400;
					
					if (player.injury > player.maxInjury)
					{
						player.injury = player.maxInjury;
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
		int i = blockCount2 - 1;
		
		while (i >= 0)
		{
			block = blocks2[i];
			
			ended = !block.animate(elapsedTicks);
			
			if (block.state == 0)
			{
				// active, check for player
				block.updateCollisionRect();
				
				if (block.attackFrame > 0)
				{
					// check collision
					if (Collision.intersects(player.left, player.top, player.width, player.height,
					                block.getX() + block.attackBox[0], block.getY() + block.attackBox[1], block.attackBox[2], block.attackBox[3]))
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
	public static void setViewport(int x1, int y1, int x2, int y2, int checkPoint)
	{
		// save previous values
		savedMaxY = Camera.maxY;
		savedMinX = Camera.minX;
		savedMaxX = Camera.maxX;
		savedMinY = Camera.minY;
		Camera.setBounds(x1, y1 - screenWidth, x2, y2 - viewHeight);
		blockedFlag = true;
		waveTotal = checkPoint;
		comboCount2 = checkPoint;
		boundLeft = x1 + CollisionMap.stepX;
		boundMaxX = y1 - CollisionMap.stepY;
		boundMinY = x2 + CollisionMap.stepY;
		boundBottom = y2 - CollisionMap.stepY;
		viewportActive = true;
		// GameScreen.6 keeps the actors inside its own copy of the arena
		arenaLocked = true;
		arenaLeft = boundLeft;
		arenaRight = boundMaxX;
		arenaTop = boundMinY;
		arenaBottom = boundBottom;
	}
	
	/**
	 * Restores the visible area saved by setViewport
	 */
	public static void restoreViewport()
	{
		// restore previous values
		Camera.setBounds(savedMinX, savedMaxX, savedMinY, savedMaxY);
		
		blockedFlag = false;
		viewportActive = false;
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
		aux.setLayer(layer);
		aux.setX(x);
		aux.setY(y);
		aux.setAnimation(action);
		aux.setTransform(invertY ? 2 : 0);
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
	public static void setState(int s)
	{
		aiCooldown = s;
		// GameScreen.3 reads the panel state as gameMode
		gameMode = s;
		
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
	
	private void handleInput()
	{
		int dx = targetX2 - scrollX;
		int dy = targetY2 - bottomOverlayHeight;
		int magX = dx;
		int magY = dy;
		
		switch (aiCooldown)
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
				
				if (scrollX == targetX2 && bottomOverlayHeight == targetY2)
				{
					flagY = true;
				}
				
				break;
			
			case STATE_OPEN:
			
				int delta2 = elapsedTicks;
				
				if (debugView)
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
							setState(STATE_END_OF_TALK);
							return;
						}
						lineLength = dialogLines.getLine(dialogStart + dialogLast).length();
					}
				}
				
				break;
			
			case STATE_END_OF_TALK:
			
				if (waiting)
				{
					dialogStart += 5;
					
					// continuous talk
					if (dialogStart < dialogLines.getLineCount())
					{
						setState(STATE_OPEN);
						return;
					}
					dialogStart -= 5;
					dialogLast = dialogLines.getLineCount() - dialogStart - 1;
					
					// end of text reached
					flagY = true;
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
					flagY = true;
					aiCooldown = STATE_INIT;
					gameMode = STATE_INIT;
				}
				
				break;
			
			default:
				break;
		}
	}
	
	public final void initLevel(int attId, int speakerId)
	{
		dialogSpeaker = attId;
		
		dialogLines = new TextLayout(this);
		setFont(Assets.mainFont);
		dialogLines.wrap(getString(speakerId),
						  dialogSpeaker < 0 ? baseY + 32
											 : baseY);
		dialogStart = 0;
	}
	
	public final void slideIn()
	{
		targetX2 = defaultX;
		targetY2 = PANEL_HEIGHT;
		setState(1);
	}
	
	public final void slideOut()
	{
		targetX2 = fullScreenPanel ? PANEL_HEIGHT
										: 0;
		targetY2 = fullScreenPanel ? PANEL_HEIGHT
										: 0;
		setState(4);
	}
	
	public final void expandPanel()
	{
		targetX2 = PANEL_HEIGHT;
		targetY2 = PANEL_HEIGHT;
		
		fullScreenPanel = true;
		setState(1);
	}
	
	public final void collapsePanel()
	{
		fullScreenPanel = false;
		targetX2 = 0;
		targetY2 = 0;
		setState(4);
	}
	
	public final void resetPanel()
	{
		targetX2 = fullScreenPanel ? PANEL_HEIGHT
										: 0;
		targetY2 = fullScreenPanel ? PANEL_HEIGHT
										: 0;
		setState(4);
	}
	
	public final void showTitle()
	{
		targetX2 = ((viewHeight + PARANEL_WIDTH + 2) >> 1);
		targetY2 = ((viewHeight + PARANEL_WIDTH + 2) >> 1);
		setState(1);
	}
	
	public final void sizeChanged(int w, int h)
	{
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
	
	/**
	 * Runs the script of an actor that died for good (as a cinematic)
	 */
	private void setCurrentScene(Hit script)
	{
		activateTrigger(script);
	}

	/**
	 * addEffect under the name GameScreen.5 and GameScreen.7 call it by (the
	 * effect overload; setViewport(int,int,int,int,int) sets the arena bounds)
	 */
	private void setViewport(int x, int y, ActorLayer layer, int action, boolean invertY)
	{
		addEffect(x, y, layer, action, invertY);
	}

	private void updateHud()
	{
		checkTriggers();
	}

	private static void addScore(int x, int y, int actionDelay)
	{
		spawnEnemy(x, y, actionDelay);
	}
}
