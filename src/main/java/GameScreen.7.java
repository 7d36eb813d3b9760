import java.util.Random;

/**
 * Estado de jogo: actores, interruptores, inimigos, zonas de ativacao
 * e marcadores, com as respetivas colisoes com o jogador.
 */
public final class GameScreen extends GameCanvas
{
	// === Variaveis estaticas ===

	private static int elapsedTicks;

	private static boolean aggressive;

	private static boolean paused2;

	private static boolean canFire;

	private static boolean waiting;

	private static boolean debugView;

	private static boolean fading;

	static boolean busy2;

	private static ImageSprite[] sprites2;

	/** Gerador de numeros aleatorios partilhado. */
	private static Random random = new Random();

	/** Buffer reutilizavel para formatacao de strings (evita alocacoes). */
	private static StringBuffer labelBuffer;

	/** Deslocamento horizontal da camara. */
	static int cameraOffsetX;

	/** Deslocamento vertical da camara. */
	private static int offsetY2;

	private static int kills;

	/** Referencia ao jogador. */
	static Actor player;

	/** Indica se o jogador esta ao alcance de um inimigo com que pode interagir. */
	private static boolean inReach;

	private static short dropTimer;

	private static boolean dropTriggered;

	private static int comboCount;

	/** Array de todos os actores activos na cena. */
	private static Actor[] actors;

	/** Numero de actores activos. */
	private static int actorCount;

	private static AnimatedSprite animator2;

	/** Contador exibido no HUD. */
	private static int bonusCounter;

	/** Texto do contador para exibicao no HUD. */
	private static String bonusText;

	// === Variaveis de estado de jogo ===

	private static boolean cameraOnPlayer;

	private static boolean cameraOnSwitch;

	/** Conjuntos de fotogramas de sprite por tipo de actor. */
	private byte[][] frameTiles, frameTilesB, frameTilesC, frameTilesD, frameTilesE, frameTilesF, frameTilesG;

	// === Variaveis de estado de interruptores e inimigos ===

	/** Numero de interruptores na cena. */
	private static int blockCount = -1;

	/** Array de actores que representam os interruptores. */
	private static Actor[] blocks;

	/** IDs de cada interruptor. */
	private static byte[] blockIds;

	/** Indices de tiles de colisao associados a cada interruptor. */
	private static int[][] blockTiles;

	/** Numero de inimigos na cena. */
	private static int enemyCount = 0;

	/** Array de actores que representam inimigos. */
	private static Actor[] enemies;

	private static boolean[] enemyActive;

	private static boolean[] enemyFlagged;

	/** Numero de interaccoes do jogador com cada inimigo. */
	private static byte[] attrData;

	/** Indices de tile de cada inimigo na grelha de colisao. */
	private static int[] attrIndex;

	/** Valores de atributo por inimigo (o byte mais alto e o ID do interruptor associado). */
	private static int[] attrValues;

	private static boolean busy;

	/** Indice do inimigo que fez a camara focar um interruptor, ou -1. */
	private static int flashIndex;

	/** Numero de zonas de ativacao na cena. */
	private static int hazardCount;

	/** Coordenadas X das zonas. */
	private static short[] hazardX;

	/** Coordenadas Y das zonas. */
	private static short[] hazardY;

	/** Larguras das zonas. */
	private static short[] hazardW;

	/** Alturas das zonas. */
	private static short[] hazardH;

	/** IDs de marcadores associados a cada zona (ate quatro, um por byte). */
	private static int[] hazardIds;

	/** Numero de marcadores activos. */
	private static int markerCount;

	/** Array de actores que representam os marcadores. */
	private static Actor[] markers;

	/** Flags de marcador ativado por uma zona. */
	private static boolean[] markerFlagsA;

	/** Flags de marcador para remocao. */
	private static boolean[] markerFlagsB;

	private static boolean blockedFlag;

