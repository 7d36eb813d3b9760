import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** GameCanvas.decodeTiles: a level bit stream reported through the decoder's hooks. */
public class DecodeTilesTest {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private int current;
    private int used;

    // writes n bits, most significant first, as readBits reads them
    private DecodeTilesTest bits(int n, int value) {
        while (n-- > 0) {
            // A negative value keeps its low n bits, so bits(17, -5) reads back as -5 in the
            // header.
            current = current << 1 | (value >> n & 1);
            if (++used == 8) {
                bytes.write(current);
                current = 0;
                used = 0;
            }
        }
        return this;
    }

    private byte[] stream() {
        if (used > 0) {
            // The last byte is padded with zero bits.
            bits(8 - used, 0);
        }
        return bytes.toByteArray();
    }

    @Test
    public void reportsHeaderTilesAndObjects() throws Exception {
        bits(8, 0);                     // options: no extra 6-bit fields
        bits(1, 1).bits(10, 0);         // section 1
        bits(1, 1);                     // section 2
        // 9, -5, 16 and 24 reappear in the header call; the 12-bit 3 is not reported.
        bits(8, 9).bits(12, 3).bits(17, -5).bits(10, 16).bits(10, 24);
        bits(1, 0).bits(12, 5).bits(4, 3);
        bits(3, 5);                     // tile type 5 = base tile 4: column 2 of the second row
        bits(12, 3).bits(12, 2);        // 3 x 2 grid
        bits(3, 2);                     // default link
        bits(2, 1).bits(3, 1);          // (0,0) tile 1
        bits(2, 0);                     // (1,0) same again
        bits(2, 3).bits(3, 5);          // (2,0) tile 5, linked from tile 1
        bits(2, 2);                     // (0,1) link of tile 5: the default 2
        bits(2, 1).bits(3, 3);          // (1,1) tile 3
        // A run with an 8-bit count of 1 reports a single tile.
        bits(2, 1).bits(3, 3).bits(8, 1); // (2,1) run of one tile 3
        bits(1, 1);                     // section 3
        bits(16, 10).bits(10, 1).bits(10, 2).bits(10, 1).bits(5, 4);
        bits(10, 7).bits(12, 2).bits(4, 3).bits(4, 12);
        Emu.useBank(stream());
        Emu.Canvas canvas = new Emu.Canvas();
        canvas.decodeTiles(0);
        // Hooks must fire in stream order: start, header, grid, tiles by row, then layer and
        // objects.
        assertEquals("start;header 9 -5 16 24;grid 3 2;"
                + "tile 0 0 1;tile 1 0 1;tile 2 0 1002;tile 0 1 2;tile 1 1 3;tile 2 1 3;"
                + "layer 7 2;object 7 4 2;object 7 6 3;", canvas.calls.toString());
    }
}
