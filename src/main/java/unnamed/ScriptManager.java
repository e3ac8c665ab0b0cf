package unnamed;

import java.util.Vector;

/**
 * The map scripts entered so far, newest last, each as a ScreenPair of its own script and the
 * one that was current before it.
 */
public final class ScriptManager {
    public static String loadMapScriptName = "";
    public static Vector scripts = new Vector();

    public ScriptManager() {
        if (scripts == null) {
            scripts = new Vector();
        }
    }

    public static ScreenPair current() {
        if (scripts.size() == 0) {
            return null;
        }
        return (ScreenPair) scripts.lastElement();
    }
}
