package unnamed;

/**
 * Brings the party in line after a chip changed the core stats.
 */
public final class StateRefresher {
    public static void refresh() {
        if (BattleData.actors != null) {
            BattleData.refresh();
        }
    }
}
