package kd.bos.flydb.manager.metadata;

/**
 * Privileges granted on a schema; stored by name in flydb_schema_user.privileges.
 */
public enum PrivilegeType {
    JDBC_CONNECT;

    public static PrivilegeType[] of(PrivilegeType... privileges) {
        // Returns the varargs array itself; no arguments give an empty array.
        return privileges;
    }
}
