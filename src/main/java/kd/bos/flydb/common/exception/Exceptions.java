/*
 * Builds a CoreException whose message is the code's template filled with the arguments.
 */
package kd.bos.flydb.common.exception;

public final class Exceptions {

    private Exceptions() {
    }

    public static CoreException of(ErrorCode errorCode, Object... args) {
        return new CoreException(errorCode, errorCode.format(args));
    }
}
