/*
 * Writes each log message as one line to standard output.
 */
package unnamed;

public final class Logger {
    public static void log(String msg) {
        System.out.println(msg);
    }
}
