public final class GameScreen extends GameCanvas {
   private static boolean paused2;
   static boolean busy2;
   private static ImageSprite[] sprites2;
   static Actor player;
   private static int defaultLimit;
   private static int barMax;
   private static short dropTimer;
   private static short[] frameXs;
   private static short[] frameYs;
   private static short[] frameWidths;
   private static short[] frameHeights;
   private static boolean[] projFlip;
   private static int frameCount;
   private static Actor[] actors;
   private static int actorCount;
   private static int frontCount;
   private static boolean darkTheme;
   private static int[] entryX;
   private static int[] entryY;
   private static byte[] byteBuffer2;
   private static byte[] byteBuffer;
   private static int entryCount = -1;
   private static Actor[] blocks;
   private static byte[] blockIds;
   private static int[][] blockTiles;
   private static int blockCount = -1;
   private static Actor[] enemies;
   private static int[] attrValues;
   private static int[] attrIndex;
   private static byte[] attrData;
   private static boolean[] enemyActive;
   private static boolean[] enemyFlagged;
   private static int enemyCount = 0;
   private static Actor[] markers;
   private static boolean[] markerFlagsA;
   private static boolean[] markerFlagsB;
   private static int markerCount;
   private static short[] hazardX;
   private static short[] hazardY;
   private static short[] hazardW;
   private static short[] hazardH;
   private static int[] hazardIds;
   private static int hazardCount;
   private static Actor[] actors2;
   private static boolean[] actorFlip;
   private static int[][] enemyParts;
   private static int bulletCount;
   private static short[] overlayXs;
   private static short[] overlayYs;
   private static short[] overlayWidths;
   private static short[] overlayHeights;
   private static Hit[] objects;
   private static short objectX;
   private static short activeTrigger;
   private static Actor[] enemies2;
   private static short[] messageXs;
   private static short[] messageYs;
   private static byte[] messageFlags;
   private static short enemyCount2;
   private static Actor[] bubbles;
   private static int bubbleCount;
   private static Actor[] blocks2;
   private static int blockCount2;
   private SpriteSet buffer;
   private short[] spriteX;
   private short[] spriteY;
   private byte[] levels;
   private short[] kinds;
   private int entryCount2;

