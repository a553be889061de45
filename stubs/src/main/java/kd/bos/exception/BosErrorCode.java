// Stand-in for the host platform's error codes.
package kd.bos.exception;

public final class BosErrorCode {

    public static final ErrorCode bOS = new ErrorCode("bOS");

    private BosErrorCode() {
    }
}
