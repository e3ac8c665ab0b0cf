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
     * Presses and releases a game action (FIRE, UP ...) or a soft key, holding it for a few
     * frames.
     */
    public static void press(int key) {
        int code = key < 0 ? key : canvas().getKeyCode(key);
        canvas().keyPressed(code);
        frames(3);
        canvas().keyReleased(code);
        frames(2);
    }

    /**
     * Waits for n frames of the loop (at most two seconds: a paused loop does not count frames).
     */
    public static void frames(int n) {
        long start = MainCanvas.frameCount;
        long end = System.currentTimeMillis() + 2000;
        while (MainCanvas.frameCount < start + n && System.currentTimeMillis() < end) {
            sleep(10);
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
     * From the start of the MIDlet to the menu (state 0).
     */
    public static void toMenu() {
        waitFor("the title", new Condition() {
            public boolean holds() {
                return MainMenuScreen.instance != null && MainMenuScreen.instance.ready;
            }
        });
        sleep(400);
        press(FIRE);
        waitFor("the menu", new Condition() {
            public boolean holds() {
                return MainMenuScreen.state == 0;
            }
        });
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
        waitFor("the map", new Condition() {
            public boolean holds() {
                return BeginMidlet.getInstance().screenCode == 1201 && Screen.getInstance().ready;
            }
        });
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
