/*
 * Holds a current and a previous script reference; callApi ignores every command.
 */
package unnamed;

public final class ScreenPair implements CommandHandler {
    public GameHost script;
    public GameHost previousScript;

    public final void callApi(GameHost script, String aCommand) {
    }
}
