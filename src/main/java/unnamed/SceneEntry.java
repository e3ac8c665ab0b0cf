/*
 * Reads a count-prefixed list of scene entries from a stream; each record holds an index, x, y and
 * a name, and the name is prefixed with AssetPaths.root to form the image path.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class SceneEntry implements CommandHandler {
    int offsetX;
    int offsetY;
    public String imagePath;

    private SceneEntry(int aIndex, int aX, int aY, String aPath) {
        this.offsetX = aX;
        this.offsetY = aY;
        this.imagePath = aPath;
    }

    /**
     * Returns null for a null stream, and also on IOException after printing the stack trace, so
     * partial results are never returned.
     */
    public static SceneEntry[] readEntries(InputStream aInputStream) {
        if (aInputStream == null) {
            return null;
        } else {
            try {
                int count = DataUtil.readNumber(aInputStream, 1);
                SceneEntry[] entries = new SceneEntry[count];

                for (int i = 0; i < count; ++i) {
                    // All numbers are read through DataUtil.readNumber with mode 1; the index is
                    // passed to the constructor, which does not keep it.
                    int index = DataUtil.readNumber(aInputStream, 1);
                    int x = DataUtil.readNumber(aInputStream, 1);
                    int y = DataUtil.readNumber(aInputStream, 1);
                    String name = DataUtil.readString(aInputStream, 0);
                    String path = new StringBuffer().append(AssetPaths.root).append(name).toString();
                    entries[i] = new SceneEntry(index, x, y, path);
                }

                return entries;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public final void callApi(GameHost script, String aCommand) {
    }
}
