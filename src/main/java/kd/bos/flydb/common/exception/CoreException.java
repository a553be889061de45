/*
 * An unchecked exception that carries, besides its message, the ErrorCode whose numeric code
 * identifies the error.
 */
package kd.bos.flydb.common.exception;

public class CoreException extends RuntimeException {

    private final ErrorCode errorCode;

    public CoreException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
