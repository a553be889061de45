/*
 * Saves, loads, deletes and sets time-to-live on entities addressed by type and id.
 */
package kd.bos.flydb.server.session2.storage;

public interface EntityStorage {
	void save(Entity entity);
	<T extends Entity> T get(String id, Class<T> clazz);
	void delete(Entity entity);
	void expire(Entity instance, long seconds);
}
