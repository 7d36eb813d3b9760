import javax.microedition.lcdui.Image;

// The loaded art the game shares between its parts: fonts, sprite sets and shape layers.
public final class Assets {
   // fonts
   static ImageSprite[] mainFont;
   static ImageSprite[] titleFont;
   static ImageSprite[] smallFont;
   static ImageSprite[] smallFontAlt;
   // plain sprite tables
   static ImageSprite[] cornerSprites;
   static ImageSprite[] flyerSprites;
   static ImageSprite[] barSprites;
   // menu, HUD, map and loading screen sets
   static SpriteSet uiSprites;
   static SpriteSet hudSprites;
   static SpriteSet digitSprites;
   static SpriteSet mapSprites;
   static SpriteSet pauseSprites;
   static SpriteSet loadingSprites;
   // the hit and impact effects
   static SpriteSet effectSprites;
   // player and the eleven actor types of a level
   static SpriteSet playerSprites;
   static SpriteSet actor0Sprites;
   static SpriteSet actor1Sprites;
   static SpriteSet actor2Sprites;
   static SpriteSet actor3Sprites;
   static SpriteSet actor4Sprites;
   static SpriteSet actor5Sprites;
   static SpriteSet actor6Sprites;
   static SpriteSet actor7Sprites;
   static SpriteSet actor8Sprites;
   static SpriteSet actor9Sprites;
   static SpriteSet actor10Sprites;
   // level objects
   static SpriteSet doorSprites;
   static SpriteSet doorExtraSprites;
   static SpriteSet switchSprites;
   static SpriteSet decorDefaultSprites;
   static SpriteSet decorKind0Sprites;
   static SpriteSet decorKind1Sprites;
   static SpriteSet decorKind2Sprites;
   static SpriteSet decorKind4Sprites;
   static SpriteSet decorKind5Sprites;
   static SpriteSet decorKind6Sprites;
   static SpriteSet enemyKind0Sprites;
   static SpriteSet enemyKind1Sprites;
   static SpriteSet enemyKind2Sprites;
   static SpriteSet enemyKind4Sprites;
   static SpriteSet enemyKind5Sprites;
   static SpriteSet hazardKind0Sprites;
   static SpriteSet hazardKind1Sprites;
   static SpriteSet hazardKind2Sprites;
   static SpriteSet hazardKind3Sprites;
   static SpriteSet hazardKind4Sprites;
   static SpriteSet hazardKind5Sprites;
   static SpriteSet pickupKind0Sprites;
   static SpriteSet pickupKind1Sprites;
   static SpriteSet pickupKind2Sprites;
   static SpriteSet pickupKind3Sprites;
   static SpriteSet pickupKind4Sprites;
   static SpriteSet platformKind0Sprites;
   static SpriteSet platformKind1Sprites;
   static SpriteSet platformKind2Sprites;
   static SpriteSet platformKind3Sprites;
   // tile animation sets of the level decoder, one per sprite object type
   static SpriteSet spriteSet1;
   static SpriteSet spriteSet2;
   static SpriteSet spriteSet3;
   static SpriteSet spriteSet4;
   static SpriteSet spriteSet5;
   static SpriteSet spriteSet6;
   static SpriteSet spriteSet7;
   // shape layers drawn over actors (glow, shadows)
   static ShapeLayer playerFrames;
   static ShapeLayer actor3Shapes;
   static ShapeLayer actor4Shapes;
   static ShapeLayer actor6Shapes;
   static ShapeLayer actor8Shapes;
   static ShapeLayer actor10Shapes;
   static ShapeLayer enemyKind2Frames;
   // which actor types the level's rooms use: set while decoding, read when loading their art
   static final boolean[] usedActorTypes = new boolean[11];
   // tile images by the slot the room header names
   static final Image[] imageTable = new Image[256];

   // forgets what the previous level used, before its rooms are decoded
   static void reset() {
      // This must run before the new level's rooms are decoded, or the types the previous level
      // used stay marked and their art is loaded again.
      for (int i = 0; i < usedActorTypes.length; i++) {
         usedActorTypes[i] = false;
      }
      // This drops the previous level's tile images so that no slot keeps pointing at one.
      for (int i = 0; i < imageTable.length; i++) {
         imageTable[i] = null;
      }
   }
}
