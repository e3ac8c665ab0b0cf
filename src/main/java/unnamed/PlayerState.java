/*
 * Static buying state shared game-wide: one byte array and nine single-byte flags, with no methods
 * of its own.
 */
package unnamed;

public final class PlayerState {
    public static byte[] buyRecord;
    public static byte buyFlag0;
    public static byte buyFlag1;
    public static byte buyFlag2;
    public static byte buyFlag3;
    public static byte buyFlag4;
    public static byte buyFlag5;
    public static byte buyFlag6;
    public static byte buyFlag7;
    public static byte buyFlag8;
}
