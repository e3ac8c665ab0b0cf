/*
 * Checks that once the title menu is reached, the display shows BeginMidlet.canvas, the screen
 * code is 1101, and MainMenuScreen.instance is the canvas's top layer.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(InHost.class)
public class StartTest {
    @Test
    public void theMidletShowsTheTitleOnItsCanvas() {
        Play.toMenu();
        assertSame(BeginMidlet.canvas, Display.getDisplay(BeginMidlet.getInstance()).getCurrent());
        assertEquals(1101, BeginMidlet.getInstance().screenCode);
        assertSame(MainMenuScreen.instance, MainCanvas.topLayer());
    }
}
