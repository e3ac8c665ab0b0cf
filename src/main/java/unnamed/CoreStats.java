package unnamed;

/**
 * values mirrors the fields: 0 health, 2 level, 3 energy.
 */
public final class CoreStats {
    public static int health;
    public static int energy;
    public static byte level;
    public static int[] values = new int[4];
}
