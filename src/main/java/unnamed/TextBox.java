package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped to a width, shown a window of lines at a time.
 */
public final class TextBox {
    private static int lineCount;
    private String[] lines = new String[0];
    private int color;
    private int rows;

    public void setTextColor(int color) {
        this.color = color;
    }

    /**
     * Wraps text to width w (a newline also breaks) and returns how many lines fit in height h.
     * The prefix and suffix are put around the text.
     */
    public int layout(String text, int w, int h, int a, int b, String prefix, String suffix) {
        text = prefix + text + suffix;
        Vector result = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                result.addElement(line.toString());
                line.setLength(0);
                continue;
            }
            line.append(c);
            if (TextMeasure.measureWidth(line.toString(), MainCanvas.smallFont) > w && line.length() > 1) {
                line.setLength(line.length() - 1);
                result.addElement(line.toString());
                line.setLength(0);
                line.append(c);
            }
        }
        if (line.length() > 0) {
            result.addElement(line.toString());
        }
        this.lines = new String[result.size()];
        result.copyInto(this.lines);
        lineCount = this.lines.length;
        this.rows = h / MainCanvas.fontHeight;
        return this.rows;
    }

    /**
     * The number of lines of the last layout.
     */
    public static int getLineCount() {
        return lineCount;
    }

    /**
     * Draws the lines from scroll on, as many as the last layout's height holds.
     */
    public void paint(Graphics g, int x, int y, int scroll) {
        g.setFont(MainCanvas.smallFont);
        g.setColor(this.color);
        for (int i = scroll; i < this.lines.length && i < scroll + this.rows; i++) {
            g.drawString(this.lines[i], x, y + (i - scroll) * MainCanvas.fontHeight, Graphics.TOP | Graphics.LEFT);
        }
    }
}
