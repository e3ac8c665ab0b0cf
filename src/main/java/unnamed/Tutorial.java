/*
 * Shows a message in a framed panel and holds play: show lays the text out and raises both flags,
 * draw paints the frame and text each frame, and update clears the flags on any key state other
 * than 0 and 1.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Graphics;

/**
 * A text panel over the map that holds the game until a key is pressed.
 */
public final class Tutorial {
    public static boolean active;
    public static boolean waiting;
    public static String text;
    private static TextBox box;

    public static void show(String message) {
        text = message;
        box = new TextBox();
        box.setTextColor(0xF7EC09);
        // The frame spans 10 to width - 10 and the text starts at 20, so wrapping at width - 40
        // leaves 10 pixels each side.
        box.layout(message, MainCanvas.screenWidth - 40, MainCanvas.screenHeight / 2, 0, 0, "", "");
        active = true;
        waiting = true;
    }

    public static void draw(Graphics g) {
        int y = MainCanvas.screenHeight / 4;
        UiKit.drawFrame(g, UiKit.cueFrame, 10, y - 10, MainCanvas.screenWidth - 20, MainCanvas.screenHeight / 2 + 20,
                true, UiKit.frameColor);
        box.paint(g, 20, y, 0);
    }

    public static void update() {
        BeginMidlet.updateInput();
        if (Input.keyState != 0 && Input.keyState != 1) {
            Input.clear();
            active = false;
            waiting = false;
        }
    }
}
