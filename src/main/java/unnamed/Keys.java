package unnamed;

/**
 * The title screen's name for Input.
 */
public final class Keys extends Input {
}
