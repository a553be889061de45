package kd.bos.flydb.server.session2;

import kd.bos.flydb.common.ServerConfig;
import kd.bos.flydb.common.config.Configuration;

/**
 * The session's view of the configuration while the server works for it.
 */
public class ServerRuntimeContext implements AutoCloseable {

    private final Configuration configuration;

    public ServerRuntimeContext(String sessionId) {
        // Fetched once by session id at construction; getConfiguration returns that same object
        // every time.
        this.configuration = ServerConfig.getSessionABCConfiguration(sessionId);
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public void close() {
    }
}
