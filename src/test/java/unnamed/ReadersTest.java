package unnamed;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The RC archives in src/test/resources/rc (made by a script kept out of the repo) hold map.txt "first",
 * Tank.png "second entry" and menu.png "3rd", in this data order. All three names hash to slot 1, so
 * probing puts Tank.png in slot 2 and menu.png, wrapping round, in slot 0.
 */
@RunWith(InHost.class)
public class ReadersTest {
    private static String entry(HashedResourceArchive archive, String name) throws IOException {
        return new String(archive.readEntry(name), "UTF-8");
    }

    /**
     * The archive's stream then gives at most one byte a read, as a compressed resource may.
     */
    private static void trickle(HashedResourceArchive archive) throws Exception {
        Field f = HashedResourceArchive.class.getDeclaredField("stream");
        f.setAccessible(true);
        f.set(archive, new FilterInputStream((InputStream) f.get(archive)) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        });
    }

    @Test
    public void readsNamedEntriesInEitherByteOrderAlsoInPieces() throws Exception {
        String[] paths = {"/rc/big.rc", "/rc/little.rc"};
        for (int i = 0; i < paths.length; i++) {
            HashedResourceArchive archive = HashedResourceArchive.open(paths[i]);
            if (i == 1) {
                trickle(archive);
            }
            assertEquals("first", entry(archive, "map.txt"));
            assertEquals("3rd", entry(archive, "Menu.PNG"));
            archive.close();
        }
    }

    @Test
    public void rewindsForAnEntryBehindTheReadPosition() throws IOException {
        HashedResourceArchive archive = HashedResourceArchive.open("/rc/little.rc");
        assertEquals("3rd", entry(archive, "menu.png"));
        assertEquals("second entry", entry(archive, "TANK.png"));
        assertEquals("first", entry(archive, "map.txt"));
        archive.close();
    }

    @Test
    public void aMissingNameOrABadMagicGivesNull() throws IOException {
        HashedResourceArchive archive = HashedResourceArchive.open("/rc/big.rc");
        assertNull(archive.readEntry("map.png"));
        assertEquals("second entry", entry(archive, "tank.png"));
        archive.close();
        assertNull(HashedResourceArchive.open("/rc/bad.rc"));
    }

    @Test
    public void readsSceneEntriesWithTheRootPrefix() {
        SceneEntry[] scene = SceneEntry.readEntries("".getClass().getResourceAsStream("/rc/scene.bin"));
        assertEquals(3, scene.length);
        int[] xy = {12, 34, -5, 300, 70000, 2};
        String[] names = {"bg.png", "tree.png", "\u5854.png"};
        for (int i = 0; i < 3; i++) {
            assertEquals(xy[2 * i], scene[i].offsetX);
            assertEquals(xy[2 * i + 1], scene[i].offsetY);
            assertEquals(AssetPaths.root + names[i], scene[i].imagePath);
        }
        assertNull(SceneEntry.readEntries(null));
        assertNull(SceneEntry.readEntries(new ByteArrayInputStream(new byte[]{3, 0, 0, 0, 0})));
    }
}
