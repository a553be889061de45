/*
 * Builds a lazy credential check: the query runs only when checkAuth is called, and it runs again
 * on every call.
 */
package kd.bos.flydb.server.http.auth;

import kd.bos.algo.DataSet;
import kd.bos.dc.api.model.Account;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class CheckAuthDecider {

    private CheckAuthDecider() {
    }

    /**
     * The password check against the account's bos_user table.
     */
    public static CheckAuth decide(Account account, String username, String auth) {
        return () -> {
            try (DataSet dataSet = ORM.create().queryDataSet(CheckAuthDecider.class.getSimpleName(), "bos_user", "id",
                    new QFilter[]{QFilter.of("name=?", username), QFilter.of("password=?", auth)})) {
                // A row matching both name and password gives its id parsed as a Long; no row
                // gives null, which means the credentials are refused.
                return dataSet.hasNext() ? Long.valueOf(dataSet.next().getString("id")) : null;
            }
        };
    }
}
