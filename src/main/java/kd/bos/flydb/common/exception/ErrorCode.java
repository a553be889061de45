package kd.bos.flydb.common.exception;

import java.text.MessageFormat;

/**
 * The errors a client can be told of: a numeric code and a message template whose {n} are filled
 * from the arguments.
 */
public enum ErrorCode {
    /**
     * Codes group by thousands: 1xxx server, 2xxx authentication, 3xxx query.
     */
    ServerError_StatementClosed(1001, "Statement is closed"),
    ServerError_ResultSetClosed(1002, "ResultSet is closed"),
    ServerError_SessionClosed(1003, "Session is closed"),
    ServerError_UnexpectedException(1004, "Unexpected exception: {0}"),
    ServerError_PacketDecodeError(1005, "Packet decode error: {0}"),
    ServerError_AccountNotExists(1006, "Account {0} does not exist"),
    ServerError_ConnectionInvalid(1007, "Connection is invalid"),
    AuthenticationFailIncorrectUsernamePassword(2001, "Authentication failed: incorrect username or password"),
    SchemaNotExist(3001, "Schema {0}.{1} does not exist"),
    UnsupportedQuery(3002, "Unsupported query: {0}"),
    QueryTimeout(3003, "Query timeout");

    private final int code;
    private final String template;

    ErrorCode(int code, String template) {
        this.code = code;
        this.template = template;
    }

    public int getCode() {
        return code;
    }

    /**
     * Placeholders without an argument are left as they are.
     */
    public String format(Object... args) {
        // Null args count as none. Example: SchemaNotExist.format("db", "s") gives "Schema db.s
        // does not exist". MessageFormat treats a single quote as quoting, so a template that
        // needs a literal quote must double it.
        return MessageFormat.format(template, args == null ? new Object[0] : args);
    }
}
