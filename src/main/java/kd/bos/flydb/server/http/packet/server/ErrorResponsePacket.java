/*
 * Encodes an error reply: type byte 0xFF, the sequence id, an int error code, then the message
 * string followed by writeNull.
 */
package kd.bos.flydb.server.http.packet.server;

import kd.bos.flydb.server.http.codec.encode.Writer;

public final class ErrorResponsePacket extends AbstractServerPacket {

    private final int errorCode;
    private final String message;

    public ErrorResponsePacket(int sequenceId, int errorCode, String message) {
        super(sequenceId);
        this.errorCode = errorCode;
        this.message = message;
    }

    @Override
    public int encode(Writer writer) {
        writer.writeByte(0xFF);
        writer.writeByte(getSequenceId());
        writer.writeInt(errorCode);
        // String.valueOf turns a null message into the text "null" before it reaches writeString.
        writer.writeString(String.valueOf(message));
        writer.writeNull();
        return 0xFF;
    }
}
