// Stand-in for the host platform's algox timeout: a query ran longer than it was allowed.
package kd.bos.algox;

public class RunningTimeoutException extends RuntimeException {

    public RunningTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
