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
        // the track asked for, also when the device cannot play it
        playing = name;
        try {
            InputStream in = SoundPlayer.class.getResourceAsStream(name);
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.setLoopCount(loops);
            player.start();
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
