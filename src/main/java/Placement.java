/**
 * Holds a TileLayer together with its x/y offset and its width/height.
 */
public final class Placement {
   TileLayer layer;
   int offsetX;
   int offsetY;
   int width;
   int height;
}
