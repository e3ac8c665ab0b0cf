/*
 * Tests how the map reacts to losing and regaining the screen, by canvas hide and show or by the
 * MIDlet's pause and start. Keys and music stop, and on return one prompt layer holds the frames
 * until fire, after which the map music plays again. onMap reuses a map left by an earlier test.
 * On the title or another screen code, play goes on with no prompt.
 */
package unnamed;

import basic.BeginMidlet;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(InHost.class)
public class PauseTest {
    private static void onMap() {
        // A new game is skipped when an earlier test already left the game on the map.
        if (BeginMidlet.getInstance().screenCode != 1201) {
            Play.newGame();
            Play.press(Play.FIRE);
        }
    }

    private static void resumed() {
        Play.press(Play.FIRE);
        assertNull(BeginMidlet.getInstance().activeLayer);
        assertFalse(MainCanvas.paused);
        Play.waitFor("the music", new Play.Condition() {
            public boolean holds() {
                return "/sound/map.mid".equals(SoundPlayer.playing);
            }
        });
    }

    @Test
    public void hidingTheMapPausesItAndShowingItAsksOnceBeforePlayGoesOn() {
        onMap();
        // A soft key is pressed but never released, so the zero key state afterwards shows that
        // hiding clears held keys.
        Play.canvas().keyPressed(-6);
        Play.canvas().hideNotify();
        assertTrue(BeginMidlet.paused);
        assertEquals(0, KeyState.state);
        assertNull(SoundPlayer.playing);
        Play.canvas().showNotify();
        GameLayer prompt = BeginMidlet.getInstance().activeLayer;
        assertNotNull(prompt);
        assertFalse(BeginMidlet.paused);
        // A second show must not stack a second prompt.
        Play.canvas().showNotify();
        assertSame(prompt, BeginMidlet.getInstance().activeLayer);
        long frame = MainCanvas.frameCount;
        Play.sleep(300);
        // No frame runs in 300 ms while the prompt is up.
        assertEquals(frame, MainCanvas.frameCount);
        resumed();
    }

    /** What the host does when its window is minimized and restored. */
    private static void midlet(String method) throws Exception {
        // pauseApp and startApp are protected, so they are called by reflection, as the host calls
        // them.
        java.lang.reflect.Method m = BeginMidlet.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(BeginMidlet.getInstance());
    }

    @Test
    public void theMidletStartedAgainAfterAPauseAsksThenPlays() throws Exception {
        onMap();
        midlet("pauseApp");
        assertTrue(BeginMidlet.paused);
        midlet("startApp");
        // This gives startApp time to put up the prompt.
        Play.sleep(300);
        assertNotNull(BeginMidlet.getInstance().activeLayer);
        assertFalse(BeginMidlet.paused);
        resumed();
    }

    @Test
    public void theTitleAndThePurchasePromptGoOnWithoutAsking() {
        onMap();
        Play.hold();
        // The loop is held so no frame acts on the switched code. The code is put back after the
        // show.
        BeginMidlet.getInstance().screenCode = 1901;
        Play.canvas().hideNotify();
        Play.canvas().showNotify();
        BeginMidlet.getInstance().screenCode = 1201;
        assertNull(BeginMidlet.getInstance().activeLayer);
        assertFalse(BeginMidlet.paused);
        Play.toMenu();
        Play.canvas().hideNotify();
        Play.canvas().showNotify();
        assertNull(BeginMidlet.getInstance().activeLayer);
        assertFalse(BeginMidlet.paused);
    }
}
