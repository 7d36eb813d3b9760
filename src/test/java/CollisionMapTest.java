import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** CollisionMap.trace: a span swept across a 4x4 map of 16-pixel cells. */
public class CollisionMapTest {
    @Before
    public void setUp() {
        CollisionMap.mapWidth = 4;
        CollisionMap.mapHeight = 4;
        CollisionMap.tileWidth = 16;
        CollisionMap.tileHeight = 16;
        // The reciprocal of the 16-pixel cell size in 16.16 fixed point: 65536 / 16 = 4096.
        CollisionMap.scaleX = 65536 / 16;
        CollisionMap.scaleY = 65536 / 16;
        CollisionMap.flags = new byte[16];
        // Cell (2,1) is index 1 * 4 + 2 = 6.
        CollisionMap.setFlag(2, 1, 1);
    }

    @Test
    public void marksCells() {
        assertEquals(1, CollisionMap.flags[6]);
        // (9,9) is outside the 4x4 map; the test only needs this call not to throw.
        CollisionMap.setFlag(9, 9, 1);
        // Pixel (40,20) falls in column 2, row 1: index 6.
        assertEquals(6, CollisionMap.indexAt(40, 20));
    }

    @Test
    public void findsTheRowWhereAFallingSpanLands() {
        // a 64 pixel wide span moved down 16 pixels a step stops on row 1
        assertEquals(16, CollisionMap.trace(0, 0, 0, 16, 1, true, 64));
        // other flag bits do not stop it
        assertEquals(-1, CollisionMap.trace(0, 0, 0, 16, 2, true, 64));
        // a span left of the wall misses it
        assertEquals(-1, CollisionMap.trace(0, 0, 0, 16, 1, true, 32));
    }

    @Test
    public void findsTheColumnWhereAMovingSpanHits() {
        // a 48 pixel tall span moved right: column 2 holds the wall
        assertEquals(32, CollisionMap.trace(24, 0, 16, 0, 1, false, 48));
        // a long move is split into steps no longer than a cell
        assertEquals(32, CollisionMap.trace(0, 0, 64, 0, 1, false, 48));
    }
}
