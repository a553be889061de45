// Stand-in for the host platform's marker of a discarded entry point: does nothing.
package kd.bos.util;

public final class DisCardUtil {

    private DisCardUtil() {
    }

    public static void discard() {
    }
}
