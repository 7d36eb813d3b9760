// A sprite table (the images) with the animation library that draws from it.
public final class SpriteSet {
   final ImageSprite[] items;
   // the table under the name the dialog drawing uses
   final ImageSprite[] sprites;
   // the library; frames, spriteList, effects, imageId and id are other names callers use for it
   final ActorLayer library;
   final ActorLayer frames;
   final ActorLayer spriteList;
   final ActorLayer effects;
   final ActorLayer imageId;
   final ActorLayer id;

   // loads the sprite table (recoloured by palette when it is not null) and the library groupId
   public SpriteSet(int spritesId, byte[] palette, int groupId) {
      this(ResourceLoader.decodeSprites(spritesId, palette), ResourceLoader.getGroup(groupId));
      this.library.load(this.items);
   }

   // a recoloured table that shares an already loaded library (the library keeps its own images)
   public SpriteSet(int spritesId, byte[] palette, ActorLayer shared) {
      this(ResourceLoader.decodeSprites(spritesId, palette), shared);
   }

   private SpriteSet(ImageSprite[] items, ActorLayer library) {
      this.items = items;
      this.sprites = items;
      this.library = library;
      this.frames = library;
      this.spriteList = library;
      this.effects = library;
      this.imageId = library;
      this.id = library;
   }
}
