import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A tiled backdrop. */
public final class TileLayer {

	/** True if the layer is drawn through a buffer image. */
	private final boolean buffered;
	/** The backdrop width. */
	private final int viewWidth;
	/** The backdrop height. */
	private final int viewHeight;
	/** The x coordinate of the camera. */
	private int viewX;
	/** The y coordinate of the camera. */
	private int viewY;
	/** The buffer image. */
	private Image buffer;
	/** The graphics object attached to the buffer. */
	private Graphics bufferGraphics;
	/** The last x coordinate of the camera. */
	private int lastX;
	/** The last y coordinate of the camera. */
	private int lastY;
	/** True only if the buffer is dirty. */
	private boolean dirty;
	/** The number of columns in the layer. */
	private int columns;
	/** The tiles in the layer. */
	private short[] cells;
	/** True if the tile image is kept as it is; tiles are then not drawn. */
	private final boolean staticTiles;
	/** The image with all the tiles in it. */
	private Image tileImage;
	/**
	 * The x coordinates of the tiles in the image.
	 */
	private char[] tileSrcX;
	/**
	 * The y coordinates of the tiles in the image.
	 */
	private char[] tileSrcY;
	/** The width of a tile. */
	private int tileWidth;
	/** The height of a tile. */
	private int tileHeight;
	/**
	 * The number of sprites in this backdrop layer.
	 */
	private int animCount;
	/**
	 * The sprites of this backdrop layer.
	 */
	private Sprite[] animSprites;
	/**
	 * Packed sprite positions: x in the upper 15 bits, y in the next 15 bits,
	 * and the low 2 bits read as the frame index.
	 */
	private int[] animPacked;
	/**
	 * Sort keys of the sprites: the sort coordinate in the upper 16 bits and
	 * the sprite index in the lower 16 bits.
	 */
	private int[] animSorted;
	/** The maximum extent of the sprites along the sort axis. */
	private int maxExtent;
	/**
	 * True only if the animation needs to be re-sorted.
	 */
	private boolean sortPending;
	/**
	 * True if the sprites are sorted by y instead of x.
	 */
	private boolean vertical;
	/** The indices of sprites to sort. */
	private int[] visibleIdx;

	/** Creates a new unbuffered tile layer. */
	public static TileLayer create(int width, int height) {

		return new TileLayer(false, false, width, height);

	}

    /**
     * staticTiles is always false here, so setTiles builds the source tables and drawCells draws
     * every tile.
     */
    private TileLayer(boolean b, boolean s, int width, int height) {
        buffered = b;
        viewWidth = width;
        viewHeight = height;
        if (b && buffer == null) {
            buffer = Image.createImage(width, height);
            bufferGraphics = buffer.getGraphics();
        }
        this.staticTiles = false;
    }

	/**
	 * Sets the camera of the tile layer. Make sure to call this method before
	 * calling paint.
	 */
	public final void setOffset(int x, int y) {

		viewX = x;
		viewY = y;

	}

