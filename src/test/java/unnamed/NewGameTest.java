package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(InHost.class)
public class NewGameTest {
    @Test
    public void aNewGameStartsOnTheFirstMapWithTheParty() {
        Play.newGame();
        assertEquals("map1", BattleData.mapName);
        assertEquals(2, BattleData.partyOrder.length);
        assertEquals(0, BattleData.tanks[0].crewIndex);
        assertEquals(2, BattleData.boxes.size());
        assertEquals(8, Screen.getInstance().encounterRate);
        assertEquals("map2", Play.canvas().nextScreenName);
        assertTrue(Play.canvas().timerRunning);
    }
}
