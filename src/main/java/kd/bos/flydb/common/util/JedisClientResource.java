package kd.bos.flydb.common.util;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * A Jedis borrowed from one shared pool; close() gives it back. The Redis server is named by the
 * system properties flydb.redis.host and flydb.redis.port.
 */
public final class JedisClientResource implements AutoCloseable {

    /**
     * Host and port are read once, when the class loads; later property changes do not reach the
     * pool.
     */
    private static final JedisPool POOL = new JedisPool(new JedisPoolConfig(),
            System.getProperty("flydb.redis.host", "localhost"),
            Integer.getInteger("flydb.redis.port", 6379));

    private final Jedis client;

    private JedisClientResource(Jedis client) {
        this.client = client;
    }

    public static JedisClientResource create() {
        return new JedisClientResource(POOL.getResource());
    }

    public Jedis getClient() {
        return client;
    }

    @Override
    public void close() {
        // For a pooled Jedis, close gives the connection back to the pool instead of ending it.
        client.close();
    }
}
