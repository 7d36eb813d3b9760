public final class Placement {
   TileLayer layer;
   int offsetX;
   int offsetY;
   int width;
   int height;

   // the layer under the name the parallax scroll uses (set with it where placements are made)
   TileLayer view;
}
