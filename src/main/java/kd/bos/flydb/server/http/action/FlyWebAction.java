/*
 * Handles FlyDB web packet requests sent over HTTP. handlePacket rejects anything but POST,
 * decodes the request body into a byte buffer and reads its first byte as the command code. The
 * packet work then runs through ThreadManageWrapper: it looks up a ServerPacket by command code
 * and sequence id, encodes it to the response stream and flushes it. A packet that cannot be
 * matched, or a body with bytes left over, is answered with an error packet. Exceptions caught in
 * handlePacket become a server error response.
 */
package kd.bos.flydb.server.http.action;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.flydb.common.exception.ErrorCode;
import kd.bos.flydb.server.http.codec.decode.ReadableByteBuf;
import kd.bos.flydb.server.http.codec.decode.ReadableInputStream;
import kd.bos.flydb.server.http.codec.encode.Writer;
import kd.bos.flydb.server.http.codec.encode.impl.PacketWriter;
import kd.bos.flydb.server.http.packet.ServerPacket;
import kd.bos.flydb.server.http.packet.ServerPacketFactory;
import kd.bos.flydb.server.http.util.ErrorResponsePackets;
import kd.bos.flydb.server.http.util.FlyWebLogger;
import kd.bos.flydb.server.http.util.ResponseUtil;
import kd.bos.flydb.server.http.util.ThreadManageWrapper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.DisCardUtil;

public class FlyWebAction implements FlyWebLogger {

    private static final Log LOG = LogFactory.getLog(FlyWebAction.class);


    /**
     * 权限校验（先忽略）
     */
    public void authorize(HttpServletRequest request, HttpServletResponse response) {
        DisCardUtil.discard();
    }

    /**
     * 解析 Packet
     */
    public void handlePacket(HttpServletRequest request, HttpServletResponse response) {
        if (!isPostRequestMethod(request)) {
            // A non-POST request gets a server error and returns before the body is read.
            ResponseUtil.serverError(response,
                    "FlyDBWeb only allow to use 'POST' request.", null,
                    1, ErrorCode.ServerError_UnexpectedException, "Request type error");
            return;
        }
        info(String.format("FlyDBWeb handle packet request url='%s'.", request.getRequestURI()));
        // Try-with-resources closes the input stream when handling ends, but the output stream is
        // not closed here.
        try (ServletInputStream inputStream = request.getInputStream()) {
            ServletOutputStream outputStream = response.getOutputStream();
            ReadableInputStream readableInputStream = new ReadableInputStream(inputStream);
            ReadableByteBuf readableByteBuf = readableInputStream.decode(true);
            // The command code is the first byte of the decoded buffer, and the rest of the buffer
            // is passed to the packet lookup.
            byte commandCode = readableByteBuf.readByte();

            // The packet work is defined as a lambda over the streams, buffer and command code,
            // and wrap() starts it.
            ThreadManageWrapper threadManageWrapper = () -> {
                info("FlyDBWeb handle packet start.");
                int sequenceId = readableInputStream.getSequenceId();
                ServerPacket serverPacket = ServerPacketFactory.get().lookup(commandCode, sequenceId, readableByteBuf);
                // The error packet takes the next sequence id and wraps the looked-up packet,
                // which may be null. For example, request sequence 4 yields an error packet with
                // sequence 5.
                if (inputStream.available() > 0 || null == serverPacket) {
                    serverPacket = ErrorResponsePackets.newErrorPacket(sequenceId + 1,
                            ErrorCode.ServerError_PacketDecodeError, serverPacket);
                }
                // The writer uses the sequence id of whichever packet is being sent, either the
                // matched packet or the error packet.
                Writer writer = new PacketWriter(outputStream, serverPacket.getSequenceId());
                serverPacket.encode(writer);
                writer.flush();
                info("FlyDBWeb handle packet end.");
            };
            threadManageWrapper.wrap();
        } catch (Exception e) {
            // Failures in reading or decoding the body are reported with the exception's message
            // in both the text and the error detail.
            ResponseUtil.serverError(response,
                    "FlyDBWeb cause an exception when handle packet, msg: " + e.getMessage(), e,
                    1, ErrorCode.ServerError_UnexpectedException, e.getMessage());
        }
    }


    private boolean isPostRequestMethod(HttpServletRequest request) {
        // The method comparison ignores case, so "post" is accepted too.
        if ("POST".equalsIgnoreCase(request.getMethod())) {
            return true;
        }
        return false;
    }


}