	/** Paints the backdrop layer onto the screen. */
	public final void paint(Graphics g) {

		if (buffered) {
			if (dirty) {
				dirty = false;
				// Putting the last position one whole view away makes the next step refill the
				// entire buffer.
				lastX = viewX - viewWidth;
				lastY = viewY - viewHeight;
			}
			// Only the strips uncovered since the last camera position are refilled, e.g. moving
			// right by 5 with viewWidth 100 refills a 5-pixel column at viewX + 95.
			if (lastX != viewX || lastY != viewY) {
				int sx = viewX;
				int sw = Math.min(viewWidth, Math.abs(lastX - viewX));
				if (lastX < viewX)
					sx += (viewWidth - sw);
				lastX = viewX;
				int sy = viewY;
				int sh = Math.min(viewHeight, Math.abs(lastY - viewY));
				if (lastY < viewY)
					sy += (viewHeight - sh);
				lastY = viewY;
				if (sw == viewWidth && sh == viewHeight)
					fillRegion(viewX, viewY, sw, sh);
				else {
					if (sw > 0)
						fillRegion(sx, viewY, sw, viewHeight);
					if (sh > 0)
						fillRegion(viewX, sy, viewWidth, sh);
				}
			}
			// The buffer wraps around: world pixel (px, py) sits at (px % viewWidth, py %
			// viewHeight), so the screen is built from up to four pieces. With viewX 130 and width
			// 100, buffer columns 30..99 go to screen 0..69 and 0..29 to 70..99.
			int xMod = viewX % viewWidth;
			int yMod = viewY % viewHeight;
			if (xMod == 0) {
				if (yMod == 0)
					GameCanvas.drawImageClipped(buffer, 0, 0, viewWidth, viewHeight, g, 0, 0);
				else {
					int h2 = viewHeight - yMod;
					GameCanvas.drawImageClipped(buffer, 0, yMod, viewWidth, h2, g, 0, 0);
					GameCanvas.drawImageClipped(buffer, 0, 0, viewWidth, yMod, g, 0, h2);
				}
			} else if (yMod != 0) {
				int h2 = viewHeight - yMod;
				int w2 = viewWidth - xMod;
				GameCanvas.drawImageClipped(buffer, xMod, yMod, w2, h2, g, 0, 0);
				GameCanvas.drawImageClipped(buffer, 0, yMod, xMod, h2, g, w2, 0);
				GameCanvas.drawImageClipped(buffer, xMod, 0, w2, yMod, g, 0, h2);
				GameCanvas.drawImageClipped(buffer, 0, 0, xMod, yMod, g, w2, h2);
			} else {
				int w2 = viewWidth - xMod;
				GameCanvas.drawImageClipped(buffer, xMod, 0, w2, viewHeight, g, 0, 0);
				GameCanvas.drawImageClipped(buffer, 0, 0, xMod, viewHeight, g, w2, 0);
			}
		} else {
			int x = viewX, y = viewY, w = viewWidth, h = viewHeight, clipOffX = 0, clipOffY = 0;
			// The view is trimmed to the clip, moving the source origin by the same amount so that
			// only visible tiles are drawn.
			int l = g.getClipX(), dist;
			if (l > 0) {
				x += l;
				w -= l;
				clipOffX = l;
			}
			dist = clipOffX + w - (l + g.getClipWidth());
			if (dist > 0)
				w -= dist;
			l = g.getClipY();
			if (l > 0) {
				y += l;
				h -= l;
				clipOffY = l;
			}
			dist = clipOffY + h - (l + g.getClipHeight());
			if (dist > 0)
				h -= dist;
			if (w > 0 && h > 0)
				drawTiles(g, x, y, clipOffX, clipOffY, w, h);

		}

	}

	/** Fills a region of the backdrop tile's buffer. */
	private void fillRegion(int sx, int sy, int sw, int sh) {

		// The region is split where it crosses the buffer's wrap edge, e.g. smodx 90, sw 20, width
		// 100 gives 10 pixels at 90..99 and 10 at 0..9.
		int smodx = sx % viewWidth;
		int smody = sy % viewHeight;
		int tmodx0 = smodx + sw - viewWidth;
		int tmody0 = smody + sh - viewHeight;
		if (tmodx0 <= 0)
			if (tmody0 <= 0)
				drawTiles(bufferGraphics, sx, sy, smodx, smody, sw, sh);
			else {
				int sh1 = sh - tmody0;
				drawTiles(bufferGraphics, sx, sy, smodx, smody, sw, sh1);
				drawTiles(bufferGraphics, sx, sy + sh1, smodx, 0, sw, tmody0);
			}
		else {
			int sw1 = sw - tmodx0;
			if (tmody0 <= 0) {
				drawTiles(bufferGraphics, sx, sy, smodx, smody, sw1, sh);
				drawTiles(bufferGraphics, sx + sw1, sy, 0, smody, tmodx0, sh);
			} else {
				int sh1 = sh - tmody0, sy1 = sy + sh1, sx1 = sx + sw1;
				drawTiles(bufferGraphics, sx, sy, smodx, smody, sw1, sh1);
				drawTiles(bufferGraphics, sx, sy1, smodx, 0, sw1, tmody0);
				drawTiles(bufferGraphics, sx1, sy1, 0, 0, tmodx0, tmody0);
				// The fourth piece is the top-right part, placed at the buffer's left edge.
				drawTiles(bufferGraphics, sx1, sy1 - sh1, 0, smody, tmodx0, sh1);
			}
		}

	}

