// Stand-in for the light-matrix part of the light-strip device SDK's GlyphMatrixUtils (the device
// can't be had): only what GlyphMatrixFrame and GlyphMatrixFrameWithMarquee call. Frames are
// length*length arrays, row by row, of brightness values. Letters are drawn with java.awt and a
// font the machine has: under Robolectric's default (legacy) graphics Canvas.drawText leaves the
// bitmap blank, and its native graphics have no library for Linux on Arm.
package com.taltato.ketchum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Range;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class GlyphMatrixUtils {

    private static final int LETTER_FONT_SIZE = 10;

    /**
     * One letter as a width*height array of 0 (off) and 1 (on), row by row. All letters of a text
     * share the height, so they stand on one baseline.
     */
    public static class LetterMatrix {
        final int width;
        final int height;
        final int[] pixels;

        LetterMatrix(int width, int height, int[] pixels) {
            this.width = width;
            this.height = height;
            this.pixels = pixels;
        }
    }


    /**
     * The image is fitted into the square at scale 100 (percent), turned clockwise by orientation
     * degrees about its centre and placed with its top left corner at x, y. Each light takes the
     * luminance of the pixel under it, weighted by alpha and mapped onto 0..brightness; reverse
     * inverts the luminance. A null image gives an empty layer. The callers always pass false for
     * the last flag, which this stand-in does not use.
     */
    public static int[] convertToGlyphMatrix(Bitmap image, int scale, int orientation, int brightness, int x, int y, boolean reverse, boolean flag) {
        int length = Common.getDeviceMatrixLength();
        int[] matrix = new int[length * length];
        if (image == null) return matrix;

        int width = image.getWidth();
        int height = image.getHeight();
        double factor = length * scale / 100.0 / Math.max(width, height);
        double centerX = width * factor / 2;
        double centerY = height * factor / 2;
        double cos = Math.cos(Math.toRadians(orientation));
        double sin = Math.sin(Math.toRadians(orientation));

        for (int row = 0; row < length; row++) {
            for (int col = 0; col < length; col++) {
                // Undo placement and turn for the centre of this light, then the scale.
                double dx = col + 0.5 - x - centerX;
                double dy = row + 0.5 - y - centerY;
                int sourceX = (int) Math.floor((dx * cos + dy * sin + centerX) / factor);
                int sourceY = (int) Math.floor((-dx * sin + dy * cos + centerY) / factor);
                if (sourceX < 0 || sourceY < 0 || sourceX >= width || sourceY >= height) continue;

                int color = image.getPixel(sourceX, sourceY);
                int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
                if (reverse) luminance = 255 - luminance;
                matrix[row * length + col] = luminance * Color.alpha(color) / 255 * brightness / 255;
            }
        }
        return matrix;
    }


    /**
     * Draws each letter of text on its own. style names the font family (a null style takes the
     * monospaced one).
     */
    public static List<LetterMatrix> getLetterConfigs(String text, Context context, String style) {
        Font font = new Font(style == null ? Font.MONOSPACED : style, Font.PLAIN, LETTER_FONT_SIZE);
        Graphics2D measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics metrics = measure.getFontMetrics(font);
        measure.dispose();
        int height = metrics.getAscent() + metrics.getDescent();

        List<LetterMatrix> letters = new ArrayList<>();
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            String letter = new String(Character.toChars(codePoint));
            i += letter.length();

            int width = Math.max(1, metrics.stringWidth(letter));
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setFont(font);
            graphics.setColor(java.awt.Color.WHITE);
            graphics.drawString(letter, 0, metrics.getAscent());
            graphics.dispose();

            int[] pixels = new int[width * height];
            for (int p = 0; p < pixels.length; p++) {
                pixels[p] = (image.getRGB(p % width, p / width) >>> 24) > 127 ? 1 : 0;
            }
            letters.add(new LetterMatrix(width, height, pixels));
        }
        return letters;
    }


    /**
     * The length of the whole text along its direction: the sum of the letter widths, or of their
     * heights when vertical.
     */
    public static int getLetterMaxLength(List<LetterMatrix> letters, boolean vertical) {
        int length = 0;
        for (LetterMatrix letter : letters) {
            length += vertical ? letter.height : letter.width;
        }
        return length;
    }


    public static int[] convertToGlyphMatrix(List<LetterMatrix> letters, int x, int y, boolean vertical, int brightness) {
        return convertToGlyphMatrix(letters, x, y, vertical, brightness, null);
    }


    /**
     * Lays the letters out from x, y, left to right (top to bottom when vertical), and lights
     * their pixels at brightness. A range keeps only the lights whose column (row when vertical)
     * lies within it, bounds included.
     */
    public static int[] convertToGlyphMatrix(List<LetterMatrix> letters, int x, int y, boolean vertical, int brightness, Range<Integer> range) {
        int length = Common.getDeviceMatrixLength();
        int[] matrix = new int[length * length];

        int left = x;
        int top = y;
        for (LetterMatrix letter : letters) {
            for (int p = 0; p < letter.pixels.length; p++) {
                int col = left + p % letter.width;
                int row = top + p / letter.width;
                if (letter.pixels[p] == 0 || col < 0 || row < 0 || col >= length || row >= length) continue;
                if (range != null && !range.contains(vertical ? row : col)) continue;
                matrix[row * length + col] = brightness;
            }
            if (vertical) {
                top += letter.height;
            } else {
                left += letter.width;
            }
        }
        return matrix;
    }
}
