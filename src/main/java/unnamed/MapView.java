/*
 * Holds one map's name and picture: setMap chooses the map, load fetches /map/NAME.png, and paint
 * draws the picture at the top-left corner once it is loaded.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map's picture, /map/NAME.png.
 */
public final class MapView {
    public String name;
    private Image picture;

    public void setMap(String name) {
        this.name = name;
        // Dropped so the old map is not drawn before load runs for the new name.
        this.picture = null;
    }

    public void load() {
        this.picture = ImageLoader.loadImage(this.picture, "/map/" + this.name + ".png");
    }

    public void paint(Graphics g) {
        if (this.picture != null) {
            g.drawImage(this.picture, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
}
