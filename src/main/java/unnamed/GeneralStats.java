/*
 * Holds the chip bonuses for the whole army as static shorts, so there is one copy for the whole
 * game and each field starts at zero.
 */
package unnamed;

/**
 * Chip bonuses for the whole army.
 */
public final class GeneralStats {
    public static short attack;
    public static short defense;
    public static short hitRate;
    public static short evasion;
    public static short healBonus;
    public static short attackPercent;
    public static short exAttackPercent;
    public static short hpBonus;
    public static short moveBonus;
    public static short defenseBonus;
    public static short exDefense;
    public static short costDiscount;
    public static short maxMoves;
    public static short maxHp;
}