	private void drawTiles(Graphics g, int srcx, int srcy, int dx, int dy, int w, int h) {

		if (cells != null) {
			drawCells(g, srcx, srcy, dx, dy, w, h);
		}
		if (animCount > 0) {
			drawAnimatingTiles(g, srcx, srcy, dx, dy, w, h);
		}

	}

	/** Draws the tile cells covering the given region. */
	private void drawCells(Graphics g, int srcx, int srcy, int dx, int dy, int w, int h) {

		int lastCol = (srcx + w - 1) / tileWidth;
		int colSpan = lastCol - srcx / tileWidth;
		int lastRow = (srcy + h - 1) / tileHeight;
		int cell = lastCol + lastRow * columns;
		int rowSpan = lastRow - srcy / tileHeight;
		int cutLeft = srcx % tileWidth;
		int cutTop = srcy % tileHeight;
		// Pixels of the last tile beyond the region: tileWidth 16, cutLeft 4, w 30 gives -34 % 16
		// = -2, plus 16 = 14.
		int cutRight = -(cutLeft + w) % tileWidth;
		if (cutRight < 0)
			cutRight += tileWidth;
		int cutBottom = -(cutTop + h) % tileHeight;
		if (cutBottom < 0)
			cutBottom += tileHeight;
		int x = dx - cutLeft + tileWidth * colSpan;
		int y = dy - cutTop + tileHeight * rowSpan;
		// walks the cells from the bottom-right corner, wrapping around the map
		for (int row = rowSpan; row >= 0; row--) {
			for (int col = colSpan; col >= 0; col--) {
				// The index wraps over the flat array, so a column past the right edge reads the
				// start of the next row.
				while (cell < 0)
					cell += cells.length;
				while (cell >= cells.length)
					cell -= cells.length;
				// The low 12 bits are the tile number; 0 is empty and n draws frame n-1.
				int tile = cells[cell--] & 0xfff;
				if (tile > 0) {
					tile--;
					int left = 0;
					int top = 0;
					int right = 0;
					int bottom = 0;
					if (col == 0)
						left = cutLeft;
					if (col == colSpan)
						right = cutRight;
					if (row == 0)
						top = cutTop;
					if (row == rowSpan)
						bottom = cutBottom;
					if (!staticTiles) {
						g.drawRegion(tileImage, tileSrcX[tile] + left, tileSrcY[tile] + top, tileWidth - left - right,
								tileHeight - top - bottom, 0, x + left, y + top, Graphics.TOP | Graphics.LEFT);
					}
				}
				x -= tileWidth;
			}
			// The row walk moved the index colSpan+1 cells left; this puts it at the last column
			// of the row above.
			cell += colSpan + 1 - columns;
			x += tileWidth * (colSpan + 1);
			y -= tileHeight;
		}

	}

