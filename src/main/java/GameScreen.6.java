import java.util.Random;

public final class GameScreen extends GameCanvas {

	private static int frameTime;
	private static int grabbedFrameTime;
	private static boolean grabEnabled;
	private static boolean paused;
	private static boolean muted;
	private static boolean vibrate;
	private static boolean hudVisible;
	private static boolean levelComplete;
	private static boolean gameOver;
	private static boolean bossFight;
	private static boolean cheatsOn;
	static boolean active;
	private static Random random = new Random();
	static Actor player;
	private static boolean menuOpen;
	private static int powerMode;
	private static boolean grabbing;
	private static Actor activeCell;
	private static boolean qteSucceeded;
	private static boolean qteFailed;
	private static short stageTimer;
	private static int comboCount;
	private static int displayedCombo;
	private static int comboTimer;
	private static int playerStartX;
	private static int playerStartY;
	private static int targetStartX;
	private static int targetStartY;
	private static Actor[] actors;
	private static int actorCount;
	private static AnimatedSprite cursorSprite;
	private static AnimatedSprite manaBar;
	private static AnimatedSprite qteIcon;
	private static byte[] qteKeys;
	private static int qteIndex;
	private int[] bossState;
	private static int qteLength;
	private static boolean arenaLocked;
	private static int arenaLeft;
	private static int arenaRight;
	private static int arenaTop;
	private static int arenaBottom;
	private static int grabCooldown;
	private static boolean aiFrozen;
	private static int bossDelay;

	// Moves on to the next key of the grab sequence, or finishes the sequence.
	private static void advanceMoveStep() {
		if ( qteIndex < qteLength - 1 ) {
			qteIndex++;
			qteIcon.setAnimation( qteKeys[qteIndex] );
			return;
		}
		cursorHidden = true;
		activeCell.grabLives--;
	}

	private static void markMovePhaseDone() {
		cursorHidden = false;
		ignoreObstacles = true;
	}

	// Puts the player and the grabbed actor back after a grab.
	private void updatePlayers() {
		if ( activeCell.type != 10 && activeCell.type != 8 && activeCell.type != 6 ) {
			placeActor( player, playerStartX, playerStartY );
			placeActor( activeCell, targetStartX, targetStartY );
		} else {
			int dx = 0;
			int minX = Math.min( player.getX(), activeCell.getX() );
			int maxX = Math.max( player.getX(), activeCell.getX() );
			if ( minX < arenaLeft ) {
				dx = arenaLeft - minX;
			} else if ( maxX > arenaRight ) {
				dx = arenaRight - maxX;
			}
			placeActor( player, player.getX() + dx, playerStartY );
			placeActor( activeCell, activeCell.getX() + dx, targetStartY );
		}
		Camera.lockInput = false;
		Camera.tracking = false;
		updateCamera();
		Camera.tracking = true;
	}

	public static void placeActor( Actor a, int mx, int my ) {
		a.setX( mx );
		a.setY( my );
		a.updateBounds();
	}

	// Splits a flat buffer into 34 rows of 16 bytes.
	private static byte[][] parseMap( byte[] data ) {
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
		if ( a.getX() < player.getX() ) {
			return a.facingRight;
		}
		if ( !a.facingRight ) {
			return true;
		}
		return false;
	}

