/*
 * Keeps the sequence id that ErrorResponsePacket, HandShakePacket and QueryResultPacket write as
 * their second byte, right after the type byte.
 */
package kd.bos.flydb.server.http.packet.server;

import kd.bos.flydb.server.http.packet.ServerPacket;

public abstract class AbstractServerPacket implements ServerPacket {

    private final int sequenceId;

    protected AbstractServerPacket(int sequenceId) {
        this.sequenceId = sequenceId;
    }

    @Override
    public int getSequenceId() {
        return sequenceId;
    }
}
