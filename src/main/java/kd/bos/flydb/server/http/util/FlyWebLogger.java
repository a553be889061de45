/*
 * Gives each implementing class an info method that writes to the one shared "FlyDBWeb" log.
 */
package kd.bos.flydb.server.http.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public interface FlyWebLogger {

    Log FLY_WEB_LOG = LogFactory.getLog("FlyDBWeb");

    default void info(String message) {
        FLY_WEB_LOG.info(message);
    }
}
