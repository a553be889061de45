/*
 * Turns an ErrorCode or a caught exception into an ErrorResponsePacket that carries a numeric code
 * and a message text.
 */
package kd.bos.flydb.server.http.util;

import kd.bos.flydb.common.exception.CoreException;
import kd.bos.flydb.common.exception.ErrorCode;
import kd.bos.flydb.server.http.packet.server.ErrorResponsePacket;

public final class ErrorResponsePackets {

    private ErrorResponsePackets() {
    }

    public static ErrorResponsePacket newErrorPacket(int sequenceId, ErrorCode errorCode, Object... args) {
        // The message is the text errorCode.format builds from args.
        return new ErrorResponsePacket(sequenceId, errorCode.getCode(), errorCode.format(args));
    }

    /**
     * A CoreException keeps its code and message; anything else is an unexpected exception.
     */
    public static ErrorResponsePacket newErrorPacket(int sequenceId, Exception e) {
        if (e instanceof CoreException) {
            return new ErrorResponsePacket(sequenceId, ((CoreException) e).getErrorCode().getCode(), e.getMessage());
        }
        // Any other exception maps to ServerError_UnexpectedException, with its message passed as
        // the format argument, so its own type is not sent.
        return newErrorPacket(sequenceId, ErrorCode.ServerError_UnexpectedException, e.getMessage());
    }
}