	private void updateActors() {
		for ( int idx = actorCount - 1; idx >= 0; idx-- ) {
			Actor a;
			if ( ( a = actors[idx] ).getY() >= CollisionMap.maxY ) {
				removeActor( a );
			} else if ( !a.alive ) {
				a.respawnTimer -= elapsedTicks;
				if ( a.respawnTimer <= 0 ) {
					if ( CollisionMap.mapNumber != 10 ) {
						a.lives--;
					}
					a.alive = true;
					a.setAnimation( 3 );
					a.setX( a.x );
					a.setY( a.y );
					initType( a );
					loadFrames( a );
					setState( a, 30 );
				}
			} else if ( a.brain.getState() != 12 ) {
				a.inArena = false;
				if ( arenaLocked ) {
					a.inArena = Collision.pointInRect( a.getX(), a.getY(), boundLeft, boundMinY, boundMaxX - boundLeft, boundBottom - boundMinY );
				}
				boolean finished;
				if ( finished = !a.animate( a.equals( activeCell ) ? frameTicks : elapsedTicks ) ) {
					if ( a.state == 16 ) {
						if ( a.type == 0 ) {
							setState( a, 12 );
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
						setState( a, 1 );
					} else if ( a.state == 17 ) {
						setState( a, 12 );
					}
					if ( a.type == 4 ) {
						if ( a.state == 25 ) {
							setAction( a, 26 );
							finished = !a.animate( 0 );
						}
					} else if ( a.type == 0 ) {
						if ( a.state != 6 && a.state != 5 ) {
							if ( a.state == 39 ) {
								setState( a, 12 );
							}
						} else {
							setAction( a, 38 );
							finished = !a.animate( 0 );
						}
					} else if ( a.type == 8 && a.state == 26 ) {
						a.setFacingRight( !a.facingRight );
						setState( a, 1 );
					}
				}

				// clamp the step to the map, the arena and the tiles
				int dx = a.getDx();
				int dy = a.getDy();
				int baseX = a.getX() - dx;
				int baseY = a.getY() - dy;
				if ( !clampToMap ) {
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
				if ( a.inArena && blockedFlag && !clampToMap ) {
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
				if ( !clampToMap ) {
					int hitX;
					if ( dx != 0 && ( hitX = CollisionMap.trace( edgeX, a.top, dx, dy, 1, false, a.height ) ) > 0 ) {
						dx = ( movingRight ? hitX - a.halfWidth : hitX + CollisionMap.tileWidth + a.halfWidth ) - baseX;
					}
					int hitY;
					if ( dy != 0 && ( hitY = CollisionMap.trace( a.left, edgeY, 0, dy, 1, true, a.width ) ) > 0 && dy > 0 ) {
						dy = ( movingDown ? hitY : hitY + CollisionMap.tileHeight + a.height ) - baseY;
						if ( a.state == 18 ) {
							setAction( a, 17 );
						} else if ( a.state == 38 ) {
							setState( a, 5 );
						} else if ( a.state == 21 ) {
							setAction( a, 15 );
						} else if ( a.state == 40 ) {
							addScore( a.getX(), baseY + dy, 35 );
							addEffect( a.getX(), baseY + dy, Assets.spriteSet.effects, a.type == 0 ? 6 : 5, player.facingRight );
							setState( a, 12 );
						}
					}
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

				int state = a.brain.getState();
				boolean vulnerable;
				if ( ( vulnerable = a.hurtTimer <= 0 && state != 10 && state != 29 && state != 30 && state != 28 && state != 12 )
						&& ( CollisionMap.flags[CollisionMap.tileAt( a.getX(), a.getY() )] & 0x40 ) > 0 ) {
					setState( a, 10 );
					if ( a.type == 0 ) {
						setAction( a, 39 );
					}
				} else {
					boolean nearPlayer = Math.abs( a.getX() - player.getX() ) < CollisionMap.tileWidth * 3
							&& Math.abs( a.getY() - player.getY() ) < CollisionMap.tileHeight * 5;
					boolean facingPlayer = isFacingPlayer( a );
					boolean playerFacing = a.getX() < player.getX() ? !player.facingRight : player.facingRight;
					if ( aiCooldown == 0 && a.type != 5 && a.type != 7 && a.type != 9 && !clampToMap && a.grabbable && canMoveLeft
							&& ( Math.abs( a.getX() - player.getX() ) < CollisionMap.tileWidth * 3 && Math.abs( a.getY() - player.getY() ) < CollisionMap.tileHeight )
							&& player.onGround && isIdle() && facingPlayer && playerFacing && state != 29 && state != 10 && state != 12 && player.state != 33
							&& player.state != 31 && player.state != 32 ) {
						// start a grab: pick the actions and the length of the key sequence
						qteLength = 3;
						setState( a, 29 );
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
									setAction( a, a.grabLives > 1 ? 37 : 40 );
									qteLength = a.grabLives > 1 ? 3 : 4;
								}
							} else if ( a.type == 8 ) {
								if ( CollisionMap.mapNumber == 6 ) {
									setAction( a, 27 );
								} else if ( CollisionMap.mapNumber == 8 ) {
									setAction( a, a.grabLives > 1 ? 27 : 30 );
									qteLength = a.grabLives > 1 ? 3 : 4;
								}
							} else if ( a.type == 10 ) {
								setAction( a, a.grabLives > 1 ? 27 : 30 );
								qteLength = a.grabLives > 1 ? 3 : 4;
							}
						} else {
							setAction( a, 26 );
							qteLength = 2;
						}
						activeCell = a;
						qteKeys = new byte[qteLength];
						int previousKey = -1;
						for ( int k = 0; k < qteLength; k++ ) {
							int key;
							// never the same key twice in a row
							while ( ( key = Math.abs( random.nextInt() % 5 ) ) == previousKey ) {}
							qteKeys[k] = (byte) key;
							previousKey = key;
						}
						playerStartX = player.getX();
						playerStartY = player.getY();
						targetStartX = a.getX();
						targetStartY = a.getY();
						int midX = a.getX() + player.getX() >> 1;
						a.setX( midX );
						player.setX( midX );
						player.setY( a.getY() );
						qteIndex = 0;
						qteIcon.setAnimation( qteKeys[qteIndex] );
						clampToMap = true;
						if ( a.type == 4 ) {
							setPlayerState( 50 );
						} else if ( a.type != 1 && a.type != 2 ) {
							if ( a.type == 0 ) {
								setPlayerState( 56 );
							} else if ( a.type == 3 ) {
								setPlayerState( 59 );
							} else if ( a.type == 6 ) {
								if ( CollisionMap.mapNumber == 1 ) {
									setPlayerState( 90 );
								} else if ( CollisionMap.mapNumber == 2 ) {
									setPlayerState( 64 );
								} else {
									setPlayerState( a.grabLives > 1 ? 64 : 67 );
								}
							} else if ( a.type == 8 ) {
								if ( CollisionMap.mapNumber == 6 ) {
									setPlayerState( 71 );
								} else if ( CollisionMap.mapNumber == 8 ) {
									setPlayerState( a.grabLives > 1 ? 71 : 74 );
								}
							} else if ( a.type == 10 ) {
								setPlayerState( a.grabLives > 1 ? 77 : 80 );
							}
						} else {
							setPlayerState( 53 );
						}
						cursorHidden = false;
						ignoreObstacles = false;
						Camera.lockInput = true;
						flashScreen( 1, 16777215 );
					} else if ( !clampToMap || !a.equals( activeCell ) ) {
						if ( !clampToMap && vulnerable && player.attackFrame > 0 && a.type != 5 && a.type != 9 && a.type != 7 && Collision.intersects( player.getX()
								+ player.attackBox[0], player.getY() + player.attackBox[1], player.attackBox[2], player.attackBox[3], a.left, a.top, a.width, a.height ) ) {
							// the player's attack reaches this actor
							boolean blocked = false;
							int center;
							int hitX = ( center = Collision.hitPoint( player.getX() + player.attackBox[0], player.getY() + player.attackBox[1], player.attackBox[2],
									player.attackBox[3], a.left, a.top, a.width, a.height ) ) >> 16;
							int hitY = center & 0xffff;
							boolean canBlock = facingPlayer && state != 11;
							if ( a.type == 4 ) {
								if ( canBlock && a.state != 6 ) {
									int roll;
									if ( ( roll = random.nextInt() & 7 ) <= 1 ) {
										addEffect( hitX, hitY, Assets.spriteSet.effects, 2, player.facingRight );
										setState( a, 27 );
										blocked = true;
									} else if ( roll <= 3 ) {
										setState( a, 28 );
										blocked = true;
									}
								}
							} else if ( a.type == 3 ) {
								if ( canBlock && ( random.nextInt() & 7 ) <= 1 ) {
									setState( a, 28 );
									blocked = true;
								}
							} else if ( a.type == 6 ) {
								if ( canBlock && a.state != 1 ) {
									int roll = random.nextInt() & 1;
									if ( player.state != 12 && player.state != 20 ) {
										if ( roll == 0 || a.state == 26 ) {
											setState( a, 28 );
											blocked = true;
										}
									} else {
										setState( a, 27 );
										blocked = true;
									}
								}
							} else if ( a.type == 10 ) {
								if ( canBlock && ( ( random.nextInt() & 7 ) < 5 || player.state == 12 || player.state == 20 ) ) {
									setState( a, 27 );
									blocked = true;
								}
							} else if ( a.type == 8 && canBlock
									&& ( a.facingRight && a.getX() < player.getX() || !a.facingRight && a.getX() > player.getX() ) ) {
								setState( a, 27 );
								blocked = true;
							}
							if ( !blocked ) {
								bodyFrameEnd = ++comboCount;
								bodyFrameStep = 1000;
								addEffect( hitX, hitY, Assets.spriteSet.effects, 0, a.facingRight );
								setHealth( a, a.health - ( phase == 0 ? player.damage : player.damage << 1 ) );
								if ( state == 11 ) {
									addScore( a.getX(), a.getY(), 35 + 15 * comboCount );
									addEffect( a.getX(), a.getY(), Assets.spriteSet.effects, a.type == 0 ? 6 : 5, player.facingRight );
									setState( a, 12 );
								} else if ( phase != 0 && a.type != 8 && a.type != 6 && a.type != 10 ) {
									setState( a, 11 );
								} else if ( a.health <= 0 ) {
									boolean wasOnGround = a.onGround;
									setState( a, 10 );
									if ( !wasOnGround ) {
										setAction( a, 18 );
									}
								} else {
									boolean wasOnGround = a.onGround;
									setState( a, 7 );
									if ( !wasOnGround ) {
										setAction( a, 14 );
									}
								}
								a.flashTimer = 100;
								a.hurtTimer = 100;
								if ( player.state != 6 && player.state != 10 ) {
									if ( player.state != 7 && player.state != 9 ) {
										addEffect( hitX, hitY, Assets.spriteSet.effects, 9, !player.facingRight );
									} else {
										addEffect( hitX, hitY, Assets.spriteSet.effects, 8, !player.facingRight );
									}
								} else {
									addEffect( hitX, hitY, Assets.spriteSet.effects, 7, !player.facingRight );
								}
								player.hit = true;
								player.flashTimer = 100;
							} else {
								comboCount = 0;
								if ( a.type == 10 || a.type == 8 ) {
									addEffect( hitX, hitY, Assets.spriteSet.effects, 2, !player.facingRight );
								}
							}
						} else {
							boolean touching = Collision.intersects( a.getX() + a.attackBox[0], a.getY() + a.attackBox[1], a.attackBox[2], a.attackBox[3], player.left,
									player.top, player.width, player.height );
							if ( isPlayerActive() && a.attackFrame > 0 ) {
								// this actor's attack reaches the player
								int center;
								int hitX = ( center = Collision.hitPoint( a.getX() + a.attackBox[0], a.getY() + a.attackBox[1], a.attackBox[2],
										a.attackBox[3], player.left, player.top, player.width, player.height ) ) >> 16;
								int hitY = center & 0xffff;
								if ( player.state != 26 && player.state != 27 && touching ) {
									if ( a.type == 6 ) {
										if ( a.state != 35 ) {
											if ( a.state == 33 && CollisionMap.mapNumber == 1 ) {
												addEffect( hitX, hitY, Assets.spriteSet.effects, 0, player.facingRight );
												setPlayerState( player.facingRight == a.facingRight ? 24 : 23 );
											} else {
												addEffect( hitX, hitY, Assets.spriteSet.effects, 0, player.facingRight );
												setPlayerState( player.facingRight == a.facingRight ? 24 : 23 );
											}
										} else {
											addEffect( hitX, hitY, Assets.spriteSet.effects, 0, player.facingRight );
											setPlayerState( 18 );
										}
									} else {
										addEffect( hitX, hitY, Assets.spriteSet.effects, 0, player.facingRight );
										setPlayerState( player.facingRight == a.facingRight ? 24 : 23 );
									}
									hurtPlayer( a.damage );
									a.flashTimer = 100;
									a.hit = true;
									player.flashTimer = 100;
								} else if ( player.state == 26 && touching ) {
									if ( a.type == 8 && a.state == 6 ) {
										setPlayerState( player.facingRight == a.facingRight ? 24 : 23 );
										hurtPlayer( a.damage );
										a.flashTimer = 100;
										a.hit = true;
										player.flashTimer = 100;
									} else {
										addEffect( hitX, hitY, Assets.spriteSet.effects, 2, player.facingRight );
										setPlayerState( 27 );
										if ( player.facingRight && a.getX() < player.getX() || !player.facingRight && a.getX() > player.getX() ) {
											player.setFacingRight( !player.facingRight );
										}
									}
								}
							}
							// feed the AI with what the actor sees
							if ( a.alertTimer > 0 ) {
								a.alertTimer -= elapsedTicks;
								if ( a.alertTimer < 1500 ) {
									a.brain.addInput( 11 );
								}
								if ( a.alertTimer < 1000 ) {
									a.brain.addInput( 12 );
								}
								if ( a.alertTimer < 500 ) {
									a.brain.addInput( 13 );
								}
								if ( a.alertTimer < 0 ) {
									a.brain.addInput( 14 );
								}
							}
							if ( nearPlayer ) {
								a.brain.addInput( 8 );
							}
							if ( !isPlayerActive() ) {
								a.brain.addInput( 15 );
							}
							if ( !( Math.abs( a.getY() - player.getY() ) < CollisionMap.tileHeight && Math.abs( a.getX() - player.getX() ) < CollisionMap.tileWidth * 12 )
									&& a.brain.getState() != 3 ) {
								a.brain.addInput( 5 );
							} else {
								boolean playerOnRight = player.getX() > a.getX();
								int aheadX = playerOnRight ? a.left + a.width + CollisionMap.tileWidth : a.left - CollisionMap.tileWidth;
								int footY = a.getY() - 1;
								if ( ( CollisionMap.flags[CollisionMap.tileAt( aheadX, footY )] & 1 ) > 0 ) {
									a.brain.addInput( 2 );
								} else if ( ( CollisionMap.flags[CollisionMap.tileAt( aheadX, footY + 2 )] & 1 ) == 0 ) {
									a.brain.addInput( 3 );
								} else {
									a.brain.addInput( 4 );
								}
							}
							int farDistance = Math.abs( a.getX() - player.getX() );
							int farMin = CollisionMap.tileWidth * 6;
							int farMax = CollisionMap.tileWidth << 3;
							if ( farDistance >= farMin && farDistance <= farMax && Math.abs( a.getY() - player.getY() ) < CollisionMap.tileHeight ) {
								a.brain.addInput( 6 );
							}
							int nearDistance = Math.abs( a.getX() - player.getX() );
							int nearMin = CollisionMap.tileWidth * 3;
							int nearMax = CollisionMap.tileWidth * 6;
							if ( nearDistance >= nearMin && nearDistance <= nearMax && Math.abs( a.getY() - player.getY() ) < CollisionMap.tileHeight ) {
								a.brain.addInput( 7 );
							}
							if ( finished ) {
								a.brain.addInput( 1 );
							}
							int decision;
							if ( !fullScreenPanel && a.type != 5 && a.type != 7 && a.type != 9 && ( decision = a.brain.decide() ) > 0 ) {
								setState( a, decision );
							}
							if ( a.type == 6 ) {
								updateBoss( a );
								if ( bossState[0] == 199 ) {
									bossDelay = 500;
								}
							}
						}
					}
				}
			}
		}
	}

	private static boolean isBehindTarget( Actor a ) {
		return isFacingPlayer( a );
	}
}
