/*
 * Buffers a payload in memory until flush, then writes the 4-byte header, writes the payload and
 * flushes the stream. The buffer is reset after each flush, so one writer can send several
 * packets, all with the same sequence id.
 */
package kd.bos.flydb.server.http.codec.encode.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.flydb.server.http.codec.encode.Writer;

/**
 * Collects the payload and, on flush, sends it framed: its length (3 bytes, little-endian), the
 * sequence id (1 byte), then the payload.
 */
public class PacketWriter implements Writer {

    private final OutputStream outputStream;
    private final int sequenceId;
    private final ByteArrayOutputStream payload = new ByteArrayOutputStream();

    public PacketWriter(OutputStream outputStream, int sequenceId) {
        this.outputStream = outputStream;
        this.sequenceId = sequenceId;
    }

    @Override
    public void writeByte(int value) {
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits of the value.
        payload.write(value);
    }

    @Override
    public void writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            // Highest byte first; for example, 258 is written as 00 00 01 02.
            payload.write(value >>> shift);
        }
    }

    @Override
    public void writeLong(long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            // The int cast and the write keep only the low 8 bits of each shifted value.
            payload.write((int) (value >>> shift));
        }
    }

    @Override
    public void writeString(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // Writes no length and no terminator; a caller adds writeNull when the reader expects a
        // terminated string, as ReadableByteBuf.readString does.
        payload.write(bytes, 0, bytes.length);
    }

    @Override
    public void writeNull() {
        payload.write(0);
    }

    @Override
    public void flush() throws IOException {
        int length = payload.size();
        // Low byte first; for example, a length of 258 gives the header 02 01 00 followed by the
        // sequence id.
        outputStream.write(new byte[]{(byte) length, (byte) (length >>> 8), (byte) (length >>> 16), (byte) sequenceId});
        payload.writeTo(outputStream);
        // Emptying the buffer makes the next packet start from zero bytes.
        payload.reset();
        outputStream.flush();
    }
}