	/** Sorts and draws the animating tiles. */
	private void drawAnimatingTiles(Graphics g, int srcx, int srcy, int dx, int dy, int w, int h) {

		int ox = g.getClipX();
		int oy = g.getClipY();
		int ow = g.getClipWidth();
		int oh = g.getClipHeight();
		g.setClip(dx, dy, w, h);
		if (sortPending) {
			GameCanvas.combSort(animSorted, animCount);
			sortPending = false;
		}
		int d1 = srcx + w;
		int d2 = srcy + h;
		int base = vertical ? srcy : srcx;
		int limit = vertical ? d2 : d1;
		// Sprites starting up to maxExtent before the region can still reach into it. Subtraction
		// binds tighter than the shift.
		int maxip = base - maxExtent << 16;
		int i;
		int pos = GameCanvas.binarySearch(animSorted, animCount - 1, maxip);
		int cnt = 0;
		while (pos < animCount && (i = animSorted[pos]) >> 16 < limit) {
			int s = i & 0xffff;
			// x is the signed top 15 bits; y is the signed 15 bits stored above the two transform
			// bits.
			int x = animPacked[s] >> 17, y = (short) (animPacked[s] >> 1) >> 1;
			if (x < d1 && y < d2) {
				Sprite sp = animSprites[s];
				int transform = animPacked[s] & 3;
				if (srcx < x + sp.getWidth(transform) && srcy < y + sp.getHeight(transform)) {
					visibleIdx[cnt++] = s;
				}
			}
			pos++;
		}
		// Sorting by sprite index makes later-added sprites draw on top.
		GameCanvas.combSort(visibleIdx, cnt);
		srcx -= dx;
		srcy -= dy;
		for (i = 0; i < cnt; i++) { // draw
			int s = visibleIdx[i];
			Sprite sp = animSprites[s];
			int transform = animPacked[s] & 3;
			sp.draw(g, (animPacked[s] >> 17) - sp.getX(transform) - srcx, ((short) (animPacked[s] >> 1) >> 1) - sp.getY(transform) - srcy, transform);
		}
		g.setClip(ox, oy, ow, oh);

	}

	/** Sets the tile cells. */
	public final void setTiles(int w, int h, Image tiles, int tileWidth, int tileHeight) {

		cells = null;
		if (!staticTiles) {
			tileImage = null;
			tileSrcX = tileSrcY = null;
		}
		columns = w;
		// A fresh array leaves every cell 0, which is empty.
		cells = new short[w * h];
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		int sw = tiles.getWidth();
		int sh = tiles.getHeight();
		int frames = (sw / this.tileWidth) * (sh / this.tileHeight);
		int smx = sw - this.tileWidth;
		int smy = sh - this.tileHeight;
		if (!staticTiles) {
			tileImage = tiles;
			tileSrcX = new char[frames];
			tileSrcY = new char[frames];
			// Frames are numbered row by row from the top-left of the tile image.
			for (int cnt = 0, y = 0; y <= smy; y += this.tileHeight) {
				for (int x = 0; x <= smx; x += this.tileWidth) {
					tileSrcX[cnt] = (char) x;
					tileSrcY[cnt++] = (char) y;
				}
			}
		}

	}

	/** Modifies a tile cell. */
	public final void setCell(int x, int y, int tile) {

		cells[y * columns + x] = (short) tile;
		// Marking dirty makes the buffered path refill the whole buffer on the next paint.
		dirty = true;

	}

	/** Sets the capacity of the tile animation. */
	public final void setAnimCapacity(int cnt, boolean vert) {

		animCount = 0;
		animSprites = null;
		animPacked = null;
		animSorted = null;
		maxExtent = 0;
		sortPending = true;
		visibleIdx = null;
		dirty = true;
		if (cnt > 0) {
			vertical = vert;
			animSprites = new Sprite[cnt];
			animPacked = new int[cnt];
			animSorted = new int[cnt];
			visibleIdx = new int[cnt];
		}

	}

	/** Adds a sprite animation to the tile layer. */
	public final void addSprite(Sprite s, int x, int y, int transform) {

		// There is no room check; setAnimCapacity must first have made space for this sprite.
		animSprites[animCount] = s;
		int x2 = x + s.getX(transform);
		int y2 = y + s.getY(transform);
		// Each coordinate keeps 15 bits, so x2 and y2 must lie in -16384..16383, and transform
		// must be 0..3. Example: x2 3, y2 5, transform 1 gives 393216 + 20 + 1 = 393237.
		animPacked[animCount] = (x2 << 17) | ((y2 << 17) >>> 15) | transform;
		// The sort key keeps the coordinate in the upper 16 bits, so sorting the ints orders by
		// position.
		animSorted[animCount] = ((vertical ? y2 : x2) << 16) | animCount;
		maxExtent = Math.max(maxExtent, vertical ? s.getHeight(transform) : s.getWidth(transform));
		animCount++;

	}


}
