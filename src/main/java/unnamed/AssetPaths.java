/*
 * Holds one shared, changeable path prefix, starting as "/scene/".
 */
package unnamed;

public final class AssetPaths {
    public static String root = "/scene/";
}
