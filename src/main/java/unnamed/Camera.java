package unnamed;

/**
 * The leader's position on the map picture.
 */
public final class Camera {
    public int x;
    public int y;
}
