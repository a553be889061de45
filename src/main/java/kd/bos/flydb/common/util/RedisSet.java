/*
 * Wraps one Redis set. Each method borrows a pooled connection for a single command and then
 * returns it. The Java object keeps only the key, so calls from any server reach the same set.
 */
package kd.bos.flydb.common.util;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * A set of strings kept in Redis under the key made of the given parts.
 */
public class RedisSet {

    private final byte[] key;

    public RedisSet(String... keyParts) {
        this.key = RedisKeyFormat.getKey(keyParts);
    }

    public void add(String member) {
        try (JedisClientResource resource = JedisClientResource.create()) {
            // Adding a member that is already present leaves the set unchanged.
            resource.getClient().sadd(key, bytes(member));
        }
    }

    public void remove(String member) {
        try (JedisClientResource resource = JedisClientResource.create()) {
            // Removing a member that is absent has no effect.
            resource.getClient().srem(key, bytes(member));
        }
    }

    /**
     * Returns a new local copy that can be changed without touching Redis; a missing key gives an
     * empty set.
     */
    public Set<String> list() {
        Set<String> members = new HashSet<>();
        try (JedisClientResource resource = JedisClientResource.create()) {
            for (byte[] member : resource.getClient().smembers(key)) {
                members.add(new String(member, StandardCharsets.UTF_8));
            }
        }
        return members;
    }

    public boolean exist(String member) {
        try (JedisClientResource resource = JedisClientResource.create()) {
            return resource.getClient().sismember(key, bytes(member));
        }
    }

    public void expire(long seconds) {
        try (JedisClientResource resource = JedisClientResource.create()) {
            // The time to live applies to the whole set, not to single members.
            resource.getClient().expire(key, seconds);
        }
    }

    public void release() {
        try (JedisClientResource resource = JedisClientResource.create()) {
            // After deletion, list returns an empty set and exist returns false.
            resource.getClient().del(key);
        }
    }

    private static byte[] bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
