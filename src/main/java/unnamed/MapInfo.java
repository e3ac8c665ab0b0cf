/*
 * Holds a map's name, which is an empty string rather than null until it is set.
 */
package unnamed;

public final class MapInfo {
    public String mapName = "";
}
