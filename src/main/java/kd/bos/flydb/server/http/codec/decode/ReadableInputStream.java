package kd.bos.flydb.server.http.codec.decode;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one packet: payload length (3 bytes, little-endian), sequence id (1 byte), payload.
 */
public class ReadableInputStream {

    private final InputStream inputStream;
    private int sequenceId;

    public ReadableInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * With fully set, a payload shorter than its header says is an error; else it is read as far
     * as it goes.
     */
    public ReadableByteBuf decode(boolean fully) throws IOException {
        byte[] header = new byte[4];
        if (read(header) < header.length) {
            throw new EOFException("Packet header is incomplete");
        }
        // Example: header bytes 05 01 00 give a length of 261; the largest possible length is
        // 16,777,215.
        int length = (header[0] & 0xFF) | (header[1] & 0xFF) << 8 | (header[2] & 0xFF) << 16;
        sequenceId = header[3] & 0xFF;
        byte[] payload = new byte[length];
        int read = read(payload);
        if (fully && read < length) {
            throw new EOFException("Packet payload is incomplete: " + read + " of " + length + " bytes");
        }
        // The limit is the number of bytes actually read, so reading into a short payload fails at
        // its end.
        return new ReadableByteBuf(payload, read);
    }

    private int read(byte[] buffer) throws IOException {
        int offset = 0;
        // InputStream.read may return fewer bytes than asked, so this loops until the buffer is
        // full or the stream ends.
        while (offset < buffer.length) {
            int count = inputStream.read(buffer, offset, buffer.length - offset);
            if (count < 0) {
                break;
            }
            offset += count;
        }
        return offset;
    }

    public int getSequenceId() {
        return sequenceId;
    }
}
