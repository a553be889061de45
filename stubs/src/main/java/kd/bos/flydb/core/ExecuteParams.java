// Stand-in for the SQL engine's parameters of a USE statement.
package kd.bos.flydb.core;

public class ExecuteParams {

    private final String sessionId;
    private final String targetDatabase;
    private final String targetSchema;

    public ExecuteParams(String sessionId, String targetDatabase, String targetSchema) {
        this.sessionId = sessionId;
        this.targetDatabase = targetDatabase;
        this.targetSchema = targetSchema;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getTargetDatabase() {
        return targetDatabase;
    }

    public String getTargetSchema() {
        return targetSchema;
    }
}
