/*
 * Holds static short resource totals and an int unlockFlags, with one copy shared by the whole
 * game.
 */
package unnamed;

/**
 * Resources raised by chips.
 */
public final class GlobalStats {
    public static short money;
    public static short gold;
    public static short food;
    public static short wood;
    public static short ammo;
    public static short fuel;
    public static int unlockFlags;
}
