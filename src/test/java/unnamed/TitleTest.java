/*
 * Drives MainMenuScreen, the title screen. Coarse checks go through the running game with
 * Play.press. Finer checks call Play.hold, set Keys.keyState and call update directly through
 * key(), then call Play.go in a finally block so the game resumes even when an assertion fails.
 * The key masks are the values that the keys test pairs with Canvas keys: 8200 up, 16896 down,
 * 32800 left, 65664 right, 131136 fire, and 262144 and 524288 for key codes -6 and -7. Private
 * fields are read and written with Play.field and Play.set.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(InHost.class)
public class TitleTest {
    private static MainMenuScreen title() {
        return MainMenuScreen.instance;
    }

    private static int get(String name) {
        // Fields are read as Number, so byte, short and int fields all pass through intValue.
        return ((Number) Play.field(title(), name)).intValue();
    }

    /** Runs the title's update once with these keys, on the test thread. */
    private static void key(int mask) {
        // Only Keys.keyState is set here, and no frame of the running game takes part while the
        // game is held.
        Keys.keyState = mask;
        title().update();
    }

    @Test
    public void theTitleFadesInForTwelveFramesThenTheSecondFireOpensTheMenu() {
        Play.hold();
        // The title is reloaded while held, so loaded can be checked before any frame has run.
        BeginMidlet.getInstance().changeScreen(1101, 0, 0, null);
        assertTrue(title().loaded);
        Play.go();
        Play.waitFor("the fade", new Play.Condition() {
            public boolean holds() {
                return title().ready;
            }
        });
        // fadeAlpha drops by 20 each frame from 255, so after twelve frames it is 255 - 240 = 15.
        assertEquals(255 - 12 * 20, get("fadeAlpha"));
        Play.hold();
        try {
            assertEquals(2, MainMenuScreen.state);
            // Fire at tickCounter 4 leaves state at 2, while the same fire at tickCounter 5 moves
            // it to 0.
            Play.set(title(), "tickCounter", new Integer(4));
            key(131136);
            assertEquals(2, MainMenuScreen.state);
            Play.set(title(), "tickCounter", new Integer(5));
            key(131136);
            assertEquals(0, MainMenuScreen.state);
        } finally {
            Play.go();
        }
    }

    @Test
    public void leftAndRightWrapAroundTheItemsWithTheMoveAnimation() {
        Play.toMenu();
        // Left from item 0 wraps to item 6, the last of the seven, and right wraps back to 0.
        Play.press(Play.LEFT);
        assertEquals(6, get("selectIndex"));
        Play.press(Play.RIGHT);
        assertEquals(0, get("selectIndex"));
        Play.hold();
        try {
            Sprite button = (Sprite) Play.field(title(), "selectAnimation");
            key(32800);
            assertEquals(6, get("selectIndex"));
            // Each move also starts an action on the selection sprite: 1 for left and 2 for right.
            assertEquals(1, button.getAction());
            key(65664);
            assertEquals(0, get("selectIndex"));
            assertEquals(2, button.getAction());
        } finally {
            Play.go();
        }
    }

    @Test
    public void theVolumeItemTurnsTheMusicOffAndOn() {
        Play.toMenu();
        title().setSelectIndex(MainMenuScreen.volumeIndex);
        Play.press(Play.FIRE);
        // Fire on the volume item stops the music; a second fire restarts /sound/title.mid.
        assertFalse(MainCanvas.musicEnabled);
        assertEquals(null, SoundPlayer.playing);
        Play.press(Play.FIRE);
        assertTrue(MainCanvas.musicEnabled);
        assertEquals("/sound/title.mid", SoundPlayer.playing);
    }

    /** Frames of five in which paint shows the up and the down arrow. */
    private static int[] arrows() {
        // The title is painted into a 240 by 320 image, and one pixel is sampled near the top
        // centre (120,6) and one near the bottom centre (120,312).
        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        int[] shown = new int[2];
        int[] pixel = new int[1];
        for (int i = 0; i < 5; i++) {
            title().paint(g);
            screen.getRGB(pixel, 0, 1, 120, 6, 1, 1);
            // getRGB includes alpha, so only the low 24 bits are compared with the arrow colour.
            shown[0] += (pixel[0] & 0xFFFFFF) == 0xF7EC09 ? 1 : 0;
            screen.getRGB(pixel, 0, 1, 120, 312, 1, 1);
            shown[1] += (pixel[0] & 0xFFFFFF) == 0xF7EC09 ? 1 : 0;
        }
        return shown;
    }

    @Test
    public void aboutAndHelpShowTheirTextScrollingByALineWithinIt() {
        Play.toMenu();
        title().setSelectIndex(3);
        Play.press(Play.FIRE);
        assertEquals(3, MainMenuScreen.state);
        Play.press(Play.DOWN);
        // Down does not scroll the text of item 3, but it scrolls item 4's text by one line.
        assertEquals(0, ((Number) Play.field(title(), "textScroll")).intValue());
        Play.press(Play.RIGHT_SOFT);
        assertEquals(0, MainMenuScreen.state);
        title().setSelectIndex(4);
        Play.press(Play.FIRE);
        assertEquals(3, MainMenuScreen.state);
        Play.press(Play.DOWN);
        assertEquals(1, ((Number) Play.field(title(), "textScroll")).intValue());
        Play.hold();
        try {
            int page = ((Number) Play.field(title(), "synopsisHeight")).intValue();
            int lines = TextBox.getLineCount();
            // The help text must be longer than a page, so scrolling can be checked at both ends.
            assertTrue(lines > page);
            // From scroll 1, the first up goes to 0 and the second is held at 0.
            key(8200);
            key(8200);
            assertEquals(0, ((Number) Play.field(title(), "textScroll")).intValue());
            // At the top, the up arrow never shows and the down arrow shows in three of the five
            // frames.
            int[] shown = arrows();
            assertEquals(0, shown[0]);
            assertEquals(3, shown[1]);
            // Pressing down once per line is more than enough; scrolling stops at lines - page,
            // the last full page. For example, 20 lines with a page of 8 stop at 12.
            for (int i = 0; i < lines; i++) {
                key(16896);
            }
            assertEquals(lines - page, ((Number) Play.field(title(), "textScroll")).intValue());
            shown = arrows();
            assertEquals(3, shown[0]);
            assertEquals(0, shown[1]);
            // Fire leaves the text open; only the 524288 mask closes it.
            key(131136);
            assertEquals(3, MainMenuScreen.state);
            key(524288);
            assertEquals(0, MainMenuScreen.state);
        } finally {
            Play.go();
        }
    }

    @Test
    public void textIsWrappedToTheWidthAndAtNewlines() {
        TextBox box = new TextBox();
        String text = "\u5766\u514b\u6218\u8bb0\u4e00\u652f\u5c0f\u5c0f\u7684\u6218\u8f66\u961f\nab";
        // With a height of 100, the visible row count is 100 / fontHeight; a font height of 20
        // would give 5.
        int rows = box.layout(text, 40, 100, 0, 0, "", "");
        assertEquals(100 / MainCanvas.fontHeight, rows);
        String[] lines = (String[]) Play.field(box, "lines");
        assertEquals(lines.length, TextBox.getLineCount());
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(TextMeasure.measureWidth(lines[i], MainCanvas.smallFont) <= 40);
            all.append(lines[i]);
        }
        assertEquals("ab", lines[lines.length - 1]);
        // Dropping the last three characters, "\nab", and appending "ab" must give the joined
        // lines. So wrapping removes only the newline and loses no other characters.
        assertEquals(text.substring(0, text.length() - 3) + "ab", all.toString());
        assertTrue(lines.length >= 4);
    }

    @Test
    public void keysLatchWhileHeldAndCountOnceInTheFrameTheyArePressed() {
        int[][] keys = {{Canvas.UP, 8200}, {Canvas.DOWN, 16896}, {Canvas.LEFT, 32800}, {Canvas.RIGHT, 65664},
                {Canvas.FIRE, 131136}, {-6, 262144}, {-7, 524288}, {Canvas.KEY_NUM2, 8200}, {Canvas.KEY_NUM8, 16896},
                {Canvas.KEY_NUM4, 32800}, {Canvas.KEY_NUM6, 65664}, {Canvas.KEY_NUM5, 131136}};
        MainCanvas canvas = Play.canvas();
        Play.hold();
        try {
            for (int i = 0; i < keys.length; i++) {
                // Negative soft-key codes and number-key codes above 40 are used as they are; game
                // actions are turned into key codes through getKeyCode.
                int code = keys[i][0] < 0 || keys[i][0] > 40 ? keys[i][0] : canvas.getKeyCode(keys[i][0]);
                // KeyState.state starts at 1. After the press it must hold only bits of that key's
                // mask, and after the release it must be 1 again.
                KeyState.state = 1;
                canvas.keyPressed(code);
                assertTrue(KeyState.state != 0 && (KeyState.state & ~keys[i][1]) == 0);
                BeginMidlet.updateInput();
                assertTrue(Input.isPressed(keys[i][1]));
                // The second update, with the key still held, reports no key, so a press counts in
                // one frame only.
                BeginMidlet.updateInput();
                assertEquals(0, Input.keyState);
                canvas.keyReleased(code);
                assertEquals(1, KeyState.state);
                BeginMidlet.updateInput();
                assertEquals(0, Input.keyState);
            }
        } finally {
            // KeyState.reset runs in the finally block so that a failing key does not leave
            // latched state behind.
            KeyState.reset();
            Play.go();
        }
    }

    /**
     * Sets the state, subState and endFlag fields, clears pendingUrl, then runs one update with
     * the given key.
     */
    private static void exitPrompt(int state, int subState, boolean endFlag, int key) {
        MainMenuScreen.state = (byte) state;
        Play.set(title(), "subState", new Byte((byte) subState));
        Play.set(title(), "endFlag", Boolean.valueOf(endFlag));
        MainMenuScreen.pendingUrl = null;
        key(key);
    }

    private static void noExit() {
        BeginMidlet.exitRequested = false;
        BeginMidlet.destroyPending = false;
        MainCanvas.exitRequested = false;
        MainMenuScreen.state = 0;
    }

    @Test
    public void exitAndLinkPromptsEndTheGameWithOrWithoutTheLink() {
        Play.toMenu();
        Play.hold();
        try {
            // In state 5 with endFlag false, the 262144 mask requests the MIDlet's exit and
            // destroy without setting the canvas's exit flag.
            exitPrompt(5, 0, false, 262144);
            assertTrue(BeginMidlet.exitRequested && BeginMidlet.destroyPending && !MainCanvas.exitRequested);
            noExit();
            // With endFlag true, the same key moves to state 4 instead of exiting.
            exitPrompt(5, 0, true, 262144);
            assertEquals(4, MainMenuScreen.state);
            assertFalse(BeginMidlet.exitRequested);
            // In state 4 at subState 5, the 524288 mask exits without the link, while the 262144
            // mask sets pendingUrl and both exit flags.
            exitPrompt(4, 5, true, 524288);
            assertTrue(BeginMidlet.exitRequested && !MainCanvas.exitRequested);
            noExit();
            exitPrompt(4, 5, true, 262144);
            assertEquals("http://localhost/end", MainMenuScreen.pendingUrl);
            assertTrue(BeginMidlet.exitRequested && MainCanvas.exitRequested);
            noExit();
            // At subState 0 in state 4, and in state 5 with endFlag true, the 524288 mask returns
            // to state 0 without exiting.
            exitPrompt(4, 0, true, 524288);
            assertEquals(0, MainMenuScreen.state);
            assertFalse(BeginMidlet.exitRequested);
            exitPrompt(5, 0, true, 524288);
            assertEquals(0, MainMenuScreen.state);
            assertFalse(BeginMidlet.exitRequested);
        } finally {
            // noExit runs in the finally block, so later tests never start with an exit pending.
            noExit();
            Play.go();
        }
    }
}
