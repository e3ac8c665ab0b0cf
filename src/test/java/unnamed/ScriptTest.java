/*
 * Tests the script host that BeginMidlet.loadScript builds, and the title menu that the title
 * script fills. The first test passes an anonymous GameScreen whose callApi pops arguments through
 * GameHost's read methods, pushes results, and records what it saw in a Vector. The second test
 * reaches the menu and then reads MainMenuScreen's private fields by reflection.
 */
package unnamed;

import basic.BeginMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(InHost.class)
public class ScriptTest {
    /**
     * Arguments come off last first with their types; a command the handler does not take drops
     * its arguments; a pushed result reaches the next command; a missing function does nothing.
     */
    @Test
    public void linesPushTheirArgumentsAndHandlersPopThem() {
        // Entries arrive in the order that the main function of the probe script issues its
        // commands.
        final Vector seen = new Vector();
        GameHost host = BeginMidlet.loadScript("probe", new GameScreen() {
            public void callApi(GameHost h, String method) {
                if (method.equals("take")) {
                    seen.addElement(h.readBoolean() + "|" + h.readString() + "|" + h.readInt());
                } else if (method.equals("give")) {
                    // useResult pops this doubled value, so "result 10" means give saw an int
                    // result of 5.
                    h.pushInt(h.getIntResult() * 2);
                } else if (method.equals("useResult")) {
                    seen.addElement("result " + h.readInt());
                }
            }
        });
        // Calling a function the script lacks must not reach callApi at all, so nothing is
        // recorded.
        host.call("none");
        assertEquals(0, seen.size());
        host.invoke("main");
        assertEquals("true|a \"b\"\n\u5766\u514b|7", seen.elementAt(0));
        assertEquals("result 10", seen.elementAt(1));
        assertEquals("false||-3", seen.elementAt(2));
        assertEquals(3, seen.size());
    }

    @Test
    public void theTitleScriptFillsTheMenu() throws Exception {
        Play.toMenu();
        Image[] words = (Image[]) field(MainMenuScreen.instance, "selectImages");
        assertEquals(7, words.length);
        for (int i = 0; i < words.length; i++) {
            assertNotNull(words[i]);
        }
        assertNotNull(field(MainMenuScreen.instance, "backgroundImage"));
        assertNotNull(field(MainMenuScreen.instance, "selectAnimation"));
        assertEquals(1, MainMenuScreen.continueIndex);
        assertEquals(2, MainMenuScreen.volumeIndex);
        // exitIndex is a static Byte, so it is read with a null owner and then unboxed.
        assertEquals(6, ((Byte) field(null, "exitIndex")).intValue());
        assertTrue(MainMenuScreen.instance.loaded);
    }

    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = MainMenuScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
