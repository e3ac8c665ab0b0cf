/*
 * Plays battles through the running game rather than frame by frame: Play.encounter starts a
 * fight, Play.press and Play.waitFor drive and watch it, and the scene under test is whatever
 * MainCanvas has on top. Waits are bounded by wall-clock time, 40 seconds in playUntil. Game state
 * such as bag counts and gold carries from test to test, so bonuses are reset after use and the
 * script test starts a new game when the last one ended on screen 1101.
 */
package unnamed;

import basic.BeginMidlet;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

import sms.SmsBilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each job of a battle met on the first map, played with the keys.
 */
@RunWith(InHost.class)
public class BattleTest {
    /**
     * Read afresh on every call, since each encounter puts a new scene on top.
     */
    static BattleScene b() {
        return (BattleScene) MainCanvas.topLayer();
    }

    static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int num(String name) {
        Object v = get(b(), name);
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    static int[] active() {
        // The units row of the active slot; its first entry is 1 for a unit on foot and 0 aboard
        // the tank, as the boarding asserts show.
        return ((int[][]) get(b(), "units"))[num("activeIndex")];
    }

    static Enemy[] enemies() {
        return (Enemy[]) get(b(), "enemies");
    }

    static int enemyHp() {
        int hp = 0;
        for (int i = 0; i < enemies().length; i++) {
            hp += enemies()[i].hp;
        }
        return hp;
    }

    static boolean waiting() {
        return b().phase == 3 && num("subState") == 0 && num("selectionLocked") == 1 && num("tipTimer") == 0;
    }

    /**
     * Plays on until the condition holds: units use the command their menu shows.
     */
    static void playUntil(String what, Play.Condition done) {
        long end = System.currentTimeMillis() + 40000;
        while (!done.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // While a command or target is awaited FIRE takes what is shown; otherwise the loop
            // sleeps 20 ms and looks again.
            if (waiting() || b().phase == 3 && num("subState") == 3) {
                Play.press(Play.FIRE);
            } else {
                Play.sleep(20);
            }
        }
    }

    /**
     * Plays on until the unit in this party slot waits for a command.
     */
    static void turnOf(final int slot) {
        playUntil("a turn of slot " + slot, new Play.Condition() {
            public boolean holds() {
                return waiting() && num("activeIndex") == slot;
            }
        });
    }

    /**
     * Confirms the command shown, and its first target when there is a choice.
     */
    static void act() {
        Play.waitFor("a command", new Play.Condition() {
            public boolean holds() {
                return waiting();
            }
        });
        Play.press(Play.FIRE);
        // A second FIRE only when the command opened a target choice.
        if (num("subState") == 3) {
            Play.press(Play.FIRE);
        }
        turnEnds();
    }

    static void keys(int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            Play.press(keys[i]);
        }
    }

    /**
     * Waits for the turn begun by the last key to end.
     */
    static void turnEnds() {
        Play.waitFor("the end of the turn", new Play.Condition() {
            public boolean holds() {
                return b().phase != 3;
            }
        });
    }

    /**
     * Enemies that last: hp 999.
     */
    static void tough() {
        for (int i = 0; i < enemies().length; i++) {
            enemies()[i].maxHp = 999;
            enemies()[i].hp = 999;
        }
    }

    @Test
    public void gaugesGiveTurnsByTheirSpeedAndEnemiesAct() {
        Play.encounter(1);
        // the soldier on foot (speed 12) fills its gauge before the tank (engine 9) and the enemies
        turnOf(1);
        assertEquals(1, num("activeIndex"));
        // A one-element array so the anonymous condition below can read the total.
        final int[] before = {BattleData.tanks[0].armor + BattleData.actors[1].hp};
        keys(new int[]{Play.FIRE, Play.FIRE});
        playUntil("an enemy's attack", new Play.Condition() {
            public boolean holds() {
                return BattleData.tanks[0].armor + BattleData.actors[1].hp < before[0];
            }
        });
    }

