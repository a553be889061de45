package kd.bos.flydb.server.facade;

import kd.bos.flydb.server.ResultInfo;

/**
 * The side that holds the engine's cursors.
 */
public interface WorkerAPI {

    ResultInfo getResultInfo(String resultId);

    /**
     * Takes a cursor id, not a result id; a result entity records its cursor id.
     */
    void closeCursor(String cursorId);
}
