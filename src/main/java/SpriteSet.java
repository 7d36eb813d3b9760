// A sprite table (the images) with the animation library that draws from it.
public final class SpriteSet {
   final ImageSprite[] items;
   final ActorLayer library;

   // loads the sprite table (recoloured by palette when it is not null) and the library groupId
   public SpriteSet(int spritesId, byte[] palette, int groupId) {
      this(ResourceLoader.decodeSprites(spritesId, palette), ResourceLoader.getGroup(groupId));
      // Only the owning set binds its images; a set built on a shared library leaves that library
      // drawing its first images.
      this.library.load(this.items);
   }

   // a recoloured table that shares an already loaded library (the library keeps its own images)
   public SpriteSet(int spritesId, byte[] palette, ActorLayer shared) {
      this(ResourceLoader.decodeSprites(spritesId, palette), shared);
   }

   private SpriteSet(ImageSprite[] items, ActorLayer library) {
      this.items = items;
      this.library = library;
   }
}
