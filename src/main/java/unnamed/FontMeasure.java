/*
 * Finds how many blank pixel rows a font leaves above and below its glyphs. It draws every
 * character of a sample string white on black, each at the same spot, into an offscreen image one
 * glyph wide and one line high. It then scans the pixels from the top or from the bottom for the
 * first row that holds any ink. Each call builds and scans a new image, and nothing is cached
 * between calls.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontMeasure {
    private static String sampleChars =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                    "\u00c3\u2013\u00c3\u201e\u00c3\u2026" +
                    "abcdefghijklmnopqrstuvwxyz" +
                    "\u00c3\u00a5\u00c3\u00a4\u00c3\u00b6" +
                    "0123456789" +
                    "!#\u00e2\u201a\u00ac%&/()=?";


    public static int getTopOffset(Font font) {
        return (measure(font, 0));
    }


    public static int getBottomOffset(Font font) {
        return (measure(font, 1));
    }


    /**
     * A boundary of 0 scans from the top and returns the index of the first lit row; any other
     * value scans from the bottom and returns the number of blank rows under the last lit row.
     * Example: height 16 with ink in rows 3 to 13 gives 3 for the top and 16-1-13 = 2 for the
     * bottom; an image with no ink gives the full height either way.
     */
    private static int measure(Font font, int boundary) {
        int width = font.stringWidth("00");
        int height = font.getHeight();

        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();

        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, width, height);

        graphics.setColor(0xFFFFFF);
        graphics.setFont(font);

        // Drawing every glyph over the same spot collects the union of their shapes, so the scan
        // sees the tallest ascender and the deepest descender together.
        for (int i = 0; i < sampleChars.length(); i++) {
            graphics.drawSubstring(
                    sampleChars,
                    i,
                    1,
                    width / 2,
                    0,
                    Graphics.TOP | Graphics.HCENTER);
        }

        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);

        if (boundary == 0) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int color = pixels[y * width + x];
                    // Masking off the alpha byte lets any non-black colour count as ink, including
                    // antialiased edge pixels.
                    if ((color & 0x00FFFFFF) == 0) continue;
                    return (y);
                }
            }
            return (height);
        } else {
            for (int y = height - 1; y >= 0; y--) {
                for (int x = 0; x < width; x++) {
                    int color = pixels[y * width + x];
                    if ((color & 0x00FFFFFF) == 0) continue;
                    return (height - 1 - y);
                }
            }
            return (height);
        }
    }
}
