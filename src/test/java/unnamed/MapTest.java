package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Tests the first map of a new game: what entering it sets up, stepping, boxes opened with fire,
 * battles from a guarded box or a random encounter, and the timer that moves the party to the next
 * map. Helpers edit the running game's statics only between Play.hold and Play.go, so no frame
 * runs while the camera or encounter rate is half changed.
 */
@RunWith(InHost.class)
public class MapTest {
    private static Box box(int i) {
        return (Box) BattleData.boxes.elementAt(i);
    }

    /** Puts the leader next to box i, with no encounters. */
    private static void nextTo(int i) {
        Play.hold();
        Screen.getInstance().encounterRate = 0;
        // The leader stands 16 px right of and 20 px below the box sprite's corner, the spot these
        // tests treat as next to the box.
        BattleData.camera.x = box(i).sprite.getX() + 16;
        BattleData.camera.y = box(i).sprite.getY() + 20;
        Play.go();
    }

    /** A new game on the first map, its hint closed. */
    private static void fresh() {
        Play.newGame();
        Play.press(Play.FIRE);
        // Fire after a new game is expected to close the hint shown on entering the map.
        assertFalse(Screen.hintPending);
    }

    private static void inBattle() {
        Play.waitFor("the battle", new Play.Condition() {
            public boolean holds() {
                // Both the screen code and layer mode 1 must hold, so a battle that is still
                // loading does not count.
                return BeginMidlet.getInstance().screenCode == 1601 && GameLayer.mode == 1;
            }
        });
    }

    @Test
    public void aNewGameEntersTheFirstMapWithItsScript() {
        Play.newGame();
        assertFalse(Tutorial.active);
        assertEquals("map1", ScriptManager.loadMapScriptName);
        assertEquals("map1", BattleData.currentMap.mapName);
        assertEquals("map1", BattleData.mapView.name);
        assertNotNull(BattleData.leader.sprite);
        assertEquals(2, BattleData.boxes.size());
        assertEquals(60, box(0).sprite.getX());
        assertEquals(90, box(1).sprite.getY());
        assertEquals("box2", box(1).boxName);
        Screen map = Screen.getInstance();
        assertTrue(map.hintEnabled);
        assertEquals("\u627e\u5230\u4e24\u4e2a\u8865\u7ed9\u7bb1", map.hintText);
        assertEquals(8, map.encounterRate);
        assertEquals("/sound/map.mid", SoundPlayer.playing);
        assertTrue(Play.canvas().timerRunning);
        assertEquals("map2", Play.canvas().nextScreenName);
        // Encounters are turned off so that the key presses below only move the leader.
        Screen.getInstance().encounterRate = 0;
        int x = BattleData.camera.x;
        Play.press(Play.LEFT);
        assertFalse(Screen.hintPending);
        // The first left press is used up by the hint, so the camera has not moved. The second one
        // steps 8 px: x becomes x - 8.
        assertEquals(x, BattleData.camera.x);
        Play.press(Play.LEFT);
        assertEquals(x - 8, BattleData.camera.x);
        Play.press(Play.RIGHT_SOFT);
        assertEquals(1101, BeginMidlet.getInstance().screenCode);
        // Leaving the map for the title also stops the map timer.
        assertFalse(Play.canvas().timerRunning);
    }

    @Test
    public void aBoxOpensOnceAndGivesItsReward() {
        fresh();
        nextTo(0);
        // The stock is read before opening, so the +1 reward can be checked and then shown not to
        // repeat on a second fire.
        int stock = Player.roleItems[0].stock;
        Play.press(Play.FIRE);
        assertEquals(1, box(0).state);
        assertEquals(1, box(0).sprite.getAction());
        assertEquals(stock + 1, Player.roleItems[0].stock);
        // Opening the box makes it its host's handler.
        assertTrue(box(0).host.handler == box(0));
        Play.press(Play.FIRE);
        assertEquals(stock + 1, Player.roleItems[0].stock);
        assertEquals(0, box(1).state);
    }

