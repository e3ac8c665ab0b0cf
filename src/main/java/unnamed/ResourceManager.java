package unnamed;

import basic.BeginMidlet;

/**
 * Frees what the game holds when the frame loop has ended, and ends the MIDlet when an exit is
 * pending.
 */
public final class ResourceManager {
    public void release() {
        SoundPlayer.stop();
        ScriptManager.scripts.removeAllElements();
        if (BeginMidlet.destroyPending) {
            BeginMidlet.destroyPending = false;
            BeginMidlet.getInstance().notifyDestroyed();
        }
    }
}