    @Test
    public void theTankFiresItsGunsAndMissilesUsesItsItemsAndIsLeft() {
        Play.encounter(2);
        tough();
        Tank tank = BattleData.tanks[0];
        tank.accuracy = 200;
        turnOf(0);
        keys(new int[]{Play.FIRE, Play.FIRE});
        turnEnds();
        // values[1] is the main gun's count the shot used, 9 after it; set to 0 it gives a tip
        // message and no shot.
        assertEquals(9, tank.weapons[0].values[1]);
        turnOf(0);
        tank.weapons[0].values[1] = 0;
        Play.press(Play.FIRE);
        assertEquals("\u6ca1\u6709\u5f39\u836f", get(b(), "tipMessage"));
        // With no main gun at all a different tip is shown.
        tank.weapons[0] = null;
        turnOf(0);
        Play.press(Play.FIRE);
        assertEquals("\u65e0\u4e3b\u70ae", get(b(), "tipMessage"));
        turnOf(0);
        int hp = enemyHp();
        // RIGHT then FIRE twice uses the second command on the first target and must cost the
        // enemies hp.
        keys(new int[]{Play.RIGHT, Play.FIRE, Play.FIRE});
        turnEnds();
        assertTrue(enemyHp() < hp);
        // the missile list holds the tank bag's missiles; one shot hits every enemy
        turnOf(0);
        keys(new int[]{Play.RIGHT, Play.FIRE});
        assertEquals(1, ((Consumable[]) get(b(), "missileList")).length);
        assertEquals(2, Player.tankItemCounts[2]);
        Play.press(Play.FIRE);
        turnEnds();
        assertEquals(1, Player.tankItemCounts[2]);
        // From 100 armor the item in tank bag slot 0 brings it to 180, and that count goes to 0.
        tank.armor = 100;
        turnOf(0);
        keys(new int[]{Play.RIGHT, Play.FIRE, Play.FIRE});
        if (num("subState") == 3) {
            Play.press(Play.FIRE);
        }
        turnEnds();
        assertEquals(180, tank.armor);
        assertEquals(0, Player.tankItemCounts[0]);
        turnOf(0);
        // One more command leaves the tank: the active unit is now on foot and the tank has no
        // crew.
        keys(new int[]{Play.RIGHT, Play.FIRE});
        assertEquals(1, active()[0]);
        assertEquals(-1, tank.crewIndex);
    }

    @Test
    public void theSoldierShootsHealsBoardsAndEscapes() {
        Play.encounter(3);
        tough();
        Actor hero = BattleData.actors[0];
        Actor mila = BattleData.actors[1];
        mila.accuracy = 200;
        turnOf(1);
        int hp = enemyHp();
        act();
        assertTrue(enemyHp() < hp);
        // the crew climbs out of the tank and fights on foot
        turnOf(0);
        // Four steps right reach the command that climbs out; the crew is now a unit on foot.
        keys(new int[]{Play.RIGHT, Play.RIGHT, Play.RIGHT, Play.RIGHT, Play.FIRE});
        assertEquals(1, active()[0]);
        act();
        // the all-party first-aid kit heals both soldiers on foot, from the soldiers' bag
        turnOf(1);
        hero.hp = 50;
        mila.hp = 50;
        keys(new int[]{Play.RIGHT, Play.FIRE, Play.DOWN, Play.FIRE});
        turnEnds();
        // Both soldiers go from 50 to 80, and only the soldier bag pays: its slot 1 is 0 while
        // tank slot 1 keeps 1.
        assertEquals(80, hero.hp);
        assertEquals(80, mila.hp);
        assertEquals(0, Player.actorItemCounts[1]);
        assertEquals(1, Player.tankItemCounts[1]);
        turnOf(1);
        // Boarding makes the soldier, index 1, the tank's crew again.
        keys(new int[]{Play.RIGHT, Play.FIRE});
        assertEquals(0, active()[0]);
        assertEquals(1, BattleData.tanks[0].crewIndex);
        act();
        // escapeBonus 100 makes the escape succeed, and it is reset right after since Player is
        // shared.
        Player.escapeBonus = 100;
        turnOf(0);
        keys(new int[]{Play.RIGHT, Play.RIGHT, Play.RIGHT, Play.FIRE});
        assertEquals(9, b().phase);
        Play.press(Play.FIRE);
        Player.escapeBonus = 0;
        assertEquals(1201, BeginMidlet.getInstance().screenCode);
        assertEquals(1, BattleData.tanks[0].crewIndex);
        assertEquals(0, BattleData.partyOrder[0][0]);
        assertEquals(0, BattleData.partyOrder[1][1]);
    }

    @Test
    public void targetsSkipDeadEnemiesHitsShowPopupsAndAWreckedTankEjectsItsCrew() {
        Play.encounter(3);
        tough();
        // With enemy 1 dead, DOWN from target 0 lands on 2.
        enemies()[1].hp = 0;
        enemies()[1].dead = true;
        final Tank tank = BattleData.tanks[0];
        tank.accuracy = 200;
        turnOf(0);
        Play.press(Play.FIRE);
        assertEquals(0, num("targetIndex"));
        Play.press(Play.DOWN);
        assertEquals(2, num("targetIndex"));
        Play.press(Play.FIRE);
        Play.waitFor("the damage popup", new Play.Condition() {
            public boolean holds() {
                // A hit popup shows a negative value, the hp lost.
                return enemies()[2].popupVisible && enemies()[2].shownValue < 0;
            }
        });
        // Armor 1 lets the next enemy hit wreck the tank, after which the crew fights on foot with
        // crewIndex -1.
        tank.armor = 1;
        playUntil("the crew on foot", new Play.Condition() {
            public boolean holds() {
                return "\u6218\u8f66\u5df2\u635f\u574f".equals(get(b(), "tipMessage"));
            }
        });
        assertEquals(1, ((int[][]) get(b(), "units"))[0][0]);
        assertTrue(tank.dead);
        assertEquals(-1, tank.crewIndex);
    }

