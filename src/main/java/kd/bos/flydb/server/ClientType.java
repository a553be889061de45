/*
 * Tells which kind of client opened a session; DriverServerAPI passes JDBC_CLIENT to openSession.
 */
package kd.bos.flydb.server;

public enum ClientType {
    SUPER_QUERY,
    JDBC_CLIENT
}
