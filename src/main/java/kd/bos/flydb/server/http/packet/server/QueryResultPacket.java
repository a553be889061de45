/*
 * Encodes a query's ResultInfo after type byte 0x02 and the sequence id; only the result's
 * metadata is written, no rows.
 */
package kd.bos.flydb.server.http.packet.server;

import kd.bos.algo.Field;
import kd.bos.flydb.server.ResultInfo;
import kd.bos.flydb.server.http.codec.encode.Writer;

/**
 * The reply to COM_QUERY: the result id, row count, fetch size and column names.
 */
public final class QueryResultPacket extends AbstractServerPacket {

    private final ResultInfo resultInfo;

    public QueryResultPacket(int sequenceId, ResultInfo resultInfo) {
        super(sequenceId);
        this.resultInfo = resultInfo;
    }

    @Override
    public int encode(Writer writer) {
        writer.writeByte(0x02);
        writer.writeByte(getSequenceId());
        writer.writeString(resultInfo.getResultId());
        writer.writeNull();
        writer.writeLong(resultInfo.getRowCount());
        writer.writeInt(resultInfo.getFetchSize());
        // The column count goes first so the reader knows how many names follow; each name, like
        // the result id, is followed by writeNull.
        Field[] fields = resultInfo.getMeta().getFields();
        writer.writeInt(fields.length);
        for (Field field : fields) {
            writer.writeString(field.getName());
            writer.writeNull();
        }
        return 0x02;
    }
}
