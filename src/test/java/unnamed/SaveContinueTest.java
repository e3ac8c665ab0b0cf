/*
 * Plays one full round trip through the running game: a new game, a battle won by setting every
 * enemy's hp to 1 and pressing fire, a save from the map, then a wiped state and a continue from
 * the title menu. Play.state() is snapshotted right after saving and must match after continuing,
 * so any field the save leaves out shows up as a mismatch.
 */
package unnamed;

import basic.BeginMidlet;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(InHost.class)
public class SaveContinueTest {
    @Test
    public void aGameSavedOnTheMapAfterABattleContinuesFromTheTitle() throws Exception {
        Play.newGame();
        MainCanvas.getInstance().timerDuration = 3000;
        // Seeding Util.random fixes the sequence, so the run plays out the same way each time.
        Util.random = new java.util.Random(3);
        BattleData.camera.x = 180;
        BattleData.camera.y = 100;
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        Play.waitFor("the battle", new Play.Condition() {
            public boolean holds() {
                return BeginMidlet.getInstance().screenCode == 1601 && MainCanvas.topLayer().ready;
            }
        });
        // The enemies array is private to BattleScene, so it is reached by reflection on the scene
        // that is then on top.
        Field f = BattleScene.class.getDeclaredField("enemies");
        f.setAccessible(true);
        Enemy[] enemies = (Enemy[]) f.get(MainCanvas.topLayer());
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].hp = 1;
        }
        // Fire is pressed until the screen code becomes 1201, capped at 100 presses so a stuck
        // battle cannot loop forever.
        for (int i = 0; i < 100 && BeginMidlet.getInstance().screenCode != 1201; i++) {
            Play.press(Play.FIRE);
        }
        Play.onMap();
        Play.press(Play.LEFT_SOFT);
        String saved = Play.state();
        assertTrue(saved, saved.indexOf("2box2@180,90 state1") > 0 && Player.gold > 100);
        Play.press(Play.RIGHT_SOFT);
        // what a MIDlet started again would not hold
        BattleData.newGame();
        BeginMidlet.playerName = null;
        Screen.getInstance().music = null;
        Screen.getInstance().encounterRate = 0;
        Screen.getInstance().hintCount = 0;
        MainCanvas.cueVisible = true;
        Play.toMenu();
        Play.press(Play.RIGHT);
        Play.press(Play.FIRE);
        Play.onMap();
        assertEquals(saved, Play.state());
        // playerName was nulled above, so it can only come back from the save.
        assertEquals("\u963f\u5c14\u6c99\u6587", BeginMidlet.playerName);
    }
}
