/*
 * A single static flag, saveNeeded, readable and writable from anywhere.
 */
package unnamed;

public final class Settings {
    public static boolean saveNeeded;
}
