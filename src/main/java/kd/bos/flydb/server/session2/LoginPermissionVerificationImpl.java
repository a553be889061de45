/*
 * Answers the login check from one row of flydb_schema_user matched by user, database and schema;
 * each privilege asked for must appear by its enum name among the row's comma-separated grants.
 */
package kd.bos.flydb.server.session2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.flydb.manager.metadata.PrivilegeType;

/**
 * Reads the grants of table flydb_schema_user, whose privileges column lists the granted
 * privileges' names, comma-separated.
 */
public class LoginPermissionVerificationImpl implements LoginPermissionVerification {

    private static final String SQL =
            "SELECT privileges FROM flydb_schema_user WHERE userid = ? AND dbname = ? AND schemaname = ?";

    @Override
    public boolean check(long userId, PrivilegeType[] privileges, String database, String schema) {
        try (Connection connection = DB.getConnection();
             PreparedStatement statement = connection.prepareStatement(SQL)) {
            statement.setLong(1, userId);
            statement.setString(2, database);
            statement.setString(3, schema);
            try (ResultSet resultSet = statement.executeQuery()) {
                // Without a grant row there is no access, whatever privileges were asked for.
                if (!resultSet.next()) {
                    return false;
                }
                String granted = resultSet.getString(1);
                // Spaces are removed before the split, so "A, B" gives [A, B]. A null column
                // becomes [""], which fails any non-empty request, while an empty privileges array
                // passes once a row exists.
                List<String> grants = Arrays.asList((granted == null ? "" : granted).replace(" ", "").split(","));
                for (PrivilegeType privilege : privileges) {
                    if (!grants.contains(privilege.name())) {
                        return false;
                    }
                }
                return true;
            }
        } catch (SQLException e) {
            // A database failure becomes an unchecked exception rather than a false answer.
            throw new IllegalStateException("Can't read the grants of user " + userId, e);
        }
    }
}
