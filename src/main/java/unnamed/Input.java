package unnamed;

/**
 * Keys newly pressed in this frame, copied from KeyState once a frame by BeginMidlet.updateInput.
 * 0 or 1 means no key.
 */
public class Input {
    public static int keyState;

    public static boolean isPressed(int mask) {
        return (keyState & mask) != 0;
    }

    public static void clear() {
        keyState = 0;
    }
}
