/*
 * Maps the first byte of a client packet, 0x01 to 0x03, to a command and back.
 */
package kd.bos.flydb.server.http.packet.common;

import java.util.Optional;

/**
 * The first byte of a client packet.
 */
public enum ClientCommand {
    COM_ACK((byte) 0x01),
    COM_ACK_RESPONSE((byte) 0x02),
    COM_QUERY((byte) 0x03);

    private final byte code;

    ClientCommand(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    /**
     * Searches the constants in order; a byte such as 0x04 matches none and gives an empty
     * Optional.
     */
    public static Optional<ClientCommand> findClientCommandType(byte code) {
        for (ClientCommand command : values()) {
            if (command.code == code) {
                return Optional.of(command);
            }
        }
        return Optional.empty();
    }
}
