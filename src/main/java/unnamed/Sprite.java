package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation cut from one image. The .sprite file is plain text: the first line gives the frame
 * width, height and the anchor point inside a frame, the second the frame count of each action.
 * Action a, frame f lies at (f * width, a * height) in the image, and drawing puts the anchor at
 * the given point.
 */
public final class Sprite {
    private Image image;
    private int width;
    private int height;
    private int anchorX;
    private int anchorY;
    private int[] frameCounts;
    private int action;
    private int frame;
    private int nextAction = -1;
    private int x;
    private int y;
    private boolean visible = true;
    private boolean finished;

    public Sprite(Image image, int width, int height, int anchorX, int anchorY, int[] frameCounts) {
        this.image = image;
        this.width = width;
        this.height = height;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.frameCounts = frameCounts;
    }

    public Sprite(Sprite other) {
        this(other.image, other.width, other.height, other.anchorX, other.anchorY, other.frameCounts);
        this.action = other.action;
        this.frame = other.frame;
        this.x = other.x;
        this.y = other.y;
    }

    /**
     * Keeps the frame when the action does not change.
     */
    public void setAction(int action) {
        if (action != this.action && action >= 0 && action < this.frameCounts.length) {
            this.action = action;
            this.frame = 0;
        }
        this.nextAction = -1;
    }

    public int getAction() {
        return this.action;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getFrame() {
        return this.frame;
    }

    public int getFrameCount() {
        return this.frameCounts[this.action];
    }

    /**
     * Wraps to the first frame, or moves on to the action set by setNextFrameRange.
     */
    public void nextFrame() {
        if (++this.frame >= getFrameCount()) {
            this.frame = 0;
            if (this.nextAction >= 0) {
                setAction(this.nextAction);
            }
        }
    }

    public void setFrameRange(int frame, int action, int unused) {
        setAction(action);
        this.frame = frame;
    }

    public void setNextFrameRange(int frame, int action, int unused) {
        this.nextAction = action;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public void move(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    public void setVisible(boolean v) {
        this.visible = v;
    }

    public void draw(Graphics g) {
        if (this.visible) {
            drawAt(g, this.x, this.y);
        }
    }

    public void drawAt(Graphics g, int x, int y) {
        if (this.image != null && this.frame < getFrameCount()) {
            g.drawRegion(this.image, this.frame * this.width, this.action * this.height, this.width, this.height, 0,
                    x - this.anchorX, y - this.anchorY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void paint(Graphics g, int x, int y) {
        drawAt(g, x, y);
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public boolean isFinished() {
        return this.finished || this.frame >= getFrameCount() - 1;
    }

    public void setFinished(boolean f) {
        this.finished = f;
    }

    public void release() {
        this.image = null;
    }
}
