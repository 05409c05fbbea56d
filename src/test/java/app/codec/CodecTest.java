/*
 * Round-trips images through the PNG and BMP code and checks the pixels that come back. Each test
 * builds pixels or file bytes by hand, decodes them with the app's decoders, and for PNG output
 * also reads the result with ImageIO as an independent check. greyPng assembles a minimal
 * greyscale PNG (signature, IHDR, one zlib-compressed IDAT, empty IEND) so the decoder can be fed
 * unusual layouts, such as interlacing and 16-bit samples, that the encoder does not produce.
 */
package app.codec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class CodecTest {

    @Test
    void pngEncodedThenDecodedGivesTheSamePixels() throws Exception {
        // Both images are 3 x 2, six pixels in row order; the second is filled by the loop below.
        int[][] images = {{0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF, 0x000000, 0x123456}, new int[6]};
        for (int i = 0; i < 6; i++)
            images[1][i] = i * 40 << 16 | i * 7 << 8 | 255 - i * 30;
        for (int[] pixels : images) {
            Bitmap image = new Bitmap(3, 2, false);
            System.arraycopy(pixels, 0, image.pixels, 0, 6);
            byte[] png = new PngEncoder().encode(image);
            // The first check uses the app's own decoder; the ImageIO read below confirms that
            // another reader sees the same pixels.
            assertArrayEquals(pixels, ImageDecoder.createDecoder((short) 6).decode(png, 0).expand().pixels);
            BufferedImage read = ImageIO.read(new ByteArrayInputStream(png));
            // Index 5 is x 2, y 1 in a row-major 3 x 2 image; getRGB puts alpha in the top byte,
            // so it is masked off before the comparison.
            assertEquals(pixels[5], read.getRGB(2, 1) & 0xFFFFFF);
        }
    }

    @Test
    void pngOfAnImageWithAlphaKeepsItsTransparency() throws Exception {
        int[] pixels = {0x80FF0000, 0x00000000, 0xFF00FF00, 0x400000FF, 0xFFFFFFFF, 0xC0123456};
        Bitmap image = new Bitmap(3, 2, true);
        System.arraycopy(pixels, 0, image.pixels, 0, 6);
        byte[] png = new PngEncoder().encode(image);
        assertArrayEquals(pixels, new PngSignature().decode(png, 0).expand().pixels);
        BufferedImage read = ImageIO.read(new ByteArrayInputStream(png));
        // Index 3 is x 0, y 1; the comparison is unmasked, so the alpha byte 0x40 must survive the
        // encoding.
        assertEquals(pixels[3], read.getRGB(0, 1));
    }

    @Test
    void bmpDecodedAndConvertedToPng() {
        // 2 x 2, 24 bits, rows bottom-up, each padded to 4 bytes
        byte[] bmp = new byte[14 + 40 + 16];
        bmp[0] = 'B';
        bmp[1] = 'M';
        // From byte 14, little-endian: header size 40, width 2, height 2, then one plane in the
        // low half and 24 bits per pixel in the high half of the last word.
        int[] header = {40, 2, 2, 1 | 24 << 16};
        for (int i = 0; i < header.length; i++)
            for (int b = 0; b < 4; b++)
                bmp[14 + i * 4 + b] = (byte) (header[i] >> 8 * b);
        // Each pixel is blue, green, red, and each row ends with two padding bytes. The bottom row
        // comes first, so 3, 2, 1 is 0x010203 at the bottom left, and the expected array starts
        // with the top row, 0x070809.
        byte[] rows = {3, 2, 1, 6, 5, 4, 0, 0, 9, 8, 7, 12, 11, 10, 0, 0};
        System.arraycopy(rows, 0, bmp, 54, rows.length);
        Bitmap image = new BmpDecoder().decode(bmp, 0);
        assertArrayEquals(new int[] {0x070809, 0x0A0B0C, 0x010203, 0x040506}, image.expand().pixels);
        byte[] png = new PngEncoder().encode(bmp, 0, (short) -1);
        assertArrayEquals(image.expand().pixels, new PngSignature().decode(png, 0).expand().pixels);
    }

    // A greyscale PNG (colour type 0) of the given rows, each row led by its filter byte.
    private static byte[] greyPng(int width, int height, int bitDepth, int interlace, byte[] rows) throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(zipped)) {
            out.write(rows);
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[] {(byte) bitDepth, 0, 0, 0, (byte) interlace});
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        String[] types = {"IHDR", "IDAT", "IEND"};
        byte[][] data = {header.toByteArray(), zipped.toByteArray(), {}};
        for (int i = 0; i < 3; i++) {
            // ISO-8859-1 maps each byte to one char and back unchanged, so joining type and data
            // keeps their bytes. The CRC covers type and data, while the length counts the data
            // only.
            byte[] chunk = (types[i] + new String(data[i], "ISO-8859-1")).getBytes("ISO-8859-1");
            CRC32 crc = new CRC32();
            crc.update(chunk);
            out.writeInt(data[i].length);
            out.write(chunk);
            out.writeInt((int) crc.getValue());
        }
        return png.toByteArray();
    }

    @Test
    void interlacedOneBitPngWithPaddedPassRowsIsDecoded() throws Exception {
        // 3 x 1, white black white: pass 1 holds x 0, pass 4 x 2 and pass 6 x 1, each one pixel and
        // seven padding bits.
        byte[] png = greyPng(3, 1, 1, 1, new byte[] {0, (byte) 0x80, 0, (byte) 0x80, 0, 0});
        // Each pass row is a filter byte 0 and one data byte; 0x80 sets the first bit, giving
        // index 1, and the zero byte of pass 6 makes x 1 black.
        assertArrayEquals(new byte[] {1, 0, 1}, new PngSignature().decode(png, 0).indices);
    }

    @Test
    void sixteenBitGreyPngWithSubFilterKeepsItsValues() throws Exception {
        // Samples 0x1234 and 0x5678, sub-filtered two bytes back; the high bytes are kept.
        byte[] png = greyPng(2, 1, 16, 0, new byte[] {1, 0x12, 0x34, 0x44, 0x44});
        // Sub adds the byte two places back: 0x44 + 0x12 = 0x56 and 0x44 + 0x34 = 0x78, restoring
        // 0x1234 and 0x5678.
        assertArrayEquals(new byte[] {0x12, 0x56}, new PngSignature().decode(png, 0).indices);
    }
}
