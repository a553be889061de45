/*
 * Reads a packet payload forward from a byte array. Every read goes through readByte, which stops
 * at the limit with a packet decode CoreException, so reading beyond the bytes that arrived fails.
 */
package kd.bos.flydb.server.http.codec.decode;

import java.nio.charset.StandardCharsets;

import kd.bos.flydb.common.exception.ErrorCode;
import kd.bos.flydb.common.exception.Exceptions;

/**
 * A packet's payload. Ints are big-endian; a string ends with a 0x00 byte.
 */
public class ReadableByteBuf {

    private final byte[] bytes;
    /**
     * May be lower than bytes.length when ReadableInputStream received a short payload.
     */
    private final int limit;
    private int position;

    public ReadableByteBuf(byte[] bytes, int limit) {
        this.bytes = bytes;
        this.limit = limit;
    }

    public byte readByte() {
        if (position >= limit) {
            throw Exceptions.of(ErrorCode.ServerError_PacketDecodeError, "read past the end of the packet");
        }
        return bytes[position++];
    }

    public int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            // Each byte shifts in from the right; for example, bytes 00 00 01 02 give 258.
            value = value << 8 | (readByte() & 0xFF);
        }
        return value;
    }

    public byte[] readBytes(int length) {
        byte[] value = new byte[length];
        for (int i = 0; i < length; i++) {
            value[i] = readByte();
        }
        return value;
    }

    public String readString() {
        int start = position;
        while (readByte() != 0) {
            // up to the terminator
        }
        // The length leaves out the terminator: for "ab" followed by 0x00 from position 0, the
        // position ends at 3 and the length is 3-0-1 = 2. A missing terminator ends in a decode
        // error at the limit.
        return new String(bytes, start, position - start - 1, StandardCharsets.UTF_8);
    }
}
