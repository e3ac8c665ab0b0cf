/*
 * Loads one image from a path on each call, with no cache, and gives null when the image is
 * missing.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageUtil {
    public static Image load(String path) {
        return ImageLoader.loadImage(null, path);
    }
}
