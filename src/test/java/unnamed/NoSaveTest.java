/*
 * Continue with no save shows a message held in BeginMidlet's private field. After fire, the title
 * stays at menu state 0 with no active layer and no actors loaded.
 */
package unnamed;

import basic.BeginMidlet;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(InHost.class)
public class NoSaveTest {
    @Test
    public void continueWithoutASaveSaysSoAndTheTitleStays() throws Exception {
        Play.toMenu();
        // RIGHT moves the selection from index 0, which toMenu set, to continue.
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        Field f = BeginMidlet.class.getDeclaredField("message");
        f.setAccessible(true);
        assertEquals("\u6ca1\u6709\u5b58\u6863", f.get(BeginMidlet.getInstance()));
        Play.press(Play.FIRE);
        assertNull(BeginMidlet.getInstance().activeLayer);
        assertEquals(1101, BeginMidlet.getInstance().screenCode);
        assertSame(MainMenuScreen.instance, MainCanvas.topLayer());
        assertEquals(0, MainMenuScreen.state);
        // Actors stay null, so no game data was loaded.
        assertNull(BattleData.actors);
    }
}