    @Test
    public void victoryPaysTheSpoilsAndGoesBackToTheMap() {
        Play.encounter(2);
        // Enemy 0 at 1 hp and sure shots make the win quick; the spoils raise gold from 100 to
        // 135.
        enemies()[0].hp = 1;
        BattleData.tanks[0].accuracy = 200;
        BattleData.actors[1].accuracy = 200;
        playUntil("the spoils", new Play.Condition() {
            public boolean holds() {
                return b().phase == 6 && Player.gold != 100;
            }
        });
        assertEquals(100 + 35, Player.gold);
        Play.sleep(1000);
        Play.press(Play.FIRE);
        assertEquals(1201, BeginMidlet.getInstance().screenCode);
    }

    @Test
    public void optionFiveOffersTheBombWhichEndsTheBattleOnlyWhenPaid() {
        Play.encounter(3);
        tough();
        turnOf(1);
        // Option five opens the purchase prompt on screen 1901; FIRE there, with SmsBilling.answer
        // false, is refused and brings back screen 1601 with slot 1 still to act.
        keys(new int[]{Play.UP, Play.FIRE});
        assertEquals(1901, BeginMidlet.getInstance().screenCode);
        Play.press(Play.FIRE);
        assertEquals(1601, BeginMidlet.getInstance().screenCode);
        assertTrue(waiting());
        assertEquals(1, num("activeIndex"));
        // refused: the first key returns the row to its first command, painted at once (a frame
        // run here, where a fault in paint is thrown), and that command is taken
        Play.hold();
        BattleRulesTest.b = b();
        BattleRulesTest.frame(BattleRulesTest.DOWN);
        Play.go();
        // The row is back on command 0, so the following FIREs shoot and cost the enemies hp.
        assertEquals(0, num("prevOption"));
        int hp = enemyHp();
        keys(new int[]{Play.FIRE, Play.FIRE});
        turnEnds();
        assertTrue(enemyHp() < hp);
        turnOf(1);
        keys(new int[]{Play.UP, Play.FIRE});
        int bought = PlayerState.buyRecord == null ? 0 : PlayerState.buyRecord[0];
        // With SmsBilling.answer true the purchase goes through and the bomb leaves every enemy at
        // 0 hp.
        SmsBilling.answer = true;
        keys(new int[]{Play.FIRE, Play.FIRE});
        SmsBilling.answer = false;
        Play.waitFor("the spoils", new Play.Condition() {
            public boolean holds() {
                return b().phase == 6;
            }
        });
        assertEquals(0, enemyHp());
        PlayerState.buyRecord = null;
        // Reloading from the save checks that the purchase was stored, not only counted in memory.
        GameSaver.loadBuyRecord();
        assertEquals(bought + 1, PlayerState.buyRecord[0]);
    }

    @Test
    public void aWipedPartyThatDoesNotBuyLosesTheBattle() {
        Play.encounter(3);
        BattleScene.canUseSpecial = true;
        // One point of armor and hp each, so the enemies wipe the party while the loop plays on.
        BattleData.tanks[0].armor = 1;
        BattleData.actors[0].hp = 1;
        BattleData.actors[1].hp = 1;
        playUntil("the purchase prompt", new Play.Condition() {
            public boolean holds() {
                return BeginMidlet.getInstance().screenCode == 1901;
            }
        });
        // RIGHT_SOFT declines the purchase: the battle is lost (phase 7), FIRE leaves it, the
        // party is emptied and screen 1101 follows.
        Play.press(Play.RIGHT_SOFT);
        assertEquals(7, b().phase);
        Play.press(Play.FIRE);
        assertEquals(0, BattleData.partyOrder.length);
        assertEquals(1101, BeginMidlet.getInstance().screenCode);
    }

    @Test
    public void theBattleScriptRunsOnceTheWatchedEnemyHasLostItsHp() {
        // The previous test may have ended the game on screen 1101, so a new game is started
        // first.
        if (BeginMidlet.getInstance().screenCode == 1101) {
            Play.newGame();
        }
        // With the screen's battleHook set, the encounter loads a host script for the scene.
        Screen.getInstance().battleHook = "hook";
        BattleScene.hookEnemyId = 1;
        BattleScene.hookHpLoss = 30;
        Play.encounter(2);
        assertTrue(b().host != null);
        // Taking 30 from enemy 0 meets hookHpLoss; -1 then shows the script ran, and scriptPause 0
        // that the battle was not left paused.
        enemies()[0].hp = enemies()[0].maxHp - 30;
        Play.waitFor("the script", new Play.Condition() {
            public boolean holds() {
                return BattleScene.hookHpLoss == -1;
            }
        });
        assertEquals(0, num("scriptPause"));
        turnOf(1);
    }
}
