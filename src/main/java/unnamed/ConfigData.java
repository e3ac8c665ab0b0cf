/*
 * Holds one shared pair of column and row values in the static instance current.
 */
package unnamed;

public final class ConfigData {
    public static ConfigData current = new ConfigData();
    public int col;
    public int row;
}
