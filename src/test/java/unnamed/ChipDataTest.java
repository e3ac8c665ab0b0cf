/*
 * Tests the chip table and chip effects inside the running game. fresh() clears the shared chip
 * statics and reloads the table, so each test starts from the same owned and applied flags. Chips
 * are then used through useChip, and the test checks the stats they change and the per-chip flags,
 * which are indexed by id minus one.
 */
package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Chips from /data/chip.db: ids 1 attack +5%, 3 health +50 (core), 5 unlock type 13, 6 types
 * "1,6", 7 level set to 3.
 */
@RunWith(InHost.class)
public class ChipDataTest {
    private static void fresh() {
        ChipData.resetChipState();
        // The flag arrays are nulled so that the length checks below can only pass on arrays that
        // loadChipData sized itself.
        ChipData.chipOwned = null;
        ChipData.chipApplied = null;
        ChipData.loadChipData();
    }

    private static void use(int id) {
        new ChipData((short) id).useChip();
    }

    @Test
    public void loadChipDataReadsTheTableAndSizesTheFlags() {
        fresh();
        assertEquals(7, ChipData.chipOwned.length);
        assertEquals(7, ChipData.chipApplied.length);
        assertEquals(150, ChipData.chipCosts[1]);
        assertEquals("\u751f\u547d\u4e0a\u9650\u589e\u52a050", ChipData.chipDescriptions[2]);
    }

    @Test
    public void eachListEntryIsOneEffectAndTheChipIsOwned() {
        fresh();
        // Chip 6 lists two entries, and each gives one effect (attack 5, wood 100), yet only index
        // 5, chip 6 itself, is marked owned.
        use(6);
        assertEquals(5, SoldierStats.attackPercent);
        assertEquals(100, GlobalStats.wood);
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 1, 0}, ChipData.chipOwned);
        // An id outside the table, here 99, is expected to act as chip 1: attack goes from 5 to 10
        // and index 0 becomes owned.
        use(99);
        assertEquals(10, SoldierStats.attackPercent);
        assertEquals(1, ChipData.chipOwned[0]);
        // The reset undoes the effects but keeps ownership.
        ChipData.resetChipState();
        assertEquals(0, SoldierStats.attackPercent + GlobalStats.wood);
        assertEquals(1, ChipData.chipOwned[5]);
    }

    @Test
    public void unlockSetsTheTypesBitOnceAndLevelIsSetNotAdded() {
        fresh();
        use(5);
        use(5);
        // 8192 is 1 << 13, the bit for type 13. It is still the only bit after two uses.
        assertEquals(8192, GlobalStats.unlockFlags);
        // Level is zeroed first, so that two uses giving 3 rather than 6 show the value is set,
        // not added.
        CoreStats.level = 0;
        use(7);
        use(7);
        assertEquals(3, CoreStats.level);
        assertEquals(3, CoreStats.values[2]);
        int health = CoreStats.health;
        use(3);
        assertEquals(health + 50, CoreStats.values[0]);
        // Only chips 3 and 7 are marked applied. Chip 5's unlock leaves index 4 at 0.
        assertArrayEquals(new byte[]{0, 0, 1, 0, 0, 0, 1}, ChipData.chipApplied);
    }
}