    @Test
    public void aGuardedBoxStartsABattleWithItsEnemies() {
        fresh();
        nextTo(1);
        Play.press(Play.FIRE);
        inBattle();
        // Box 1 is guarded: it starts a type 1 battle with the fixed enemy ids {1, 1} rather than
        // random ones.
        assertArrayEquals(new int[]{1, 1}, BattleScene.fixedEnemyIds);
        assertEquals(1, BattleScene.battleType);
        assertFalse(BattleScene.randomEnemies);
    }

    @Test
    public void aStepMeetsTheEncounterAndTheBattleLoadsUnderTheBar() {
        fresh();
        Play.hold();
        // A rate of 100 makes the first step meet an encounter.
        Screen.getInstance().encounterRate = 100;
        Play.go();
        int code = Play.canvas().getKeyCode(Play.UP);
        // The key is pressed directly rather than through Play.press, so it stays held while the
        // battle loads. It is released only after the loop below.
        Play.canvas().keyPressed(code);
        StringBuffer seen = new StringBuffer();
        long end = System.currentTimeMillis() + 10000;
        int last = -1;
        // For up to 10 s, each new loading progress value seen while the layer is in mode 3 is
        // recorded, until the battle is entered.
        while (System.currentTimeMillis() < end && !(BeginMidlet.getInstance().screenCode == 1601 && GameLayer.mode == 1)) {
            if (GameLayer.mode == 3 && BeginMidlet.progress != last) {
                last = BeginMidlet.progress;
                seen.append(last).append(' ');
            }
            Play.sleep(5);
        }
        Play.canvas().keyReleased(code);
        inBattle();
        assertEquals(0, BattleScene.battleType);
        assertTrue(BattleScene.randomEnemies);
        assertEquals(seen.toString(), 10, last);
        // The last value seen must be 10. The length check requires several values to have been
        // recorded, so the bar was seen moving, not only finishing.
        assertTrue(seen.toString(), seen.length() > 6);
        assertTrue(MainCanvas.topLayer().visible && MainCanvas.topLayer().ready);
    }

    @Test
    public void theTimerEntersTheNextMapWhenItRunsOutOnTheMapOnly() {
        fresh();
        MainCanvas canvas = Play.canvas();
        Play.hold();
        try {
            // An offscreen 240x320 image lets the test call paint itself while the frame loop is
            // held.
            Image screen = Image.createImage(240, 320);
            // The start is set two durations back, so the timer has already run out.
            canvas.timerStart = MainCanvas.frameCount - 2 * canvas.timerDuration;
            BeginMidlet.getInstance().screenCode = 1601;
            canvas.paint(screen.getGraphics());
            // With the battle code that inBattle waits for, an expired timer leaves the map alone.
            assertEquals("map1", BattleData.mapName);
            BeginMidlet.getInstance().screenCode = 1201;
            // On the map code, the test expects no switch with the start one frame later, and a
            // switch to map2 once it is moved back.
            canvas.timerStart++;
            canvas.paint(screen.getGraphics());
            assertEquals("map1", BattleData.mapName);
            canvas.timerStart--;
            canvas.paint(screen.getGraphics());
            assertEquals("map2", BattleData.mapName);
            assertFalse(canvas.timerRunning);
            // The switch starts loading (mode 3), a flash of 6 and a shake of 12, shows the cue,
            // and applies map2's encounter rate of 12 and its single box.
            assertEquals(3, GameLayer.mode);
            assertEquals("6 12", MainCanvas.flashLength + " " + MainCanvas.shakeLength);
            assertTrue(MainCanvas.flashing && MainCanvas.shaking);
            assertTrue(MainCanvas.cueVisible);
            assertEquals(12, Screen.getInstance().encounterRate);
            assertEquals(1, BattleData.boxes.size());
        } finally {
            // The frame loop is resumed even if an assertion fails, so the shared game is not left
            // held for later tests.
            Play.go();
        }
        Play.onMap();
        assertEquals("map2", BattleData.mapView.name);
        // Fire closes map2's hint, and the right soft key leaves the map; leaving hides the cue.
        Play.press(Play.FIRE);
        Play.press(Play.RIGHT_SOFT);
        assertFalse(MainCanvas.cueVisible);
    }
}
