/*
 * Loads text resources and draws parts of images: readText and split prepare strings, and
 * drawDigits draws a number by copying cells of a digit strip through drawRegion, which clips each
 * source rectangle to the image before drawing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {
    /**
     * A UTF-8 text resource without carriage returns, or null when it is missing.
     */
    public static String readText(String path) throws IOException {
        // A missing resource gives null here rather than an exception, so callers must check the
        // result.
        InputStream in = TextRenderer.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        StringBuffer text = new StringBuffer();
        int c;
        while ((c = reader.read()) != -1) {
            if (c != '\r') {
                text.append((char) c);
            }
        }
        reader.close();
        return text.toString();
    }

    /**
     * Empty parts are kept: split("a,,b", ',') gives "a", "", "b", a trailing separator gives a
     * trailing "", and a string without sep comes back alone.
     */
    public static String[] split(String s, char sep) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(sep, start)) >= 0) {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Draws the digits of |value| from a strip of ten equal cells and returns the width drawn.
     */
    public static int drawDigits(Graphics g, Image digits, int value, int x, int y, int charW) {
        String text = String.valueOf(Math.abs(value));
        for (int i = 0; i < text.length(); i++) {
            // Digit d is copied from x = d * charW, so with charW 8 a 3 comes from columns 24 to
            // 31; no sign is drawn.
            drawRegion(g, digits, x + i * charW, y, (text.charAt(i) - '0') * charW, 0, charW, digits.getHeight());
        }
        return text.length() * charW;
    }

    public static void drawRegion(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h) {
        if (img == null) {
            return;
        }
        // With a 50-wide image, sx 45 and w 10, only 5 columns are drawn; nothing is drawn once w
        // or h falls to zero or below.
        w = Math.min(w, img.getWidth() - sx);
        h = Math.min(h, img.getHeight() - sy);
        if (w > 0 && h > 0) {
            g.drawRegion(img, sx, sy, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
