package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;

@RunWith(InHost.class)
public class NewGameTest {
    @Test
    public void aNewGameStartsOnTheFirstMapWithTheParty() {
        Play.newGame();
        assertEquals("map1", BattleData.mapName);
        assertEquals(2, BattleData.partyOrder.length);
        assertEquals(0, BattleData.tanks[0].crewIndex);
    }
}
