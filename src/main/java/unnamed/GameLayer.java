package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One layer of MainCanvas's stack. mode is 1 while playing and 3 while a screen loads.
 */
public class GameLayer {
    public static int mode = 1;
    public static int lastMode;
    public boolean visible = true;
    public boolean ready;
    public boolean tickable;

    public void render(Graphics g) {
    }

    public void update() {
    }

    public void tick() {
    }

    public static void drawBar(Graphics g, int x, int y, int w, int h, int fill) {
        g.setColor(0x6FBF2F);
        g.fillRect(x, y, Math.min(fill, w), h);
    }
}
