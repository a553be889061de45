/*
 * A step of the handshake that builds the server's reply packet, as AckServerHandler does.
 */
package kd.bos.flydb.server.http.packet.handler;

import kd.bos.flydb.server.http.packet.ServerPacket;

public interface ServerHandler {

    ServerPacket handle();
}
