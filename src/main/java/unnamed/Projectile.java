package unnamed;

/**
 * One effect sprite of a battle animation: mode 0 travels to the target, 1 plays in place, 2 plays
 * and then turns into its impact.
 */
public final class Projectile {
    public Sprite sprite;
    public int mode;
    public int path;
    public short speedX;
    public short speedY;
    public short peakX;
    public short peakY;
    public short targetX;
    public short targetY;

    public Projectile(BattleScene owner, Sprite template) {
        this.sprite = new Sprite(template);
    }

    public void setTarget(short x, short y) {
        this.targetX = x;
        this.targetY = y;
    }
}
