package unnamed;

/**
 * Takes the commands of a script.
 */
public interface GameScreen {
    void callApi(GameHost host, String method);
}
