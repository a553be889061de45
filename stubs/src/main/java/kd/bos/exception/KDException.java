// Stand-in for the host platform's unchecked exception that carries an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private final ErrorCode errorCode;

    public KDException(Throwable cause, ErrorCode errorCode, String message) {
        super(message, cause);
        this.errorCode = errorCode;
    }
}
