/*
 * Reads an account's id and tenant id from mc_account, either by the account's number or by its
 * account id, and wraps them as an Account or as a RequestContext; both public methods go through
 * one private query.
 */
package kd.bos.flydb.server.http.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.dc.api.model.Account;

/**
 * Looks accounts up in table mc_account(accountid, number, tenantid).
 */
public final class DatabaseLookupUtils {

    private DatabaseLookupUtils() {
    }

    /**
     * The account with that number, or null.
     */
    public static Account findAccountId(String number) throws SQLException {
        // Only the account id and the tenant id are filled from the row.
        String[] row = findAccount("number", number);
        if (row == null) {
            return null;
        }
        Account account = new Account();
        account.setAccountId(row[0]);
        account.setTenantId(row[1]);
        return account;
    }

    /**
     * A new request context of the account, or null when the account does not exist.
     */
    public static RequestContext findRequestContextByAccountId(String accountId) throws SQLException {
        String[] row = findAccount("accountid", accountId);
        if (row == null) {
            return null;
        }
        // The context is built but not bound to the thread; binding it is left to the caller, for
        // example through BindingRequestContextToThread.
        RequestContext rc = new RequestContext();
        rc.setAccountId(row[0]);
        rc.setTenantId(row[1]);
        return rc;
    }

    /**
     * The column name is joined into the SQL and receives only the two fixed names above, while
     * the value is bound as a parameter. Only the first matching row is read, and the connection,
     * statement and result set close on every path.
     */
    private static String[] findAccount(String column, String value) throws SQLException {
        try (Connection connection = DB.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT accountid, tenantid FROM mc_account WHERE " + column + " = ?")) {
            statement.setString(1, value);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? new String[]{resultSet.getString(1), resultSet.getString(2)} : null;
            }
        }
    }
}
