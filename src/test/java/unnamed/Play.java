package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Canvas;

import static org.junit.Assert.assertTrue;

/**
 * Drives the running game from a test: key presses through MainCanvas and waits on the frame
 * loop.
 */
public final class Play {
    public static final int FIRE = Canvas.FIRE;
    public static final int UP = Canvas.UP;
    public static final int DOWN = Canvas.DOWN;
    public static final int LEFT = Canvas.LEFT;
    public static final int RIGHT = Canvas.RIGHT;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    public interface Condition {
        boolean holds();
    }

    public static MainCanvas canvas() {
        return MainCanvas.getInstance();
    }

    /**
     * Presses and releases a game action (FIRE, UP ...) or a soft key, each held until the frame
     * loop has run twice (a frame may be held up by loading a sound), or 300 ms while it is paused.
     */
    public static void press(int key) {
        int code = key < 0 ? key : canvas().getKeyCode(key);
        canvas().keyPressed(code);
        frames();
        canvas().keyReleased(code);
        frames();
    }

    private static void frames() {
        long f = MainCanvas.frameCount;
        long start = System.currentTimeMillis();
        do {
            sleep(20);
        } while (MainCanvas.frameCount < f + 2 && System.currentTimeMillis() - start < (MainCanvas.paused ? 300 : 5000));
    }

    /**
     * Stops the frame loop after its current frame, so a test can call into the game alone.
     */
    public static void hold() {
        BeginMidlet.paused = true;
        long f;
        do {
            f = MainCanvas.frameCount;
            sleep(150);
        } while (f != MainCanvas.frameCount);
    }

    public static void go() {
        BeginMidlet.paused = false;
    }

    /**
     * A private field of the game, read or (with a value) written.
     */
    public static Object field(Object o, String name) {
        return access(o, name, null);
    }

    public static void set(Object o, String name, Object value) {
        access(o, name, value);
    }

    private static Object access(Object o, String name, Object value) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            if (value != null) {
                f.set(o, value);
            }
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * To the title menu (state 0) with the new-game item selected, from the start or any screen.
     */
    public static void toMenu() {
        if (BeginMidlet.getInstance().screenCode != 1101) {
            hold();
            BeginMidlet.getInstance().changeScreen(1101, 0, 0, null);
            go();
        }
        waitFor("the title", new Condition() {
            public boolean holds() {
                return MainMenuScreen.instance != null && MainMenuScreen.instance.ready;
            }
        });
        if (MainMenuScreen.state != 0) {
            sleep(400);
            press(FIRE);
        }
        waitFor("the menu", new Condition() {
            public boolean holds() {
                return MainMenuScreen.state == 0;
            }
        });
        MainMenuScreen.instance.setSelectIndex(0);
    }

    /**
     * From the menu through the default name to the first map, loaded and past its tutorial.
     */
    public static void newGame() {
        toMenu();
        press(FIRE);
        press(FIRE);
        waitFor("the tutorial", new Condition() {
            public boolean holds() {
                return Tutorial.waiting;
            }
        });
        press(FIRE);
        onMap();
    }

    public static void onMap() {
        waitFor("the map", new Condition() {
            public boolean holds() {
                return BeginMidlet.getInstance().screenCode == 1201 && Screen.getInstance().ready && GameLayer.mode == 1;
            }
        });
    }

    /**
     * What a save keeps of the game, as text: map, party, bags, boxes, story and map settings.
     */
    public static String state() {
        StringBuffer b = new StringBuffer(BattleData.mapName + BattleData.currentMap.mapName);
        Screen map = Screen.getInstance();
        MainCanvas c = canvas();
        b.append(" " + BattleData.camera.x + "," + BattleData.camera.y + " $" + Player.gold + " hint " + map.hintEnabled + map.hintText
                + map.hintCount + " " + map.music + map.encounterRate + map.battleHook + BattleScene.hookHpLoss
                + MainCanvas.cueVisible + c.timerRunning + c.timerStart + c.timerDuration + c.nextScreenName
                + " chapter " + GlobalState.chapter + GlobalState.stage + GlobalState.phase + " chip "
                + ChipData.currentChipId + " flags " + text(GlobalState.flagNames) + text(GlobalState.notes)
                + text(GlobalState.flagValues) + " view " + BattleData.offsetX + BattleData.offsetY + BattleData.focusX
                + BattleData.focusY + BattleData.battleMode + BattleData.eventMode + ConfigData.current.col
                + ConfigData.current.row + Options.mode + " marks " + text(BattleData.mapMarks) + " selected "
                + Player.selectedRoleItem + Player.selectedTankItem + text(Player.roleItemIds) + text(Player.tankItemIds)
                + "\nparty");
        for (int i = 0; i < BattleData.partyOrder.length; i++) {
            b.append(" " + BattleData.partyOrder[i][0] + BattleData.partyOrder[i][1]);
        }
        b.append(" leader " + (BattleData.leader == BattleData.actors[0] ? "a0" : BattleData.leader == BattleData.tanks[0] ? "t0" : "?")
                + BattleData.leader.sprite.getWidth() + "x" + BattleData.leader.sprite.getHeight());
        for (int i = 0; i < BattleData.actors.length; i++) {
            Actor a = BattleData.actors[i];
            b.append(" " + a.name + a.roleId + " hp" + a.hp + "/" + a.maxHp + " " + a.dead + " " + weapons(a));
        }
        for (int i = 0; i < BattleData.tanks.length; i++) {
            Tank t = BattleData.tanks[i];
            b.append(" " + t.name + t.roleId + " armor" + t.armor + " crew" + t.crewIndex + " " + weapons(t));
        }
        b.append("\nbags " + bag(Player.roleItems) + bag(Player.tankItems) + "\nboxes");
        for (int i = 0; i < BattleData.boxes.size(); i++) {
            Box x = (Box) BattleData.boxes.elementAt(i);
            b.append(" " + x.boxId + x.boxName + "@" + x.sprite.getX() + "," + x.sprite.getY() + " state" + x.state);
        }
        return b.toString();
    }

