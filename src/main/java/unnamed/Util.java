/*
 * Shared dice, and thin wrappers that pass drawing on to TextRenderer.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Util {
    public static Random random = new Random();

    /**
     * Both ends are included.
     */
    public static int random(int min, int max) {
        // random(3, 5) draws nextInt(3) and gives 3, 4 or 5; max below min makes the bound zero or
        // negative, which nextInt rejects.
        return min + random.nextInt(max - min + 1);
    }

    public static void drawRegion(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h) {
        TextRenderer.drawRegion(g, img, x, y, sx, sy, w, h);
    }

    public static void drawNumber(Graphics g, Image digits, int value, int x, int y, int charW) {
        TextRenderer.drawDigits(g, digits, value, x, y, charW);
    }
}
