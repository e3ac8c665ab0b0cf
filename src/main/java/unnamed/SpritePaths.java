/*
 * Parallel static tables of resource paths, two entries each and indexed by role id: battle
 * sprites and images for tanks and actors, map sprites and images for actors, and portraits.
 */
package unnamed;

/**
 * Sprite and image files of the party, by role id.
 */
public final class SpritePaths {
    public static String[] tankSprites = {"/battle/role/tank0.sprite", "/battle/role/tank1.sprite"};
    public static String[] tankImages = {"/battle/role/tank0.png", "/battle/role/tank1.png"};
    public static String[] actorSprites = {"/battle/role/actor0.sprite", "/battle/role/actor1.sprite"};
    public static String[] actorImages = {"/battle/role/actor0.png", "/battle/role/actor1.png"};
    public static String[] actorMapSprites = {"/role/actor0.sprite", "/role/actor1.sprite"};
    public static String[] actorMapImages = {"/role/actor0.png", "/role/actor1.png"};
    public static String[] portraits = {"/battle/ui/face0.png", "/battle/ui/face1.png"};

    /**
     * Wraps an id onto the portrait table; with two portraits, id 3 gives index 1. The result is
     * in range only for ids of 0 or more.
     */
    public static int portraitIndex(int portraitId) {
        return portraitId % portraits.length;
    }
}
