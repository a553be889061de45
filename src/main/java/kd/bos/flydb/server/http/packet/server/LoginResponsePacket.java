/*
 * Builds and serializes the server's reply to a login. The Builder collects the sequence id,
 * affected rows, status flags, warnings and the optional connection and account ids. encode then
 * writes them through a Writer in a fixed order and returns the same 0x01 marker it writes first.
 */
package kd.bos.flydb.server.http.packet.server;

import java.io.IOException;

import kd.bos.flydb.server.http.codec.encode.Writer;

public final class LoginResponsePacket extends AbstractServerPacket {

    private long   affectedRows;
    private int    serverStatus;
    private int    warnings;
    private String connectionId;
    private String accountId;

    private LoginResponsePacket(Builder builder) {
        super(builder.sequenceId);
        this.affectedRows = builder.affectedRows;
        this.serverStatus = builder.serverStatus;
        this.warnings = builder.warnings;
        this.connectionId = builder.connectionId;
        this.accountId = builder.accountId;
    }

    @Override
    public int encode(Writer writer)throws IOException {
        // The marker byte 0x01 comes first and matches the return value at the end. The sequence
        // id follows as a single byte.
        writer.writeByte(0x01);
        writer.writeByte(getSequenceId());
        writer.writeLong(affectedRows);
        writer.writeInt(serverStatus);
        writer.writeInt(warnings);
        // A null accountId writes nothing, not even the null marker, and so does a null
        // connectionId with no accountId after it. The reader must handle a packet that ends
        // after the warnings field.
        if (this.connectionId != null) {
            // Each present string is followed by a null marker. With both ids set the tail is
            // connectionId, null, accountId, null. With only accountId set it is null, accountId,
            // null. With only connectionId set it is connectionId, null.
            writer.writeString(this.connectionId);
            writer.writeNull();
        } else if (this.accountId != null) {
            // An empty connection id keeps the account id in its own field.
            writer.writeNull();
        }
        if (this.accountId != null) {
            writer.writeString(this.accountId);
            writer.writeNull();
        }
        return 0x01;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private int sequenceId;
        private long affectedRows;
        private int serverStatus;
        private int warnings;
        private String connectionId;
        private String accountId;

        public Builder sequenceId(int sequenceId) {
            this.sequenceId = sequenceId;
            return this;
        }

        public Builder affectedRows(long affectedRows) {
            this.affectedRows = affectedRows;
            return this;
        }

        /**
         * The setter is named statusFlags but fills the serverStatus field.
         */
        public Builder statusFlags(int statusFlags) {
            this.serverStatus = statusFlags;
            return this;
        }

        public Builder warnings(int warnings) {
            this.warnings = warnings;
            return this;
        }

        public Builder connectionId(String connectionId) {
            this.connectionId = connectionId;
            return this;
        }

        public Builder accountId(String accountId) {
            this.accountId = accountId;
            return this;
        }

        /**
         * Unset fields keep Java defaults: zero for the numbers and null for the ids. A bare
         * build() therefore encodes 0x01, sequence 0, zeros for rows, status and warnings, and no
         * trailing strings.
         */
        public LoginResponsePacket build() {
            return new LoginResponsePacket(this);
        }

    }

}
