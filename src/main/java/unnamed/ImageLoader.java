/*
 * Loads images, and builds sprites from a text description plus an image. Failures are logged and
 * give null instead of throwing.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Loads images and sprites from the resources. A missing file gives null.
 */
public class ImageLoader {
    /**
     * Returns current when it is already loaded.
     */
    public static Image loadImage(Image current, String path) {
        // When the image is already loaded, loading is skipped, so callers can assign the result
        // back to their cached field.
        if (current != null) {
            return current;
        }
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            Logger.log("no image " + path);
            return null;
        }
    }

    public static Sprite loadSprite(String spritePath, String imagePath) {
        // The image loads first. A missing image still reaches the sprite builder, as null.
        return loadSprite(spritePath, loadImage(null, imagePath));
    }

    public static Sprite loadSprite(String spritePath, Image image) {
        try {
            // The sprite file's first line holds four space-separated numbers for the Sprite
            // constructor, and its second line holds one frame count per entry.
            String[] lines = TextRenderer.split(TextRenderer.readText(spritePath).trim(), '\n');
            String[] size = TextRenderer.split(lines[0].trim(), ' ');
            String[] counts = TextRenderer.split(lines[1].trim(), ' ');
            int[] frameCounts = new int[counts.length];
            for (int i = 0; i < counts.length; i++) {
                frameCounts[i] = Integer.parseInt(counts[i]);
            }
            // Any exception here, such as a short line or a bad number, ends in a logged null.
            return new Sprite(image, Integer.parseInt(size[0]), Integer.parseInt(size[1]), Integer.parseInt(size[2]),
                    Integer.parseInt(size[3]), frameCounts);
        } catch (Exception e) {
            Logger.log("no sprite " + spritePath);
            return null;
        }
    }
}
