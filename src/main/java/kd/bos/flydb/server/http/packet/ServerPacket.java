package kd.bos.flydb.server.http.packet;

import java.io.IOException;

import kd.bos.flydb.server.http.codec.encode.Writer;

/**
 * A reply to the client. encode writes the payload and returns the packet's type byte.
 */
public interface ServerPacket {

    /**
     * The returned type byte must equal the first byte encode writes.
     */
    int encode(Writer writer) throws IOException;

    int getSequenceId();
}
