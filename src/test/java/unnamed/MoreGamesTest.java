/*
 * Walks the title's more-games item (index 5). Fire opens state 4, the right soft key cancels to
 * state 0, and fire then the left soft key confirm. The test waits for the exit to finish, then
 * checks the exit request and that the pending link is the one set.
 */
package unnamed;

import basic.BeginMidlet;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(InHost.class)
public class MoreGamesTest {
    @Test
    public void moreGamesAsksThenExitsWithItsLink() {
        Play.toMenu();
        MainMenuScreen.instance.setSelectIndex(5);
        Play.press(Play.FIRE);
        assertEquals(4, MainMenuScreen.state);
        Play.press(Play.RIGHT_SOFT);
        assertEquals(0, MainMenuScreen.state);
        Play.press(Play.FIRE);
        Play.press(Play.LEFT_SOFT);
        // Exit is complete once the MIDlet is exiting and no destroy is still pending.
        Play.waitFor("the end", new Play.Condition() {
            public boolean holds() {
                return BeginMidlet.exiting && !BeginMidlet.destroyPending;
            }
        });
        assertTrue(MainCanvas.exitRequested);
        assertEquals("http://localhost/more", Links.url);
        assertEquals(Links.url, Links.pendingLink);
    }
}
