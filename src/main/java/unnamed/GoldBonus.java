/*
 * Holds a single static gold bonus percent shared across the game.
 */
package unnamed;

public final class GoldBonus {
    public static int percent;
}
