package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one MIDI resource at a time.
 */
public final class SoundPlayer {
    private static Player player;
    public static String playing;

    /**
     * loops -1 repeats for ever.
     */
    public static void play(String name, int loops) {
        stop();
        if (name == null) {
            return;
        }
        try {
            InputStream in = SoundPlayer.class.getResourceAsStream(name);
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.setLoopCount(loops);
            player.start();
            playing = name;
        } catch (Exception e) {
            Logger.log("no sound " + name);
        }
    }

    public static void stop() {
        playing = null;
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
    }
}
