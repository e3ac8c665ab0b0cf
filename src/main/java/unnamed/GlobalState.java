package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Story progress that saves keep, and the images the battle shares with other screens.
 */
public final class GlobalState extends UiKit {
    public static byte chapter;
    public static byte stage;
    public static byte phase;
    public static String[] flagNames;
    public static int[] flagValues;
    public static String[] notes;
    public static Image[] fontImages;
    public static Image spBarImage;
    public static Image hpBarImage;
    public static Image statusImage;
    public static Image cachedImage;

    /**
     * The left width pixels of the bar image.
     */
    public static void drawBar(Graphics g, Image bar, int x, int y, int width) {
        if (bar != null) {
            Util.drawRegion(g, bar, x, y, 0, 0, width, bar.getHeight());
        }
    }
}
