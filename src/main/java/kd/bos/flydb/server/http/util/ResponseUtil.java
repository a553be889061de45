/*
 * Reports a server-side failure to an HTTP client. The message and optional throwable are logged
 * first. Then an error packet built from the sequence id, error code and arguments is encoded onto
 * the servlet output stream. If building or writing that packet throws, the failure goes to the
 * FlyDBWeb log and the HTTP status is set to 400 instead.
 */
package kd.bos.flydb.server.http.util;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import kd.bos.flydb.common.exception.ErrorCode;
import kd.bos.flydb.server.http.codec.encode.Writer;
import kd.bos.flydb.server.http.codec.encode.impl.PacketWriter;
import kd.bos.flydb.server.http.packet.server.ErrorResponsePacket;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ResponseUtil {

    private static final Log LOG = LogFactory.getLog("FlyDBWeb");

    public static void serverError(final HttpServletResponse servletResponse,
                                   final String logMsg, final Throwable logThrow,
                                   final int sequenceId,
                                   final ErrorCode errorCode, final Object... arg) {
        if (logThrow == null) {
            // The message goes to the minlog logger. The LOG field is used only when the error
            // packet itself cannot be sent.
            com.esotericsoftware.minlog.Log.error(logMsg);
        } else {
            com.esotericsoftware.minlog.Log.error(logMsg, logThrow);
        }
        // try-with-resources closes the output stream after the flush, so nothing more can be
        // written to this response body.
        try (ServletOutputStream outputStream = servletResponse.getOutputStream()) {
            ErrorResponsePacket errorResponsePacket = ErrorResponsePackets.newErrorPacket(sequenceId, errorCode, arg);
            // The writer takes the sequence id from the built packet, not from the argument.
            Writer writer = new PacketWriter(outputStream, errorResponsePacket.getSequenceId());
            errorResponsePacket.encode(writer);
            writer.flush();
        } catch (Exception e) {
            LOG.error("FlyDBWeb cause an error when send unexpected server error to client, msg: "
                    + e.getMessage(), e);
            servletResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

}
