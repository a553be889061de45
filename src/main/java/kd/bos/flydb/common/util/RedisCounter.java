/*
 * Keeps a count in a Redis key made from a name and an id. Each call borrows a pooled connection,
 * and Redis INCR and DECR change the value atomically, so every server using the same key sees one
 * count.
 */
package kd.bos.flydb.common.util;

/**
 * A counter kept in Redis; a missing counter counts from 0.
 */
public class RedisCounter {

    private final byte[] key;

    public RedisCounter(String name, String id) {
        this.key = RedisKeyFormat.getKey(name, id);
    }

    public long incrementAndGet() {
        try (JedisClientResource resource = JedisClientResource.create()) {
            // A missing key is taken as 0, so the first call returns 1.
            return resource.getClient().incr(key);
        }
    }

    public long decrementAndGet() {
        try (JedisClientResource resource = JedisClientResource.create()) {
            return resource.getClient().decr(key);
        }
    }

    public void expire(long seconds) {
        try (JedisClientResource resource = JedisClientResource.create()) {
            resource.getClient().expire(key, seconds);
        }
    }

    /**
     * After deletion, the next increment starts again from 0 and returns 1.
     */
    public void release() {
        try (JedisClientResource resource = JedisClientResource.create()) {
            resource.getClient().del(key);
        }
    }
}