    /**
     * The elements of an array (of arrays), or null.
     */
    private static String text(Object a) {
        if (a instanceof Object[]) {
            String s = "[";
            for (int i = 0; i < ((Object[]) a).length; i++) {
                s += text(((Object[]) a)[i]) + ",";
            }
            return s + "]";
        } else if (a instanceof int[]) {
            String s = "[";
            for (int i = 0; i < ((int[]) a).length; i++) {
                s += ((int[]) a)[i] + ",";
            }
            return s + "]";
        }
        return String.valueOf(a);
    }

    private static String weapons(Player p) {
        String s = "";
        for (int i = 0; i < p.weapons.length; i++) {
            s += p.weapons[i].itemName + p.weapons[i].values[0] + "/" + p.weapons[i].values[1] + ",";
        }
        return s;
    }

    private static String bag(Item[] bag) {
        String s = "";
        for (int i = 0; i < bag.length; i++) {
            Item it = bag[i];
            s += it == null ? "-," : it.itemName + it.type + "x" + it.stock + (it instanceof Consumable
                    ? "c" + ((Consumable) it).id + ((Consumable) it).power : "w" + ((ItemAdvanced) it).values[0]) + ",";
        }
        return s;
    }

    /**
     * Runs the task on the game's own thread in place of one frame's update, and waits for it; an
     * error in the task is thrown here. Not while a tutorial waits for a key.
     */
    public static void onGameThread(final Runnable task) {
        final BeginMidlet midlet = BeginMidlet.getInstance();
        final GameLayer saved = midlet.activeLayer;
        final Throwable[] error = new Throwable[1];
        final boolean[] done = new boolean[1];
        midlet.activeLayer = new GameLayer() {
            public void update() {
                try {
                    task.run();
                } catch (Throwable t) {
                    error[0] = t;
                }
                if (midlet.activeLayer == this) {
                    midlet.activeLayer = saved;
                }
                done[0] = true;
            }
        };
        waitFor("the game thread", new Condition() {
            public boolean holds() {
                return done[0];
            }
        });
        if (error[0] instanceof Error) {
            throw (Error) error[0];
        } else if (error[0] != null) {
            throw new RuntimeException(error[0]);
        }
    }

    /**
     * From the title, the map or a battle (left as by an escape) to a battle met on the first map
     * by a new party: the step right meets the map's encounter, with the dice seeded. The map's
     * timer is stopped, so the party stays on the first map.
     */
    public static BattleScene encounter(final long seed) {
        final BeginMidlet midlet = BeginMidlet.getInstance();
        if (midlet.screenCode == 1101) {
            newGame();
        }
        onGameThread(new Runnable() {
            public void run() {
                if (midlet.screenCode != 1201) {
                    midlet.activeLayer = null;
                    midlet.changeScreen(1201, 1, 1601, null);
                }
                BattleData.newGame();
                MainCanvas.getInstance().timerRunning = false;
                Screen.hintPending = false;
                Screen.getInstance().encounterRate = 100;
                Util.random = new java.util.Random(seed);
            }
        });
        press(RIGHT);
        waitFor("a battle", new Condition() {
            public boolean holds() {
                return MainCanvas.topLayer() instanceof BattleScene && ((BattleScene) MainCanvas.topLayer()).ready;
            }
        });
        return (BattleScene) MainCanvas.topLayer();
    }
}
