/*
 * Walks the title's exit item (index 6). Fire opens state 5, and the right soft key backs out to
 * state 0. The left soft key then moves on to state 4, and a second left soft key ends the game.
 * The test waits for the exit to finish and checks the exit request and the link that was set.
 */
package unnamed;

import basic.BeginMidlet;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(InHost.class)
public class ExitTest {
    @Test
    public void exitAsksThenEndsThroughTheScriptsLinkPrompt() {
        Play.toMenu();
        MainMenuScreen.instance.setSelectIndex(6);
        Play.press(Play.FIRE);
        assertEquals(5, MainMenuScreen.state);
        Play.press(Play.RIGHT_SOFT);
        assertEquals(0, MainMenuScreen.state);
        Play.press(Play.FIRE);
        Play.press(Play.LEFT_SOFT);
        // Confirming once does not end the game; it moves to the link prompt in state 4.
        assertEquals(4, MainMenuScreen.state);
        Play.press(Play.LEFT_SOFT);
        Play.waitFor("the end", new Play.Condition() {
            public boolean holds() {
                return BeginMidlet.exiting && !BeginMidlet.destroyPending;
            }
        });
        assertTrue(MainCanvas.exitRequested);
        assertEquals("http://localhost/end", Links.url);
    }
}
