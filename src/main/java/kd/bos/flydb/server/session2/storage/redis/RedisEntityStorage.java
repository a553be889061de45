/*
 * Stores each entity as a serialized value under a Redis key built from its class name and id, so
 * one id can hold a separate record for each entity type. Every operation opens and closes its own
 * JedisClientResource.
 */
package kd.bos.flydb.server.session2.storage.redis;

import java.io.IOException;
import java.util.Objects;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.flydb.common.util.JedisClientResource;
import kd.bos.flydb.common.util.RedisKeyFormat;
import kd.bos.flydb.server.serialize.Serialize;
import kd.bos.flydb.server.serialize.SerializeManager;
import kd.bos.flydb.server.session2.storage.Entity;
import kd.bos.flydb.server.session2.storage.EntityStorage;

public class RedisEntityStorage implements EntityStorage {

	/**
	 * A single serializer is shared by all instances of this class.
	 */
	private static final Serialize SERIALIZE = new SerializeManager("hessian", 4096);

	/**
	 * The key uses the exact class name. An entity saved as a subclass cannot be found through its
	 * base class.
	 */
	protected byte[] getBeanKey(Class<?> eClass, String id) {
		return RedisKeyFormat.getKey(eClass.getName(), id);
	}

	@Override
	public void save(Entity instance) {
		// A null entity or a null id is rejected before Redis is touched.
		Objects.requireNonNull(instance, "Entity must not be null");
		Objects.requireNonNull(instance.getId(), "Entity id must not be null");
		byte[] key = getBeanKey(instance.getClass(), instance.getId());
		try (JedisClientResource resource = JedisClientResource.create()) {
			// The value is written with no time-to-live. Its lifetime is set only by later expire
			// calls.
			resource.getClient().set(key, SERIALIZE.write(instance));
		} catch (IOException ex) {
			throw new KDException(ex, BosErrorCode.bOS, "Create error, msg: " + ex.getMessage());
		}
	}

	@Override
	public <T extends Entity> T get(String id, Class<T> tClass) {
		Objects.requireNonNull(id, "id require none null value");
		byte[] key = getBeanKey(tClass, id);
		try (JedisClientResource resource = JedisClientResource.create()) {
			// A missing key yields null, and closeSession and cleanTimeoutSession rely on that.
			if (!resource.getClient().exists(key)) {
				return null;
			}
			// The cast is unchecked. A stored value of another type fails only where the caller
			// uses the result as T.
			return (T) SERIALIZE.read(resource.getClient().get(key));
		} catch (IOException ex) {
			throw new KDException(ex, BosErrorCode.bOS, "get error, msg: " + ex.getMessage());
		}
	}

	@Override
	public void delete(Entity entity) {
		// A null entity is a no-op, which lets callers pass lookups that found nothing.
		if (entity == null) {
			return;
		}

		byte[] key = getBeanKey(entity.getClass(), entity.getId());
		try (JedisClientResource resource = JedisClientResource.create()) {
			if (!resource.getClient().exists(key)) {
				return;
			}
			resource.getClient().del(key);
		}
	}

	@Override
	public void expire(Entity instance, long seconds) {
		// A missing entity is skipped, as in delete, so a refresh that runs after a close does not fail.
		if (instance == null) {
			return;
		}
		byte[] key = getBeanKey(instance.getClass(), instance.getId());
		try (JedisClientResource resource = JedisClientResource.create()) {
			resource.getClient().expire(key, seconds);
		}
	}
}
