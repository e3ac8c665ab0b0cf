package unnamed;

/**
 * The title screen's name for GameScreen.
 */
public interface CommandHandler extends GameScreen {
}
