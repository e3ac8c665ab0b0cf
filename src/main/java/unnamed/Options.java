/*
 * Holds a single global mode value in a static field.
 */
package unnamed;

public final class Options {
    public static int mode;
}
