package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Raw key latch. MainCanvas.keyPressed sets bit 1 << i for the key held in keyCodes[i] and
 * keyReleased clears it again; bit 0 marks that a key was released.
 */
public final class KeyState {
    public static int state;
    public static int[] keyCodes = {0, Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3,
            Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9,
            Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE, -6, -7};

    public static void reset() {
        state = 0;
    }
}
