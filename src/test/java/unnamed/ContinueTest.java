/*
 * Checks the title's continue item twice. With no save yet, it leaves the title and menu state 0
 * as they were. After a new game in which a box is opened, the camera is moved and the two soft
 * keys are pressed, continuing must restore the map, camera, boxes and player name.
 */
package unnamed;

import basic.BeginMidlet;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;

@RunWith(InHost.class)
public class ContinueTest {
    @Test
    public void continueLoadsTheSavedMapWithItsBoxesAndWithoutASaveTheMenuStays() {
        Play.toMenu();
        MainMenuScreen.instance.setSelectIndex(MainMenuScreen.continueIndex);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        assertEquals(1101, BeginMidlet.getInstance().screenCode);
        assertEquals(null, BeginMidlet.getInstance().activeLayer);
        assertEquals(0, MainMenuScreen.state);
        Play.newGame();
        Play.press(Play.FIRE);
        Play.hold();
        Box box = (Box) BattleData.boxes.elementAt(1);
        // Encounters are turned off so that the resumed frames cannot start a battle before the
        // keys are pressed.
        Screen.getInstance().encounterRate = 0;
        BattleData.camera.x = 70;
        BattleData.camera.y = 100;
        box.setState(1);
        Play.go();
        Play.press(Play.LEFT_SOFT);
        Play.press(Play.RIGHT_SOFT);
        Play.toMenu();
        // The map name is blanked, so the "map1" check below can only pass if continue loaded it
        // again.
        BattleData.mapName = "";
        MainMenuScreen.instance.setSelectIndex(MainMenuScreen.continueIndex);
        Play.press(Play.FIRE);
        Play.onMap();
        assertEquals("map1", BattleData.mapName);
        assertEquals(70, BattleData.camera.x);
        assertEquals(2, BattleData.boxes.size());
        // Box 0 stays unopened, while box 1 keeps the state set before the soft keys were pressed.
        assertEquals(0, ((Box) BattleData.boxes.elementAt(0)).state);
        assertEquals(1, ((Box) BattleData.boxes.elementAt(1)).state);
        assertEquals("\u963f\u5c14\u6c99\u6587", BeginMidlet.playerName);
    }
}
