/*
 * Writes errors with their stack traces to the shared "FlyDB" log. The three-argument form appends
 * the SQL and its parameters, and Arrays.toString prints "null" for a null array.
 */
package kd.bos.flydb.server.common;

import java.util.Arrays;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class LogUtil {

    private static final Log LOG = LogFactory.getLog("FlyDB");

    private LogUtil() {
    }

    public static void logError(Exception e) {
        LOG.error(e.getMessage(), e);
    }

    public static void logError(Exception e, String sql, Object[] param) {
        LOG.error(e.getMessage() + ", sql: " + sql + ", param: " + Arrays.toString(param), e);
    }
}
