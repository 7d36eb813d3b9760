import javax.microedition.lcdui.Image;

// The loaded art the game shares between its parts: fonts, sprite sets and shape layers.
public final class Assets {
   // fonts
   static ImageSprite[] mainFont;
   static ImageSprite[] glyphs;
   static ImageSprite[] boldFont;
   static ImageSprite[] titleFont;
   // the same fonts under the names other parts use (kept in step where the fonts load)
   static ImageSprite[] smallFont;
   static ImageSprite[] smallFontAlt;
   static ImageSprite[] smallGlyphs;
   static ImageSprite[] labelFont;
   static ImageSprite[] barFont;
   // plain sprite tables
   static ImageSprite[] cornerSprites;
   static ImageSprite[] flyerSprites;
   static ImageSprite[] barSprites;
   // the same tables under other names (kept in step where they load)
   static ImageSprite[] hudData;
   static ImageSprite[] dialogArrows;
   static ImageSprite[] hudText;
   static ImageSprite[] stageExtras;
   // menu, HUD, map and loading screen sets
   static SpriteSet uiSprites;
   static SpriteSet hudSprites;
   static SpriteSet digitSprites;
   static SpriteSet mapSprites;
   static SpriteSet pauseSprites;
   static SpriteSet loadingSprites;
   // pauseSprites and hudSprites under the names the dialog drawing uses
   static SpriteSet speakerIcons;
   static SpriteSet progressIcons;
   // the hit and impact effects
   static SpriteSet spriteSet;
   static SpriteSet effectSprites;
   static SpriteSet hitEffect;
   static SpriteSet impactEffect;
   // player and the eleven actor types of a level
   static SpriteSet playerSprites;
   static SpriteSet layer0Sprites;
   static SpriteSet layer1Sprites;
   static SpriteSet layer2Sprites;
   static SpriteSet layer3Sprites;
   static SpriteSet layer4Sprites;
   static SpriteSet layer5Sprites;
   static SpriteSet layer6Sprites;
   static SpriteSet layer7Sprites;
   static SpriteSet layer8Sprites;
   static SpriteSet layer9Sprites;
   static SpriteSet layer10Sprites;
   // the same sets by actor type (actorN is layerNSprites)
   static SpriteSet actor0;
   static SpriteSet actor1;
   static SpriteSet actor2;
   static SpriteSet actor3;
   static SpriteSet actor4;
   static SpriteSet actor5;
   static SpriteSet actor6;
   static SpriteSet actor7;
   static SpriteSet actor8;
   static SpriteSet actor9;
   static SpriteSet actor10;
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
   static ShapeLayer layer3Frames;
   static ShapeLayer layer4Frames;
   static ShapeLayer layer6Frames;
   static ShapeLayer layer8Frames;
   static ShapeLayer layer10Frames;
   static ShapeLayer enemyKind2Frames;
   // the same layers under the names the drawing code uses
   static ShapeLayer actorSprites;
   static ShapeLayer objectSprites;
   static ShapeLayer itemSprites;
   static ShapeLayer enemySprites;
   static ShapeLayer npcSprites;
   static ShapeLayer effects;
   // which actor types the level's rooms use: set while decoding, read when loading their art
   static final boolean[] stageLayers = new boolean[11];
   static final boolean[] keyMasks = stageLayers;
   static final boolean[] loadedTypes = stageLayers;
   // tile images by the slot the room header names
   static final Image[] imageTable = new Image[256];

   // forgets what the previous level used, before its rooms are decoded
   static void reset() {
      for (int i = 0; i < stageLayers.length; i++) {
         stageLayers[i] = false;
      }
      for (int i = 0; i < imageTable.length; i++) {
         imageTable[i] = null;
      }
   }
}
