package unnamed;

/**
 * Something drawn on the map: a box or a party member. state is shown as the sprite's action.
 */
public class MapObject {
    public Sprite sprite;
    public Sprite animation;
    public int state;
    public GameHost host;

    public void setSprite(Sprite s) {
        this.sprite = s;
    }

    public void setState(int s) {
        this.state = s;
        if (this.sprite != null) {
            this.sprite.setAction(s);
        }
    }

    /**
     * Runs the script's reward function with the map screen as its handler.
     */
    public void runScript(GameHost host) {
        GameScreen own = host.handler;
        host.handler = Screen.getInstance();
        host.call("reward");
        host.handler = own;
    }
}
