package kd.bos.flydb.server.facade;

import kd.bos.flydb.server.ClientType;
import kd.bos.flydb.server.SessionContext;
import kd.bos.flydb.server.core.CoreService;

/**
 * The entry of JDBC driver connections.
 */
public class DriverServerAPI {

    private static final DriverServerAPI INSTANCE = new DriverServerAPI();

    public static DriverServerAPI get() {
        return INSTANCE;
    }

    /**
     * Returns the id of the new session, which the driver uses as its connection id.
     */
    public String openSession(SessionContext context, String host) {
        // The host is passed as the session's client info; CoreService is started on the first
        // call if needed.
        return CoreService.getMasterQueryAPI().openSession(context, host, ClientType.JDBC_CLIENT);
    }
}
