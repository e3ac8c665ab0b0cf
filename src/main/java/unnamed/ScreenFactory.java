package unnamed;

import basic.BeginMidlet;

/**
 * MainCanvas's name for ImageLoader, and the loader of a map's script.
 */
public final class ScreenFactory extends ImageLoader {
    /**
     * Loads the map script with the map screen as its handler and makes it the current map script.
     */
    public static GameHost create(String name, BeginMidlet midlet) {
        return Screen.getInstance().enterScript(name);
    }
}