   public final void onLayer(int type, int count) {
      if(type == 2) {
         actorCount = 0;
         actors = new Actor[count];
         frontCount = 0;
      } else if(type == 1 || type == 6 || type == 19 || type == 3 || type == 13 || type == 9 || type == 15) {
         this.kinds = new short[count];
         this.spriteX = new short[count];
         this.spriteY = new short[count];
         this.levels = new byte[count];
         this.entryCount2 = 0;
         // Each sprite-based type shares one lazily created sprite set
         SpriteSet spriteSet;
         if(type == 1) {
            if(Assets.spriteSet1 == null) {
               Assets.spriteSet1 = new SpriteSet(12289, null, 12288);
            }

            spriteSet = Assets.spriteSet1;
         } else if(type == 3) {
            if(Assets.spriteSet2 == null) {
               Assets.spriteSet2 = new SpriteSet(13314, null, 13312);
            }

            spriteSet = Assets.spriteSet2;
         } else if(type == 6) {
            if(Assets.spriteSet3 == null) {
               Assets.spriteSet3 = new SpriteSet(14337, null, 14336);
            }

            spriteSet = Assets.spriteSet3;
         } else if(type == 9) {
            if(Assets.spriteSet4 == null) {
               Assets.spriteSet4 = new SpriteSet(15361, null, 15360);
            }

            spriteSet = Assets.spriteSet4;
         } else if(type == 13) {
            if(Assets.spriteSet5 == null) {
               Assets.spriteSet5 = new SpriteSet(16385, null, 16384);
            }

            spriteSet = Assets.spriteSet5;
         } else if(type == 19) {
            if(Assets.spriteSet6 == null) {
               Assets.spriteSet6 = new SpriteSet(11265, null, 11264);
            }

            spriteSet = Assets.spriteSet6;
         } else {
            if(Assets.spriteSet7 == null) {
               Assets.spriteSet7 = new SpriteSet(17409, null, 17408);
            }

            spriteSet = Assets.spriteSet7;
         }

         this.buffer = spriteSet;
      } else if(type == 11) {
         enemies = new Actor[count];
         attrValues = new int[count];
         attrIndex = new int[count];
         attrData = new byte[count];
         enemyActive = new boolean[count];
         enemyFlagged = new boolean[count];
         enemyCount = 0;
      } else if(type == 8) {
         blocks = new Actor[count];
         blockIds = new byte[count];
         blockTiles = new int[count][];
         blockCount = 0;
      } else if(type == 4) {
         entryX = new int[count];
         entryY = new int[count];
         byteBuffer2 = new byte[count];
         byteBuffer = new byte[count];
         entryCount = 0;
         // GameScreen.4 reads the scroll zones as zoneXs..zoneLengths
         zoneXs = entryX;
         zoneYs = entryY;
         zoneDirections = byteBuffer;
         zoneLengths = byteBuffer2;
         scrollZoneCount = 0;
      } else if(type == 23) {
         markers = new Actor[count];
         markerFlagsB = new boolean[count];
         markerFlagsA = new boolean[count];
         markerCount = 0;
      } else if(type == 24) {
         hazardX = new short[count];
         hazardY = new short[count];
         hazardW = new short[count];
         hazardH = new short[count];
         hazardIds = new int[count];
         hazardCount = 0;
      } else if(type == 18) {
         actors2 = new Actor[count];
         actorFlip = new boolean[count];
         enemyParts = new int[count][];
         bulletCount = 0;
      } else if(type == 20) {
         overlayXs = new short[count];
         overlayYs = new short[count];
         overlayWidths = new short[count];
         overlayHeights = new short[count];
         objects = new Hit[count];
         objectX = 0;
         activeTrigger = (short)-1;
      } else if(type == 5) {
         enemies2 = new Actor[count];
         messageXs = new short[count];
         messageYs = new short[count];
         messageFlags = new byte[count];
         enemyCount2 = 0;
      } else if(type == 16) {
         frameXs = new short[count];
         frameYs = new short[count];
         frameWidths = new short[count];
         frameHeights = new short[count];
         projFlip = new boolean[count];
         frameCount = 0;
      } else if(type == 0) {
         bubbles = new Actor[count];
         bubbleCount = 0;
      } else if(type == 22) {
         blocks2 = new Actor[count];
         blockCount2 = 0;
      }
   }

