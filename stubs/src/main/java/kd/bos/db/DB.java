// Stand-in for the host platform's database access: JDBC to the database named by the system
// property flydb.db.url, by default an in-memory H2 database that runs the shipped schema scripts
// on each connection.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public final class DB {

    public static final String DEFAULT_URL = "jdbc:h2:mem:flydb;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE;"
            + "INIT=RUNSCRIPT FROM 'classpath:db/platform.sql'\\;RUNSCRIPT FROM 'classpath:db/flydb.sql'";

    private DB() {
    }

    public static Connection getConnection() throws SQLException {
        return DriverManager.getConnection(System.getProperty("flydb.db.url", DEFAULT_URL));
    }
}
