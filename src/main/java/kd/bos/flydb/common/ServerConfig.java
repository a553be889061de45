/*
 * Builds the configurations that options are read from. One shared object sits over Java system
 * properties, and Redis-backed session and statement configurations are made fresh per id.
 * Read-only layered views put the statement layer before the session layer and the session layer
 * before the system layer. Configuration.getString falls back to an option's default only when
 * getValue returns null, so a layered view gives the first non-null layer value and otherwise the
 * default.
 */
package kd.bos.flydb.common;

import kd.bos.flydb.common.config.Configuration;
import kd.bos.flydb.common.config.RedisConfiguration;

/**
 * The configuration layers: system (Java system properties), session and statement (Redis). A
 * layered configuration reads from the first layer that holds a value.
 */
public final class ServerConfig {

    private static final Configuration SYSTEM = new Configuration() {
        @Override
        public String getValue(String key) {
            return System.getProperty(key);
        }

        @Override
        public void setValue(String key, String value) {
            // Clearing the property makes a later getValue return null, so the option's default
            // applies again.
            if (value == null) {
                System.clearProperty(key);
            } else {
                System.setProperty(key, value);
            }
        }
    };

    private ServerConfig() {
    }

    public static Configuration getSysConfiguration() {
        return SYSTEM;
    }

    public static RedisConfiguration getSessionConfiguration(String sessionId) {
        return new RedisConfiguration(sessionId);
    }

    public static RedisConfiguration getStatementConfiguration(String sessionId, String stmtId) {
        // Joining the two ids keeps statements with equal ids apart when they are in different
        // sessions; for example, session "s1" and statement "t2" use id "s1#t2".
        return new RedisConfiguration(sessionId + "#" + stmtId);
    }

    public static Configuration getSessionABCConfiguration(String sessionId) {
        return layered(getSessionConfiguration(sessionId), SYSTEM);
    }

    public static Configuration getStatementABCConfiguration(String sessionId, String stmtId) {
        return layered(getStatementConfiguration(sessionId, stmtId), getSessionConfiguration(sessionId), SYSTEM);
    }

    /**
     * The argument order is the lookup order, and the first non-null value wins; with no layers,
     * every key reads as null.
     */
    private static Configuration layered(Configuration... layers) {
        return new Configuration() {
            @Override
            public String getValue(String key) {
                for (Configuration layer : layers) {
                    String value = layer.getValue(key);
                    if (value != null) {
                        return value;
                    }
                }
                return null;
            }

            @Override
            public void setValue(String key, String value) {
                // Writes have to go to one chosen layer, such as the object from
                // getStatementConfiguration.
                throw new UnsupportedOperationException("A layered configuration is read-only");
            }
        };
    }
}
