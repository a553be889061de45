package kd.bos.flydb.server.http.packet.server;

import kd.bos.flydb.server.http.codec.encode.Writer;

/**
 * The reply to COM_ACK: the salt that the client XORs its password with.
 */
public final class HandShakePacket extends AbstractServerPacket {

    private final byte[] salt;

    public HandShakePacket(int sequenceId, byte[] salt) {
        super(sequenceId);
        this.salt = salt;
    }

    @Override
    public int encode(Writer writer) {
        writer.writeByte(0x0A);
        writer.writeByte(getSequenceId());
        // Length first, then each byte; the client needs exactly these bytes to mask its password.
        // An empty salt sends length 0.
        writer.writeInt(salt.length);
        for (byte b : salt) {
            writer.writeByte(b);
        }
        return 0x0A;
    }
}
