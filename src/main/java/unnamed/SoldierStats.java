/*
 * Ten static short bonus values for soldiers, held globally with no logic; each is zero until
 * other code sets it.
 */
package unnamed;

/**
 * Chip bonuses for soldiers.
 */
public final class SoldierStats {
    public static short attack;
    public static short defense;
    public static short hitRate;
    public static short evasion;
    public static short healBonus;
    public static short attackPercent;
    public static short exAttackPercent;
    public static short costDiscount;
    public static short moveBonus;
    public static short hpBonus;
}
