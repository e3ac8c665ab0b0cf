/*
 * Tests BattleScene's rules by building a battle directly and stepping it one frame at a time on
 * the game's thread. battle() seeds Util.random and starts a new game, so each run rolls the same
 * dice, and stores the scene and a frame counter in static fields that frame() and every helper
 * share; it must run first. Private state is reached by reflection, and turnOf and keys drive
 * whole turns.
 */
package unnamed;

import basic.BeginMidlet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The battle's rules, on battles built and run frame by frame on the game's thread as
 * BeginMidlet runs them.
 */
@RunWith(InHost.class)
public class BattleRulesTest {
    static final int FIRE = 131136;
    static final int UP = 8200;
    static final int DOWN = 16896;
    static final int RIGHT = 65664;
    /**
     * An offscreen 240 x 320 graphics that each frame paints into, so paint runs every frame and
     * any exception it throws fails the test.
     */
    static final Graphics G = Image.createImage(240, 320).getGraphics();
    static BattleScene b;
    static int frames;

    /**
     * A new party against these enemies, with seeded dice.
     */
    static void battle(int[] ids, long seed) {
        // A fresh seeded Random makes every roll, and so every exact hp asserted below, repeat
        // from run to run.
        Util.random = new Random(seed);
        BattleData.newGame();
        BattleScene.battleType = 1;
        BattleScene.randomEnemies = false;
        // Enemies come from these ids in this order, one per slot, instead of a random pick.
        BattleScene.fixedEnemyIds = ids;
        BattleScene.canRide = true;
        BattleScene.canUseSpecial = true;
        b = new BattleScene();
        frames = 0;
        b.reset();
        // load is called until loadState reaches 1, so a test starts only once the scene has
        // finished loading.
        while (b.loadState != 1) {
            b.load();
        }
    }

    /**
     * One frame of the loop; a battle that takes too long fails.
     */
    static void frame(int keys) {
        // frames restarts at zero in battle, so the 3000-frame cap holds per battle and turns an
        // endless wait into a failure.
        assertTrue("too many frames", ++frames < 3000);
        Input.keyState = keys;
        b.update();
        b.handleInput();
        // Keys are cleared before paint, so a key counts for this one update and handleInput and
        // the next frame starts with none held.
        Input.keyState = 0;
        b.paint(G);
    }