   public final void onSprite(int type, int x, int y) {
      if(type != 1 && type != 6 && type != 19 && type != 3 && type != 13 && type != 9 && type != 15) {
         if(type == 2) {
            Actor actor;
            (actor = new Actor()).setX(x);
            actor.setY(y);
            actor.x = (short)x;
            actor.y = (short)y;
            actor.id = (byte) ((GameCanvas) this).readBits(8);
            actor.type = (byte) ((GameCanvas) this).readBits(4);
            actor.group = (byte) ((GameCanvas) this).readBits(4);
            actor.param = (short) ((GameCanvas) this).readBits(16);
            actor.setSolid(!((GameCanvas) this).readFlag());
            boolean inFront = ((GameCanvas) this).readFlag();
            int dataLength;
            if ((dataLength = ((GameCanvas) this).readBits(16)) > 0) {
               byte[] data = new byte[dataLength];

               for (int i = 0; i < dataLength; ++i) {
                  data[i] = (byte) ((GameCanvas) this).readBits(8);
               }

               actor.scene = new Hit(data);
            }

            Assets.loadedTypes[actor.type] = true;
            actors[actorCount] = actor;
            if (inFront) {
               // Front actors are kept at the start of the list
               Actor previous = actors[frontCount];
               actors[frontCount] = actor;
               actors[actorCount] = previous;
               ++frontCount;
            }

            ++actorCount;
         } else {
            if (type == 14) {
               int flag = 1 << ((GameCanvas) this).readBits(2);
               int column = x / CollisionMap.stepX;
               int row = y / CollisionMap.stepY;
               int up = ((GameCanvas) this).readBits(8);
               int down = ((GameCanvas) this).readBits(8);
               int left = ((GameCanvas) this).readBits(8);
               int right = ((GameCanvas) this).readBits(8);

               for(int i = 0; i <= up; ++i) {
                  CollisionMap.setFlag(column, row - i, flag);
               }

               for(int i = 0; i <= down; ++i) {
                  CollisionMap.setFlag(column, row + i, flag);
               }

               for(int i = 0; i <= left; ++i) {
                  CollisionMap.setFlag(column - i, row, flag);
               }

               for(int i = 0; i <= right; ++i) {
                  CollisionMap.setFlag(column + i, row, flag);
               }
            } else if (type == 17) {
               player.setX(x);
               player.setY(y);
               player.x = (short)x;
               player.y = (short)y;
               player.width = 30;
               player.height = 50;
               player.halfWidth = player.width >> 1;
               player.halfHeight = player.height >> 1;
               player.left = x - player.halfWidth;
               player.top = y - player.halfHeight;
               player.setSolid(((GameCanvas) this).readFlag());
               player.state = player.initialState;
               player.speedLimit = 1300;
               player.jumpLimit = 1300;
               player.limit = defaultLimit;
               player.active = true;
               barMax = 500;
               setEnergy(0);
            } else if (type == 16) {
               frameXs[frameCount] = (short)x;
               frameYs[frameCount] = (short)y;
               frameHeights[frameCount] = (short)(((GameCanvas) this).readBits(4) * CollisionMap.stepY);
               frameWidths[frameCount] = (short)(((GameCanvas) this).readBits(4) * CollisionMap.stepX);
               projFlip[frameCount] = ((GameCanvas) this).readFlag();
               ++frameCount;
            } else {
               if (type == 12) {
                  CollisionMap.setFlag(x / CollisionMap.stepX, y / CollisionMap.stepY, ((GameCanvas) this).readFlag() ? 32 : 16);
                  return;
               } else if (type == 8) {
                  Actor block = new Actor();
                  blockIds[blockCount] = (byte)((GameCanvas) this).readBits(8);
                  block.setX(x);
                  block.setY(y);
                  block.type = (byte)((GameCanvas) this).readBits(3);
                  block.clearing = (byte)(((GameCanvas) this).readFlag() ? 1 : 0);
                  block.setSolid(!((GameCanvas) this).readFlag());
                  blocks[blockCount] = block;
                  int tile = CollisionMap.indexAt(x, y);
                  int index;
                  if (block.type != 0 && block.type != 2 && block.type != 5) {
                     // Two columns of five tiles above the block
                     blockTiles[blockCount] = new int[10];
                     int leftTile = tile - 1;
                     index = tile - CollisionMap.mapWidth;
                     blockTiles[blockCount][0] = index;
                     index -= CollisionMap.mapWidth;
                     blockTiles[blockCount][1] = index;
                     index -= CollisionMap.mapWidth;
                     blockTiles[blockCount][2] = index;
                     index -= CollisionMap.mapWidth;
                     blockTiles[blockCount][3] = index;
                     index -= CollisionMap.mapWidth;
                     blockTiles[blockCount][4] = index;
                     index = leftTile - CollisionMap.mapWidth;
                     blockTiles[blockCount][5] = index;
                     index -= CollisionMap.mapWidth;
                     blockTiles[blockCount][6] = index;
                     index -= CollisionMap.mapWidth;
                     blockTiles[blockCount][7] = index;
                     index -= CollisionMap.mapWidth;
                     blockTiles[blockCount][8] = index;
                     index -= CollisionMap.mapWidth;
                     blockTiles[blockCount][9] = index;
                  } else {
                     blockTiles[blockCount] = new int[3];
                     blockTiles[blockCount][0] = tile;
                     blockTiles[blockCount][1] = tile + 1;
                     blockTiles[blockCount][2] = tile + 2;
                  }

                  if (block.clearing == 1) {
                     for (int i = 0; i < blockTiles[blockCount].length; ++i) {
                        CollisionMap.flags[blockTiles[blockCount][i]] = 0;
                     }
                  } else {
                     for (int i = 0; i < blockTiles[blockCount].length; ++i) {
                        CollisionMap.flags[blockTiles[blockCount][i]] |= 1;
                     }
                  }

                  ++blockCount;
               } else if (type == 11) {
                  Actor enemy;
                  (enemy = new Actor()).setX(x);
                  enemy.setY(y);
                  byte enemyType = (byte)((GameCanvas) this).readBits(3);
                  enemy.type = enemyType;
                  boolean flag = ((GameCanvas) this).readFlag();
                  enemyActive[enemyCount] = flag;
                  flag = ((GameCanvas) this).readFlag();
                  enemyFlagged[enemyCount] = flag;

                  // Four bytes packed big-endian into one int
                  byte byte1 = (byte) ((GameCanvas) this).readBits(8);
                  byte byte2 = (byte) ((GameCanvas) this).readBits(8);
                  byte byte3 = (byte) ((GameCanvas) this).readBits(8);
                  byte byte4 = (byte) ((GameCanvas) this).readBits(8);
                  attrValues[enemyCount] = (byte1 & 255) << 24 | (byte2 & 255) << 16 | (byte3 & 255) << 8 | byte4 & 255;
                  enemy.clearing = 0;
                  attrIndex[enemyCount] = (short)CollisionMap.indexAt(x, y);
                  attrData[enemyCount] = 0;
                  enemies[enemyCount] = enemy;
                  ++enemyCount;
               } else if (type == 4) {
                  entryX[entryCount] = x;
                  entryY[entryCount] = y;
                  byteBuffer[entryCount] = (byte)((GameCanvas) this).readBits(2);
                  byteBuffer2[entryCount] = (byte)((GameCanvas) this).readBits(8);
                  ++entryCount;
                  scrollZoneCount = entryCount;
               } else if (type == 23) {
                  Actor marker;
                  (marker = new Actor()).setX(x);
                  marker.setY(y);
                  byte value = (byte)((GameCanvas) this).readBits(8);
                  marker.id = value;
                  value = (byte)((GameCanvas) this).readBits(3);
                  marker.type = value;
                  short limit = (short)((GameCanvas) this).readBits(16);
                  marker.limit = limit;
                  limit = (short)((GameCanvas) this).readBits(16);
                  marker.speedLimit = limit;
                  marker.clearing = 0;
                  boolean flag = ((GameCanvas) this).readFlag();
                  marker.setSolid(!flag);
                  markers[markerCount] = marker;
                  flag = ((GameCanvas) this).readFlag();
                  markerFlagsB[markerCount] = flag;
                  ++markerCount;
               } else if (type == 24) {
                  hazardX[hazardCount] = (short)x;
                  hazardY[hazardCount] = (short)y;
                  hazardW[hazardCount] = (short)(((GameCanvas) this).readBits(8) * CollisionMap.stepX);
                  hazardH[hazardCount] = (short)(((GameCanvas) this).readBits(8) * CollisionMap.stepY);
                  // Four bytes packed big-endian into one int
                  byte byte1 = (byte) ((GameCanvas) this).readBits(8);
                  byte byte2 = (byte) ((GameCanvas) this).readBits(8);
                  byte byte3 = (byte) ((GameCanvas) this).readBits(8);
                  byte byte4 = (byte) ((GameCanvas) this).readBits(8);
                  hazardIds[hazardCount] = (byte1 & 255) << 24 | (byte2 & 255) << 16 | (byte3 & 255) << 8 | byte4 & 255;
                  ++hazardCount;
               } else if (type == 18) {
                  Actor part;
                  (part = new Actor()).setX(x);
                  part.setY(y);
                  byte partType = (byte) (((GameCanvas) this).readBits(2) * 3);
                  part.type = partType;
                  part.clearing = 0;
                  int tile = CollisionMap.indexAt(x, y);
                  enemyParts[bulletCount] = new int[4];
                  int rightTile = tile + 1;
                  int index = tile - CollisionMap.mapWidth;
                  enemyParts[bulletCount][0] = index;
                  index -= CollisionMap.mapWidth;
                  enemyParts[bulletCount][1] = index;
                  enemyParts[bulletCount][2] = index = rightTile - CollisionMap.mapWidth;
                  enemyParts[bulletCount][3] = index -= CollisionMap.mapWidth;

                  for (int i = 0; i < enemyParts[bulletCount].length; ++i) {
                     CollisionMap.flags[enemyParts[bulletCount][i]] |= 1;
                  }

                  actors2[bulletCount] = part;
                  ++bulletCount;
               } else if (type == 20) {
                  int width = ((GameCanvas) this).readBits(8);
                  int height = ((GameCanvas) this).readBits(8);
                  int dataLength;
                  if ((dataLength = ((GameCanvas) this).readBits(16)) > 0) {
                     byte[] data = new byte[dataLength];

                     for (int i = 0; i < dataLength; ++i) {
                        data[i] = (byte) ((GameCanvas) this).readBits(8);
                     }

                     overlayXs[objectX] = (short)x;
                     overlayYs[objectX] = (short)y;
                     overlayWidths[objectX] = (short)(width * CollisionMap.stepX);
                     overlayHeights[objectX] = (short)(height * CollisionMap.stepY);
                     objects[objectX] = new Hit(data);
                     ++objectX;
                  }
               } else if (type == 5) {
                  messageFlags[enemyCount2] = (byte)((GameCanvas) this).readBits(4);
                  messageXs[enemyCount2] = (short)((GameCanvas) this).readBits(16);
                  Actor enemy;
                  (enemy = new Actor()).setX(x);
                  enemy.setY(y);
                  enemies2[enemyCount2] = enemy;
                  ++enemyCount2;
               } else if (type == 7) {
                  int width = ((GameCanvas) this).readBits(8);
                  int height = ((GameCanvas) this).readBits(8);
                  width *= CollisionMap.stepX;
                  height *= CollisionMap.stepY;

                  // Marks every tile of the rectangle
                  for (height += y; y <= height; y += CollisionMap.stepY) {
                     int index = CollisionMap.indexAt(x, y);

                     for (int end = CollisionMap.indexAt(x + width, y); index <= end; ++index) {
                        CollisionMap.flags[index] |= 64;
                     }
                  }
               } else if (type == 0) {
                  byte bubbleType = (byte)((GameCanvas) this).readBits(3);
                  Actor bubble;
                  (bubble = new Actor()).setX(x);
                  bubble.setY(y);
                  bubble.type = bubbleType;
                  bubbles[bubbleCount] = bubble;
                  ++bubbleCount;
               } else if (type == 22) {
                  byte blockType = (byte)((GameCanvas) this).readBits(2);
                  boolean reverse = ((GameCanvas) this).readFlag();
                  Actor block;
                  (block = new Actor()).setX(x);
                  block.setY(y);
                  block.type = blockType;
                  block.removable = reverse;
                  blocks2[blockCount2] = block;
                  ++blockCount2;
               }
            }
         }
      } else {
         short kind = (short)((GameCanvas) this).readBits(CollisionMap.tileFlags[type]);
         byte level = (byte)((GameCanvas) this).readBits(4);
         if(!greenBlood || type != 19 || kind != 45 && kind != 46) {
            this.kinds[this.entryCount2] = kind;
            this.spriteX[this.entryCount2] = (short)x;
            this.spriteY[this.entryCount2] = (short)y;
            this.levels[this.entryCount2] = level;
            ++this.entryCount2;
         }
      }
   }

}
