package kd.bos.flydb.server.http.packet.handler;

import kd.bos.flydb.server.http.packet.ServerPacket;
import kd.bos.flydb.server.http.packet.server.HandShakePacket;

/**
 * Handles the first handshake step: the client is sent the salt.
 */
public class AckServerHandler implements ServerHandler {
    private final byte[] salt;
    private final int sequenceId;

    public AckServerHandler(byte[] salt, int sequenceId) {
        this.salt = salt;
        this.sequenceId = sequenceId;
    }

    @Override
    public ServerPacket handle() {
        // The reply takes the next sequence id, and the salt array is passed on without copying.
        return new HandShakePacket(sequenceId + 1, salt);
    }
}
