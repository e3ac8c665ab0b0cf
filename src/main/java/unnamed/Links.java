/*
 * Holds two static strings, a url and a pending link, shared across the game.
 */
package unnamed;

public final class Links {
    public static String url;
    public static String pendingLink;
}
