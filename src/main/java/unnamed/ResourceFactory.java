/*
 * Offers the title screen two static calls that only forward: createSprite to the inherited
 * loadSprite, and createScript to BeginMidlet.loadScript.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Image;

/**
 * The title screen's name for ImageLoader and BeginMidlet.loadScript.
 */
public final class ResourceFactory extends ImageLoader {
    public static Sprite createSprite(String spritePath, Image image) {
        return loadSprite(spritePath, image);
    }

    public static GameHost createScript(String name, CommandHandler handler) {
        return BeginMidlet.loadScript(name, handler);
    }
}
