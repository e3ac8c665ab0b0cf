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
}
