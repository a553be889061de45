package kd.bos.flydb.server.http.codec.encode;

import java.io.IOException;

/**
 * Writes a packet's payload; flush sends it. Ints and longs are big-endian, a string is its UTF-8
 * bytes and writeNull its 0x00 terminator.
 */
public interface Writer {

    void writeByte(int value);

    void writeInt(int value);

    void writeLong(long value);

    /**
     * No terminator is written; call writeNull after it where one is needed.
     */
    void writeString(String value);

    void writeNull();

    void flush() throws IOException;
}