	private static int comboCount2;
	private static void removeActor(Actor actor){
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
		actor.setAnimationIndex(state);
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
		Actor actor = new Actor();
		actor.id = (byte) actorType;
		actor.type = (byte) actorClass;
		actor.alive = true;
		actor.setX(x);
		actor.setY(y);
		actor.x = (short) x;
		actor.y = (short) y;

		// Inicializar constantes por classe de actor
		initType(actor);

		// Definir os fotogramas de tile correspondentes ao tipo
		setFrames(actor);

		// Inicializar ou redimensionar o array de actores
		if (actors == null)
		{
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
	 * Seleciona o conjunto correto de fotogramas de tile para o tipo de actor.
	 */
	private void setFrames(Actor actor)
	{
		if (actor.type == 4)
		{
			actor.animation.setFrameData(frameTilesB);
		}
		else if (actor.type == 3)
		{
			actor.animation.setFrameData(frameTilesG);
		}
		else if (actor.type == 0)
		{
			actor.animation.setFrameData(frameTilesC);
		}
		else if (actor.type == 6)
		{
			actor.animation.setFrameData(frameTilesF);
		}
		else if (actor.type == 8)
		{
			actor.animation.setFrameData(frameTilesD);
		}
		else if (actor.type == 10)
		{
			actor.animation.setFrameData(frameTilesE);
		}
		else
		{
			actor.animation.setFrameData(frameTiles);
		}
	}

	/**
	 * Inicializa as constantes fisicas e de gameplay de um actor por tipo.
	 */
	private static void initType(Actor actor)
	{
		switch (actor.type)
		{
			case 0:
				actor.width = 24;
				actor.height = 40;
				actor.health = 200;
				actor.damage = 50;
				actor.setImage(Assets.actor0.imageId);
				actor.lives = 1;
				break;

			case 1:
			case 2:
				boolean weaker = (actor.type == 1);
				actor.width = 30;
				actor.height = 60;
				actor.health = weaker ? 320 : 750;
				actor.damage = weaker ? 100 : 150;
				actor.setImage(weaker ? Assets.actor1.imageId : Assets.actor2.imageId);
				actor.lives = 1;
				break;

			case 3:
				actor.width = 30;
				actor.height = 50;
				actor.health = 700;
				actor.damage = 100;
				actor.setImage(Assets.actor3.imageId);
				actor.lives = 1;
				break;

			case 4:
				actor.width = 30;
				actor.height = 50;
				actor.health = 800;
				actor.damage = 100;
				actor.setImage(Assets.actor4.imageId);
				actor.lives = 1;
				break;

			case 5:
				actor.width = 30;
				actor.height = 50;
				actor.setImage(Assets.actor5.imageId);
				actor.health = 100000;
				break;

			case 6:
				actor.width = 30;
				actor.height = 50;
				actor.health = 500;
				actor.damage = 100;
				actor.setImage(Assets.actor6.imageId);
				actor.lives = (CollisionMap.mapCount == 1) ? 1
				          : (CollisionMap.mapCount == 2) ? 2 : 4;
				break;

			case 7:
				actor.width = 30;
				actor.height = 50;
				actor.setImage(Assets.actor7.imageId);
				actor.health = 100000;
				break;

			case 8:
				actor.width = 30;
				actor.height = 60;
				actor.health = 500;
				actor.damage = 200;
				actor.setImage(Assets.actor8.imageId);
				actor.lives = (CollisionMap.mapCount == 6) ? 3 : 4;
				break;

			case 9:
				actor.width = 30;
				actor.height = 50;
				actor.setImage(Assets.actor9.imageId);
				actor.health = 100000;
				break;

			case 10:
				actor.width = 30;
				actor.height = 50;
				actor.health = 500;
				actor.damage = 300;
				actor.setImage(Assets.actor10.imageId);
				actor.lives = 4;
				break;
		}

		// Calcular meias dimensoes e posicao da hitBox
		actor.halfWidth = (short) (actor.width >> 1);
		actor.halfHeight = (short) (actor.height >> 1);
		actor.left = (short) (actor.getX() - actor.halfWidth);
		actor.top = (short) (actor.getY() - actor.height);
		actor.weakened = false;
	}

	/** Capacidade inicial do array de actores. */
	private static final int ACTOR_INIT = 16;

	/** Encontra o ultimo actor adicionado com o ID especificado. */
	public static Actor findActor(int actorType)
	{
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
		actor.setX(x);
		actor.setY(y);
		actor.left = (short) (x - actor.halfWidth);
		actor.top = (short) (y - actor.height);
	}

	/** Fixa a saude de um actor com clamping e ajuste do estado de dano. */
	public static void setHealth(Actor actor, int health)
	{
		actor.health = health;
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
		int cx = actor.getX();
		int px = player.getX();
		boolean playerRight = (px > cx);

		// Passar o novo estado a animacao
		actor.animation.setState(newState);
		actor.timer = 2000;

		switch (newState)
		{
			case 1:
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
				spawnEnemy(actor.getX(), actor.getY(), 35 + 15 * comboCount);
				setAction(actor, 16);
				return;

			case 11:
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
				if (blockedFlag)
				{
					--comboCount2;
				}
				// Atualizar o contador do HUD (limite 999, mostrado com tres digitos)
				if (CollisionMap.mapCount == 10)
				{
					bonusCounter += bonusCounter >= 999 ? 0 : 1;
					labelBuffer.setLength(0);
					labelBuffer.append(getString(62));
					if (bonusCounter < 100)
					{
						labelBuffer.append("0");
					}
					if (bonusCounter < 10)
					{
						labelBuffer.append("0");
					}
					labelBuffer.append(bonusCounter);
					bonusText = labelBuffer.toString();
				}

				if (actor.respawns > 0)
				{
					actor.respawnTimer = actor.respawnDelay;
					actor.alive = false;
				}
				else if (actor.scene != null)
				{
					setCurrentScene(actor.scene);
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
					if (CollisionMap.mapCount == 7)
					{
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
					if (CollisionMap.mapCount == 7)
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
				boolean behind = isBehindTarget(actor);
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
				int py = actor.getY() - 1;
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
		updateState(actor, 1);
	}
	// === Metodos de IA ===

	/**
	 * Conclui as transicoes dos interruptores cuja animacao terminou
	 * e atualiza as tiles de colisao associadas.
	 */
	private void updateRespawns()
	{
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
	public final void processCode(int id)
	{
		int idx;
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
		actor.setAnimationIndex(state);
		actor.state = state;
	}
	// === Metodos de colisao ===

	/**
	 * Atualiza todos os inimigos: fim das transicoes de estado, interaccao
	 * com o jogador ao alcance e reaccao as tiles de colisao.
	 */
	private void updateEnemies()
	{
		inReach = false;
		for (int i = enemyCount - 1; i >= 0; --i)
		{
			Actor enemy = enemies[i];
			boolean expired = !enemy.animate(elapsedTicks);
			int st = enemy.state;
			int flags = attrValues[i];
			int idx = flags >>> 24; // ID do interruptor associado
			int ex = enemy.getX(), ey = enemy.getY();
			byte eType = enemy.type;

			if (expired && (st == 3 || st == 2))
			{
				if (enemyActive[i])
				{
					// Focar a camara no interruptor associado
					Actor block = blocks[indexOfId(idx)];
					int bx = block.getX() - cameraOffsetX;
					int by = block.getY() - (cameraLift << 1) - CollisionMap.stepY;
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
			int distX = ex - player.getX();
			int threshold = CollisionMap.stepX << 1;
			if ((eType == 2 || eType == 3 || eType == 4) && ey == player.getY() && (player.state == 0 || player.state == 1 || player.state == 93)
					&& (!enemyFlagged[i] || (enemyFlagged[i] && attrData[i] == 0)) && !blockedFlag
					&& Math.abs(distX) <= threshold)
			{
				inReach = true;
				if (animator2.getAnimationIndex() != 1)
				{
					animator2.setAnimationIndex(1);
				}
				if (aggressive)
				{
					if (enemy.state == 0)
					{
						setPlayerAction(31);
						player.setX(ex - CollisionMap.stepX);
						player.setFacingRight(true);
						setMode(enemy, 2);
					}
					else
					{
						setPlayerAction(32);
						player.setX(ex - CollisionMap.stepX);
						player.setFacingRight(true);
						setMode(enemy, 3);
					}
					attrData[i]++;
				}
			}

			// Reagir as tiles acima do inimigo
			if (eType == 0 || eType == 5 || eType == 1)
			{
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
		actor.setAnimationIndex(mode);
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
			int mask = hazardIds[i];
			short hx = hazardX[i], hy = hazardY[i];

			if (Collision.intersects(player.left, player.top, player.width, player.height, hx, hy, hazardW[i], hazardH[i]))
			{
				// Marcar todos os marcadores associados como ativos
				for (int j = 0; j < 4; ++j)
				{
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
			boolean completed = !m.animate(elapsedTicks);

			// Atualizar a hitbox
			m.updateHitbox();

			byte mType = m.type;
			int px = m.getX(), py = m.getY();

			// Ponto de contacto (x no bits altos, y nos baixos) e colisao com o jogador
			int intersection = Collision.hitPoint(px + m.attackBox[0], py + m.attackBox[1], m.attackBox[2], m.attackBox[3], player.left, player.top, player.width, player.height);
			int crossX = intersection >> 16;
			int crossY = intersection & 0xffff;
			boolean hit = Collision.intersects(player.left, player.top, player.width, player.height, px + m.attackBox[0], py + m.attackBox[1], m.attackBox[2], m.attackBox[3]);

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

				if (m.attackFrame > 0 && isIdle() && hit)
				{
					setViewport(crossX, crossY, Assets.hitEffect.imageId, 0, player.facingRight);
					setPlayerAction(23);
					applyDamage(m.damage);
				}
			}
			else if (mState == 1)
			{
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
						setViewport(crossX, crossY, Assets.hitEffect.imageId, 0, player.facingRight);
						setPlayerAction(23);
						applyDamage(m.damage);
					}
				}
				else if (hit)
				{
					setViewport(crossX, crossY, Assets.hitEffect.imageId, 2, player.facingRight);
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

	private static void prepareActor(Actor actor)
	{
		initType(actor);
	}

	private void attachActor(Actor actor)
	{
		setFrames(actor);
	}

	private void loadFrames(Actor actor)
	{
		setFrames(actor);
	}

	private static void placeActor(Actor actor, int state)
	{
		setAction(actor, state);
	}

}
