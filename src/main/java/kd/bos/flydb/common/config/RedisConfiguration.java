/*
 * Stores option values as the fields of one Redis hash, using UTF-8 for the key, fields and
 * values. Each call borrows a pooled connection for a single command, so the object holds no state
 * beyond the key.
 */
package kd.bos.flydb.common.config;

import java.nio.charset.StandardCharsets;

import kd.bos.flydb.common.util.JedisClientResource;
import kd.bos.flydb.common.util.RedisKeyFormat;

/**
 * A configuration kept in one Redis hash per id, shared by every server that reads the same id.
 */
public class RedisConfiguration extends Configuration {

    /**
     * The class name and the id joined by ':'.
     */
    private final byte[] key;

    public RedisConfiguration(String id) {
        this.key = RedisKeyFormat.getKey(RedisConfiguration.class.getName(), id);
    }

    @Override
    public String getValue(String field) {
        // try-with-resources gives the client back to the pool even when the Redis call throws.
        try (JedisClientResource resource = JedisClientResource.create()) {
            byte[] value = resource.getClient().hget(key, bytes(field));
            return value == null ? null : new String(value, StandardCharsets.UTF_8);
        }
    }

    @Override
    public void setValue(String field, String value) {
        try (JedisClientResource resource = JedisClientResource.create()) {
            if (value == null) {
                // Deleting the field makes getValue return null, so Configuration falls back to
                // the option's default.
                resource.getClient().hdel(key, bytes(field));
            } else {
                resource.getClient().hset(key, bytes(field), bytes(value));
            }
        }
    }

    /**
     * Deletes the whole hash, with every field in it.
     */
    public void release() {
        try (JedisClientResource resource = JedisClientResource.create()) {
            resource.getClient().del(key);
        }
    }

    /**
     * The time to live applies to the whole hash, not to single fields.
     */
    public void expire(long seconds) {
        try (JedisClientResource resource = JedisClientResource.create()) {
            resource.getClient().expire(key, seconds);
        }
    }

    private static byte[] bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
