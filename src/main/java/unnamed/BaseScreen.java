package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Graphics;

/**
 * A screen on the layer stack: render draws paint, and tick hands the frame's keys to
 * handleInput once the screen is ready.
 */
public abstract class BaseScreen extends GameLayer {
    public boolean active;
    public int loadState;
    public int loadStep;
    public boolean running;
    public int screenType;
    public int screenId;
    public BeginMidlet manager;
    public BeginMidlet listener;

    public abstract void paint(Graphics g);

    public void render(Graphics g) {
        paint(g);
    }

    public void tick() {
        if (this.ready) {
            handleInput();
        }
    }

    public void handleInput() {
    }

    public void load() {
        this.loadState = 1;
    }
}
