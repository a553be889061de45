/*
 * Runnable submitted when a session opens; it sets the time-to-live of the session's stored
 * records to the system SessionTimeout plus one hour. Any exception is wrapped and logged rather
 * than rethrown, so the failure never leaves run.
 */
package kd.bos.flydb.server.session2;

import java.util.concurrent.TimeUnit;

import kd.bos.flydb.common.ServerConfig;
import kd.bos.flydb.common.ServerOption;
import kd.bos.flydb.server.common.LogUtil;

public class SessionRefreshExpireTimeEvent implements Runnable {
    private final String sessionId;
    private final SessionManager sessionManager;

    public SessionRefreshExpireTimeEvent(String sessionId, SessionManager sessionManager) {
        this.sessionId = sessionId;
        this.sessionManager = sessionManager;
    }

    @Override
    public void run() {
        try {
            long timeoutSeconds = ServerConfig.getSysConfiguration().getInt(ServerOption.SessionTimeout);
            // For example, a timeout of 1800 gives 1800 + 3600 = 5400 seconds. The records
            // therefore outlast the idle window that cleanTimeoutSession checks.
            timeoutSeconds += TimeUnit.HOURS.toSeconds(1);
            sessionManager.expireSession(sessionId, timeoutSeconds);
        } catch (Exception exception) {
            Exception wrapped = new RuntimeException("Cause an exception when refresh session expire time: " + exception.getMessage(), exception);
            LogUtil.logError(wrapped);
        }
    }
}
