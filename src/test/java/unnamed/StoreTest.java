/*
 * Tests GameSaver's record-store round trips. Each test writes through a GameSaver save method,
 * clears the static fields that save covers, loads them back and compares. SaveStore is opened
 * directly to read a record's raw bytes, or to write a record in a shape the saver itself does not
 * produce. The record names used here end in the slot number, as in jb2_time3 for slot 3.
 */
package unnamed;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules of each store, run on the test thread while the title shows.
 */
@RunWith(InHost.class)
public class StoreTest {
    @Test
    public void timeIsEightBytesBigEndianReadAsTwoInts() {
        // The fifth byte, 0xF5, has its high bit set, so the low int is negative. Joining the two
        // ints back into 0x01020304F5060708 therefore only works if the low half is not
        // sign-extended.
        GameSaver.saveTime(0x01020304F5060708L, (byte) 3);
        SaveStore in = new SaveStore();
        assertTrue(in.open("jb2_time3", 1));
        assertArrayEquals(new byte[]{1, 2, 3, 4, (byte) 0xF5, 6, 7, 8}, in.recordData);
        assertEquals(0x01020304F5060708L, GameSaver.loadTime((byte) 3));
        // Slot 4 has no record, so loadTime gives 0.
        assertEquals(0, GameSaver.loadTime((byte) 4));
    }

    @Test
    public void namesAreTwoAndTwoNullsWithoutAStore() {
        GameSaver.saveNames(new String[]{"\u7c73\u62c9", "map2"}, 3);
        assertArrayEquals(new String[]{"\u7c73\u62c9", "map2"}, GameSaver.loadNames(3));
        // For a slot with no store, loadNames still returns a two-element array, holding two
        // nulls.
        assertArrayEquals(new String[2], GameSaver.loadNames(4));
    }

    @Test
    public void buyRecordKeepsBothArraysAndSixBytesAreRawFlags() throws Exception {
        // The two arrays have different lengths, so a swap between them would fail the comparison.
        ChipData.purchaseData = new byte[]{9, 8, 7};
        PlayerState.buyRecord = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9};
        GameSaver.saveBuyRecord();
        ChipData.purchaseData = null;
        PlayerState.buyRecord = null;
        GameSaver.loadBuyRecord();
        assertArrayEquals(new byte[]{9, 8, 7}, ChipData.purchaseData);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9}, PlayerState.buyRecord);
        assertEquals(1, PlayerState.buyFlag0);
        assertEquals(9, PlayerState.buyFlag8);
        // Overwriting the record with only six bytes takes the other load path. purchaseData stays
        // null and the bytes become buyRecord as they are.
        SaveStore out = new SaveStore();
        out.open("jb2_buyRecordName", 6);
        out.writeBytes(new byte[]{0, 2, 3, 4, 5, 6});
        out.close();
        GameSaver.loadBuyRecord();
        assertNull(ChipData.purchaseData);
        assertArrayEquals(new byte[]{0, 2, 3, 4, 5, 6}, PlayerState.buyRecord);
        // buyFlag n is byte n of buyRecord. Here flags 1, 4 and 5 are 2, 5 and 6; above, flag 0
        // was 1 and flag 8 was 9.
        assertArrayEquals(new byte[]{2, 5, 6}, new byte[]{PlayerState.buyFlag1, PlayerState.buyFlag4, PlayerState.buyFlag5});
    }

    @Test
    public void chipStateComesBackFieldForField() throws Exception {
        // Every public field of the three stats classes gets a distinct value from one counter
        // shared across all classes. Shorts take the counter itself, and other types take 8192
        // plus the counter. For example, a short first field gets 1 and an int second field gets
        // 8194, so a field restored from a neighbour's slot fails under its own name.
        Class[] stats = {GlobalStats.class, SoldierStats.class, GeneralStats.class};
        short v = 1;
        for (int c = 0; c < stats.length; c++) {
            Field[] fields = stats[c].getFields();
            for (int i = 0; i < fields.length; i++) {
                fields[i].set(null, fields[i].getType() == short.class ? (Object) new Short(v++) : new Integer(8192 + v++));
            }
        }
        ChipData.chipOwned = new byte[]{0, 1, 1};
        GameSaver.saveChip(2);
        // Both the chip stats and chipOwned are cleared, so loadChip has to supply both of them.
        ChipData.resetChipState();
        ChipData.chipOwned = null;
        GameSaver.loadChip(2);
        v = 1;
        for (int c = 0; c < stats.length; c++) {
            Field[] fields = stats[c].getFields();
            for (int i = 0; i < fields.length; i++) {
                assertEquals(fields[i].getName(), fields[i].getType() == short.class ? v++ : 8192 + v++,
                        ((Number) fields[i].get(null)).intValue());
            }
        }
        assertArrayEquals(new byte[]{0, 1, 1}, ChipData.chipOwned);
    }

    @Test
    public void aMapSaveBringsBackEverythingItWrote() {
        // Sets a wide spread of map, party, flag, item and chip state, snapshots it with
        // Play.state(), saves it under jb2_test, resets, and loads it with a new GameSaver. The
        // snapshot must come back unchanged.
        BattleData.newGame();
        Screen.newBox(5, "box1", 30, 40).setState(1);
        BattleData.mapName = "map2";
        BattleData.currentMap.mapName = "map2";
        ScriptManager.loadMapScriptName = "map2";
        BattleData.camera.x = 33;
        BattleData.offsetY = 5;
        BattleData.focusX = 6;
        BattleData.eventMode = true;
        ConfigData.current.row = 7;
        Options.mode = 2;
        BattleData.partyOrder = new int[][]{{1, 0}, {0, 0}};
        BattleData.mapMarks = new int[][]{{1, 2, 3}, {4, 5, 6}};
        GlobalState.chapter = 2;
        GlobalState.phase = 4;
        GlobalState.flagNames = new String[]{"door"};
        GlobalState.flagValues = new int[]{7, 8};
        GlobalState.notes = new String[]{"n1", "n2"};
        Player.roleItems[4] = ItemAdvanced.create("\u5200", 1, new int[]{5, 0, 0, 0, 0, 0});
        ItemAdvanced gun = ItemAdvanced.create("\u70ae", 8, new int[]{50, 3, 9, 0, 0, 0});
        gun.type = 3;
        gun.stock = 2;
        Player.tankItems[5] = gun;
        Player.selectedTankItem = 5;
        Player.roleItemIds = new int[]{3, 4};
        BattleData.actors[1].hp = 7;
        BattleData.actors[1].weapons[0].values[0] = 13;
        BattleData.tanks[0].armor = 9;
        ChipData.currentChipId = 6;
        Screen.getInstance().hintText = "h";
        BattleData.refresh();
        String saved = Play.state();
        GameSaver.saveMap("jb2_test");
        BattleData.newGame();
        // These are cleared by hand on top of newGame, so the load has to bring them back.
        BattleData.mapMarks = null;
        GlobalState.flagNames = null;
        ChipData.currentChipId = 0;
        new GameSaver().loadGame("jb2_test");
        assertEquals(saved, Play.state());
    }
}
