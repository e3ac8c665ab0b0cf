package unnamed;

import java.util.Vector;

/**
 * A table read from a UTF-8 text file: the first line names each column's type, int or string,
 * and every further line is a row; cells are separated by tabs.
 */
public final class Database {
    private String[] types;
    private String[][] rows;

    public static Database load(String path) {
        try {
            String[] lines = TextRenderer.split(TextRenderer.readText(path).trim(), '\n');
            Database db = new Database();
            db.types = TextRenderer.split(lines[0], '\t');
            Vector rows = new Vector();
            for (int i = 1; i < lines.length; i++) {
                if (lines[i].length() > 0) {
                    rows.addElement(TextRenderer.split(lines[i], '\t'));
                }
            }
            db.rows = new String[rows.size()][];
            rows.copyInto(db.rows);
            return db;
        } catch (Exception e) {
            Logger.log("no table " + path);
            return null;
        }
    }

    /**
     * An int[] for an int column, a String[] for a string column.
     */
    public Object getColumn(int col) {
        if (this.types[col].equals("int")) {
            int[] values = new int[this.rows.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = Integer.parseInt(this.rows[i][col]);
            }
            return values;
        }
        String[] values = new String[this.rows.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = this.rows[i][col];
        }
        return values;
    }

    public String[] getRow(int row) {
        return this.rows[row];
    }

    public void close() {
        this.rows = null;
    }
}
