/*
 * Tests two ways into a new game. One is Play.newGame accepting the default name. The other
 * declines it and types a name into a TextBox. Both must end on map1, with the party and player
 * name in place.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(InHost.class)
public class NewGameTest {
    @Test
    public void aNewGameStartsOnTheFirstMapWithTheParty() {
        Play.newGame();
        assertEquals("\u963f\u5c14\u6c99\u6587", BeginMidlet.playerName);
        assertEquals("map1", BattleData.mapName);
        // A new party has two entries, and tank 0 is crewed by index 0.
        assertEquals(2, BattleData.partyOrder.length);
        assertEquals(0, BattleData.tanks[0].crewIndex);
    }

    @Test
    public void declinedTheDefaultNameThePlayerTypesOne() {
        Play.toMenu();
        Play.press(Play.FIRE);
        assertEquals(1, MainMenuScreen.state);
        Play.press(Play.DOWN);
        Play.press(Play.UP);
        // Down then up must bring the private cursor back to 0; it is read by reflection.
        assertEquals(0, ((Number) Play.field(MainMenuScreen.instance, "menuCursor")).intValue());
        // Down again selects the second choice, which declines the default name.
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        final Display display = Display.getDisplay(BeginMidlet.getInstance());
        Play.waitFor("the name box", new Play.Condition() {
            public boolean holds() {
                return display.getCurrent() instanceof javax.microedition.lcdui.TextBox;
            }
        });
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) display.getCurrent();
        box.setString("Tom");
        // A null command is passed, and the test expects this to accept the typed text.
        BeginMidlet.getInstance().commandAction(null, box);
        Play.waitFor("the tutorial", new Play.Condition() {
            public boolean holds() {
                // The canvas must be back, the tutorial waiting and the game not paused, or the
                // FIRE below could be lost.
                return display.getCurrent() == BeginMidlet.canvas && Tutorial.waiting && !BeginMidlet.paused;
            }
        });
        Play.press(Play.FIRE);
        Play.onMap();
        assertEquals("Tom", BeginMidlet.playerName);
        assertEquals("map1", BattleData.mapName);
        // No prompt layer is left once the map is reached.
        assertTrue(BeginMidlet.getInstance().activeLayer == null);
    }
}
