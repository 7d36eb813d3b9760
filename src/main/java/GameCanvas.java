import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameCanvas extends Canvas implements Runnable {

	public static int stateCode;

	// Tag override strings.
	// getString() replaces the open tag with openTag and the
	// close tag with closeTag.
	public static String openTag, closeTag;

	// Key-sequence detection: the sequences, per-sequence progress,
	// and completion flags.
	public static boolean[] sequenceMatched = new boolean[3];
	private static int[] sequenceProgress = new int[3];
	private static int[][] keySequences = new int[][]{};
	private static final int[][] keyMap = {};

	private static long lastTickTime;
	public static int idleLimit = 0;

	public static boolean ignoreNotify, cheatCodesEnabled, useOffscreen = false, offscreenActive;
	public static Image offscreenImage;
	private static boolean idleTriggered;

	public static int localeStringsId;
	public static boolean multiLocale;
	public static String wapMenuText = "";
	public static boolean inputLocked;
	public static Image rotateImage;
	public static long fullScreenTimer;

	private static Thread gameThread;
	private long lastFrameTime;
	protected static MIDlet midlet;
	SoundManager soundManager;

	private static int[] crcTable;
	private final Object lock = new Object();

	public static byte[] readBuffer;
	public static byte[] writeBuffer;
	public static int readPos, writePos;

	private boolean finished;
	boolean soundOn;
	private byte[] stringBytes;
	private char[] stringOffsets;
	private ImageSprite[] glyphs;
	private char[] charBuffer;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private DataInputStream bitStream;
	private int currentByte;
	private int bitsLeft;

	public static final int[] keyCodeMap = new int[64];

	private byte[] keyState = new byte[64];
	private byte[] pendingKeyState = new byte[64];
	private boolean keyChangedPending;
	private boolean keyChangedLast;

	static {
		// Maps key slots to device key codes; slots 16..25 hold
		// the digit keys '0'-'9'.
		keyCodeMap[1] = -1;
		keyCodeMap[2] = -3;
		keyCodeMap[3] = 35;
		keyCodeMap[4] = -82;
		keyCodeMap[5] = -4;
		keyCodeMap[6] = -2;
		keyCodeMap[8] = -5;
		keyCodeMap[9] = -20;
		keyCodeMap[10] = 42;
		keyCodeMap[13] = -37;
		keyCodeMap[14] = -36;
		keyCodeMap[15] = -11;
		keyCodeMap[16+0] = 48;
		keyCodeMap[16+1] = 49;
		keyCodeMap[16+2] = 50;
		keyCodeMap[16+3] = 51;
		keyCodeMap[16+4] = 52;
		keyCodeMap[16+5] = 53;
		keyCodeMap[16+6] = 54;
		keyCodeMap[16+7] = 55;
		keyCodeMap[16+8] = 56;
		keyCodeMap[16+9] = 57;
		keyCodeMap[27] = -6;
		keyCodeMap[29] = -7;
	}

	private volatile boolean destroyed;
	private int screenWidth, screenHeight, offsetX, offsetY;
	private volatile int pendingState = -1;
	private volatile boolean rendering, repaintRequested;
	private volatile long pauseStartTime;

    private int currentState = 2;

	public abstract void drawScene(Graphics graphics);
	public abstract void update();

	// Replace first occurrence of old in src with replacement.
	private static String replaceOnce(String src, String old, String replacement) {
		int i = src.indexOf(old);
		if (i != -1) {
			src = src.substring(0, i)
				+ replacement
				+ src.substring(i + old.length());
		}
		return src;
	}

	// ================================================================
	//  Binary stream I/O (readPos / writePos are public static fields)
	// ================================================================

	// Write a single byte to writeBuffer at writePos.
	public static void writeByte(byte value) {
		writeBuffer[writePos] = value;
		writePos++;
	}

	public static void writeShort(short value) {
		writeBuffer[writePos] = (byte) (value >> 8);
		writePos++;
		writeBuffer[writePos] = (byte) value;
		writePos++;
	}


	public static void writeChar(char c) {
		writeShort((short) c);
	}

	public static byte readByte() {
		return readBuffer[readPos++];
	}

	public static char readChar() {
		return (char) (readBuffer[readPos++] << 8 | readBuffer[readPos++] & 0xff);
	}

	// ================================================================
	//  Utilities: int parsing, sorting, record store
	// ================================================================

	// Parse an integer, returning fallback on failure.
	public static int parseIntOr(String s, int fallback) {
		try { fallback = Integer.parseInt(s); } catch (Exception e) {}
		return fallback;
	}

	// Combsort: bubble-like sort with shrinking gap, faster than bubble sort.
	//   Shrink factor 197/256 (~0.77).
	public static void combSort(int[] arr, int n) {
		int gap = n;
		// Repeat until no swap is needed
		while (true) {
			if (gap != 1) gap = (gap * 197) >> 8;
			boolean swapped = false;
			for (int i = n - 1 - gap, j = n - 1; i >= 0; i--, j--) {
				if (arr[i] > arr[j]) {
					int temp = arr[i]; arr[i] = arr[j]; arr[j] = temp;
					swapped = true;
				}
			}
			if (!swapped && gap <= 1) break;
		}
	}

	// Reads all records of record store "1" into one byte array.
	//   Returns null on failure.
	public static byte[] loadRecordData(int dataId) {
		byte[] data = null;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(String.valueOf(1), false);
			int count = rs.getNumRecords();
			int total = 0;
			for (int i = 1; i <= count; i++) {
				total += rs.getRecordSize(i);
			}
			data = new byte[total];
			int offset = 0;
			for (int i = 1; i <= count; i++) {
				offset += rs.getRecord(i, data, offset);
			}
		} catch (Throwable t) {
			data = null;
		}
		if (rs != null) {
			try { rs.closeRecordStore(); } catch (Throwable t) {}
		}
		return data;
	}

	// Writes byte[] data (any size) to record store "1", split into
	//   786432-byte chunks. Deletes the store first (overwrite).
	public static boolean saveRecordData(int dataId, byte[] data) {
		String name = String.valueOf(1);
		RecordStore rs = null;
		boolean ok = true;
		try {
			String[] names = RecordStore.listRecordStores();
			if (names != null) {
				for (int i = 0; i < names.length; i++) {
					if (name.equals(names[i])) {
						RecordStore.deleteRecordStore(name);
						break;
					}
				}
			}
			if (data != null) {
				rs = RecordStore.openRecordStore(name, true);
				int numRecords = (data.length + 786432 - 1)
					/ 786432;
				int offset = 0;
				for (int i = 1; i <= numRecords; i++) {
					int recLen = data.length - offset;
					if (recLen > 786432) recLen = 786432;
					rs.addRecord(data, offset, recLen);
					offset += recLen;
				}
			}
		}
		catch (Throwable t) { ok = false; }
		if (rs != null) {
			try { rs.closeRecordStore(); } catch (Throwable t) {}
		}
		return ok;
	}

	final synchronized void finish() {
		if (!finished) {
			finished = true;
			soundOn = true;
		}
	}

	// Extract a game string by ID: decodes the UTF-8 bytes of the
	//   string table and applies tag replacements. Returns the
	//   Glu-Wap-Menu text for string 5 when one is set.
	public final String getString(int index) {
		// Return the Glu-Wap-Menu text for string #5
		String result = null;
		if (index == 5 && wapMenuText != null && wapMenuText.length() > 1) {
			return wapMenuText.trim();
		}
		// Calculate string boundaries from index table
		byte[] tmp = stringBytes;
		char j = stringOffsets[index];
		int len = stringOffsets[index+1] - j;
		if (stringOffsets[0] != 0) len -= 2;
		try {
			// ASCII fast path: bytes up to 127 map directly to chars
			char[] t = new char[len];
			int k = 0, p = 0, b, c;
			while (p < len && (b = tmp[j + p] & 0xFF) <= 0x7F) {
				p++; t[k++] = (char) b;
			}
			// UTF-8 decoder: 1, 2, or 3 byte sequences
			while (p < len)
			switch ((b = tmp[j + p] & 0xFF) >> 4) {
			case 0: case 1: case 2: case 3:
			case 4: case 5: case 6: case 7:
				p++; t[k++] = (char) b; break;
			case 12: case 13:
				p += 2; c = tmp[j + p - 1];
				t[k++] = (char) ((b & 0x1F) << 6 | c & 0x3F); break;
			case 14:
				p += 3; c = tmp[j + p - 2];
				int c2 = tmp[j + p - 1];
				t[k++] = (char) (
					(b & 0x0F) << 12
					| (c & 0x3F) << 6 | c2 & 0x3F); break;
			default: break;
			}
			result = new String(t, 0, k);
			// Replace the tag markers with openTag / closeTag.
			if (result.indexOf("{{") != -1) result = replaceOnce(result, "{{", openTag);
			if (result.indexOf("}}") != -1) result = replaceOnce(result, "}}", closeTag);
			// Strings 69 and 110 get special tag handling; with swapped
			// soft keys parts of them are replaced by strings 231 and 232.
			if (index==69) {
				if (softKeysSwapped) {
					String body = result.substring(result.lastIndexOf('\n')
						, result.length());
					result = replaceOnce(result, body, getString(231));
					String sp = result.substring(result.indexOf("||")
						, result.indexOf("||", result
						.indexOf("||") + 1) + 2);
					result = replaceOnce(result, sp, getString(232));
				}
				else {
					String sp = result.substring(result.indexOf("||")
						, result.indexOf("||", result
						.indexOf("||") + 1) + 2);
					result = replaceOnce(result, sp, result.substring(
						result.indexOf("||") + 2, result
						.indexOf("||", result.indexOf("||") + 1)));
				}
			}
			if (softKeysSwapped && index == 110) {
				if (result.indexOf("||") != -1) result
					= replaceOnce(result, result.substring(result
					.indexOf("||"), result.indexOf("||", result
					.indexOf("||") + 1) + 2), getString(232));
			} else {
				if (result.indexOf("||") != -1) result
					= replaceOnce(result, result.substring(result
					.indexOf("||"), result.indexOf("||", result
					.indexOf("||") + 1) + 2), result.substring(result
					.indexOf("||") + 2, result.indexOf("||", result
					.indexOf("||") + 1)));
			}
		} catch (Exception e) {
		}
		return result;
	}

	// Loads the string table resource: an offset table followed by
	//   the raw string bytes.
	public final void loadStrings(int id) {
		stringBytes = null;
		stringOffsets = null;

		if (id == -1) return;

		try {

			DataInputStream dis = ResourceLoader.openStream(id);
			stringOffsets = new char[dis.readShort() + 1];
			stringBytes = new byte[ResourceLoader.sizes[
					id & 0x3FF] - (stringOffsets.length
					<< 1)];

			// Read each string's bytes and record its start offset
			char pos = 0;
			int i = 0;
			while (i < stringOffsets.length - 1) {
				stringOffsets[i] = pos;
				short len = dis.readShort();
				if (len > 0) {
					dis.readFully(stringBytes, pos, len);
				}
				pos += len;
				i++;
			}
			stringOffsets[i] = pos;
		} catch (Exception e) {}
	}

	// Fills a triangle using the current color with the given alpha.
	public static void fillTriangleWithAlpha(Graphics g
		, int x0, int y0, int x1, int y1, int x2, int y2
		, int alpha) {
		g.setColor(alpha << 24 | g.getColor() & 0xFFFFFF);
		g.fillTriangle(x0, y0, x1, y1, x2, y2);
	}

	public final void setGlyphs(ImageSprite[] glyphs) {
		this.glyphs = glyphs;
		// A pivotY of 255 in glyphs[3] marks unconverted glyph data:
		//   convert it once in place, accumulating offsets into cropX.
		if (this.glyphs == null) return;
		if (glyphs[3].pivotY == 255) {
			glyphs[3].pivotY = 0;
			short t = 0;
			for (int i = 0; i < glyphs.length; i++) {
				ImageSprite s = glyphs[i];
				t += (s.srcOffsetX << 8) + (s.srcOffsetY & 0xFFFF);
				s.srcOffsetX = s.cropX;
				s.srcOffsetY = s.cropY;
				s.cropX = t;
			}
		}
	}

	private void ensureCharBuffer(int length) {
		if (charBuffer == null || charBuffer.length < length) {
			charBuffer = new char[length];
		}
	}

	public final int charWidth(char character) {
		ensureCharBuffer(1);
		charBuffer[0] = character;
		return measureChars(charBuffer, 0, 1);
	}

	// Measure glyph width of a char range. Used by drawString() for
	//   alignment computation and by charWidth() for single-char width.
	private int measureChars(char[] chars, int offset, int count) {
		if (glyphs != null) {
			int width = 0;
			int end = offset + count;
			while (offset < end) {
				ImageSprite glyph = findGlyph(chars[offset++]);
				width += glyph == null ? glyphs[2].pivotY : glyph.pivotX;
			}
			return width;
		}
		if (count == 0) return 0;
		return font.charsWidth(chars, offset, count);
	}

	// Find a glyph sprite whose cropX matches the given character;
	//   returns null if not found.
	private ImageSprite findGlyph(char character) {
		for (int i = 0; i < glyphs.length; i++) {
			if ((char) glyphs[i].cropX == character) return glyphs[i];
		}
		return null;
	}

	// Height used: glyphs[0].pivotY for the glyph font.
	//   Returns font.getHeight() as fallback.
	public final int getFontHeight() {
		return glyphs != null ? glyphs[0].pivotY : font.getHeight();
	}

	// Glyph advance via findGlyph()/measureChars().
	//   Unmatched characters fall back to glyphs[2].pivotY.
	public final void drawString(Graphics graphics, String text
		, int sx, int sy, int flags) {
		int length = text.length();
		ensureCharBuffer(length);
		for (int i = 0; i < length; i++) {
			charBuffer[i] = text.charAt(i);
		}
		char[] chars = charBuffer;
		int dx = sx, dy = sy, n = length, offset = 0;
		if ((flags & Graphics.BASELINE) != 0) dy -= glyphs != null
			? glyphs[1].pivotY : font.getBaselinePosition();
		else if ((flags & Graphics.BOTTOM) != 0) dy -= getFontHeight();
		if ((flags & (Graphics.HCENTER | Graphics.RIGHT)) != 0) dx -= measureChars(chars, 0, n)
				>> (flags & 1);
		if (glyphs != null) {
			int end = offset + n;
			while (offset < end) {
				ImageSprite glyph = findGlyph(chars[offset++]);
				if (glyph != null) {
					glyph.draw(graphics, dx, dy, 0);
					dx += glyph.pivotX;
				} else {
					dx += glyphs[2].pivotY;
				}
			}
		} else {
			if (n == 0) return;
			if (graphics.getFont() != font)
				graphics.setFont(font);
			graphics.drawChars(
				chars, offset, n, dx, dy,
				Graphics.TOP | Graphics.LEFT);
		}
	}

	// Draws a region of an image, clipped against the current clip rectangle.
	public static void drawImageClipped(Image image, int sx, int sy
		, int w, int h, Graphics graphics, int dx, int dy) {
		int anchor = Graphics.TOP | Graphics.LEFT;
		int x = dx, y = dy;
		// Width/height and source position of the sub-rectangle after clipping
		int mw = w, mh = h, tx = sx, ty = sy;
		x += (anchor & Graphics.RIGHT) != 0 ? -mw
			: (anchor & Graphics.HCENTER) != 0 ? -mw / 2 : 0;
		y += (anchor & Graphics.BOTTOM) != 0 ? -mh
			: (anchor & Graphics.VCENTER) != 0 ? -mh / 2 : 0;
		int cx = graphics.getClipX(), cy = graphics.getClipY();
		int es;
		// Clip against graphics clip rectangle (left, right, top, bottom)
		// If anything left to draw, call drawRegion()
		if ((es = cx - x) > 0) { mw = mw - es; tx += es; x = cx; }
		if ((es = x + mw - (cx + graphics.getClipWidth())) > 0) mw = mw - es;
		if ((es = cy - y) > 0) { mh = mh - es; ty += es; y = cy; }
		if ((es = y + mh - (cy + graphics.getClipHeight())) > 0) mh = mh- es;
		if (mw > 0 && mh > 0) graphics.drawRegion(image, tx, ty
			, mw, mh, 0, x, y, anchor);
	}

	// Computes the CRC-32 of the "PLTE" chunk type followed by the data
	//   (without its last 4 bytes) and writes it big-endian into the
	//   last 4 bytes of data.
	public static void appendChunkCrc(byte[] data) {
		int len = data.length - 4;
		byte[] chunk = new byte[len + 4];
		chunk[0] = (byte) 'P';
		chunk[1] = (byte) 'L';
		chunk[2] = (byte) 'T';
		chunk[3] = (byte) 'E';
		System.arraycopy(data, 0, chunk, 4, len);
		int crc = -1;
		if (crcTable == null) {
			// Unpack the table bytes from the encoded string, then
			// decode big-endian 32-bit values from the byte array.
			crcTable = new int[256];

			String s = "";
				byte[] b = new byte[1024];
			// big-endian bytes of the standard CRC-32 table (polynomial 0xEDB88320)
			for (int n = 0; n < 1024; n++) {
				int c = n >> 2;
				for (int k = 0; k < 8; k++) c = c >>> 1 ^ (c & 1) * 0xEDB88320;
				b[n] = (byte) (c >> (24 - ((n & 3) << 3)));
			}
			int totalBits = 0;
			for (int i = 1; i < s.length(); i++) {
				char c = s.charAt(i);
				if (i <= b.length) { b[i - 1] = (byte) c; continue; }
				for (int j = Byte.SIZE - 1; j > 0
						&& totalBits < b.length; j--,
						totalBits += 1) {
					b[totalBits] |= (byte) (c << j & 0x80);
				}
			}
			for (int i = 0; i < 1024; i += 4) {
				crcTable[i >> 2] = (((((b[i] & 0xFF) << 8) |
					b[i + 1] & 0xFF) << 8) | b[i + 2] & 0xFF)
					<< 8 | b[i + 3] & 0xFF;
			}
		}
		for (int n = 0, offset = 0, length = chunk.length; n < length
				; n++) {
			crc = crcTable[(crc ^ chunk[offset + n]) & 0xFF] ^ crc >>> 8;
		}
		crc = ~crc;
		data[len] = (byte) (crc >> 24);
		data[len + 1] = (byte) (crc >> 16);
		data[len + 2] = (byte) (crc >> 8);
		data[len + 3] = (byte) crc;
	}

	// Decodes a bit-packed level resource and reports its parts through
	//   the hook methods below. Bit 7 of the first byte enables extra
	//   6-bit fields after some sections.
	public final void decodeTiles(int offset) {
		bitStream = ResourceLoader.openStream(offset);
		currentByte = 0;
		bitsLeft = 0;

		int headOpts = readBits(8);
		boolean repeatBit = headOpts << 24 < 0;

		// Section 1: optional preamble
		if (readFlag()) {
			readBits(10);
			onDecodeStart();
			if (repeatBit) {
				readBits(6);
			}
		}

		// Section 2: header, tile table and tile grid
		if (readFlag()) {
			int slot = readBits(8);
			int tilesPerRow = readBits(12);
			int imageId = readBits(17) << 15 >> 15;
			int tileWidth = readBits(10);
			int tileHeight = readBits(10);
			if (readFlag()) {
				readBits(10);
			}
			int tileTypeCount = readBits(12);
			onHeader(slot, imageId, tileWidth, tileHeight);
			{
				char[] elemSrc = new char[tileTypeCount + 1];
				int widthBits = readBits(4);
				int i = 0;
			while (i <= tilesPerRow) { elemSrc[i] = (char) i++; }
				while (i < tileTypeCount) {
					i++;
					int elem = readBits(widthBits) - 1;
				elemSrc[i] = (char) (elem % tilesPerRow + 1
						| elem / tilesPerRow << 12);
				}
				if (repeatBit) { readBits(6); }
				int width = readBits(12);
				int height = readBits(12);
				onGridSize(width, height);
				widthBits = 0;
			for (i = tileTypeCount; i > 0; i >>= 1) { widthBits++; }
				int firstByteType = readBits(widthBits);
				int prevIdx = -1;
				int[] defaultCp = new int[tileTypeCount + 1];
				i = tileTypeCount;
			while (i >= 0) { defaultCp[i--] = firstByteType; }
				for (int row = 0; row < height; row++)
				for (int col = 0; col < width; col++) {
					// 2-bit mode: 0 = same tile as before, 2 = tile linked
					// to the previous one, 1/3 = explicit tile index
					int mode = readBits(2);
					int tileIdx;
					if (mode == 0) {
						tileIdx = prevIdx;
					} else if (mode == 2) {
						tileIdx = defaultCp[prevIdx];
					} else {
						tileIdx = readBits(widthBits);
						if (mode == 3) {
							// store a new link for the previous tile
							defaultCp[prevIdx] = tileIdx;
						} else if (tileIdx == prevIdx) {
							// run of the same tile
							for (int run = readBits(8); --run > 0;)
								onTile(col++, row, elemSrc[tileIdx]);
						}
					}
					prevIdx = tileIdx;
					onTile(col, row, elemSrc[tileIdx]);
				}
			}
		}

		// Section 3: layers of delta-coded sprite positions
		if (readFlag()) {
			int gridWidth = readBits(16);
			int originX = readBits(10);
			int originY = readBits(10);
			int layerCount = readBits(10);
			int widthBits = readBits(5);
			for (int i = 0; i < layerCount; i++) {
				int col;
				int count;
				onLayer(col = readBits(10), count = readBits(12));
				{

					int[] variableIdx = new int[count];
					int idx = 0;
					for (int j = 0; j < count; j++)
						variableIdx[j] = idx += readBits(widthBits);
					for (int j = 0; j < count; j++)
						onSprite(col, originX + variableIdx[j]
							% gridWidth, originY
							+ variableIdx[j] / gridWidth);
				}
				if (repeatBit) { readBits(6); }
			}
		}

		bitStream = null;
	}

	// Reads n bits MSB-first from bitStream.
	public final int readBits(int n) {
		int result = 0;
		int p = n;
		while (p > 0) {
			// Refill bit buffer when exhausted (bitsLeft == 0).
			if (bitsLeft == 0) {
				try { currentByte = bitStream.read(); } catch (Exception e) {}
				bitsLeft = 8;
			}
			int bitRead = Math.min(p, bitsLeft);
			int shift = bitsLeft -= bitRead;
			int mask = ~(0xFFFFFFFF << bitRead);
			int bits = currentByte >> shift & mask;
			result |= bits << (p -= bitRead);
		}
		return result;
	}

	public final boolean readFlag() {
		return readBits(1) == 1;
	}

	// Hook methods for tile decoding callbacks.
	public void onDecodeStart() {}
	public void onHeader(int slot, int imageId, int tileWidth, int tileHeight) {}
	public void onGridSize(int w, int h) {}
	public void onTile(int x, int y, int cellIndex) {}
	// Called for each layer in section 3.
	public void onLayer(int layerId, int count) {}
	// Called for each sprite position (x, y) placed on a layer.
	public void onSprite(int layerId, int x, int y) {}

	// Binary search in data[0..n]: returns the index of key, or the
	//   insertion point if it is not found.
	static int binarySearch(int[] data, int n, int key) {
		int lo = 0;
		while (lo <= n) {
			int mid = lo + n >> 1;
			int v = data[mid];
			if (v < key) { lo = mid + 1; }
			else if (v > key) { n = mid - 1; }
			else { return mid; }
		}
		return n + 1;
	}

	// Call at the start of the game loop, before reading any key states.
	public final synchronized void advanceKeyState() {
		byte[] tmp = keyState;
		keyState = pendingKeyState;
		pendingKeyState = tmp;
		for (int i = 0; i < 64; i++) {
			pendingKeyState[i] = (byte) (keyState[i] & 64);
			if ((keyState[i] & 63) != 0) keyState[i] |= 64;
		}
		keyChangedLast = keyChangedPending;
		keyChangedPending = false;
	}

	final synchronized void resetKeyEdges() {
		for (int i = 1; i < 64; i++) {
			if ((keyState[i] & 64) != 0) pendingKeyState[i] = -128;
			else pendingKeyState[i] = 0;
			keyState[i] = 0;
		}
		keyChangedPending = false;
		keyChangedLast = false;
	}

	public final boolean wasKeyPressed(byte keys) {
		return checkKeyBit(keys, (byte) 63);
	}

	public final boolean isKeyDown(byte keys) {
		return checkKeyBit(keys, (byte) 64);
	}

	public final boolean isKeyReleased(byte keys) {
		return checkKeyBit(keys, (byte) -128);
	}

	public final boolean wasKeyChanged() {
		return keyChangedLast;
	}

	// Tests the given bits of a key slot's current state.
	private boolean checkKeyBit(byte keys, byte bit) {


		int actionId = keys != 0 && keys < keyCodeMap.length && keys >= 0
			? (keys < 0 ? 63 - keys : keys) : -1;

		byte mask = actionId < 0 ? 0 : keyState[actionId];



		return (mask & bit) != 0;
	}

	// Maps the key code, updates sequence detection and records the press.
	protected void keyPressed(int keyCode) {
	int mapped = keyCode;
		for (int i = 0; i < keyMap.length; i++) {
			if (keyCode != keyMap[i][0]) continue;
			mapped = keyMap[i][1];
			break;
		}
		int keyId = mapped;
		if (!inputLocked) {
			if (cheatCodesEnabled) {
				for (int seq = 0; seq < keySequences.length; seq++) {
					if (keyId == keySequences[seq][sequenceProgress[seq]]) {
						sequenceProgress[seq]++;
					}
					else sequenceProgress[seq] = 0;
					if (sequenceProgress[seq] == keySequences[seq].length) {
						sequenceMatched[seq] = true;
						sequenceProgress[seq] = 0;
					}
				}
			}
			setKeyState(mapped, true);
			super.keyPressed(mapped);
		}
	}

	// Records the release, then clears the key states.
	protected void keyReleased(int keyCode) {
		if (!inputLocked) {
			setKeyState(keyCode, false);
			super.keyReleased(keyCode);
		resetKeyEdges();
		}
	}

	public void pointerPressed(int tx, int ty) {
		if (!inputLocked) {
		// left touch area press
		if (tx < 30 && ty > 460) {
			if (!softKeysSwapped) {
				keyPressed(-6);
			} else {
				keyPressed(-7);
				}
		}
		// right touch area press
		if (tx > 770 && ty > 460) {
			if (!softKeysSwapped) {
				keyPressed(-7);
			} else {
				keyPressed(-6);
			}
		}
		// Larger soft-key touch areas
		if (!softKeysSwapped) {
			// left corner
			if (tx < 120 && ty > 430) {
				keyPressed(-6);
			}
			// right corner
			if (tx > 680 && ty > 430) {
				keyPressed(-7);
			}
		} else {
			// left corner
			if (tx < 120 && ty > 430) {
				keyPressed(-7);
			}
			// right corner
			if (tx > 680 && ty > 430) {
				keyPressed(-6);
			}
		}
		}
	}

	public void pointerReleased(int tx, int ty) {
		if (!inputLocked) resetKeyEdges();
	}

	protected void keyRepeated(int keyCode) {
		super.keyRepeated(keyCode);
	}

	private synchronized void setKeyState(int keyCode, boolean pressed) {
		if (keyCode == 0) return;

		if (pressed) keyChangedPending = true;

		// Update every slot mapped to this key code. When pressed, skip
		// slots whose key is already held.
		for (int action = 1; action < 64; action++) {
			if (keyCodeMap[action] != keyCode || (pressed && (pendingKeyState[action] & 64) != 0)) continue;

			updateKeySlot(action, pressed);

		}
	}

	private void updateKeySlot(int action, boolean pressed) {
		if (pressed) keyChangedPending = true;

		// Press count (capped at 63 = 0x3F)
		byte pCount = (byte) (pendingKeyState[action] & 63);

		if (pressed) {
			if (pCount < 63) pCount++;
			pendingKeyState[action] = (byte) (64 | pCount);
		} else if ((pendingKeyState[action] & 64) != 0) {
			// Release transition: set bit 7, keep press count
			pendingKeyState[action] = (byte) (-128 | pCount);
		}
	}

	private int frameTime = 10;
	private int minFrameTime = 10;
	private int maxFrameTime = 100;
	private boolean resetTiming;

	public GameCanvas(MIDlet midlet) {
		setFullScreenMode(true);
		System.currentTimeMillis();
		GameCanvas.midlet = midlet;

		// Default to the full 800x480 screen
		setScreenSize(-1, -1);
	}

	public final void setMaxFrameTime(int t) {
		maxFrameTime = 200;
	}

	public final void setMinFrameTime(int t) {
		minFrameTime = 20;
	}

	public final int getFrameTime() {
		return frameTime;
	}

	public void paint(Graphics g) {
		if (useOffscreen && offscreenActive) {
			g.setColor(0x000000);
			g.fillRect(0, 0, 800, 480);
			g.drawImage(offscreenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		} else {
			if (g == null) { repaintRequested = true; return; }

			// Clear border area with black when the screen size doesn't match 800x480
			boolean natural = 800 == screenWidth && 480 == screenHeight;
			if (!natural) {
				if (rendering) {
					int bh = 480 - screenHeight + 1 >>> 1;
					g.setColor(0xFF000000);
					if (bh > 0) {
						if (offsetY > 0) g.fillRect(0, 0, 800, offsetY);
						g.fillRect(0, 480 - bh, 800, bh);
					}
					int bw = 800 - screenWidth + 1 >>> 1;
					if (bw > 0) {
						if (offsetX > 0) g.fillRect(0, offsetY, offsetX, screenHeight);
						g.fillRect(800 - bw, offsetY, bw, screenHeight);
					}
				}
				g.translate(offsetX, offsetY);
			}

			applyClip(g);
			drawScene(g);
		}
	}

	public final void repaintNow() {
		// Render to offscreen image if buffering is enabled
		if (useOffscreen) {
			offscreenActive = false;
			paint(offscreenImage.getGraphics());
			offscreenActive = true;
		}
		repaint();
		serviceRepaints();
	}

	public final void setScreenSize(int w, int h) {
		repaintRequested = true;
		if (w <= 0) w = 800;
		if (h <= 0) h = 480;
		screenWidth = w;
		screenHeight = h;
		offsetX = 800 - w;
		offsetY = 480 - h;
		if (offsetX < 0) offsetX++;
		if (offsetY < 0) offsetY++;
		offsetX >>= 1;
		offsetY >>= 1;
	}

	public final void applyClip(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public final int getScreenWidth() {
		return screenWidth;
	}

	public final int getScreenHeight() {
		return screenHeight;
	}

	public final boolean isRendering() {
		return rendering;
	}

	public final void requestRedraw() {
		repaintRequested = true;
	}

	public void handleState(int state) {
		// On exit: close the sound manager and destroy the MIDlet
		if (state == 3) {
			try {
				if (destroyed) return;
				destroyed = true;
				if (soundManager != null) soundManager.close();
				midlet.notifyDestroyed();
			} catch (Exception ex) {}
		}
		// States 0-2: force a full redraw and reset frame timing and keys
		if (state == 0 || state == 1 || state == 2) {
			repaintRequested = true;
			resetTiming = true;
			resetKeyEdges();
		}
	}

	public final void hideNotify() {
		changeState(1);
	}

	public final void showNotify() {
		changeState(2);
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
		fullScreenTimer = System.currentTimeMillis();
	}

	public final void changeState(int state) {
		if (destroyed) return;

		// Exit (state=3) is always synchronous
		if (state == 3) {
			handleState(state);
			return;
		}

		// Background/foreground transitions are async via the game thread
		if (state != 1 && state != 2) {
			// For other states, call directly
			handleState(state);
		} else if (!running) {
			// Thread not running yet: nothing to do
		} else {
			if (state == 1) { // game loop handles after stopping
				if (soundManager != null) soundManager.stop();
			} else {
				if (soundManager != null) soundManager.stop();
			}
			pendingState = state;
			pauseStartTime = System.currentTimeMillis();
		}
	}

	public final boolean requestUrl(String url) {
		return tryPlatformRequest(url);
	}

	// Try to open a URL via the platform.
	// Stops the sound manager, makes the platform request, then exits; returns success.
	private boolean tryPlatformRequest(String url) {
		boolean ok = true;
		if (soundManager != null) soundManager.stop();
		try {
			midlet.platformRequest(url);
		} catch (Throwable e) {
			ok = false;
		}
		changeState(3);
		return ok;
	}

	private volatile boolean running;

	public final void run() {
		running = true;
		handleState(0);

		while (!destroyed) {
			// Process pending background/foreground transitions
			while (pendingState != -1) {
				if (currentState != 1) {
					handleState(1);
					currentState = 1;
				}
				if (pendingState == 1) {
					pendingState = -1;
				}
				// State==2 (foreground): wait 750ms before resuming
				while (pendingState == 2 && isShown()) {
					int elapsed = (int)
						(System.currentTimeMillis()
						- pauseStartTime);
					if (elapsed < 750) {
						try { Thread.sleep(250); Thread.yield(); }
						catch (Exception ex) {}
					} else if (pendingState == 2) {
						pendingState = -1;
						handleState(2);
						currentState = 2;
						handleState(5);
					}
				}
			}

			// Check idle timeout
			if (idleLimit > 0) {
				long now = System.currentTimeMillis();
				if (!idleTriggered) {
					idleTriggered = lastTickTime > 0 && now - lastTickTime > idleLimit;
				}
				lastTickTime = now;
			}
			if (idleTriggered) {
				idleTriggered = false;
				changeState(1);
				showNotify();
			}

			if (isShown()) {
				long time = System.currentTimeMillis();
				if (resetTiming) {
					resetTiming = false;
					frameTime = minFrameTime;
				} else {
					frameTime = (int) (time - lastFrameTime);
					// Clamp frame time to prevent huge jumps after pause
					if (frameTime > maxFrameTime || frameTime < 0) {
						frameTime = maxFrameTime;
					}
					if (frameTime < minFrameTime) {
						int sleep = minFrameTime - frameTime;
						if (sleep < 10) sleep = 10;
						int delta = minFrameTime - frameTime;
						frameTime += delta;
						time += delta;
						try { Thread.sleep(sleep); }
						catch (Exception ex) {}
					}
				}

				lastFrameTime = time;
				update();
				if (destroyed) return;
				if (destroyed) return;
				if (isShown()) {
					rendering = repaintRequested;
					repaintRequested = false;
					// Re-apply full-screen mode once, 4 seconds after the canvas was shown
					if (fullScreenTimer != 0 && System.currentTimeMillis()
						- fullScreenTimer > 4000) {
						setFullScreenMode(false);
						setFullScreenMode(true);
						fullScreenTimer = 0;
					}
					repaintNow();
				}
			} else {
				try {
					Thread.sleep(100);
				} catch (Exception ex) {}
				resetTiming = true;
			}

			Thread.yield();
		}
	}

	// resource id of the room being loaded (GameScreen.runStage)
	static int roomId;
	// the soft keys trade sides (Glu-Softkey-Reverse): labels, key codes and the tags of strings 69 and 110
	static boolean softKeysSwapped;
}
