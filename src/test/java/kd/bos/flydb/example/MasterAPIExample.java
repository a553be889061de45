/*
 * Prints each ResultInfo's id, row count, fetch size and column names, to show what MasterAPI
 * returns for a query and for a copy of it.
 */
package kd.bos.flydb.example;

import java.util.Arrays;

import kd.bos.algo.Field;
import kd.bos.flydb.server.ResultInfo;
import kd.bos.flydb.server.facade.MasterAPI;
import kd.bos.flydb.server.facade.MasterAPIImpl;
import kd.bos.flydb.server.facade.MasterQueryContext;

/**
 * A caller of MasterAPI: runs a query as user 7 in flydb.demo, copies the result and closes both,
 * which closes the session. Needs the rows of example/rows.sql (see README).
 */
public class MasterAPIExample {

    public static void main(String[] args) throws InterruptedException {
        MasterAPI masterAPI = new MasterAPIImpl();
        System.out.println("server up: " + masterAPI.checkServerState());

        MasterQueryContext context = new MasterQueryContext("flydb", "demo", "tenant1", "1001", 7L, 30, 100);
        // The single parameter fills the ?, so rows with an id of 2 or more are returned.
        ResultInfo result = masterAPI.executeQuery(context, "SELECT id, name FROM city WHERE id >= ?", new Object[]{2});
        print("query", result);
        // The copy gets a new result id; both results must be closed before the session closes.
        ResultInfo copy = masterAPI.copy(result.getResultId());
        print("copy", copy);

        masterAPI.close(result.getResultId());
        masterAPI.close(copy.getResultId());
        System.out.println("closed both results; the session closes in the background");
        // The event thread is a daemon, so without this pause main could end before the queued
        // close runs.
        Thread.sleep(500);
    }

    private static void print(String what, ResultInfo info) {
        // The column names come from the result's metadata fields, in query order.
        String[] columns = Arrays.stream(info.getMeta().getFields()).map(Field::getName).toArray(String[]::new);
        System.out.println(what + ": result " + info.getResultId() + ", rows " + info.getRowCount()
                + ", fetch size " + info.getFetchSize() + ", columns " + Arrays.toString(columns));
    }
}