    /**
     * Reads a private field of the current scene b; any reflection failure becomes an unchecked
     * exception.
     */
    static Object get(String name) {
        try {
            Field f = BattleScene.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(b);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Booleans read as 1 or 0, so one helper serves flags and numbers alike.
     */
    static int num(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    /**
     * Invokes a private no-argument method of b, such as checkBattleEnd, without playing up to it.
     */
    static void call(String method) {
        try {
            Method m = BattleScene.class.getDeclaredMethod(method, new Class[0]);
            m.setAccessible(true);
            m.invoke(b, new Object[0]);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Enemy[] enemies() {
        return (Enemy[]) get("enemies");
    }

    /**
     * A command is awaited in phase 3 with subState 0, the selection locked and no tip counting
     * down.
     */
    static boolean waiting() {
        return b.phase == 3 && num("subState") == 0 && num("selectionLocked") == 1 && num("tipTimer") == 0;
    }

    /**
     * Runs frames until the unit in this slot waits for a command; other units confirm the
     * command their menu shows.
     */
    static void turnOf(int slot) {
        while (!(waiting() && num("activeIndex") == slot)) {
            // FIRE is pressed whenever a command is awaited or a target is being picked (subState
            // 3), so every other unit takes its shown command and first target.
            frame(waiting() || b.phase == 3 && num("subState") == 3 ? FIRE : 0);
        }
    }

    /**
     * Once a command is awaited, runs the keys, one every four frames, then frames until the
     * turn is over.
     */
    static void keys(int[] keys) {
        // Idle frames until a command is awaited, the action is already playing (subState 4) or
        // phase 3 has ended.
        while (!waiting() && b.phase == 3 && num("subState") != 4) {
            frame(0);
        }
        for (int i = 0; i < keys.length; i++) {
            frame(keys[i]);
            for (int k = 0; k < 3; k++) {
                frame(0);
            }
        }
        // Then idle frames while subState 4 plays the action out, so the caller sees its results.
        while (b.phase == 3 && num("subState") == 4) {
            frame(0);
        }
    }

    /**
     * Runs the body on the game's thread, where BattleScene's frames normally run.
     */
    static void onGame(Runnable task) {
        Play.onGameThread(task);
    }

    @Test
    public void gaugesFillBySpeedAndEnemiesAttackHealAndFlee() {
        onGame(new Runnable() {
            public void run() {
                battle(new int[]{1, 3}, 1);
                // speed 12 needs 83 / 12 = 6 ticks: the seventh frame gives the soldier the turn
                for (int i = 0; i < 6; i++) {
                    frame(0);
                }
                // After six idle frames no gauge is full (phase 1); the seventh brings phase 3
                // with the soldier in slot 1 active.
                assertEquals(1, b.phase);
                frame(0);
                assertEquals(3, b.phase);
                assertEquals(1, num("activeIndex"));
                // slow party: the enemies act; the lizard's skill hits the whole party, the medic
                // heals its whole side by a fifth
                BattleData.actors[1].speed = 1;
                BattleData.tanks[0].weapons[3].values[5] = 1;
                keys(new int[]{FIRE, FIRE});
                enemies()[0].skills = new int[][]{{1, 11, 0, 1, 100, 0, 0, 0}};
                enemies()[1].skills = new int[][]{{1, 11, 1, 1, 0, 0, 0, 16}};
                enemies()[0].hp = 50;
                enemies()[1].hp = 50;
                // Runs until the tank's armor has moved off 200 and enemy 0's hp off 50, within
                // 500 frames.
                for (int i = 0; BattleData.tanks[0].armor == 200 || enemies()[0].hp == 50; i++) {
                    assertTrue(i < 500);
                    frame(0);
                }
                for (int i = 0; b.phase != 1; i++) {
                    frame(0);
                }
                assertTrue(BattleData.actors[1].hp < 100);
                assertEquals(68, enemies()[0].hp);
                assertEquals(66, enemies()[1].hp);
                // With fleeChance 1001 both enemies are expected to flee, ending the battle in
                // phase 6 within 500 frames.
                enemies()[0].fleeChance = 1001;
                enemies()[1].fleeChance = 1001;
                for (int i = 0; b.phase != 6; i++) {
                    assertTrue(i < 500);
                    frame(0);
                }
                assertTrue(enemies()[0].fled && enemies()[1].fled);
            }
        });
    }

    @Test
    public void statusesActAtTheStartOfTheirTurn() {
        onGame(new Runnable() {
            public void run() {
                battle(new int[]{1}, 1);
                Tank tank = BattleData.tanks[0];
                Actor mila = BattleData.actors[1];
                // bleeding takes 5 percent plus one, poison as much again; stun loses the turn
                mila.status = 4 | 0x10 | 0x20;
                tank.status = 8 | 2;
                enemies()[0].status = 8 | 0x20;
                enemies()[0].fleeChance = 0;
                for (int i = 0; mila.hp == 100; i++) {
                    frame(0);
                }
                assertEquals(89, mila.hp);
                assertEquals(1, mila.statusTurns);
                assertEquals(4 | 0x10, mila.status);
                // unitTicks[1] back at 0 shows her gauge was spent on this turn.
                assertEquals(0, ((int[]) get("unitTicks"))[1]);
                for (int i = 0; tank.armor == 200; i++) {
                    frame(0);
                }
                // The tank loses 5 armor and bit 2 leaves its status, leaving 8.
                assertEquals(195, tank.armor);
                assertEquals(8, tank.status);
                assertEquals(0, ((int[]) get("unitTicks"))[0]);
                for (int i = 0; enemies()[0].hp == 90; i++) {
                    frame(0);
                }
                // Enemy 0 goes from 90 to 85, loses bit 0x20 and keeps 8, with one burn turn
                // counted.
                assertEquals(85, enemies()[0].hp);
                assertEquals(8, enemies()[0].status);
                assertEquals(1, enemies()[0].burnTurns);
                assertEquals(0, ((int[]) get("enemyTicks"))[0]);
            }
        });
    }

    @Test
    public void targetsSkipDeadFledAndGuardedEnemiesAndWholeSideShotsHitEveryOther() {
        onGame(new Runnable() {
            public void run() {
                // Ids 1, 0, 1, 0 fill four slots; hp 500 keeps each alive through the test.
                battle(new int[]{1, 0, 1, 0}, 1);
                for (int i = 0; i < 4; i++) {
                    enemies()[i].hp = 500;
                }
                enemies()[1].dead = true;
                enemies()[2].fled = true;
                // Slot 0 is the tank; FIRE on its first command opens target choice (subState 3)
                // at enemy 0.
                turnOf(0);
                frame(FIRE);
                assertEquals(3, num("subState"));
                assertEquals(0, num("targetIndex"));
                // Slots 1 and 2 are skipped, so DOWN goes from 0 to 3 and wraps back to 0, and UP
                // wraps from 0 to 3.
                frame(DOWN);
                assertEquals(3, num("targetIndex"));
                frame(DOWN);
                assertEquals(0, num("targetIndex"));
                frame(UP);
                assertEquals(3, num("targetIndex"));
                // with the last one guarded, the one target left is hit at once
                enemies()[3].guarded = true;
                frame(524288);
                frame(FIRE);
                // FIRE now goes straight to subState 4 at target 0, with no choice offered.
                assertEquals(4, num("subState"));
                assertEquals(0, num("targetIndex"));
                keys(new int[0]);
                enemies()[3].guarded = false;
                // Accuracy 200 is taken here as a sure hit, so both living enemies must lose hp.
                BattleData.tanks[0].accuracy = 200;
                turnOf(0);
                int hp0 = enemies()[0].hp;
                int hp3 = enemies()[3].hp;
                // Two steps right pick the item in tank bag slot 2; its count drops to 1, while
                // dead enemy 1 and fled enemy 2 keep their 500.
                keys(new int[]{RIGHT, RIGHT, FIRE, FIRE});
                assertEquals(1, Player.tankItemCounts[2]);
                assertTrue(enemies()[0].hp < hp0 && enemies()[3].hp < hp3);
                assertEquals(500, enemies()[1].hp);
                assertEquals(500, enemies()[2].hp);
            }
        });
    }

    @Test
    public void hitsCriticalsAndMissesShowTheirPopups() {
        onGame(new Runnable() {
            public void run() {
                battle(new int[]{1}, 1);
                Tank tank = BattleData.tanks[0];
                Enemy lizard = enemies()[0];
                lizard.maxHp = 999;
                lizard.hp = 999;
                // main gun 40 (+-10%) less defense 4; a critical doubles it
                tank.accuracy = 200;
                tank.critRate = -1;
                turnOf(0);
                int hp = lizard.hp;
                frame(FIRE);
                for (int i = 0; lizard.hp == hp; i++) {
                    frame(0);
                }
                // The popup shows the change in hp, negative for damage.
                assertTrue(lizard.popupVisible && !lizard.critical && lizard.shownValue == lizard.hp - hp);
                assertTrue(lizard.hp >= hp - 40 && lizard.hp <= hp - 32);
                keys(new int[0]);
                // critRate 100 forces the critical: 2 x 36 - 4 = 68 up to 2 x 44 - 4 = 84.
                tank.critRate = 100;
                turnOf(0);
                hp = lizard.hp;
                frame(FIRE);
                for (int i = 0; lizard.hp == hp; i++) {
                    frame(0);
                }
                assertTrue(lizard.popupVisible && lizard.critical);
                assertTrue(lizard.hp >= hp - 84 && lizard.hp <= hp - 68);
                keys(new int[0]);
                // Accuracy -200 makes the soldier miss: the popup shows 0 and the lizard keeps its
                // hp, so the wait is on the popup itself.
                BattleData.actors[1].accuracy = -200;
                turnOf(1);
                hp = lizard.hp;
                frame(FIRE);
                for (int i = 0; !lizard.popupVisible; i++) {
                    frame(0);
                }
                assertEquals(0, lizard.shownValue);
                assertEquals(hp, lizard.hp);
            }
        });
    }

    @Test
    public void itemsAreChargedOnceToTheBagOfTheirUser() {
        onGame(new Runnable() {
            public void run() {
                battle(new int[]{1, 1}, 1);
                // the tank's grenade (tank bag slot 3), then the soldier's (soldier bag slot 2)
                turnOf(0);
                keys(new int[]{RIGHT, RIGHT, RIGHT, FIRE, DOWN, DOWN, FIRE, FIRE});
                assertEquals(0, Player.tankItemCounts[3]);
                assertEquals(1, Player.actorItemCounts[2]);
                int hp = enemies()[1].hp;
                turnOf(1);
                // The soldier's grenade empties soldier slot 2, leaves tank slot 0 at 1 and takes
                // exactly 40 from enemy 1.
                keys(new int[]{RIGHT, FIRE, DOWN, DOWN, FIRE});
                assertEquals(0, Player.actorItemCounts[2]);
                assertEquals(1, Player.tankItemCounts[0]);
                assertEquals(hp - 40, enemies()[1].hp);
                // an ammo box is refused, and kept, by a tank with no main gun
                battle(new int[]{1, 1}, 1);
                BattleData.tanks[0].weapons[0] = null;
                turnOf(0);
                keys(new int[]{RIGHT, RIGHT, RIGHT, FIRE, DOWN, FIRE, FIRE});
                assertEquals("\u5f39\u836f\u91cf\u5df2\u6ee1", get("tipMessage"));
                assertEquals(1, Player.tankItemCounts[1]);
                while (num("tipTimer") > 0) {
                    frame(0);
                }
            }
        });
    }

    @Test
    public void victoryPaysGoldWithItsBonusesAndDropsUpToTheCap() {
        onGame(new Runnable() {
            public void run() {
                battle(new int[]{0, 1}, 1);
                // Enemy 0 (id 0) is dead and carries both drops; enemy 1 fled and pays nothing.
                enemies()[0].dead = true;
                enemies()[0].itemDrop = new int[]{3, 100};
                enemies()[0].equipDrop = new int[]{3, 100};
                enemies()[1].fled = true;
                GoldBonus.percent = 20;
                Player.goldPercentBonus = 10;
                Player.goldBonus = 5;
                // checkBattleEnd runs directly with three gold bonuses set, which are zeroed right
                // after because they are static and would reach later tests.
                call("checkBattleEnd");
                GoldBonus.percent = 0;
                Player.goldPercentBonus = 0;
                Player.goldBonus = 0;
                assertEquals(6, b.phase);
                // the dog's 20, 4, 2 and 5; nothing for the lizard that fled
                assertEquals(131, Player.gold);
                // Soldier slot 2 goes from 1 to 2 and tank slot 2 from 2 to 3, each logged ahead
                // of the gold line.
                assertEquals(2, Player.actorItemCounts[2]);
                assertEquals(3, Player.tankItemCounts[2]);
                String[] log = (String[]) get("logTexts");
                assertEquals("\u83b7\u5f97:\u624b\u96f7", log[0]);
                assertEquals("\u83b7\u5f97:\u5bfc\u5f39", log[1]);
                assertEquals("\u83b7\u5f97\u91d1\u94b1: 31", log[2]);
                battle(new int[]{0}, 1);
                enemies()[0].dead = true;
                // At 9999990 only 9 more fit under the 9999999 cap, and the log reports the 9
                // added rather than the dog's 20.
                Player.gold = 9999990;
                call("checkBattleEnd");
                assertEquals(9999999, Player.gold);
                assertEquals("\u83b7\u5f97\u91d1\u94b1: 9", ((String[]) get("logTexts"))[((Integer) get("logCount")).intValue() - 1]);
            }
        });
    }

    @Test
    public void aWreckedTankEjectsItsCrewWhenRidingIsAllowedAndAWipeEndsTheBattle() {
        onGame(new Runnable() {
            public void run() {
                battle(new int[]{0}, 1);
                // With canRide on, a dead tank puts its crew on foot: slot 0's unit becomes 1,
                // crewIndex -1, and the soldier takes the tank's place and sprite while the battle
                // goes on in phase 1.
                BattleData.tanks[0].dead = true;
                call("checkBattleEnd");
                assertEquals(1, b.phase);
                assertEquals(1, ((int[][]) get("units"))[0][0]);
                assertEquals(-1, BattleData.tanks[0].crewIndex);
                assertEquals(BattleData.tanks[0].battleX, BattleData.actors[0].battleX);
                assertEquals(BattleData.tanks[0].spriteIndex, BattleData.actors[0].spriteIndex);
                battle(new int[]{0}, 1);
                // With riding and the special both off, losing the tank and soldier 1 ends the
                // battle in phase 7 with the crew left aboard.
                BattleScene.canRide = false;
                BattleScene.canUseSpecial = false;
                BattleData.tanks[0].dead = true;
                BattleData.actors[1].dead = true;
                call("checkBattleEnd");
                assertEquals(7, b.phase);
                assertEquals(0, BattleData.tanks[0].crewIndex);
                BattleScene.canUseSpecial = true;
                // Once the special is allowed, the same wipe leads to phase 8 instead.
                b.phase = 1;
                call("checkBattleEnd");
                assertEquals(8, b.phase);
                BattleScene.canRide = true;
            }
        });
    }

    @Test
    public void optionFiveLeavesForThePurchaseAndTheBombClearsTheField() {
        onGame(new Runnable() {
            public void run() {
                battle(new int[]{1, 2}, 1);
                // With the special off, choosing it only shows a tip and the command phase goes
                // on; allowed, it leads to phase 8 and sets specialUsed.
                BattleScene.canUseSpecial = false;
                turnOf(1);
                frame(UP);
                frame(FIRE);
                assertEquals("\u8be5\u5267\u60c5\u4e0d\u80fd\u4f7f\u7528\u7a76\u7ea7\u529f\u80fd", get("tipMessage"));
                assertEquals(3, b.phase);
                BattleScene.canUseSpecial = true;
                turnOf(1);
                frame(FIRE);
                assertEquals(8, b.phase);
                assertEquals(1, num("specialUsed"));
                // startBattle(false) returns to the awaited command; startBattle(true) sets off
                // the bomb, and both enemies die before phase 6.
                b.startBattle(false);
                assertTrue(b.phase == 3 && num("subState") == 0);
                b.startBattle(true);
                for (int i = 0; b.phase != 6; i++) {
                    assertTrue(i < 500);
                    frame(0);
                }
                assertTrue(enemies()[0].dead && enemies()[1].dead);
            }
        });
    }

    @Test
    public void theScriptRunsOnceTheWatchedEnemyHasLostEnoughAndTheBattleWaitsForIt() {
        onGame(new Runnable() {
            public void run() {
                battle(new int[]{0, 1}, 1);
                // The loaded script is the host the scene waits on once the hook fires.
                b.host = BeginMidlet.loadScript("battlewait", b);
                BattleScene.hookEnemyId = 1;
                BattleScene.hookHpLoss = 30;
                // Enemy id 1 starts at 90 hp: at 61 it has lost 29, one short of 30, so nothing
                // fires.
                enemies()[1].hp = 61;
                frame(0);
                assertEquals(0, num("scriptPause"));
                // At 60 the loss reaches 30: the script runs, scriptPause is set and hookHpLoss
                // drops to -1 so it cannot fire again.
                enemies()[1].hp = 60;
                frame(0);
                // the script has not answered returnState: nothing moves
                assertEquals(1, num("scriptPause"));
                assertEquals(-1, BattleScene.hookHpLoss);
                int[] ticks = (int[]) ((int[]) get("unitTicks")).clone();
                frame(0);
                assertEquals(ticks[0], ((int[]) get("unitTicks"))[0]);
                // returnState releases the pause, and the next frame adds one tick to the tank's
                // gauge.
                b.callApi(b.host, "returnState");
                frame(0);
                assertEquals(ticks[0] + 1, ((int[]) get("unitTicks"))[0]);
            }
        });
    }

    @Test
    public void theShakeMovesOnlyTheField() {
        onGame(new Runnable() {
            public void run() {
                battle(new int[]{0}, 1);
                try {
                    Field f = BattleScene.class.getDeclaredField("shaking");
                    f.setAccessible(true);
                    f.setBoolean(b, true);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                b.paint(G);
                // After paint the translation is back at 0, so the shake's offset does not carry
                // into whatever is drawn next.
                assertEquals(0, G.getTranslateX());
                assertEquals(0, G.getTranslateY());
            }
        });
    }
}
