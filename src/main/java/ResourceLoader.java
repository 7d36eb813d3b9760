/*
 * Serves resources packed into one byte buffer per bank, addressed by ids whose low 10 bits pick
 * the entry and whose higher bits pick the bank. selectBank loads a bank file on demand through
 * readIndex, which fills the per-entry sizes, the sound type bytes and the data buffer; every
 * accessor then finds an entry by summing the sizes before it. Images can be decoded with a
 * substituted palette, and sprite sheets are decoded from a column-wise table of per-sprite fields
 * into ImageSprites that share one Image. All state is static and shared, so switching between
 * non-zero banks re-reads the bank file.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
   private static ResourceLoader instance;
   private static int loadedBank = -1;
   static int[] sizes;
   private static byte[] data;
   protected static byte[] soundTypes;
   private static boolean[] flagsTable;
   private static int headerSize;

   private ResourceLoader() {
   }

   public static ImageSprite[] loadSprites(int id) {
      return decodeSprites(id, null);
   }

   public static ImageSprite[] decodeSprites(int id, byte[] palette) {
      ImageSprite[] sprites;

      try {
         DataInputStream stream = openStream(id);
         // Header: image id, one skipped byte, the size of the rest of the header (counting the
         // next four bytes), a field mask and a count word.
         char imageId = stream.readChar();
         stream.readByte();
         byte[] table = new byte[stream.readShort() - 4];
         char fieldMask = stream.readChar();
         char countWord = stream.readChar();
         stream.readFully(table);
         if (flagsTable == null) {
            flagsTable = new boolean[17];
         }

         // Only the low 12 bits of the count word hold the sprite count.
         int count = countWord & 4095;

         for(int bit = 0; bit < 16; ++bit) {
            // A cleared mask bit means set: bits 0-2 say whether each field group is present, and
            // from bit 5 on, one bit per present field says it is two bytes wide.
            flagsTable[bit] = (fieldMask >> bit & 1) == 0;
         }

         // width in bytes of each of the ten fields: 0 = absent, 1 = byte, 2 = short
         int wideFlag = 5;
         int field = 0;
         int[] widths = new int[10];

         // Group 0 has two fields (the source offset) and groups 1 and 2 have four each, matching
         // ImageSprite.load's order; wideFlag advances only for fields of present groups.
         for(int group = 0; group < 3; ++group) {
            for(int n = 0; n < (group != 0 ? 4 : 2); ++n) {
               widths[field++] = flagsTable[group] ? (flagsTable[wideFlag++] ? 2 : 1) : 0;
            }
         }

         Image image = createImage(imageId, palette);
         short[] values = new short[10];
         ImageSprite[] result = new ImageSprite[count];

         for(int sprite = 0; sprite < count; ++sprite) {
            result[sprite] = new ImageSprite(image);
            int offset = 0;

            for(int valueIndex = 0; valueIndex < values.length; ++valueIndex) {
               int value = 0;
               int shift;
               if ((shift = widths[valueIndex] - 1) >= 0) {
                  // The table is column-major: each field stores all sprites' values back to back,
                  // so this sprite's value sits at the column start plus sprite times width, and
                  // offset then jumps to the next column. Example: with 3 sprites, field 0 one
                  // byte and field 1 two bytes, sprite 1 reads field 0 at 1 and field 1 at 3 + 2 =
                  // 5.
                  int pos = offset + (sprite << shift);
                  if (shift == 0) {
                     value = table[pos];
                     // Offsets and crop values (fields 0, 1, 6 and 7) stay sign-extended; the
                     // other one-byte fields are unsigned.
                     if (valueIndex > 1 && valueIndex != 6 && valueIndex != 7) {
                        value &= 255;
                     }
                  } else {
                     // Two-byte values are big-endian and become signed when cast to short.
                     value = (table[pos] & 255) << 8 | table[pos + 1] & 255;
                  }

                  offset = pos + (count - sprite << shift);
               }

               values[valueIndex] = (short)value;
            }

            result[sprite].load(values);
         }

         sprites = result;
      } catch (Exception e) {
         // Any read failure gives null rather than a partial array.
         sprites = null;
      }

      return sprites;
   }

   public static Image loadImage(int id) {
      return createImage(id, null);
   }

   private static Image createImage(int id, byte[] palette) {
      selectBank(id);
      int index = id & 1023;
      int offset = getOffset(index);
      // The palette is swapped into the shared buffer only for decoding and then swapped back,
      // which restores both the buffer and the caller's palette array.
      swapBytes(data, offset, palette);
      Image image = Image.createImage(data, offset, sizes[index]);
      swapBytes(data, offset, palette);
      return image;
   }

   private static void swapBytes(byte[] bytes, int offset, byte[] palette) {
      if (palette != null) {
         DataInputStream stream = wrapStream(bytes, offset, bytes.length - offset);

         try {
            findChunkSize(stream);
            int i = 0;
            // headerSize now points at the palette chunk's data; those bytes, and the four after
            // them that loadPalette also reads, are exchanged one for one with the palette array.
            int pos = offset + headerSize;

            while(i < palette.length) {
               byte previous = bytes[pos];
               bytes[pos++] = palette[i];
               palette[i++] = previous;
            }
         } catch (Exception e) {
         }
      }
   }

   public static byte[] loadPalette(int id) {
      byte[] bytes = null;
      // Returns the palette chunk's data plus the four bytes after it, or null when image data
      // comes first or reading fails.
      DataInputStream stream = openStream(id);

      try {
         int size;
         if ((size = findChunkSize(stream)) >= 0) {
            bytes = new byte[size + 4];
            stream.readFully(bytes);
         }
      } catch (Exception e) {
      }

      return bytes;
   }

   // walks the PNG chunks up to PLTE (returns its length) or IDAT (returns -1)
   private static int findChunkSize(DataInputStream stream) throws IOException {
      stream.skip(8L);
      // headerSize counts the bytes consumed from the start: 8 for the signature, 8 for each chunk
      // header, and length plus 4 for each skipped chunk. After the signature and a 13-byte first
      // chunk, it is 41 when the next chunk matches.
      headerSize = 8;

      while(true) {
         int length = stream.readInt();
         int type = stream.readInt();
         headerSize += 8;
         if (1347179589 == type) {
            return length;
         }

         if (1229278788 == type) {
            return -1;
         }

         stream.skip(length + 4);
         headerSize += length + 4;
      }
   }

   public static byte[] loadRaw(int id) {
      selectBank(id);
      int index = id & 1023;
      byte[] bytes = new byte[sizes[index]];
      System.arraycopy(data, getOffset(index), bytes, 0, bytes.length);
      return bytes;
   }

   public static DataInputStream openStream(int id) {
      selectBank(id);
      int index = id & 1023;
      return wrapStream(data, getOffset(index), sizes[index]);
   }

   /**
    * Linear prefix sum: sizes {10, 20, 5} put entry 2 at offset 30.
    */
   private static int getOffset(int index) {
      int offset = 0;

      while(--index >= 0) {
         offset += sizes[index];
      }

      return offset;
   }

   private static void selectBank(int id) {
      int bank;
      // Bank 0 is whatever readIndex was last given directly and is never reloaded here; any other
      // bank is read from the resource /RP followed by the bank number.
      if ((bank = id >> 10) != 0 && bank != loadedBank) {
         // Drops the current bank's arrays before the next one is read.
         readIndex(null);
         if (bank > 0) {
            try {
               StringBuffer buffer;
               (buffer = new StringBuffer(8)).append('/');
               buffer.append("RP");
               buffer.append(bank);
               String path = buffer.toString();
               if (instance == null) {
                  instance = new ResourceLoader();
               }

               DataInputStream stream;
               readIndex(stream = new DataInputStream(instance.getClass().getResourceAsStream(path)));
               stream.close();
            } catch (Exception e) {
            }
         }

         // Recorded even when loading failed, so the same bank is not tried again.
         loadedBank = bank;
      }
   }

   public static boolean readIndex(DataInputStream stream) {
      sizes = null;
      soundTypes = null;
      data = null;
      if (stream == null) {
         loadedBank = -1;
         return false;
      }

      // Direct calls mark the content as bank 0; selectBank overwrites this with its own bank
      // number afterwards.
      loadedBank = 0;
      boolean loaded;

      try {
         // each size entry is 2 or 4 bytes wide
         int entryWidth = (1 + (stream.read() & 1)) << 1;
         char count = stream.readChar();
         byte[] entries = new byte[entryWidth * count];
         stream.readFully(entries);
         sizes = new int[count];
         int pos = 0;

         for(int n = 0; n < count; ++n) {
            for(int b = entryWidth - 1; b >= 0; --b) {
               sizes[n] |= (255 & entries[pos++]) << (b << 3);
            }
         }

         // One sound type byte per entry follows the sizes, then an int length and the data
         // itself.
         soundTypes = new byte[count];
         stream.readFully(soundTypes);
         data = new byte[stream.readInt()];
         stream.readFully(data);
         loaded = true;
      } catch (Exception e) {
         loaded = false;
      }

      return loaded;
   }

   public static ActorLayer getGroup(int id) {
      return ActorLayer.forGroup(id);
   }

   private static DataInputStream wrapStream(byte[] bytes, int offset, int length) {
      return new DataInputStream(new ByteArrayInputStream(bytes, offset, length));
   }

}
