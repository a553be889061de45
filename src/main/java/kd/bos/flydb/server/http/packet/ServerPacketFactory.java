package kd.bos.flydb.server.http.packet;

import kd.bos.flydb.server.MasterQueryAPI;
import kd.bos.flydb.server.QueryContext;
import kd.bos.flydb.server.ResultInfo;
import kd.bos.flydb.server.core.CoreService;
import kd.bos.flydb.server.http.codec.decode.ReadableByteBuf;
import kd.bos.flydb.server.http.packet.common.ClientCommand;
import kd.bos.flydb.server.http.packet.server.QueryResultPacket;
import kd.bos.flydb.server.http.util.ErrorResponsePackets;

/**
 * Serves the commands of a logged-in client. COM_QUERY carries the connection id, which is the
 * session's id, and the SQL.
 */
public final class ServerPacketFactory {

    private static final ServerPacketFactory INSTANCE = new ServerPacketFactory();

    public static ServerPacketFactory get() {
        return INSTANCE;
    }

    /**
     * The reply to the command, or null for a command that is not served here.
     */
    public ServerPacket lookup(byte command, int sequenceId, ReadableByteBuf buf) {
        // COM_ACK and COM_ACK_RESPONSE also get null here; only COM_QUERY is answered.
        if (command != ClientCommand.COM_QUERY.getCode()) {
            return null;
        }
        try {
            String connectionId = buf.readString();
            String sql = buf.readString();
            MasterQueryAPI masterQueryAPI = CoreService.getMasterQueryAPI();
            String stmtId = masterQueryAPI.prepare(connectionId, sql);
            // Fetch size 0 leaves the server default, which the tests show as 1000; no parameters
            // are bound.
            ResultInfo resultInfo = masterQueryAPI.executeQuery(new QueryContext(0, 0), stmtId, sql, new Object[0]);
            // Replies carry the request's sequence id plus one, e.g. request 4 gets reply 5.
            return new QueryResultPacket(sequenceId + 1, resultInfo);
        } catch (Exception e) {
            // Any failure, including reading the two strings, becomes an error packet instead of
            // propagating.
            return ErrorResponsePackets.newErrorPacket(sequenceId + 1, e);
        }
    }
}
