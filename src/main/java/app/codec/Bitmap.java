package app.codec;

/**
 * Decoded image: type 0 is true colour (pixels hold 0xAARRGGBB, alpha only when
 * hasAlpha), type 1 indexed into the red, green, blue (and alpha) palette, type 2
 * grey levels (indices into a grey palette, or pixels holding grey | alpha << 16
 * when hasAlpha).
 */
public class Bitmap {

   /**
    * type selects which arrays are in use: pixels for true colour and for grey with alpha, indices
    * for indexed and for grey without alpha.
    */
   public int width, height, type, bitDepth;
   public boolean hasAlpha;
   public int[] pixels;
   public byte[] indices;
   public byte[] red, green, blue, alpha;

   /** True colour. */
   public Bitmap(int width, int height, boolean hasAlpha) {
      this.width = width;
      this.height = height;
      this.hasAlpha = hasAlpha;
      bitDepth = 8;
      pixels = new int[width * height];
   }

   /** Grey levels of the given bit depth. */
   public Bitmap(int width, int height, int bitDepth, boolean hasAlpha) {
      this(width, height, hasAlpha);
      type = 2;
      this.bitDepth = bitDepth;
      if (!hasAlpha) {
         // Grey without alpha keeps indices, so the pixel array made by the true-colour
         // constructor is dropped.
         pixels = null;
         indices = new byte[width * height];
         int levels = 1 << bitDepth;
         red = new byte[levels];
         for (int i = 0; i < levels; i++)
            red[i] = (byte)(i * 255 / (levels - 1));
         // One shared array, so a write to any of the three entries changes all of them.
         green = blue = red;
      }
   }

   /** Indexed colour; alpha may be null. */
   public Bitmap(int width, int height, int bitDepth, byte[] red, byte[] green, byte[] blue, byte[] alpha) {
      this.width = width;
      this.height = height;
      this.bitDepth = bitDepth;
      type = 1;
      this.red = red;
      this.green = green;
      this.blue = blue;
      this.alpha = alpha;
      hasAlpha = alpha != null;
      indices = new byte[width * height];
   }

   /** Cuts the palette to its first size entries. */
   public final void setPaletteSize(int size) {
      red = resize(red, size);
      green = resize(green, size);
      blue = resize(blue, size);
      // A null alpha palette stays null.
      alpha = resize(alpha, size);
   }

   /**
    * The same image in its most compact form: a true-colour image, or grey levels
    * with alpha, of at most 256 colours becomes indexed; grey levels with alpha
    * beyond that become true colour. Other images are returned as they are.
    */
   public final Bitmap convert() {
      if (type == 1 || (type == 2 && !hasAlpha))
         return this;
      // For true colour this is the same object, so argb is this image's own pixel array.
      int[] argb = expand().pixels;
      int[] colors = new int[256];
      int count = 0;
      byte[] map = new byte[argb.length];
      java.util.HashMap<Integer, Integer> seen = new java.util.HashMap<Integer, Integer>();
      for (int i = 0; i < argb.length; i++) {
         Integer index = seen.get(argb[i]);
         if (index == null) {
            // A 257th distinct colour ends the search: true colour stays as it is, grey with alpha
            // becomes true colour.
            if (count == 256)
               return type == 0 ? this : expand();
            seen.put(argb[i], index = count);
            colors[count++] = argb[i];
         }
         // Indices up to 255 wrap to negative bytes; readers mask them with 0xFF.
         map[i] = (byte)index.intValue();
      }
      // Smallest depth that holds every index: 3 colours give 2 bits, 17 give 8.
      int depth = count <= 2 ? 1 : count <= 4 ? 2 : count <= 16 ? 4 : 8;
      Bitmap result = new Bitmap(width, height, depth, new byte[count], new byte[count], new byte[count],
            hasAlpha ? new byte[count] : null);
      for (int i = 0; i < count; i++) {
         result.red[i] = (byte)(colors[i] >> 16);
         result.green[i] = (byte)(colors[i] >> 8);
         result.blue[i] = (byte)colors[i];
         if (hasAlpha)
            result.alpha[i] = (byte)(colors[i] >>> 24);
      }
      result.indices = map;
      return result;
   }

   /** The same image as 8-bit true colour. */
   public final Bitmap expand() {
      if (type == 0)
         return this;
      Bitmap result = new Bitmap(width, height, hasAlpha);
      for (int i = 0; i < result.pixels.length; i++) {
         if (indices == null) {
            int grey = pixels[i] & 0xFF;
            // Grey alpha moves from bits 16 to 23 up to the top byte: 0xFF80 becomes 0xFF808080.
            result.pixels[i] = (pixels[i] >>> 16 & 0xFF) << 24 | grey << 16 | grey << 8 | grey;
         } else {
            int index = indices[i] & 0xFF;
            result.pixels[i] = (red[index] & 0xFF) << 16 | (green[index] & 0xFF) << 8 | blue[index] & 0xFF
                  | (alpha == null ? 0 : (alpha[index] & 0xFF) << 24);
         }
      }
      return result;
   }

   private static byte[] resize(byte[] values, int size) {
      // Returns the same array when nothing changes; a longer size pads with zero bytes.
      if (values == null || values.length == size)
         return values;
      byte[] result = new byte[size];
      System.arraycopy(values, 0, result, 0, Math.min(size, values.length));
      return result;
   }
}
