/*
 * Decodes the client's handshake reply from the buffer in a fixed field order and undoes the salt
 * XOR on the auth bytes, keeping the five fields for the getters.
 */
package kd.bos.flydb.server.http.packet.client;

import java.nio.charset.StandardCharsets;

import kd.bos.flydb.server.http.codec.decode.ReadableByteBuf;

/**
 * The client's COM_ACK_RESPONSE: username, auth (an int length, then the password's UTF-8 bytes
 * XOR-ed with the salt, repeating), account number, database and schema.
 */
public final class HandShakeResponsePacket {
    private String username;
    private String auth;
    private String account;
    private String database;
    private String schema;

    /**
     * The reads must follow the client's write order: username, an int length, that many auth
     * bytes, then account, database and schema.
     */
    public static HandShakeResponsePacket decode(ReadableByteBuf buf, byte[] salt) {
        HandShakeResponsePacket packet = new HandShakeResponsePacket();
        packet.username = buf.readString();
        byte[] auth = buf.readBytes(buf.readInt());
        // XOR undoes itself, so applying the same repeating salt again restores the UTF-8 bytes;
        // with a 4-byte salt, auth byte 5 uses salt[1]. The salt must be non-empty whenever auth
        // has bytes.
        for (int i = 0; i < auth.length; i++) {
            auth[i] ^= salt[i % salt.length];
        }
        packet.auth = new String(auth, StandardCharsets.UTF_8);
        packet.account = buf.readString();
        packet.database = buf.readString();
        packet.schema = buf.readString();
        return packet;
    }

    public String getUsername() {
        return username;
    }

    public String getAuth() {
        return auth;
    }

    public String getAccount() {
        return account;
    }

    public String getDatabase() {
        return database;
    }

    public String getSchema() {
        return schema;
    }
}
