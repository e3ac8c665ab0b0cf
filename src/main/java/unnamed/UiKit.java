package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared frame, selection and border drawing, and the images they use.
 */
public class UiKit {
    public static Image cueFrame;
    public static Image yellowButton;
    public static Image[] arrows;
    public static Image selectorBack;
    public static int frameColor = 0x10203A;
    public static int highlightColor = 0x2F5515;
    public static String menuHelpText;

    /**
     * A w x h image of one colour at the given opacity (0..255).
     */
    public static Image createMaskImage(int w, int h, int color, int alpha) {
        int[] argb = new int[w * h];
        int pixel = (alpha << 24) | (color & 0xFFFFFF);
        for (int i = 0; i < argb.length; i++) {
            argb[i] = pixel;
        }
        return Image.createRGBImage(argb, w, h, true);
    }

    /**
     * Fills the box in the given colour when fill is set, then draws the frame image's edge
     * around it (a plain line without the image).
     */
    public static void drawFrame(Graphics g, Image frame, int x, int y, int w, int h, boolean fill, int color) {
        if (fill) {
            g.setColor(color);
            g.fillRect(x, y, w, h);
        }
        drawBorder(g, x, y, w, h, frame != null, false);
    }

    public static void fillSelection(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /**
     * A light outline, doubled when thick is set; inset draws it two pixels inside the box.
     */
    public static void drawBorder(Graphics g, int x, int y, int w, int h, boolean thick, boolean inset) {
        if (inset) {
            x += 2;
            y += 2;
            w -= 4;
            h -= 4;
        }
        g.setColor(0xC8B560);
        g.drawRect(x, y, w - 1, h - 1);
        if (thick) {
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
        }
    }
}
